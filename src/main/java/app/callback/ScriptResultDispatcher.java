/*
 * Receives the string an evaluated script hands back and routes it by kind to a static handler,
 * passing the stored target along. Any kind other than 1 drops the value.
 */
package app.callback;

import android.webkit.ValueCallback;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;

/**
 * Script results grouped by kind. Kind 1 hands the launch probe's answer to MainActivity.
 */
public final class ScriptResultDispatcher implements ValueCallback<String> {
    public final int kind;
    public final Object target;

    public ScriptResultDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(String value) {
        switch (this.kind) {
            case 1:
                MainActivity.deliverLaunchProbe((MainActivity) this.target, value);
                return;
        }
    }
}
