/*
 * Runs the project's Flutter plug-ins under Robolectric and drives them from a line protocol, with
 * no device and no Flutter engine. The constructor builds an Activity and a DartMessenger whose
 * outgoing calls are printed as "toDart" lines, then attaches each plug-in to a binding over that
 * messenger. handle sends each parsed line to one of four places: a canned Dart reply,
 * WebViewLines, EngineLines or call. Each of these does its work and then pumps the main looper
 * with idle until a result comes or a deadline passes, so replies and started Intents reach
 * standard output through the synchronized print. Session runs this loop inside Robolectric's
 * sandbox, and main runs Session through JUnit and exits with its result.
 */
package com.meltevia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.fingerprint_verification.FingerprintVerificationPlugin;
import com.example.native_http.NativeHttpPlugin;
import com.meltevia.app.GooglePlayPlugin;
import com.meltevia.stubs.AndroidKeyStoreProvider;
import com.meltevia.stubs.ShadowTerminalRiskNative;
import com.meltevia.wallet.sdk.common.tools.common_tools_plugin.CommonToolsPlugin;
import com.meltevia.wallet.sdk.encryption.encryption_plugin.EncryptionPlugin;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.NetworkTrackPlugin;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.webviewflutter.WebViewFlutterPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: under Robolectric it creates an Activity and attaches every plug-in of the project the
 * way the Flutter engine does, then reads one JSON object a line from standard input and prints one
 * JSON line for each reply, each call a plug-in sends to Dart and each Intent an Activity starts.
 * <pre>
 * {"channel":"common_tools_plugin","method":"open_app","arguments":"https://example.org"}
 * {"dart":{"method":"httpHeaders","reply":"{\"token\":\"t\"}"}}
 * </pre>
 */
public class Host {
    /**
     * handle uses this for channel lines that have no "timeout" key. call waits at most this long
     * before it answers {"reply":"timeout"}.
     */
    private static final long DEFAULT_TIMEOUT_MS = 10_000;

    public final Activity activity;
    public final DartMessenger messenger;
    private final PrintStream out;
    private final WebViewLines webViewLines = new WebViewLines(this);
    /**
     * Both line handlers are created as field initialisers, which run before the constructor body,
     * so activity is still null then. Their constructors must only store this Host and must not
     * touch activity.
     */
    private final EngineLines engine = new EngineLines(this);

