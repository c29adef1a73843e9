/*
 * Runs a signed hot-update cycle for an app shell. The constructor loads persisted state from
 * state.json under baseDir. check then fetches and verifies a manifest from one of several
 * endpoints, compares versions, downloads the package with Range resume and SHA-256 checking,
 * extracts it into a staging folder, renames it into releases and records it as installed. All
 * mutable state sits in one HotUpdateState guarded by this object's monitor and is written back by
 * persist after every change. The volatile foreground and deferHeavyWork flags are polled between
 * steps and inside the read loop, so moving to the background aborts work with the DEFERRED
 * result. Startup bookkeeping through reconcileWithBinary, recordStartupFailure,
 * startupFallbackDue and rejectInstalled lets the host drop an update that keeps failing to
 * launch.
 */
package app.hotupdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import archive.ZipExtractor;

/**
 * 热更新管理器：拉取并验签清单，下载并校验更新包，解压到 releases 目录，
 * 并持久化安装状态与启动失败记录。
 */
public final class HotUpdateManager {

    /** 因切到后台或延后重活而中止本次检查的结果标记。 */
    public static final String DEFERRED = "deferred-background";

    /**
     * Package limit of 200 MiB (200 * 1024 * 1024 = 209715200 bytes), handed to the manifest
     * verifier; the download itself is bounded by the manifest's declared size through fetch's
     * maxBytes.
     */
    private static final long MAX_PACKAGE_BYTES = 200L * 1024 * 1024;
    /**
     * Manifest bodies are capped at 64 KiB (65536 bytes): fetch throws as soon as its running
     * total passes this, so an oversized manifest fails before any JSON parsing.
     */
    private static final long MAX_MANIFEST_BYTES = 64 * 1024;
    /**
     * Defaults copied into the mutable connectTimeoutMs and readTimeoutMs fields when the object
     * is built.
     */
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    /**
     * Root of every file this class owns: state.json and its .tmp, download.zip with its .partial
     * sidecar, and the releases tree.
     */
    private final File baseDir;
    private final File releasesDir;    // <baseDir>/releases
    private final File stateFile;      // <baseDir>/state.json
    /**
     * Shell version code of this process; it is stored into state on install and compared by
     * reconcileWithBinary on later launches.
     */
    private final int binaryVersionCode;
    private final TrustedKeys trustedKeys;
    private final String appId;
    /**
     * Loaded once in the constructor and changed only under this object's monitor; each change is
     * followed by persist or persistQuietly so the file mirrors memory.
     */
    private HotUpdateState state;
    /**
     * Reset to null at the start of each check and set only after a manifest verifies, so readers
     * see the endpoint that actually served the update.
     */
    private volatile String servedManifestUrl;
    /** 遥测出口；未注册时默认 {@link UpdateCallback#NOOP}。 */
    private volatile UpdateCallback telemetry = UpdateCallback.NOOP;
    /** 阶段进度回调；未注册时默认 {@link LogListener#NOOP}。 */
    private volatile LogListener progressListener = LogListener.NOOP;
    /** 可配置的网络超时（毫秒）；默认 8s/20s，调用方可通过 {@link #setNetworkTimeouts} 覆盖。 */
    private int connectTimeoutMs = CONNECT_TIMEOUT_MS;
    /**
     * Plain fields read by fetch each time it opens a connection, so new values apply from the
     * next request on.
     */
    private int readTimeoutMs = READ_TIMEOUT_MS;
    /** 应用前台标记：切到后台时中断下载与解压。 */
    private volatile boolean foreground = true;
    /** 为 true 时中断下载与解压（DeferredInterrupt）。 */
    private volatile boolean deferHeavyWork;

    /** @param binaryVersionCode 当前壳的版本号，用于 {@link #reconcileWithBinary} 判定。 */
    public HotUpdateManager(File baseDir, int binaryVersionCode, String trustedKeysText, String appId) {
        this.baseDir = baseDir;
        this.releasesDir = new File(baseDir, "releases");
        this.stateFile = new File(baseDir, "state.json");
        this.binaryVersionCode = binaryVersionCode;
        // Parsed once; the same key set feeds manifest verification, reconcileWithBinary and
        // trustedKeyIds.
        this.trustedKeys = TrustedKeys.parse(trustedKeysText);
        this.appId = appId;
        HotUpdateState loaded;
        // A missing state file means a first run and yields an empty state.
        if (!stateFile.isFile()) {
            loaded = new HotUpdateState();
        } else {
            // 状态文件读取或解析失败时回落为空状态
            try (InputStream in = new FileInputStream(stateFile)) {
                // The whole file is read into memory because JSONObject is built from a String.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                loaded = new HotUpdateState();
                loaded.installedVersion = HotUpdateState.readString(json, "installedVersion");
                loaded.installedDir = HotUpdateState.readString(json, "installedDir");
                loaded.installedKeyId = HotUpdateState.readString(json, "installedKeyId");
                // Absent numeric fields default to 0, matching persist, which omits launchFailures
                // when it is 0.
                loaded.binaryVersionCode = json.optInt("binaryVersionCode", 0);
                loaded.manifestUrlOverride = HotUpdateState.readString(json, "manifestUrlOverride");
                loaded.lastResult = HotUpdateState.readString(json, "lastResult");
                loaded.lastCheckedAt = HotUpdateState.readString(json, "lastCheckedAt");
                loaded.launchFailures = json.optInt("launchFailures", 0);
                loaded.launchFailedVersion = HotUpdateState.readString(json, "launchFailedVersion");
                loaded.rejectedVersion = HotUpdateState.readString(json, "rejectedVersion");
            } catch (IOException | JSONException e) {
                loaded = new HotUpdateState();
            }
        }
        this.state = loaded;
    }

