package app.hotupdate;

import app.base.SentryProxy;

/**
 * 热更流程完成回调。
 */
public interface UpdateCallback {
    /**
     * Implicitly static final: a single instance shared by every implementation, whose
     * onUpdateFailed does nothing.
     */
    SentryProxy NOOP = new SentryProxy(3);

    void onUpdateFailed(UpdateFailure failure);
}
