/*
 * Shows a full-screen failure message from the "transactionMessage" extra and ignores the back
 * button, so the confirm button is the only way out. That button looks up the app's launcher
 * activity by class name and starts it with FLAG_ACTIVITY_CLEAR_TOP, which closes any activities
 * above an existing instance of it in the task, then finishes this screen.
 */
package cordova.plugin.lingaevertec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import capacitor.android.plugins.R;

public class FailedTaskActivity extends AppCompatActivity {

    /**
     * The empty body swallows back presses so the message cannot be dismissed without confirming.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failed_task);

        Intent intent = getIntent();
        String transactionMessage = intent.getStringExtra("transactionMessage");
        TextView transactionMessageField = findViewById(R.id.transaction_message);
        // A layout without this view leaves the message unshown instead of failing.
        if(transactionMessageField != null){
            transactionMessageField.setText(transactionMessage);
        }

        this.getSupportActionBar().hide();

        Button confirmButton = findViewById(R.id.confirm_failure_response);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = getApplicationContext();
                String packageName = c.getPackageName();
                // The launcher intent names the app's entry activity; Class.forName loads that
                // class so an explicit intent can target it.
                Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
                String className =launchIntent.getComponent().getClassName();

                Class<?> clazz = null;
                try {
                    clazz = Class.forName(className);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(FailedTaskActivity.this, clazz);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
}
