/*
 * Turns on a shell-side Sentry script for pages of the app's own origin, accepts cleaned-up
 * startup reports from the page, and runs page-side test sessions through a queue that tracks
 * their results. load builds the script from a bundled asset and a fixed config, works out the
 * origin from the bridge's local URL and registers a document-start script; each committed page is
 * then probed and, if the script did not run, injected directly. Test sessions go from enqueue to
 * deliverNext, which injects the script and hands the session id to the page. completeDelivery
 * then either retries or moves the session into awaitingResults, which checkResults and
 * handleResultDoc poll every second, re-queuing reloaded or timed-out sessions for up to three
 * runs. report checks every field and passes the result to ErrorReporter through a main-looper
 * post.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell;

import app.diagnostics.ErrorReport;
import app.diagnostics.ErrorReporter;
import app.diagnostics.SentryBootstrap;
import app.diagnostics.SentryConfig;
import app.diagnostics.Session;

import app.hotupdate.HotUpdatePlugin;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 壳 Sentry：向应用自身 origin 下的页面注入 Sentry 脚本，接收启动上报，
 * 并把页面侧测试排队投递、追踪其结果回传。
 */
@CapacitorPlugin(name = "ShellSentry")
public class ShellSentryPlugin extends Plugin {

    private static final String TAG = "ShellSentry";

    /** 投递重试：60 × 0.5s，即页面侧测试入口 30 秒内未就绪则放弃本次测试。 */
    private static final int TEST_MAX_ATTEMPTS = 60;
    private static final long TEST_RETRY_MS = 500;

    /** 同一测试最多执行的次数（页面重载或结果超时后会重新执行）。 */
    private static final int TEST_MAX_RUNS = 3;

    /**
     * Interval between polls of awaitingResults while any session is still waiting.
     */
    private static final long RESULT_CHECK_MS = 1000;
    /**
     * Age since deliveredAt after which a session whose document did not change is still counted
     * as unfinished.
     */
    private static final long RESULT_TIMEOUT_MS = 20000;
    private static final long CRASH_DELAY_MS = 500;

    /**
     * Retries, polling and reporting are all posted here, so they run on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Sessions not yet delivered; the head is the one deliverNext is working on, and it leaves the
     * queue through completeDelivery on success or through poll when deliverNext gives up.
     */
    private final ArrayDeque<Session> deliveryQueue = new ArrayDeque<>();
    /**
     * Delivery attempts for the current head; reset to 0 when a chain starts, on success and on
     * giving up.
     */
    private int testAttempts;
    /**
     * Both stay null until load succeeds; while either is null, ensureInjected injects nothing and
     * requestTest ignores all input.
     */
    private String script;
    private String origin;
    /**
     * Source of per-attempt document ids "d1", "d2", …; it grows on every deliverNext attempt,
     * including retries.
     */
    private int docSeq;

    /** document-start 脚本未执行的告警只记一次。 */
    private boolean fallbackLogged;
    /**
     * True while a deliverNext chain is running, so that enqueue does not start a second chain
     * that would deliver the same head twice.
     */
    private boolean testDelivering;

    /**
     * Delivered sessions still waiting for a result; resultChecking is true while a polling chain
     * exists.
     */
    private final List<Session> awaitingResults = new ArrayList<>();
    private boolean resultChecking;

    // ---------------------------------------------------------------- 注入

    /** 只给应用 origin 下的页面注入：先探测 document-start 脚本是否已执行，
     *  未执行时用 evaluateJavascript 直接注入，之后再执行 afterInjected。 */
    private void ensureInjected(WebView webView, @Nullable String url,
                                @Nullable Runnable afterInjected) {
        // With nothing to inject, the callback still runs so that a waiting delivery keeps moving.
        if (script == null || origin == null) {
            if (afterInjected != null) afterInjected.run();
            return;
        }
        if (url != null && (url.equals(origin) || url.startsWith(origin + "/")
                || url.startsWith(origin + "?") || url.startsWith(origin + "#"))) {
            // evaluateJavascript returns the value JSON-encoded, so a set flag comes back as the
            // string "true"; any other answer triggers the fallback.
            webView.evaluateJavascript(
                    "window.__hgShellSentryBooted===true",
                    result -> {
                        if (!"true".equals(result)) {
                            if (!fallbackLogged) {
                                fallbackLogged = true;
                                Log.w(TAG, "document-start 脚本未执行，改用 evaluateJavascript 注入，" + webViewVersion());
                            }
                            webView.evaluateJavascript(script, null);
                        }
                        // Runs after the probe has answered, whether or not the fallback was
                        // needed.
                        if (afterInjected != null) afterInjected.run();
                    }
            );
            return;
        }
        // Pages outside the app origin get no script, but the callback still runs.
        if (afterInjected != null) afterInjected.run();
    }

