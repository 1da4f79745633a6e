package com.torvizo.android.intents;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * A callback for handling activity results from Phos intent execution.
 * Uses the ActivityResultLauncher API.
 */
public final class PhosActivityResultCallback implements ActivityResultCallback {
    public final PhosIntentHandler handler;
    
    public PhosActivityResultCallback(PhosIntentHandler handler) {
        this.handler = handler;
    }
    
    @Override
    public final void onActivityResult(Object result) {
        // The StartActivityForResult contract always delivers an ActivityResult
        ActivityResult activityResult = (ActivityResult) result;
        handler.handleActivityResult(
            activityResult.getResultCode(),
            activityResult.getData()
        );
    }
}
