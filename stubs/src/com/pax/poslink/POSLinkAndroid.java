// Stand-in for the terminal SDK's set-up (the SDK is served by no registry): binds the app to the
// terminal's payment program. A PosLink made for an app that has not done this gets no answer.
package com.pax.poslink;

import android.content.Context;

public class POSLinkAndroid {
    static volatile Context app;

    public static void init(Context context, CommSetting setting) {
        if (!"AIDL".equals(setting.type)) {
            throw new IllegalArgumentException("Unsupported link: " + setting.type);
        }
        app = context.getApplicationContext();
    }
}
