package com.github.tallanex.vigil.internal;

import com.github.tallanex.vigil.ConnectivityEvent;
import com.github.tallanex.vigil.ConnectivityListener;
import com.github.tallanex.vigil.ConnectivityMonitor;
import com.github.tallanex.vigil.ConnectivityState;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The common state machine behind every backend, independent of the native
 * binding.
 * <p>
 * Subclasses are either event-driven, driven by a kernel event source, or
 * polling, re-evaluating the interfaces from their own thread.
 * </p>
 * <p>
 * A backend only supplies a {@link #doStart() start} and a {@link #doStop()
 * stop}; everything else — atomic state, transitions, listener dispatch, and
 * awaiting — lives here, so all backends share one source of truth for the
 * semantics.
 * </p>
 *
 * <p>Listeners are invoked on a single dispatcher thread (not the state holder),
 * so a slow or misbehaving listener cannot stall a backend. A backend calls
 * {@link #setOnline(boolean)} from whatever thread observes a change.</p>
 */
abstract class BaseConnectivityMonitor implements ConnectivityMonitor {
    private static final System.Logger LOGGER = System.getLogger(BaseConnectivityMonitor.class.getName());

    /**
     * Copy-on-write lets the dispatcher iterate while listeners are added or removed concurrently;
     * a removal may still miss an in-flight event.
     */
    private final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Guards state transitions and is the monitor that awaiting callers wait on.
     */
    private final Object lock = new Object();
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Volatile so state() reads lock-free; writes happen only under lock in setState.
     */
    private volatile ConnectivityState state = ConnectivityState.UNKNOWN;
    /**
     * Created in start(); null before it, so events raised earlier are dropped.
     */
    private volatile ExecutorService dispatcher;

    @Override
    public final ConnectivityState state() {
        return state;
    }

    @Override
    public final void addListener(ConnectivityListener listener) {
        listeners.add(Objects.requireNonNull(listener, "listener cannot be null"));
    }

    @Override
    public final void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    @Override
    public final void awaitOnline() throws InterruptedException {
        synchronized (lock) {
            // Loop guards against spurious wakeups; the closed check runs before each wait so a
            // closed monitor never blocks.
            while (state != ConnectivityState.ONLINE) {
                if (closed.get()) {
                    throw new InterruptedException("Connectivity monitor closed");
                }
                lock.wait();
            }
        }
    }

    @Override
    public final boolean awaitOnline(Duration timeout) throws InterruptedException {
        Objects.requireNonNull(timeout, "timeout cannot be null");
        // Deadline in nanoTime terms so repeated waits shrink the remaining time instead of
        // restarting it.
        var deadline = System.nanoTime() + timeout.toNanos();
        synchronized (lock) {
            while (state != ConnectivityState.ONLINE && !closed.get()) {
                var remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    return false;
                }
                // Splits the remainder for wait(long, int); e.g. 2_500_000 ns becomes 2 ms and
                // 500_000 ns.
                var millis = remaining / 1_000_000L;
                var nanos = (int) (remaining % 1_000_000L);
                lock.wait(millis, nanos);
            }
            // After close this reports whether the last state was ONLINE rather than throwing.
            return state == ConnectivityState.ONLINE;
        }
    }

    @Override
    public final ConnectivityMonitor start() {
        // Only the first caller creates the dispatcher and starts the backend; later calls return
        // immediately.
        if (!started.compareAndSet(false, true)) {
            return this;
        }
        // One daemon thread keeps listener calls ordered and never holds the JVM open.
        this.dispatcher = Executors.newSingleThreadExecutor(runnable -> {
            var thread = new Thread(runnable, "vigil-dispatcher");
            thread.setDaemon(true);
            return thread;
        });
        doStart();
        return this;
    }

    @Override
    public final void close() {
        // Only the first close runs teardown.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        synchronized (lock) {
            // Wakes awaiters first so they see the closed flag and leave.
            lock.notifyAll();
        }
        try {
            doStop();
        } catch (Throwable throwable) {
            LOGGER.log(System.Logger.Level.DEBUG, "Error while stopping connectivity monitor", throwable);
        }
        // The dispatcher is null if close runs before start; shutdown still lets queued events
        // finish.
        var current = dispatcher;
        if (current != null) {
            current.shutdown();
        }
    }

    /**
     * Backend hook: begin observing connectivity. Called once, after the
     * dispatcher is ready.
     */
    abstract void doStart();

    /**
     * Backend hook: stop observing. Called once, during {@link #close()}, before
     * the dispatcher is shut down.
     */
    abstract void doStop();

    /**
     * Whether {@link #close()} has been called; backends poll this in their loops.
     *
     * @return {@code true} once the monitor is closed
     */
    final boolean isClosed() {
        return closed.get();
    }

    /**
     * Records a connectivity observation, notifying listeners and waking awaiters
     * only when the state actually changes.
     *
     * @param online {@code true} when the OS has a usable non-loopback interface
     */
    final void setOnline(boolean online) {
        setState(online ? ConnectivityState.ONLINE : ConnectivityState.OFFLINE);
    }

    /**
     * Records the next connectivity state, notifying listeners and waking awaiters
     * only when it differs from the previous state.
     *
     * @param next the observed state
     */
    final void setState(ConnectivityState next) {
        Objects.requireNonNull(next, "next cannot be null");
        ConnectivityState previous;
        synchronized (lock) {
            previous = state;
            // Repeated identical observations produce no event and no wakeup.
            if (previous == next) {
                return;
            }
            state = next;
            lock.notifyAll();
        }
        // Dispatched outside the lock so listeners never run while awaiters are blocked on it.
        dispatch(new ConnectivityEvent(previous, next, Instant.now()));
    }

    private void dispatch(ConnectivityEvent event) {
        var current = dispatcher;
        // Covers both not-started and closed monitors.
        if (current == null || current.isShutdown()) {
            return;
        }
        try {
            current.execute(() -> {
                for (var listener : listeners) {
                    try {
                        listener.onConnectivityChanged(event);
                    } catch (Throwable throwable) {
                        LOGGER.log(System.Logger.Level.WARNING, "Connectivity listener threw", throwable);
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // the monitor is closing; the event is dropped
        }
    }
}
