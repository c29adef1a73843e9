/*
 * Callable whose mode picks one of two jobs. Mode 0 runs one HotUpdateTask per configured DNS host
 * and returns the result of the first to complete without throwing. Any other mode fetches the
 * endpoint-check URL with a fresh nonce from client. It returns Boolean true only when the reply's
 * data names the expected service, origin and nonce and its signature verifies with
 * Ed25519Verifier against client.publicKeyBytes.
 */
package app.hotupdate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

import app.base.SentryProxy;
import util.FeatureFlags;

public final class EndpointProbe implements Callable {
    public final DnsRouteResolver client;
    public final String origin;
    public final int mode;

    public EndpointProbe(DnsRouteResolver client, String origin, int mode) {
        this.mode = mode;
        this.client = client;
        this.origin = origin;
    }

    @Override
    public final Object call() throws IOException, InterruptedException, ExecutionException, TimeoutException {
        switch (mode) {
            case 0:
                ArrayList<String> hosts = client.stateCache.resolver.dnsHosts;
                // newFixedThreadPool refuses a size of zero, so an empty host list is reported
                // here as an IOException instead.
                if (hosts.isEmpty()) throw new IOException("没有配置 DNS 服务器");
                ExecutorService executor = Executors.newFixedThreadPool(hosts.size());
                try {
                    ArrayList probes = new ArrayList();
                    for (String host : hosts) {
                        probes.add(new HotUpdateTask(origin, 0, host));
                    }
                    // invokeAny returns the first task that completes normally; it throws
                    // TimeoutException if none does within 1200 ms, and ExecutionException if all
                    // fail.
                    return executor.invokeAny(probes, 1200, TimeUnit.MILLISECONDS);
                } finally {
                    // shutdownNow interrupts the tasks still running once a winner or an error is
                    // known.
                    executor.shutdownNow();
                }
            default:
                String checkUrl = origin + "/public/v1/endpoint-check?nonce=";
                String nonce = client.newNonce();
                String checkResponse;
                try {
                    // The nonce is put in front of the body, separated by a newline, so the code
                    // below checks whichever nonce actually went out, first or retry.
                    checkResponse = nonce + "\n" + SentryProxy.fetchText(checkUrl + nonce);
                } catch (IOException error) {
                    // 仅在连接类失败时换一个 nonce 重试一次。
                    String simpleName = error.getClass().getSimpleName();
                    // Matched by class name, for example UnknownHostException, ConnectException,
                    // SocketTimeoutException or NoRouteToHostException; if the retry also fails,
                    // its exception propagates.
                    if (simpleName.contains("UnknownHost") || simpleName.contains("Connect") || simpleName.contains("SocketTimeout") || simpleName.contains("NoRoute")) {
                        String retryNonce = client.newNonce();
                        checkResponse = retryNonce + "\n" + SentryProxy.fetchText(checkUrl + retryNonce);
                    } else {
                        throw error;
                    }
                }
                int newline = checkResponse.indexOf('\n');
                String sentNonce = checkResponse.substring(0, newline);
                String json = checkResponse.substring(newline + 1);
                byte[] publicKey = client.publicKeyBytes;
                boolean verified;
                try {
                    JSONObject data = new JSONObject(json).getJSONObject("data");
                    // optString with a null default makes a missing field compare unequal, so the
                    // signature is checked only for a reply that echoes this origin and nonce.
                    if ("huangguo-api-endpoint-v1".equals(data.optString("service", null)) && origin.equals(data.optString("origin", null)) && sentNonce.equals(data.optString("nonce", null))) {
                        byte[] signature = FeatureFlags.decodeBase64(data.getString("signature"));
                        // The signed text is the service tag, the origin and the nonce joined by
                        // newlines, with no trailing newline.
                        StringBuilder stringBuilder = new StringBuilder("huangguo-api-endpoint-v1\n");
                        stringBuilder.append(origin);
                        stringBuilder.append('\n');
                        stringBuilder.append(sentNonce);
                        verified = Ed25519Verifier.verifySignature(publicKey, stringBuilder.toString().getBytes(StandardCharsets.UTF_8), signature);
                    } else {
                        verified = false;
                    }
                } catch (Exception jsonError) {
                    verified = false;
                }
                return Boolean.valueOf(verified);
        }
    }
}
