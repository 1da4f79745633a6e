package com.cyvivel.pos;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The app's start: launches MainActivity, posts each line of the calls file (-Dcalls=FILE) to the
 * bridge as the page's JavaScript does, and prints every answer that the app sends back to the page.
 * Blank lines and lines starting with # are skipped; a line "wait N" waits N ms for late answers, and
 * the app's clock moves on N ms too. -Dsetup=CLASS,... names test classes (Runnable) run after the
 * start that put the devices of a run in place. "allow" or "refuse" answers the app's last permission
 * request as the user; "pair ADDRESS NAME" pairs a Bluetooth device with the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        App app = new App();
        for (String setup : System.getProperty("setup", "").split(",")) {
            if (!setup.isBlank()) {
                ((Runnable) Class.forName(setup.trim()).getDeclaredConstructor().newInstance()).run();
            }
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("wait ")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(line.substring(5).trim())));
                print(app.settle(Long.parseLong(line.substring(5).trim()), Long.parseLong(line.substring(5).trim())));
                continue;
            }
            if (line.equals("allow") || line.equals("refuse")) {
                System.out.println(">> " + line);
                app.answerPermissions(line.equals("allow"));
                print(app.settle(300, 5000));
                continue;
            }
            if (line.startsWith("pair ")) {
                String[] device = line.split(" ", 3);
                app.pairBluetooth(device[1], device[2]);
                continue;
            }
            System.out.println(">> " + line);
            app.post(line);
            print(app.answers(1, 5000));
            print(app.settle(300, 5000));
        }
        print(app.settle(1000, 5000));
    }

    private static void print(Iterable<String> answers) {
        for (String answer : answers) {
            System.out.println("<< " + answer);
        }
    }
}
