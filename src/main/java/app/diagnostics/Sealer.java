package app.diagnostics;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Seals bytes for storage and opens them again; unseal throws when the bytes were altered or
 * the key is gone.
 */
public interface Sealer {
    byte[] seal(byte[] raw) throws GeneralSecurityException, IOException;

    byte[] unseal(byte[] payload) throws GeneralSecurityException, IOException;
}
