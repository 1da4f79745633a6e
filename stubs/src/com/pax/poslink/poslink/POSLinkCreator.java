// Stand-in for the terminal SDK's factory of links to the payment program (the SDK is served by no
// registry).
package com.pax.poslink.poslink;

import android.content.Context;

import com.pax.poslink.PosLink;

public class POSLinkCreator {
    public static PosLink createPoslink(Context context) {
        return new PosLink(context);
    }
}
