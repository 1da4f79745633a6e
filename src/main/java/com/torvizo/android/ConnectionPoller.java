package com.torvizo.android;

/**
 * Background thread that polls device connectivity once per second.
 *
 * <p>Started by {@link dsiEMVAndroid#dsiEMVAndroid(android.content.Context)} and loops
 * forever. Each tick invokes {@link dsiEMVAndroid#IsConnected()}, which refreshes the
 * connection state on the owning object (including firing
 * {@code BluetoothConnectionListener} callbacks).</p>
 */
public final class ConnectionPoller extends Thread {
    /** Sleep between polls (1 second). */
    private static final long POLL_INTERVAL_MS = 1000L;

    /** Owning object whose {@code IsConnected()} this poller invokes. */
    public final dsiEMVAndroid owner;

    public ConnectionPoller(dsiEMVAndroid owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        while (true) {
            try {
                // Interrupts only cut the current sleep short; nothing ends the loop, so the
                // thread runs for the life of the process.
                sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Ignore and continue polling.
            }
            // Listeners fire only when the connected value changes, not on every tick.
            owner.IsConnected();
        }
    }
}
