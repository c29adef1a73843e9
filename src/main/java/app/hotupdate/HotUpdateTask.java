package app.hotupdate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

/** One DNS TXT query over UDP to one DNS host; returns the valid hostnames the answer names. */
public final class HotUpdateTask implements Callable<List<String>> {
    public final String name;
    /** 0 takes the port written after ':' in host, or 53. */
    public final int port;
    public final String host;

    public HotUpdateTask(String name, int port, String host) {
        this.name = name;
        this.port = port;
        this.host = host;
    }

    @Override
    public List<String> call() throws IOException {
        String address = host;
        int dnsPort = port;
        int colon = host.indexOf(':');
        // One colon only, so an IPv6 address stays whole.
        if (colon > 0 && colon == host.lastIndexOf(':')) {
            address = host.substring(0, colon);
            if (dnsPort == 0) dnsPort = Integer.parseInt(host.substring(colon + 1));
        }
        if (dnsPort == 0) dnsPort = 53;
        int id = DnsUtils.random.nextInt(0x10000);
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        query.write(id >> 8);
        query.write(id);
        // Recursion desired, one question, no other records.
        query.write(new byte[] {1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, 0, 10);
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            query.write(bytes.length);
            query.write(bytes, 0, bytes.length);
        }
        // Root label, then QTYPE 16 (TXT) and QCLASS 1 (IN).
        query.write(new byte[] {0, 0, 16, 0, 1}, 0, 5);
        byte[] request = query.toByteArray();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(1200);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(address), dnsPort));
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            socket.receive(reply);
            byte[] data = new byte[reply.getLength()];
            System.arraycopy(reply.getData(), 0, data, 0, data.length);
            return parseTxt(data, id);
        }
    }

    /**
     * Reads the TXT records of the answer to query id. Each text may list several names split by
     * commas or white space; only names passing isValidHostname are kept, in order, once each.
     */
    public static List<String> parseTxt(byte[] data, int id) throws IOException {
        if (DnsUtils.readUint16(0, data) != id) throw new IOException("DNS 应答 ID 不匹配");
        int flags = DnsUtils.readUint16(2, data);
        // The QR bit must mark a response and RCODE must be 0 (no error).
        if ((flags & 0x8000) == 0 || (flags & 0xf) != 0) throw new IOException("DNS 应答错误码 " + (flags & 0xf));
        int questions = DnsUtils.readUint16(4, data);
        int answers = DnsUtils.readUint16(6, data);
        int offset = 12;
        // Each question is a name followed by QTYPE and QCLASS.
        for (int i = 0; i < questions; i++) offset = DnsUtils.skipName(offset, data) + 4;
        LinkedHashSet<String> hosts = new LinkedHashSet<>();
        for (int i = 0; i < answers; i++) {
            // Name, TYPE, CLASS, TTL (4 bytes), RDLENGTH, RDATA.
            offset = DnsUtils.skipName(offset, data);
            int type = DnsUtils.readUint16(offset, data);
            int end = offset + 10 + DnsUtils.readUint16(offset + 8, data);
            if (end > data.length) throw new IllegalArgumentException("Truncated DNS answer");
            offset += 10;
            // TXT data is a run of character strings, each a length byte and its text.
            while (type == 16 && offset < end) {
                int size = data[offset++] & 0xff;
                if (offset + size > end) throw new IllegalArgumentException("Truncated DNS answer");
                for (String host : new String(data, offset, size, StandardCharsets.US_ASCII).split("[,\\s]+")) {
                    if (DnsUtils.isValidHostname(host)) hosts.add(host);
                }
                offset += size;
            }
            offset = end;
        }
        return new ArrayList<>(hosts);
    }
}
