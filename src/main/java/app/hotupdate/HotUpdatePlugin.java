/*
 * Runs the Capacitor side of web bundle hot updates: checks manifests for a newer H5 bundle,
 * stages it, and switches the WebView's server base path when the page allows it. JavaScript calls
 * and lifecycle callbacks post onto the main handler; manifest checks run on a single-thread
 * executor, and results come back to the main thread to be probed, settled and delivered. One
 * check runs at a time: the gate's dirty flag marks a running check, its queue holds callers that
 * arrived meanwhile, and releaseCheck must end every check to free the gate. The policy object
 * holds the playback, foreground and pending-bundle state shared by the probe, poll, idle and
 * background-apply paths. The served directory is stored in the preference Capacitor reads, so a
 * cold start keeps or drops a bundle.
 */
package app.hotupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import app.diagnostics.ErrorReport;
import app.diagnostics.ErrorReporter;
import app.diagnostics.HostProber;
import app.diagnostics.HostResult;
import app.diagnostics.ProbeReport;
import app.diagnostics.SequenceHolder;
import app.routing.RouteResult;
import app.webview.WebViewSupport;
import util.FeatureFlags;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposed to the web layer under the name HotUpdate. Each PluginMethod below either resolves at
 * once, posts to the main handler, or hands work to one of the two executors.
 */
@CapacitorPlugin(name = "HotUpdate")
public class HotUpdatePlugin extends Plugin {
    private static final String TAG = "HotUpdate";
    /**
     * If the WebView has not answered the playback probe within this time, probeThen runs its
     * action through the timeout path instead.
     */
    private static final long PROBE_TIMEOUT_MS = 2000L;
    /**
     * Wait after playback stops before the idle task fires; setPlaybackActiveBody also uses it as
     * the delay for a launch check that is still deferred.
     */
    private static final long IDLE_APPLY_DELAY_MS = 2000L;
    /**
     * With this false, setManifestUrl and manifestCandidates accept only URLs that
     * FeatureFlags.isHttps approves.
     */
    private static final boolean ALLOW_CLEARTEXT = false;
    /**
     * Used as a manifest candidate, as the last fallback in manifestUrl and configuredManifestUrl,
     * and as the source of one shell probe host.
     */
    private static final String DEFAULT_MANIFEST_URL = "https://primary.example/shell-updates/manifest.json";
    // 在 WebView 中判定播放态：返回 'launch' / 'busy' / 'idle' / 'unknown'。
    private static final String PLAYBACK_PROBE_SCRIPT = "(function(){try{if(document.getElementById('launch-screen')||window.__HG_LAUNCH__)return 'launch';var p=location.pathname||'';var explicit=window.__hgPlaybackActive;var route=/\\/video\\/[^/]+\\/(?:watch|play)\\/?$/.test(p)||p==='/tab/home';if(explicit===true||explicit==='true')return 'busy';if(explicit===false||explicit==='false')return route?'busy':'idle';var nodes=document.getElementsByTagName('video'),playing=false;for(var i=0;i<nodes.length;i++){var v=nodes[i];if(v&&!v.paused&&!v.ended){playing=true;break;}}return (route||playing)?'busy':'idle';}catch(e){return 'unknown';}})()";
    // 每个进程只启动一次外壳后台探测。
    private static final AtomicBoolean processShellProbeStarted = new AtomicBoolean(false);

    /**
     * Runs manifest checks, reset and the fallback report in submission order on one thread. After
     * handleOnDestroy calls shutdownNow, execute throws RejectedExecutionException, which runCheck
     * catches and turns into a released gate.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Separate thread for route resolution. The getOrDrawRoute task queued in load runs before any
     * apiTxt body, so apiTxt reads the cache only after that first resolution has run.
     */
    private final ExecutorService txtExecutor = Executors.newSingleThreadExecutor();
    /**
     * Test and set its dirty flag and change its queue only while holding its monitor. The flag is
     * set in runCheck and cleared only in releaseCheck.
     */
    private final PendingQueue gate = new PendingQueue();
    /**
     * Posts result settling, probes, polls and the delayed apply and check tasks to the main
     * looper, so they run one after another.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds foreground, paused (playback), pageIdle and the pending-bundle flags. active means a
     * staged bundle is waiting to be switched in.
     */
    private final ActivityState policy = new ActivityState();
    /**
     * Reposts itself every second while a bundle is pending and the app is in the foreground; see
     * pollPlayback.
     */
    private final Runnable playbackPoll = this::pollPlayback;
    /**
     * Posted 30 seconds after the app stops with a pending bundle, and removed again on start, on
     * destroy and on the next stop.
     */
    private final Runnable backgroundApply = this::applyInBackground;
    private final UpdateState idleGate = new UpdateState();
    private final Runnable idleApply = this::resetIdleGateBody;
    /**
     * Pairs the idle gate with its task; armed is set when the task is posted and cleared whenever
     * it is removed.
     */
    private final TaskBinding idleSchedule = new TaskBinding(this, idleGate, idleApply);
    private final Runnable launchCheck = this::runLaunchCheck;

    private HotUpdateManager manager;
    private DnsRouteResolver routeResolver;
    private static DnsRouteResolver processRouteResolver;
    /**
     * Takes the values "off", "deferred", "running", "failed" or a lower-cased check status such
     * as "staged". Only "deferred" lets runLaunchCheck and scheduleLaunchCheck act, and getState
     * reports it as launchCheck.
     */
    private volatile String launchCheckState = "off";
    /**
     * Unmodifiable snapshot from the last manifestCandidates call; read by manifestUrl and
     * getState without locking, hence volatile.
     */
    private volatile List<String> lastManifestUrls = Collections.emptyList();
    private volatile String lastEntrySource = "";
    /**
     * Last result passed to deliver. releaseCheck hands it to calls that queued after that
     * delivery; with no such result they are rejected.
     */
    private volatile JSObject lastEvent;
    /**
     * True while a check started from JavaScript is running; only then does onUpdateStage forward
     * progress events.
     */
    private volatile boolean manualCheckActive;
    /**
     * While true, a staged or already pending bundle is reported as READY and left for the user to
     * confirm, instead of being switched in.
     */
    private volatile boolean deferManualApply;

    /**
     * Starting as foreground means the first handleOnStart after load does not look like a return
     * from background, so the launch check keeps its 15 s delay.
     */
    public HotUpdatePlugin() {
        policy.foreground = true;
    }

