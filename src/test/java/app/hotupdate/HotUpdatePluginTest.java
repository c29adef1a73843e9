/*
 * Drives the HotUpdate plugin through the bridge against a signed update served over local HTTPS.
 * setUp makes a throwaway certificate and points the default HTTPS socket factory at a context
 * that trusts only it. It starts a server that answers paths ending in .zip with the package and
 * every other path with the manifest, starts the activity, and publishes a release one major
 * version above the bundled one. The tests call plugin methods by name through call and data, and
 * steer playback through the static Page.playing flag that the WebView shadow reports to the page
 * probe. tearDown stops the server and restores the earlier socket factory.
 */
package app.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import testsupport.BridgeHarness;

/**
 * J10 and J11 through the bridge, against a signed update served over HTTPS on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HotUpdatePluginTest.Page.class)
// JSSE cannot start its EC groups with Conscrypt as the first provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HotUpdatePluginTest {
    /** The page's side of the playback probe: it answers "busy" while playing, else "idle". */
    @Implements(WebView.class)
    public static class Page extends BridgeHarness {
        /**
         * Static so the shadow and the test share it, and volatile because the test thread writes
         * it while evaluateJavascript may read it elsewhere; setUp clears it because statics
         * outlive each test.
         */
        static volatile boolean playing;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Every script still reaches the harness first; only a script naming the playback flag
            // gets the extra answer below.
            super.evaluateJavascript(script, callback);
            if (callback != null && script.contains("__hgPlaybackActive")) {
                // JSON-encoded, as evaluateJavascript hands back results, so the page answers the
                // string busy or idle with its quotes.
                String value = playing ? "\"busy\"" : "\"idle\"";
                // Posted to the main looper instead of called inline, so the answer arrives later,
                // as a WebView result would, and only when that looper runs.
                new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
            }
        }
    }

    private HttpsServer server;
    private SSLSocketFactory previousFactory;
    /**
     * Both start empty and are replaced as whole arrays by publish; volatile so the server thread
     * sees the newest ones.
     */
    private volatile byte[] manifest = new byte[0];
    private volatile byte[] zip = new byte[0];
    /** Runs on the server's thread before the package is served. */
    private volatile Runnable beforeZip;
    private MainActivity activity;
    /**
     * The release published in setUp, which the tests expect back in status and state answers.
     */
    private String version;

    @Before
    public void setUp() throws Exception {
        // A page left playing by an earlier test would make this one defer.
        Page.playing = false;
        // A self-signed certificate for 127.0.0.1, trusted by the default HTTPS factory.
        File store = File.createTempFile("tls", ".p12");
        // createTempFile leaves an empty file, and keytool rejects an existing but empty keystore
        // file, so only the unique name is kept.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "s", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret",
                "-keypass", "secret").redirectErrorStream(true).start();
        // Drains the merged output before waiting, so keytool cannot stall on a full pipe; exit
        // code 0 is then required.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        // The keys are loaded into memory by now, so the file is no longer needed.
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "secret".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(kmf.getKeyManagers(), null, null);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // An empty in-memory store that ends up holding only the server certificate, so the client
        // trusts that certificate and nothing else.
        trust.load(null, null);
        trust.setCertificateEntry("s", keys.getCertificate("s"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, tmf.getTrustManagers(), null);
        // The default factory is process-wide, so every later HttpsURLConnection in this JVM uses
        // the test trust until tearDown puts this one back.
        previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        // Port 0 takes a free port; the tests build their URLs from server.getAddress().
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", exchange -> {
            // Read once into a local, so a hook that clears beforeZip while it runs does not
            // change which hook this request uses.
            Runnable hold = beforeZip;
            if (hold != null && exchange.getRequestURI().getPath().endsWith(".zip")) hold.run();
            // Any path not ending in .zip, such as /manifest.json, gets the manifest.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".zip") ? zip : manifest;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        // The route lookup at load asks no DNS host off this machine.
        DnsRouteResolver.defaultDnsHosts = java.util.Collections.emptyList();
        activity = BridgeHarness.start().get();
        String bundled = data(call("getState", "{}")).getString("bundledVersion");
        assertTrue(bundled, VersionComparator.pattern.matcher(bundled).matches());
        // Bumps the major part and zeroes the rest, e.g. bundled 3.4.5 gives 4.0.0, so the served
        // release is ahead of the bundled one.
        version = (Integer.parseInt(bundled.split("\\.")[0]) + 1) + ".0.0";
        publish(version);
    }

    @After
    public void tearDown() {
        // Delay 0 stops at once without waiting for open exchanges.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
    }

    /** J10: set the URL, check with deferApply, wait while playing, apply when idle, reset. */
    @Test
    public void checkStagesThenAppliesWhenIdle() throws Exception {
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/manifest.json";
        // The same address over plain http must be refused before the https form is accepted.
        assertFalse(call("setManifestUrl", "{\"url\":\"" + url.replace("https:", "http:") + "\"}")
                .getBoolean("success"));
        assertTrue(call("setManifestUrl", "{\"url\":\"" + url + "\"}").getBoolean("success"));

        // deferApply stages the release: the call answers READY, and state shows it installed and
        // pending while the bundled app stays active.
        JSONObject ready = data(call("check", "{\"deferApply\":true}"));
        assertEquals("READY", ready.getString("status"));
        assertEquals(version, ready.getString("version"));
        JSONObject state = data(call("getState", "{}"));
        assertEquals(version, state.getString("installedVersion"));
        assertEquals("key-id", state.getString("installedKeyId"));
        assertTrue(state.getBoolean("pendingApply"));
        assertTrue(state.getString("lastResult"), state.getString("lastResult").contains(version));
        assertEquals(url, state.getString("manifestUrl"));
        assertEquals("bundled", state.getString("activeSource"));

        Page.playing = true;
        // The page probe and the plugin flag are switched together, so both report playback as on.
        call("setPlaybackActive", "{\"active\":true}");
        assertEquals("PENDING", data(call("applyPending", "{}")).getString("status"));
        // While PENDING, the bridge keeps its bundled base path.
        assertEquals("public", activity.getBridge().getServerBasePath());

        Page.playing = false;
        call("setPlaybackActive", "{\"active\":false}");
        assertEquals("UPDATED", data(call("applyPending", "{}")).getString("status"));
        // Once idle, the bridge serves from the release directory, whose path ends in
        // /releases/<version>.
        assertTrue(activity.getBridge().getServerBasePath().endsWith("/releases/" + version));
        state = data(call("getState", "{}"));
        assertEquals("hot-update", state.getString("activeSource"));
        assertFalse(state.getBoolean("pendingApply"));

        // The served version is already installed, so a second check finds nothing newer.
        assertEquals("UP_TO_DATE", data(call("check", "{}")).getString("status"));

        call("reset", "{}");
        state = data(call("getState", "{}"));
        assertFalse(state.has("installedVersion"));
        assertEquals("bundled", state.getString("activeSource"));
        assertFalse(state.getBoolean("pendingApply"));
    }

    /** J10: a check queued behind one that playback then defers is answered DEFERRED as well. */
    @Test
    public void queuedCheckGetsDeferredStatus() throws Exception {
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/manifest.json";
        call("setManifestUrl", "{\"url\":\"" + url + "\"}");
        // A one-slot array lets the hook on the server thread hand back what send returned, which
        // await later takes.
        String[] queued = new String[1];
        // While the package is on its way, a second check queues and playback starts.
        beforeZip = () -> {
            // Cleared first, so the hook runs only for the first package request.
            beforeZip = null;
            try {
                // Sent but not awaited, so this check is left waiting behind the one now
                // downloading.
                queued[0] = BridgeHarness.send(activity, "HotUpdate", "check", new JSObject());
                // Awaited, so playback is on before the package is served and the first check
                // finishes.
                BridgeHarness.await(BridgeHarness.send(activity, "HotUpdate", "setPlaybackActive",
                        new JSObject("{\"active\":true}")));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so failures are wrapped and thrown on
                // the server thread.
                throw new IllegalStateException(e);
            }
        };
        assertEquals("DEFERRED", data(call("check", "{}")).getString("status"));
        // The queued check, awaited only now, gets the same DEFERRED answer.
        assertEquals("DEFERRED", data(BridgeHarness.await(queued[0])).getString("status"));
    }

    /** J11: two failed starts of the served release fall back to the bundled app and reject it. */
    @Test
    public void failedStartsFallBackAndRejectTheRelease() throws Exception {
        String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/manifest.json";
        call("setManifestUrl", "{\"url\":\"" + url + "\"}");
        // Without deferApply an idle page switches at once.
        assertEquals("UPDATED", data(call("check", "{}")).getString("status"));

        // One failed start raises the count to 1 but does not yet make fallback due.
        JSONObject first = data(call("startupResult", "{\"ok\":false,\"errorClass\":\"TypeError\"}"));
        assertEquals(1, first.getInt("failures"));
        assertFalse(first.getBoolean("fallbackDue"));
        JSONObject second = data(call("startupResult", "{\"ok\":false,\"errorClass\":\"TypeError\"}"));
        assertEquals(2, second.getInt("failures"));
        assertTrue(second.getBoolean("fallbackDue"));

        // Recovery puts the bridge back on the bundled base path.
        assertEquals("bundled", data(call("recoverStartup", "{\"errorClass\":\"TypeError\"}")).getString("action"));
        assertEquals("public", activity.getBridge().getServerBasePath());
        JSONObject state = data(call("getState", "{}"));
        // rejectedVersion may appear only after recoverStartup has answered, so state is polled
        // every 20 ms for up to 10 s before the assertions.
        long deadline = System.currentTimeMillis() + 10000;
        while (!state.has("rejectedVersion") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            state = data(call("getState", "{}"));
        }
        assertEquals(version, state.getString("rejectedVersion"));
        assertFalse(state.has("installedVersion"));

        // The rejected release is not taken again.
        assertEquals("UP_TO_DATE", data(call("check", "{}")).getString("status"));
        // The server still offers the same release, yet nothing is installed again.
        assertFalse(data(call("getState", "{}")).has("installedVersion"));
    }

    /**
     * Calls a HotUpdate plugin method with options given as JSON text and returns the raw answer,
     * success flag included.
     */
    private JSONObject call(String method, String options) throws Exception {
        return BridgeHarness.call(activity, "HotUpdate", method, new JSObject(options));
    }

    /**
     * Fails with the whole answer as the message unless success is true, then returns its data
     * object.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /** Serves a zip holding index.html and its manifest, signed with the test key. */
    private void publish(String release) throws Exception {
        // The package holds one index.html whose title names the release, e.g.
        // <title>4.0.0</title>.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(("<title>" + release + "</title>").getBytes(StandardCharsets.UTF_8));
        }
        // Set before the manifest, because the size and sha256 fields are computed from these
        // exact bytes.
        zip = bytes.toByteArray();
        // The payload stays a string, so the bytes signed are exactly the text embedded in the
        // manifest.
        String payload = new JSONObject().put("format", 1).put("client", "web")
                .put("appId", "com.example.shell").put("version", release).put("url", "pkg.zip")
                .put("size", zip.length)
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip)))
                .toString();
        StringBuilder pkcs8 = new StringBuilder();
        try (InputStream in = getClass().getResourceAsStream("/test-signing-key.txt")) {
            // Lines starting with # are skipped; the rest are trimmed and joined into one Base64
            // PKCS#8 private key.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (!line.startsWith("#")) pkcs8.append(line.trim());
            }
        }
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pkcs8.toString()))));
        // The signed message is the fixed prefix line, a newline, then the payload string byte for
        // byte.
        signer.update(("anfangtv-web-update-v1\n" + payload).getBytes(StandardCharsets.UTF_8));
        // keyId is the value getState later reports as installedKeyId; the signature is
        // hex-encoded.
        JSONObject signature = new JSONObject().put("keyId", "key-id").put("alg", "Ed25519")
                .put("sig", HexFormat.of().formatHex(signer.sign()));
        // The manifest carries the payload as a string next to a one-entry signatures array.
        manifest = new JSONObject().put("payload", payload)
                .put("signatures", new org.json.JSONArray().put(signature)).toString()
                .getBytes(StandardCharsets.UTF_8);
    }
}
