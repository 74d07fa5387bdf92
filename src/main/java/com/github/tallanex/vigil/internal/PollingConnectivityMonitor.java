package com.github.tallanex.vigil.internal;

import com.github.tallanex.vigil.ConnectivityState;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.time.Duration;
import java.util.Enumeration;
import java.util.Objects;

/**
 * Self-scheduled connectivity monitoring by periodic re-evaluation.
 * <p>
 * A dedicated platform thread re-evaluates the state with {@link NetworkInterface}
 * every {@code interval}.
 * </p>
 */
final class PollingConnectivityMonitor extends BaseConnectivityMonitor {
    /** The cadence between evaluations. */
    private final Duration interval;

    /** The dedicated platform thread driving the evaluations. */
    private volatile Thread poller;

    /**
     * Creates a polling monitor with the given re-evaluation cadence.
     *
     * @param interval how often to re-evaluate connectivity
     */
    PollingConnectivityMonitor(Duration interval) {
        Objects.requireNonNull(interval, "interval cannot be null");
        // A zero or negative interval would make the poller spin or fail, so it is rejected.
        if (interval.isZero() || interval.isNegative()) {
            throw new IllegalArgumentException("interval must be positive, got " + interval);
        }
        this.interval = interval;
    }

    /**
     * {@inheritDoc} The polling monitor re-evaluates on a schedule rather than
     * blocking on a kernel event source.
     */
    @Override
    public boolean isEventDriven() {
        return false;
    }

    /**
     * {@inheritDoc} Starts the poller on a dedicated daemon platform thread.
     */
    @Override
    void doStart() {
        // Kept so doStop can interrupt the sleep; the thread is a daemon and never holds the JVM
        // open.
        this.poller = Thread.ofPlatform().name("vigil-poller").daemon(true).start(this::pollLoop);
    }

    /**
     * {@inheritDoc} Interrupts the poller so it notices the closed flag and exits.
     */
    @Override
    void doStop() {
        var current = poller;
        if (current != null) {
            // Interrupts the sleep so close takes effect now rather than after up to one interval.
            current.interrupt();
        }
    }

    /**
     * Evaluates immediately, then on every {@code interval} until interrupted or
     * closed. {@link BaseConnectivityMonitor#setState(ConnectivityState)} is a no-op when the state is unchanged and
     * notifies listeners only on a transition.
     */
    private void pollLoop() {
        update();
        while (!isClosed()) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException interrupted) {
                return;
            }
            // Rechecked after waking so a close during the sleep skips a final evaluation.
            if (isClosed()) {
                return;
            }
            update();
        }
    }

    /**
     * Re-evaluates the connectivity state and records any transition. An
     * inconclusive evaluation leaves the last known state in place.
     */
    private void update() {
        var probed = probe();
        // A null result keeps the previous state instead of reporting a false outage.
        if (probed != null) {
            setState(probed);
        }
    }

    /**
     * Derives the connectivity state from the operating interfaces: online when an
     * up, non-loopback interface carries a non-loopback address, offline otherwise.
     * Returns {@code null} when the enumeration itself could not be performed, so
     * the caller can keep the last known state rather than report an inconclusive
     * offline.
     *
     * @return the derived state, or {@code null} when the enumeration failed
     */
    private static ConnectivityState probe() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Checked for null because no interfaces can come back as null instead of an empty
            // enumeration.
            if (interfaces == null) {
                return null;
            }
            while (interfaces.hasMoreElements()) {
                var networkInterface = interfaces.nextElement();
                // Only interfaces that are up and not loopback count; the running flag is not
                // checked here, unlike the BSD path.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    // Any non-loopback address counts, whatever its family.
                    if (!addresses.nextElement().isLoopbackAddress()) {
                        return ConnectivityState.ONLINE;
                    }
                }
            }
            return ConnectivityState.OFFLINE;
        } catch (SocketException exception) {
            // Failure is inconclusive, so the caller keeps the last known state.
            return null;
        }
    }
}