    /**
     * Static bridges route events and stage updates through this manager's exception-swallowing
     * emitters; fetch reaches the stage bridge through progress.manager.
     */
    public static void emitEvent(HotUpdateManager manager, UpdateFailure event) {
        manager.emit(event);
    }

    public static void emitDownloadingStage(HotUpdateManager manager, String version, Integer progress) {
        manager.emitStage("DOWNLOADING", version, progress);
    }

    /**
     * 启动期状态整理：已装目录缺失、壳版本号变化或信任根不再包含已装包的 keyId 时，
     * 清空已装更新。
     * @return 是否发生了清理。
     */
    public synchronized boolean reconcileWithBinary() {
        // With no installed update there is nothing to reconcile, and returning early also avoids
        // building a File from a null name.
        if (state.installedDir == null) return false;
        boolean missingDir = !new File(releasesDir, state.installedDir).isDirectory();
        // Any change of shell version code, up or down, counts because the test is plain
        // inequality. Example: installed under code 41, now running 42, so the update is cleared.
        boolean tooOld = state.binaryVersionCode != binaryVersionCode;
        // Removing a key from the trusted set invalidates the package that was installed under it.
        boolean keysChanged = !trustedKeys.contains(state.installedKeyId);
        if (missingDir || tooOld || keysChanged) {
            // clearInstalled deletes the whole releases directory, not only the installed folder,
            // then persists quietly.
            clearInstalled();
            return true;
        }
        return false;
    }

    // ---------------- 对外 API ----------------

    /** 检查并更新：清单 → 版本比较 → 下载 → 大小/SHA-256 校验 → 解压 → 安装。 */
    public CheckResult check(String manifestUrl, String wrapperVersion) {
        return check(manifestUrl, wrapperVersion, null);
    }

    /** 同 {@link #check(String, String)}，附带宿主当前正在运行的版本 {@code runningVersion}（安装后其目录不被清理）。 */
    public CheckResult check(String manifestUrl, String wrapperVersion, String runningVersion) {
        return check(Collections.singletonList(manifestUrl), wrapperVersion, runningVersion);
    }

    /** 依次尝试多个清单地址的 {@link #check(String, String, String)}，并记录结果与检查时间。 */
    public CheckResult check(List<String> manifestUrls, String wrapperVersion, String runningVersion) {
        // doCheck runs outside the lock so slow network I/O does not block the synchronized
        // getters; only the result bookkeeping below is synchronized.
        CheckResult result = doCheck(manifestUrls, wrapperVersion, runningVersion);
        synchronized (this) {
            state.lastResult = result.reason;
            // US locale keeps the digits ASCII; the time is formatted in the default time zone.
            state.lastCheckedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            try {
                persist();
            } catch (IOException ignored) {
                // 结果记录失败不影响本次返回
            }
        }
        return result;
    }

    /** 最终实际使用的清单 URL；本次未拿到清单时为 null。 */
    public String servedManifestUrl() {
        return servedManifestUrl;
    }

    /**
     * With both extra names null, pruneKeeping keeps only state.installedDir, so every other
     * folder under releases is removed, including leftover .staging folders.
     */
    public synchronized void discardInactive() {
        if (state.installedDir == null) return;
        pruneKeeping(null, null);
    }

    /**
     * Returns the folder only if it still exists on disk; installedVersion and installedKeyId go
     * through this check, so they report null once the folder has vanished.
     */
    public synchronized File installedDir() {
        if (state.installedDir == null) return null;
        File dir = new File(releasesDir, state.installedDir);
        return dir.isDirectory() ? dir : null;
    }

    public synchronized String installedKeyId() {
        return installedDir() == null ? null : state.installedKeyId;
    }

    public synchronized String installedVersion() {
        return installedDir() == null ? null : state.installedVersion;
    }

    public synchronized String lastCheckedAt() {
        return state.lastCheckedAt;
    }

    public synchronized String lastResult() {
        return state.lastResult;
    }

    public synchronized String manifestUrlOverride() {
        return state.manifestUrlOverride;
    }

    /**
     * 记录已装版本的一次启动失败；离线与超时不计数。
     * @return 当前连续失败次数；版本不是已装版本时为 0。
     */
    public synchronized int recordStartupFailure(String version, String reason) {
        // A failure counts only for the installed release whose folder exists; the version is
        // matched against installedDir, which an install sets to the version string.
        if (version != null && version.equals(state.installedDir) && installedDir() != null) {
            if (reason != null) {
                String trimmed = reason.trim();
                // Reasons are trimmed before comparing, so " offline " is ignored too; these two
                // causes neither raise nor reset the counter.
                if (trimmed.equals("offline") || trimmed.equals("timeout")) {
                    return 0;
                }
            }
            // Consecutive-failure counter: a repeat on the same version increments it, and a
            // different version restarts it at 1. Example: two failures of 1.2.0 give 2, and
            // startupFallbackDue then returns true.
            state.launchFailures = version.equals(state.launchFailedVersion) ? state.launchFailures + 1 : 1;
            state.launchFailedVersion = version;
            persistQuietly();
            return state.launchFailures;
        }
        return 0;
    }

    public synchronized void recordStartupSuccess() {
        // Skips the disk write when there is nothing to clear.
        if (state.launchFailures == 0 && state.launchFailedVersion == null) return;
        state.launchFailures = 0;
        state.launchFailedVersion = null;
        persistQuietly();
    }

