package app.hotupdate;

import java.io.IOException;

/** 切到后台或延后重活时中断下载，由 HotUpdateManager 转成 DEFERRED 结果。 */
public final class DeferredInterrupt extends IOException {
    public DeferredInterrupt() {
        super(HotUpdateManager.DEFERRED);
    }
}
