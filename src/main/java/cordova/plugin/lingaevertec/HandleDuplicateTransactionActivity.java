/*
 * Asks the user what to do after the service reports a duplicated transaction, working from the
 * reply stored in EvertecT650ECREngine. Yes re-sends it under the stored type with force_duplicate
 * set to "yes"; Cancel sends a "void" whose target_reference is the reply's last_reference. Both
 * show WaitingActivity first and then run the request on a new thread, because
 * processT650Transaction blocks on HTTP. The stored callback and context route the result back to
 * the original JavaScript call, and only allow-listed keys from the reply enter the new request.
 */
package cordova.plugin.lingaevertec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import capacitor.android.plugins.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class HandleDuplicateTransactionActivity extends AppCompatActivity {


    /**
     * Keys copied from the stored reply into a new request; anything else in it, such as
     * approval_code or response_message, is dropped.
     */
    final List<String> ALLOWED_REQUEST_KEYS = Collections.unmodifiableList(
            new ArrayList<String>() {{
                add("terminal_id");
                add("station_number");
                add("cashier_id");
                add("reference");
                add("session_id");
                add("receipt_output");
                add("receipt_email");
                add("process_cashback");
                add("manual_entry_indicator");

                add("amounts");
                add("target_reference");
                add("last_reference");
                add("tip");
                add("force_duplicate");
                add("start");

            }});

    /**
     * Back starts the launcher activity without FLAG_ACTIVITY_CLEAR_TOP and plays the slide
     * transition; nothing is sent, and the stored transaction data stays in the engine.
     */
    @Override
    public void onBackPressed() {
        Context c = getApplicationContext();
        String packageName = c.getPackageName();
        Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
        String className = launchIntent.getComponent().getClassName();
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent i = new Intent(HandleDuplicateTransactionActivity.this, clazz);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);


    }
    @Override
    protected void onCreate( Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

        super.onCreate(savedInstanceState);
        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_handle_duplicate_transaction);



        Button yesButton = findViewById(R.id.yes);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // The waiting screen starts on the UI thread before the network work begins.
                    Intent intent = new Intent(HandleDuplicateTransactionActivity.this, WaitingActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                    (new Thread(() -> {
                        try{
                            forceDuplicate();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }

                    })).start();


                }
                catch (Exception  e){
                    e.printStackTrace();
                }
            }
        });

        Button cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    Intent intent = new Intent(HandleDuplicateTransactionActivity.this, WaitingActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                    (new Thread( ()-> {
                        // voidLastTransaction also does network I/O, so it too runs on its own
                        // thread.
                        voidLastTransaction();
                    }

                    )).start();

            }
        });
    }

    /**
     * Builds the void from the stored reply: keep allowed keys, drop manual entry, cashback,
     * amounts, force_duplicate and tip, then move last_reference to target_reference and blank
     * last_reference. E.g. a reply with last_reference "123" and amounts yields target_reference
     * "123", last_reference "" and no amounts.
     */
    void  voidLastTransaction(){
        EvertecT650ECREngine evertecT650ECREngine = EvertecT650ECREngine.getInstance();
        JSONObject transactionData = evertecT650ECREngine.getTransactionData();

        JSONObject requestData = removeNonRequestFields(transactionData);
        requestData = removeInvalidVoidFields(requestData);

        try {
            // get throws JSONException when last_reference is absent, which is reported on the
            // stored callback.
            requestData.put("target_reference", requestData.get("last_reference"));
            requestData.put("last_reference", "");
            CallbackContext callbackContext = evertecT650ECREngine.getCallbackContext();
            Context context = evertecT650ECREngine.getContext();

            EvertecPaymentConnector evertecPaymentConnector = new EvertecPaymentConnector();
            // The result goes through processT650Transaction's normal branching, so another
            // duplicated reply to this void opens this screen again.
            evertecPaymentConnector.processT650Transaction(requestData,"void",callbackContext,context, false);
        }
        catch (JSONException e){
            CallbackContext callbackContext = evertecT650ECREngine.getCallbackContext();
            if(callbackContext !=null){
                callbackContext.error(e.getMessage());
            }
        }


    }
    /**
     * Re-sends the stored reply's allowed fields with force_duplicate set to "yes", answering the
     * original call's callback.
     */
    private void forceDuplicate(){
        try {

            EvertecT650ECREngine evertecT650ECREngine = EvertecT650ECREngine.getInstance();

            JSONObject transactionData = evertecT650ECREngine.getTransactionData();
            JSONObject requestData = removeNonRequestFields(transactionData);
            requestData.put("force_duplicate", "yes");

            // Type, callback and context still hold the duplicated call's values because the
            // connector skips resetEngineData on that branch.
            String transactionType = evertecT650ECREngine.getTransactionType();
            CallbackContext callbackContext = evertecT650ECREngine.getCallbackContext();

            Context context = evertecT650ECREngine.getContext();
            EvertecPaymentConnector evertecPaymentConnector = new EvertecPaymentConnector();
            evertecPaymentConnector.processT650Transaction(requestData,transactionType,callbackContext,context, false);

        }
        catch (JSONException e){
            CallbackContext callbackContext = EvertecT650ECREngine.getInstance().getCallbackContext();
            if(callbackContext != null){
                callbackContext.error(e.getMessage());
            }
        }
    }
    /**
     * Returns a new object and leaves the stored one as it was, though values such as a nested
     * amounts object are the same instances, not copies.
     */
    private JSONObject removeNonRequestFields(JSONObject jsonObject){

        JSONObject newJsonObject = new JSONObject();
        Iterator<String> keys = jsonObject.keys();
        String key;
        while (keys.hasNext()){
            key = keys.next();

            try {
                if(ALLOWED_REQUEST_KEYS.contains(key)){
                    newJsonObject.put(key, jsonObject.get(key));
                }
            }
            catch (Exception  e){
                e.printStackTrace();
            }
        }
        return newJsonObject;
    }
    private JSONObject removeInvalidVoidFields(JSONObject jsonObject){

        JSONObject newJsonObject = new JSONObject();
        Iterator<String> keys = jsonObject.keys();
        String key;
        while (keys.hasNext()){
            key = keys.next();

            try {
                // Five keys are filtered out; e.g. {"reference":"A","tip":"1"} becomes
                // {"reference":"A"}.
                if(!(key.equals("manual_entry_indicator"))
                        &&!(key.equals("process_cashback"))
                        &&!(key.equals("amounts"))
                        &&!(key.equals("force_duplicate"))
                        &&!(key.equals("tip"))
                ){
                    newJsonObject.put(key, jsonObject.get(key));
                }
            }
            catch (Exception  e){
                e.printStackTrace();
            }
        }
        return newJsonObject;
    }

    @Override
    protected void onStop() {
        super.onStop();
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
    }
}
