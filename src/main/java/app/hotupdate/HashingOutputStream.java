/*
 * Copies each written byte to the wrapped stream and then into the digest, so the digest covers
 * exactly what was written.
 */
package app.hotupdate;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/** 写入的同时把字节送进摘要。 */
final class HashingOutputStream extends FilterOutputStream {
    private final MessageDigest digest;

    HashingOutputStream(OutputStream out, MessageDigest digest) {
        super(out);
        this.digest = digest;
    }

    @Override
    public void write(int b) throws IOException {
        // Stream first: a write that throws leaves the digest without those bytes.
        out.write(b);
        digest.update((byte) b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        digest.update(b, off, len);
    }
}
