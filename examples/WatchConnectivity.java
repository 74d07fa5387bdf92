import com.github.tallanex.vigil.ConnectivityMonitor;

import java.io.IOException;
import java.time.Duration;

/**
 * Prints the backend kind and every connectivity transition until standard input ends.
 */
public final class WatchConnectivity {

    /**
     * Watches connectivity until Enter or end of input.
     *
     * @param args ignored
     * @throws IOException          if standard input cannot be read
     * @throws InterruptedException if interrupted while waiting to go online
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        // Leaving the block closes the monitor, which stops the backend once standard input ends.
        try (var monitor = ConnectivityMonitor.create()) {
            monitor.addListener(event -> System.out.println(event.previous() + " -> " + event.current()));
            monitor.start();
            System.out.println(monitor.isEventDriven() ? "event-driven" : "polling");
            // The result is ignored, so the state line prints after at most two seconds whether or
            // not the machine came online.
            monitor.awaitOnline(Duration.ofSeconds(2));
            System.out.println("state: " + monitor.state());
            // Transitions keep printing from the dispatcher thread while this one waits for input.
            System.in.read();
        }
    }
}