    /** 拒绝当前已装版本：记为被拒版本并清空已装更新，返回被拒的版本。 */
    public synchronized String rejectInstalled() {
        // Stores the installed version, possibly null, as rejected before clearing; doCheck then
        // skips manifests whose version is not above it.
        String rejected = state.rejectedVersion = state.installedVersion;
        state.launchFailures = 0;
        state.launchFailedVersion = null;
        clearInstalled();
        return rejected;
    }

    public synchronized String rejectedVersion() {
        return state.rejectedVersion;
    }

    /** 若文件直接位于 releases 目录下，返回其版本目录名；否则返回 null。 */
    public String releaseNameOf(File file) {
        if (file == null) return null;
        File parent = file.getParentFile();
        // Absolute paths are compared as strings, so a path given through another spelling of the
        // same directory does not match.
        if (parent != null && parent.getAbsolutePath().equals(releasesDir.getAbsolutePath())) {
            String name = file.getName();
            if (!name.isEmpty()) return name;
        }
        return null;
    }

    public synchronized void reset() {
        clearInstalled();
    }

    public synchronized void setManifestUrlOverride(String url) throws IOException {
        // Blank or whitespace-only input clears the override; otherwise the trimmed URL is stored.
        // A persist failure here propagates to the caller.
        state.manifestUrlOverride = url != null && !url.trim().isEmpty() ? url.trim() : null;
        persist();
    }

    /** 已装版本连续启动失败达到 2 次时需要回退。 */
    public synchronized boolean startupFallbackDue() {
        String installed = state.installedDir;
        // Two consecutive failures of the installed version trip the fallback; failures recorded
        // for any other version never count.
        return installed != null && installed.equals(state.launchFailedVersion) && state.launchFailures >= 2;
    }

    public Set<String> trustedKeyIds() {
        return trustedKeys.ids();
    }

    /**
     * The installed update wins only when it is strictly newer than the shell's bundled version.
     * Example: installed 1.3.0 with wrapper 1.4.0 gives 1.4.0, so a stale update does not raise
     * the baseline.
     */
    private synchronized String currentVersion(String wrapperVersion) {
        String installed = installedVersion();
        if (installed != null && VersionComparator.compare(installed, wrapperVersion) > 0) {
            return installed;
        }
        return wrapperVersion;
    }

