package com.cyvivel.pos;

import android.os.Bundle;

import com.cyvivel.utility.CyvivelUtilityPlugin;
import com.getcapacitor.BridgeActivity;

import cyvivel.plugins.torvizo.CyvivelTorvizoPlugin;

/** The app's start: registers each Capacitor plugin, then builds the bridge. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(CyvivelUtilityPlugin.class);
        registerPlugin(CyvivelTorvizoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
