/*
 * Robolectric tests for the app's Capacitor plugins, driven through BridgeHarness.call, which
 * posts a message to the androidBridge interface and waits for the matching fromNative script.
 * Each test builds a fresh MainActivity and checks one plugin: the channel read from a generated
 * APK, the sealed identity snapshot in SharedPreferences, orientation locking, PNG saving through
 * a MediaStore provider registered here, and startup reports that ShellSentry logs as JSON under
 * the ErrorReporter tag. call unwraps each answer so assertions read the data or the error object
 * the same way.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import app.diagnostics.ApkChannelReaderTest;

import com.getcapacitor.JSObject;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import testsupport.BridgeHarness;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeHarness.class)
public class ShellPluginsTest {
    /**
     * Base64 payload used for every save; its decoded bytes are what each saved file must contain.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR4nGNgAAIAAAUAAXpeqz8AAAAASUVORK5CYII=";

    /**
     * Arguments alternate key and value; keys must be Strings, and an odd count throws
     * ArrayIndexOutOfBoundsException at kv[i + 1].
     */
    static JSObject opts(Object... kv) {
        JSObject o = new JSObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * On success this returns the data object, which is null if the answer has none; on failure it
     * returns the error object, whose message field the tests read.
     */
    static JSONObject call(MainActivity a, String plugin, String method, JSObject options) throws Exception {
        JSONObject answer = BridgeHarness.call(a, plugin, method, options);
        return answer.getBoolean("success") ? answer.optJSONObject("data") : answer.getJSONObject("error");
    }

    @Test
    public void channelIsReadFromTheSigningBlock() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        // ApkChannelReaderTest builds an APK holding one id-value pair with "store_a" as its
        // value; pointing sourceDir at this file before start makes the plugin read it.
        Files.write(apk.toPath(), ApkChannelReaderTest.apk(0, new byte[0], ApkChannelReaderTest.pair(0x71777777, "store_a")));
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        MainActivity a = BridgeHarness.start().get();
        assertEquals("store_a", call(a, "ShellChannel", "getChannel", null).getString("channel"));
    }

    @Test
    public void identitySnapshotIsSealedAndCleared() throws Exception {
        MainActivity a = BridgeHarness.start().get();
        SharedPreferences prefs = a.getSharedPreferences("shell_identity", 0);
        // A non-string value and a missing items object are both rejected, and neither writes a
        // snapshot.
        assertEquals("value must be string", call(a, "ShellIdentity", "put", opts("items", opts("a", 1))).getString("message"));
        assertEquals("items required", call(a, "ShellIdentity", "put", null).getString("message"));
        assertFalse(prefs.contains("snapshot"));

        call(a, "ShellIdentity", "put", opts("items", opts("a", "1", "b", "x")));
        JSONObject snap = call(a, "ShellIdentity", "get", null).getJSONObject("snapshot");
        // Items come back in insertion order with their string values unchanged.
        assertEquals("{\"a\":\"1\",\"b\":\"x\"}", snap.getJSONObject("items").toString());
        // With Robolectric's clock paused, no time passes between put and this read, so savedAt
        // equals the current uptime exactly.
        assertEquals(SystemClock.uptimeMillis(), snap.getLong("savedAt"));
        byte[] sealed = Base64.decode(prefs.getString("snapshot", null), Base64.NO_WRAP);
        String raw = new String(sealed, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so this searches the raw sealed bytes for the
        // plaintext key and pair.
        assertFalse(raw.contains("items") || raw.contains("\"b\":\"x\""));

        // Flipping the low bit of the last byte corrupts the sealed value; get is then expected to
        // answer a null snapshot rather than an error.
        sealed[sealed.length - 1] ^= 1;
        prefs.edit().putString("snapshot", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        assertTrue(call(a, "ShellIdentity", "get", null).isNull("snapshot"));
        // clear must remove the stored key, after which get again answers null.
        call(a, "ShellIdentity", "clear", null);
        assertFalse(prefs.contains("snapshot"));
        assertTrue(call(a, "ShellIdentity", "get", null).isNull("snapshot"));
    }

    @Test
    public void orientationLatestLockWins() throws Exception {
        MainActivity a = BridgeHarness.start().get();
        call(a, "ShellOrientation", "lock", opts("orientation", "landscape"));
        call(a, "ShellOrientation", "lock", opts("orientation", "portrait"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // An unsupported name is rejected and leaves the earlier portrait lock in place.
        assertEquals("unsupported orientation", call(a, "ShellOrientation", "lock", opts("orientation", "upside")).getString("message"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }

    /** The host's MediaStore: rows in memory, each row's bytes in a stream given to Robolectric's resolver. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * rows and files are parallel lists: row id n maps to index n - 1 in both.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<ByteArrayOutputStream> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Copying the values keeps later changes made by the caller out of the stored row.
            rows.add(new ContentValues(values));
            files.add(new ByteArrayOutputStream());
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            // Registering the buffer with the shadow resolver makes writes through
            // openOutputStream on this row land in files.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(rows.size() - 1));
            return row;
        }
        @Override public int update(Uri uri, ContentValues values, String s, String[] args) {
            // Merges the new values into the row named by the URI's id; an id with no row throws
            // IndexOutOfBoundsException.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }
        @Override public int delete(Uri uri, String s, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Test
    public void gallerySavesPngIntoMediaStore() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the app's MediaStore inserts and updates
        // to this provider.
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        MainActivity a = BridgeHarness.start().get();
        assertTrue(call(a, "GallerySave", "save", opts("data", PNG, "filename", "shot.png")).getBoolean("saved"));
        // A data-URL prefix is accepted, and the display name below shows "/" becoming "_" and
        // ".png" being appended.
        assertTrue(call(a, "GallerySave", "save", opts("data", "data:image/png;base64," + PNG, "filename", "../shot")).getBoolean("saved"));
        for (int i = 0; i < 2; i++) {
            ContentValues row = store.rows.get(i);
            assertEquals("Pictures/ExampleApp", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
            // IS_PENDING must end at 0, whether it was set on insert or by a later update.
            assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
            assertArrayEquals(Base64.decode(PNG, 0), store.files.get(i).toByteArray());
        }
        assertEquals("shot.png", store.rows.get(0).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(".._shot.png", store.rows.get(1).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void galleryRejectsWhatIsNotAPng() throws Exception {
        FakeMediaStore store = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        MainActivity a = BridgeHarness.start().get();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 0x10, 'J', 'F', 'I', 'F'};
        byte[] png = Base64.decode(PNG, 0);
        for (String data : new String[] {"", "   ", Base64.encodeToString("not a png".getBytes(), 0),
                Base64.encodeToString(jpeg, 0), Base64.encodeToString(java.util.Arrays.copyOf(png, 7), 0), "@@@@"}) {
            // Passing data as the assertion message names the input that failed.
            assertEquals(data, "invalid image", call(a, "GallerySave", "save", opts("data", data)).getString("message"));
        }
        // No rejected input may reach the provider.
        assertTrue(store.rows.isEmpty());
        // Case-insensitive prefix; whitespace inside the base64 is dropped.
        String wrapped = "DATA:IMAGE/PNG;base64," + PNG.substring(0, 20) + "\n " + PNG.substring(20);
        assertTrue(call(a, "GallerySave", "save", opts("data", wrapped)).getBoolean("saved"));
    }

    static JSONObject report(MainActivity a, JSObject options) throws Exception {
        assertTrue(BridgeHarness.call(a, "ShellSentry", "report", options).getBoolean("success"));
        // Runs the main looper so queued work, including the log write, completes before reading.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ErrorReporter");
        // Logs build up within a test, so the newest line under ErrorReporter is this call's
        // report.
        return new JSONObject(logs.get(logs.size() - 1).msg);
    }

    @Test
    public void startupReportGoesToTheLog() throws Exception {
        MainActivity a = BridgeHarness.start().get();
        assertTrue(ShadowLog.getLogsForTag("ShellSentry").stream().anyMatch(l -> l.msg.contains("未配置 DSN")));
        // 300 'd' characters, so the check on detail below shows it cut to 240.
        String detail = new String(new char[300]).replace('\0', 'd');
        JSONObject line = report(a, opts("step", "startup.resources.incomplete", "errorClass", "ChunkLoadError",
                "urlHost", "https://cdn.example.com:8443/a?b", "progress", " 42 ", "reloadCount", "2", "detail", detail));
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("ErrorReporter").get(0).type);
        assertEquals("warning", line.getString("level"));
        assertEquals("ChunkLoadError", line.getString("errorClass"));
        // The scheme, path and query are dropped from urlHost, and host and port are kept.
        assertEquals("cdn.example.com:8443", line.getString("host"));
        // The spaces around " 42 " are trimmed before parsing.
        assertEquals(42, line.getInt("progress"));
        assertEquals(240, line.getString("detail").length());
        JSONObject extras = line.getJSONObject("extras");
        // A reloadCount of 2 yields reloadTapped 1, with no recovery and the bundled source.
        assertEquals("2/1/0/bundled/" + Build.BRAND, extras.getString("reloadCount") + "/" + extras.getString("reloadTapped")
                + "/" + extras.getString("reloadRecovered") + "/" + extras.getString("activeSource") + "/" + extras.getString("deviceBrand"));
        assertTrue(extras.has("webview"));

        line = report(a, opts("step", "startup.reload.recovered"));
        assertEquals("info", line.getString("level"));
        // The recovered step logs at info level and sets reloadRecovered to 1.
        assertEquals("1", line.getJSONObject("extras").getString("reloadRecovered"));

        // A step outside the startup set is rejected with an error message.
        assertEquals("无效的启动上报", call(a, "ShellSentry", "report", opts("step", "other")).getString("message"));
        assertFalse(BridgeHarness.call(a, "ShellSentry", "testResult", null).getBoolean("success"));
        assertFalse(BridgeHarness.call(a, "ShellSentry", "crashTest", null).getBoolean("success"));
    }

    @Test
    public void reportFieldsAreSanitised() throws Exception {
        MainActivity a = BridgeHarness.start().get();
        JSONObject line = report(a, opts("step", " startup.reload ", "errorClass", "Chunk Load", "urlHost", "cdn.example.com/x",
                "progress", "101", "reloadCount", "100"));
        // The step is trimmed, an errorClass containing a space becomes unknown, and a host
        // without a scheme is left empty.
        assertEquals("startup.reload/info/unknown/", line.getString("name") + "/" + line.getString("level") + "/"
                + line.getString("errorClass") + "/" + line.getString("host"));
        // A progress of 101 is out of range and is dropped rather than clamped.
        assertFalse(line.has("progress"));
        JSONObject extras = line.getJSONObject("extras");
        // A reloadCount of 100 drops all three reload extras.
        assertFalse(extras.has("reloadCount") || extras.has("reloadTapped") || extras.has("reloadRecovered"));

        line = report(a, opts("step", "startup.resources.incomplete", "errorClass", "a".repeat(33),
                "urlHost", "ftp://cdn.example.com", "reloadCount", "0"));
        // 33 characters is too long for errorClass, and an ftp scheme empties the host.
        assertEquals("unknown/", line.getString("errorClass") + "/" + line.getString("host"));
        extras = line.getJSONObject("extras");
        assertEquals("0", extras.getString("reloadTapped"));
        // A reloadCount of 0 still reports reloadTapped 0, and reloadRecovered stays absent for
        // this step.
        assertFalse(extras.has("reloadRecovered"));
    }
}
