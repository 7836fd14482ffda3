/*
 * Robolectric tests drive the terminal-risk SDK's reflected entry points through a Host that
 * prints channel traffic into a captured buffer, with ShadowTerminalRiskNative standing in for the
 * native engine. The r01 report is checked by parsing the last toDart line printed. hr01 is
 * checked against a MockWebServer and a delegate, ts for signature caching, and the BGDI result
 * for delivery to its callback. Each test gets a new instance, so the buffer starts empty.
 */
package com.LanleTor.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.LanleTor.sg.delegates.HttpRequestDelegate;
import com.LanleTor.sg.terminalrisk.SecondPartyReflects;
import com.LanleTor.sg.terminalrisk.TerminalRiskNative;
import com.LanleTor.sg.terminalrisk.reflects.TR;
import com.LanleTor.sg.terminalrisk.reflects.TRCB;
import com.meltevia.host.Host;
import com.meltevia.stubs.ShadowTerminalRiskNative;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SDK's entry points, called as the native engine calls them, with the plug-ins attached. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTerminalRiskNative.class)
public class TerminalRiskTest {
    /**
     * setUp attaches an autoflushing PrintStream to this buffer, so the tests can search whatever
     * the host printed.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(out, true));
    }

    @Test
    public void r01ReportsThroughTheEncryptionChannel() throws Exception {
        // A null first argument answers -1. A route answers 0, and its report then arrives later
        // through the channel.
        assertEquals(-1, SecondPartyReflects.r01(null, "ev", null, "i1", null));
        assertEquals(0, SecondPartyReflects.r01("route/a", "ev", null, "i1", null));
        // Polls for up to 5 seconds, calling host.idle every 10 ms so queued work runs, until
        // "trackReport" shows up in the output.
        long deadline = System.currentTimeMillis() + 5000;
        while (!out.toString().contains("trackReport") && System.currentTimeMillis() < deadline) {
            host.idle();
            Thread.sleep(10);
        }
        // Only the text from the last toDart object onward is parsed, so earlier channel lines do
        // not interfere; trim drops the trailing line break.
        String line = out.toString().substring(out.toString().lastIndexOf("{\"toDart\""));
        JSONObject toDart = new JSONObject(line.trim()).getJSONObject("toDart");
        assertEquals("meltevia://channel/encryption/native", toDart.getString("channel"));
        assertEquals("trackReport", toDart.getString("method"));
        // arguments arrives as a JSON string, so it has to be parsed a second time.
        JSONObject report = new JSONObject(toDart.getString("arguments"));
        assertEquals("route/a", report.getString("route"));
        assertEquals("ev", report.getJSONObject("event").getString("info"));
        assertEquals("i1", report.getJSONObject("info1").getString("info"));
        // The null arguments must leave no method, info2 or extra key behind.
        assertFalse(report.has("method") || report.has("info2") || report.has("extra"));
    }

    @Test
    public void hr01SendsGetAndPostThroughNativeHttp() throws Exception {
        // The server answers its queued responses in order: first the GET, then the POST.
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"got\":1}"));
            server.enqueue(new MockResponse().setBody("{\"posted\":2}"));
            server.start();

            JSONObject get = new JSONObject(SecondPartyReflects.hr01(server.url("/g").toString(), "GET", "{\"k\":\"v\"}", 5));
            assertEquals("1", get.getString("success"));
            assertEquals(1, new JSONObject(get.getString("data")).getInt("got"));
            // For GET the JSON parameters become a query string, so {"k":"v"} turns into /g?k=v.
            assertEquals("/g?k=v", server.takeRequest().getPath());

            JSONObject post = new JSONObject(SecondPartyReflects.hr01(server.url("/p").toString(), "POST", "{\"k\":\"v\"}", 5));
            assertEquals("1", post.getString("success"));
            assertEquals(2, new JSONObject(post.getString("data")).getInt("posted"));
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            // For POST the same parameters travel as a JSON body instead.
            assertEquals("v", new JSONObject(request.getBody().readUtf8()).getString("k"));
        }
    }

    @Test
    public void hr01AnswersZeroWhenUnreachable() throws Exception {
        // Starting the server and then shutting it down leaves a URL on a closed port. The request
        // fails, and hr01 answers success "0" instead of throwing.
        MockWebServer server = new MockWebServer();
        server.start();
        String url = server.url("/").toString();
        server.shutdown();
        assertEquals("0", new JSONObject(SecondPartyReflects.hr01(url, "GET", "{}", 5)).getString("success"));
    }

    @Test
    public void hr01AnswersWhenTheDelegateSucceedsWithNoData() throws Exception {
        // A delegate that calls success(null) still gives success "1", so a reply with no data is
        // accepted.
        HttpRequestDelegate.setHttpRequestDelegate((context, route, method, data, headers, config, callback) -> callback.success(null));
        assertEquals("1", new JSONObject(SecondPartyReflects.hr01("route", "GET", "{}", 5)).getString("success"));
    }

    @Test
    public void tsSignsTheAKeyOnceUntilTheCacheIsCleared() {
        Context context = host.activity.getApplicationContext();
        EncryptionKeyManager keys = EncryptionKeyManager.getInstance();
        // gsc hands back the stored config string unchanged.
        keys.setEncryptionSgconfig("{\"sg\":1}");
        assertEquals("{\"sg\":1}", SecondPartyReflects.gsc());
        // Without an a_key, ts answers the code "-4".
        keys.setA_key(null);
        assertEquals("-4", TR.ts(context));

        keys.setA_key("a-key-1");
        String signature = TR.ts(context);
        // The Base64 signature decodes to exactly 256 bytes.
        assertEquals(256, android.util.Base64.decode(signature, android.util.Base64.NO_WRAP).length);
        // Changing the key does not change the result, because the first signature stays cached.
        // Only after clearSignatureCache does a-key-2 produce a different signature.
        keys.setA_key("a-key-2");
        assertEquals(signature, TR.ts(context));
        TR.clearSignatureCache(context);
        assertNotEquals(signature, TR.ts(context));
    }

    @Test
    public void bgdiResultReachesTheRegisteredCallback() {
        AtomicReference<String> received = new AtomicReference<>();
        // The callback is registered and the BGDI type is initialised before the result is
        // requested.
        TRCB.scb(received::set);
        TerminalRiskNative.initTR(TerminalRiskNative.TYPE_BGDI);
        HashMap<String, Object> params = new HashMap<>();
        params.put("k", "v");
        String result = TerminalRiskNative.getTerminalRiskResult(TerminalRiskNative.TYPE_BGDI, params);
        assertTrue(result.contains("\"code\":0"));
        // The callback receives exactly the string the call returned, containing code 0.
        assertEquals(result, received.get());
    }
}
