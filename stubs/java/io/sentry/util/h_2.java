// Stand-in for the R8-named Sentry SDK evaluator group io.sentry.util.h_2.
package io.sentry.util;

import io.sentry.android.core.SentryAndroidOptions;

public class h_2 implements f_2 {
    public final int kind;

    public h_2(Object owner, String className, SentryAndroidOptions options, int kind) {
        this.kind = kind;
    }

    @Override
    public Object d() {
        return null;
    }
}
