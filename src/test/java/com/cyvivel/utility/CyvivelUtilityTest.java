/*
 * Checks the CyvivelUtility plugin's HTTP calls end to end. Each test queues responses on a local
 * MockWebServer and sends a Capacitor plugin call through App, as the page would. It then waits
 * for the app's answer script and compares what the server received with what the page was told.
 * JUnit builds a new test instance per test, so each test gets its own server and its own App,
 * whose constructor empties the recorded answers.
 */
package com.cyvivel.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvivel.pos.App;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CyvivelUtilityTest {

    private final MockWebServer server = new MockWebServer();
    private App app;

    @Before
    public void start() throws Exception {
        // Started before App is built; url() below reads this server's host and port for every
        // call.
        server.start();
        app = new App();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private String url() {
        return server.url("/api").toString();
    }

    @Test
    public void postRequestSendsFormFieldsAndHeaders() throws Exception {
        // The body holds a line break inside the JSON, and the check at the end expects the page
        // to receive "{\"ok\":1}". So the test requires postRequest to join the body's lines with
        // nothing between them.
        server.enqueue(new MockResponse().setBody("{\"ok\":\n1}"));
        // The payload is itself a JSON string escaped inside the options. With no isQueryParam,
        // its fields are expected to go out form-encoded, with the space in "x y" as %20 rather
        // than +.
        app.call("CyvivelUtility", "postRequest", "{\"url\":\"" + url() + "\",\"headers\":{\"X-Key\":\"k1\"},"
                + "\"payload\":\"{\\\"a\\\":\\\"1\\\",\\\"b\\\":\\\"x y\\\"}\"}");
        String answer = app.answer(10000);
        // takeRequest blocks until a request arrives; answer() has already waited for the reply,
        // so the request is in by now.
        RecordedRequest request = server.takeRequest();
        assertEquals("a=1&b=x%20y", request.getBody().readUtf8());
        assertEquals("k1", request.getHeader("X-Key"));
        assertTrue(request.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        // The answer is the raw script sent to the page, so its JSON is matched with contains on
        // the escaped text.
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"response\":\"{\\\"ok\\\":1}\""));
    }

    @Test
    public void postRequestSendsJsonBody() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        // isQueryParam false switches the same payload from form fields to a raw JSON body sent as
        // is.
        app.call("CyvivelUtility", "postRequest", "{\"url\":\"" + url() + "\",\"isQueryParam\":false,"
                + "\"payload\":\"{\\\"a\\\":1}\"}");
        String answer = app.answer(10000);
        RecordedRequest request = server.takeRequest();
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertTrue(answer, answer.contains("\"response\":\"done\""));
    }

    @Test
    public void postRequestErrorAnswers() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(500));
        String payload = ",\"payload\":\"{}\"}";
        // Each call is answered before the next is sent, so the queued responses are used in
        // order: 404 for this call, 500 for the next.
        app.call("CyvivelUtility", "postRequest", "{\"url\":\"" + url() + "\"" + payload);
        String notFound = app.answer(10000);
        app.call("CyvivelUtility", "postRequest", "{\"url\":\"" + url() + "\"" + payload);
        String serverError = app.answer(10000);
        // All four calls share the callbackId "CyvivelUtility.postRequest", so their answers are
        // told apart only by the order in which answer() reads them.
        app.call("CyvivelUtility", "postRequest", "{\"url\":\"not a url\"" + payload);
        String badUrl = app.answer(10000);
        // Shutting the server down makes the same URL refuse the connection, which the last check
        // expects to be reported with offline true.
        server.shutdown();
        app.call("CyvivelUtility", "postRequest", "{\"url\":\"" + url() + "\"" + payload);
        String refused = app.answer(10000);

        assertTrue(notFound, notFound.contains("\"success\":false") && notFound.contains("Invalid configuration. Please check the setup"));
        assertTrue(notFound, notFound.contains("\"offline\":false"));
        assertTrue(serverError, serverError.contains("SERVER ERROR"));
        assertTrue(badUrl, badUrl.contains("Invalid configuration. Please check the setup"));
        assertTrue(refused, refused.contains("\"success\":false") && refused.contains("\"offline\":true"));
    }

    @Test
    public void getRequestHandsOnTheBody() throws Exception {
        // The expected answer keeps the inner line break and adds one after the last line, unlike
        // postRequest, whose lines are joined without breaks.
        server.enqueue(new MockResponse().setBody("line1\nline2"));
        app.call("CyvivelUtility", "getRequest", "{\"url\":\"" + url() + "\"}");
        String answer = app.answer(10000);
        assertEquals("GET", server.takeRequest().getMethod());
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"response\":\"line1\\nline2\\n\""));
    }
}
