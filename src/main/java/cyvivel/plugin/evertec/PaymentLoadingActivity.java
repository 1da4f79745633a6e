package cyvivel.plugin.evertec;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Shown while a request runs (after INVALID SESSION ID, and while a forced duplicate or a void is
 * sent). It needs no extras; the success or failure screen that follows clears it with CLEAR_TOP.
 */
public class PaymentLoadingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_loading);

        getSupportActionBar().hide();

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    /**
     * Back is swallowed, so the screen stays until the request's answer replaces it.
     */
    @Override
    public void onBackPressed() {
    }
}
