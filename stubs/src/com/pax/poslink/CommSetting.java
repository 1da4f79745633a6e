// Stand-in for the terminal SDK's link setting (the SDK is served by no registry): how the app reaches
// the terminal's payment program, kept as it was set.
package com.pax.poslink;

public class CommSetting {
    String type;
    String timeOut;

    public void setType(String type) {
        this.type = type;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }
}
