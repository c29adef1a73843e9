/*
 * Locks the activity to portrait or landscape when JS asks. lock maps the mode string to an
 * ActivityInfo constant and takes the next sequence number under the counter's monitor. It then
 * posts applyLock to the UI thread. applyLock applies the orientation only if no later lock took a
 * newer number, but resolves the call either way.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import app.diagnostics.Counter;

@CapacitorPlugin(name = "ShellOrientation")
public class ShellOrientationPlugin extends Plugin {

    // 连续多次调用可能让多条转向任务入队——用递增序号做代际门，仅最新一次生效。
    private final Counter orientation = new Counter();

    private void applyLock(int seq, Activity activity, int requested, PluginCall call) {
        boolean latest;
        synchronized (orientation) {
            latest = seq == orientation.count;
        }
        if (latest) activity.setRequestedOrientation(requested);
        call.resolve();
    }

    @PluginMethod
    public void lock(PluginCall call) {
        int requested;
        try {
            String mode = call.getString("orientation");
            if ("portrait".equals(mode)) requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            else if ("landscape".equals(mode)) requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            else throw new IllegalArgumentException("unsupported orientation");
        } catch (IllegalArgumentException e) {
            call.reject("unsupported orientation");
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("no activity");
            return;
        }
        int seq;
        // Calls A then B get seq 1 and 2. When A's task runs, count is already 2, so only B's
        // orientation is set.
        synchronized (orientation) { seq = ++orientation.count; }
        activity.runOnUiThread(() -> applyLock(seq, activity, requested, call));
    }
}
