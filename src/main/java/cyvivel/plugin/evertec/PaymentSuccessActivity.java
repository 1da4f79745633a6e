/*
 * Success screen for a finished payment: it returns to the app's launch activity with CLEAR_TOP
 * and finishes itself, either at once for a "settle" transaction or when the confirm button is
 * tapped. Back is swallowed, so confirming is the only way off the screen.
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

public class PaymentSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_success);

        getSupportActionBar().hide();

        // Pads the root view by the system bar insets so content stays clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        addConfirmBtnListener();
    }

    /**
     * Left empty so Back cannot leave before the user confirms.
     */
    @Override
    public void onBackPressed() {
    }

    void addConfirmBtnListener() {
        String transactionType = this.getIntent().getStringExtra("transaction_type");

        // A "settle" result returns at once; any other or missing transaction_type waits for the
        // tap.
        if("settle".equals(transactionType)) {
            proceedConfirm();
        } else {
            Button confirmBtn = (Button) findViewById(R.id.confirm_success_response);
            confirmBtn.setOnClickListener(view -> {
               proceedConfirm();
            });
        }
    }

    private void proceedConfirm() {
        Class<?> cls = null;
        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // The app's launcher activity is found by its class name, so this screen needs no
        // compile-time link to it.
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        String className = launchIntent.getComponent().getClassName();
        try {
            cls = Class.forName(className);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(PaymentSuccessActivity.this, cls);
        // CLEAR_TOP removes the screens above an existing launch activity, including this one and
        // any loading screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
