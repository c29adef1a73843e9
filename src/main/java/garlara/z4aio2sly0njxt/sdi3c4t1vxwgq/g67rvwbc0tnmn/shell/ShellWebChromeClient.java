/*
 * Capacitor's Chrome client with two changes: every file-chooser opening increments
 * SequenceHolder.counter, and that counter is set back to 0 exactly once, either when the chooser
 * answers or when it was not shown. Video elements without a poster get a single cached 1×1
 * bitmap.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.shell;

import app.diagnostics.SequenceHolder;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.annotation.Nullable;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 文件选择器打开时计数，选择结束（提交或取消）或未能打开时复位一次；
 * 默认视频海报使用 1×1 透明图。
 */
public class ShellWebChromeClient extends BridgeWebChromeClient {

    public ShellWebChromeClient(Bridge bridge) {
        super(bridge);
    }

    /**
     * Created on first request and then reused for every later call.
     */
    @Nullable
    private Bitmap defaultVideoPoster;

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        if (defaultVideoPoster == null) {
            defaultVideoPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return defaultVideoPoster;
    }

    /**
     * The chooser's answer: resets the counter, then forwards the chosen files.
     */
    public static void onFilesChosen(Runnable resetOnce, ValueCallback<Uri[]> originalCallback, Uri[] uris) {
        resetOnce.run();
        originalCallback.onReceiveValue(uris);
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> originalCallback,
        FileChooserParams params
    ) {
        // Incremented before super runs, so an attempt is counted even if the chooser fails to
        // open.
        SequenceHolder.counter.incrementAndGet();

        // compareAndSet lets only the first of the callback and the finally path reset the
        // counter.
        AtomicBoolean reset = new AtomicBoolean(false);
        Runnable resetOnce = () -> {
            if (reset.compareAndSet(false, true)) {
                SequenceHolder.counter.set(0);
            }
        };

        ValueCallback<Uri[]> callback = uris -> onFilesChosen(resetOnce, originalCallback, uris);

        boolean handled = false;
        try {
            handled = super.onShowFileChooser(webView, callback, params);
            return handled;
        } finally {
            // If super returns false or throws, handled stays false and the counter is reset here;
            // an exception still propagates after the reset.
            if (!handled) resetOnce.run();
        }
    }
}
