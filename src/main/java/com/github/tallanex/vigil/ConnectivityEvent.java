package com.github.tallanex.vigil;

import java.time.Instant;
import java.util.Objects;

/**
 * An immutable description of a connectivity transition reported to listeners.
 *
 * @param previous  the state prior to the transition
 * @param current   the state after the transition
 * @param timestamp Instant of the transition
 */
public record ConnectivityEvent(ConnectivityState previous, ConnectivityState current, Instant timestamp) {
    /**
     * All three components are required, so listeners never see a null state or timestamp.
     */
    public ConnectivityEvent {
        Objects.requireNonNull(previous, "previous cannot be null");
        Objects.requireNonNull(current, "current cannot be null");
        Objects.requireNonNull(timestamp, "timestamp cannot be null");
    }

    /**
     * Whether {@link #current()} is {@link ConnectivityState#ONLINE}.
     *
     * @return {@code true} when the new state is online
     */
    public boolean online() {
        return current == ConnectivityState.ONLINE;
    }

    /**
     * Whether this transition took the monitor from offline-or-unknown to online.
     *
     * @return {@code true} for a recovery transition
     */
    public boolean wentOnline() {
        // UNKNOWN counts as not online, so the first observation of ONLINE after start reports a
        // recovery.
        return current == ConnectivityState.ONLINE && previous != ConnectivityState.ONLINE;
    }

    /**
     * Whether this transition took the monitor from online-or-unknown to offline.
     *
     * @return {@code true} for an outage transition
     */
    public boolean wentOffline() {
        // Likewise the first OFFLINE observation away from UNKNOWN counts as an outage.
        return current == ConnectivityState.OFFLINE && previous != ConnectivityState.OFFLINE;
    }
}
