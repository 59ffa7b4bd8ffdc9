package net.pelnovia.nuw.ay;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache of one name: its items by key (the url), least recently used first, and the
 * directory their files go in. Past its capacity the least recently used unpinned item is evicted
 * and its file deleted. The listeners are not saved with the map.
 */
public class AudioCacheMap implements Serializable {
    public interface EvictionListener {
        /**
         * @param deleted False when the evicted item's file is still on disk
         */
        void onEvicted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    transient EvictionListener evictionListener;
    transient CacheController.StatusListener statusListener;

    private final int capacity;
    /**
     * Android hands the app's cache directory to Java as java.io.tmpdir.
     */
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Writes the map to the app's files under the given name.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    /**
     * Reads a map from the app's files.
     * @throws java.io.FileNotFoundException when there is no file of that name
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    /**
     * Takes in the other map's items; where both hold a key, the other map's item wins.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
        evict(null);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.path.length() > 0
            && (item.status == CacheItem.CacheStatus.READY || item.status == CacheItem.CacheStatus.DOWNLOADED);
    }

    synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    synchronized String getItemKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    synchronized void setItemPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * Tells statusListener of the change.
     */
    synchronized void setItemStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setItemStatusAt(String key, int index, CacheItem.CacheStatus status) {
        item(key).partStatuses[index] = status;
    }

    synchronized void setItemPinned(String key, boolean pin) {
        item(key).pinned = pin;
    }

    synchronized void setItemLimit(String key, int limit) {
        item(key).setLimit(limit);
    }

    String getDirectory() {
        return directory;
    }

    /**
     * @return A path in the directory, unique to the url, with the extension of its file name
     */
    String generatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(directory, UUID.nameUUIDFromBytes(url.getBytes(Charset.forName("UTF-8"))) + extension).getPath();
    }

    /**
     * The item of the key, added if the map does not hold it yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict(key);
        }
        return item;
    }

    /**
     * Evicts least recently used unpinned items, other than the one kept, while past capacity.
     */
    private void evict(String kept) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            CacheItem item = entry.getValue();
            if (!item.pinned && !entry.getKey().equals(kept)) {
                it.remove();
                File file = new File(item.path);
                boolean deleted = item.path.length() == 0 || file.delete() || !file.exists();
                if (evictionListener != null) {
                    evictionListener.onEvicted(entry.getKey(), item.path, deleted);
                }
            }
        }
    }
}
