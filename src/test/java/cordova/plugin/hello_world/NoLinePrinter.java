package cordova.plugin.hello_world;

import java.io.File;

/**
 * No USB line printer (Start: -Dsetup=cordova.plugin.hello_world.NoLinePrinter). On a device
 * without one, /dev/usblp0 is absent and the app cannot create it; a JVM run as root could create
 * it as a plain file, so an empty directory takes its place until the JVM ends, and opening it
 * fails as on the device (where /dev is not writable, nothing is put there). Refuses to run when
 * something is there already.
 */
public class NoLinePrinter implements Runnable {

    static final File NODE = new File("/dev/usblp0");

    @Override
    public void run() {
        if (NODE.exists()) {
            throw new IllegalStateException(NODE + " is there already");
        }
        if (NODE.mkdir()) {
            NODE.deleteOnExit();
        }
        // Else /dev is not writable here either, as on the device.
    }

    /** Ends what run() put in place. */
    static void end() {
        NODE.delete();
    }
}
