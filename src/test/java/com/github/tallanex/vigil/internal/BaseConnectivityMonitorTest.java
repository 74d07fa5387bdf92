/*
 * Drives the shared base state machine by hand through a backend with no-op start and stop hooks,
 * so every observation comes from setOnline calls in the test. The tests cover dropping of
 * repeated states and event order, isolation of failing listeners, removal, timed and untimed
 * waiting, release of waiters on close, and null checks.
 */
package com.github.tallanex.vigil.internal;

import com.github.tallanex.vigil.ConnectivityEvent;
import com.github.tallanex.vigil.ConnectivityListener;
import com.github.tallanex.vigil.ConnectivityState;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The shared state machine, driven by hand through a backend that observes nothing itself.
 */
final class BaseConnectivityMonitorTest {

    /**
     * A backend whose observations come only from the test.
     */
    private static final class Manual extends BaseConnectivityMonitor {
        @Override
        public boolean isEventDriven() {
            return false;
        }

        /**
         * Empty hooks: nothing is observed or released, so start and close rest on the base class
         * alone.
         */
        @Override
        void doStart() {
        }

        @Override
        void doStop() {
        }
    }

    @Test
    void onlyRealChangesReachListenersInOrder() throws InterruptedException {
        var events = new LinkedBlockingQueue<ConnectivityEvent>();
        var monitor = new Manual();
        monitor.addListener(events::add);
        monitor.start();
        monitor.setOnline(true);
        // The repeated true is no change, so only two events follow: UNKNOWN to ONLINE, then
        // ONLINE to OFFLINE.
        monitor.setOnline(true);
        monitor.setOnline(false);
        var first = events.poll(5, TimeUnit.SECONDS);
        var second = events.poll(5, TimeUnit.SECONDS);
        assertEquals(List.of(ConnectivityState.UNKNOWN, ConnectivityState.ONLINE),
                List.of(first.previous(), first.current()));
        assertEquals(List.of(ConnectivityState.ONLINE, ConnectivityState.OFFLINE),
                List.of(second.previous(), second.current()));
        // A short poll shows that no third event arrived within the window.
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
        monitor.close();
        // After close, an update no longer reaches listeners.
        monitor.setOnline(true);
        assertNull(events.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    void aThrowingListenerDoesNotStopTheOthersAndRemovedOnesHearNothing() throws InterruptedException {
        var heard = new LinkedBlockingQueue<String>();
        var monitor = new Manual();
        ConnectivityListener removed = event -> heard.add("removed");
        // Even though this listener throws, the kept one is still told, and the removed one hears
        // nothing.
        monitor.addListener(event -> {
            throw new IllegalStateException("listener failure");
        });
        monitor.addListener(removed);
        monitor.addListener(event -> heard.add("kept"));
        monitor.removeListener(removed);
        monitor.start();
        monitor.setOnline(true);
        assertEquals("kept", heard.poll(5, TimeUnit.SECONDS));
        assertNull(heard.poll(100, TimeUnit.MILLISECONDS));
        monitor.close();
    }

    @Test
    void awaitingTimesOutWhileOffline() throws InterruptedException {
        var monitor = new Manual();
        monitor.start();
        monitor.setOnline(false);
        // The state is OFFLINE, so the 20 ms wait runs out and returns false.
        assertFalse(monitor.awaitOnline(Duration.ofMillis(20)));
        monitor.close();
    }

    @Test
    void closeReleasesBothKindsOfWaiter() throws Exception {
        var monitor = new Manual().start();
        // The untimed wait reports close as an InterruptedException, while the timed one below
        // returns false. The supplier wraps the checked exception because it cannot throw it.
        var untimed = CompletableFuture.runAsync(() -> assertThrows(InterruptedException.class, monitor::awaitOnline));
        var timed = CompletableFuture.supplyAsync(() -> {
            try {
                return monitor.awaitOnline(Duration.ofMinutes(1));
            } catch (InterruptedException interrupted) {
                throw new IllegalStateException(interrupted);
            }
        });
        // Lets both callers block before the close; a late caller takes the same closed path.
        Thread.sleep(100);
        monitor.close();
        untimed.get(5, TimeUnit.SECONDS);
        assertFalse(timed.get(5, TimeUnit.SECONDS));
        assertThrows(InterruptedException.class, monitor::awaitOnline);
    }

    @Test
    void refusesNullArguments() {
        // The monitor is never started, so close here runs on an unstarted monitor.
        try (var monitor = new Manual()) {
            assertThrows(NullPointerException.class, () -> monitor.addListener(null));
            assertThrows(NullPointerException.class, () -> monitor.awaitOnline(null));
        }
    }
}
