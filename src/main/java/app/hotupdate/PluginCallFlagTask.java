package app.hotupdate;

import com.getcapacitor.PluginCall;

/**
 * Id 0 runs checkRestoredMarker and any other id runs checkPlayback. Both receive the same flag
 * and call.
 */
public final class PluginCallFlagTask implements Runnable {
    public final int taskId;
    public final HotUpdatePlugin plugin;
    public final PluginCall call;
    public final boolean flag;

    public PluginCallFlagTask(HotUpdatePlugin plugin, boolean flag, PluginCall call, int taskId) {
        this.taskId = taskId;
        this.plugin = plugin;
        this.flag = flag;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                HotUpdatePlugin.lambda$checkRestoredMarker$3(this.plugin, this.flag, this.call);
                break;
            default:
                HotUpdatePlugin.lambda$checkPlayback$14(this.plugin, this.flag, this.call);
                break;
        }
    }
}
