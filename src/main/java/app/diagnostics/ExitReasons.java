package app.diagnostics;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

public abstract class ExitReasons {
    /**
     * ApplicationExitInfo needs API 30, so callers must check the SDK level before calling this.
     */
    public static List<ApplicationExitInfo> getExitReasons(ActivityManager manager) {
        return manager.getHistoricalProcessExitReasons(
                null,   // package name — null = the calling app's own package
                0,      // pid — 0 = all processes
                0       // max — 0 = no limit
        );
    }
}
