package app.hotupdate;

import com.getcapacitor.PluginCall;

/**
 * Ids 0 to 6 each select a plugin lambda that receives the call. Any other id runs
 * runResetAfterFailure, so an unmapped id ends in the reset path and does not fail.
 */
public final class PluginCallTask implements Runnable {
    public final int taskId;
    public final PluginCall call;
    public final HotUpdatePlugin plugin;

    public PluginCallTask(HotUpdatePlugin plugin, PluginCall call, int taskId) {
        this.taskId = taskId;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                HotUpdatePlugin.lambda$checkDeferred$8(this.plugin, this.call);
                break;
            case 1:
                HotUpdatePlugin.lambda$runDeferredReport$6(this.plugin, this.call);
                break;
            case 2:
                HotUpdatePlugin.lambda$acknowledgeNotice$12(this.plugin, this.call);
                break;
            case 3:
                HotUpdatePlugin.lambda$readStorageState$2(this.plugin, this.call);
                break;
            case 4:
                HotUpdatePlugin.lambda$applyPending$7(this.plugin, this.call);
                break;
            case 5:
                HotUpdatePlugin.lambda$recoverStartup$0(this.plugin, this.call);
                break;
            case 6:
                HotUpdatePlugin.lambda$check$1(this.plugin, this.call);
                break;
            default:
                HotUpdatePlugin.lambda$runResetAfterFailure$18(this.plugin, this.call);
                break;
        }
    }
}
