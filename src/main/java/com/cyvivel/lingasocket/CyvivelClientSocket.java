/*
 * Sends print jobs over raw TCP sockets to network receipt printers or to a kitchen display
 * server, on a background thread, and answers the Capacitor call. writeDataIntoPrinter reads the
 * request and picks the KDS, image, store-image or plain-text path. It retries the whole send up
 * to three times, then rejects with the alternate print data. The KDS path frames the text with
 * getKDSBufferData and waits for a reply from writeDataToKds, while the printer paths only write.
 * Images arrive as base64 strings, which getBufferImage decodes into a BufferedImage that
 * printBufferImage turns into ESC/POS raster bytes.
 */
package com.cyvivel.lingasocket;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CyvivelClientSocket {

    private static final byte[] PAPER_FULL_CUT_IMAGE = {0x1D, 0x56 , 0};  // Full cut command
    /**
     * Each writeDataIntoPrinter call runs on a pooled thread, so the caller returns at once and
     * the result reaches JavaScript only through resolve or reject.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();

    public void writeDataIntoPrinter(JSObject data, PluginCall call) {

        // Reading the request also happens off the calling thread. The call is answered either by
        // handleResult on the first success or by handleException after the third failure.
        executorService.execute(() -> {
            String ipAddress = data.getString("ipAddress");
            String checkNumber = "";
            boolean isKds = false;

            if (data.has("checkNumber")) {
                checkNumber = data.getString("checkNumber");
            }


           // Used only on final failure, to hand back to JavaScript; an empty object becomes null
           // in handleException.
           JSObject alternatePrintData = data.has("alternatePrintData") ? data.getJSObject("alternatePrintData") : new JSObject();

            int count = 0;
            boolean success = false;

            // Retry up to three times; only failed attempts are counted
            while (count < 3 && !success) {
                try {
                    int port = data.optInt("port", 9100);
                    String printData = data.has("printData") ? data.getString("printData") : "";
                    // Set inside the try so the catch block can choose between the KDS and the
                    // printer wording of the failure message.
                    isKds = data.optBoolean("kds", false);

                    if (isKds && printData != null && !printData.isEmpty()) {
                        byte[] encodedData = getKDSBufferData(printData);
                        String response = writeDataToKds(ipAddress, port, encodedData);

                        // Any other reply counts as a failed attempt, the same as a thrown
                        // exception.
                        if (response.equals("completed")) {
                            success = true;
                            handleResult(call, ipAddress, "");
                        } else {
                            throw new IOException("Unexpected KDS response");
                        }
                        // Ends this attempt; because success is now true, the loop exits without
                        // reaching the printer branches.
                        continue;
                    }

                    boolean isImagePrint = data.optBoolean("isImagePrint", false);

                    String storeName = data.has("storeImage") ? data.getString("storeImage") : "";

                    // Branch priority is image print, then store image with printData appended as
                    // raw bytes, then plain text. A failed image decode sends nothing; for an
                    // image print it counts as a failed attempt.
                    if (isImagePrint && printData != null && !printData.isEmpty()) {
                        BufferedImage bufferedImage = getBufferImage(printData);

                        if (bufferedImage != null) {
                            boolean paperCut = data.optBoolean("paperCut", false);
                            printBufferImage(bufferedImage, ipAddress, port, paperCut, false, "");
                        } else {
                            throw new IOException("Image decode failed");
                        }
                    } else if (storeName != null && !storeName.isEmpty()) {
                        BufferedImage storeImage = getBufferImage(storeName);

                        if (storeImage != null) {
                            boolean paper = data.optBoolean("paperCut", false);
                            printBufferImage(storeImage, ipAddress, port, paper, true, printData);
                        } else {
                            throw new IOException("Image decode failed");
                        }
                    } else if (printData != null && !printData.isEmpty()) {
                        // getBytes() uses the platform default charset, which is UTF-8 on Android.
                        writeData(ipAddress, port, printData.getBytes());
                    }

                    // Also reached when no branch ran, that is with no printData and no
                    // storeImage, so the call resolves although nothing was sent.
                    success = true;
                    handleResult(call, ipAddress, "");
                } catch (Exception exception) {
                   String responseMessage = isKds
                    ? "Failed to connect to KDS server at " + ipAddress
                    : "Check number " + checkNumber + " did not print to " + ipAddress;
                Log.i("PRINTER-LOG", count + checkNumber);
                count++;

                // Only the third failure rejects; earlier failures loop straight into a new
                // attempt with no delay. checkNumber is passed as empty, so the check number
                // appears only inside the message.
                if (count >= 3) {
                    handleException(call, ipAddress, "", responseMessage, alternatePrintData);
                }
                }
            }
        });
    }

    /**
     * Frames the UTF-8 text as six header bytes, the payload and one trailing byte. Bytes 2 and 3
     * stay zero, and bytes 4 and 5 hold the payload length, high byte first. For "ab": 2 data
     * bytes give a total of 9, buffer[4]=0 and buffer[5]=2, the data sits at 6 and 7, and the
     * trailer is at 8. A length above 65535 keeps only its low 16 bits.
     */
    private byte[] getKDSBufferData(String printData) {
        byte[] dataBytes = printData.getBytes(StandardCharsets.UTF_8);

        int totalLength = dataBytes.length + 7;

        byte[] buffer = new byte[totalLength];

        buffer[0] = (byte) 2;
        buffer[1] = (byte) 22;

        buffer[4] = (byte) ((dataBytes.length & 0xFF00) >> 8);
        buffer[5] = (byte) (dataBytes.length & 0xFF);

        System.arraycopy(dataBytes, 0, buffer, 6, dataBytes.length);

        buffer[totalLength - 1] = (byte) 3;

        return buffer;
    }

    /**
     * Sends the frame, then collects the reply as UTF-8 text. Reading stops at end of stream, or
     * after any read that leaves no further bytes buffered, so the method returns whatever has
     * arrived by then. A server that closes without replying yields an empty string, which the
     * caller counts as a failed attempt.
     */
    public static String writeDataToKds(String ip, int port, byte[] bytes) throws IOException {

        try (Socket socket = new Socket(ip, port);
            OutputStream outputStream = socket.getOutputStream()) {
            // writes the content on server
            outputStream.write(bytes);

            outputStream.flush();

            // reading the response from server
            InputStream inputStream = socket.getInputStream();
            byte[] buffer = new byte[1024];

            StringBuilder responseBuilder = new StringBuilder();
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                responseBuilder.append(new String(buffer, 0, bytesRead, StandardCharsets.UTF_8));

                if (inputStream.available() == 0) {
                    break;
                }
            }

            return responseBuilder.toString();
        }

    }

    /**
     * Write-only: no reply is read, so nothing confirms that the printer handled the bytes.
     */
    public void writeData(String ipAddress, int port, byte[] bytes) throws IOException {
        try(Socket socket = new Socket(ipAddress, port);
            OutputStream outputStream = socket.getOutputStream()) {
            outputStream.write(bytes);
        }
    }

    /**
     * writeDataIntoPrinter passes an empty checkNumber in both of its calls, so the resolved
     * object carries an empty check number and an empty message.
     */
    private void handleResult(PluginCall call, String ipAddress, String checkNumber) {
        JSObject result = new JSObject();
        result.put("ipAddress", ipAddress);
        result.put("checkNumber", checkNumber);
        result.put("message", "");
        call.resolve(result);
    }

    private void handleException(PluginCall call, String ipAddress, String checkNumber, String message, JSObject alternatePrintData) {
        JSObject errorObj = new JSObject();
        errorObj.put("ipAddress", ipAddress);
        errorObj.put("checkNumber", checkNumber);
        errorObj.put("message", message);

        // A missing or empty alternate object is sent as null.
        JSObject alternateData = (alternatePrintData == null || alternatePrintData.length() <= 0) ? null : alternatePrintData;
        errorObj.put("alternatePrintData", alternateData);

        // The error code is ERROR followed directly by the IP address, with no separator.
        call.reject("ERROR" + ipAddress, errorObj);
    }

    /**
     * Opens the socket first, then builds the whole job in memory and sends it in one write. The
     * image is thresholded to black and white and wrapped as an ESC/POS raster image. For a store
     * image, restOfTheData follows in the platform charset and no cut is added even when paperCut
     * is set. Otherwise the cut is appended only when paperCut is true. IO errors are logged and
     * rethrown to the retry loop.
     */
    public void printBufferImage(BufferedImage bufferedImage, String ipAddress, int port, boolean paperCut, boolean isStoreImage, String restOfTheData) throws IOException {

        try (Socket socket = new Socket(ipAddress, port);
            OutputStream outputStream = socket.getOutputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

            RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
            EscPos escpos = new EscPos(byteArrayOutputStream);

            BitonalThreshold algorithm = new BitonalThreshold();

            escpos.write(imageWrapper, new EscPosImage(new CoffeeImageImpl(bufferedImage), algorithm));

            if(isStoreImage){
                byteArrayOutputStream.write(restOfTheData.getBytes());
            } else if (paperCut) {
                byteArrayOutputStream.write(PAPER_FULL_CUT_IMAGE);
            }

            byte[] imageData = byteArrayOutputStream.toByteArray();
            
             // Write the image data to the output stream
             outputStream.write(imageData);

        } catch (IOException e) {
            Log.e("CyvivelClientSocket", "Error printing image: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Accepts a bare base64 string or a data URL: everything up to and including the first comma
     * is dropped, and with no comma indexOf gives -1 so the whole string is kept. Returns null
     * rather than throwing for null input, bad base64 or an undecodable image.
     */
    public BufferedImage getBufferImage(String base64EncodedData) {
        try {
            int index = base64EncodedData.indexOf(",");
            String base64Image = base64EncodedData.substring(index + 1);

            byte[] bytes = base64Image.getBytes();

            byte[] image = Base64.decode(bytes, Base64.DEFAULT);

            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

            if(bitmap != null) {
            // Convert Android Bitmap to java.awt.image.BufferedImage
            return convertBitmapToBufferedImage(bitmap);
            } else {
                Log.e("CyvivelClientSocket", "Bitmap object is null.");
                return null;
            }
        } catch (Exception e) {
            Log.e("CyvivelClientSocket", "Error converting image: " + e.getMessage());
            return null;
        }
    }

    /**
     * Copies pixels with a row stride of width. Both getPixels and setRGB use packed ARGB ints, so
     * no per-pixel conversion is needed. This needs width*height ints in memory, for example
     * 2,000,000 for a 1000x2000 image.
     */
    private BufferedImage convertBitmapToBufferedImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bufferedImage.setRGB(0,0,width, height, pixels, 0, width );

        return bufferedImage;
    }

}
