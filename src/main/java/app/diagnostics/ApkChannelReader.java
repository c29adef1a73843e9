/*
 * Reads a short channel name stored as an ID-value pair inside the APK Signing Block of an APK
 * file. readChannelName goes from the end-of-central-directory record to the central directory
 * offset, then to the block's footer and header, and then walks its pairs. readUint32LE decodes
 * the unsigned 32-bit fields along the way. Every failure, including any exception, yields an
 * empty string rather than null.
 */
package app.diagnostics;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public abstract class ApkChannelReader {
    /**
     * Accepts 1 to 32 ASCII letters, digits, underscores or hyphens, so an accepted name has as
     * many bytes as characters and fits the 32-byte value cap.
     */
    public static final Pattern SAFE_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]{1,32}$");
    private static final String APK_SIG_BLOCK_MAGIC = "APK Sig Block 42";
    private static final long APK_CHANNEL_BLOCK_ID = 0x71777777L;

    public static String readChannelName(String apkPath) {
        if (apkPath == null || apkPath.isEmpty()) {
            return "";
        }
        try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
            long fileSize = raf.length();
            if (fileSize < 22) {
                return "";
            }
            // The record is 22 bytes plus a comment of at most 65535 bytes, so it must lie within
            // this tail; the int cast holds because the length is at most 65557.
            int scanLen = (int) Math.min(fileSize, 65535L + 22L);
            byte[] tail = new byte[scanLen];
            raf.seek(fileSize - scanLen);
            raf.readFully(tail);

            int eocdRel = -1;
            // Candidates nearest the end are tried first, and one is accepted only when its
            // comment ends exactly at end of file, so matching bytes that happen to sit inside a
            // comment are skipped.
            for (int i = scanLen - 22; i >= 0; i--) {
                long sig = readUint32LE(i, tail);
                if (sig == 0x06054B50L) {
                    int commentLen = (tail[i + 20] & 0xFF) | ((tail[i + 21] & 0xFF) << 8);
                    if (i + 22 + commentLen == scanLen) {
                        eocdRel = i;
                        break;
                    }
                }
            }
            if (eocdRel < 0) {
                return "";
            }

            // Offset 16 of the record holds the central directory start, which must leave room for
            // the 24-byte footer before it and may not lie past the record itself.
            long cdOffset = readUint32LE(eocdRel + 16, tail);
            long eocdAbs = (fileSize - scanLen) + eocdRel;
            if (cdOffset < 24 || cdOffset > eocdAbs) {
                return "";
            }

            byte[] footer = new byte[24];
            long footerStart = cdOffset - footer.length;
            raf.seek(footerStart);
            raf.readFully(footer);
            // The footer is an 8-byte size followed by 16 magic bytes.
            String magic = new String(footer, 8, 16, StandardCharsets.US_ASCII);
            if (!APK_SIG_BLOCK_MAGIC.equals(magic)) {
                return "";
            }

            long blockSizeFromFooter = ByteBuffer.wrap(footer, 0, 8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getLong();
            // The size counts everything after the leading 8-byte size field; e.g. cdOffset 1000
            // and size 200 put the pairs at 800, the header copy at 792 and the footer at 976.
            if (blockSizeFromFooter < 24 || blockSizeFromFooter > cdOffset - 8) {
                return "";
            }

            long blockStart = cdOffset - blockSizeFromFooter;
            byte[] header = new byte[8];
            raf.seek(blockStart - 8);
            raf.readFully(header);
            long blockSizeFromHeader = ByteBuffer.wrap(header, 0, 8)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getLong();
            if (blockSizeFromHeader != blockSizeFromFooter) {
                return "";
            }

            long cursor = blockStart;
            long end = footerStart;
            // Each pair is an 8-byte length, a 4-byte id and length minus 4 value bytes; since
            // pairSize is at least 4, the cursor moves by at least 12 and the loop ends.
            while (cursor < end) {
                long remaining = end - cursor;
                if (remaining < 12) {
                    return "";
                }
                byte[] pairHeader = new byte[12];
                raf.seek(cursor);
                raf.readFully(pairHeader);
                long pairSize = ByteBuffer.wrap(pairHeader, 0, 8)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .getLong();
                if (pairSize < 4 || pairSize > remaining - 8) {
                    return "";
                }
                long valueSize = pairSize - 4;
                long id = readUint32LE(8, pairHeader);
                if (id == APK_CHANNEL_BLOCK_ID) {
                    if (valueSize == 0 || valueSize > 32) {
                        return "";
                    }
                    byte[] value = new byte[(int) valueSize];
                    // No seek is needed, because reading the 12-byte pair header left the file
                    // pointer at the value.
                    raf.readFully(value);
                    String channel = new String(value, StandardCharsets.UTF_8);
                    // The literal "default" counts as no channel.
                    if (channel.isEmpty() || "default".equals(channel) || !SAFE_NAME_PATTERN.matcher(channel).matches()) {
                        return "";
                    }
                    return channel;
                }
                cursor += 8 + pairSize;
            }
        } catch (Exception ignored) {
            return "";
        }
        return "";
    }

    /**
     * Masks the signed int to a long, so bytes FF FF FF FF give 4294967295, not -1; throws if
     * fewer than 4 bytes follow offset.
     */
    public static long readUint32LE(int offset, byte[] bytes) {
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
    }
}
