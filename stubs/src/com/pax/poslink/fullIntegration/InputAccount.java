// Stand-in for the terminal SDK's card input (the SDK is served by no registry): the stand-in
// terminal waits here for the customer's card; abort() ends the wait that is going on, if any.
package com.pax.poslink.fullIntegration;

public class InputAccount {
    private static final InputAccount INSTANCE = new InputAccount();
    private boolean waiting, aborted;

    public static InputAccount getInstance() {
        return INSTANCE;
    }

    public synchronized void abort() {
        if (waiting) {
            aborted = true;
            notifyAll();
        }
    }

    /** Waits ms for the card; false when the input was aborted meanwhile. */
    public synchronized boolean waitForCard(long ms) throws InterruptedException {
        waiting = true;
        aborted = false;
        try {
            long end = System.currentTimeMillis() + ms;
            for (long left = ms; !aborted && left > 0; left = end - System.currentTimeMillis()) {
                wait(left);
            }
            return !aborted;
        } finally {
            waiting = false;
        }
    }
}
