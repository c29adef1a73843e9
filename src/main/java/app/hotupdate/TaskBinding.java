package app.hotupdate;

import prefs.PreferencesBackend;

/**
 * Groups the three references; all fields are final and set once here.
 */
public final class TaskBinding {
    public final PreferencesBackend source;
    public final UpdateState target;
    public final Runnable callback;

    public TaskBinding(PreferencesBackend source, UpdateState target, PluginTask callback) {
        this.source = source;
        this.target = target;
        this.callback = callback;
    }
}