    /**
     * 注册 document-start 脚本，使其早于页面脚本执行。
     * 不支持或注册失败时返回 false，调用方走 evaluateJavascript 注入兜底。
     */
    private static boolean addDocumentStartScript(WebView webView, String script, @Nullable String origin) {
        // The rule is scoped to the single app origin, so without an origin nothing is registered.
        if (origin == null || !WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) return false;
        try {
            WebViewCompat.addDocumentStartJavaScript(webView, script, Collections.singleton(origin));
            return true;
        } catch (RuntimeException e) {
            // 注册失败只记日志，不中断启动
            Log.w(TAG, "document-start 注册失败，依赖页面回退注入", e);
            return false;
        }
    }

    /**
     * Fixed options; load enables the shell Sentry only when dsn is non-blank and release is
     * non-empty, and dist ends up as "8".
     */
    private static SentryConfig buildOptions() {
        SentryConfig config = new SentryConfig();
        config.dist = "";
        config.dsn = "";
        config.environment = "production";
        config.release = "com.example.shell@1.0.10+8";
        config.dist = String.valueOf(8);
        return config;
    }

    /**
     * Reads the whole asset in 16 KB chunks and decodes it as UTF-8; any IOException, including a
     * missing asset, yields null, which load treats as "disabled".
     */
    private String readAsset(String path) {
        try (InputStream in = getContext().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void load() {
        // Order matters: script must be built and origin derived before registration, injection or
        // any test request, since all of them check those fields.
        SentryConfig config = buildOptions();
        String dsn = config.dsn;
        if (dsn != null && !dsn.trim().isEmpty()) {
            String release = config.release;
            if (release != null && !release.isEmpty()) {
                String source = readAsset("shell/shell-sentry.js");
                if (source == null) {
                    Log.w(TAG, "APK 缺少 shell/shell-sentry.js（npm run build:sentry），壳 Sentry 关闭");
                    return;
                }
                try {
                    script = SentryBootstrap.buildInitScript(config, source);
                } catch (Exception e) {
                    Log.w(TAG, "组装注入脚本失败", e);
                    return;
                }
                String localUrl = bridge.getLocalUrl();
                String appOrigin = null;
                if (localUrl != null) {
                    try {
                        URI uri = URI.create(localUrl);
                        if (uri.getScheme() != null && uri.getHost() != null) {
                            appOrigin = uri.getScheme() + "://" + uri.getHost()
                                    + (uri.getPort() >= 0 ? ":" + uri.getPort() : "");
                        }
                    } catch (IllegalArgumentException e) {
                    }
                }
                // An unparsable URL, or one without a scheme or host, leaves origin null, which
                // turns off both registration and page injection.
                origin = appOrigin;
                boolean registered = addDocumentStartScript(bridge.getWebView(), script, origin);
                Log.i(TAG, "document-start 注册" + (registered ? "成功" : "未启用")
                        + "，origin=" + origin + "，" + webViewVersion());
                // testActionOf yields null, so this launch check queues nothing.
                requestTest(testActionOf(getActivity().getIntent()));
                // Re-checks on every committed page, which covers pages where the document-start
                // script did not run.
                bridge.addWebViewListener(new WebViewListener() {
                    @Override
                    public void onPageCommitVisible(WebView view, String url) {
                        ensureInjected(view, url, null);
                    }
                });
                return;
            }
        }
        Log.i(TAG, "未配置 DSN，壳 Sentry 关闭");
    }

    /**
     * Same check as the listener registered in load.
     */
    public void onPageCommitVisible(WebView view, String url) {
        ensureInjected(view, url, null);
    }

    // ---------------------------------------------------------------- 测试投递

    /** 页面回传文档 id 即投递成功；null 表示页面侧入口未就绪，稍后重试投递。 */
    public void completeDelivery(Session session, @Nullable String rawDocId) {
        // A null id means the page entry was not ready; the session stays at the head, and because
        // deliverNext counts every attempt, retries stop after TEST_MAX_ATTEMPTS.
        String docId = SentryBootstrap.unquoteJson(rawDocId);
        if (docId == null) {
            mainHandler.postDelayed(() -> deliverNext(), TEST_RETRY_MS);
            return;
        }
        // Removed by reference rather than polled, so the exact delivered session leaves the
        // queue.
        deliveryQueue.remove(session);
        testAttempts = 0;
        // runs counts deliveries; handleResultDoc stops re-running once it reaches TEST_MAX_RUNS.
        session.runs++;
        // This is the id the page reports, which can differ from the one deliverNext sent, because
        // the page keeps the first id it was given for the document.
        session.docId = docId; // 投递时页面的文档 id
        // capturedEvent holds captured-event info for the current run only, so the previous run's
        // value is cleared.
        session.capturedEvent = null;
        // Same uptime clock that handleResultDoc uses for its timeout, so deep sleep does not
        // count toward the 20 seconds.
        session.deliveredAt = SystemClock.uptimeMillis();
        Log.i(TAG, "执行测试：" + session.sessionId
                + (session.runs > 1 ? "（第 " + session.runs + " 次）" : ""));
        // 原生崩溃测试没有结果回传，不追踪
        if (!"native-crash".equals(session.sessionId)) {
            awaitResult(session);
        }
        // Moves on to the next queued session, or ends the chain if the queue is empty.
        mainHandler.post(() -> deliverNext());
    }

    // ---------------------------------------------------------------- 结果追踪

    private void awaitResult(Session session) {
        // Polling starts only if it is not already running; checkResults stops it once the list is
        // empty.
        awaitingResults.add(session);
        if (!resultChecking) {
            resultChecking = true;
            mainHandler.postDelayed(() -> checkResults(), RESULT_CHECK_MS);
        }
    }

    /**
     * Linear search by session id, returning the first match or null.
     */
    private Session awaitingRun(String sessionId) {
        for (Session session : awaitingResults) {
            if (session.sessionId.equals(sessionId)) return session;
        }
        return null;
    }

    /** 读页面文档 id：变了说明页面已重载，结果不会再回传；未变但超时同样判为未完成。
     *  未达执行上限的测试重新入队。 */
    private void checkResults() {
        // Clearing the flag here lets the next awaitResult start a new polling chain.
        if (awaitingResults.isEmpty()) {
            resultChecking = false;
            return;
        }
        bridge.getWebView().evaluateJavascript("window.__hgShellSentryDocId||null", this::handleResultDoc);
    }

    /**
     * The page id is compared with the id stored at delivery, for example "d3". If the page still
     * reports "d3" and only 5 s have passed, the session keeps waiting. If it reports "d7", or
     * null for a fresh document, the page was reloaded.
     */
    private void handleResultDoc(String rawDocId) {
        String docId = SentryBootstrap.unquoteJson(rawDocId);
        long now = SystemClock.uptimeMillis();
        // Iterates over a copy because sessions are removed from the list inside the loop.
        for (Session session : new ArrayList<>(awaitingResults)) {
            boolean reloaded = !session.docId.equals(docId);
            if (!reloaded && now - session.deliveredAt < RESULT_TIMEOUT_MS) {
                continue;
            }
            awaitingResults.remove(session);
            String reason = reloaded ? "页面在测试结果回传前重载" : "测试结果 20 秒内未回传";
            String captured = session.capturedEvent == null ? ""
                    : "（已捕获事件 " + session.capturedEvent + "，重新执行可能重复上报）";
            // A session whose third run also failed is dropped with a warning instead of being
            // re-queued.
            if (session.runs >= TEST_MAX_RUNS) {
                Log.w(TAG, "测试未完成：" + reason + "，已执行 " + session.runs + " 次，"
                        + session.sessionId + captured);
                continue;
            }
            Log.w(TAG, reason + "，重新执行测试：" + session.sessionId + captured);
            // runs is kept, so the redelivery counts as the next run.
            enqueue(session);
        }
        // Always reposts; the next checkResults stops the chain if nothing is left.
        mainHandler.postDelayed(() -> checkResults(), RESULT_CHECK_MS);
    }

    private void requestTest(@Nullable String sessionId) {
        // A null script means the shell Sentry is off, so tests are not accepted.
        if (sessionId == null || script == null) return;
        // A session id already queued or awaiting a result is not added again.
        if (inFlight(sessionId)) {
            Log.i(TAG, "测试进行中，忽略重复参数：" + sessionId);
            return;
        }
        Log.i(TAG, "收到测试参数：" + sessionId);
        enqueue(new Session(sessionId));
    }

    /** 本构建不开放测试触发，意图参数一律不生效。 */
    private static String testActionOf(@Nullable Intent intent) {
        if (intent != null) {
            intent.getStringExtra("sentry_test");
        }
        return null;
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        requestTest(testActionOf(intent));
    }

    /**
     * Looks in the delivery queue first, then among sessions awaiting results.
     */
    private boolean inFlight(String sessionId) {
        for (Session queued : deliveryQueue) {
            if (queued.sessionId.equals(sessionId)) return true;
        }
        return awaitingRun(sessionId) != null;
    }

    @PluginMethod
    public void testResult(PluginCall call) {
        call.reject("壳 Sentry 测试触发未开启");
    }

    /**
     * If a chain is already running, the session just joins the tail and is picked up once earlier
     * sessions finish.
     */
    private void enqueue(Session session) {
        deliveryQueue.add(session);
        if (!testDelivering) {
            testDelivering = true;
            testAttempts = 0;
            mainHandler.post(() -> deliverNext());
        }
    }

    private void onTestResult(String sessionId, boolean success, String message,
                              boolean captured) {
        // A captured notice keeps the session waiting, while a final result removes it so polling
        // will not re-run it.
        Session session = awaitingRun(sessionId);
        if (captured) {
            // 仅表示页面已捕获事件，记下事件信息，继续等待最终结果
            if (session != null) session.capturedEvent = message;
            Log.i(TAG, "测试已捕获（" + sessionId + "）：" + message);
            return;
        }
        if (session != null) {
            awaitingResults.remove(session);
        }
        String line = "测试结果：Sentry " + (success ? "事件已发送" : "测试失败") + "（" + sessionId + "）：" + message;
        if (success) {
            Log.i(TAG, line);
        } else {
            Log.w(TAG, line);
        }
        Toast.makeText(getContext(), line, Toast.LENGTH_LONG).show();
    }

    // ---------------------------------------------------------------- 原生崩溃

    @PluginMethod
    public void crashTest(PluginCall call) {
        call.reject("壳 Sentry 测试触发未开启");
    }

    // ---------------------------------------------------------------- 上报

    /**
     * 冷启动上报：只接受三种 step，其余字段逐项清洗（白名单字符、取值区间、长度封顶），
     * 不合格的字段置空或记为 unknown。
     */
    @PluginMethod
    public void report(PluginCall call) {
        // Only the three startup steps produce a report; a null or unknown step leaves report null
        // and the call is rejected.
        ErrorReport report = null;
        String step = call.getString("step");
        String errorClass = call.getString("errorClass");
        String urlHost = call.getString("urlHost");
        String detail = call.getString("detail");
        String progress = call.getString("progress");
        String attemptParam = call.getString("reloadCount");
        if (step != null) {
            String stepName = step.trim();
            boolean incomplete = "startup.resources.incomplete".equals(stepName);
            boolean recovered = "startup.reload.recovered".equals(stepName);
            if (incomplete || recovered || "startup.reload".equals(stepName)) {
                // "startup.resources.incomplete" is a warning, and both reload steps are info.
                String level = incomplete ? "warning" : "info";

                // errorClass is trimmed and kept only if it is 1–32 chars of letters, digits, '.',
                // '_' or '-': " TypeError " gives "TypeError", "Type Error" gives "unknown".
                // detail is trimmed and cut to 240 chars, and progress and urlHost go through
                // their own checks.
                report = new ErrorReport(stepName, level, stepName,
                        errorClass == null ? "" : errorClass.trim()
                                .matches("[A-Za-z0-9._-]{1,32}") ? errorClass.trim() : "unknown",
                        null, progress == null ? null : parseProgress(progress),
                        "", urlHost == null ? "" : sanitizeHost(urlHost),
                        detail == null ? "" : detail.trim().substring(0, Math.min(detail.trim().length(), 240)),
                        "");

                // reloadCount 只接受 0~99
                Integer reloadCount = null;
                if (attemptParam != null) {
                    try {
                        // "3" gives 3; "100" or "x" leave reloadCount null, so no reload extras
                        // are added.
                        int v = Integer.parseInt(attemptParam.trim());
                        if (v >= 0 && v <= 99) {
                            reloadCount = v;
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                if (reloadCount != null) {
                    report.putExtra("reloadCount", String.valueOf(reloadCount));
                    // "0" only for an incomplete step with zero reloads: incomplete with 0 gives
                    // "0", incomplete with 2 gives "1", and either reload step with 0 gives "1".
                    report.putExtra("reloadTapped", reloadCount <= 0 && incomplete ? "0" : "1");
                }
                // Recovered always marks "1"; an incomplete step after at least one reload marks
                // "0"; otherwise the extra is absent.
                if (recovered) {
                    report.putExtra("reloadRecovered", "1");
                } else if (incomplete && reloadCount != null && reloadCount > 0) {
                    report.putExtra("reloadRecovered", "0");
                }
            }
        }
        if (report == null) {
            call.reject("无效的启动上报");
            return;
        }
        // These three extras are added to every accepted report.
        report.putExtra("webview", webViewMajor());
        report.putExtra("activeSource", activeSource());
        report.putExtra("deviceBrand", Build.BRAND);

        ErrorReport submitted = report;
        // The call resolves at once; the actual reporting happens later on the main looper.
        mainHandler.post(() -> ErrorReporter.report(submitted));
        call.resolve();
    }

    /** 进度只接受 0~100，否则为 null。 */
    private static Integer parseProgress(String value) {
        try {
            // " 42 " gives 42; "101", "-1" or "abc" give null.
            int parsed = Integer.parseInt(value.trim());
            return parsed >= 0 && parsed <= 100 ? Integer.valueOf(parsed) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 只保留主机名：带协议时先取 host，含路径、查询、用户信息等字符或超长时置空。 */
    private static String sanitizeHost(String value) {
        // Values with a scheme are reduced by ErrorReport.hostOf first; then an empty value, one
        // over 253 chars, or one holding '/', '?', '#', '@', a space or '\\' gives "":
        // "cdn.host.test/a.js" gives "".
        String host = value.trim();
        if (host.contains("://")) {
            host = ErrorReport.hostOf(host);
        }
        if (host.isEmpty() || host.length() > 253) {
            return "";
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '/' || c == '?' || c == '#' || c == '@' || c == ' ' || c == '\\') {
                return "";
            }
        }
        return host;
    }

    private void deliverNext() {
        Session session = deliveryQueue.peek();
        if (session == null) {
            testDelivering = false;
            return;
        }
        // Post-increment lets attempts 0–59 through, so the 61st call gives up after 60 tries
        // (about 30 s at 0.5 s apart); the head is dropped and the next session starts with a
        // fresh count.
        if (testAttempts++ >= TEST_MAX_ATTEMPTS) {
            // 放弃当前测试，继续处理队列中的下一个
            Log.w(TAG, "测试未执行：页面侧测试入口 30 秒内未就绪，" + session.sessionId);
            deliveryQueue.poll();
            testAttempts = 0;
            mainHandler.post(() -> deliverNext());
            return;
        }
        WebView webView = bridge.getWebView();
        // A new id for every attempt; the page keeps it only if its document has no id yet.
        String docId = "d" + (++docSeq);
        // Injection is checked first so the page-side entry can exist before the snippet looks for
        // it.
        ensureInjected(webView, webView.getUrl(), () ->
                webView.evaluateJavascript(
                        // 页面侧入口未就绪时返回 false；否则登记文档 id 与待执行测试并触发执行，回传文档 id
                        "(function(a,d){var w=window;if(!w.__hgShellSentryFlushPending)return false;"
                                + "if(!w.__hgShellSentryDocId)w.__hgShellSentryDocId=d;"
                                + "w.__hgShellSentryPendingTest=a;w.__hgShellSentryFlushPending();"
                                + "return w.__hgShellSentryDocId})("
                                + JSONObject.quote(session.sessionId) + "," + JSONObject.quote(docId) + ")",
                        result -> completeDelivery(session, result)
        ));
    }

    /** WebView 包名与版本，用于日志 */
    private String webViewVersion() {
        try {
            PackageInfo info = WebViewCompat.getCurrentWebViewPackage(getContext());
            return info != null ? "WebView " + info.packageName + " " + info.versionName : "WebView 未知";
        } catch (RuntimeException e) {
            return "WebView 未知";
        }
    }

    /** WebView 主版本号（如 "126"）；取不到时返回 "unknown" */
    private String webViewMajor() {
        try {
            PackageInfo info = WebViewCompat.getCurrentWebViewPackage(getContext());
            String name = info == null ? null : info.versionName;
            if (name == null) return "unknown";
            // "126.0.6478.71" gives "126"; a name with no dot, or one starting with a dot, is
            // returned whole.
            int dot = name.indexOf('.');
            return dot > 0 ? name.substring(0, dot) : name;
        } catch (RuntimeException e) {
            return "unknown";
        }
    }

    /** 当前生效的资源来源，取自 HotUpdate 插件；取不到时为 "unknown"。 */
    private String activeSource() {
        // The type check before the cast makes a missing or unexpected HotUpdate plugin report
        // "unknown" instead of throwing.
        PluginHandle plugin = bridge.getPlugin("HotUpdate");
        if (plugin == null || !(plugin.getInstance() instanceof HotUpdatePlugin)) return "unknown";
        try {
            return ((HotUpdatePlugin) plugin.getInstance()).activeSource();
        } catch (RuntimeException e) {
            return "unknown";
        }
    }
}
