/*
 * Encrypts and decrypts small byte payloads with a 256-bit AES-GCM key kept in the Android
 * keystore. seal creates the key on first use and prefixes the IV to the ciphertext, while unseal
 * reads the IV back from that prefix and never creates a key, so seal must have run first on the
 * device. The remaining three methods return objects from other types.
 */
package app.diagnostics;

import android.os.Build;

import androidx.fragment.app.u0_2;
import androidx.lifecycle.s0;
import androidx.lifecycle.v0_2;

import io.sentry.android.core.o0_2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class IdentitySealer implements Sealer, v0_2, io.sentry.util.f_2 {
    // Sealed layout: [iv length][iv][AES-GCM ciphertext]
    public byte[] seal(byte[] raw) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Both methods need API 23 or later and refuse to run below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new UnsupportedOperationException("keystore aes unsupported");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore takes no load stream.
        keyStore.load(null);
        SecretKey existing = (SecretKey) keyStore.getKey("anfang_identity_v1", null);
        SecretKey keyToUse = existing;
        // The key is created only if the alias is empty, as 256-bit AES for encrypt and decrypt
        // with GCM and no padding.
        if (existing == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(AndroidCompat.withKeySize256(
                    AndroidCompat.newIdentityKeyBuilder()
                            .setBlockModes("GCM")
                            .setEncryptionPaddings("NoPadding")
            ).build());
            keyToUse = keyGenerator.generateKey();
        }
        // No IV is passed, so the cipher picks one, and it is read back below.
        cipher.init(Cipher.ENCRYPT_MODE, keyToUse);
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(raw);
        // The IV length is stored in one byte, which unseal reads back with & 0xFF. doFinal
        // appends the GCM tag to the ciphertext, so e.g. a 12-byte IV and 5 input bytes give 1 +
        // 12 + 5 + 16 = 34 bytes.
        return ByteBuffer.allocate(iv.length + 1 + encrypted.length)
                .put((byte) iv.length)
                .put(iv)
                .put(encrypted)
                .array();
    }

    public byte[] unseal(byte[] payload) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new UnsupportedOperationException("keystore aes unsupported");
        }
        if (payload.length < 2) {
            throw new IllegalArgumentException("sealed too short");
        }
        int ivLength = payload[0] & 0xFF;
        // The IV must be at least 12 bytes, and at least one byte must follow it.
        if (ivLength < 12 || payload.length <= ivLength + 1) {
            throw new IllegalArgumentException("sealed malformed");
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey("anfang_identity_v1", null);
        // A missing key is an error here rather than a reason to generate one.
        if (key == null) {
            throw new IllegalStateException("key missing");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag. The IV is payload[1 .. ivLength].
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, payload, 1, ivLength));
        // The ciphertext with its tag starts right after the IV; a wrong key or altered bytes fail
        // the tag check with a BadPaddingException subtype.
        return cipher.doFinal(payload, ivLength + 1, (payload.length - 1) - ivLength);
    }

    @Override
    public Object d() {
        // Returns whatever o0_2.j() returns.
        return o0_2.j();
    }

    @Override
    public s0 a(Class modelClass) {
        // modelClass is ignored; each call builds a new u0_2 constructed with true.
        return new u0_2(true);
    }

    @Override
    public s0 b(Class modelClass, n0.f_2 extras) {
        // extras is ignored, and the result is the same as a(modelClass).
        return a(modelClass);
    }
}
