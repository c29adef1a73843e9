/*
 * Describes one failed update step as an immutable record and derives it from a Throwable.
 * fromError gets errorClass from classify and pulls a three-digit HTTP status from the message. It
 * sets level to "error" and passes everything to the constructor, which turns a null message into
 * "".
 */
package app.hotupdate;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONException;

/**
 * 单个文件更新失败的结构化描述，经 {@link UpdateCallback} 回传。
 */
public final class UpdateFailure {

    public final String name;
    public final String level;
    public final String category;
    public final String errorClass;
    // 从异常消息中的 "HTTP nnn" 解析出的状态码，解析不到为 null。
    public final Integer httpStatus;
    public final Integer progress;
    public final String url;
    public final String message;
    public final String version;

    public UpdateFailure(
        String name, String level, String category, String errorClass,
        Integer httpStatus, Integer progress, String url,
        String message, String version
    ) {
        this.name = name;
        this.level = level;
        this.category = category;
        this.errorClass = errorClass;
        this.httpStatus = httpStatus;
        this.progress = progress;
        this.url = url;
        // After construction message is never null, even when a caller of the constructor passes
        // null directly, so readers can use it without a check.
        this.message = message == null ? "" : message;
        this.version = version;
    }

    /**
     * find matches "HTTP " plus three digits anywhere in the message, so "HTTP 404 Not Found"
     * yields 404, and "HTTP 4040" also yields 404 because no word boundary is required.
     */
    public static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("HTTP (\\d{3})");

    // 先沿 cause 链按网络类异常归类，再按消息与异常类型归类。
    public static String classify(Throwable error) {
        if (error == null) return "unknown";
        Throwable cursor = error;
        // The cause-chain scan takes priority. For example, an IOException wrapping a
        // SocketTimeoutException returns "timeout", not "io". SSLException is an IOException
        // subclass, so it has to be matched here, before the final IOException fallback.
        while (cursor != null) {
            if (cursor instanceof SSLException) return "ssl";
            if (cursor instanceof SocketTimeoutException) return "timeout";
            if (cursor instanceof UnknownHostException
                || cursor instanceof ConnectException
                || cursor instanceof NoRouteToHostException) return "network";
            cursor = cursor.getCause();
        }
        // From here on only the top-level error is inspected. The "http" test needs the message to
        // start with "HTTP ", while fromError's pattern matches anywhere. So "fetch failed: HTTP
        // 503" gets httpStatus 503 but not errorClass "http".
        String msg = error.getMessage() == null ? "" : error.getMessage();
        if (msg.startsWith("HTTP ")) return "http";
        if (msg.contains("大小上限")) return "size";
        if (error instanceof SignatureException) return "signature";
        if (error instanceof JSONException || error instanceof IllegalArgumentException) return "parse";
        // Only a SocketException that matched nothing above reaches this line, because
        // ConnectException and NoRouteToHostException are subclasses already caught in the loop.
        if (error instanceof SocketException) return "network";
        if (error instanceof IOException) return "io";
        return "unknown";
    }

    public static UpdateFailure fromError(
        String name, String category, Throwable error,
        Integer progress, String url, String version
    ) {
        String message = error == null || error.getMessage() == null ? "" : error.getMessage();
        String errorClass = classify(error);
        // Stays null when the message is null or has no match. A null error gives errorClass
        // "unknown" and message "".
        Integer httpStatus = null;
        if (error != null && error.getMessage() != null) {
            Matcher m = HTTP_STATUS_PATTERN.matcher(error.getMessage());
            if (m.find()) httpStatus = Integer.valueOf(m.group(1));
        }
        return new UpdateFailure(name, "error", category, errorClass, httpStatus, progress, url, message, version);
    }
}
