/*
 * Checks the derived flags of an event built directly from a previous state, a current state and
 * an instant, and that the constructor rejects null in each of those three positions.
 */
package com.github.tallanex.vigil;

import org.junit.jupiter.api.Test;

import java.time.Instant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The derived views of a transition, and its refused components.
 */
final class ConnectivityEventTest {

    @Test
    void unknownCountsAsNeitherOnlineNorOffline() {
        // Leaving UNKNOWN counts as a real transition both ways: to ONLINE it is online and went
        // online, while to OFFLINE it went offline but is neither online nor went online.
        var up = new ConnectivityEvent(ConnectivityState.UNKNOWN, ConnectivityState.ONLINE, Instant.now());
        assertTrue(up.online() && up.wentOnline());
        assertFalse(up.wentOffline());
        var down = new ConnectivityEvent(ConnectivityState.UNKNOWN, ConnectivityState.OFFLINE, Instant.now());
        assertTrue(down.wentOffline());
        assertFalse(down.online() || down.wentOnline());
    }

    @Test
    void refusesNullComponents() {
        assertThrows(NullPointerException.class,
                () -> new ConnectivityEvent(null, ConnectivityState.ONLINE, Instant.now()));
        assertThrows(NullPointerException.class,
                () -> new ConnectivityEvent(ConnectivityState.OFFLINE, null, Instant.now()));
        assertThrows(NullPointerException.class,
                () -> new ConnectivityEvent(ConnectivityState.OFFLINE, ConnectivityState.ONLINE, null));
    }
}
