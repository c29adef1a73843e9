package app.diagnostics;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ApkChannelReaderTest {
    static final int CHANNEL = 0x71777777;

    /** One id-value pair; len is the pair's declared length (id plus value). */
    public static byte[] pair(long len, int id, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(12 + v.length).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(len).putInt(id).put(v).array();
    }

    public static byte[] pair(int id, String value) {
        return pair(4 + value.getBytes(StandardCharsets.UTF_8).length, id, value);
    }

    /**
     * A zip with no entries: [signing block][end of central directory + comment]. The block's
     * leading size is off by headerDelta from the footer's.
     */
    public static byte[] apk(long headerDelta, byte[] comment, byte[]... pairs) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : pairs) body.write(p, 0, p.length);
        long size = body.size() + 24;
        ByteBuffer b = ByteBuffer.allocate(8 + (int) size + 22 + comment.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(size + headerDelta).put(body.toByteArray()).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        int cdOffset = b.position();
        b.putInt(0x06054b50).putLong(0).putInt(0).putInt(cdOffset).putShort((short) comment.length).put(comment);
        return b.array();
    }

    static String read(byte[] apk) throws Exception {
        File file = File.createTempFile("channel", ".apk");
        file.deleteOnExit();
        Files.write(file.toPath(), apk);
        return ApkChannelReader.readChannelName(file.getPath());
    }

    @Test
    public void findsTheChannelPairPastOtherPairsAndAComment() throws Exception {
        // The comment holds an end-of-directory signature that the scan must skip.
        byte[] comment = new byte[30];
        System.arraycopy(new byte[] {0x50, 0x4b, 0x05, 0x06}, 0, comment, 0, 4);
        assertEquals("store_a", read(apk(0, comment, pair(0x7109871a, "v2 sig"), pair(CHANNEL, "store_a"))));
    }

    @Test
    public void rejectedNamesGiveEmpty() throws Exception {
        assertEquals("", read(apk(0, new byte[0], pair(CHANNEL, "default"))));
        assertEquals("", read(apk(0, new byte[0], pair(CHANNEL, "store a"))));
        assertEquals("", read(apk(0, new byte[0], pair(CHANNEL, "s123456789012345678901234567890123"))));
        assertEquals("", read(apk(0, new byte[0], pair(CHANNEL, ""))));
    }

    @Test
    public void brokenBlocksGiveEmpty() throws Exception {
        // Header and footer sizes disagree.
        assertEquals("", read(apk(8, new byte[0], pair(CHANNEL, "store_a"))));
        // A pair whose length runs into the footer.
        assertEquals("", read(apk(0, new byte[0], pair(64, CHANNEL, "store_a"))));
        // No signing block: the central directory starts at 0.
        assertEquals("", read(ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).putInt(0x06054b50).array()));
        // A comment length that does not end at the end of the file.
        byte[] apk = apk(0, new byte[0], pair(CHANNEL, "store_a"));
        apk[apk.length - 2] = 1;
        assertEquals("", read(apk));
        assertEquals("", ApkChannelReader.readChannelName("/no/such.apk"));
    }
}
