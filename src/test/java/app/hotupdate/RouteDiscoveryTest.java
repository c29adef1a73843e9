/*
 * Tests route discovery: reading host names from DNS TXT answers, proving each host with a signed
 * nonce check, and keeping proven hosts in a cache file. ENDPOINT_CHECK is the fake endpoint
 * behind the Loopback proxy. Each host's first label picks one way for its answer to be wrong, and
 * good.test answers correctly. One test runs the full path through the plugin's apiTxt, one feeds
 * hand-built DNS messages to the TXT parser, and one probes each faulty host directly.
 */
package app.hotupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;

import app.routing.RouteResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.BridgeHarness;

@RunWith(RobolectricTestRunner.class)
public class RouteDiscoveryTest {
    /**
     * The service name that the endpoint both signs and returns.
     */
    private static final String SERVICE = "huangguo-api-endpoint-v1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Signs "service\norigin\nnonce" for the asking host; its first label picks one fault. */
    private static final HttpHandler ENDPOINT_CHECK = exchange -> {
        String host = exchange.getRequestHeaders().getFirst("Host");
        // The first label of the Host header, e.g. bad from bad.test, names the fault; good
        // matches none.
        String fault = host.substring(0, host.indexOf('.'));
        String origin = "https://" + host;
        // The query must begin with nonce=; what follows is echoed and signed.
        String nonce = exchange.getRequestURI().getQuery().substring("nonce=".length());
        try {
            // bad signs with an extra x, so its signature does not match the returned fields.
            String signature = Loopback.sign(SERVICE + "\n" + origin + "\n" + nonce + ("bad".equals(fault) ? "x" : ""));
            // service, origin and nonce each change only their own field, while the signature
            // still covers the true values.
            JSONObject data = new JSONObject().put("service", "service".equals(fault) ? "other" : SERVICE)
                    .put("origin", "origin".equals(fault) ? "https://good.test" : origin)
                    .put("nonce", "nonce".equals(fault) ? nonce + "0" : nonce).put("signature", signature);
            Loopback.respond(exchange, 200, "application/json", new JSONObject().put("data", data).toString());
        } catch (Exception e) {
            // HttpHandler may throw only IOException, so other failures are wrapped.
            throw new IOException(e);
        }
    };

    @Test
    public void apiTxtAnswersTheSignedHostThenTheCacheThenNone() throws Exception {
        File cache = new File(RuntimeEnvironment.getApplication().getFilesDir(), "hot-update/endpoints.json");
        // The plugin's static resolver is cleared so this test's DNS setting is used.
        Field shared = HotUpdatePlugin.class.getDeclaredField("processRouteResolver");
        shared.setAccessible(true);
        shared.set(null, null);
        // Saved and restored in finally, because the field is static and other tests set it too.
        List<String> dnsHosts = DnsRouteResolver.defaultDnsHosts;
        try (Loopback net = new Loopback(tmp.getRoot(), ENDPOINT_CHECK, "good.test", "bad.test")) {
            // Every query is answered with one TXT record listing both hosts.
            DatagramSocket dns = net.dns("good.test,bad.test");
            DnsRouteResolver.defaultDnsHosts = Collections.singletonList("127.0.0.1:" + dns.getLocalPort());
            JSONObject answer = BridgeHarness.call(BridgeHarness.start().get(), "HotUpdate", "apiTxt", null).getJSONObject("data");
            // Only good.test survives; bad.test fails the signature check.
            assertEquals("{\"source\":\"txt\",\"document\":{\"groups\":[[\"good.test\"]]}}", answer.toString());
            // With DNS gone, the cached result can only come from the file apiTxt wrote.
            dns.close();
            RouteResult cached = new DnsRouteResolver(cache).getCachedResult();
            assertEquals("cache", cached.source);
            assertEquals(Collections.singletonList("good.test"), cached.hosts);
            // With no cache file and no DNS reply, the result has source none, an error and no
            // hosts.
            RouteResult none = new DnsRouteResolver(new File(tmp.getRoot(), "missing.json")).getOrDrawRoute();
            assertEquals("none", none.source);
            assertNotNull(none.error);
            assertTrue(none.hosts.isEmpty());
        } finally {
            DnsRouteResolver.defaultDnsHosts = dnsHosts;
        }
    }

    @Test
    public void dnsAnswersYieldValidTxtNamesOnly() throws Exception {
        // A query with id 0x1234, one question for _api.ex, type 16 and class 1.
        byte[] query = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 4, '_', 'a', 'p', 'i', 2, 'e', 'x', 0, 0, 16, 0, 1};
        byte[] txt = Loopback.answer(query, 16, "a.example, 1.2.3.4", "bad_host.example b.example\ta.example",
                "c..example -d.example e.example.");
        assertEquals(Arrays.asList("a.example", "b.example"), HotUpdateTask.parseTxt(txt, 0x1234));
        // Records of other types are skipped whatever they hold.
        assertEquals(Collections.emptyList(), HotUpdateTask.parseTxt(Loopback.answer(query, 5, "x.example"), 0x1234));
        // An answer whose id differs from the expected one is rejected.
        assertThrows(IOException.class, () -> HotUpdateTask.parseTxt(txt, 0x1235));
        byte[] nxdomain = txt.clone();
        // Sets the response code to 3, NXDOMAIN, which is rejected.
        nxdomain[3] = (byte) 0x83;
        assertThrows(IOException.class, () -> HotUpdateTask.parseTxt(nxdomain, 0x1234));
        // Cutting the last byte leaves a record shorter than its stated length.
        assertThrows(IllegalArgumentException.class, () -> HotUpdateTask.parseTxt(Arrays.copyOf(txt, txt.length - 1), 0x1234));
        byte[] farPointer = txt.clone();
        // The first answer starts at query.length (25); its pointer's second byte becomes 0xff,
        // offset 255, which lies past the 150-byte message.
        farPointer[query.length + 1] = (byte) 0xff;
        assertThrows(IllegalArgumentException.class, () -> HotUpdateTask.parseTxt(farPointer, 0x1234));
    }

    @Test
    public void endpointCheckNeedsTheSentNonceTheOriginAndTheKey() throws Exception {
        DnsRouteResolver resolver = new DnsRouteResolver(new File(tmp.getRoot(), "endpoints.json"));
        // A nonce is 32 lowercase hex characters, and two in a row differ.
        String nonce = resolver.newNonce();
        assertTrue(nonce.matches("[0-9a-f]{32}"));
        assertFalse(nonce.equals(resolver.newNonce()));
        List<String> hosts = Arrays.asList("good.test", "bad.test", "nonce.test", "origin.test", "service.test");
        try (Loopback net = new Loopback(tmp.getRoot(), ENDPOINT_CHECK, hosts.toArray(new String[0]))) {
            // Only good.test passes; the assertion message names the host that went wrong.
            for (String host : hosts) {
                assertEquals(host, host.equals("good.test"), new EndpointProbe(resolver, "https://" + host, 1).call());
            }
        }
    }
}
