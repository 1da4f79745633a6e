package com.cyvivel.pos;

import android.os.Bundle;

import com.cyvivel.lingasocket.CyvivelSocketPlugin;
import com.cyvivel.utility.CyvivelUtilityPlugin;
import com.getcapacitor.BridgeActivity;

/** The app's start: registers each Capacitor plugin, then builds the bridge. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(CyvivelUtilityPlugin.class);
        registerPlugin(CyvivelSocketPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
