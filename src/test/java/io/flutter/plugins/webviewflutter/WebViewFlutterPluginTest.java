/*
 * Robolectric tests that drive the WebView plug-in in two ways: calls on its Flutter channel, and
 * "webview" lines that the Host handles, which print a JSON reply with the page's body, MIME type
 * and evaluated scripts. The offline tests serve a zip built by packageZip from a MockWebServer,
 * wait until the plug-in reports the package ready, and then check which URLs are answered from
 * it. The remaining tests cover URL collection, script injection at page start and the chrome
 * client. tearDown stops offline mode and resets the inject state, so no test begins with
 * another's settings.
 */
package io.flutter.plugins.webviewflutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltevia.host.Host;

import io.flutter.plugins.webviewflutter.meltevia.web.caches.utils.FileUtils;
import io.flutter.plugins.webviewflutter.pools.WebViewPools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WebView plug-in through the host: offline package, interception, collection and script injection. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFlutterPluginTest {
    private static final String CHANNEL = "dev.flutter.meltevia.plugin.channel";
    private static final String HTML = "<html>offline</html>";
    private static final String JS = "console.log('offline');";
    /**
     * Plain text, not an image; the tests compare only text and byte size.
     */
    private static final String PNG = "PNGDATA";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final MockWebServer server = new MockWebServer();
    private Host host;

    @Before
    public void setUp() throws Exception {
        server.start();
        host = new Host(new PrintStream(out, true));
    }

    @After
    public void tearDown() throws Exception {
        // Runs before the server shuts down, so offline mode and the inject state are reset even
        // for tests that never set them.
        call("stopOffline", null);
        call("setSyncInjectCoreJSState", 0);
        server.shutdown();
    }

    private Object call(String method, Object arguments) throws Exception {
        // The plug-in's result is the reply's "value" field. opt gives null when it is absent,
        // which startOffline's Boolean.TRUE.equals treats as not ready.
        return host.call(CHANNEL, method, arguments, 10_000).opt("value");
    }

    /** Sends a webview line and returns what it printed. */
    private JSONObject web(String line) throws Exception {
        // Clearing first means the output holds only what this line produced.
        out.reset();
        host.handle("{\"webview\":" + line + "}");
        String[] lines = out.toString("UTF-8").trim().split("\n");
        // Only the last printed line is the webview reply; earlier lines may be channel calls the
        // plug-in made along the way.
        return new JSONObject(lines[lines.length - 1]).getJSONObject("webview");
    }

    private static String crc(String text) {
        CRC32 crc32 = new CRC32();
        crc32.update(text.getBytes(StandardCharsets.UTF_8));
        // getValue gives the unsigned 32-bit checksum as a long, so the hash is a non-negative
        // decimal string.
        return String.valueOf(crc32.getValue());
    }

    private static byte[] packageZip() throws Exception {
        // The js entry has its real CRC32 and size. The png entry has hash "0", yet
        // changedFilesAreDeletedAndNotServed expects it served until its size changes. index.html
        // is listed under the language "en", and the languageCode en in config picks it.
        String manifest = "{\"version\":\"1.0.1\",\"fileTypeList\":[\"js\",\"png\"],\"resource\":{\"fileMap\":["
                + "{\"path\":\"js/app.js\",\"hash\":\"" + crc(JS) + "\",\"size\":" + JS.length() + ",\"type\":\"application/javascript\"},"
                + "{\"path\":\"img/logo.png\",\"hash\":\"0\",\"size\":" + PNG.length() + ",\"type\":\"image/png\"}]},"
                + "\"language\":[{\"name\":\"en\",\"fileMap\":[{\"key\":\"index.html\",\"path\":\"en/index.html\",\"hash\":\""
                + crc(HTML) + "\",\"type\":\"text/html\"}]}]}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entry paths must match the manifest paths so each file can be found and checked.
            String[][] files = {{"manifest.json", manifest}, {"en/index.html", HTML}, {"js/app.js", JS}, {"img/logo.png", PNG}};
            for (String[] file : files) {
                zip.putNextEntry(new ZipEntry(file[0]));
                zip.write(file[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private String config() {
        // Only h5.example.com is white-listed; downloadUrl points at the mock server.
        return "{\"basicInfo\":{\"languageCode\":\"en\"},\"domainWhiteList\":[\"h5.example.com\"],"
                + "\"downloadUrl\":\"" + server.url("/pkg.zip") + "\"}";
    }

    /** setupInterceptWebView 1, offlineInit, then waits for the download to make the package ready. */
    private void startOffline() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(packageZip())));
        assertEquals(true, call("setupInterceptWebView", 1));
        assertEquals(true, call("offlineInit", config()));
        // Allows up to 120 s for download and unpacking, polling every 50 ms. The assert
        // afterwards makes a timeout fail clearly.
        long deadline = System.currentTimeMillis() + 120_000;
        while (!Boolean.TRUE.equals(call("getOfflineReadyStatus", null)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(true, call("getOfflineReadyStatus", null));
    }

    @Test
    public void offlinePackageAnswersWhitelistedRequestsUntilStopped() throws Exception {
        // A 0.9.0 zip already in the zip folder should be deleted once 1.0.1 is installed.
        // Deletion can lag behind readiness, hence the polling loop that follows.
        File oldZip = new File(FileUtils.getZipPath(host.activity), "0.9.0.zip");
        oldZip.getParentFile().mkdirs();
        assertTrue(oldZip.createNewFile());
        startOffline();
        for (int i = 0; i < 100 && oldZip.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(oldZip.exists());
        assertTrue(new File(FileUtils.getZipPath(host.activity), "1.0.1.zip").exists());
        assertTrue(out.toString("UTF-8").contains("\"method\":\"onOfflineStatusOpen\""));
        JSONObject page = web("{\"setup\":true,\"load\":\"https://h5.example.com/index.html\"}");
        assertEquals("text/html", page.getString("mimeType"));
        assertEquals(HTML, page.getString("body"));
        // The query string ?v=1 still maps to js/app.js.
        JSONObject js = web("{\"request\":\"https://h5.example.com/js/app.js?v=1\"}");
        assertEquals("application/javascript", js.getString("mimeType"));
        assertEquals(JS, js.getString("body"));
        // A host outside the white list loads from the network.
        assertTrue(web("{\"request\":\"https://other.example.com/js/app.js\"}").isNull("body"));

        assertEquals(true, call("stopOffline", null));
        assertEquals(false, call("getOfflineReadyStatus", null));
        // After stopOffline, even a white-listed host gets a null body and goes to the network.
        assertTrue(web("{\"request\":\"https://h5.example.com/js/app.js\"}").isNull("body"));
    }

    @Test
    public void changedFilesAreDeletedAndNotServed() throws Exception {
        startOffline();
        String product = FileUtils.getProductPath(host.activity);
        File js = new File(product, "js/app.js");
        File png = new File(product, "img/logo.png");
        assertEquals("image/png", web("{\"request\":\"https://h5.example.com/img/logo.png\"}").getString("mimeType"));

        // Same size, other bytes: the CRC32 check fails.
        Files.write(js.toPath(), JS.toUpperCase().getBytes(StandardCharsets.UTF_8));
        // A body of null and a deleted file: a changed file is removed rather than served.
        assertTrue(web("{\"request\":\"https://h5.example.com/js/app.js\"}").isNull("body"));
        assertFalse(js.exists());
        // Another size: the size check fails.
        Files.write(png.toPath(), "PNG".getBytes(StandardCharsets.UTF_8));
        assertTrue(web("{\"request\":\"https://h5.example.com/img/logo.png\"}").isNull("body"));
        assertFalse(png.exists());
        // Event code the test expects to be printed for a file that fails its check.
        assertTrue(out.toString("UTF-8").contains("b12421"));
    }

    @Test
    public void interceptSwitchOffKeepsOfflineOff() throws Exception {
        assertEquals(true, call("setupInterceptWebView", 0));
        assertEquals(true, call("offlineInit", config()));
        // Nothing to poll for, so the test waits a fixed 500 ms. A request count of 0 shows that
        // no download was started.
        Thread.sleep(500);
        assertEquals(false, call("getOfflineReadyStatus", null));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failedDownloadReportsAndStaysNotReady() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals(true, call("setupInterceptWebView", 1));
        assertEquals(true, call("offlineInit", config()));
        long deadline = System.currentTimeMillis() + 60_000;
        // Waits up to 60 s for the failure event, calling host.idle on each poll.
        while (!out.toString("UTF-8").contains("bk_app_offline_download_failed_sys") && System.currentTimeMillis() < deadline) {
            host.idle();
            Thread.sleep(50);
        }
        assertTrue(out.toString("UTF-8").contains("bk_app_offline_download_failed_sys"));
        assertEquals(false, call("getOfflineReadyStatus", null));
    }

    @Test
    public void openCollectReportsMatchingRequests() throws Exception {
        // Arguments are {"data":["/collect/api"]}; the URL with /collect/api is reported and the
        // one with /other is not.
        JSONObject arguments = new JSONObject().put("data", new JSONArray().put("/collect/api"));
        assertEquals(true, call("openCollect", Host.toJava(arguments)));
        web("{\"setup\":true,\"request\":\"https://api.example.com/collect/api?id=1\"}");
        assertTrue(out.toString("UTF-8").contains("\"method\":\"onInterceptUrl\""));
        // The URL shows up with its slashes escaped as \/ by the JSON output.
        assertTrue(out.toString("UTF-8").contains("collect\\/api?id=1"));
        web("{\"request\":\"https://api.example.com/other\"}");
        // web() clears the output first, so this checks only what the second request printed.
        assertFalse(out.toString("UTF-8").contains("onInterceptUrl"));
    }

    @Test
    public void pageStartInjectsAccountAllAndChainScripts() throws Exception {
        // State 0 is the mode where chain scripts are injected at page start;
        // syncInjectStateSkipsChainScriptsAtPageStart shows that state 1 skips them.
        assertEquals(true, call("setSyncInjectCoreJSState", 0));
        web("{\"setup\":true}");
        for (String name : new String[] {"injectJS4All", "injectJS4TRX", "injectJS4VS"}) {
            assertTrue(web("{\"run\":\"" + name + "\"}").getJSONArray("evaluated").getString(0).contains("Stand-in"));
        }
        // A raw script passed to run is evaluated unchanged. On the next page load it is replayed
        // first.
        assertEquals("window.__melteviaAccount=1", web("{\"run\":\"window.__melteviaAccount=1\"}").getJSONArray("evaluated").getString(0));

        // The bgw-chains header trx picks the TRX chain script. Three scripts are expected in this
        // order: account, injectJS4All, then the trx one.
        JSONArray evaluated = web("{\"load\":\"https://dapp.example.com/a\",\"headers\":{\"bgw-chains\":\"trx\"}}").getJSONArray("evaluated");
        assertEquals(3, evaluated.length());
        assertEquals("window.__melteviaAccount=1", evaluated.getString(0));
        assertTrue(evaluated.getString(1).contains("window.bk_js_injectJS4All=true"));
        assertTrue(evaluated.getString(2).contains("*/\nwindow.bk_stub_trx"));
        assertTrue(out.toString("UTF-8").contains("\"method\":\"onInjectJS\""));
    }

    @Test
    public void wrappingClientInjectsAccountAndChainScriptsAndPassesRequestsOn() throws Exception {
        JSONObject arguments = new JSONObject().put("data", new JSONArray().put("/collect/api"));
        assertEquals(true, call("openCollect", Host.toJava(arguments)));
        assertEquals(true, call("setSyncInjectCoreJSState", 1));
        assertEquals(true, call("syncWalletAccount", "window.__melteviaAccount=5"));
        // Sets the chain on the pool directly instead of through a bgw-chains header.
        WebViewPools.getInstance().setCurrentChain("starknet");
        // No document-start scripts here, so setup wraps the plug-in's client.
        JSONArray evaluated = web("{\"setup\":true,\"load\":\"https://dapp.example.com/s\"}").getJSONArray("evaluated");
        StringBuilder scripts = new StringBuilder();
        for (int i = 0; i < evaluated.length(); i++) {
            scripts.append(evaluated.getString(i)).append('\n');
        }
        // The account script passed to syncWalletAccount is evaluated behind the marker
        // window.bk_js_account=true.
        assertTrue(scripts.toString(), scripts.indexOf("window.bk_js_account=true;\nwindow.__melteviaAccount=5") >= 0);
        assertTrue(scripts.toString(), scripts.indexOf("*/\nwindow.bk_stub_starknet") >= 0);
        assertFalse(scripts.toString(), scripts.indexOf("bk_stub_trx") >= 0);
        // Collection still reports through the wrapping client, so requests reach the plug-in's
        // own client.
        web("{\"request\":\"https://api.example.com/collect/api?id=2\"}");
        assertTrue(out.toString("UTF-8").contains("\"method\":\"onInterceptUrl\""));
    }

    @Test
    public void syncInjectStateSkipsChainScriptsAtPageStart() throws Exception {
        web("{\"setup\":true,\"run\":\"injectJS4TRX\"}");
        web("{\"run\":\"window.__melteviaAccount=2\"}");
        assertEquals(true, call("setSyncInjectCoreJSState", 1));
        // The new account script is synced after the state switch. Even so, the page load below is
        // expected to replay the account=2 script first and no trx script.
        assertEquals(true, call("syncWalletAccount", "window.__melteviaAccount=3"));
        JSONArray evaluated = web("{\"load\":\"https://dapp.example.com/b\",\"headers\":{\"bgw-chains\":\"trx\"}}").getJSONArray("evaluated");
        assertFalse(evaluated.toString().contains("bk_stub_trx"));
        assertEquals("window.__melteviaAccount=2", evaluated.getString(0));
    }

    @Test
    public void chromeClientSendsConsoleAndCloseWindow() throws Exception {
        // One line sets up the view, sends a console message and closes the window. The chrome
        // client should forward both to Dart.
        web("{\"setup\":true,\"console\":\"hello\",\"close\":true}");
        String printed = out.toString("UTF-8");
        assertTrue(printed.contains("\"consoleLog\"") && printed.contains("\"hello\""));
        assertTrue(printed.contains("\"method\":\"onCloseWindow\""));
    }
}
