package com.branenex.offersrings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Starts the delivery API stand-in (stubs/delivery) on a free port and points the SDK's base URL
 * settings at it. The lines it prints are kept, so a test can see the impressions it received.
 */
public class DeliveryStub {
    public final List<String> output = new CopyOnWriteArrayList<>();
    private final Process process;

    public DeliveryStub() throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/delivery/DeliveryServer.java", "0").redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = reader.readLine();
        if (first == null || !first.startsWith("listening on ")) throw new IOException("stand-in did not start: " + first);
        String base = "http://127.0.0.1:" + first.substring("listening on ".length());
        System.setProperty("offersrings.delivery.url", base + "/api/v1.2/");
        System.setProperty("offersrings.impressions.url", base + "/delivery/");
        Thread pump = new Thread(() -> reader.lines().forEach(output::add));
        pump.setDaemon(true);
        pump.start();
    }

    /** Waits up to 10 s for a printed line that starts with prefix. */
    public String awaitLine(String prefix) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); System.nanoTime() < end; Thread.sleep(20)) {
            for (String line : output) {
                if (line.startsWith(prefix)) return line;
            }
        }
        return null;
    }

    public void stop() {
        process.destroy();
    }
}
