package cordova.plugin.lingaevertec;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import capacitor.android.plugins.R;

/**
 * Waiting screen, shown while a forced duplicate or a void is sent and after INVALID SESSION ID.
 * It takes no extras; the next success or failure screen clears it when it returns with CLEAR_TOP.
 */
public class WaitingActivity extends AppCompatActivity {

    /**
     * Left empty, so Back does nothing while the request runs.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_ui);

        this.getSupportActionBar().hide();
    }
}