    @Override
    public void load() {
        Context context = getContext();
        File baseDir = new File(context.getFilesDir(), "hot-update");
        int binaryVersion = binaryVersionCode(context);
        // The manager keeps all bundle files under files/hot-update and compares bundles against
        // the installed app's version code; the key spec and package id are passed as given.
        manager = new HotUpdateManager(baseDir, binaryVersion,
                "key-id=9550e7483a34607ee170cf31ab9d7e04bcc547b475fb366633769070f7de2813",
                "com.example.shell");
        // One resolver per process, shared by every plugin instance; resolution is queued on
        // txtExecutor so it stays off the main thread.
        routeResolver = processRouteResolver(context);
        txtExecutor.execute(routeResolver::getOrDrawRoute);
        startShellBackgroundProbe();
        // Telemetry and progress hooks are set before any check can start, so early failures and
        // stages are not lost.
        manager.setTelemetry(this::reportHotUpdate);
        manager.setProgressListener(this::onUpdateStage);
        // When the manager reports a change against the binary, the stored base path is emptied so
        // Capacitor does not keep serving a directory from the old install.
        if (manager.reconcileWithBinary()) clearPersistedServerPath();
        if (manager.trustedKeyIds().isEmpty()) {
            Logger.warn(TAG, "未内置热更新验签公钥，所有热更新都会被拒绝");
        }
        // 启动失败次数已达回退条件：清掉热更根目录，回到内置 H5。
        if (manager.startupFallbackDue()) {
            clearPersistedServerPath();
            // rejectInstalled returns the rejected release name, which goes into the warning and
            // error report with the class "launch".
            reportFallback(manager.rejectInstalled(), "launch");
        }
        // Runs after the fallback step, so it sees whatever installed directory the manager
        // reports once a rejected bundle is dropped.
        armLaunchUpdate();
        // 启动检查延后 15 秒执行。
        if (getConfig().getBoolean("checkOnLaunch", true)) {
            // The state is set before posting so runLaunchCheck, which returns unless the state is
            // "deferred", will run when the post fires.
            launchCheckState = "deferred";
            mainHandler.postDelayed(launchCheck, 15000L);
        }
    }

    @Override
    public void handleOnStart() {
        // Returning within the 30 s window cancels the background switch; a pending bundle then
        // waits for an idle page again.
        mainHandler.removeCallbacks(backgroundApply);
        manager.setForeground(true);
        // A launch check that is still deferred runs at once on return to foreground (not on the
        // first start, which follows load and keeps its 15 s delay).
        if (!policy.foreground && "deferred".equals(launchCheckState)) scheduleLaunchCheck(0);
        policy.foreground = true;
        // busy was set on stop; clearing it here lets the foreground poll and idle paths decide
        // again.
        policy.busy = false;
        // pollPlayback stops reposting while in the background, so it is restarted here when a
        // bundle is still pending.
        if (policy.active) ensurePlaybackPoll();
    }

    @Override
    public void handleOnStop() {
        mainHandler.removeCallbacks(backgroundApply);
        // Leaving the foreground cancels the idle switch; the 30 s background task takes over when
        // a bundle is pending.
        mainHandler.removeCallbacks(idleSchedule.task);
        idleSchedule.gate.armed = false;
        if (manager != null) manager.setForeground(false);
        policy.foreground = false;
        if (policy.active) {
            // 有挂起包时，在后台停留 30 秒后应用。
            policy.busy = true;
            // Cancelled by handleOnStart if the user returns first; when it runs,
            // applyInBackground still checks the file picker counter and the policy state.
            mainHandler.postDelayed(backgroundApply, 30000L);
        }
    }

    @Override
    public void handleOnDestroy() {
        mainHandler.removeCallbacks(backgroundApply);
        mainHandler.removeCallbacks(idleSchedule.task);
        idleSchedule.gate.armed = false;
        mainHandler.removeCallbacks(launchCheck);
        stopPlaybackPoll();
        // shutdownNow interrupts a running check and drops queued executor work; txtExecutor is
        // only shut down, so a queued route lookup can still finish.
        executor.shutdownNow();
        txtExecutor.shutdown();
    }

    @PluginMethod
    public void check(PluginCall call) {
        // Missing or null deferApply counts as false. When runCheck cannot start a check, the main
        // thread decides whether to answer from a pending bundle, queue the call or retry.
        boolean deferApply = Boolean.TRUE.equals(call.getBoolean("deferApply", false));
        if (!runCheck(call, deferApply)) mainHandler.post(() -> checkDeferredBody(deferApply, call));
    }

    private boolean runCheck(PluginCall call) {
        return runCheck(call, false);
    }

    private boolean runCheck(PluginCall call, boolean deferApply) {
        // 同一时间只允许一次检查。
        boolean manual;
        synchronized (gate) {
            // Another check holds the gate, so the caller falls back to checkDeferredBody or the
            // launch check retries later.
            if (gate.dirty) return false;
            gate.dirty = true;
            // The launch check passes a null call, so it never counts as manual and sends no
            // progress events.
            manual = call != null;
        }
        manualCheckActive = manual;
        deferManualApply = call != null && deferApply;
        // Read on the calling thread before the executor runs, so the check compares against the
        // bundle stored when the check was requested.
        String activeBefore = manager.releaseNameOf(new File(persistedServerPath()));
        try {
            // A check started while the page is playing tells the manager to hold back heavy work.
            manager.setDeferHeavyWork(policy.paused);
            executor.execute(() -> runCheckWithManifestBody(activeBefore, call));
            return true;
        } catch (RejectedExecutionException ignored) {
            // The executor has been shut down: free the gate and settle any queued calls so
            // nothing waits forever.
            releaseCheck();
            return false;
        }
    }

