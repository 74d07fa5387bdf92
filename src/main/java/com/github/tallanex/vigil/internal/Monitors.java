package com.github.tallanex.vigil.internal;

import com.github.tallanex.vigil.ConnectivityMonitor;

import java.time.Duration;
import java.util.Locale;

/**
 * The platform selector behind {@link ConnectivityMonitor#create()}: a kernel
 * event source where the OS has one, otherwise polling.
 */
public final class Monitors {

    /**
     * Picks the backend for the running OS from {@code os.name}. A native backend
     * that cannot link its symbols falls back to polling.
     *
     * @param pollingInterval the polling cadence, checked only when polling is built
     * @return an unstarted monitor
     * @throws NullPointerException     if polling is built and the interval is {@code null}
     * @throws IllegalArgumentException if polling is built and the interval is not positive
     */
    public static ConnectivityMonitor systemDefault(Duration pollingInterval) {
        // A missing property gives an empty name that matches no branch, so polling is built;
        // folding with ROOT keeps the match independent of the default locale.
        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            if (os.contains("linux")) {
                return new LinuxConnectivityMonitor();
            }
            // Darwin (macOS, iOS) and the BSD family share the PF_ROUTE socket.
            if (os.contains("mac") || os.contains("darwin") || os.contains("ios")
                    || os.contains("freebsd") || os.contains("openbsd") || os.contains("netbsd")) {
                return new BsdConnectivityMonitor();
            }
        } catch (RuntimeException | LinkageError unavailable) {
            // A missing symbol or an unsupported linker fails the constructor; polling still works.
        }
        // Reached for unknown systems and failed native constructors alike; only this path checks
        // the interval, so null passes on Linux.
        return new PollingConnectivityMonitor(pollingInterval);
    }

    /**
     * No instances; the selector is a single static method.
     */
    private Monitors() {
    }
}
