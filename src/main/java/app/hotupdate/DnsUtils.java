/*
 * Static helpers for checking hostnames and reading raw DNS wire-format messages; readUint16 and
 * skipName throw IllegalArgumentException instead of reading past the array.
 */
package app.hotupdate;

import java.security.SecureRandom;
import java.util.regex.Pattern;

public abstract class DnsUtils {
    public static final Pattern labelPattern = Pattern.compile("[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?");
    public static final Pattern numericPattern = Pattern.compile("[0-9.]+");
    public static final SecureRandom random = new SecureRandom();

    public static boolean isValidHostname(String host) {
        if (host == null || host.length() > 253 || !host.contains(".") || numericPattern.matcher(host).matches()) {
            return false;
        }
        // The -1 limit keeps empty labels, so a trailing or doubled dot fails the
        // 1-to-63-character label pattern.
        for (String label : host.split("\\.", -1)) {
            if (!labelPattern.matcher(label).matches()) return false;
        }
        return true;
    }

    public static int readUint16(int offset, byte[] data) {
        if (offset < 0 || offset + 2 > data.length) {
            throw new IllegalArgumentException("Truncated DNS answer");
        }
        // Big-endian: bytes 0x01 0xBB give 443.
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    /** 跳过一个 DNS 名字（标签序列或压缩指针），返回其后的偏移。 */
    public static int skipName(int offset, byte[] data) {
        // Bytes 3 w w w 0 read from offset 0 return 5; a two-byte pointer whose top bits are 11
        // returns the offset after it, and the 128-step guard bounds long label chains.
        for (int guard = 0; guard < 128 && offset < data.length; guard++) {
            int len = data[offset++] & 0xff;
            if (len == 0) return offset;
            if ((len & 0xc0) == 0xc0) {
                if (offset >= data.length || ((((len & 0x3f) << 8) | (data[offset] & 0xff)) >= data.length)) {
                    throw new IllegalArgumentException("Invalid DNS pointer");
                }
                return offset + 1;
            }
            // Lengths 64–191 carry the reserved 01 or 10 prefixes and are rejected.
            if (len > 63) break;
            offset += len;
            if (offset > data.length) break;
        }
        throw new IllegalArgumentException("Invalid DNS name");
    }
}
