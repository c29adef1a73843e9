// Stand-in for the R8-named Sentry SDK options io.sentry.t6.
package io.sentry;

public class t6 {
    protected ILogger logger;
    protected String cacheDirPath;

    public static t6 empty() {
        return new t6();
    }

    public ILogger getLogger() {
        return logger;
    }

    public String getCacheDirPath() {
        return cacheDirPath;
    }
}