    /**
     * Gathers at most two hosts: the bridge's configured hostname and the host of the default
     * manifest URL; loopback names and non-HTTPS URLs yield nothing.
     */
    private void startShellBackgroundProbe() {
        Set<String> candidates = new LinkedHashSet<>();
        String configuredHost = "";
        if (getBridge() != null && getBridge().getConfig() != null) {
            configuredHost = normalizeProbeHost(getBridge().getConfig().getHostname());
            if (!configuredHost.isEmpty()) candidates.add(configuredHost);
        }
        String fallbackHost = hostFromHttpsUrl(DEFAULT_MANIFEST_URL);
        if (!fallbackHost.isEmpty()) candidates.add(fallbackHost);
        // The static flag makes the probe start at most once per process, even if the plugin is
        // loaded again.
        if (!candidates.isEmpty() && processShellProbeStarted.compareAndSet(false, true)) {
            // The configured host is the probe origin when present; otherwise the first candidate,
            // which is then the default manifest host.
            String probeOrigin = configuredHost.isEmpty() ? candidates.iterator().next() : configuredHost;
            ArrayList<String> probeHosts = new ArrayList<>(candidates);
            if (!probeHosts.isEmpty()) {
                // The report is marked pending and any stale report cleared before the thread
                // starts, so shellProbeReport sees pending rather than an old result.
                synchronized (HostProber.LOCK) {
                    HostProber.pending = true;
                    HostProber.lastReport = null;
                }
                Thread thread = new Thread(() -> HostProber.runProbe(probeHosts, probeOrigin, "startup"),
                        "shell-bg-probe");
                // A daemon thread does not keep the process alive while probing.
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    private void runLaunchCheck() {
        // Repeated posts and early calls from scheduleLaunchCheck are ignored once the check has
        // left the "deferred" state.
        if (!"deferred".equals(launchCheckState)) return;
        mainHandler.removeCallbacks(launchCheck);
        launchCheckState = "running";
        // runCheck fails when a manual check holds the gate or the executor is gone; the state
        // goes back to "deferred" and another try is posted in 3 s.
        if (!runCheck(null)) {
            launchCheckState = "deferred";
            mainHandler.postDelayed(launchCheck, 3000L);
        }
    }

    /**
     * Only acts while the launch check is still deferred. A delay of 0 or less runs it
     * synchronously, so it must be called on the main thread; any earlier post is removed first so
     * one is outstanding.
     */
    private void scheduleLaunchCheck(long delayMs) {
        if (!"deferred".equals(launchCheckState)) return;
        mainHandler.removeCallbacks(launchCheck);
        if (delayMs <= 0L) {
            runLaunchCheck();
        } else {
            mainHandler.postDelayed(launchCheck, delayMs);
        }
    }

    @PluginMethod
    public void startupResult(PluginCall call) {
        boolean ok = Boolean.TRUE.equals(call.getBoolean("ok", false));
        String errorClass = call.getString("errorClass", "");
        // Stays 0 on success; on failure the manager returns its count for the release being
        // served.
        int failures = 0;
        if (ok) {
            manager.recordStartupSuccess();
        } else {
            failures = manager.recordStartupFailure(servingRelease(), errorClass);
        }
        // Computed after the failure is recorded, so the failure that reaches the limit already
        // reports fallbackDue true.
        boolean fallbackDue = !ok && manager.startupFallbackDue();
        mainHandler.post(() -> {
            if (ok) {
                // After a good start the deferred launch check runs 3 s later; after a failure it
                // runs at once.
                scheduleLaunchCheck(3000L);
            } else {
                scheduleLaunchCheck(0L);
            }
        });
        JSObject result = new JSObject();
        result.put("failures", failures);
        result.put("fallbackDue", fallbackDue);
        call.resolve(result);
    }

    @PluginMethod
    public void recoverStartup(PluginCall call) {
        String errorClass = call.getString("errorClass", "");
        mainHandler.post(() -> recoverStartupBody(errorClass, call));
    }

    private void checkDeferredBody(boolean deferApply, PluginCall call) {
        // A bundle is already pending, so no new download is needed: a deferring caller gets READY
        // at once, others get an apply attempt after a fresh playback probe.
        if (policy.active) {
            if (deferApply) {
                JSObject result = new JSObject();
                result.put("status", "READY");
                result.put("version", manager.installedVersion());
                result.put("message", "新版本已下载完成");
                call.resolve(result);
            } else {
                probeThen(() -> applyPendingBody(call));
            }
            return;
        }
        // 已有检查在进行：排队等待其结果；否则重新发起检查。
        boolean queued = false;
        synchronized (gate) {
            // The check that blocked runCheck is still running, so this call waits in the queue
            // and is settled with that check's result.
            if (gate.dirty) {
                gate.queue.add(call);
                queued = true;
            }
        }
        if (!queued) {
            // The blocking check finished between runCheck and this post, so a new check is tried;
            // it may again land here if another check has just started.
            check(call);
            return;
        }
        // A queued manual caller promotes a running launch check to manual, taking its deferApply.
        // If the check is already manual, any caller that does not defer turns deferral off for
        // everyone.
        if (!manualCheckActive) {
            manualCheckActive = true;
            deferManualApply = deferApply;
        } else if (!deferApply) {
            deferManualApply = false;
        }
    }

    private void runCheckDeferred(PluginCall call) {
        // Only manual checks get DEFERRED: the caller and every call queued behind this check. The
        // launch check was already set back to "deferred" on executor.
        JSObject result = new JSObject();
        result.put("status", "DEFERRED");
        result.put("message", "当前正在播放或处于后台，稍后再检查");
        // The launch check passes null, so only queued calls get the DEFERRED answer on its
        // behalf.
        if (call != null) call.resolve(result);
        ArrayList<PluginCall> waiting = gate.drain();
        for (PluginCall pending : waiting) pending.resolve(result);
        // Released last so every waiting call has already been answered with DEFERRED.
        releaseCheck();
    }

    @PluginMethod
    public void applyPending(PluginCall call) {
        // Runs on the main thread because it reads policy and may probe the WebView.
        mainHandler.post(() -> applyPendingCheck(call));
    }

    private void applyPendingCheck(PluginCall call) {
        // No bundle is pending, so the answer is UP_TO_DATE without touching the WebView.
        if (!policy.active) {
            JSObject result = new JSObject();
            result.put("status", "UP_TO_DATE");
            result.put("message", "当前已是最新版本");
            call.resolve(result);
            return;
        }
        probeThen(() -> applyPendingBody(call));
    }

    private void runCheckSettle(PluginCall call) {
        try {
            applyPendingManually(call);
        } finally {
            // In a finally block so the gate is freed even if the apply attempt throws.
            releaseCheck();
        }
    }

    private void applyPendingBody(PluginCall call) {
        applyPendingManually(call);
    }

    // 若可立即切换则应用挂起包并返回 true；否则回报 PENDING。
    private boolean applyPendingManually(PluginCall call) {
        File installedDir = manager.installedDir();
        String version = manager.installedVersion();
        int verdict;
        if (!policy.active) {
            // Without a pending bundle the verdict is set to a value other than 2, so the method
            // always reports PENDING.
            verdict = 1;
        } else {
            // launching marks a request to switch now; requestLaunch(true) then asks the policy
            // whether the switch may happen.
            policy.launching = true;
            verdict = policy.requestLaunch(true);
        }
        // Switches only when the verdict and the current policy state both equal 2 and the staged
        // directory still exists.
        if (verdict == 2 && policy.currentState() == 2
                && installedDir != null && installedDir.isDirectory()) {
            // The caller and queued calls are resolved before the base path changes, since the
            // page that made the call is replaced by the switch.
            deliver("UPDATED", version, "已更新到 " + version, call, false);
            applyNow(installedDir);
            return true;
        }
        // null when nothing is pending. When the app is in front and playing, the user is told the
        // switch follows playback; otherwise it follows going to the home screen.
        String waitMessage = !policy.active ? null
                : policy.foreground && policy.paused
                ? "发现新版本，将在退出播放后更新"
                : "发现新版本，将在回到桌面后更新";
        Logger.info(TAG, "手动检查有挂起包 " + version + "，暂不切换：" + waitMessage);
        // With no pending bundle the generic downloaded-and-waiting message is used.
        deliver("PENDING", version, waitMessage != null ? waitMessage : "已下载待应用 " + version,
                call, false);
        return false;
    }

    private void armLaunchUpdate() {
        File installedDir = manager.installedDir();
        if (installedDir == null) return;
        String persisted = persistedServerPath();
        // Only when the installed directory differs from the stored path: the policy is reset and
        // the directory written to the preference Capacitor reads at start.
        if (!installedDir.getAbsolutePath().equals(persisted)) {
            policy.reset();
            persistServerPath(installedDir.getAbsolutePath());
            Logger.info(TAG, "冷启动应用已下载热更 " + installedDir.getName());
        }
        // Runs whether or not the path changed, so the manager can drop directories other than the
        // installed one.
        manager.discardInactive();
    }

    @PluginMethod
    public void setPlaybackActive(PluginCall call) {
        boolean active = Boolean.TRUE.equals(call.getBoolean("active", false));
        // paused and heavy-work deferral are set on the calling thread before posting, so a check
        // started right after this call already sees the new playback state.
        if (manager != null) manager.setDeferHeavyWork(active);
        policy.paused = active;
        mainHandler.post(() -> setPlaybackActiveBody(active, call));
    }

    private void setPlaybackActiveBody(boolean active, PluginCall call) {
        boolean pending = policy.active;
        // Any earlier idle task is dropped first, so at most one is posted and its timing restarts
        // from this call.
        mainHandler.removeCallbacks(idleSchedule.task);
        idleSchedule.gate.armed = false;
        // Playback ended with a bundle pending: arm the gate and post the idle task after
        // IDLE_APPLY_DELAY_MS.
        if (!active && pending) {
            idleSchedule.gate.armed = true;
            mainHandler.postDelayed(idleSchedule.task, IDLE_APPLY_DELAY_MS);
        }
        // A launch check held back by playback runs IDLE_APPLY_DELAY_MS after playback ends.
        if (!active && "deferred".equals(launchCheckState)) scheduleLaunchCheck(IDLE_APPLY_DELAY_MS);
        call.resolve();
    }

    @PluginMethod
    public void acknowledgeNotice(PluginCall call) {
        mainHandler.post(() -> acknowledgeNoticeBody(call));
    }

    private void acknowledgeNoticeBody(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void apiTxt(PluginCall call) {
        // Queued behind the initial route resolution from load on the same thread.
        txtExecutor.execute(() -> apiTxtBody(call));
    }

    private void apiTxtBody(PluginCall call) {
        RouteResult result = routeResolver.getCachedResult();
        JSObject ret = new JSObject();
        ret.put("source", result.source);
        if (result.error != null) ret.put("error", result.error);
        // 只有 txt / cache 来源才附带线路文档。
        boolean hasText = "txt".equals(result.source)
                || "cache".equals(result.source);
        if (hasText) {
            try {
                JSONObject document = new JSONObject();
                JSONArray groups = new JSONArray();
                // All hosts go into a single group, giving {"groups":[[host, ...]]}.
                groups.put(new JSONArray(result.hosts));
                document.put("groups", groups);
                ret.put("document", document);
            } catch (JSONException exception) {
                // On a JSON error the call is rejected and no partial result is returned.
                call.reject("线路发现结果序列化失败：" + exception.getMessage());
                return;
            }
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void reset(PluginCall call) {
        // Runs on the executor, so it follows any check already queued there, and the stored path
        // is cleared before the bridge is pointed back at the bundled public assets.
        executor.execute(() -> {
            clearPersistedServerPath();
            bridge.setServerAssetPath("public");
            manager.reset();
            // Policy and poll state belong to the main thread, so their reset is posted there.
            mainHandler.post(this::resetIdleBody);
            call.resolve();
        });
    }

    private void resetIdleBody() {
        policy.reset();
        stopPlaybackPoll();
    }

    private void resetIdleGateBody() {
        idleGate.armed = false;
    }

    @PluginMethod
    public void getState(PluginCall call) {
        File installed = manager.installedDir();
        String serverBase = currentServerPath();
        // True when the WebView serves exactly the installed directory.
        boolean activeInstalled = installed != null && installed.getAbsolutePath().equals(serverBase);
        // An empty server path is passed as null, so only a path the manager maps to a release
        // counts as a hot update.
        boolean activeHotUpdate = manager.releaseNameOf(serverBase.isEmpty() ? null : new File(serverBase)) != null;
        JSObject result = new JSObject();
        result.put("bundledVersion", bundledVersion());
        result.put("installedVersion", manager.installedVersion());
        result.put("installedKeyId", manager.installedKeyId());
        result.put("trustedKeyIds", new JSArray(manager.trustedKeyIds()));
        result.put("activeSource", activeHotUpdate ? "hot-update" : "bundled");
        // && binds tighter than ||: pending when a bundle waits for a switch, or when an installed
        // bundle exists but is not being served.
        result.put("pendingApply", policy.active || installed != null && !activeInstalled);
        result.put("manifestUrl", manifestUrl());
        result.put("defaultManifestUrl", configuredManifestUrl());
        result.put("manifestCandidates", new JSArray(lastManifestUrls));
        result.put("entrySource", lastEntrySource);
        result.put("lastResult", manager.lastResult());
        result.put("lastCheckedAt", manager.lastCheckedAt());
        result.put("launchCheck", launchCheckState);
        result.put("rejectedVersion", manager.rejectedVersion());
        call.resolve(result);
    }

    @PluginMethod
    public void setManifestUrl(PluginCall call) {
        String url = call.getString("url");
        // A null or blank URL skips the HTTPS test and goes straight to the manager; a non-HTTPS
        // URL is rejected.
        if (url != null && !url.trim().isEmpty() && !ALLOW_CLEARTEXT && !FeatureFlags.isHttps(url)) {
            call.reject("release 构建只允许 HTTPS 清单地址");
            return;
        }
        try {
            manager.setManifestUrlOverride(url);
            call.resolve();
        } catch (IOException exception) {
            call.reject("保存清单地址失败：" + exception.getMessage());
        }
    }

    @PluginMethod
    public void shellProbeReport(PluginCall call) {
        ProbeReport report;
        // Read and cleared under the lock, so each finished report is returned once; later calls
        // get available false until a new report exists.
        synchronized (HostProber.LOCK) {
            report = HostProber.lastReport;
            HostProber.lastReport = null;
        }
        JSObject result = new JSObject();
        if (report == null) {
            result.put("available", false);
            result.put("pending", HostProber.isPending());
            call.resolve(result);
            return;
        }
        result.put("available", true);
        result.put("pending", false);
        result.put("probe_id", report.probeId);
        result.put("trigger", report.trigger);
        result.put("tail_timeout_ms", report.tailTimeoutMs);
        JSONArray results = new JSArray();
        for (HostResult hostResult : report.results) {
            JSObject entry = new JSObject();
            entry.put("host", hostResult.host);
            entry.put("outcome", hostResult.outcome);
            int httpStatus = hostResult.httpStatus;
            // Status and time to first byte are included only when set (positive, and zero or
            // more); otherwise the keys are left out.
            if (httpStatus > 0) {
                entry.put("http_status", httpStatus);
            }
            int ttfbMs = hostResult.ttfbMs;
            if (ttfbMs >= 0) {
                entry.put("ttfb_ms", ttfbMs);
            }
            entry.put("duration_ms", hostResult.durationMs);
            entry.put("selected", hostResult.selected);
            entry.put("order", hostResult.order);
            results.put(entry);
        }
        result.put("results", results);
        call.resolve(result);
    }

    public String activeSource() {
        // Based on the path the bridge is serving, not on what is installed.
        return servingRelease() != null ? "hot-update" : "bundled";
    }

    private void notifyStageBody(String status, String version, Integer progress) {
        JSObject event = new JSObject();
        event.put("status", status);
        if (version != null) event.put("version", version);
        if (progress != null) event.put("progress", progress.intValue());
        notifyListeners("hotUpdate", event, false);
    }

    void onUpdateStage(String status, String version, Integer progress) {
        // 只有手动检查时才向前端广播进度。
        if (!manualCheckActive) return;
        // May be called from the executor, so listener notification is posted to the main thread.
        mainHandler.post(() -> notifyStageBody(status, version, progress));
    }

    void reportHotUpdate(UpdateFailure event) {
        ErrorReport report = new ErrorReport(event.name, event.level, event.category, event.errorClass,
                event.httpStatus, event.progress, event.url, "", event.message, event.version);
        // Adds the WebView's major version to every failure report.
        report.putExtra("webview", webViewMajor());
        ErrorReporter.report(report);
    }

    private void recoverStartupBody(String errorClass, PluginCall call) {
        JSObject result = new JSObject();
        result.put("handled", true);
        // A pending bundle is tried first; if it cannot switch now, the page is reloaded instead.
        if (policy.active) {
            result.put("action", "pending");
            probeThen(this::recoverStartupReloadBody);
        } else if (servingRelease() != null && manager.startupFallbackDue()) {
            result.put("action", "bundled");
            fallBackToBundled(errorClass);
        } else {
            result.put("action", "reload");
            getBridge().reload();
        }
        call.resolve(result);
        // Runs after the call is resolved; any still-deferred launch check starts at once.
        scheduleLaunchCheck(0);
    }

    private void recoverStartupReloadBody() {
        // Called with no PluginCall, so only queued calls and listeners hear the result; the page
        // is reloaded when no switch happens.
        if (!applyPendingManually(null)) getBridge().reload();
    }

    // 先探测播放态再执行 action；探测超时则按未知状态继续。
    private void probeThen(Runnable action) {
        // Shared by the JavaScript callback and the timeout, so whichever comes first runs the
        // action and the other returns; the action runs once.
        AtomicBoolean done = new AtomicBoolean(false);
        Runnable timeout = () -> probeThenBody(done, action);
        try {
            getBridge().getWebView().evaluateJavascript(PLAYBACK_PROBE_SCRIPT,
                    value -> probeThenWithHostBody(done, timeout, action, value));
            // Posted after the script is queued; a callback that arrives first removes this
            // timeout.
            mainHandler.postDelayed(timeout, PROBE_TIMEOUT_MS);
        } catch (RuntimeException exception) {
            Logger.warn(TAG, "无法探测播放态：" + exception.getMessage());
            // When the WebView cannot be reached, the timeout path runs at once on this thread.
            timeout.run();
        }
    }

    private void probeThenBody(AtomicBoolean done, Runnable action) {
        if (!done.compareAndSet(false, true)) return;
        // The timeout parses a null probe value, and its state is handled the same way as a real
        // answer.
        int state = ActivityState.parseProbe(null);
        // State 0 only clears pageIdle and leaves paused as it was; other states set both, with 3
        // as idle and 1 as paused.
        if (state == 0) {
            policy.pageIdle = false;
        } else {
            policy.pageIdle = state == 3;
            policy.paused = state == 1;
        }
        action.run();
    }

    void probeThenWithHostBody(AtomicBoolean done,
                                       Runnable timeoutFallback, Runnable action, String playbackProbe) {
        if (!done.compareAndSet(false, true)) return;
        // The answer came in time, so the pending timeout is removed.
        mainHandler.removeCallbacks(timeoutFallback);
        int state = ActivityState.parseProbe(playbackProbe);
        if (state == 0) {
            policy.pageIdle = false;
        } else {
            policy.pageIdle = state == 3;
            policy.paused = state == 1;
        }
        action.run();
    }

    private void onPlaybackProbe(String value) {
        int state = ActivityState.parseProbe(value);
        // State 0 changes nothing here; the arming logic below then runs with the previous paused
        // value.
        if (state != 0) {
            if (state != 3) {
                policy.pageIdle = false;
                policy.paused = state == 1;
            } else {
                policy.pageIdle = true;
                policy.paused = false;
                // An idle page with a bundle pending that the policy lets launch: drop the idle
                // task, allow heavy work again and post the switch, skipping the arming below.
                if (policy.active && policy.requestLaunch(true) == 2) {
                    mainHandler.removeCallbacks(idleSchedule.task);
                    idleSchedule.gate.armed = false;
                    if (manager != null) manager.setDeferHeavyWork(false);
                    scheduleApply();
                    return;
                }
            }
        }
        boolean playing = policy.paused;
        if (manager != null) manager.setDeferHeavyWork(playing);
        boolean pending = policy.active;
        UpdateState idleState = idleSchedule.gate;
        boolean rearm;
        // Arms and posts the idle task once when playback stops with a bundle pending. While it
        // stays armed, later idle polls leave the posted task alone so they do not push it back
        // every second.
        if (!playing && pending) {
            if (!idleState.armed) {
                idleState.armed = true;
                rearm = true;
            } else {
                rearm = false;
            }
        } else {
            // Playing or nothing pending: disarm, and remove any posted idle task.
            idleState.armed = false;
            rearm = false;
        }
        if (!rearm) {
            if (playing || !pending) {
                mainHandler.removeCallbacks(idleSchedule.task);
            }
        } else {
            mainHandler.removeCallbacks(idleSchedule.task);
            mainHandler.postDelayed(idleSchedule.task, IDLE_APPLY_DELAY_MS);
        }
    }

    private void runCheckFailedBody(String message, PluginCall call) {
        settleCheck("FAILED", null, message, call);
    }

    private void stageDownloadedBody(CheckResult result, PluginCall call) {
        try {
            finishStaged(result, call);
        } finally {
            // In a finally block so the gate is freed even if finishStaged throws.
            releaseCheck();
        }
    }

    private void runCheckStageBody(CheckResult result, PluginCall call) {
        stageDownloaded(result, call);
    }

    private void runCheckSettleBody(CheckResult result, PluginCall call) {
        // The enum name becomes the status string sent to the caller.
        settleCheck(result.status.name(), result.version, result.message, call);
    }

    private void runCheckWithManifestBody(String activeBefore, PluginCall call) {
        try {
            // Runs on the executor. Candidates are rebuilt on each check, so a changed override or
            // config applies to the next check.
            CheckResult result = manager.check(manifestCandidates(), bundledVersion(), activeBefore);
            if (HotUpdateManager.isDeferred(result)) {
                // A deferred launch check goes back to "deferred" so the foreground, playback or
                // startup paths can run it again.
                if (call == null) launchCheckState = "deferred";
                mainHandler.post(() -> runCheckDeferred(call));
                return;
            }
            Logger.info(TAG, result.status + " " + result.message);
            // The launch check records its outcome, e.g. STAGED becomes "staged", which also stops
            // further launch-check scheduling.
            if (call == null) launchCheckState = result.status.name().toLowerCase(Locale.ROOT);
            if (result.status == CheckResult.Status.STAGED) {
                // A fresh download goes through a playback probe before deciding whether to
                // switch.
                mainHandler.post(() -> runCheckStageBody(result, call));
            } else {
                mainHandler.post(() -> runCheckSettleBody(result, call));
            }
        } catch (RuntimeException exception) {
            Logger.warn(TAG, "检查更新异常：" + exception.getMessage());
            // A RuntimeException during the check ends it as failed; the gate is released on the
            // main thread via settleCheck.
            if (call == null) launchCheckState = "failed";
            String message = "更新失败：" + exception.getMessage();
            mainHandler.post(() -> runCheckFailedBody(message, call));
        }
    }

    private void settleCheck(String status, String version, String message, PluginCall call) {
        // Someone waits when there is a caller or a queued call; a launch check with nobody queued
        // counts as not waiting.
        boolean waiting = call != null;
        if (!waiting) {
            synchronized (gate) {
                waiting = !gate.queue.isEmpty();
            }
        }
        // A bundle is already pending and someone waits: deferring callers get READY with the
        // installed version, others get a probe and an apply attempt, which releases the gate
        // itself.
        if (waiting && policy.active) {
            if (deferManualApply) {
                try {
                    String stagedVersion = manager.installedVersion();
                    deliver("READY", stagedVersion, "新版本 " + stagedVersion + " 已下载完成", call, false);
                } finally {
                    releaseCheck();
                }
                return;
            }
            probeThen(() -> runCheckSettle(call));
        } else {
            // Nobody waits or nothing is pending: deliver the result as given, then free the gate.
            try {
                deliver(status, version, message, call, false);
            } finally {
                releaseCheck();
            }
        }
    }

    private void stageDownloaded(CheckResult result, PluginCall call) {
        // The probe refreshes pageIdle and paused before finishStaged decides whether to switch
        // now.
        probeThen(() -> stageDownloadedBody(result, call));
    }

    private void finishStaged(CheckResult result, PluginCall call) {
        boolean waiting = call != null;
        if (!waiting) {
            synchronized (gate) {
                waiting = !gate.queue.isEmpty();
            }
        }
        // Deferred manual check: mark the bundle pending with launching false, let the policy
        // evaluate using pageIdle, report READY and start polling so the bundle can be applied
        // later.
        if (waiting && deferManualApply) {
            policy.active = true;
            policy.launching = false;
            policy.idle = false;
            policy.busy = false;
            policy.launched = false;
            policy.requestLaunch(policy.pageIdle);
            String message = "新版本 " + result.version + " 已下载完成";
            deliver("READY", result.version, message, call, false);
            Logger.info(TAG, "手动检查已下载 " + result.version + "，等待用户确认应用");
            ensurePlaybackPoll();
            return;
        }
        policy.active = true;
        // Only a waiting caller asks to launch now; otherwise an idle page is the only reason to
        // try.
        policy.launching = waiting;
        policy.idle = false;
        policy.busy = false;
        policy.launched = false;
        // Switches only when requestLaunch and currentState both give 2.
        boolean applied = policy.requestLaunch(waiting || policy.pageIdle) == 2
                && policy.currentState() == 2;
        String waitMessage = null;
        // Reached when the switch did not happen while a launch was requested; idle is set so this
        // wait message is built once.
        if (!applied && policy.active && policy.launching && !policy.idle && !policy.launched) {
            policy.idle = true;
            waitMessage = policy.foreground && policy.paused
                    ? "发现新版本，将在退出播放后更新"
                    : "发现新版本，将在回到桌面后更新";
        }
        String resultMessage = waitMessage != null ? waitMessage : result.message;
        deliver(applied ? "UPDATED" : "PENDING", result.version,
                applied ? "已更新到 " + result.version : resultMessage, call, !applied);
        if (applied) {
            // Uses the directory from the check result; applyNow checks again that it exists and
            // that the policy still allows the switch.
            applyNow(result.installedDir);
        } else {
            Logger.info(TAG, "已下载 " + result.version + "，静默挂起等待后台或冷启动切换：" + resultMessage);
            // Polling watches for an idle page so the pending bundle can switch without the user
            // leaving the app.
            ensurePlaybackPoll();
        }
    }

    private void deliver(String status, String version, String message, PluginCall call, boolean notify) {
        JSObject result = new JSObject();
        result.put("status", status);
        result.put("version", version);
        result.put("message", message);
        // Saved before resolving, so calls that queue after this delivery but before releaseCheck
        // still get this result.
        lastEvent = result;
        notifyListeners("hotUpdate", result, notify);
        if (call != null) call.resolve(result);
        // Delivers to everyone queued so far but leaves dirty set; the caller must still call
        // releaseCheck.
        ArrayList<PluginCall> waiting = gate.drain();
        for (PluginCall pending : waiting) pending.resolve(result);
    }

    private void releaseCheck() {
        // Clears the manual flags first, so no further stage events are sent once the gate is
        // free.
        manualCheckActive = false;
        deferManualApply = false;
        ArrayList<PluginCall> waiting;
        synchronized (gate) {
            // Dirty is cleared and the queue drained in one locked step, so no call can queue onto
            // a check that has already ended.
            gate.dirty = false;
            waiting = gate.drain();
        }
        for (PluginCall pending : waiting) {
            JSObject cached = lastEvent;
            if (cached != null) pending.resolve(cached);
            else pending.reject("检查已结束");
        }
    }

    private void applyInBackground() {
        // 文件选择器尚未返回时不切换 WebView 根目录。
        if (SequenceHolder.counter.get() > 0) {
            Logger.info(TAG, "文件选择器未返回，跳过后台应用热更");
            return;
        }
        // The policy may have changed in the 30 s since the post; nothing switches unless its
        // state is still 2.
        if (policy.currentState() != 2) return;
        applyNow(manager.installedDir());
    }

    private void scheduleApply() {
        // Posted so the switch runs after the current probe callback has finished.
        mainHandler.post(this::scheduleApplyBody);
    }

    private void scheduleApplyBody() {
        if (policy.currentState() != 2) return;
        applyNow(manager.installedDir());
    }

    private void applyNow(File installed) {
        if (installed == null || !installed.isDirectory()) return;
        // Checked again here because every caller reaches this point from a delayed or posted
        // task.
        if (policy.currentState() != 2) return;
        String nextBase = installed.getAbsolutePath();
        String previousBase = currentServerPath();
        // Policy and polling are reset before the switch, so no pending state outlives it.
        policy.reset();
        stopPlaybackPoll();
        // The path is stored before the switch, so the next cold start serves the same directory
        // even if the process dies during reload.
        persistServerPath(nextBase);
        // Already serving this directory: no reload, only the manager's inactive directories are
        // dropped.
        if (nextBase.equals(previousBase)) {
            Logger.info(TAG, "热更目录已是当前 WebView 根，不重载");
            manager.discardInactive();
            return;
        }
        Logger.info(TAG, "切换 WebView 根目录 " + nextBase);
        getBridge().setServerBasePath(nextBase);
    }

    private void pollPlayback() {
        // Stops the chain when nothing is pending or the app is in the background; handleOnStart
        // and finishStaged start it again.
        if (!policy.active || !policy.foreground) return;
        try {
            getBridge().getWebView().evaluateJavascript(PLAYBACK_PROBE_SCRIPT, this::onPlaybackProbe);
        } catch (RuntimeException exception) {
            Logger.warn(TAG, "播放态轮询失败：" + exception.getMessage());
        }
        // Rechecked after the script call, so the next poll is posted only while both conditions
        // still hold.
        if (policy.active && policy.foreground) mainHandler.postDelayed(playbackPoll, 1000L);
    }

    private void ensurePlaybackPoll() {
        // Removing first keeps a single poll chain, however often this is called.
        mainHandler.removeCallbacks(playbackPoll);
        mainHandler.postDelayed(playbackPoll, 1000L);
    }

    private void stopPlaybackPoll() {
        mainHandler.removeCallbacks(playbackPoll);
    }

    private String currentServerPath() {
        try {
            String current = getBridge().getServerBasePath();
            return current == null ? "" : current;
        } catch (RuntimeException exception) {
            return persistedServerPath();
        }
    }

    private String persistedServerPath() {
        String stored = webViewPrefs().getString(BASE_PATH_KEY, "");
        // Returns "" when no path is stored.
        return stored == null ? "" : stored;
    }

    private void fallBackToBundled(String errorClass) {
        clearPersistedServerPath();
        policy.reset();
        stopPlaybackPoll();
        // The stored path is cleared before the bridge moves to bundled assets, so a restart also
        // stays on the bundled H5.
        getBridge().setServerAssetPath("public");
        // The manager's rejection and the report run on the executor, after any check already
        // queued there.
        executor.execute(() -> fallBackToBundledReport(errorClass));
    }

    private void fallBackToBundledReport(String errorClass) {
        reportFallback(manager.rejectInstalled(), errorClass);
    }

    private void reportFallback(String rejected, String errorClass) {
        Logger.warn(TAG, "热更包 " + rejected + " 连续启动失败，回到内置 H5（" + errorClass + "）");
        String bundled = bundledVersion();
        ErrorReporter.report(new ErrorReport(
                "hotupdate.fallback.bundled", "warning", "fallback.bundled",
                errorClass, null, null, "", "", "回到内置 " + bundled, rejected));
    }

    private void persistServerPath(String path) {
        webViewPrefs().edit().putString(BASE_PATH_KEY, path).apply();
    }

    private void clearPersistedServerPath() {
        // An empty string is stored rather than removing the key.
        webViewPrefs().edit().putString(BASE_PATH_KEY, "").apply();
    }

    // Capacitor 从该偏好读取 serverBasePath。
    private SharedPreferences webViewPrefs() {
        return getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    private String servingRelease() {
        String serving = currentServerPath();
        return manager.releaseNameOf(serving.isEmpty() ? null : new File(serving));
    }

    /**
     * Preference key shared by persistServerPath, clearPersistedServerPath and
     * persistedServerPath.
     */
    private static final String BASE_PATH_KEY = "serverBasePath";

    // 读取内置 H5 的版本号，失败时返回 "0"。
    private String bundledVersion() {
        try (InputStream input = getContext().getAssets().open("public/poc-version.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
            // Any failure, including a missing file, bad JSON or no version key, gives "0".
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8))
                    .getString("version");
        } catch (Exception exception) {
            return "0";
        }
    }

    private static int binaryVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // On Android P and later the long code holds the major version in its upper 32 bits;
            // the int cast keeps the lower 32 bits, the plain version code. Any exception gives 0.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
            return (int) code;
        } catch (Exception exception) {
            return 0;
        }
    }

    // 返回 WebView 内核的主版本号。
    private String webViewMajor() {
        try {
            PackageInfo info = WebViewSupport.currentWebViewPackage(getContext());
            String versionName = info == null ? null : info.versionName;
            if (versionName == null) return "unknown";
            int dot = versionName.indexOf('.');
            // Text before the first dot, e.g. "96.0.1" gives "96"; with no dot, or a dot at index
            // 0, the whole name is returned.
            return dot > 0 ? versionName.substring(0, dot) : versionName;
        } catch (RuntimeException exception) {
            return "unknown";
        }
    }

    private String configuredManifestUrl() {
        // No override is passed, so this reflects only the config's manifestUrl, or the default
        // when pickUrl yields null.
        String configured = FeatureFlags.pickUrl(null, getConfig().getString("manifestUrl", null));
        return configured == null ? DEFAULT_MANIFEST_URL : configured;
    }

    /**
     * Order: override or config URL, then the manager's served manifest URL, then the first
     * candidate of the last check, then the default.
     */
    private String manifestUrl() {
        String explicit = FeatureFlags.pickUrl(manager.manifestUrlOverride(),
                getConfig().getString("manifestUrl", null));
        if (explicit != null) return explicit;
        String served = manager.servedManifestUrl();
        if (served != null) return served;
        List<String> candidates = lastManifestUrls;
        return candidates.isEmpty() ? DEFAULT_MANIFEST_URL : candidates.get(0);
    }

    private List<String> manifestCandidates() {
        String override = manager.manifestUrlOverride();
        String explicit = getConfig().getString("manifestUrl", null);
        // "explicit" when an override or config URL applies; otherwise "default". getState reports
        // it as entrySource.
        String entrySource = FeatureFlags.pickUrl(override, explicit) == null ? "default" : "explicit";
        // 系统信任库缺少 ISRG Root X1 时，把内置默认地址排到最前。
        int sdk = Build.VERSION.SDK_INT;
        boolean isrgMissing;
        // The root check runs once per process; the result is cached on TrustRootCache under its
        // class lock.
        synchronized (TrustRootCache.class) {
            if (TrustRootCache.isrgMissing == null) {
                List<String> roots = TrustRootCache.systemRootNames();
                boolean missing = true;
                // With a readable root list, the root counts as missing unless a name contains it.
                // With no list, it counts as present on Android 7.1 and later, missing below.
                if (roots != null && !roots.isEmpty()) {
                    for (String name : roots) {
                        if (name != null && name.contains("ISRG Root X1")) {
                            missing = false;
                            break;
                        }
                    }
                } else if (sdk >= Build.VERSION_CODES.N_MR1) {
                    missing = false;
                }
                TrustRootCache.isrgMissing = missing;
            }
            isrgMissing = TrustRootCache.isrgMissing;
        }
        ArrayList<String> urls = new ArrayList<>();
        // Built-in mirror list, split on commas with blanks dropped.
        String defaultSource = "https://mirror-a.example/shell-updates/manifest.json,https://mirror-b.example/shell-updates/manifest.json";
        for (String raw : defaultSource.split(",")) {
            String value = raw.trim();
            if (!value.isEmpty()) urls.add(value);
        }
        List<String> inline = Collections.emptyList();
        String pinned = FeatureFlags.pickUrl(override, explicit);
        List<String> resolved;
        // An override or config URL is the sole candidate, and the mirrors and default are not
        // tried.
        if (pinned != null) {
            // 显式地址是唯一候选。
            resolved = Collections.singletonList(pinned);
        } else {
            // 去重并只保留 HTTPS 地址。
            LinkedHashSet<String> deduped = new LinkedHashSet<>();
            // When the root is missing, the default goes first; adding it again later keeps that
            // position because the set ignores duplicates.
            if (isrgMissing) deduped.add(DEFAULT_MANIFEST_URL);
            if (inline != null) {
                for (String url : inline) {
                    if (FeatureFlags.isHttps(url) || ALLOW_CLEARTEXT) deduped.add(url.trim());
                }
            }
            // Either way the default precedes the mirrors, giving [default, mirror A, mirror B]
            // for the built-in list.
            deduped.add(DEFAULT_MANIFEST_URL);
            for (String url : urls) {
                if (FeatureFlags.isHttps(url) || ALLOW_CLEARTEXT) deduped.add(url.trim());
            }
            resolved = new ArrayList<>(deduped);
        }
        // Published for getState and manifestUrl after each call.
        lastManifestUrls = Collections.unmodifiableList(resolved);
        lastEntrySource = entrySource;
        Logger.info(TAG, "热更入口来源 " + entrySource + "，依次尝试 " + resolved.size()
                + " 个清单地址" + (isrgMissing ? "（系统无 ISRG Root X1，内置默认优先）" : ""));
        return resolved;
    }

    private static String normalizeProbeHost(String host) {
        if (host == null) return "";
        host = host.trim().toLowerCase(Locale.ROOT);
        // Empty names and loopback hosts give "", so they never become probe candidates.
        if (host.isEmpty() || "localhost".equals(host) || "127.0.0.1".equals(host)) return "";
        return host;
    }

    private static String hostFromHttpsUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        try {
            URI uri = URI.create(raw.trim());
            // Only HTTPS URLs yield a host; URI.create throws IllegalArgumentException on bad
            // syntax, which also gives "".
            if (!"https".equalsIgnoreCase(uri.getScheme())) return "";
            return normalizeProbeHost(uri.getHost());
        } catch (IllegalArgumentException error) {
            return "";
        }
    }

    /**
     * Synchronized on the class, so concurrent loads share one resolver per process, with its
     * cache file inside the hot-update directory.
     */
    private static synchronized DnsRouteResolver processRouteResolver(Context context) {
        File cacheFile = new File(context.getFilesDir(), "hot-update/endpoints.json");
        if (processRouteResolver == null) processRouteResolver = new DnsRouteResolver(cacheFile);
        return processRouteResolver;
    }
}