    public Host(PrintStream out) {
        this.out = out;
        // The device's keystore, as a stand-in (replacing one a previous sandbox installed).
        Security.removeProvider("AndroidKeyStore");
        // addProvider does nothing when a provider of the same name is already installed, so the
        // removal above is what lets this new instance take effect.
        Security.addProvider(new AndroidKeyStoreProvider());
        // setup() drives the Activity through its lifecycle to resumed before any plug-in is
        // attached to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        messenger = new DartMessenger((channel, method, arguments) -> print(new JSONObject(map(
                "toDart", map("channel", channel, "method", method, "arguments", JSONObject.wrap(arguments))))));
        FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger);
        // Plug-ins are attached in the order plugins() returns them. An ActivityAware plug-in also
        // gets the Activity right after its own engine attachment, before the next plug-in is
        // attached.
        for (FlutterPlugin plugin : plugins()) {
            plugin.onAttachedToEngine(binding);
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> activity);
            }
        }
    }

    /** Every FlutterPlugin of the project, in the order the engine attaches them. */
    static FlutterPlugin[] plugins() {
        // A new array and new instances are built on each call, so a second Host never shares
        // plug-in state with the first.
        return new FlutterPlugin[] {
            new CommonToolsPlugin(),
            new GooglePlayPlugin(),
            new NativeHttpPlugin(),
            new FingerprintVerificationPlugin(),
            new NetworkTrackPlugin(),
            new WebViewFlutterPlugin(),
            new EncryptionPlugin(),
        };
    }

    /** Handles one input line. */
    public void handle(String line) throws Exception {
        // A malformed line throws here. Session catches it and prints a "badInput" line.
        JSONObject input = new JSONObject(line);
        if (input.has("dart")) {
            JSONObject dart = input.getJSONObject("dart");
            // Hands the messenger the value to answer for that method name, converted by toJava.
            // handle prints nothing for this kind of line.
            messenger.setDartReply(dart.getString("method"), toJava(dart.opt("reply")));
        } else if (input.has("webview")) {
            webViewLines.handle(input.getJSONObject("webview"));
        } else if (input.has("engine")) {
            // EngineLines gets the whole top-level object, because it reads "engine", "args" and
            // "wait" from it. The "dart" and "webview" branches pass only the nested object.
            engine.handle(input);
        } else {
            // Any other line must carry "channel" and "method", or getString throws. The reply
            // object from call is printed as one line.
            print(call(input.getString("channel"), input.getString("method"),
                    toJava(input.opt("arguments")), input.optLong("timeout", DEFAULT_TIMEOUT_MS)));
        }
    }

    /** Delivers a call from Dart, runs the main looper until the first reply comes, and returns it. */
    public JSONObject call(String channel, String method, Object arguments, long timeoutMs) throws Exception {
        // compareAndSet keeps only the first answer. A handler that answers twice can't change
        // what call returns, and one that answers after the deadline changes nothing that is
        // printed.
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        boolean delivered = messenger.send(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // The check runs before anything is recorded. A reply sent from another thread
                // throws inside the plug-in's callback, reply stays null, and the caller ends up
                // with "timeout".
                onMainThread();
                reply.compareAndSet(null, new JSONObject(map("reply", "success", "value", JSONObject.wrap(result))));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                onMainThread();
                reply.compareAndSet(null, new JSONObject(map("reply", "error", "code", errorCode, "message", errorMessage)));
            }

            @Override
            public void notImplemented() {
                onMainThread();
                reply.compareAndSet(null, new JSONObject(map("reply", "notImplemented")));
            }
        });
        if (!delivered) {
            // A plain set is enough here, since a false result from send means no callback has
            // fired.
            reply.set(new JSONObject(map("reply", "noHandler", "channel", channel)));
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        // Pumps the main looper every 5 ms, so work a plug-in posted there runs, including a reply
        // a background thread hands back to the main thread. With the default, this gives up after
        // 10000 ms.
        while (reply.get() == null && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(5);
        }
        // One more idle after the loop runs what the reply itself posted and prints any Intents.
        // It also covers a reply that came synchronously inside send, when the loop body never
        // ran.
        idle();
        return reply.get() != null ? reply.get() : new JSONObject(map("reply", "timeout"));
    }

    /** Like the engine, takes a reply on the main thread only and throws on any other. */
    private static void onMainThread() {
        // Looper.myLooper returns null on a thread with no looper, so such a thread also fails
        // this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("a reply must be sent on the main thread, not " + Thread.currentThread().getName());
        }
    }

    /** Runs what is posted to the main looper and prints each Intent started meanwhile. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // getNextStartedActivity removes each recorded Intent as it returns it, so the loop drains
        // them all and prints each one once.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            print(new JSONObject(map("intent", map("action", intent.getAction(),
                    "data", intent.getDataString(), "package", intent.getPackage()))));
        }
    }

    /**
     * Synchronized so that lines printed from more than one thread never interleave. flush sends
     * each line out at once to a reader waiting on the pipe.
     */
    public synchronized void print(JSONObject line) {
        out.println(line);
        out.flush();
    }

    /**
     * Keys and values alternate, so map("reply","timeout") gives one entry. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException. Key order in the printed JSON is not fixed, because the map is a
     * HashMap.
     */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** JSON objects become HashMaps and arrays ArrayLists, as the Flutter codec hands them. */
    public static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null, so a JSON null reaches the plug-in as null. Strings,
        // numbers and booleans pass through as org.json parsed them.
        return json == JSONObject.NULL ? null : json;
    }

    /** Runs the host inside Robolectric's sandbox, reading standard input. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowTerminalRiskNative.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Host host = new Host(System.out);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines are skipped and produce no output.
                if (line.trim().isEmpty()) {
                    continue;
                }
                try {
                    host.handle(line);
                } catch (Exception e) {
                    // A line that fails becomes a badInput line and the loop moves on, so one bad
                    // line doesn't end the session.
                    host.print(new JSONObject(map("reply", "badInput", "message", e.toString())));
                }
            }
        }
    }

    public static void main(String[] args) {
        // runClasses blocks until Session.run returns. Failure traces go to standard error, so
        // standard output holds only JSON lines, and the exit code is 1 on any failure.
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
