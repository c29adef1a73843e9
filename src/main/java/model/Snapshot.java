package model;

import java.util.Map;

/**
 * A stored identity snapshot: the name→value items and when they were saved (epoch ms).
 */
public final class Snapshot {
    public final Map<String, String> items;
    public final long savedAt;

    public Snapshot(Map<String, String> items, long savedAt) {
        this.items = items;
        this.savedAt = savedAt;
    }
}
