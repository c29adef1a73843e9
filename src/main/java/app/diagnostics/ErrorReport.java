package app.diagnostics;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One error or telemetry report for {@link ErrorReporter}: fixed fields plus string extras.
 */
public final class ErrorReport {
    public final String name;
    /** "error", "warning" or "info". */
    public final String level;
    public final String category;
    public final String errorClass;
    public final Integer httpStatus;
    public final Integer progress;
    public final String url;
    public final String host;
    public final String detail;
    public final String version;
    public final Map<String, String> extras = new LinkedHashMap<>();

    public ErrorReport(String name, String level, String category, String errorClass,
                       Integer httpStatus, Integer progress, String url, String host,
                       String detail, String version) {
        this.name = name;
        this.level = level;
        this.category = category;
        this.errorClass = errorClass;
        this.httpStatus = httpStatus;
        this.progress = progress;
        this.url = url;
        this.host = host;
        this.detail = detail;
        this.version = version;
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    /** "host" or "host:port" of an http(s) URL; "" when it has none or does not parse. */
    public static String hostOf(String url) {
        URI uri = parseHttpUri(url);
        if (uri == null || uri.getHost() == null) return "";
        return uri.getPort() >= 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
    }

    /** The URL as a URI when it parses with an http or https scheme, else null. */
    public static URI parseHttpUri(String url) {
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) ? uri : null;
        } catch (Exception e) {
            return null;
        }
    }
}
