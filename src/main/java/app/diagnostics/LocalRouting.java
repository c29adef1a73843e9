/*
 * Decides whether a request is for the bridge host and a path served locally: either the exact
 * path /health or one of the listed prefixes.
 */
package app.diagnostics;

public abstract class LocalRouting {
    public static final String[] LOCAL_PATH_PREFIXES = {
            "/api/",
            "/public/",
            "/covers/",
            "/media/",
            "/assets/services/",
            "/admin/",
            "/install/",
            "/apks/",
            "/r/",
            "/portal/"
    };

    public static boolean isLocalRequest(String host, String bridgeHost, String path) {
        // The host is compared case-insensitively and the path case-sensitively; a null host or
        // path gives false.
        if (host != null && host.equalsIgnoreCase(bridgeHost) && path != null) {
            // /health matches only exactly, while the prefixes match any path that starts with
            // them.
            if (path.equals("/health")) {
                return true;
            }
            for (String prefix : LOCAL_PATH_PREFIXES) {
                if (path.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
