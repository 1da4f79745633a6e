/*
 * Builds Star command buffers for image receipts and cash drawer pulses and sends them through the
 * shared StarPrinterManager. Both public jobs choose an emulation from the printer model name and
 * reject unsupported models. Each wraps its commands in beginDocument and endDocument and passes
 * the builder to sendToPrinter, which fixes the retry count and timeouts for both jobs. Image data
 * arrives as base64 and is decoded to a Bitmap before rasterizing.
 */
package com.cyvivel.lingasocket.starprinter.PrintTemplates.TSP100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.cyvivel.lingasocket.starprinter.StarPrinterManager;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

public class ReceiptPrint {
    /**
     * Raster widths in dots: 576 for StarPRNT models other than MPOP, and 384 for MPOP.
     */
    private static final int RASTER_WIDTH_3_INCH = 576;
    private static final int RASTER_WIDTH_2_INCH = 384;

    public void receiptPrint(JSObject jsResult, PluginCall call, Context context) {
        String portName = call.getString("portName", "");
        String printData = call.getString("printData", "");
        boolean isImagePrint = call.getBoolean("isImagePrint", false);
        String printerModel = call.getString("printerModel", "");
        boolean isIpPrinter = call.getBoolean("isIpPrinter", false);
        String ipAddress = call.getString("ipAddress", "");
        // Boxed, and checked below with Boolean.TRUE.equals, so a null is treated as no cut.
        Boolean paperCut = call.getBoolean("paperCut", true);
        JSObject alternateData =
                jsResult.has("alternatePrintData")
                        ? jsResult.getJSObject("alternatePrintData")
                        : new JSObject();

        // Only image printing is handled here; a text job, or an image job with empty data, falls
        // through to the rejection at the end.
        if (isImagePrint) {
            if (!printData.isEmpty()) {
                Bitmap bitmap = base64ToImage(printData);
                if (bitmap == null) {
                    call.reject("Failed to convert base64 data to image.");
                    return;
                }
                StarIoExt.Emulation emulation = getEmulationFromModel(printerModel);
                if (emulation == null) {
                    call.reject("Unsupported printer model: " + printerModel);
                    return;
                }
                ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);
                builder.beginDocument();
                // Only StarPRNT gets an explicit raster width and centering; other emulations use
                // appendBitmap with the builder's defaults.
                if (emulation == StarIoExt.Emulation.StarPRNT) {
                    // For example, model "mpop" gives 384 dots and "TSP100IV" gives 576.
                    int rasterWidth =
                            "MPOP".equalsIgnoreCase(printerModel)
                                    ? RASTER_WIDTH_2_INCH
                                    : RASTER_WIDTH_3_INCH;
                    builder.appendBitmapWithAlignment(
                            bitmap,
                            false,
                            rasterWidth,
                            false,
                            ICommandBuilder.AlignmentPosition.Center);
                } else {
                    builder.appendBitmap(bitmap, false);
                }
                if (Boolean.TRUE.equals(paperCut)) {
                    // Appended only when paperCut is true, which is also the value when the option
                    // is omitted.
                    builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
                }
                builder.endDocument();
                sendToPrinter(
                        builder,
                        portName,
                        "Receipt print",
                        call,
                        isIpPrinter,
                        ipAddress,
                        alternateData,
                        context);
                return;
            }
        }
        call.reject("Print data is empty.");
    }

    /**
     * Upper-cases the model, then matches MCP3 and MC-PRINT3 as prefixes and the other models
     * exactly. For example, "mc-print31" gives StarPRNT, "TSP100" gives StarGraphic and "SP700"
     * gives StarDotImpact. "TSP143" or null give null, which callers turn into a rejection.
     */
    public static StarIoExt.Emulation getEmulationFromModel(String model) {
        if (model == null) return null;
        String upperModel = model.toUpperCase();
        if (upperModel.startsWith("MCP3") || upperModel.startsWith("MC-PRINT3")) {
            return StarIoExt.Emulation.StarPRNT;
        }

        switch (upperModel) {
            case "MPOP":
            case "TSP100IV":
                return StarIoExt.Emulation.StarPRNT;
            case "TSP100":
                return StarIoExt.Emulation.StarGraphic;
            case "SP700":
                return StarIoExt.Emulation.StarDotImpact;
            default:
                return null;
        }
    }

    public void openCashDrawer(JSObject jsResult, PluginCall call, Context context) {
        String portName = call.getString("portName", "");
        String printerModel = call.getString("printerModel", "");
        boolean isIpPrinter = call.getBoolean("isIpPrinter", false);
        String ipAddress = call.getString("ipAddress", "");
        int selectedDrawer = call.getInt("selectedDrawer", 1);
        JSObject alternateData =
                jsResult.has("alternatePrintData")
                        ? jsResult.getJSObject("alternatePrintData")
                        : new JSObject();

        StarIoExt.Emulation emulation = getEmulationFromModel(printerModel);
        if (emulation == null) {
            call.reject("Unsupported printer model: " + printerModel);
            return;
        }

        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);
        builder.beginDocument();
        // Drawer 2 selects channel 2; any other value, including the default 1, or 0 or 3, selects
        // channel 1.
        builder.appendPeripheral(
                selectedDrawer == 2
                        ? ICommandBuilder.PeripheralChannel.No2
                        : ICommandBuilder.PeripheralChannel.No1);
        builder.endDocument();
        sendToPrinter(
                builder,
                portName,
                "Open cash drawer",
                call,
                isIpPrinter,
                ipAddress,
                alternateData,
                context);
    }

    private void sendToPrinter(
            ICommandBuilder builder,
            String portName,
            String jobLabel,
            PluginCall call,
            boolean isIpPrinter,
            String ipAddress,
            JSObject alternateData,
            Context context) {
        // Read after the caller's endDocument so the bytes hold the whole document.
        byte[] commands = builder.getCommands();
        StarPrinterManager printerManager = StarPrinterManager.getInstance(context);
        // Both jobs use a retry count of 1 and the same 10000 port-open timeout as
        // TextReceiptPrint. They also pass 30000 where TextReceiptPrint passes 0, and true as the
        // final flag.
        printerManager.printData(
                commands,
                portName,
                jobLabel,
                call,
                isIpPrinter,
                ipAddress,
                false,
                1,
                alternateData,
                30000,
                10000,
                true);
    }

    public Bitmap base64ToImage(String base64Data) {
        if (base64Data != null && !base64Data.isEmpty()) {
            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the decoded bitmap at its encoded pixel size instead of scaling
            // it for screen density.
            options.inScaled = false;
            // Returns null when the bytes are not a supported image; malformed base64 instead
            // makes Base64.decode throw IllegalArgumentException.
            return BitmapFactory.decodeByteArray(
                    decodedBytes, 0, decodedBytes.length, options);
        }
        return null;
    }
}
