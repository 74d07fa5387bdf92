package com.github.tallanex.vigil;

/**
 * The observable connectivity state of the OS network stack.
 *
 * <p><b>What this represents.</b> The state is an answer to one narrow question
 * that an OS can answer locally, without touching the network: <em>does the
 * machine have an up, non-loopback network interface carrying an address,
 * based on the host network stack's own interface flags and addresses?</em>
 *
 * <p><b>What this is not.</b> It is explicitly <em>not</em> an internet
 * reachability probe. It does not answer:
 *
 * <ul>
 *   <li>whether the upstream gateway, upstream ISP, DNS servers, or any remote
 *       host is reachable;</li>
 *   <li>whether environment-level packet filtering, captive portals, proxies, or
 *       egress policies allow the machine to resolve or reach destinations;</li>
 *   <li>whether the network currently has a working default route, how the route
 *       table is configured, or whether traffic leaves through a specific
 *       interface;</li>
 *   <li>whether the address that is up can actually exchange traffic end-to-end.</li>
 * </ul>
 *
 * <h2>Semantics of each value</h2>
 * <ul>
 *   <li>{@link #ONLINE}: the OS reports at least one non-loopback interface that
 *       is up and carries a non-loopback address. It does <em>not</em> imply
 *       that a packet will reach any remote destination.</li>
 *   <li>{@link #OFFLINE}: no such interface exists at the moment of observation.
 *       A transition from {@code OFFLINE} to {@code ONLINE} indicates a change
 *       in the local view; apps can use it to decide when to reattempt an
 *       outbound connection.</li>
 *   <li>{@link #UNKNOWN}: reported only before the first observation.</li>
 * </ul>
 *
 * <h2>Implications for callers</h2>
 * <ul>
 *   <li>{@link #ONLINE} must not be treated as a guarantee of internet
 *       reachability. Applications that need to know whether a specific remote
 *       host is reachable must still perform their own probe and must be
 *       prepared for it to fail even while this state reports {@code ONLINE}.</li>
 *   <li>{@link #OFFLINE} must not be treated as a guarantee that internet hosts
 *       remain unreachable at that instant; a change from {@code OFFLINE} to
 *       {@code ONLINE} indicates the local view changed and can be used to
 *       trigger recovery logic.</li>
 * </ul>
 */
public enum ConnectivityState {

    /**
     * The operating system reports that it holds at least one operational
     * interface carrying a non-loopback address.
     *
     * <p>This says nothing about whether any remote destination is reachable;
     * see the class documentation for the full limitation, and use application-level probes if reachability to a specific host is needed.</p>
     *
     */
    ONLINE,

    /**
     * The operating system reports that it currently has no operating interface carrying a non-loopback address.
     */
    OFFLINE,

    /**
     * The monitor is either not yet started or has not completed its first evaluation of the interfaces.
     */
    UNKNOWN
}
