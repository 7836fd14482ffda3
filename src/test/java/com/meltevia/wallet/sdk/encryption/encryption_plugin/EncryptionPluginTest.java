/*
 * Robolectric tests for the encryption plugin as the Host attaches it. A method with no handler
 * answers notImplemented. Attaching copies an asset image to a fixed path and leaves an existing
 * copy alone. BaseHandler turns a handler's return value, a CommonException or any other exception
 * into success or error replies. A probe handler class is put into the shared handler map and
 * removed afterwards, so later tests see the map unchanged.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.meltevia.host.Host;
import com.meltevia.stubs.ShadowTerminalRiskNative;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.exceptions.CommonException;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.BaseHandler;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.handlers.HandlerHelper;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.utils.FileUtils;

import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTerminalRiskNative.class) // as the host's session, so both share one sandbox
public class EncryptionPluginTest {
    private Host host;

    @Before
    public void setUp() {
        // Printed output is discarded; these tests read only the replies.
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
    }

    @Test
    public void noHandlerRegisteredAnswersNotImplemented() throws Exception {
        // Waits up to 2 seconds; a method with no handler answers notImplemented.
        JSONObject reply = host.call(Constants.METHOD_NAME, "anything", null, 2000);
        assertEquals("notImplemented", reply.getString("reply"));
    }

    @Test
    public void attachCopiesTheImageOnce() throws Exception {
        // The copy sits at the path the plugin recorded on attach, under the fingerprint image
        // name rather than the asset's name.
        File copy = new File(EncryptionPlugin.encryptionImagePath);
        assertEquals(Constants.Crypto.IMAGE_NAME_FINGERPRINT, copy.getName());
        try (InputStream asset = host.activity.getAssets().open(Constants.Crypto.IMAGE_NAME)) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // Overwriting the copy with one byte and then rerunning the init shows that an existing
        // file is not replaced.
        Files.write(copy.toPath(), new byte[] {1});
        FileUtils.initEncryptionImageKeyFile(host.activity.getApplicationContext());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void baseHandlerAnswersSuccessCommonExceptionAndException() throws Exception {
        // The handler map is a shared singleton, so probe is removed in finally even when an
        // assertion fails.
        HandlerHelper.getInstance().getHandlers().put("probe", ProbeHandler.class);
        try {
            assertEquals(Arrays.asList("success", "done:ok"), call("ok"));
            // CommonException's code 7 comes back as the string "7", together with its message and
            // details.
            assertEquals(Arrays.asList("error", "7", "bad input", "{\"f\":1}"), call("common"));
            // Any other exception becomes code "-1" with its message and null details.
            assertEquals(Arrays.asList("error", "-1", "boom", null), call("other"));
            JSONObject unknown = host.call(Constants.METHOD_NAME, "unknown", null, 2000);
            // Unlike "anything", the method named "unknown" answers an error with code "-1".
            assertEquals("-1", unknown.getString("code"));
        } finally {
            HandlerHelper.getInstance().getHandlers().remove("probe");
        }
    }

    /** Calls "probe" and returns the reply's kind and values, as the channel delivers them. */
    private List<Object> call(String argument) throws Exception {
        // The reply can arrive after send returns, so the loop below idles the host for up to 5
        // seconds until something comes in.
        List<Object> reply = new ArrayList<>();
        host.messenger.send(Constants.METHOD_NAME, "probe", argument, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.addAll(Arrays.asList("success", result));
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.addAll(Arrays.asList("error", code, message, details));
            }

            @Override
            public void notImplemented() {
                reply.add("notImplemented");
            }
        });
        long deadline = System.currentTimeMillis() + 5000;
        while (reply.isEmpty() && System.currentTimeMillis() < deadline) {
            host.idle();
            Thread.sleep(5);
        }
        return reply;
    }

    /**
     * Registered in the handler map by its class; what doInBackground does decides the reply that
     * each probe argument gets.
     */
    public static class ProbeHandler extends BaseHandler<String> {
        @Override
        protected String doInBackground(MethodChannel.Result result, Object argument) throws Exception {
            if ("ok".equals(argument)) {
                return "done:ok";
            }
            if ("common".equals(argument)) {
                throw new CommonException(7, "bad input", "{\"f\":1}");
            }
            throw new Exception("boom");
        }
    }
}
