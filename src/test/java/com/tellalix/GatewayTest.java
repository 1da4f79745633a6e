package com.tellalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.cyvivel.pos.StandIn;
import com.tellalix.internal.XMLWriter;

import java.io.StringWriter;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A request built by Request, sent by PerformRequest to the gateway stand-in
 * (stubs/devices/GatewayServer.java) and read by Response. The stand-in's key is
 * stubs/devices/tls/gateway.p12, which the test JVM trusts (surefire's javax.net.ssl settings).
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private static StandIn gateway;
    private static String url;

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new StandIn("stubs/devices/tls/gateway.p12", "GatewayServer", "0");
        url = gateway.started.substring(gateway.started.indexOf("https://"));
    }

    @AfterClass
    public static void stopGateway() throws Exception {
        gateway.stop();
    }

    private static Response send(String pan) throws Exception {
        Request request = new Request();
        request.setRequestType(RequestType.Auth);
        request.setAutoConfirm(true);
        request.setUserReference("SALE-1");
        // The amount goes out as "1050" and is expected back as "10.50", so it is sent in
        // hundredths.
        request.setAmount("1050");
        request.setCurrencyCode("840");
        request.setTerminalID("21000001");
        request.setPAN(pan);
        request.setExpiryDate("3012");
        StringWriter xml = new StringWriter();
        request.generateRequestXml(new XMLWriter(xml));
        RequestInfo info = new RequestInfo();
        info.requestType = request.getRequestType();
        info.terminalId = request.getTerminalID();
        // call() runs the whole exchange on this thread and returns the parsed Response directly.
        return new PerformRequest(new ServerURL(new URL(url), 10000), xml.toString(), XMLEncoding.UTF_8, 0, 0,
                null, info, null, null, 0).call();
    }

    @Test
    public void saleIsApprovedForItsAmount() throws Exception {
        Response response = send("4111111111111111");
        assertEquals(ResultCode.Approved, response.getResultCode());
        assertEquals("10.50", response.getAmountOnlineApproved());
        assertEquals("SALE-1", response.getUserReference());
        assertNotNull(response.getCardEaseReference());
        assertEquals(6, response.getAuthCode().length());
        // Twelve stars and the last four digits: only the end of the card number comes back.
        assertEquals("************1111", response.getPAN());
        assertEquals(0, response.getErrors().size());
    }

    @Test
    public void cardNumberFailingLuhnIsDeclined() throws Exception {
        // For 4111111111111111, the Luhn sum is 8 from the doubled leading 4, plus 7×2 from the
        // other doubled ones, plus 8 from the undoubled ones, which gives 30 and passes. Ending in
        // 2 makes the sum 31, which fails.
        Response response = send("4111111111111112");
        assertEquals(ResultCode.Declined, response.getResultCode());
        assertNull(response.getCardEaseReference());
        assertEquals(1, response.getErrors().size());
        assertEquals("InvalidCardNumber", response.getErrors().get(0).getCode().toString());
    }
}
