/*
 * Runs the example as a child JVM in a fresh network namespace and drives veth links there with ip
 * through nsenter, expecting one printed transition per step. It then closes the child's input and
 * requires the child to exit.
 */
package com.github.tallanex.vigil;

import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The README's example in a network namespace of its own, which starts with only {@code lo}
 * (down), so the netlink backend sees a veth pair go up and down and nothing else.
 */
final class WatchConnectivityExampleTest {

    @Test
    void printsEachTransitionOfAVethPairUntilInputEnds() throws Exception {
        var java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // unshare execs the JVM in the new namespace, so the process id names that namespace.
        var example = new ProcessBuilder("unshare", "-n", java, "-p", "target/classes",
                "--add-modules", "com.github.tallanex.vigil", "--enable-native-access=com.github.tallanex.vigil",
                "examples/WatchConnectivity.java").redirectErrorStream(true).start();
        var lines = new LinkedBlockingQueue<String>();
        Thread.ofPlatform().daemon(true).start(() -> example.inputReader().lines().forEach(lines::add));
        try {
            awaitLine(lines, "event-driven");
            // Only a down lo exists, and loopback never counts, so the first evaluation yields
            // OFFLINE.
            awaitLine(lines, "UNKNOWN -> OFFLINE");
            inNamespace(example, "link", "add", "vigil0", "type", "veth", "peer", "name", "vigil1");
            // A veth end is running only while its peer is up, and the backend needs both up and
            // running, so both ends are raised.
            inNamespace(example, "link", "set", "vigil0", "up");
            inNamespace(example, "link", "set", "vigil1", "up");
            awaitLine(lines, "OFFLINE -> ONLINE");
            inNamespace(example, "link", "set", "vigil0", "down");
            inNamespace(example, "link", "set", "vigil1", "down");
            awaitLine(lines, "ONLINE -> OFFLINE");
            // End of input lets System.in.read return, so the example closes its monitor and
            // exits.
            example.getOutputStream().close();
            assertTrue(example.waitFor(10, TimeUnit.SECONDS));
        } finally {
            example.destroyForcibly();
        }
    }

    private static void awaitLine(BlockingQueue<String> lines, String expected) throws InterruptedException {
        String line;
        do {
            // Lines that differ are skipped, and a 30 second gap with no line at all fails the
            // test.
            line = lines.poll(30, TimeUnit.SECONDS);
            assertNotNull(line, "no line " + expected);
        } while (!line.equals(expected));
    }

    private static void inNamespace(Process process, String... ipArguments) throws Exception {
        // nsenter joins the child's network namespace by its process id, and a nonzero exit from
        // ip fails the test.
        var command = new ArrayList<>(List.of("nsenter", "-t", String.valueOf(process.pid()), "-n", "ip"));
        command.addAll(List.of(ipArguments));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
