package compat;

import android.content.Context;

public final class ColorResources {
    /**
     * The color resource resolved against the context's theme.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
