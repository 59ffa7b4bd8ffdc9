package net.pelnovia.nuw.ay;

/**
 * Reads and sets the items of the current audio cache.
 */
public interface CacheController {
    /**
     * Told of each item status change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean startDownload(String url);

    boolean deleteItem(String url);

    void setItemPinned(String key, boolean pin);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    CacheItem getItem(String key);

    boolean containsItem(String key);

    boolean isCached(String key);

    void setItemStatusAt(String key, int index, CacheItem.CacheStatus status);

    String getItemPath(String key);

    String getItemKey(String path);

    void setItemLimit(String key, int limit);

    String getCacheDirectory();
}