    private CheckResult doCheck(List<String> rawEndpoints, String wrapperVersion, String runningVersion) {
        // Entries are trimmed and null or blank ones dropped; the list order is the order
        // endpoints are tried in.
        List<String> endpoints = new ArrayList<>();
        if (rawEndpoints != null) {
            for (String u : rawEndpoints) {
                if (u != null && !u.trim().isEmpty()) endpoints.add(u.trim());
            }
        }
        if (endpoints.isEmpty()) {
            emit(new UpdateFailure("hotupdate.manifest.failed", "error", "manifest.failed",
                    "config", null, null, null, "未配置清单地址", wrapperVersion));
            // Result codes used in this file: 1 means installed and ready, 2 means nothing newer
            // to take, 3 means failure or deferral.
            return new CheckResult(3, null, null, "未配置清单地址");
        }
        File updateDir = null;
        // Fixed download path reused across checks; its .partial sidecar carries the resume
        // metadata.
        File packageFile = new File(baseDir, "download.zip");
        // 被中断时保留已下载的包，供下次续传
        boolean keepPackage = false;
        try {
            // Returns before any directory is created or any request is made.
            if (!foreground || deferHeavyWork) {
                return new CheckResult(3, null, null, DEFERRED);
            }
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure.
            if (!baseDir.mkdirs() && !baseDir.isDirectory()) {
                throw new IOException("无法创建 " + baseDir);
            }
            emitStage("CHECKING", null, null);
            servedManifestUrl = null;
            // 依次尝试各清单端点：网络/超时失败先在同一端点重试一次，再换下一个；
            // 其他失败记下结果后继续尝试下一个端点，拿到清单即停。
            UpdateManifest manifest = null;
            CheckResult failure = null;
            String lastNetworkEndpoint = null;
            IOException lastNetworkError = null;
            boolean retried = false;
            int endpointIndex = 0;
            // Example with endpoints A and B: A times out twice (one retry), then B is tried; if
            // B's signature fails, failure holds B's error and the loop ends without a manifest.
            while (endpointIndex < endpoints.size()) {
                final String endpoint = endpoints.get(endpointIndex);
                emit(new UpdateFailure("hotupdate.manifest.start", "info", "manifest.start",
                        "", null, null, endpoint, "", wrapperVersion));
                try {
                    // With no sink, fetch buffers the body and returns it; offset 0 makes a plain
                    // GET.
                    byte[] manifestBytes = fetch(endpoint, MAX_MANIFEST_BYTES, null, null, 0L);
                    String manifestJson = new String(manifestBytes, StandardCharsets.UTF_8);
                    // Rejections come back as SignatureException, JSONException,
                    // IllegalArgumentException or IOException and move on to the next endpoint.
                    manifest = ManifestVerifier.verify(
                            manifestJson, endpoint, trustedKeys, appId, MAX_PACKAGE_BYTES);
                    servedManifestUrl = endpoint;
                    break;
                } catch (DeferredInterrupt e) {
                    // Rethrown so the outer handler turns it into DEFERRED instead of recording an
                    // endpoint failure.
                    throw e;
                } catch (IOException e) {
                    // First network or timeout error on this endpoint: try the same index again
                    // without advancing.
                    if (isRotatableNetwork(e) && !retried) {
                        retried = true;
                        continue;
                    }
                    // Second network error in a row: remember it as the fallback reason and move
                    // on, with no telemetry yet.
                    if (isRotatableNetwork(e)) {
                        retried = false;
                        lastNetworkEndpoint = endpoint;
                        lastNetworkError = e;
                        endpointIndex++;
                        continue;
                    }
                    // Other I/O failures, such as an HTTP error status or an oversized body, are
                    // reported at once and replace any earlier failure.
                    failure = manifestFailed(endpoint, wrapperVersion, e);
                } catch (SignatureException | JSONException | IllegalArgumentException e) {
                    failure = manifestFailed(endpoint, wrapperVersion, e);
                }
                retried = false;
                endpointIndex++;
            }
            if (manifest == null) {
                // A recorded non-network failure wins; the last network error is reported only
                // when every endpoint failed on the network.
                if (failure == null && lastNetworkError != null) {
                    failure = manifestFailed(lastNetworkEndpoint, wrapperVersion, lastNetworkError);
                }
                // At least one reason is set here, because every pass of the loop ends in a break,
                // a recorded failure or a stored network error.
                return failure;
            }

            String currentVersion = currentVersion(wrapperVersion);
            // Only a strictly newer manifest goes on. Example: manifest 1.4.0 against current
            // 1.4.0 returns code 2.
            if (VersionComparator.compare(manifest.version, currentVersion) <= 0) {
                return new CheckResult(2, currentVersion, null, "已是最新（" + currentVersion + "）");
            }
            String rejected = rejectedVersion();
            // A version at or below the rejected one is skipped even when it is newer than
            // current, so a release that failed to launch is not installed again; installing a
            // strictly newer release clears the block.
            if (rejected != null && VersionComparator.compare(manifest.version, rejected) <= 0) {
                return new CheckResult(2, currentVersion, null, "已回退内置版本，跳过启动失败的 " + rejected);
            }

            // Null means the package verified. On failure the file is kept only for a deferral, so
            // the next check can resume it.
            CheckResult downloadFailure = downloadPackage(manifest, packageFile, endpoints);
            if (downloadFailure != null) {
                keepPackage = isDeferred(downloadFailure);
                return downloadFailure;
            }
            // Checked after the download and again after staging is cleared; both times the
            // verified package stays on disk for the next attempt.
            if (!foreground || deferHeavyWork) {
                keepPackage = true;
                return new CheckResult(3, null, null, DEFERRED);
            }
            if (!releasesDir.mkdirs() && !releasesDir.isDirectory()) {
                throw new IOException("无法创建 " + releasesDir);
            }
            // Extraction goes to "<version>.staging" so a half-extracted tree never carries the
            // final name; a staging folder left from an earlier run is removed first.
            updateDir = new File(releasesDir, manifest.version + ".staging");
            deleteRecursively(updateDir);
            if (!foreground || deferHeavyWork) {
                keepPackage = true;
                return new CheckResult(3, null, null, DEFERRED);
            }
            emitStage("EXTRACTING", manifest.version, 100);
            ZipExtractor.extract(packageFile, updateDir);
            File releaseDir = new File(releasesDir, manifest.version);
            // An existing folder of the same version is removed first, because renameTo onto an
            // existing directory can fail.
            deleteRecursively(releaseDir);
            // After a successful rename updateDir no longer exists, so the delete in finally does
            // nothing.
            if (!updateDir.renameTo(releaseDir)) {
                throw new IOException("无法启用新版本目录");
            }
            // State switches under the lock only after the files are in place, and is persisted
            // before pruning, so an interruption while pruning leaves state pointing at the new
            // release.
            synchronized (this) {
                String oldReleaseName = state.installedDir;
                state.installedVersion = manifest.version;
                state.installedDir = manifest.version;
                state.installedKeyId = manifest.keyId;
                state.binaryVersionCode = binaryVersionCode;
                state.rejectedVersion = null;
                state.launchFailures = 0;
                state.launchFailedVersion = null;
                persist();
                // Keeps the new release, the previously installed one and the running one; every
                // other folder under releases is deleted.
                pruneKeeping(oldReleaseName, runningVersion);
            }
            return new CheckResult(1, manifest.version, releaseDir, "已下载待应用 " + manifest.version);
        } catch (DeferredInterrupt e) {
            keepPackage = true;
            return new CheckResult(3, null, null, DEFERRED);
        } catch (IOException | NoSuchAlgorithmException | IllegalArgumentException e) {
            emit(UpdateFailure.fromError("hotupdate.install.failed", "install.failed", e, null, null,
                    wrapperVersion));
            return new CheckResult(3, null, null, "更新失败：" + e.getMessage());
        } finally {
            // Always removes staging and, unless it was kept for resume, the zip; the .partial
            // sidecar is not touched here.
            deleteRecursively(updateDir);
            if (!keepPackage) packageFile.delete();
        }
    }

    private CheckResult manifestFailed(String manifestUrl, String wrapperVersion, Exception cause) {
        emit(UpdateFailure.fromError("hotupdate.manifest.failed",
                "manifest.failed", cause, null, manifestUrl, wrapperVersion));
        // Signature failures get their own prefix so they read differently from other failures.
        String prefix = cause instanceof SignatureException ? "签名校验失败：" : "更新失败：";
        return new CheckResult(3, null, null, prefix + cause.getMessage());
    }

