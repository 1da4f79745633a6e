/*
 * Answers the "getDisplayMetrics" plugin action by deciding whether the device screen is small
 * enough to run the app. execute stores the activity, window and callback, reads an optional
 * excludedModels array from the first argument, and passes it to getDisplayMetrics. A listed model
 * succeeds at once with Build.MODEL. Otherwise the physical screen diagonal is computed from the
 * display metrics. Screens of 6.9 inches or more get a blocking exit dialog plus an error
 * callback, while smaller ones succeed with the model name.
 */
package cordova.plugin.devicecompatability;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCompatability extends CordovaPlugin {

    public static final String ACTION_DISPLAY_METRICS = "getDisplayMetrics";

    private Activity activity;
    private Window window;
    private View decorView;
    /**
     * Overwritten on every execute call, so it always holds the latest request's callback;
     * getDisplayMetrics reports through this field rather than taking the callback as a parameter.
     */
    CallbackContext mainCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        activity = cordova.getActivity();
        window = activity.getWindow();
        decorView = window.getDecorView();
        mainCallback = callbackContext;
        if (action.equals(ACTION_DISPLAY_METRICS)) {
            // getJSONObject(0) throws JSONException when the first argument is missing or not an
            // object, and that exception leaves execute instead of reaching the callback.
            JSONObject options = args.getJSONObject(0);
            JSONArray excludedModels = null;

            if (options.has("excludedModels")) {
                excludedModels = options.getJSONArray("excludedModels");
            }
            getDisplayMetrics(excludedModels);
            return true;
        }
        else {
            // Returning false tells Cordova the action is not handled here.
            return false;
        }
    }

    private void getDisplayMetrics(JSONArray excludedModels) {
        try {

            String model = Build.MODEL;

            if (excludedModels != null && isModelExcluded(excludedModels , model)) {
                mainCallback.success(model);
                return;
            }

            WindowManager windowManager = (WindowManager) cordova.getActivity().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            // Pixels divided by dots per inch gives physical inches per axis: 1080 px at 400 xdpi
            // is 2.7 in and 2400 px at 400 ydpi is 6.0 in, so the diagonal is sqrt(7.29 + 36) ≈
            // 6.58 in, which is below 6.9 and succeeds.
            float heightInches = metrics.heightPixels / metrics.ydpi;
            float widthInches = metrics.widthPixels / metrics.xdpi;

            double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

            if (diagonalInches >= 6.9) {
                // execute runs on the bridge's thread; the dialog belongs on the UI thread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(cordova.getActivity());
                        builder.setTitle("Alert");
                        builder.setMessage("Application not supported for this device.");
                        builder.setCancelable(false);

                        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be cancelled, so finishing the activity and
                                // ending the process is the only way out of it.
                                activity.finish();
                                System.exit(0);
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                });

                    // The error is sent right after the dialog is posted, without waiting for the
                    // user, so the JavaScript side is told of the rejection while the dialog is
                    // still on screen.
                    mainCallback.error("Device_is_not_supported.");
            } else {
                mainCallback.success(model);
            }

        } catch (Exception e) {
            e.printStackTrace();
            mainCallback.error(e.getMessage());
        }
    }

    /**
     * Compares exact, case-sensitive strings and stops at the first match, so an empty array never
     * excludes; a JSONException thrown here is caught in getDisplayMetrics and reported as an
     * error.
     */
    boolean isModelExcluded(JSONArray excludedModels, String model) throws JSONException {
        boolean isExcluded = false;
        for (int i = 0; i < excludedModels.length(); i++) {
            if (model.equals(excludedModels.getString(i))) {
                isExcluded = true;
                break;
            }
        }
        return isExcluded;
    }
}
