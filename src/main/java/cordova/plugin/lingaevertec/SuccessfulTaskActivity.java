/*
 * Shows the success layout with the action bar hidden and waits for the confirm button. The button
 * looks up the class of the package's launch activity by name, starts it with CLEAR_TOP and then
 * finishes this activity. The empty onBackPressed keeps the user on this screen until then.
 */
package cordova.plugin.lingaevertec;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import capacitor.android.plugins.R;

/**
 * Success screen. Its only exit is the confirm button, which returns to the app's launch activity.
 */
public class SuccessfulTaskActivity extends AppCompatActivity {

    /**
     * Left empty, so Back does nothing and the user must press confirm.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_success);

        this.getSupportActionBar().hide();

        Button confirmButton = findViewById(R.id.confirm_success_response);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context c = getApplicationContext();
                String packageName = c.getPackageName();
                // Relies on the app declaring a launcher activity; its component gives the class
                // name to load.
                Intent launchIntent = c.getPackageManager().getLaunchIntentForPackage(packageName);
                String className =launchIntent.getComponent().getClassName();

                Class<?> clazz = null;
                try {
                    // If loading the class fails, the stack trace is printed and clazz stays null.
                    clazz = Class.forName(className);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent i = new Intent(SuccessfulTaskActivity.this, clazz);
                // If the launch activity is already in the task, CLEAR_TOP closes every activity
                // above it, this screen and earlier payment screens among them.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                // Finishing removes this screen even when the launch activity was not already in
                // the task.
                finish();
            }
        });
    }
}