    /**
     * 依次尝试包地址及其镜像，支持 Range 续传，下载后校验大小与 SHA-256。
     * @return 成功时为 null，否则为失败结果。
     */
    private CheckResult downloadPackage(UpdateManifest manifest, File packageFile,
                                        List<String> manifestUrls) throws IOException, NoSuchAlgorithmException {
        // One digest serves all attempts: it is reset at the top of each one and, when resuming,
        // first fed the bytes already on disk.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        ZipProgress progress = new ZipProgress(this, manifest.url, manifest.version, 0L, 0L);
        IOException pendingFailure = null;
        boolean digestVerified = false;
        // The list starts with manifest.url; urlIndex advances only on repeated network errors, so
        // retries after bad data or a rejected range stay on the same URL.
        List<String> urls = packageMirrors(manifest.url, manifestUrls);
        int urlIndex = 0;
        boolean inconsistentChunkRetried = false;
        boolean networkRetried = false;
        boolean missingRangeRestarted = false;
        while (urlIndex < urls.size()) {
            String useUrl = urls.get(urlIndex);
            emit(new UpdateFailure("hotupdate.zip.start", "info", "zip.start",
                    "", null, null, useUrl, "", manifest.version));
            digest.reset();
            try {
                // Recomputed on every attempt, so after discardPartial the next pass starts from
                // 0.
                long offset = reusablePrefix(manifest, packageFile);

                progress = new ZipProgress(this, useUrl, manifest.version,
                        offset, manifest.size);
                progress.reportProgress(0);
                // Share of the package already on disk. Example: 60 MiB of a 200 MiB package gives
                // 30, reported once as the starting stage progress.
                int startPercent = progress.totalBytes > 0L
                        ? (int) Math.min(100L, progress.startOffset * 100L / progress.totalBytes)
                        : 0;
                if (startPercent > progress.maxProgress) {
                    progress.maxProgress = startPercent;
                    emitDownloadingStage(this, manifest.version, startPercent);
                }
                // 仅当已有续传前缀时重算已落盘部分摘要
                if (offset > 0) {
                    hashExisting(packageFile, digest);
                }
                // A one-element array lets fetch hand back the response ETag; it starts as the
                // stored ETag so a resume sends If-Range.
                String[] etagHolder = new String[]{partialEtag(packageFile)};
                boolean ranged = offset > 0;
                // Appends only when resuming; otherwise the file is truncated.
                try (FileOutputStream out = new FileOutputStream(packageFile, ranged)) {
                    // Only the missing bytes are allowed, and fetch fails on anything more.
                    // Example: size 1000 with offset 400 allows 600.
                    long remaining = manifest.size - offset;
                    fetch(useUrl, remaining, new HashingOutputStream(out, digest), progress, offset,
                            etagHolder[0], etagHolder);
                } finally {
                    // Runs even when fetch throws, so an interrupted download leaves metadata with
                    // the latest ETag for the next resume.
                    if (!etagHolder[0].isEmpty()) {
                        writePartial(packageFile, manifest.version, manifest.sha256, etagHolder[0]);
                    }
                }
                String actualSha256 = hex(digest.digest());
                // Length and hash must both match; a short file with a correct prefix still fails
                // here.
                if (packageFile.length() == manifest.size
                        && actualSha256.equals(manifest.sha256)) {
                    digestVerified = true;
                    break;
                }
                // 首次校验不符时丢弃部分文件，从头重下一次
                if (!inconsistentChunkRetried) {
                    // One retry covers both a size and a hash mismatch; a second mismatch is
                    // reported, and because keepPackage stays false, doCheck's finally deletes the
                    // file.
                    inconsistentChunkRetried = true;
                    discardPartial(packageFile);
                    continue;
                }
                // Length is checked first so a size mismatch is reported as such and not as a hash
                // failure.
                if (packageFile.length() != manifest.size) {
                    emit(new UpdateFailure("hotupdate.size.failed", "error",
                            "size.failed", "size", null, progress.loadedBytes, useUrl,
                            "大小与签名清单不符", manifest.version));
                    return new CheckResult(3, manifest.version, null,
                            "大小与签名清单不符，已丢弃下载包");
                }
                emit(new UpdateFailure("hotupdate.sha256.failed", "error",
                        "sha256.failed", "sha256", null, progress.loadedBytes, useUrl,
                        "sha256 校验失败", manifest.version));
                return new CheckResult(3, manifest.version, null,
                        "sha256 校验失败，已丢弃下载包");
            } catch (DeferredInterrupt e) {
                throw e;
            } catch (IOException e) {
                String message = e.getMessage() == null ? "" : e.getMessage();
                // These three prefixes are the resume-rejection messages thrown by fetch; every
                // other message is handled as an ordinary download error.
                if (!message.startsWith("HTTP 200") && !message.startsWith("HTTP 416")
                        && !message.startsWith("HTTP 206 range")) {
                    // 网络/超时失败：同一地址重试一次，再换下一个镜像
                    if (isRotatableNetwork(e) && !networkRetried) {
                        networkRetried = true;
                        // Continuing without advancing urlIndex retries the same mirror.
                        continue;
                    }
                    if (isRotatableNetwork(e)) {
                        // Second network error on this mirror: move to the next one and keep the
                        // error as the reason in case every mirror fails.
                        urlIndex++;
                        pendingFailure = e;
                        networkRetried = false;
                        continue;
                    }
                    emit(UpdateFailure.fromError("hotupdate.zip.failed", "zip.failed", e,
                            progress.loadedBytes, useUrl, manifest.version));
                    return new CheckResult(3, manifest.version, null, "更新失败：" + e.getMessage());
                }
                // 续传不被服务端接受：丢弃部分文件，从头重下一次
                if (missingRangeRestarted) {
                    emit(UpdateFailure.fromError("hotupdate.zip.failed", "zip.failed", e,
                            progress.loadedBytes, useUrl, manifest.version));
                    return new CheckResult(3, manifest.version, null, "更新失败：" + e.getMessage());
                }
                // Only one restart from zero is allowed per download; after it, the same URL is
                // tried again with offset 0, and a second rejected resume ends the attempt.
                discardPartial(packageFile);
                missingRangeRestarted = true;
            }
        }
        // Reached only when network errors used up every mirror, or the list was empty, in which
        // case pendingFailure is null.
        if (!digestVerified) {
            emit(UpdateFailure.fromError("hotupdate.zip.failed", "zip.failed", pendingFailure,
                    progress.loadedBytes, manifest.url, manifest.version));
            String reason = pendingFailure == null ? "下载失败" : pendingFailure.getMessage();
            return new CheckResult(3, manifest.version, null,
                    "更新失败：" + reason);
        }
        return null;
    }

