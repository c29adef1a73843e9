package app.hotupdate;

/**
 * Lets one object act as both listener types by routing log calls and update events to the
 * plugin's handlers.
 */
public final class PluginListenerAdapter implements UpdateCallback, LogListener {
    public final HotUpdatePlugin plugin;

    public PluginListenerAdapter(HotUpdatePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void log(String source, String message, Integer code) {
        plugin.onUpdateStage(source, message, code);
    }

    @Override
    public final void onUpdateFailed(UpdateFailure event) {
        plugin.reportHotUpdate(event);
    }
}
