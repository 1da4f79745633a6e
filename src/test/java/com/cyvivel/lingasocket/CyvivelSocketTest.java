/*
 * Checks the CyvivelSocket plugin end to end: each test sends a JSON options string through the
 * App, takes the plugin's answer, and compares it with what the listening StandIn devices
 * received. Printer jobs come back as text with non-printable bytes written as \xNN. printed()
 * cuts that text down to the payload, and text() writes SDK-built commands in the same form so
 * they can be found inside it.
 */
package com.cyvivel.lingasocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvivel.pos.App;
import com.cyvivel.pos.StandIn;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CyvivelSocketTest {

    /** The devices listen on this loopback address: the printer on 9100, the kitchen display on 9200, the customer display on 9002. */
    private static final String DEVICES = "127.0.0.41";
    /** Nothing listens here. */
    private static final String NOTHING = "127.0.0.42";
    /** A 16x4 PNG, left half black. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAECAIAAAAI1ii7AAAAJElEQVR4XmNgwAH+4wDo6uAAXSEMoKuDA3SFMICuDg7QFcIAACJkX6GIlRsGAAAAAElFTkSuQmCC";

    /**
     * Started once and shared by every test; only the printer's queue is emptied between tests, so
     * kitchen and customer checks read the next message those tests caused.
     */
    private static StandIn printer;
    private static StandIn kitchen;
    private static StandIn customer;
    private App app;

    @BeforeClass
    public static void startDevices() throws Exception {
        printer = new StandIn("NetworkPrinter", 9100, DEVICES);
        kitchen = new StandIn("KitchenDisplay", 9200, DEVICES);
        customer = new StandIn("CustomerDisplay", 9002, DEVICES);
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        printer.stop();
        kitchen.stop();
        customer.stop();
    }

    @Before
    public void start() {
        // Drops jobs an earlier test left unread; without this, printed() could return a job the
        // current test never sent.
        printer.clear();
        app = new App();
    }

    /**
     * Sends one plugin method and returns its first answer, with 20000 as the wait limit; methods
     * that answer more than once need app.answers instead.
     */
    private String call(String method, String options) {
        app.call("CyvivelSocket", method, options);
        return app.answer(20000);
    }

    /** What the printer got from the next job, as the stand-in prints it. */
    private static String printed() throws InterruptedException {
        // The StandIn's line has a header before " bytes: "; adding 8, the length of that marker,
        // leaves only the escaped payload.
        String line = printer.next(20000);
        return line.substring(line.indexOf(" bytes: ") + 8);
    }

    @Test
    public void checkPrinterStatusUpAndDown() {
        String up = call("checkPrinterStatus", "{\"ipAddress\":\"" + DEVICES + "\"}");
        String down = call("checkPrinterStatus", "{\"ipAddress\":\"" + NOTHING + "\"}");
        // up must name the address it checked; down must still report success true with status
        // false, so an unreachable printer is an answered check, not an error.
        assertTrue(up, up.contains("\"status\":true") && up.contains(DEVICES));
        assertTrue(down, down.contains("\"success\":true") && down.contains("\"status\":false"));
    }

    @Test
    public void printDataSendsRawText() throws Exception {
        String answer = call("printData", "{\"ipAddress\":\"" + DEVICES + "\",\"checkNumber\":\"17\",\"printData\":\"Table 4\\nCoffee 2.50\\n\"}");
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"ipAddress\":\"" + DEVICES + "\""));
        // Each JSON \n in printData arrives as byte 0x0a, shown as \x0a, and nothing is added
        // before or after the text.
        assertEquals("Table 4\\x0aCoffee 2.50\\x0a", printed());
    }

    @Test
    public void printDataSendsKitchenFrame() throws Exception {
        String answer = call("printData", "{\"ipAddress\":\"" + DEVICES + "\",\"port\":9200,\"kds\":true,\"printData\":\"{\\\"order\\\":\\\"Soup é\\\"}\"}");
        assertTrue(answer, answer.contains("\"success\":true"));
        // With kds and port 9200 the JSON string itself reaches the kitchen display, and the
        // non-ASCII é must arrive unchanged.
        assertEquals("order: {\"order\":\"Soup é\"}", kitchen.next(20000));
    }

    @Test
    public void printDataSendsImageWithAndWithoutCut() throws Exception {
        // The first job passes a data:image/png;base64, URL and the second bare base64; both must
        // print the same raster.
        String cut = call("printData", "{\"ipAddress\":\"" + DEVICES + "\",\"isImagePrint\":true,\"paperCut\":true,\"printData\":\"data:image/png;base64," + PNG + "\"}");
        String withCut = printed();
        String noCut = call("printData", "{\"ipAddress\":\"" + DEVICES + "\",\"isImagePrint\":true,\"printData\":\"" + PNG + "\"}");
        String withoutCut = printed();
        assertTrue(cut + noCut, cut.contains("\"success\":true") && noCut.contains("\"success\":true"));
        // GS v 0, 2 bytes a row, 4 rows: the left half black
        assertTrue(withCut, withCut.startsWith("\\x1ba0\\x1dv0\\x00\\x02\\x00\\x04\\x00\\xff\\x00\\xff\\x00"));
        assertTrue(withCut, withCut.endsWith("\\x1dV\\x00"));
        // The cut command in escaped form, \x1dV\x00, is 4+1+4 = 9 characters, so removing the
        // last 9 from withCut must leave exactly the job printed without paperCut.
        assertEquals(withCut.substring(0, withCut.length() - 9), withoutCut);
    }

    @Test
    public void printDataSendsStoredImageThenText() throws Exception {
        String answer = call("printData", "{\"ipAddress\":\"" + DEVICES + "\",\"paperCut\":true,\"storeImage\":\"" + PNG + "\",\"printData\":\"Thank you\\n\"}");
        String job = printed();
        assertTrue(answer, answer.contains("\"success\":true"));
        // storeImage is rastered first, its last row ending \xff\x00, then the text; the job ends
        // with that text, so no cut bytes follow it here even though paperCut is true.
        assertTrue(job, job.startsWith("\\x1ba0\\x1dv0") && job.endsWith("\\xff\\x00Thank you\\x0a"));
    }

    @Test
    public void imagePrintsGoToTheGivenPort() throws Exception {
        // A second printer on its own address and port 9300; both image paths, isImagePrint and
        // storeImage, must reach it there, in call order.
        StandIn other = new StandIn("NetworkPrinter", 9300, "127.0.0.43");
        try {
            String image = call("printData", "{\"ipAddress\":\"127.0.0.43\",\"port\":9300,\"isImagePrint\":true,\"printData\":\"" + PNG + "\"}");
            String store = call("printData", "{\"ipAddress\":\"127.0.0.43\",\"port\":9300,\"storeImage\":\"" + PNG + "\",\"printData\":\"x\"}");
            assertTrue(image + store, image.contains("\"success\":true") && store.contains("\"success\":true"));
            assertTrue(other.next(20000).contains("\\x1dv0"));
            assertTrue(other.next(20000).endsWith("\\xff\\x00x"));
        } finally {
            other.stop();
        }
    }

    @Test
    public void printDataRejectsAfterThreeTries() {
        // Nothing listens on NOTHING, so both jobs fail; the printer answer must name check 17 and
        // echo alternatePrintData back unchanged, while the kds answer has its own message and no
        // alternatePrintData.
        String printerAnswer = call("printData", "{\"ipAddress\":\"" + NOTHING + "\",\"checkNumber\":\"17\",\"printData\":\"x\",\"alternatePrintData\":{\"ip\":\"" + DEVICES + "\"}}");
        String kdsAnswer = call("printData", "{\"ipAddress\":\"" + NOTHING + "\",\"kds\":true,\"printData\":\"x\"}");
        assertTrue(printerAnswer, printerAnswer.contains("\"success\":false") && printerAnswer.contains("\"message\":\"ERROR" + NOTHING + "\""));
        assertTrue(printerAnswer, printerAnswer.contains("Check number 17 did not print to " + NOTHING)
                && printerAnswer.contains("\"alternatePrintData\":{\"ip\":\"" + DEVICES + "\"}"));
        assertTrue(kdsAnswer, kdsAnswer.contains("Failed to connect to KDS server at " + NOTHING) && !kdsAnswer.contains("alternatePrintData"));
        // No further answer may arrive after the two failure answers within the settle window.
        assertTrue(app.settle(500, 500).isEmpty());
    }

    @Test
    public void sendDataToCdsHandsOnEachLine() throws Exception {
        // sendDataToCDS answers twice, first received and then displayed, each echoing the data
        // object, so both answers are collected directly.
        app.call("CyvivelSocket", "sendDataToCDS", "{\"ipAddress\":\"" + DEVICES + "\",\"data\":{\"total\":\"9.50\"}}");
        List<String> answers = app.answers(2, 20000);
        assertEquals(2, answers.size());
        assertTrue(answers.get(0), answers.get(0).contains("\"data\":{\"status\":\"received\",\"data\":{\"total\":\"9.50\"}}"));
        assertTrue(answers.get(1), answers.get(1).contains("\"data\":{\"status\":\"displayed\",\"data\":{\"total\":\"9.50\"}}"));
        assertEquals("shows: {\"total\":\"9.50\"}", customer.next(5000));
    }

    @Test
    public void printDataToStarOverTcp() throws Exception {
        String answer = call("printDataToStar", "{\"isIpPrinter\":true,\"ipAddress\":\"" + DEVICES + "\",\"printerModel\":\"TSP100IV\","
                + "\"isImagePrint\":true,\"printData\":\"" + PNG + "\"}");
        String job = printed();
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"status\":true"));
        // the receipt goes between the SDK's checked-block marks (ETB)
        assertTrue(job, job.indexOf("\\x17") < job.indexOf("\\x1b\\x1dS") && job.lastIndexOf("\\x17") > job.indexOf("\\x1b\\x1dS"));
    }

    @Test
    public void openStarCashDrawerOverTcp() throws Exception {
        String answer = call("openStarCashDrawer", "{\"isIpPrinter\":true,\"ipAddress\":\"" + DEVICES + "\",\"printerModel\":\"TSP100\",\"selectedDrawer\":2}");
        String job = printed();
        // Builds the command expected for selectedDrawer 2 with the same SDK in StarGraphic
        // emulation, then looks for its escaped text inside the job.
        ICommandBuilder drawer = StarIoExt.createCommandBuilder(StarIoExt.Emulation.StarGraphic);
        drawer.appendPeripheral(ICommandBuilder.PeripheralChannel.No2);
        assertTrue(answer, answer.contains("\"status\":true"));
        assertTrue(job, job.contains(text(drawer.getCommands())));
    }

    @Test
    public void printDataForMcp3GoesThroughStarIo() throws Exception {
        // printerModel MCP3 routes printData through the Star path: the job carries \x17 block
        // marks and both lines, and the \r\n ending leaves no \x0d byte.
        String answer = call("printData", "{\"ipAddress\":\"" + DEVICES + "\",\"printerModel\":\"MCP3\",\"checkNumber\":\"5\",\"printData\":\"Big\\nsmall\\r\\n\"}");
        String job = printed();
        assertTrue(answer, answer.contains("\"status\":true"));
        assertTrue(job, job.contains("\\x17") && job.contains("Big") && job.contains("small") && !job.contains("\\x0d"));
    }

    @Test
    public void starJobsRejectUnsupportedModelAndEmptyData() {
        // TSP650 is named as unsupported, a missing model gives an empty name in the message, and
        // printDataToStar without isImagePrint counts as empty data, as does printData with no
        // printData.
        String model = call("printDataToStar", "{\"ipAddress\":\"" + DEVICES + "\",\"printerModel\":\"TSP650\",\"isImagePrint\":true,\"printData\":\"" + PNG + "\"}");
        String drawer = call("openStarCashDrawer", "{\"ipAddress\":\"" + DEVICES + "\"}");
        String notImage = call("printDataToStar", "{\"ipAddress\":\"" + DEVICES + "\",\"printerModel\":\"MPOP\",\"printData\":\"" + PNG + "\"}");
        String empty = call("printData", "{\"ipAddress\":\"" + DEVICES + "\",\"printerModel\":\"SP700\"}");
        assertTrue(model, model.contains("\"message\":\"Unsupported printer model: TSP650\""));
        assertTrue(drawer, drawer.contains("\"message\":\"Unsupported printer model: \""));
        assertTrue(notImage, notImage.contains("\"message\":\"Print data is empty.\""));
        assertTrue(empty, empty.contains("\"message\":\"Print data is empty.\""));
    }

    @Test
    public void getStarBleDevicesAsksPermissionThenLists() {
        app.pairBluetooth("00:11:62:0A:0B:01", "mPOP");
        app.pairBluetooth("00:22:33:0A:0B:02", "Headset");
        app.call("CyvivelSocket", "getStarBleDevices", "{\"printerType\":\"STAR BT\"}");
        // The plugin waits on the permission prompt, so no answer may come before
        // answerPermissions; a refusal answers with the denied message, and a granted second call
        // lists only the mPOP, not the headset.
        assertTrue(app.settle(500, 500).isEmpty());
        app.answerPermissions(false);
        String refused = app.answer(5000);
        app.call("CyvivelSocket", "getStarBleDevices", "{\"printerType\":\"STAR BT\"}");
        app.answerPermissions(true);
        String found = app.answer(10000);
        assertTrue(refused, refused.contains("\"message\":\"Bluetooth permission was denied.\""));
        assertTrue(found, found.contains("\"devices\":[{\"name\":\"mPOP\",\"id\":\"BT:mPOP\",\"deviceType\":\"Star\"}]"));
    }

    @Test
    public void checkStarPrinterConnectionAndStopScan() throws Exception {
        // portName takes the TCP: form; a reachable printer answers connected with an empty
        // message, an unreachable one connected false with some message.
        String up = call("checkStarPrinterConnection", "{\"portName\":\"TCP:" + DEVICES + "\"}");
        String down = call("checkStarPrinterConnection", "{\"portName\":\"TCP:" + NOTHING + "\"}");
        String stop = call("stopScan", "{}");
        // The connection check of DEVICES sent the printer a job, read only now; it must hold the
        // \x17 mark.
        String checked = printed();
        assertTrue(up, up.contains("\"connected\":true,\"message\":\"\""));
        assertTrue(down, down.contains("\"connected\":false") && !down.contains("\"message\":\"\""));
        assertTrue(stop, stop.contains("\"success\":true"));
        assertTrue(checked, checked.contains("\\x17"));
    }

    /**
     * Writes bytes as the StandIn prints jobs: printable ASCII as itself, any other byte,
     * backslash included, as \xNN of its unsigned value. Negative bytes fail b >= 0x20 and are
     * masked with 0xff, e.g. -1 becomes \xff.
     */
    private static String text(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(b >= 0x20 && b < 0x7f && b != '\\' ? String.valueOf((char) b) : String.format("\\x%02x", b & 0xff));
        }
        return text.toString();
    }
}
