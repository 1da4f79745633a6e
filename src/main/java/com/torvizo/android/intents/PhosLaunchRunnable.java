/*
 * Carries one launch's arguments onto the main thread, where launchIntent posts it through a
 * Handler. Afterward it releases the launch latch, so a worker thread waiting in launchIntent can
 * move on to the result wait.
 */
package com.torvizo.android.intents;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;

/**
 * A runnable for launching the Phos activity on the main thread.
 */
public final class PhosLaunchRunnable implements Runnable {
    public final PhosIntentHandler handler;
    public final Activity activity;
    public final Intent intent;
    public final int timeoutMs;
    public final CountDownLatch latch;
    
    public PhosLaunchRunnable(PhosIntentHandler handler, Activity activity, Intent intent, int timeoutMs, CountDownLatch latch) {
        this.handler = handler;
        this.activity = activity;
        this.intent = intent;
        this.timeoutMs = timeoutMs;
        this.latch = latch;
    }
    
    @Override
    public final void run() {
        handler.startPhosActivity(activity, intent, timeoutMs);
        latch.countDown(); // Signal that we've finished launching
    }
}
