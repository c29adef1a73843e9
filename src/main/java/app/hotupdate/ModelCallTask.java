package app.hotupdate;

import com.getcapacitor.PluginCall;

/**
 * Id 0 runs runStage, id 1 runs stageDownloaded, and any other id runs settleStaged. Each receives
 * the same request and call.
 */
public final class ModelCallTask implements Runnable {
    public final int taskId;
    public final CheckResult request;
    public final HotUpdatePlugin plugin;
    public final PluginCall call;

    public ModelCallTask(HotUpdatePlugin plugin, CheckResult request, PluginCall call, int taskId) {
        this.taskId = taskId;
        this.plugin = plugin;
        this.request = request;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                HotUpdatePlugin.lambda$runStage$13(this.plugin, this.request, this.call);
                break;
            case 1:
                HotUpdatePlugin.lambda$stageDownloaded$10(this.plugin, this.request, this.call);
                break;
            default:
                HotUpdatePlugin.lambda$settleStaged$20(this.plugin, this.request, this.call);
                break;
        }
    }
}
