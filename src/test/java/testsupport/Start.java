package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.MainActivity;
import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.ShellEntryActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric is the host. It registers the host's key store, launches
 * ShellEntryActivity as the launcher would, follows its intent to MainActivity, runs the looper and
 * prints the page the bridge loaded and the app's plugins it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        AndroidKeyStoreProvider.install();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ShellEntryActivity entry = Robolectric.buildActivity(ShellEntryActivity.class, launch).setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        System.out.println("ShellEntryActivity started " + next.getComponent().getShortClassName()
                + " (flags 0x" + Integer.toHexString(next.getFlags()) + "), finished: " + entry.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Bridge bridge = main.getBridge();
        String loaded = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        // A WebView requests an empty path as "/".
        System.out.println("MainActivity loaded: " + (TextUtils.isEmpty(Uri.parse(loaded).getPath()) ? loaded + "/" : loaded));
        Field field = Bridge.class.getDeclaredField("plugins");
        field.setAccessible(true);
        List<String> plugins = new ArrayList<>();
        for (Map.Entry<?, ?> plugin : ((Map<?, ?>) field.get(bridge)).entrySet()) {
            if (!((PluginHandle) plugin.getValue()).getPluginClass().getName().startsWith("com.getcapacitor.")) {
                plugins.add((String) plugin.getKey());
            }
        }
        System.out.println("App plugins: " + String.join(", ", plugins));
    }
}
