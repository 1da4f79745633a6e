/*
 * Shows a payment failure screen with the message from the launching intent, then sends the user
 * back to the host app's launch activity. For a "settle" transaction type it goes back at once
 * from onCreate; otherwise it waits for the confirm button, and the back key is ignored so that
 * button is the only way out.
 */
package cyvivel.plugin.evertec;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class PaymentFailedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_failed);

        getSupportActionBar().hide();

        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        setMessage();

        addConfirmBtnListener();
    }

    /**
     * Left empty so the back key does nothing and the user must confirm.
     */
    @Override
    public void onBackPressed() {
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

    void setMessage() {
        // A missing extra gives null, which leaves the text view empty.
        String message = this.getIntent().getStringExtra("transactionMessage");
        TextView msg = findViewById(R.id.transaction_message);

        if(msg != null) {
            msg.setText(message);
        }
    }

    void addConfirmBtnListener() {
        String transactionType = this.getIntent().getStringExtra("transaction_type");

        // Settle results skip the button: proceedConfirm runs during onCreate, so the screen
        // finishes without waiting for a tap.
        if("settle".equals(transactionType)) {
            proceedConfirm();
        } else {
            Button confirmBtn = (Button) findViewById(R.id.confirm_failure_response);
            confirmBtn.setOnClickListener(view -> {
               proceedConfirm();
            });
        }
    }

    private void proceedConfirm() {
        Class<?> cls = null;
        // The launch activity is found at run time through the package manager, so this library
        // needs no compile-time reference to the host's classes.
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        String className = launchIntent.getComponent().getClassName();
        try {
            cls = Class.forName(className);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(PaymentFailedActivity.this, cls);
        // If the launch activity is already on the back stack, CLEAR_TOP removes the activities
        // above it instead of stacking a new copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
