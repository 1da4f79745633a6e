package com.cyvivel.pos;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs a device stand-in from stubs/devices and reads what it prints. */
public class StandIn {
    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** The line the stand-in printed once it listened (its address). */
    public final String started;

    public StandIn(String name, int port, String host) throws Exception {
        this(null, name, String.valueOf(port), host);
    }

    /** Runs stubs/devices/NAME.java with the arguments; keyStore (or null) is its TLS key, password changeit. */
    public StandIn(String keyStore, String name, String... arguments) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        if (keyStore != null) {
            command.add("-Djavax.net.ssl.keyStore=" + keyStore);
            command.add("-Djavax.net.ssl.keyStorePassword=changeit");
        }
        command.add("stubs/devices/" + name + ".java");
        command.addAll(Arrays.asList(arguments));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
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
        started = next(30000);
        if (!started.contains("listening")) {
            throw new IllegalStateException(name + ": " + started);
        }
    }

    /** The next line the stand-in prints. */
    public String next(long timeoutMs) throws InterruptedException {
        String line = lines.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (line == null) {
            throw new AssertionError("the stand-in printed nothing within " + timeoutMs + " ms");
        }
        return line;
    }

    /** Forgets what the stand-in printed so far. */
    public void clear() {
        lines.clear();
    }

    /** Ends the stand-in and waits until it has, so its port is free again. */
    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
