/*
 * Launches an external app through an Intent tied to one package, with a JSON configuration
 * attached, and turns that app's activity result into a JSON string for a caller that blocks until
 * it arrives. launchIntent checks that the Intent resolves, calls
 * TransactionState.startTransaction, sends a promote command to a foreground service, gets
 * startPhosActivity run on the main thread, then waits up to timeoutMs on the latch from
 * TransactionState. Results come back on the main thread through PhosActivityResultCallback or the
 * deprecated onActivityResult, and both paths reach handleActivityResult, which builds the JSON
 * and passes it to TransactionState.completeTransaction. setActivity must come before any launch
 * that should use the ActivityResultLauncher.
 */
package com.torvizo.android.intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.torvizo.android.TransactionState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PhosIntentHandler {
    /**
     * Holds the application context rather than the Activity, so isAppInstalled and the
     * foreground-service commands still work after clearActivity.
     */
    private final Context appContext;
    /**
     * The preferred launch Activity, set by setActivity and nulled by clearActivity; when it is
     * non-null, launchIntent ignores the Activity passed to it.
     */
    private Activity currentActivity = null;
    /**
     * Non-null only after setActivity received a ComponentActivity; when it is null,
     * startPhosActivity falls back to startActivityForResult.
     */
    private ActivityResultLauncher<Intent> resultLauncher = null;
    /**
     * This handler and timeoutRunnable are set together in startPhosActivity and cleared together
     * by handleActivityResult or finishTransaction, so both are null-checked before
     * removeCallbacks.
     */
    private Handler timeoutHandler = null;
    private PhosTimeoutRunnable timeoutRunnable = null;
    
    public PhosIntentHandler(Context context) {
        // Store application context for package checking (always valid)
        this.appContext = context.getApplicationContext();
    }
    
    /**
     * Clear the current Activity reference and the result launcher.
     */
    public void clearActivity() {
        // With the launcher gone, later launches use startActivityForResult on whichever Activity
        // launchIntent gets, until setActivity is called again.
        this.resultLauncher = null;
        this.currentActivity = null;
    }
    
    public Activity getCurrentActivity() {
        return currentActivity;
    }
    
    /**
     * Check if Phos app is installed on the device.
     * Uses application context to ensure it works even if Activity is null.
     * 
     * @param packageName The package name of Phos app
     * @return true if installed, false otherwise
     */
    public boolean isAppInstalled(String packageName) {
        Log.d("PHOS_VALIDATION", "========== CHECKING PHOS APP INSTALLATION ==========");
        Log.d("PHOS_VALIDATION", "Package name to check: " + packageName);
        
        try {
            PackageManager pm = appContext.getPackageManager();
            // Flag 0 asks for no extra package data, because only whether the lookup throws
            // matters; NameNotFoundException is the not-installed case.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            
            Log.i("PHOS_VALIDATION", "SUCCESS: Phos app IS INSTALLED");
            Log.d("PHOS_VALIDATION", "Package info: version=" + packageInfo.versionName + 
                  " (code=" + packageInfo.versionCode + ")");
            return true;
            
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("PHOS_VALIDATION", "FAILED: Package NOT FOUND - Phos app is not installed");
            Log.w("PHOS_VALIDATION", "NameNotFoundException: " + e.getMessage());
            return false;
            
        } catch (Exception e) {
            Log.e("PHOS_VALIDATION", "ERROR: Unexpected exception while checking package installation");
            Log.e("PHOS_VALIDATION", "Exception type: " + e.getClass().getName());
            Log.e("PHOS_VALIDATION", "Exception message: " + e.getMessage());
            e.printStackTrace();
            // Other failures also return false, so a false result does not separate a lookup error
            // from a missing app.
            return false;
        }
    }
    
    /**
     * Blocks the calling thread until a result arrives or the wait times out or is interrupted,
     * and every return path gives a JSON string: either the app's raw result or an object with an
     * error field. The Activity argument is used only when currentActivity is null.
     */
    public String launchIntent(String packageName, String action, String configJson, int timeoutMs, Activity context) {
        Log.d("PHOS_INTENT", "========== LAUNCHING PHOS INTENT ==========");
        Log.d("PHOS_INTENT", "Package Name: " + packageName);
        Log.d("PHOS_INTENT", "Action: " + action);
        Log.d("PHOS_INTENT", "Timeout: " + timeoutMs + "ms");
        Log.d("PHOS_INTENT", "========== REQUEST JSON CONFIG ==========");
        Log.d("PHOS_INTENT", "Config length: " + (configJson != null ? configJson.length() : 0));
        Log.d("PHOS_INTENT", "========== END REQUEST JSON ==========");
        
        // Prefer currentActivity set via setActivity(), fall back to provided activity context
        Activity activity = currentActivity != null ? currentActivity : context;
        
        if (currentActivity == null && context != null) {
            Log.d("PHOS_INTENT", "Using fallback Activity");
        } else if (currentActivity != null) {
            Log.d("PHOS_INTENT", "Using currentActivity from setActivity()");
        }
        
        // Validate Activity context is available
        if (activity == null) {
            Log.e("PHOS_INTENT", "ERROR: No Activity context available!");
            // This return happens before startTransaction, so there is no transaction state or
            // service promotion to undo; the same holds for the resolve check below.
            return "{\"error\":\"No Activity context available. Call setActivity() first or ensure Context is an Activity instance.\"}";
        }
        
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        // The config key comes from the target package: for packageName com.example.pay the extra
        // is named com.example.pay.CONFIGURATION.
        String intentExtraKey = packageName + ".CONFIGURATION";
        intent.putExtra(intentExtraKey, configJson);
        Log.d("PHOS_INTENT", "Intent extra key: " + intentExtraKey);
        
        // setPackage limits resolution to that one package, so null here means the package is
        // missing or has no Activity for this action.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.e("PHOS_INTENT", "ERROR: Phos app not installed or intent cannot be resolved!");
            return "{\"error\":\"Phos app not installed or intent cannot be resolved\",\"package\":\"" + packageName + "\"}";
        }
        
        Log.d("PHOS_INTENT", "Intent resolved successfully, Phos app is installed");
        
        // Started before the launch is scheduled, so handleActivityResult's completeTransaction
        // cannot run ahead of it; every return after this point is preceded by finishTransaction.
        TransactionState.startTransaction();
        
        // Promote the foreground service for the duration of the transaction
        try {
            // Sent through startService to an explicitly named class; a failure is only logged,
            // and finishTransaction sends the matching demote command.
            Intent promoteIntent = new Intent("com.torvizo.androidcrossplatform.action.PROMOTE_FOREGROUND");
            promoteIntent.setClassName(appContext, "com.torvizo.androidcrossplatform.TransactionForegroundService");
            appContext.startService(promoteIntent);
            Log.d("PHOS_INTENT", "Foreground service promoted for Phos transaction");
        } catch (Exception e) {
            // Non-critical - continue even if promotion fails
            Log.w("PHOS_INTENT", "Failed to promote foreground service: " + e.getMessage());
        }
        
        // Check if we're already on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on main thread, launch directly
            Log.d("PHOS_INTENT", "Already on main thread, launching intent directly");
            // On the main thread the launch runs synchronously, so no launch latch is needed
            // before the result wait.
            startPhosActivity(activity, intent, timeoutMs);
        } else {
            // Not on main thread, post to main thread and wait
            Log.d("PHOS_INTENT", "Not on main thread, posting to main thread");
            // PhosLaunchRunnable counts this down on the main thread after startPhosActivity
            // returns.
            CountDownLatch launchLatch = new CountDownLatch(1);
            
            new Handler(Looper.getMainLooper()).post(
                new PhosLaunchRunnable(this, activity, intent, timeoutMs, launchLatch)
            );
            
            // The boolean from await is not checked, so if the main thread has not run the launch
            // within 5000 ms, the code still moves on to the result wait. With timeoutMs 30000, a
            // worker-thread caller can block for about 35000 ms in total.
            try {
                // Wait for Activity to start launching (with a short timeout)
                launchLatch.await(5000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Log.e("PHOS_INTENT", "ERROR: Failed to launch intent: " + e.getMessage());
                // The finally block below is not reached on this path, so the transaction is
                // finished here before the early return.
                finishTransaction();
                return "{\"error\":\"Failed to launch intent: " + e.getMessage() + "\"}";
            }
        }
        
        Log.d("PHOS_INTENT", "Intent launched, waiting for result (timeout=" + timeoutMs + "ms)...");
        // Wait for the result using TransactionState latch
        CountDownLatch resultLatch = TransactionState.getPendingLatch();
        try {
            // A null latch is handled like a timeout: the timed-out JSON is returned without any
            // wait.
            if (resultLatch != null && resultLatch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                Log.d("PHOS_INTENT", "Result received from Phos app");
                String resultJson = TransactionState.getPendingResultJson();
                // The latch can be released with no JSON stored; that case gets its own error
                // object instead of the timeout one.
                if (resultJson != null) {
                    Log.d("PHOS_INTENT", "Returning result to C++ layer");
                    return resultJson;
                } else {
                    Log.e("PHOS_INTENT", "ERROR: Result latch released but pendingResultJson is null");
                    return "{\"error\":\"No result received from Phos app\"}";
                }
            } else {
                Log.e("PHOS_INTENT", "ERROR: Phos transaction TIMED OUT after " + timeoutMs + "ms");
                // The timeout field lets callers tell this case apart from other errors, just as
                // cancelled marks user cancellation in handleActivityResult.
                return "{\"error\":\"Phos transaction timed out after " + timeoutMs + "ms\",\"timeout\":true}";
            }
        } catch (InterruptedException e) {
            return "{\"error\":\"Wait interrupted: " + e.getMessage() + "\"}";
        } finally {
            // Runs after success, timeout and interruption alike, so TransactionState is reset and
            // the service demoted once the caller has its string.
            finishTransaction();
        }
    }
    
    /**
     * Called from Activity.onActivityResult() to handle Phos intent result.
     * 
     * @deprecated Use setActivity() so results arrive through the ActivityResultLauncher.
     * 
     * @param resultCode The result code from the Activity
     * @param data The result Intent containing transaction data
     */
    @Deprecated
    public void onActivityResult(int resultCode, Intent data) {
        // Needed only when no launcher was registered: the startActivityForResult fallback
        // delivers its result to the host Activity, which must forward it here.
        handleActivityResult(resultCode, data);
    }
    
    /**
     * Set the Activity used to launch Phos and register a result launcher when possible.
     */
    public void setActivity(Activity activity) {
        // AndroidX requires registerForActivityResult to be called before the ComponentActivity is
        // started, so call this early, for example in onCreate. Each call with a ComponentActivity
        // registers a new launcher and replaces the earlier one; a plain Activity leaves any
        // earlier launcher in place.
        this.currentActivity = activity;
        
        // Register ActivityResultLauncher if Activity is a ComponentActivity
        if (activity instanceof ComponentActivity) {
            ComponentActivity componentActivity = (ComponentActivity) activity;
            this.resultLauncher = componentActivity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new PhosActivityResultCallback(this)
            );
        }
    }
    
    /**
     * Internal method to handle activity result.
     * Called by the ActivityResultLauncher callback and by onActivityResult().
     */
    final void handleActivityResult(int resultCode, Intent data) {
        // Cancel timeout
        if (timeoutHandler != null && timeoutRunnable != null) {
            // A result that arrives first cancels the pending PhosTimeoutRunnable, and both fields
            // are nulled so finishTransaction does not remove it again.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        
        // Log all available extras from the intent
        Log.d("PHOS_RESULT", "========== PHOS ACTIVITY RESULT ==========");
        Log.d("PHOS_RESULT", "Result Code: " + resultCode + " (RESULT_OK=-1, RESULT_CANCELED=0)");
        Log.d("PHOS_RESULT", "Intent Data: " + (data != null ? "Present" : "NULL"));
        
        String resultJson = null;
        // Result data is searched for only on RESULT_OK with a non-null Intent. RESULT_OK with
        // null data falls to the last branch and is reported as a failure with code -1.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Log all intent extras available
            if (data.getExtras() != null) {
                Log.d("PHOS_RESULT", "Available Intent Extra Keys: " + data.getExtras().keySet().toString());
                // Only key names and value types are logged, not values; the raw JSON below is
                // likewise logged only by its length.
                for (String key : data.getExtras().keySet()) {
                    Object value = data.getExtras().get(key);
                    Log.d("PHOS_RESULT", "  Key: '" + key + "'" + 
                          " (Type: " + (value != null ? value.getClass().getSimpleName() : "N/A") + ")");
                }
            } else {
                Log.d("PHOS_RESULT", "Intent Extras Bundle: NULL");
            }
            
            // With a null extras Bundle, resultJson stays null and the fallback success message
            // below is used.
            if (data.getExtras() != null) {
                // Try to get result data from Intent extras - try multiple possible key names
                String extractedResultJson = data.getStringExtra("TRANSACTION_RESULT_DATA");
                Log.d("PHOS_RESULT", "Tried key 'TRANSACTION_RESULT_DATA': " + (extractedResultJson != null ? "FOUND" : "null"));
                
                if (extractedResultJson == null) {
                    extractedResultJson = data.getStringExtra("RESULT");
                    Log.d("PHOS_RESULT", "Tried key 'RESULT': " + (extractedResultJson != null ? "FOUND" : "null"));
                }
                if (extractedResultJson == null) {
                    extractedResultJson = data.getStringExtra("CONFIGURATION");
                    Log.d("PHOS_RESULT", "Tried key 'CONFIGURATION': " + (extractedResultJson != null ? "FOUND" : "null"));
                }
                if (extractedResultJson == null) {
                    extractedResultJson = data.getStringExtra("result");
                    Log.d("PHOS_RESULT", "Tried key 'result': " + (extractedResultJson != null ? "FOUND" : "null"));
                }
                if (extractedResultJson == null) {
                    extractedResultJson = data.getStringExtra("digital.paynetics.phos.RESULT");
                    Log.d("PHOS_RESULT", "Tried key 'digital.paynetics.phos.RESULT': " + (extractedResultJson != null ? "FOUND" : "null"));
                }
                // Also try pattern matching for any key ending with ".RESULT"
                if (extractedResultJson == null) {
                    // This is the last resort: the first key ending in .RESULT whose value is a
                    // String, such as com.example.pay.RESULT. Bundle key order is not specified,
                    // so when several keys match, which one wins is not fixed.
                    for (String key : data.getExtras().keySet()) {
                        if (key.endsWith(".RESULT")) {
                            Object value = data.getExtras().get(key);
                            if (value instanceof String) {
                                extractedResultJson = (String) value;
                                Log.d("PHOS_RESULT", "Found result using dynamic key '" + key + "'");
                                break;
                            }
                        }
                    }
                }
                resultJson = extractedResultJson;
            }
            
            if (resultJson != null) {
                Log.d("PHOS_RESULT", "========== RAW PHOS JSON RESPONSE ==========");
                Log.d("PHOS_RESULT", "Result length: " + resultJson.length());
                Log.d("PHOS_RESULT", "========== END RAW PHOS JSON ==========");
            } else {
                Log.d("PHOS_RESULT", "No result data found in Intent extras, using fallback success message");
                // A RESULT_OK answer counts as success even when no result string was found.
                resultJson = "{\"success\":true,\"message\":\"Transaction completed but no result data\"}";
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d("PHOS_RESULT", "Transaction was CANCELED by user");
            resultJson = "{\"error\":\"User canceled transaction\",\"cancelled\":true}";
        } else {
            Log.d("PHOS_RESULT", "Transaction FAILED with unknown result code: " + resultCode);
            // Any other code, such as RESULT_FIRST_USER (1), or -1 with null data, is reported
            // with its numeric value.
            resultJson = "{\"error\":\"Transaction failed with result code: " + resultCode + "\"}";
        }
        
        // Every branch above assigns resultJson, so it is non-null here; launchIntent's latch wait
        // and getPendingResultJson rely on the completeTransaction call below.
        Log.d("PHOS_RESULT", "Final resultJson length: " + resultJson.length());
        Log.d("PHOS_RESULT", "========================================");
        
        // Complete transaction and signal waiting thread
        TransactionState.completeTransaction(resultJson);
    }
    
    /**
     * Actually launch the Phos activity. Called on main thread.
     */
    final void startPhosActivity(Activity activity, Intent intent, int timeoutMs) {
        // Start timeout handler (always on main thread)
        Log.d("PHOS_INTENT", "Setting up timeout handler and launching intent...");
        // The timeout is posted before the launch, so a launch that never returns a result still
        // has a pending PhosTimeoutRunnable; timeoutMs also bounds the caller's latch wait.
        timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutRunnable = new PhosTimeoutRunnable();
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);
        
        // Launch intent and let Android bring Phos to the foreground
        // Use ActivityResultLauncher if available (modern API)
        try {
            // Launching through resultLauncher delivers the result to PhosActivityResultCallback
            // and then to handleActivityResult.
            if (resultLauncher != null) {
                Log.d("PHOS_INTENT", "Launching Phos intent using ActivityResultLauncher");
                resultLauncher.launch(intent);
                Log.d("PHOS_INTENT", "ActivityResultLauncher.launch() returned successfully - Phos app should now be visible");
            } else {
                // Fall back to startActivityForResult (only works if Activity overrides onActivityResult)
                Log.d("PHOS_INTENT", "Falling back to startActivityForResult with request code 9001");
                // The result then comes back only through the host Activity's onActivityResult,
                // which must call this handler's deprecated onActivityResult.
                activity.startActivityForResult(intent, 9001);
                Log.d("PHOS_INTENT", "startActivityForResult returned successfully - Phos app should now be visible");
            }
        } catch (Exception e) {
            Log.e("PHOS_INTENT", "EXCEPTION launching Phos app: " + e.getMessage(), e);
            // A failed launch passes an error object straight to completeTransaction, as
            // handleActivityResult does for a real result. The timeout fields are not nulled here;
            // finishTransaction removes the callback later and clears them.
            TransactionState.completeTransaction("{\"error\":\"Failed to launch Phos app: " + e.getMessage() + "\"}");
            if (timeoutHandler != null && timeoutRunnable != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
        }
    }
    
    /**
     * Finish the transaction and clean up state.
     */
    private void finishTransaction() {
        // Called once for each launch that reached startTransaction, on every return path after
        // that point.
        TransactionState.reset();
        
        // Clean up timeout
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        
        // Demote foreground service now that transaction is complete
        try {
            // Mirrors the promote command in launchIntent, and as there, a failure is only logged.
            Intent demoteIntent = new Intent("com.torvizo.androidcrossplatform.action.DEMOTE_FOREGROUND");
            demoteIntent.setClassName(appContext, "com.torvizo.androidcrossplatform.TransactionForegroundService");
            appContext.startService(demoteIntent);
        } catch (Exception e) {
            // Non-critical - continue even if demotion fails
            Log.w("PHOS_INTENT", "Failed to demote foreground service: " + e.getMessage());
        }
    }
}
