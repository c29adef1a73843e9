/*
 * Static wrappers around Android keystore, text-layout and window APIs. newIdentityKeyBuilder and
 * withKeySize256 together build the spec that IdentitySealer uses for its AES key.
 */
package app.diagnostics;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.view.WindowManager;

public abstract class AndroidCompat {
    public static KeyGenParameterSpec.Builder newIdentityKeyBuilder() {
        // The alias must match the one IdentitySealer passes to KeyStore.getKey, or unseal would
        // never find the key that seal generates.
        return new KeyGenParameterSpec.Builder(
                "anfang_identity_v1",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
    }

    public static KeyGenParameterSpec.Builder withKeySize256(KeyGenParameterSpec.Builder builder) {
        return builder.setKeySize(256);
    }

    public static void applyTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic heuristic) {
        builder.setTextDirection(heuristic);
    }

    public static void setPreferredDisplayMode(WindowManager.LayoutParams params, int displayModeId) {
        params.preferredDisplayModeId = displayModeId;
    }
}
