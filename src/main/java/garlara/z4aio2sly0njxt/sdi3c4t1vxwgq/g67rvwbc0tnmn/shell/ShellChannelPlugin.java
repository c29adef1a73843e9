/*
 * Reports the APK's channel name to JS. load reads it once from the installed APK path and falls
 * back to "" on any exception. getChannel only returns the cached value and never rereads the APK.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell;

import app.diagnostics.ApkChannelReader;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ShellChannel")
public class ShellChannelPlugin extends Plugin {

    // load() 时从 APK 读取一次渠道名，避免每次 getChannel 都读；读不到即 ""。
    // volatile：写入与读取可能在不同线程。
    private volatile String cachedChannel = "";

    @Override
    public void load() {
        try {
            cachedChannel = ApkChannelReader.readChannelName(
                getContext().getApplicationInfo().sourceDir);
        } catch (Exception e) {
            cachedChannel = "";
        }
    }

    @PluginMethod
    public void getChannel(PluginCall call) {
        JSObject ret = new JSObject();
        // The null check covers readChannelName returning null, so JS always gets a string.
        ret.put("channel", cachedChannel == null ? "" : cachedChannel);
        call.resolve(ret);
    }
}
