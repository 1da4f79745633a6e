package com.cyvivel.lingasocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs a device stand-in from stubs/devices on a loopback address and reads what it prints. */
class StandIn {
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    StandIn(String name, int port, String host) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/devices/" + name + ".java", String.valueOf(port), host)
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // the stand-in ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        String first = next(30000);
        if (!first.contains("listening")) {
            throw new IllegalStateException(name + ": " + first);
        }
    }

    /** The next line the stand-in prints. */
    String next(long timeoutMs) throws InterruptedException {
        String line = lines.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (line == null) {
            throw new AssertionError("the stand-in printed nothing within " + timeoutMs + " ms");
        }
        return line;
    }

    /** Forgets what the stand-in printed so far. */
    void clear() {
        lines.clear();
    }

    void stop() {
        process.destroy();
    }
}
