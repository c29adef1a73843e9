package app.hotupdate;

/**
 * Lets one object act as both listener types by routing log calls and update events to the
 * plugin's static forwarders.
 */
public final class PluginListenerAdapter implements UpdateEventListener, LogListener {
    public final HotUpdatePlugin plugin;

    public PluginListenerAdapter(HotUpdatePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void log(String source, String message, Integer code) {
        HotUpdatePlugin.forwardLog(plugin, source, message, code);
    }

    @Override
    public final void onEvent(UpdateFailure event) {
        HotUpdatePlugin.forwardEvent(plugin, event);
    }
}
