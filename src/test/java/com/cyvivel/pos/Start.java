package com.cyvivel.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.StringJoiner;

/**
 * The app's start: launches MainActivity, posts each line of the calls file (-Dcalls=FILE) to the
 * bridge as the page's JavaScript does, and prints every answer that the app sends back to the page.
 * Blank lines and lines starting with # are skipped; a line "wait N" waits N ms for late answers, and
 * the app's clock moves on N ms too. -Dsetup=CLASS,... names test classes (Runnable) run after the
 * start that put the devices of a run in place. "allow" or "refuse" answers the app's last permission
 * request as the user; "pair ADDRESS NAME" pairs a Bluetooth device with the phone; "tap ID" presses the
 * button with that view id on the screen that is showing. Each screen the app opens is shown and printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Deque<Activity> screens = new ArrayDeque<>();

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
            if (line.startsWith("tap ")) {
                tap(line.substring(4).trim());
            } else {
                app.post(line);
            }
            print(app.answers(1, 5000));
            print(app.settle(300, 5000));
            showScreens();
        }
        print(app.settle(1000, 5000));
        showScreens();
    }

    /** Opens each screen that the app started, as Android does, and prints its activity's name and its text. */
    private void showScreens() throws ClassNotFoundException {
        Deque<Intent> started = new ArrayDeque<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.push(next); // Robolectric hands back the latest first
        }
        for (Intent intent : started) {
            if (intent.getComponent() == null) {
                continue; // a system screen, such as the permission request that allow and refuse answer
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(MainActivity.class.getName())) {
                screens.clear();
                System.out.println("<< screen MainActivity");
                continue;
            }
            Activity screen = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            screens.push(screen);
            StringJoiner text = new StringJoiner(" | ");
            collectText(screen.getWindow().getDecorView(), text);
            System.out.println("<< screen " + screen.getClass().getSimpleName() + ": " + text);
        }
    }

    private static void collectText(View view, StringJoiner text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.add(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectText(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Presses the button with that view id on the screen that is showing, as the user does. */
    private void tap(String id) {
        screens.removeIf(Activity::isFinishing);
        Activity screen = screens.peek();
        View button = screen == null ? null : screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
        if (button == null) {
            throw new IllegalStateException("no view " + id + " on the screen that is showing");
        }
        button.performClick();
    }

    private static void print(Iterable<String> answers) {
        for (String answer : answers) {
            System.out.println("<< " + answer);
        }
    }
}
