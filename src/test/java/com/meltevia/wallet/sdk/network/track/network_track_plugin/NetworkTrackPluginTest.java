/*
 * Robolectric tests that drive the network-track plug-in through a Host on one channel, calling
 * init, writeLogs, startReportTask, startCleanTask and queryProxyStatus. They then check what
 * reached a MockWebServer and read the logs table directly. Each test starts with an empty logs
 * table and a fresh server. The host prints into a byte buffer, which the tests search for method
 * names and event codes. Reports and cleanups finish after the call has returned, so the tests
 * poll with await, which waits on a row count or config value, or with awaitIdle, which waits for
 * SerialThreadPool's executor to go quiet.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.meltevia.host.Host;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.database.AppDatabase;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.thread.SerialThreadPool;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.AesUtils;
import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.GzipUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTrackPluginTest {
    private static final String CHANNEL = "network_track_plugin";
    /**
     * Gives the plug-in a token header up front; noHeadersAsksDartForHeadersAndSendsNothing leaves
     * it out to reach the path where headers are fetched from Dart.
     */
    private static final String HEADERS = ",\"headers\":{\"token\":\"t\"}";
    /**
     * Turns off both gzip and AES, so request bodies can be read back as plain JSON arrays.
     */
    private static final String PLAIN = ",\"compress_status\":0,\"encrypt_status\":0";

    /**
     * Collects everything the host prints, including channel calls to Dart and error event codes
     * such as bk_app_mark_reported_status_error_sys.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Host host;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host(new PrintStream(out, true));
        server = new MockWebServer();
        server.start();
        // The database comes from AppDatabase.getInstance rather than being built per test, so
        // rows could outlive a test; clearing the table keeps every count exact.
        db().execSQL("DELETE FROM logs");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void reportSendsGzipAesBatchThenRowsAreMarkedAndCleaned() throws Exception {
        // One queued response per expected request. The tests treat code "00000" as success, while
        // otherServerCodeLeavesRowsUnreported shows that 10001 leaves rows unreported.
        server.enqueue(new MockResponse().setBody("{\"code\":\"00000\"}"));
        call("init", "{\"report_url\":\"" + server.url("/report") + "\",\"encrypt_key\":\"k1\""
                + ",\"compress_status\":1,\"encrypt_status\":1" + HEADERS + "}");
        writeLogs("{\"data_type\":1,\"n\":1}", "{\"data_type\":2,\"n\":2}");
        assertEquals(2, count("is_reported = 0"));

        call("startReportTask", null);
        RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("t", request.getHeader("token"));
        // Undoes the wire format in reverse order: Base64 AES decryption with key k1, then gunzip.
        String batch = GzipUtils.decompress(AesUtils.decryptFromBase64(request.getBody().readUtf8(), "k1"));
        assertEquals(2, new JSONArray(batch).length());
        // Also checks that the integer n comes out as 1 and not 1.0, so numbers are not turned
        // into doubles on the way. The batch is the failure message.
        assertTrue(batch, batch.contains("\"n\":1") && !batch.contains("1.0"));

        // The count drops to zero only once rows have been marked reported and then cleaned. The
        // request count of 1 shows that nothing was sent twice.
        await(() -> count("1 = 1") == 0);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void reportSendsUnexpiredRowsInBatchesOfConfiguredSize() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"00000\"}"));
        server.enqueue(new MockResponse().setBody("{\"code\":\"00000\"}"));
        // report_count_one_time 1 splits the two fresh rows into two one-row requests. data_expire
        // 3 makes the ten-day-old row expired.
        call("init", config(PLAIN + HEADERS + ",\"report_count_one_time\":1,\"data_expire\":3"));
        insert("expired", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10), 0);
        writeLogs("{\"data_type\":1}", "{\"data_type\":2}");

        call("startReportTask", null);
        for (int i = 0; i < 2; i++) {
            String batch = server.takeRequest(20, TimeUnit.SECONDS).getBody().readUtf8();
            assertEquals(batch, 1, new JSONArray(batch).length());
            // insert always writes the content {"old":1}, so this proves the expired row is never
            // sent.
            assertFalse(batch.contains("old"));
        }
        await(() -> count("1 = 1") == 0);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void otherServerCodeLeavesRowsUnreported() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"10001\"}"));
        call("init", config(PLAIN + HEADERS));
        writeLogs("{\"data_type\":1}");

        call("startReportTask", null);
        assertNotNull(server.takeRequest(20, TimeUnit.SECONDS));
        // No row changes when the server refuses, so the test waits for the pool to settle
        // instead.
        awaitIdle();
        assertEquals(1, count("is_reported = 0"));
    }

    @Test
    public void failedMarkIsReportedAndEndsTheRunWithoutResending() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"00000\"}"));
        // The second response is there so that a resend would be answered and raise the request
        // count to 2.
        server.enqueue(new MockResponse().setBody("{\"code\":\"00000\"}"));
        call("init", config(PLAIN + HEADERS));
        writeLogs("{\"data_type\":1}");
        // Aborts every UPDATE on logs, so marking rows reported fails while inserts, selects and
        // deletes still work.
        db().execSQL("CREATE TRIGGER no_mark BEFORE UPDATE ON logs BEGIN SELECT RAISE(ABORT, 'no mark'); END");
        try {
            call("startReportTask", null);
            assertNotNull(server.takeRequest(20, TimeUnit.SECONDS));
            awaitIdle();
            assertTrue(out.toString().contains("bk_app_mark_reported_status_error_sys"));
            assertEquals(1, server.getRequestCount());
            assertEquals(1, count("is_reported = 0"));
        } finally {
            // Dropped in finally so later tests can update rows again.
            db().execSQL("DROP TRIGGER no_mark");
        }
    }

    @Test
    public void reportWithDataTypesSendsOnlyThoseTypes() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"code\":\"00000\"}"));
        call("init", config(PLAIN + HEADERS));
        writeLogs("{\"data_type\":1}", "{\"data_type\":2}");

        // The list [2] limits the run to data_type 2. The data_type 1 row must stay unreported.
        call("startReportTask", Arrays.asList(2));
        String batch = server.takeRequest(20, TimeUnit.SECONDS).getBody().readUtf8();
        assertEquals("[{\"data_type\":2}]", batch);
        await(() -> count("data_type = 2") == 0);
        assertEquals(1, count("data_type = 1 AND is_reported = 0"));
    }

    @Test
    public void encryptionWithoutKeyAsksDartAndSendsNothing() throws Exception {
        host.messenger.setDartReply("getNetworkTrackEncryptKey", "k2");
        // Encryption is on but no key is given, which makes the plug-in ask Dart for one.
        call("init", config(",\"encrypt_status\":1" + HEADERS));
        writeLogs("{\"data_type\":1}");

        call("startReportTask", null);
        // Waits for the Dart answer to be stored in the config. Even so, this run sends nothing
        // and logs the key error event.
        await(() -> "k2".equals(NetworkTrackManager.getInstance().getConfigModel().getEncryptKey()));
        awaitIdle();
        assertTrue(out.toString().contains("bk_app_get_encryption_key_error_sys"));
        assertEquals(0, server.getRequestCount());
        assertEquals(1, count("is_reported = 0"));
    }

    @Test
    public void noHeadersAsksDartForHeadersAndSendsNothing() throws Exception {
        host.messenger.setDartReply("httpHeaders", "{\"token\":\"t3\"}");
        call("init", config(PLAIN));
        writeLogs("{\"data_type\":1}");

        call("startReportTask", null);
        await(() -> NetworkTrackManager.getInstance().getConfigModel().getHeaders() != null);
        awaitIdle();
        assertTrue(out.toString().contains("\"method\":\"httpHeaders\""));
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("{\"code\":\"00000\"}"));
        // A second run, now with the headers from Dart, is expected to send them.
        call("startReportTask", null);
        assertEquals("t3", server.takeRequest(20, TimeUnit.SECONDS).getHeader("token"));
    }

    @Test
    public void cleanTaskDeletesReportedAndExpiredRows() throws Exception {
        // With data_expire 3, the ten-day-old row is expired. The reported row goes despite being
        // new, so only "fresh" remains.
        call("init", config(",\"data_expire\":3"));
        long now = System.currentTimeMillis();
        insert("reported", now, 1);
        insert("expired", now - TimeUnit.DAYS.toMillis(10), 0);
        insert("fresh", now, 0);

        call("startCleanTask", null);
        await(() -> count("1 = 1") == 1);
        assertEquals(1, count("id = 'fresh'"));
    }

    @Test
    public void queryProxyStatusFollowsProxyProperties() throws Exception {
        assertEquals(false, call("queryProxyStatus", null).get("value"));
        // System properties are shared by the whole JVM, hence the finally block that clears them
        // before other tests run.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "8888");
        try {
            assertEquals(true, call("queryProxyStatus", null).get("value"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private String config(String fields) {
        // fields must start with a comma because they are appended after report_url inside one
        // object.
        return "{\"report_url\":\"" + server.url("/report") + "\"" + fields + "}";
    }

    private org.json.JSONObject call(String method, Object arguments) throws Exception {
        // Asserting "success" here prints the whole reply when a call fails. The timeout is 20 s.
        org.json.JSONObject reply = host.call(CHANNEL, method, arguments, 20_000);
        assertEquals(reply.toString(), "success", reply.getString("reply"));
        return reply;
    }

    private void writeLogs(String... logs) throws Exception {
        // The plug-in receives one string holding a JSON array: writeLogs("{\"data_type\":1}")
        // sends "[{\"data_type\":1}]".
        call("writeLogs", new JSONArray(Arrays.asList(logs)).toString());
    }

    private SupportSQLiteDatabase db() {
        return AppDatabase.getInstance(host.activity).getOpenHelper().getWritableDatabase();
    }

    private void insert(String id, long createTime, int isReported) {
        // Bypasses the plug-in to set create_time and is_reported directly, for expiry and cleanup
        // cases.
        db().execSQL("INSERT INTO logs (id, create_time, data_type, content, is_reported) VALUES (?, ?, 1, '{\"old\":1}', ?)",
                new Object[] {id, createTime, isReported});
    }

    private int count(String where) {
        // where is spliced into the SQL as it stands, so callers pass whole expressions such as "1
        // = 1" to count every row.
        try (Cursor cursor = db().query("SELECT COUNT(*) FROM logs WHERE " + where)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        // Fails after 20 s. Each poll calls host.idle and then sleeps 20 ms.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            host.idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the serial pool has been empty for a few polls in a row. */
    private void awaitIdle() throws Exception {
        ThreadPoolExecutor serial = (ThreadPoolExecutor) SerialThreadPool.getThreadPoolExecutor();
        int quiet = 0;
        // At most 400 polls of 50 ms, about 20 s. It needs five quiet polls in a row, because a
        // task can be queued just after one quiet look. Any busy poll resets quiet to 0.
        for (int i = 0; i < 400 && quiet < 5; i++) {
            host.idle();
            quiet = serial.getActiveCount() == 0 && serial.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(50);
        }
        // quiet is below 5 only when the loop stopped at the 400-poll cap.
        assertFalse("serial pool still busy", quiet < 5);
    }
}
