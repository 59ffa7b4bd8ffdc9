package net.pelnovia.nuw.ay;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One cached entry: the file it is stored in, its status, whether it is pinned, and the statuses
 * of its parts.
 */
public class CacheItem implements Serializable {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    public boolean pinned;
    public CacheStatus[] partStatuses = new CacheStatus[0];

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Sizes the part statuses to the given limit; new parts are READY.
     */
    void setLimit(int limit) {
        int old = partStatuses.length;
        partStatuses = Arrays.copyOf(partStatuses, limit);
        for (int i = old; i < limit; i++) {
            partStatuses[i] = CacheStatus.READY;
        }
    }
}
