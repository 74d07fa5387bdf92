/*
 * Tests the polling fallback directly, without the selector: its interval validation and its
 * evaluation when started.
 */
package com.github.tallanex.vigil.internal;

import org.junit.jupiter.api.Test;

import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The polling fallback: its interval check and its evaluation of the interfaces.
 */
final class PollingConnectivityMonitorTest {

    @Test
    void refusesAMissingOrNonPositiveInterval() {
        assertThrows(NullPointerException.class, () -> new PollingConnectivityMonitor(null));
        // Zero counts as non-positive, as does a single negative millisecond.
        assertThrows(IllegalArgumentException.class, () -> new PollingConnectivityMonitor(Duration.ZERO));
        assertThrows(IllegalArgumentException.class, () -> new PollingConnectivityMonitor(Duration.ofMillis(-1)));
    }

    @Test
    void evaluatesTheInterfacesOnStart() throws InterruptedException {
        // With a one minute interval no second poll falls within the 10 second wait, so ONLINE
        // must come from the evaluation done at start.
        try (var monitor = new PollingConnectivityMonitor(Duration.ofMinutes(1)).start()) {
            assertFalse(monitor.isEventDriven());
            assertTrue(monitor.awaitOnline(Duration.ofSeconds(10)));
        }
    }
}
