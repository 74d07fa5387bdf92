package com.github.tallanex.vigil.internal;

import com.github.tallanex.vigil.ConnectivityState;
import com.github.tallanex.vigil.internal.bindings.bsd.RouteSocket;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Event-driven connectivity via a {@code PF_ROUTE} raw socket, covering macOS,
 * iOS, and the BSD family through the foreign function and memory API.
 * <p>
 * {@code PF_ROUTE} is the BSD/Darwin route-change socket: the kernel writes a
 * message to every open route socket whenever an interface, address, or route
 * changes. This monitor blocks on that socket and, on each message, re-evaluates
 * the state with {@code getifaddrs(3)}.
 * </p>
 *
 * @see RouteSocket
 */
final class BsdConnectivityMonitor extends NativeConnectivityMonitor {
    // PF_INET6 is spelled 30 on Darwin, 28 on FreeBSD and 24 on OpenBSD/NetBSD.
    private static final int PF_ROUTE = 17;
    /**
     * Raw PF_ROUTE socket with protocol 0 receives messages for every address family.
     */
    private static final int SOCK_RAW = 3;

    // struct ifaddrs (BSD/Darwin) size and field offsets.
    private static final long IFADDRS_SIZE = 56;
    private static final long IFA_NEXT_OFFSET = 0;
    private static final long IFA_FLAGS_OFFSET = 16;
    private static final long IFA_ADDR_OFFSET = 24;

    // net/if.h interface flags and the AF_INET family id on the BSD family.
    private static final int IFF_UP = 0x1;
    private static final int IFF_RUNNING = 0x40;
    private static final int IFF_LOOPBACK = 0x8;
    private static final long SA_FAMILY_OFFSET = 1; // sa_family follows the sa_len byte
    private static final int AF_INET = 2;

    // Scratch for draining each route message; route messages are small.
    private static final long READ_BUFFER_SIZE = 8192;

    /**
     * PF_INET6 on this BSD flavour: 24 on OpenBSD/NetBSD, 28 on FreeBSD, 30 on Darwin.
     */
    private final int afInet6;
    /**
     * The open route descriptor, or -1; whoever swaps it out first closes it.
     */
    private final AtomicInteger routeFd = new AtomicInteger(-1);

    /**
     * Loads the native symbols the monitor needs; fails fast if any is missing.
     */
    BsdConnectivityMonitor() {
        super("vigil-monitor-bsd");
        var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Picks the IPv6 family id from the OS name; any other name is treated as FreeBSD.
        this.afInet6 = os.contains("openbsd") || os.contains("netbsd") ? 24
                : os.contains("mac") || os.contains("darwin") || os.contains("ios") ? 30 : 28;
        // Resolving every handle now makes construction fail on a missing symbol instead of the
        // event thread.
        RouteSocket.socket$handle();
        RouteSocket.read$handle();
        RouteSocket.close$handle();
        RouteSocket.getifaddrs$handle();
        RouteSocket.freeifaddrs$handle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void runEventLoop() throws IOException {
        try (var arena = Arena.ofConfined()) {
            int fd = RouteSocket.socket(PF_ROUTE, SOCK_RAW, 0);
            if (fd < 0) {
                throw new IOException("PF_ROUTE socket() failed");
            }
            // Published so stopEventSource on another thread can close it to unblock read.
            routeFd.set(fd);
            try {
                // One slot for the list head, reused by every evaluation so the loop's arena
                // does not grow with each message.
                var listPointer = arena.allocate(ValueLayout.ADDRESS);
                // Evaluate once the socket is live, before blocking on the first
                // route message.
                setState(queryState(listPointer));
                var buffer = arena.allocate(READ_BUFFER_SIZE);
                while (!isClosed()) {
                    // Block until a route message arrives. A negative result with the
                    // closed flag raised is the close() path shutting the socket down.
                    var length = RouteSocket.read(fd, buffer, READ_BUFFER_SIZE);
                    // The closed flag is checked first so the message arriving with close is not
                    // evaluated.
                    if (isClosed() || length < 0) {
                        break;
                    }
                    // The message contents are ignored; any route change triggers a full
                    // re-evaluation.
                    setState(queryState(listPointer));
                }
            } finally {
                // Shares the swap with a concurrent close, so the descriptor is closed once.
                stopEventSource();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void stopEventSource() {
        // Swapped out before closing, so a second call never closes a number reused since.
        var fd = routeFd.getAndSet(-1);
        if (fd >= 0) {
            RouteSocket.close(fd);
        }
    }

    /**
     * Evaluates connectivity with {@code getifaddrs(3)}: online when a usable
     * (up, running, non-loopback) interface carries an address in the IPv4 or IPv6
     * family. An enumeration failure keeps the last state, as polling does.
     *
     * @param listPointer the loop's reusable slot that receives the list head
     * @return {@code ONLINE} when the machine believes it has usable non-loopback
     * connectivity, {@code OFFLINE} when not, the current state when inconclusive
     */
    private ConnectivityState queryState(MemorySegment listPointer) {
        // A failed enumeration is inconclusive, so the state stays as it is.
        if (RouteSocket.getifaddrs(listPointer) != 0) {
            return state();
        }
        var head = listPointer.get(ValueLayout.ADDRESS, 0);
        try {
            var node = head;
            while (node.address() != 0) {
                // getifaddrs hands back segments with a zero-length bound; widen to a
                // single struct ifaddrs readable at fixed offsets before deref.
                var entry = node.reinterpret(IFADDRS_SIZE);
                int flags = entry.get(ValueLayout.JAVA_INT, IFA_FLAGS_OFFSET);
                var address = entry.get(ValueLayout.ADDRESS, IFA_ADDR_OFFSET);
                var next = entry.get(ValueLayout.ADDRESS, IFA_NEXT_OFFSET);
                if ((flags & IFF_LOOPBACK) == 0
                        && (flags & (IFF_UP | IFF_RUNNING)) == (IFF_UP | IFF_RUNNING)
                        && address.address() != 0) {
                    // Only the first two bytes of the sockaddr are read: sa_len, then sa_family.
                    int family = address.reinterpret(2).get(ValueLayout.JAVA_BYTE, SA_FAMILY_OFFSET)
                            & 0xff;
                    if (family == AF_INET || family == afInet6) {
                        // Returns on the first usable address; the finally clause still frees the
                        // list.
                        return ConnectivityState.ONLINE;
                    }
                }
                node = next;
            }
            return ConnectivityState.OFFLINE;
        } finally {
            // The list is freed only when getifaddrs returned a non-null head.
            if (head.address() != 0) {
                RouteSocket.freeifaddrs(head);
            }
        }
    }
}
