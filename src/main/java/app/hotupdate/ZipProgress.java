/*
 * Tracks progress for one update zip, identified by url and version, and forwards only rising
 * progress values to the manager as hotupdate.zip.progress info events.
 */
package app.hotupdate;

public final class ZipProgress {
    public final HotUpdateManager manager;
    /**
     * Starts at -1, so a first report of 0 gets through since 0 > -1; repeated or lower values are
     * dropped.
     */
    public int lastProgress;
    public int loadedBytes;
    public int maxProgress;
    public final String url;
    public final String version;
    public final long startOffset;
    public final long totalBytes;

    public ZipProgress(HotUpdateManager manager, String url, String version, long startOffset, long totalBytes) {
        this.manager = manager;
        this.lastProgress = -1;
        this.maxProgress = -1;
        this.url = url;
        this.version = version;
        // Negative offsets and totals are clamped to 0.
        this.startOffset = Math.max(0L, startOffset);
        this.totalBytes = Math.max(0L, totalBytes);
    }

    // Only forwards progress values that moved forward.
    public final void reportProgress(int progress) {
        if (progress <= this.lastProgress) {
            return;
        }
        this.lastProgress = progress;
        HotUpdateManager.emitEvent(this.manager, new UpdateFailure("hotupdate.zip.progress", "info", "zip.progress", "", null, progress, this.url, "", this.version));
    }
}
