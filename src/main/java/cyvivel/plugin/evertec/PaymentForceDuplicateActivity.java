/*
 * Asks the user whether to force a duplicate transaction. Yes shows the loading screen and calls
 * EvertecPaymentConnector.forceDuplicate on a new thread; Cancel shows the same screen and voids
 * the last transaction instead. Back returns to the host app's launch activity, and each exit uses
 * slide animations.
 */
package cyvivel.plugin.evertec;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class PaymentForceDuplicateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_force_duplicate);

        getSupportActionBar().hide();

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        setEventListeners();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Applies the same slide pair whenever the screen leaves the foreground, matching onPause
        // and the back path.
        PaymentForceDuplicateActivity.this.overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
    }

    @Override
    protected void onPause() {
        super.onPause();

        PaymentForceDuplicateActivity.this.overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity in the default case; the host's launch
        // activity is then started explicitly.
        super.onBackPressed();

        Class<?> cls = null;
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        // Found by class name at run time, the same lookup PaymentFailedActivity uses.
        String className = launchIntent.getComponent().getClassName();
        try {
            cls = Class.forName(className);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // No CLEAR_TOP flag is added here, so how an existing launch activity is reused depends on
        // its declared launch mode.
        Intent intent = new Intent(PaymentForceDuplicateActivity.this, cls);
        startActivity(intent);
        finish();

        PaymentForceDuplicateActivity.this.overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
    }

    void setEventListeners() {
        Button yesBtn = (Button) findViewById(R.id.yes);
        yesBtn.setOnClickListener(view -> {
            try {
                // The loading screen is started before the work so the user sees progress while
                // the connector runs.
                Intent intent = new Intent(PaymentForceDuplicateActivity.this, PaymentLoadingActivity.class);
                startActivity(intent);

                PaymentForceDuplicateActivity.this.overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );

                // The connector call runs off the UI thread so a slow call cannot freeze the
                // interface; its exceptions are only printed.
                new Thread(() -> {
                    try {
                        forceDuplicate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        Button cancelBtn = (Button) findViewById(R.id.cancel);
        cancelBtn.setOnClickListener(view -> {
            Intent intent = new Intent(PaymentForceDuplicateActivity.this, PaymentLoadingActivity.class);
            startActivity(intent);

            PaymentForceDuplicateActivity.this.overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );

            // Cancel takes the same loading-screen path but voids the last transaction rather than
            // forcing a duplicate.
            new Thread(() -> {
                voidLastTransaction();
            }).start();
        });
    }

    void voidLastTransaction() {
        // A new connector is built for each action, so this class carries nothing between Yes and
        // Cancel.
        EvertecPaymentConnector paymentConnector = new EvertecPaymentConnector();
        paymentConnector.voidLastTransaction();
    }

    private void forceDuplicate() {
        EvertecPaymentConnector paymentConnector = new EvertecPaymentConnector();
        paymentConnector.forceDuplicate();
    }
}
