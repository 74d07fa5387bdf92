package com.github.tallanex.vigil.internal;

import com.github.tallanex.vigil.ConnectivityState;
import com.github.tallanex.vigil.internal.bindings.linux.Netlink;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Event-driven connectivity via a {@code NETLINK_ROUTE} socket on Linux, through
 * the foreign function and memory API.
 * <p>
 * The kernel sends a message to every netlink socket subscribed to a route group
 * whenever a link or an address in that group changes. This monitor blocks on
 * that socket and, on each message, re-evaluates the state with
 * {@code getifaddrs(3)}.
 * </p>
 *
 * @see Netlink
 */
final class LinuxConnectivityMonitor extends NativeConnectivityMonitor {
    /**
     * Linux values passed straight to socket(2); protocol 0 selects the routing family.
     */
    private static final int AF_NETLINK = 16;
    private static final int SOCK_RAW = 3;
    private static final int NETLINK_ROUTE = 0;
    /**
     * Link changes plus IPv4 and IPv6 address changes; routes alone never change the state.
     */
    private static final int RTMGRP_LINK = 0x1;
    private static final int RTMGRP_IPV4_IFADDR = 0x10;
    private static final int RTMGRP_IPV6_IFADDR = 0x100;

    // struct sockaddr_nl: u16 nl_family, u16 pad, u32 nl_pid, u32 nl_groups.
    private static final long SOCKADDR_NL_SIZE = 12;
    /**
     * nl_groups follows the two u16 fields and the u32 nl_pid: 2 + 2 + 4 = 8.
     */
    private static final long NL_GROUPS_OFFSET = 8;

    // struct ifaddrs size and field offsets, the same as on BSD.
    private static final long IFADDRS_SIZE = 56;
    /**
     * 64-bit layout: ifa_next at 0, ifa_name at 8, ifa_flags (unsigned int plus 4 bytes of
     * padding) at 16, ifa_addr at 24; seven 8-byte slots make 56.
     */
    private static final long IFA_NEXT_OFFSET = 0;
    private static final long IFA_FLAGS_OFFSET = 16;
    private static final long IFA_ADDR_OFFSET = 24;

    // net/if.h interface flags and the address families on Linux.
    private static final int IFF_UP = 0x1;
    /**
     * Both IFF_UP and IFF_RUNNING must be set: up alone means administratively enabled, running
     * means the link is operational.
     */
    private static final int IFF_RUNNING = 0x40;
    private static final int IFF_LOOPBACK = 0x8;
    private static final int AF_INET = 2;
    private static final int AF_INET6 = 10;

    // Scratch for draining each netlink message; a longer one is truncated, which is harmless
    // because its contents are ignored.
    private static final long READ_BUFFER_SIZE = 8192;

    /**
     * The open netlink descriptor, or -1; whoever swaps it out first closes it.
     */
    private final AtomicInteger netlinkFd = new AtomicInteger(-1);

    /**
     * Loads the native symbols the monitor needs; fails fast if any is missing.
     */
    LinuxConnectivityMonitor() {
        super("vigil-monitor-linux");
        // Resolving every handle now makes construction fail on a missing symbol instead of the
        // event thread.
        Netlink.socket$handle();
        Netlink.bind$handle();
        Netlink.recv$handle();
        Netlink.close$handle();
        Netlink.getifaddrs$handle();
        Netlink.freeifaddrs$handle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void runEventLoop() throws IOException {
        // All native memory for the loop is freed when it returns, and only this thread may touch
        // it.
        try (var arena = Arena.ofConfined()) {
            // A negative return is the failure value of socket(2); nothing is open yet, so nothing
            // needs closing.
            int fd = Netlink.socket(AF_NETLINK, SOCK_RAW, NETLINK_ROUTE);
            if (fd < 0) {
                throw new IOException("NETLINK_ROUTE socket() failed");
            }
            // Published so stopEventSource on another thread can close it.
            netlinkFd.set(fd);
            // From here on the finally clause closes the descriptor, including when bind fails.
            try {
                // nl_pid stays 0 so the kernel assigns the port id.
                var address = arena.allocate(SOCKADDR_NL_SIZE);
                // Arena allocations are zero-filled, so the pad and nl_pid need no writes.
                address.set(ValueLayout.JAVA_SHORT, 0, (short) AF_NETLINK);
                address.set(ValueLayout.JAVA_INT, NL_GROUPS_OFFSET,
                        RTMGRP_LINK | RTMGRP_IPV4_IFADDR | RTMGRP_IPV6_IFADDR);
                // bind(2) returns 0 on success; any other value leaves the socket unsubscribed.
                if (Netlink.bind(fd, address, (int) SOCKADDR_NL_SIZE) != 0) {
                    throw new IOException("NETLINK_ROUTE bind() failed");
                }
                // One slot for the list head, reused by every evaluation so the loop's arena
                // does not grow with each message.
                var listPointer = arena.allocate(ValueLayout.ADDRESS);
                // Evaluate once the subscription is live, so no change between the two is missed.
                setState(queryState(listPointer));
                var buffer = arena.allocate(READ_BUFFER_SIZE);
                // Checked before each blocking recv so a close before the loop starts ends it
                // without waiting for a message.
                while (!isClosed()) {
                    // Block until a netlink message arrives. close() does not wake this call on
                    // Linux, so after a close the loop ends at the next message.
                    var length = Netlink.recv(fd, buffer, READ_BUFFER_SIZE, 0);
                    // The closed flag is checked first so the message arriving after close is not
                    // evaluated.
                    if (isClosed() || length < 0) {
                        // A negative length is a recv failure; the loop ends and the last state is
                        // kept.
                        break;
                    }
                    // The message contents are ignored; any link or address change triggers a
                    // full re-evaluation.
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
        var fd = netlinkFd.getAndSet(-1);
        // A value of -1 means already closed or never opened.
        if (fd >= 0) {
            Netlink.close(fd);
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
        if (Netlink.getifaddrs(listPointer) != 0) {
            return state();
        }
        // Read only after success, since the slot still holds the previous call's head.
        var head = listPointer.get(ValueLayout.ADDRESS, 0);
        try {
            var node = head;
            // A null ifa_next ends the list; an empty list gives OFFLINE.
            while (node.address() != 0) {
                // getifaddrs hands back segments with a zero-length bound; widen to a
                // single struct ifaddrs readable at fixed offsets before deref.
                var entry = node.reinterpret(IFADDRS_SIZE);
                int flags = entry.get(ValueLayout.JAVA_INT, IFA_FLAGS_OFFSET);
                var address = entry.get(ValueLayout.ADDRESS, IFA_ADDR_OFFSET);
                var next = entry.get(ValueLayout.ADDRESS, IFA_NEXT_OFFSET);
                // Loopback is excluded even when up, so lo alone counts as OFFLINE; entries
                // without an address are skipped.
                if ((flags & IFF_LOOPBACK) == 0
                        && (flags & (IFF_UP | IFF_RUNNING)) == (IFF_UP | IFF_RUNNING)
                        && address.address() != 0) {
                    // A Linux sockaddr has no length byte: sa_family is a native u16 at offset 0.
                    int family = address.reinterpret(2).get(ValueLayout.JAVA_SHORT, 0) & 0xffff;
                    // The mask reads the short as unsigned. The AF_PACKET entries Linux lists per
                    // interface fail this test, so a link without an IP address stays OFFLINE.
                    if (family == AF_INET || family == AF_INET6) {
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
                Netlink.freeifaddrs(head);
            }
        }
    }
}
