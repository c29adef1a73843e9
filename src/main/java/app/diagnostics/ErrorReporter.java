package app.diagnostics;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No Sentry SDK is built in, so a report goes to Logcat as one line: a JSON object with the
 * level, the name, the set fields and the extras. The log priority follows the level.
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";

    private ErrorReporter() {
    }

    public static void report(ErrorReport report) {
        JSONObject line = new JSONObject();
        try {
            // put drops null values, so unset fields are left out.
            line.put("level", report.level);
            line.put("name", report.name);
            line.put("category", report.category);
            line.put("errorClass", report.errorClass);
            line.put("httpStatus", report.httpStatus);
            line.put("progress", report.progress);
            line.put("url", report.url);
            line.put("host", report.host);
            line.put("detail", report.detail);
            line.put("version", report.version);
            line.put("extras", new JSONObject(report.extras));
        } catch (JSONException e) {
            // Only thrown for a null key, which no caller passes.
        }
        int priority = "error".equals(report.level) ? Log.ERROR
                : "warning".equals(report.level) ? Log.WARN : Log.INFO;
        // JSON escapes line breaks inside values, so the report stays on one line.
        Log.println(priority, TAG, line.toString());
    }
}
