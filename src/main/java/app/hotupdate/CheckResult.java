package app.hotupdate;

import java.io.File;

/** 一次检查更新的结果：状态、版本、已装目录与说明。 */
public final class CheckResult {

    public enum Status { STAGED, UP_TO_DATE, FAILED }

    public final Status status;
    public final String version;
    public final File installedDir;
    public final String message;
    /** Same text as message; stored as lastResult and compared with HotUpdateManager.DEFERRED. */
    public final String reason;

    /** @param code 1 已下载待应用，2 已是最新，3 失败或延后。 */
    public CheckResult(int code, String version, File installedDir, String message) {
        this.status = code == 1 ? Status.STAGED : code == 2 ? Status.UP_TO_DATE : Status.FAILED;
        this.version = version;
        this.installedDir = installedDir;
        this.message = message;
        this.reason = message;
    }
}
