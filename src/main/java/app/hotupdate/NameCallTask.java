package app.hotupdate;

import com.getcapacitor.PluginCall;

/**
 * Id 1 runs recoverStartup. Id 0 and every other id both reach runCheck lambdas, but different
 * ones ($21 and $23).
 */
public final class NameCallTask implements Runnable {
    public final int taskId;
    public final HotUpdatePlugin plugin;
    public final PluginCall call;
    public final String name;

    public NameCallTask(HotUpdatePlugin plugin, String name, PluginCall call, int taskId) {
        this.taskId = taskId;
        this.plugin = plugin;
        this.name = name;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                HotUpdatePlugin.lambda$runCheck$21(this.plugin, this.name, this.call);
                break;
            case 1:
                HotUpdatePlugin.lambda$recoverStartup$22(this.plugin, this.name, this.call);
                break;
            default:
                HotUpdatePlugin.lambda$runCheck$23(this.plugin, this.name, this.call);
                break;
        }
    }
}
