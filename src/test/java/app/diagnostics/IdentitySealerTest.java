package app.diagnostics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AndroidKeyStoreProvider;

/** The sealing rules the identity snapshot rests on, with the host's key store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IdentitySealerTest {
    private final IdentitySealer sealer = new IdentitySealer();

    @Before
    public void emptyKeyStore() throws Exception {
        AndroidKeyStoreProvider.install();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        store.deleteEntry("anfang_identity_v1");
    }

    @Test
    public void sealsUnderOneKeptKeyAndOpensAgain() throws Exception {
        byte[] raw = "{\"items\":{\"a\":\"1\"}}".getBytes(StandardCharsets.UTF_8);
        byte[] first = sealer.seal(raw);
        // [iv length][12-byte iv][ciphertext + 16-byte tag]
        assertEquals(12, first[0]);
        assertEquals(1 + 12 + raw.length + 16, first.length);
        byte[] second = sealer.seal(raw);
        assertFalse(Arrays.equals(first, second));
        // The second seal reused the stored key, so the first payload still opens.
        assertArrayEquals(raw, sealer.unseal(first));
        assertArrayEquals(raw, sealer.unseal(second));
    }

    @Test
    public void rejectsShortMalformedKeylessAndTamperedPayloads() throws Exception {
        assertEquals("sealed too short",
                assertThrows(IllegalArgumentException.class, () -> sealer.unseal(new byte[] { 12 })).getMessage());
        byte[] shortIv = new byte[30];
        shortIv[0] = 11;
        byte[] nothingAfterIv = new byte[13];
        nothingAfterIv[0] = 12;
        for (byte[] payload : new byte[][] { shortIv, nothingAfterIv }) {
            assertEquals("sealed malformed",
                    assertThrows(IllegalArgumentException.class, () -> sealer.unseal(payload)).getMessage());
        }
        // Well formed, but no key was ever made: unseal never creates one.
        byte[] wellFormed = new byte[30];
        wellFormed[0] = 12;
        assertEquals("key missing",
                assertThrows(IllegalStateException.class, () -> sealer.unseal(wellFormed)).getMessage());

        byte[] sealed = sealer.seal("x".getBytes(StandardCharsets.UTF_8));
        sealed[sealed.length - 1] ^= 1;
        assertThrows(AEADBadTagException.class, () -> sealer.unseal(sealed));
    }
}
