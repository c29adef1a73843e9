/*
 * Runs an HTTPS server on loopback behind a CONNECT proxy, and a DNS responder on request. The
 * constructor makes a certificate with keytool and serves the handler with it. It then points the
 * JVM's default ProxySelector and HTTPS socket factory at the proxy and that certificate, so any
 * HTTPS URL to a listed host reaches the one server, whatever its name. close restores both
 * defaults and stops the server, proxy and threads, and AutoCloseable lets tests use
 * try-with-resources. respond, sign and answer are static helpers for building handler replies,
 * signatures and DNS messages.
 */
package app.hotupdate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS server on loopback that the named hosts reach through a loopback CONNECT proxy (others
 * get 502), its keytool-made certificate trusted while open; and a DNS responder.
 */
public final class Loopback implements AutoCloseable {
    private static final String SANS = "SAN=dns:good.test,dns:bad.test,dns:nonce.test,dns:origin.test,"
            + "dns:service.test,dns:json.test,dns:html.test,dns:bin.test,dns:fallback.test,dns:slow.test,ip:127.0.0.2";
    /**
     * Captured when the instance is built, before the constructor replaces them, and restored by
     * close.
     */
    private final ProxySelector oldSelector = ProxySelector.getDefault();
    private final SSLSocketFactory oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Daemon threads, so tunnels or a DNS loop still blocked in IO cannot keep the JVM from
     * exiting; the server, proxy and DNS share this pool.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });
    private final HttpsServer server;
    /**
     * Field initializers run before the constructor body, so the proxy's port already exists when
     * the selector is set.
     */
    private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

    public Loopback(File dir, HttpHandler handler, String... hosts) throws Exception {
        File store = new File(dir, "tls.p12");
        // Writes tls.p12 into dir; a dir already holding one with alias s would make keytool fail.
        // Its output is not read.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s", "-keyalg", "EC", "-dname", "CN=loopback", "-ext", SANS,
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret").start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        // The same store serves as trust, so clients trust exactly this self-signed certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", handler);
        server.setExecutor(threads);
        server.start();
        // The accept loop ends when close shuts the proxy and accept throws.
        threads.execute(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    threads.execute(() -> tunnel(client, Arrays.asList(hosts)));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        // Every connection made through the default selector goes to the proxy; HTTPS URLs send
        // CONNECT, which tunnel answers.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getLoopbackAddress(), proxy.getLocalPort())));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** Reads "CONNECT host:443 ..." and its headers, then tunnels a named host to the server. */
    private void tunnel(Socket client, List<String> hosts) {
        // The upstream socket is opened before the request is read, for listed and unlisted hosts
        // alike; both sockets close when this method ends.
        try (Socket c = client; Socket up = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time up to the blank line, so none of the TLS bytes that follow
            // are consumed here.
            for (int b; head.indexOf("\r\n\r\n") < 0 && (b = c.getInputStream().read()) >= 0; ) head.append((char) b);
            // The second token of the request line, e.g. good.test:443 from CONNECT good.test:443
            // HTTP/1.1.
            String target = head.toString().split(" ")[1];
            // Cuts at the last colon, so good.test:443 gives good.test, then matches it exactly
            // against the names passed in.
            boolean known = hosts.contains(target.substring(0, target.lastIndexOf(':')));
            c.getOutputStream().write((known ? "HTTP/1.1 200 OK\r\n\r\n" : "HTTP/1.1 502 Bad Gateway\r\n\r\n").getBytes());
            if (!known) return;
            // Server-to-client copy on its own thread, client-to-server on this one; when the
            // client side ends both sockets close and the other copy stops.
            threads.execute(() -> {
                try {
                    up.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException ignored) {
                    // Closed.
                }
            });
            c.getInputStream().transferTo(up.getOutputStream());
        } catch (IOException ignored) {
            // The tunnel ends with either side.
        }
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(oldSelector);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        // Defaults are restored first; closing the proxy then ends the accept loop, and
        // shutdownNow interrupts the remaining tasks.
        server.stop(0);
        proxy.close();
        threads.shutdownNow();
    }

    public static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        // The Content-Length is the UTF-8 byte count, not the character count.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Base64 Ed25519 signature of text with the test key (src/test/resources/test-signing-key.txt). */
    public static String sign(String text) throws Exception {
        // Only the last line of the trimmed resource is used as the Base64 PKCS#8 key, so any
        // comment lines must come before it.
        String[] lines = new String(Loopback.class.getResourceAsStream("/test-signing-key.txt").readAllBytes()).trim().split("\n");
        String key = lines[lines.length - 1];
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))));
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /** A DNS responder on loopback answering every query with one TXT record holding text. */
    public DatagramSocket dns(String text) throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        threads.execute(() -> {
            // One 512-byte buffer is reused; each reply is built from a copy cut to the received
            // length.
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    socket.receive(query);
                    // Type 16 is TXT, so every query gets a TXT answer whatever it asked for.
                    byte[] reply = answer(Arrays.copyOf(buffer, query.getLength()), 16, text);
                    socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return socket;
    }

    /** The query's response: its id and question, then per text one record of type, named by pointer. */
    public static byte[] answer(byte[] query, int type, String... texts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Echoes the two-byte query id.
        out.write(query, 0, 2);
        // After the flags come the counts: one question, texts.length answers, and no other
        // records; the answer count is one byte.
        out.write(new byte[] {(byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) texts.length, 0, 0, 0, 0}, 0, 10);
        // Everything after the 12-byte header is copied as the question, so offset 12, the pointer
        // target below, is the question name.
        out.write(query, 12, query.length - 12);
        for (String text : texts) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            // Per record: a pointer to offset 12, the given type, class 1, a TTL of 60, a data
            // length of text length plus one, then a one-byte string length. E.g. x.example (9
            // bytes) gives data length 10 and length byte 9, so texts are limited to 254 ASCII
            // bytes.
            out.write(new byte[] {(byte) 0xc0, 12, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0, (byte) (bytes.length + 1), (byte) bytes.length}, 0, 13);
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }
}
