/*
 * Exercises the public factory and lifecycle against the host's real backend, so each test
 * expecting ONLINE depends on the host's interfaces. One test overrides os.name, which is read
 * when a monitor is created, to force polling.
 */
package com.github.tallanex.vigil;

import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs as a caller sees them through {@link ConnectivityMonitor#create()}, on a machine
 * that has an up, non-loopback interface.
 */
final class ConnectivityMonitorTest {

    @Test
    void createsTheNetlinkBackendOnLinuxWithoutCheckingTheInterval() {
        // On Linux the selector returns the netlink backend before any polling monitor is built,
        // so a null interval is never checked and nothing is thrown.
        try (var monitor = ConnectivityMonitor.create(null)) {
            assertTrue(monitor.isEventDriven());
        }
    }

    @Test
    void fallsBackToPollingOnOtherSystems() {
        var os = System.getProperty("os.name");
        // No selector branch matches this name, so creation falls through to polling, whose
        // constructor rejects a zero interval.
        System.setProperty("os.name", "Plan 9");
        try {
            assertThrows(IllegalArgumentException.class, () -> ConnectivityMonitor.create(Duration.ZERO));
            try (var monitor = ConnectivityMonitor.create()) {
                assertFalse(monitor.isEventDriven());
            }
        } finally {
            // os.name is JVM-wide, so it is restored even when an assertion fails, keeping later
            // tests on the real backend.
            System.setProperty("os.name", os);
        }
    }

    @Test
    void startIsIdempotentAndTheStateLeavesUnknown() throws InterruptedException {
        try (var monitor = ConnectivityMonitor.create()) {
            assertEquals(ConnectivityState.UNKNOWN, monitor.state());
            // start returns the monitor itself, and a second call is accepted without error.
            assertSame(monitor, monitor.start());
            assertSame(monitor, monitor.start());
            assertTrue(monitor.awaitOnline(Duration.ofSeconds(10)));
            assertTrue(monitor.isOnline());
        }
    }

    @Test
    void listenersHearTheFirstTransitionOnTheDispatcher() throws InterruptedException {
        var events = new LinkedBlockingQueue<ConnectivityEvent>();
        var threads = new LinkedBlockingQueue<String>();
        try (var monitor = ConnectivityMonitor.create()) {
            monitor.addListener(event -> {
                threads.add(Thread.currentThread().getName());
                events.add(event);
            });
            monitor.start();
            // The first event must be the move out of UNKNOWN, delivered on the thread named
            // vigil-dispatcher rather than on the caller's thread.
            var event = events.poll(10, TimeUnit.SECONDS);
            assertEquals(ConnectivityState.UNKNOWN, event.previous());
            assertEquals(ConnectivityState.ONLINE, event.current());
            assertEquals("vigil-dispatcher", threads.take());
        }
    }

    @Test
    void awaitOnlineReturnsOnceOnline() throws InterruptedException {
        try (var monitor = ConnectivityMonitor.create().start()) {
            monitor.awaitOnline();
            // Once online, even a zero timeout reports true because the condition already holds.
            assertTrue(monitor.awaitOnline(Duration.ZERO));
        }
    }

    @Test
    void closeIsIdempotentAndKeepsTheLastState() throws InterruptedException {
        var monitor = ConnectivityMonitor.create().start();
        monitor.awaitOnline();
        monitor.close();
        monitor.close();
        // After two closes the last observed state is still readable as ONLINE instead of being
        // reset.
        assertEquals(ConnectivityState.ONLINE, monitor.state());
    }
}
