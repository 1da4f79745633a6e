/*
 * Entry activity of the Capacitor app. Its only work is in onCreate, which lists the seven plugin
 * classes the bridge will load.
 */
package com.cyvivel.pos;

import android.os.Bundle;

import com.cyvivel.cardreader.CyvivelCardReaderPlugin;
import com.cyvivel.lingasocket.CyvivelSocketPlugin;
import com.cyvivel.plugins.bbpos.CyvivelNmiBbposPlugin;
import com.cyvivel.utility.CyvivelUtilityPlugin;
import com.getcapacitor.BridgeActivity;

import cyvivel.plugin.evertec.CyvivelEvertecPlugin;
import cyvivel.plugins.cdsclient.CyvivelCDSClientPlugin;
import cyvivel.plugins.torvizo.CyvivelTorvizoPlugin;

/** The app's start: registers each Capacitor plugin, then builds the bridge. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(CyvivelUtilityPlugin.class);
        registerPlugin(CyvivelCDSClientPlugin.class);
        registerPlugin(CyvivelEvertecPlugin.class);
        registerPlugin(CyvivelCardReaderPlugin.class);
        registerPlugin(CyvivelTorvizoPlugin.class);
        registerPlugin(CyvivelSocketPlugin.class);
        registerPlugin(CyvivelNmiBbposPlugin.class);
        // Moving this call above the registerPlugin lines would build the bridge without those
        // plugins.
        super.onCreate(savedInstanceState);
    }
}
