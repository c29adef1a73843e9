package com.getcapacitor.plugin;

import android.webkit.ValueCallback;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;

/**
 * ValueCallback grouped by kind. Kind 1 hands the launch probe's answer to MainActivity.
 */
public final class a_2 implements ValueCallback<String> {
    public final int kind;
    public final Object target;

    public a_2(int kind, Object target) {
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
