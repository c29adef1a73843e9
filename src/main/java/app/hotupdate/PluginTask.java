package app.hotupdate;

/**
 * One Runnable class serves several plugin lambdas, chosen by taskId. Ids 0 to 5 are mapped, and
 * any other id runs reset.
 */
public final class PluginTask implements Runnable {
    public final int taskId;
    public final HotUpdatePlugin plugin;

    public PluginTask(HotUpdatePlugin plugin, int taskId) {
        this.taskId = taskId;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        // These ids must stay in step with the code that creates the tasks.
        switch (taskId) {
            case 0:
                HotUpdatePlugin.lambda$applyPlayback$15(this.plugin);
                break;
            case 1:
                HotUpdatePlugin.lambda$settleFailedCheck$4(this.plugin);
                break;
            case 2:
                HotUpdatePlugin.lambda$setPlaybackActive$16(this.plugin);
                break;
            case 3:
                HotUpdatePlugin.lambda$runSettleCheck$5(this.plugin);
                break;
            case 4:
                HotUpdatePlugin.lambda$setAuto$17(this.plugin);
                break;
            case 5:
                HotUpdatePlugin.lambda$runApplyPending$9(this.plugin);
                break;
            default:
                HotUpdatePlugin.lambda$reset$19(this.plugin);
                break;
        }
    }
}
