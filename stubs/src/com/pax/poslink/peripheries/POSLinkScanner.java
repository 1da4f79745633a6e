// Stand-in for the terminal SDK's camera scanner (the SDK is served by no registry). The code held in
// front of the camera is -Dposlink.scan=FORMAT:CONTENT (e.g. QR_CODE:ORDER-42); a started scan reads
// it once, if there is one, and then finishes.
package com.pax.poslink.peripheries;

import android.content.Context;

import com.pax.poslink.entity.ScanResult;

public class POSLinkScanner {
    public interface IScanListener {
        void onRead(ScanResult scanResult);

        void onFinish();
    }

    private final String camera;
    private boolean open;

    private POSLinkScanner(String camera) {
        this.camera = camera;
    }

    public static POSLinkScanner getPOSLinkScanner(Context context, String camera) {
        return new POSLinkScanner(camera);
    }

    public ProcessResult open() {
        if (!"REAR".equals(camera) && !"FRONT".equals(camera)) {
            return new ProcessResult("000001", "NO CAMERA " + camera);
        }
        open = true;
        return new ProcessResult("000000", "OK");
    }

    public void start(IScanListener listener) {
        String code = System.getProperty("poslink.scan", "");
        int colon = code.indexOf(':');
        if (open && colon > 0) {
            listener.onRead(new ScanResult(code.substring(colon + 1), code.substring(0, colon)));
        }
        listener.onFinish();
    }

    public void close() {
        open = false;
    }
}
