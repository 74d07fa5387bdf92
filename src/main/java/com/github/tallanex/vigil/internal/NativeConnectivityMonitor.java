package com.github.tallanex.vigil.internal;

/**
 * Base for the event-driven native backends — the classes where a kernel event
 * source drives the state (such as {@link BsdConnectivityMonitor} over PF_ROUTE).
 * It factors only what those share: report {@linkplain #isEventDriven() event-driven},
 * and on {@link #doStart() start} run the kernel {@linkplain #runEventLoop() event loop}
 * on a dedicated platform thread, swallowing its termination once
 * {@link #close() closed}; on {@link #doStop() stop} tear the event source down via
 * {@link #stopEventSource()}, releasing the loop so the thread exits and closing
 * its native resources.
 */
abstract class NativeConnectivityMonitor extends BaseConnectivityMonitor {

    /**
     * The name of the event-loop platform thread, e.g. {@code vigil-monitor-bsd}.
     */
    private final String eventThreadName;

    /**
     * @param eventThreadName the daemon platform-thread name for this backend's
     *                        event loop
     */
    NativeConnectivityMonitor(String eventThreadName) {
        this.eventThreadName = eventThreadName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isEventDriven() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void doStart() {
        // A platform thread because the loop blocks in native read for long periods.
        Thread.ofPlatform().name(eventThreadName).daemon(true).start(() -> {
            try {
                runEventLoop();
            } catch (Throwable throwable) {
                // Errors raised by close tearing down the source are expected and not logged.
                if (!isClosed()) {
                    // Any other failure ends only the event loop; the state stays at its last
                    // value and nothing reaches start().
                    System.getLogger(getClass().getName()).log(System.Logger.Level.WARNING,
                            "Native connectivity event loop stopped", throwable);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void doStop() {
        // Runs before the dispatcher is shut down, per the base class close order.
        stopEventSource();
    }

    /**
     * Observes the kernel connectivity event source until it stops or the monitor
     * closes. Runs on the event-loop platform thread; on close
     * {@link #stopEventSource()} releases it (typically by closing the blocking
     * source) so the thread exits.
     *
     * @throws Exception if the event source cannot be set up — the backends
     *                   declare their own checked exceptions here. A failure after
     *                   the monitor has {@linkplain #close() closed} is swallowed by
     *                   {@link #doStart()}; otherwise it is logged and stops only
     *                   the event loop (the state stays at its last value). Either
     *                   way the exception never escapes {@link #start()}.
     */
    abstract void runEventLoop() throws Exception;

    /**
     * Wakes and tears down the blocking event source. Must be idempotent and
     * safe to call from any thread, including when the event loop was never
     * started.
     */
    abstract void stopEventSource();
}
