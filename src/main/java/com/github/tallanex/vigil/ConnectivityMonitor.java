package com.github.tallanex.vigil;

import com.github.tallanex.vigil.internal.Monitors;

import java.time.Duration;

/**
 * An OS network-connectivity monitor.
 * <p>
 * Users depend on this type and are platform-agnostic. Each backend is an
 * internal component chosen automatically at construction: a kernel event
 * source where one is available (such as the BSD/macOS PF_ROUTE socket),
 * otherwise a polling thread that re-evaluates the interfaces.
 * </p>
 *
 * <p>Obtain an instance with {@link #create()} or {@link #create(Duration)},
 * then call {@link #start()}, register {@link #addListener(ConnectivityListener)} callbacks
 * (or block on {@link #awaitOnline()}), and finally {@link #close()}
 * (the type is {@link AutoCloseable}, so try-with-resources works).</p>
 *
 * <p>{@link #state()} is {@link ConnectivityState#UNKNOWN UNKNOWN} until the first
 * observation; listeners are notified on every transition, including the first
 * one away from {@code UNKNOWN}.</p>
 */
public interface ConnectivityMonitor extends AutoCloseable {

    /**
     * The polling interval used by {@link #create()}.
     */
    Duration DEFAULT_POLLING_INTERVAL = Duration.ofSeconds(5);

    /**
     * Creates an unstarted monitor for the current platform.
     *
     * @return a monitor that must be {@link #start() started}
     */
    static ConnectivityMonitor create() {
        // Delegates to the platform selector; the interval only matters if polling is chosen.
        return Monitors.systemDefault(DEFAULT_POLLING_INTERVAL);
    }

    /**
     * Creates an unstarted monitor, with the polling {@code interval} used when the
     * platform falls back to polling.
     *
     * @param pollingInterval the cadence of re-evaluations (polling fallback only)
     * @return a monitor that must be {@link #start() started}
     */
    static ConnectivityMonitor create(Duration pollingInterval) {
        // A null, zero or negative interval is rejected only if the polling backend is built.
        return Monitors.systemDefault(pollingInterval);
    }

    /**
     * Starts the background monitoring. Idempotent: a second call is a no-op and
     * returns the same instance. Listener registration is independent and may
     * happen before or after this call.
     *
     * @return this monitor
     */
    ConnectivityMonitor start();

    /**
     * The current network state, or {@link ConnectivityState#UNKNOWN UNKNOWN}
     * before the first observation.
     *
     * @return the current state
     */
    ConnectivityState state();

    /**
     * Whether the current state is {@link ConnectivityState#ONLINE}.
     *
     * @return {@code true} if a usable non-loopback interface is up
     */
    default boolean isOnline() {
        // UNKNOWN and OFFLINE both read as false here.
        return state() == ConnectivityState.ONLINE;
    }

    /**
     * Registers a listener notified of every connectivity transition.
     *
     * @param listener the listener to add; must not be {@code null}
     * @throws NullPointerException if {@code listener} is {@code null}
     */
    void addListener(ConnectivityListener listener);

    /**
     * Removes a previously registered listener. Unknown listeners are ignored.
     *
     * @param listener the listener to remove
     */
    void removeListener(ConnectivityListener listener);

    /**
     * Blocks until the monitor reports {@link ConnectivityState#ONLINE}. Returns
     * immediately if already online. May be called before {@link #start()}.
     *
     * @throws InterruptedException if the calling thread is interrupted while waiting,
     *                              or the monitor is closed before going online
     */
    void awaitOnline() throws InterruptedException;

    /**
     * Blocks until the monitor reports {@link ConnectivityState#ONLINE}, the
     * timeout elapses or the monitor is closed.
     *
     * @param timeout the maximum time to wait; must not be {@code null}
     * @return {@code true} if the monitor is online, {@code false} otherwise
     * @throws InterruptedException if the calling thread is interrupted while waiting
     * @throws NullPointerException if {@code timeout} is {@code null}
     */
    boolean awaitOnline(Duration timeout) throws InterruptedException;

    /**
     * Whether this monitor is driven by a kernel event source rather than polling.
     * Informational only — every implementation is used through this API.
     *
     * @return {@code true} for an event-driven backend, {@code false} for polling
     */
    boolean isEventDriven();

    /**
     * Stops the background monitoring and releases resources. Idempotent: later
     * calls are no-ops. {@link #state()} thereafter reports the last observed
     * value. Blocked {@link #awaitOnline()} callers are released and throw
     * {@link InterruptedException}.
     */
    @Override
    void close();
}
