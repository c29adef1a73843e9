package app.hotupdate;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.base.SentryProxy;
import app.routing.RouteResult;
import util.FeatureFlags;

/**
 * Finds the API hosts: one TXT lookup asked of every DNS host at once, then each named host's
 * signed endpoint check. The verified hosts are kept in memory and in the cache file, which
 * answers when a later lookup fails.
 */
public final class DnsRouteResolver {
    /** The TXT name that lists the API hosts. */
    public static final String TXT_NAME = "_api.primary.example";
    /**
     * DNS hosts ("address" or "address:port") that new resolvers ask, from the setting
     * hotupdate.dnsHosts (comma-separated); none unless set, and a test points it at a responder on
     * this machine.
     */
    public static volatile List<String> defaultDnsHosts =
            hostList(System.getProperty("hotupdate.dnsHosts", ""));

    /** The last result, and the resolver whose dnsHosts the TXT lookup asks. */
    public final StateCache stateCache = new StateCache(this);
    public final ArrayList<String> dnsHosts = new ArrayList<>(defaultDnsHosts);
    /** Fetches the endpoint checks; also guards stateCache. */
    public final SentryProxy lock = new SentryProxy(0);
    /** Ed25519 public key that signs endpoint-check answers. */
    public final byte[] publicKeyBytes =
            FeatureFlags.decodeHex("9550e7483a34607ee170cf31ab9d7e04bcc547b475fb366633769070f7de2813");
    public final File cacheFile;

    public DnsRouteResolver(File cacheFile) {
        this.cacheFile = cacheFile;
    }

    private static List<String> hostList(String text) {
        List<String> hosts = new ArrayList<>();
        for (String host : text.split(",")) {
            if (!host.trim().isEmpty()) hosts.add(host.trim());
        }
        return hosts;
    }

    public static final class StateCache {
        public final DnsRouteResolver resolver;
        /** Null until the first lookup ends. */
        public RouteResult result;

        StateCache(DnsRouteResolver resolver) {
            this.resolver = resolver;
        }
    }

    /** 32 random hex characters, so a nonce never holds '\n' nor needs URL escaping. */
    public String newNonce() {
        byte[] bytes = new byte[16];
        DnsUtils.random.nextBytes(bytes);
        StringBuilder nonce = new StringBuilder();
        for (byte b : bytes) nonce.append(String.format("%02x", b & 0xff));
        return nonce.toString();
    }

    /** The last result; the first call looks the hosts up. */
    public RouteResult getCachedResult() {
        synchronized (lock) {
            if (stateCache.result != null) return stateCache.result;
        }
        return getOrDrawRoute();
    }

    /**
     * Looks the hosts up afresh ("txt") and keeps them in the cache file. When that fails, the
     * cached hosts answer ("cache"), or none ("none"); both carry the lookup's error.
     */
    public RouteResult getOrDrawRoute() {
        RouteResult result;
        try {
            List<String> hosts = verifiedHosts();
            writeCache(hosts);
            result = new RouteResult("txt", null, hosts);
        } catch (Exception error) {
            String message = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
            List<String> cached = readCache();
            result = new RouteResult(cached.isEmpty() ? "none" : "cache", message, cached);
        }
        synchronized (lock) {
            stateCache.result = result;
        }
        return result;
    }

    /** The TXT answer's hosts whose signed endpoint check passes, in the answer's order. */
    private List<String> verifiedHosts() throws Exception {
        List<String> names = (List<String>) new EndpointProbe(this, TXT_NAME, 0).call();
        if (names.isEmpty()) throw new IOException("TXT 记录中没有可用线路");
        List<Callable<Object>> checks = new ArrayList<>();
        for (String name : names) checks.add(new EndpointProbe(this, "https://" + name, 1));
        List<String> hosts = new ArrayList<>();
        ExecutorService executor = Executors.newFixedThreadPool(checks.size());
        try {
            List<Future<Object>> answers = executor.invokeAll(checks);
            for (int i = 0; i < names.size(); i++) {
                try {
                    if (Boolean.TRUE.equals(answers.get(i).get())) hosts.add(names.get(i));
                } catch (ExecutionException failed) {
                    // A check that throws leaves its host out.
                }
            }
        } finally {
            executor.shutdownNow();
        }
        if (hosts.isEmpty()) throw new IOException("没有线路通过签名校验");
        return hosts;
    }

    private void writeCache(List<String> hosts) {
        try {
            cacheFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                out.write(new JSONObject().put("hosts", new JSONArray(hosts)).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException ignored) {
            // The fresh answer stands even when it cannot be kept.
        }
    }

    /** The cached hosts; a missing or unreadable file gives none. */
    private List<String> readCache() {
        List<String> hosts = new ArrayList<>();
        try {
            byte[] bytes = new byte[(int) cacheFile.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(cacheFile))) {
                in.readFully(bytes);
            }
            JSONArray array = new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("hosts");
            for (int i = 0; i < array.length(); i++) hosts.add(array.getString(i));
        } catch (IOException | JSONException ignored) {
            // Left empty.
        }
        return hosts;
    }
}
