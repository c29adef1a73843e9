/*
 * Builds the script that sets a Sentry options object as a window global ahead of the given text,
 * and strips surrounding quotes from a JSON string.
 */
package app.diagnostics;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SentryBootstrap {
    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
        Arrays.asList("message", "error", "native-crash");
    }

    // Prepends the Sentry options as a window global to the given script.
    public static String buildInitScript(
            SentryConfig config,
            String optionsJson
    ) throws JSONException {
        JSONObject bootstrapConfig = new JSONObject();
        // A null dsn throws here, while a null environment, release or dist leaves that key out of
        // the JSON.
        bootstrapConfig.put("dsn", config.dsn.trim());
        bootstrapConfig.put("environment", config.environment);
        bootstrapConfig.put("release", config.release);
        bootstrapConfig.put("dist", config.dist);
        // Tracing, debug and the test trigger are always off, whatever the config holds.
        bootstrapConfig.put("tracesSampleRate", 0.0);
        bootstrapConfig.put("debug", false);
        bootstrapConfig.put("testTrigger", false);
        return "window.__HG_SHELL_SENTRY__=" + bootstrapConfig.toString() + ";\n" + optionsJson;
    }

    public static String unquoteJson(String optionsJson) {
        // Needs at least one character between the quotes: "\"abc\"" gives abc, while "\"\"" gives
        // null. Escapes inside are not undone.
        if (optionsJson != null && optionsJson.length() >= 3 && optionsJson.startsWith("\"") && optionsJson.endsWith("\"")) {
            return optionsJson.substring(1, optionsJson.length() - 1);
        }
        return null;
    }
}