    /**
     * Removes every release folder, including one the host may be running; reset, rejectInstalled
     * and reconcileWithBinary all go through here.
     */
    private void clearInstalled() {
        state.installedVersion = null;
        state.installedDir = null;
        state.installedKeyId = null;
        deleteRecursively(releasesDir);
        persistQuietly();
    }

    private byte[] fetch(String urlStr, long maxBytes, OutputStream sink,
                         ZipProgress progress, long offset) throws IOException {
        // Overload without ETag handling: an empty ETag and no holder.
        return fetch(urlStr, maxBytes, sink, progress, offset, "", null);
    }

    /**
     * 下载到 {@code sink}（为 null 时返回内容字节）。{@code offset > 0} 时发起 Range 续传，
     * 服务端不接受续传时抛出以 "HTTP 200" / "HTTP 416" / "HTTP 206 range" 开头的 IOException。
     * 响应中的 ETag 写入 {@code etagHolder[0]}。
     */
    private byte[] fetch(String urlStr, long maxBytes, OutputStream sink, ZipProgress progress,
                         long offset, String etag, String[] etagHolder) throws IOException {
        // Checked before connecting and on every read, so a background switch stops a download
        // within one buffer.
        if (!foreground || deferHeavyWork) {
            throw new DeferredInterrupt();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        // Caches are disabled and no-cache is requested so an intermediary does not answer with a
        // stale manifest or range.
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (offset > 0L) {
            // Open-ended range from the first missing byte; with If-Range, a changed resource
            // comes back as a full 200 body, which is rejected below.
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
            if (etag != null && !etag.isEmpty()) {
                connection.setRequestProperty("If-Range", etag);
            }
        }
        try {
            int responseCode = connection.getResponseCode();
            // The ETag is captured before the status checks, so even a rejected response updates
            // the stored value.
            String responseEtag = connection.getHeaderField("ETag");
            if (etagHolder != null && responseEtag != null && !responseEtag.isEmpty()) {
                etagHolder[0] = responseEtag;
            }
            // A 200 for a range request means the range was ignored; appending that body would mix
            // two downloads, so it becomes a resume-rejection error.
            if (offset > 0L && responseCode == 200) {
                throw new IOException("HTTP 200 " + urlStr);
            }
            if (responseCode == 416) {
                throw new IOException("HTTP 416 " + urlStr);
            }
            if (offset > 0L && responseCode == 206) {
                // The range must run exactly from offset to the declared end: offset 400 with
                // maxBytes 600 requires "bytes 400-999/1000".
                if (!contentRangeMatches(connection.getHeaderField("Content-Range"), offset, offset + maxBytes)) {
                    throw new IOException("HTTP 206 range " + urlStr);
                }
            } else if (responseCode != 200) {
                throw new IOException("HTTP " + responseCode + " " + urlStr);
            }
            // Buffers only when no sink is given; with a sink the method returns an empty array.
            ByteArrayOutputStream buffer = sink == null ? new ByteArrayOutputStream() : null;
            OutputStream out = sink != null ? sink : buffer;
            byte[] buf = new byte[16384];
            long total = 0L;
            try (InputStream in = connection.getInputStream()) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (!foreground || deferHeavyWork) {
                        throw new DeferredInterrupt();
                    }
                    total += n;
                    // total counts only this response's body, so the limit applies to what
                    // remains, not to the whole file.
                    if (total > maxBytes) {
                        throw new IOException("响应超过大小上限");
                    }
                    out.write(buf, 0, n);
                    if (progress != null) {
                        // Percent of this response, e.g. 300 of 600 bytes gives 50; it drives the
                        // 50 and 100 milestones sent to reportProgress.
                        int percent = maxBytes <= 0L ? 0 : (int) Math.min(100L, total * 100L / maxBytes);
                        progress.loadedBytes = (int) total;
                        int milestone = percent >= 100 ? 100 : percent >= 50 ? 50 : 0;
                        if (progress.lastProgress < 50 && milestone >= 50) {
                            progress.reportProgress(50);
                        }
                        if (progress.lastProgress < 100 && milestone >= 100) {
                            progress.reportProgress(100);
                        }
                        long start = progress.startOffset;
                        long totalSize = progress.totalBytes;
                        // With no known total, the overall size falls back to offset plus this
                        // response's limit.
                        if (totalSize <= 0L) {
                            totalSize = start + maxBytes;
                        }
                        // Overall progress includes the resumed prefix. Example: offset 400 with
                        // 300 read of a 1000-byte total gives 70.
                        int overall = totalSize <= 0L
                                ? 0
                                : (int) Math.min(100L, (start + total) * 100L / totalSize);
                        // 至少前进 2%（或到达 100%）才回调一次
                        if ((overall == 100 || overall - progress.maxProgress >= 2)
                                && overall > progress.maxProgress) {
                            progress.maxProgress = overall;
                            emitDownloadingStage(progress.manager, progress.version, overall);
                        }
                    }
                }
            }
            return buffer == null ? new byte[0] : buffer.toByteArray();
        } finally {
            // Disconnect runs on every exit path, including deferral and limit errors.
            connection.disconnect();
        }
    }

    /**
     * Depth-first: children go first because File.delete fails on a non-empty directory. Null or
     * missing files are ignored, and failed deletes are silent.
     */
    public static void deleteRecursively(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    // -------- 续传（Range）与完整性校验 --------

    private static void discardPartial(File packageFile) {
        // Removes both the package and its sidecar, so the next reusablePrefix starts fresh.
        if (packageFile != null && packageFile.exists()) {
            packageFile.delete();
        }
        File partial = partialFile(packageFile);
        if (partial.exists()) {
            partial.delete();
        }
    }

    /**
     * 续传仅当 partial 元数据与当前清单（版本+sha256）一致，且已落盘字节数有效
     * （>0 且 <size）时复用；否则丢弃部分文件并从 0 重下。返回可复用起点偏移。
     */
    private static long reusablePrefix(UpdateManifest manifest, File packageFile) throws IOException {
        // Example: metadata for 1.4.0 with a matching hash and 600 of 1000 bytes on disk returns
        // 600; a full 1000-byte file returns 0 and is downloaded again, since only a strictly
        // shorter prefix is reused.
        PartialMeta meta = readPartial(partialFile(packageFile));
        long len = packageFile.isFile() ? packageFile.length() : 0L;
        boolean match = meta != null && manifest.version.equals(meta.version)
                && manifest.sha256.equalsIgnoreCase(meta.sha256);
        if (match && len > 0 && len < manifest.size) return len;
        discardPartial(packageFile);
        // A fresh sidecar with an empty ETag is written so that even a fresh download, once
        // interrupted, can be resumed.
        writePartial(packageFile, manifest.version, manifest.sha256, "");
        return 0L;
    }

    private static File partialFile(File packageFile) {
        // The sidecar sits next to the package: download.zip gets download.zip.partial.
        return new File(packageFile.getParentFile(), packageFile.getName() + ".partial");
    }

    private static PartialMeta readPartial(File pf) {
        if (pf == null || !pf.isFile()) return null;
        try {
            JSONObject json = new JSONObject(new String(readAll(pf), StandardCharsets.UTF_8));
            String version = json.optString("version", "");
            String sha256 = json.optString("sha256", "");
            // Metadata missing either the version or the hash counts as no metadata.
            if (!version.isEmpty() && !sha256.isEmpty()) {
                return new PartialMeta(version, sha256, json.optString("etag", ""));
            }
        } catch (IOException | JSONException e) {
            // 元数据不可读时视为无续传
        }
        return null;
    }

    private static void writePartial(File packageFile, String version, String sha256, String etag) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("version", version);
            json.put("sha256", sha256);
            // A null ETag is stored as empty, which partialEtag and fetch treat as having no ETag.
            json.put("etag", etag == null ? "" : etag);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Overwrites the sidecar in place, unlike persist's temp-file swap.
        try (OutputStream out = new FileOutputStream(partialFile(packageFile), false)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String partialEtag(File packageFile) {
        PartialMeta meta = readPartial(partialFile(packageFile));
        return meta == null ? "" : meta.etag;
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            return bytes.toByteArray();
        }
    }

    /** 对文件现有内容增量计算 SHA-256（续传时先累计已下载部分的摘要）。 */
    private static void hashExisting(File file, MessageDigest digest) throws IOException {
        byte[] buf = new byte[16384];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) > 0) digest.update(buf, 0, n);
        }
    }

    /** 包地址镜像：清单中的包地址优先，再按各清单端点的协议/主机/端口拼上同一路径。 */
    public static List<String> packageMirrors(String packageUrl, List<String> manifestUrls) {
        List<String> mirrors = new ArrayList<>();
        // The manifest's own URL always comes first; mirrors only copy its path onto each
        // endpoint's origin.
        if (packageUrl != null && !packageUrl.isEmpty()) mirrors.add(packageUrl);
        URL parsedUrl;
        try {
            // An unparseable package URL yields just that URL, or nothing if it is empty, and no
            // mirrors.
            parsedUrl = new URL(packageUrl);
        } catch (MalformedURLException e) {
            return mirrors;
        }
        // getFile keeps the query string along with the path.
        String path = parsedUrl.getFile();
        if (manifestUrls == null) return mirrors;
        for (String endpoint : manifestUrls) {
            if (endpoint == null || endpoint.trim().isEmpty()) continue;
            try {
                URL endpointUrl = new URL(endpoint.trim());
                URL mirror = new URL(endpointUrl.getProtocol(), endpointUrl.getHost(),
                        endpointUrl.getPort(), path);
                String mirrorUrl = mirror.toString();
                // Deduplicated by string, so an endpoint on the package's own origin does not add
                // a second copy.
                if (!mirrors.contains(mirrorUrl)) mirrors.add(mirrorUrl);
            } catch (MalformedURLException ignored) {
            }
        }
        return mirrors;
    }

    public static boolean isRotatableNetwork(Exception e) {
        // Only the "network" and "timeout" kinds rotate; callers treat every other kind as a hard
        // failure.
        String kind = UpdateFailure.classify(e);
        return "network".equals(kind) || "timeout".equals(kind);
    }

    /**
     * The regex already guarantees digits, so null here means the number overflows a long.
     */
    private static Long parseRangeLong(String token) {
        try {
            return Long.parseLong(token);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** 续传响应的 Content-Range 必须恰为 {@code bytes start-(size-1)/size}。 */
    public static boolean contentRangeMatches(String contentRange, long start, long size) {
        if (contentRange == null || start < 0 || size <= start) return false;
        // Compiled on each call; "bytes" is matched case-insensitively with flexible spacing, but
        // the whole trimmed header must match.
        Matcher matcher = Pattern.compile("(?i)bytes\\s+(\\d+)-(\\d+)/(\\d+)")
                .matcher(contentRange.trim());
        if (!matcher.matches()) return false;
        Long responseStart = parseRangeLong(matcher.group(1));
        Long responseEnd = parseRangeLong(matcher.group(2));
        Long responseTotal = parseRangeLong(matcher.group(3));
        // Comparing with the long parameters unboxes each Long, so numbers are compared, not
        // references. Example: start 400 with size 1000 accepts only "bytes 400-999/1000".
        return responseStart != null && responseEnd != null && responseTotal != null
                && responseStart == start && responseTotal == size
                && responseEnd == size - 1 && responseEnd >= responseStart;
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff maps negative bytes to 0–255, so each byte prints as exactly two
            // lowercase hex digits; the result is compared with manifest.sha256 by case-sensitive
            // equals.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static boolean isDeferred(CheckResult result) {
        // Deferral is signalled only through the reason string DEFERRED.
        return result != null && DEFERRED.equals(result.reason);
    }

    /** 先写临时文件再改名替换 state.json。 */
    private void persist() throws IOException {
        // Recreates baseDir in case it was removed since the last write.
        if (!baseDir.mkdirs() && !baseDir.isDirectory()) {
            throw new IOException("无法创建 " + baseDir);
        }
        try {
            JSONObject json = new JSONObject();
            HotUpdateState.putString(json, "installedVersion", state.installedVersion);
            HotUpdateState.putString(json, "installedDir", state.installedDir);
            HotUpdateState.putString(json, "installedKeyId", state.installedKeyId);
            json.put("binaryVersionCode", state.binaryVersionCode);
            HotUpdateState.putString(json, "manifestUrlOverride", state.manifestUrlOverride);
            HotUpdateState.putString(json, "lastResult", state.lastResult);
            HotUpdateState.putString(json, "lastCheckedAt", state.lastCheckedAt);
            // A count of zero is left out; the constructor defaults the missing field to 0.
            if (state.launchFailures > 0) {
                json.put("launchFailures", state.launchFailures);
            }
            HotUpdateState.putString(json, "launchFailedVersion", state.launchFailedVersion);
            HotUpdateState.putString(json, "rejectedVersion", state.rejectedVersion);
            // Written to state.json.tmp and then renamed, so an interrupted write leaves the
            // previous state.json in place.
            File tmp = new File(stateFile.getParentFile(), stateFile.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(stateFile)) {
                throw new IOException("无法写入 " + stateFile);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void persistQuietly() {
        try {
            persist();
        } catch (IOException ignored) {
            // 状态记录失败不影响当前会话
        }
    }

    /** 遥测发送口：失败一律不抛。 */
    private void emit(UpdateFailure event) {
        try {
            // Only RuntimeException is caught; Errors still propagate.
            telemetry.onUpdateFailed(event);
        } catch (RuntimeException ignored) {
            // 遥测一律不抛，绝不影响更新主流程
        }
    }

    /** 阶段进度入口：回调失败一律不抛。 */
    private void emitStage(String stage, String version, Integer progress) {
        try {
            progressListener.log(stage, version, progress);
        } catch (RuntimeException ignored) {
            // 同遥测：进度回调失败不影响更新主流程
        }
    }

    /** 删除 releases 下除已装目录及给定两个目录名之外的所有目录。 */
    private void pruneKeeping(String previousFolder, String runningFolder) {
        // listFiles returns null when releases is missing or unreadable, leaving nothing to prune.
        File[] children = releasesDir.listFiles();
        if (children == null) return;
        for (File child : children) {
            String name = child.getName();
            // installedDir is read from state at call time, so right after an install it already
            // names the new release.
            if (name.equals(state.installedDir)
                    || name.equals(previousFolder) || name.equals(runningFolder)) continue;
            deleteRecursively(child);
        }
    }

    /**
     * Read by doCheck and fetch; setting it stops an active check at its next poll with the
     * DEFERRED result.
     */
    public void setDeferHeavyWork(boolean deferHeavyWork) {
        this.deferHeavyWork = deferHeavyWork;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * No validation: HttpURLConnection treats 0 as no timeout and rejects negative values when the
     * next connection is set up.
     */
    public void setNetworkTimeouts(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public void setProgressListener(LogListener listener) {
        // Null restores the no-op listener, so emitStage never calls through null.
        progressListener = listener == null ? LogListener.NOOP : listener;
    }

    public void setTelemetry(UpdateCallback telemetry) {
        // Null restores the default exit, so emit never calls through null.
        this.telemetry = telemetry == null ? UpdateCallback.NOOP : telemetry;
    }

}
