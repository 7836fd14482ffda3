/*
 * Robolectric tests exercise four plugins through the Host's channel calls: common_tools_plugin
 * open_app, googleplay entergoogle, native_http getData and fingerprint_verification init and
 * getToken. The Host prints started intents and other traffic into a captured buffer, which the
 * tests search for expected JSON fragments. Replies come back as JSONObjects holding value, reply
 * or code. One test attaches a CommonToolsPlugin by hand to follow the activity through a
 * config-change reattach.
 */
package com.meltevia.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.meltevia.wallet.sdk.common.tools.common_tools_plugin.CommonToolsPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The four small plug-ins, each through the host program as it attaches them. */
@RunWith(RobolectricTestRunner.class)
public class SmallPluginsTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Host host;

    @Before
    public void attach() {
        host = new Host(new PrintStream(printed, true));
    }

    private JSONObject call(String channel, String method, Object arguments) throws Exception {
        // Each call waits up to 10 seconds for its reply.
        return host.call(channel, method, arguments, 10_000);
    }

    @Test
    public void openAppStartsViewIntentAndEmptyUrlAnswersFalse() throws Exception {
        assertEquals(true, call("common_tools_plugin", "open_app", "wallet://open?x=1").get("value"));
        // The printed JSON escapes slashes as \/, so the expected text uses that escaped form.
        assertTrue(printed.toString().contains("\"data\":\"wallet:\\/\\/open?x=1\",\"action\":\"android.intent.action.VIEW\""));
        // An empty URL starts nothing and answers false.
        assertEquals(false, call("common_tools_plugin", "open_app", "").get("value"));
    }

    @Test
    public void openAppUsesTheActivityReattachedAfterAConfigChange() throws Exception {
        List<Activity> starters = new ArrayList<>();
        Activity[] activities = new Activity[2];
        for (int i = 0; i < activities.length; i++) {
            // Each fake activity records itself when asked to start an intent, instead of
            // launching anything.
            activities[i] = new Activity() {
                @Override
                public void startActivity(Intent intent) {
                    starters.add(this);
                }
            };
        }
        CommonToolsPlugin plugin = new CommonToolsPlugin();
        // The plugin is bound to the host's messenger, which is how the open_app call below
        // reaches this instance.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(host.activity, host.messenger));
        // Attach, detach for a config change, then reattach with a second activity. The call must
        // start its intent from activities[1] alone.
        plugin.onAttachedToActivity(() -> activities[0]);
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(() -> activities[1]);
        assertEquals(true, call("common_tools_plugin", "open_app", "wallet://open").get("value"));
        assertEquals(Arrays.asList(activities[1]), starters);
    }

    @Test
    public void entergoogleOpensStoreAndOtherMethodsAreNotImplemented() throws Exception {
        // entergoogle takes the package name from the packageName entry of its map argument.
        Map<String, Object> args = new HashMap<>();
        args.put("packageName", "com.example.app");
        assertEquals(true, call("googleplay", "entergoogle", args).get("value"));
        String out = printed.toString();
        assertTrue(out.contains("\"package\":\"com.android.vending\""));
        assertTrue(out.contains("market:\\/\\/details?id=com.example.app"));
        // Any other method answers notImplemented.
        assertEquals("notImplemented", call("googleplay", "other", null).get("reply"));
    }

    @Test
    public void getDataSendsGetAndPostAndWrapsReplies() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // The three queued replies serve the GET, the POST and the failing GET, in that order.
            server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
            server.enqueue(new MockResponse().setBody("posted"));
            server.enqueue(new MockResponse().setResponseCode(500));
            String url = server.url("/api").toString();

            // The request is a JSON string. queryParameters become the query string, giving
            // /api?a=b, and requestId is echoed back in the reply.
            JSONObject get = new JSONObject(call("native_http", "getData",
                    "{\"method\":\"GET\",\"url\":\"" + url + "\",\"queryParameters\":{\"a\":\"b\"},\"requestId\":\"r1\"}")
                    .getString("value"));
            assertEquals("{\"ok\":1}", get.getString("data"));
            assertEquals("r1", get.getString("requestId"));
            assertEquals(200, get.getInt("code"));
            assertEquals("/api?a=b", server.takeRequest().getPath());

            // For POST, parameters are sent as a JSON body.
            JSONObject post = new JSONObject(call("native_http", "getData",
                    "{\"method\":\"POST\",\"url\":\"" + url + "\",\"parameters\":{\"n\":2},\"requestId\":\"r2\"}")
                    .getString("value"));
            assertEquals("posted", post.getString("data"));
            RecordedRequest posted = server.takeRequest();
            assertEquals("POST", posted.getMethod());
            assertEquals(2, new JSONObject(posted.getBody().readUtf8()).getInt("n"));

            JSONObject failed = new JSONObject(call("native_http", "getData",
                    "{\"method\":\"GET\",\"url\":\"" + url + "\",\"requestId\":\"r3\"}").getString("value"));
            // A 500 reply is answered with code -200 and an errorMsg inside data, not as a channel
            // error.
            assertEquals(-200, failed.getInt("code"));
            assertTrue(new JSONObject(failed.getString("data")).has("errorMsg"));
        }
    }

    @Test
    public void getDataRejectsEmptyAndMalformedRequests() throws Exception {
        // Empty input answers code "-1000" and unparsable JSON "-2000", both as strings.
        assertEquals("-1000", call("native_http", "getData", "").get("code"));
        assertEquals("-2000", call("native_http", "getData", "{not json").get("code"));
    }

    @Test
    public void fingerprintInitThenTokenDependsOnAppIdAndUrl() throws Exception {
        // init answers 1 before any token is requested.
        assertEquals(1, call("fingerprint_verification", "init", null).get("value"));
        Map<String, Object> args = new HashMap<>();
        args.put("appId", "app-1");
        args.put("url", "https://a.example");
        String token = call("fingerprint_verification", "getToken", args).getString("value");
        // The token is 64 characters long and changes when the url changes while appId stays the
        // same.
        assertEquals(64, token.length());
        args.put("url", "https://b.example");
        assertTrue(!token.equals(call("fingerprint_verification", "getToken", args).getString("value")));
    }
}
