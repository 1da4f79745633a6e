package com.torvizo.android.intents;

import com.torvizo.android.TransactionState;

/**
 * Posted on the main thread for the transaction's timeout and removed when the Phos result comes
 * first; when it runs, it ends the pending transaction with a timeout error.
 */
public final class PhosTimeoutRunnable implements Runnable {

    @Override
    public final void run() {
        TransactionState.completeTransaction("{\"error\":\"Phos transaction timed out\",\"timeout\":true}");
    }
}
