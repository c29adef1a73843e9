// Stand-in for AndroidX core: androidx.core.app.FrameMetricsAggregator.
package androidx.core.app;

/**
 * Frame metrics collector; only created here, never fed.
 */
public class FrameMetricsAggregator {
    public FrameMetricsAggregator() {}
}
