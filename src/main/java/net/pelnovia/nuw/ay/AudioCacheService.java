/*
 * Runs as an Android service that owns the current audio cache map, queues audio downloads into
 * it, and has separate worker services save and load that map by name. Requests arrive as
 * onStartCommand actions or as CacheController calls. download() sends an intent to
 * FileDownloader, raises a foreground notification and records the url in pendingUrls. The four
 * inner receivers registered in onCreate handle the progress and result broadcasts from the
 * downloader, saver, loader and updater, and re-broadcast them locally under AudioCache actions.
 * Each queued download that finishes, is cancelled or fails lowers activeDownloads; when the count
 * reaches zero, the cache is saved if it changed and the service leaves the foreground. savingName
 * and loadingName stop a second save or load of the name already in progress from starting.
 */
package net.pelnovia.nuw.ay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the audio cache and the downloads into it.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Name of the current cache.
     */
    String currentName = "";
    /**
     * Broadcast manager
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Cache maps registered by their cache names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Passed to each map this service creates and set on each map it adopts, so evictions from
     * whichever map is current are reported. A deleted file becomes a DELETED broadcast. A file
     * that could not be removed becomes an ERROR broadcast carrying a formatted message with its
     * path.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Current cache.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
    /**
     * Stamps lastChangeTime before broadcasting, so any status change makes hasPendingChanges true
     * and the next saveIfChanged writes the cache. The status travels as the enum name string in
     * the STATUS extra, with the key in FILE. The change is then forwarded to externalListener
     * when one is set.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.pelnovia.nuw.ay.extra.STATUS", status.name());
            intent.putExtra("net.pelnovia.nuw.ay.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * For receiving broadcasts from FileDownloader.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * For receiving broadcasts from AudioCacheSaver.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * For receiving broadcasts from AudioCacheLoader.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Receives AudioCacheUpdater results for downloads that FileDownloaderReceiver handed over
     * because they were stamped with a cache name other than the current one.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of cache that is currently being saved,
     * or empty string if cache is not saving at that moment.
     */
    private String savingName;
    /**
     * Name of cache that is currently being loaded,
     * or empty string if cache is not loading at that moment.
     */
    private String loadingName;
    /**
     * Cache is queued to be loaded.
     */
    private String queuedName = "";
    /**
     * Time when any content has changed (download, delete).
     */
    private long lastChangeTime;
    /**
     * Time when cache has been saved into disk.
     */
    private long lastSaveTime;
    /**
     * Notification builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Used to update the download progress notification in place, under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Keys that are being downloaded.
     */
    private Set<String> pendingUrls;
    /**
     * Count of downloads started by download() that have not yet reported a result. It is raised
     * in startForegroundNotification and lowered by the receivers, and clamped at zero there.
     * Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * External status listener.
     */
    private StatusListener externalListener;

    /**
     * Each call counts one more active download. Calling startForeground again with the same id
     * replaces the shown notification instead of adding another, so several downloads share one
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers a cache map under the given name, or removes the name when the map is null.
     * @param key cache name
     * @param cacheMap AudioCacheMap
     */
    public static void registerMap(String key, AudioCacheMap cacheMap) {
        // Null or empty names are ignored, so nothing is ever registered under an empty key.
        if (key != null && key.length() > 0) {
            // Created lazily on the first registration. The field is static, so maps registered
            // here are shared by every instance of this service in the process and stay reachable
            // through getMap after an instance is destroyed.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // A null map unregisters the name, so registerMap(name, null) is the way to drop
                // an entry.
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Flags the given cache name as not found in the preferences.
     * @param context Context
     * @param key cache name
     */
    private static void markNotFound(Context context, String key) {
        // Writes notfound_<name> = true into the private AudioCacheService preferences. apply()
        // updates the in-memory preferences at once and writes to disk in the background.
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before AudioCacheSaver starts, so getMap(filename)
     * returns it while the save runs. A request for the name already in savingName is dropped
     * until the saver receiver clears it. A different name overwrites savingName, so only the
     * latest save's broadcasts are recognised.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0
            && cacheMap != null && !filename.equals(savingName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, cacheMap);
            intent.putExtra("net.pelnovia.nuw.ay.extra.FILENAME", filename);
            savingName = filename;
            // Started with startForegroundService so it may start from the background on Android O
            // and later. The platform then requires the started service to call startForeground
            // promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Size handed to every AudioCacheMap constructor call in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * with no map.
     */
    public static AudioCacheMap getMap(String key) {
        if (key == null || key.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(key);
    }

    /**
     * Merge the content of this cache into another loaded cache,
     * make that cache the current one and delete the file of the previous cache.
     * @param previousName instance name for previous cache
     * @return True if the previous cache was found, false otherwise
     */
    private boolean mergeCache(String previousName) {
        // Adopts the map registered under previousName as the current cache. That map takes over
        // both listeners, mergeFrom is called on it with the map that was current, and it is
        // re-registered under currentName. Returns false and changes nothing when the name is
        // empty, equals currentName, or has no registered map.
        if (previousName != null && previousName.length() > 0 && !previousName.equals(currentName)) {
            AudioCacheMap prevMap = AudioCacheService.getMap(previousName);
            if (prevMap != null) {
                if (prevMap != null) {
                    prevMap.evictionListener = evictionListener;
                    prevMap.statusListener = statusListener;
                    // Skips merging a map into itself and merging from a null current map.
                    if (prevMap != cacheMap && cacheMap != null) {
                        prevMap.mergeFrom(cacheMap);
                    }
                    cacheMap = prevMap;
                    // From here on, the adopted map is reachable under currentName; its old name
                    // is dropped from the registry below.
                    registerMap(currentName, cacheMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The old file is deleted on a background task, and the result of that deletion is
                // ignored.
                File file = getFileStreamPath(previousName);
                String filepath = file.getAbsolutePath();
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // Result is ignored
                        }
                    })).execute(filepath);
                }
                // The old name is flagged as not found in preferences whether or not its file
                // existed.
                markNotFound(this, previousName);
                if (previousName != null && previousName.length() > 0
                    && cacheMaps != null)
                {
                    cacheMaps.remove(previousName);
                }
                // True even if the file deletion later fails, because that result is not awaited.
                return true;
            }
        }
        return false;
    }

    /**
     * Saves the current cache under currentName only when a status change came after the last
     * acknowledged save. startSaver itself ignores an empty currentName.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentName, cacheMap);
        }
    }

    /**
     * Example: a status change at 5000 ms after a save acknowledged at 4000 ms gives true; a save
     * acknowledged at 6000 ms brings it back to false. Both times start at 0, so a fresh service
     * reports no changes.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under the given name rather than currentName, so a SAVE_CACHE request
     * can write it to another file name.
     */
    final void saveCache(String key) {
        startSaver(key, cacheMap);
    }

    /**
     * Sent by download() instead of starting a transfer, when the item is cached and its file is
     * still on disk.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.pelnovia.nuw.ay.extra.FROM_URI", url);
        intent.putExtra("net.pelnovia.nuw.ay.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from both the downloader receiver and the updater receiver, so listeners see one
     * DOWNLOADED action whichever path finished the item. The extras carry the source url and the
     * target path.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.pelnovia.nuw.ay.extra.FROM_URI", url);
        intent.putExtra("net.pelnovia.nuw.ay.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by deleteItem's callback and the eviction listener, so listeners cannot tell a user
     * deletion from an eviction by this action alone.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.pelnovia.nuw.ay.extra.FROM_URI", url);
        intent.putExtra("net.pelnovia.nuw.ay.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished plain load or a successful merge, with the cache name in FILENAME.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.pelnovia.nuw.ay.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for cancelled saves and for cancelled loads, with the same action and extra, so
     * the cache name is the only distinguishing detail.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.pelnovia.nuw.ay.extra.FILENAME", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error form without a message, used for saver, loader and downloader failures that carry no
     * text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.pelnovia.nuw.ay.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this form carries the message in ERROR_MESSAGE alongside the key in
     * FILE.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.pelnovia.nuw.ay.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.pelnovia.nuw.ay.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switch to the given cache, if given cache exists already,
     * and queue loading the cache if it hasn't been loaded yet
     * (queue loading by sending an intent to AudioCacheLoader).
     * @param key Instance name of cache
     * @param needsMerge Merge old content with new content
     */
    final void switchCache(String key, boolean needsMerge) {
        // When no map is registered under key, a fresh empty map becomes current at once and is
        // registered before the load is queued. When the loader later reports LOADED for the same
        // name, AudioCacheLoaderReceiver calls this method again; that call finds the registered
        // map and takes the else branch.
        AudioCacheMap foundMap = AudioCacheService.getMap(key);
        if (foundMap == null) {
            // The previously current map is replaced here without merging, even if needsMerge is
            // true.
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);
            cacheMap.statusListener = statusListener;
            registerMap(key, cacheMap);
            loadCache(key);
        } else {
            foundMap.evictionListener = evictionListener;
            foundMap.statusListener = statusListener;
            // With needsMerge, the entries of the map being replaced are merged into the found
            // one. Skipping when both are the same object avoids merging a map into itself.
            if (needsMerge && cacheMap != null && foundMap != cacheMap) {
                foundMap.mergeFrom(cacheMap);
            }
            cacheMap = foundMap;
        }
        // Set after the map switch in both branches. download() stamps this name on each request,
        // and FileDownloaderReceiver compares it with the name in each result to decide which
        // cache the result belongs to.
        currentName = key;
    }

    final void loadCache(String key) {
        // Ignores empty names and the name already being loaded. loadingName stays set until a
        // loader result for that name clears it.
        if (key != null && key.length() > 0 && !key.equals(loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.pelnovia.nuw.ay.extra.FILENAME", key);
            loadingName = key;
            startService(intent);
            // Starting the load satisfies any queued request for the same name, so the saver
            // receiver does not load it a second time.
            if (key.equals(queuedName)) {
                queuedName = "";
            }
        }
    }

    /**
     * Built once and reused, so the foreground notification and the progress updates share the
     * audio_cache channel created in onCreate. setOnlyAlertOnce keeps repeated progress updates
     * silent. Because the builder is shared, each later setContentText or setProgress call changes
     * it for every later build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created only here. The receivers set it back to null when it empties.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Membership test that handles nulls; a null set means no downloads are pending.
     */
    final boolean isQueued(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Queues a download of the given url into the current cache.
     * @param url File url that will be fetched into cache
     * @param overwrite Download even if the item is already cached
     * @param autoplay Send the autoplay intent when the download is done
     * @param autoplayIntent Intent sent when the download is done
     * @return True if the item is cached or queued, false otherwise
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Item is queued, wait until its downloaded
        if (isQueued(url)) {
            // A url that is already pending counts as success and starts no second transfer, so
            // activeDownloads is not raised twice for it.
            return true;
        }

        // Fails when there is no current map or the url is null or empty.
        if (cacheMap == null || url == null || url.length() == 0) {
            return false;
        }
        // A cached item short-circuits only when its file is still on disk; if the file has
        // vanished, the code falls through and downloads it again. With overwrite set, the cache
        // check is skipped entirely.
        if (!overwrite && cacheMap.isCached(url)) {
            String itemPath = cacheMap.getItemPath(url);
            if (new File(itemPath).exists()) {
                cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(url, itemPath);
                return true;
            }
        }
        // Without a network, nothing is queued and the item status is left as it was.
        if (!NetworkChecker.isAvailable()) {
            return false;
        }
        cacheMap.setItemStatus(url, CacheItem.CacheStatus.QUEUED);

        String directory = cacheMap.getDirectory();
        File dir = new File(directory);
        // Makes sure the cache directory exists before the downloader writes into it.
        dir.mkdirs();

        // The generated path is stored on the item first and read back for the TO_PATH extra, so
        // the map and the downloader agree on the target.
        String path = cacheMap.generatePath(url);
        cacheMap.setItemPath(url, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("net.pelnovia.nuw.ay.extra.FROM_URI", url);
        intent.putExtra("net.pelnovia.nuw.ay.extra.TO_PATH", cacheMap.getItemPath(url));
        intent.putExtra("net.pelnovia.nuw.ay.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("net.pelnovia.nuw.ay.extra.AUTOPLAY", autoplay);
        // The cache name travels with the request and returns in the downloader's broadcasts,
        // letting FileDownloaderReceiver separate results for the current cache from results for
        // another one.
        intent.putExtra("net.pelnovia.nuw.ay.extra.AUDIO_CACHE_FILENAME", currentName);
        intent.putExtra("net.pelnovia.nuw.ay.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("net.pelnovia.nuw.ay.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always receives OVERWRITE false. The overwrite argument only decides
        // whether the cached copy above is reused.
        intent.putExtra("net.pelnovia.nuw.ay.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("net.pelnovia.nuw.ay.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // Raised only here, where a result handler will lower it again.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // The url is marked pending after the downloader service is started. A second call for the
        // same url then returns true at the top without counting another download.
        addPendingUrl(url);
        return true;
    }

    /**
     * Download an item from the given url into the cache,
     * unless it is already cached.
     * @param url File url that will be fetched into cache.
     * @return Success or failure
     */
    @Override
    public final boolean startDownload(String url) {
        // Plain download with no overwrite and no autoplay; the result is download's result.
        return download(url, false, false, null);
    }

    @Override
    public final boolean deleteItem(final String url) {
        // Returns false for a null or empty url, or when there is no current map.
        if (cacheMap == null || url == null || url.length() == 0) {
            return false;
        }

        // Returns true for any cached item, even when its path is empty or the deletion later
        // fails. The actual outcome arrives as a DELETED or ERROR broadcast.
        if (cacheMap.isCached(url)) {
            final String filepath = cacheMap.getItemPath(url);
            if (filepath != null && filepath.length() > 0) {
                File file = new File(filepath);
                if (file.exists()) {
                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cacheMap.setItemPinned(url, false);
                                cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                                broadcastDeleted(url, filepath);
                            } else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filepath));
                            }
                        }
                    })).execute(filepath);
                } else {
                    // A file that is already gone needs no deletion task, so the item is reset at
                    // once and no DELETED broadcast is sent.
                    cacheMap.setItemPinned(url, false);
                    cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These CacheController methods each forward to the current map and fall back to a neutral
     * value (nothing, false, an empty string or CacheItem.empty()) when it is null, as it is after
     * onDestroy.
     */
    @Override
    public final void setItemPinned(String key, boolean pin) {
        if (cacheMap != null) {
            cacheMap.setItemPinned(key, pin);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(key, status);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final void setItemStatusAt(String key, int index, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatusAt(key, index, status);
        }
    }

    @Override
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(key);
        }
        return "";
    }

    @Override
    public final String getItemKey(String path) {
        if (cacheMap != null) {
            return cacheMap.getItemKey(path);
        }
        return "";
    }

    @Override
    public final void setItemLimit(String key, int limit) {
        if (cacheMap != null) {
            cacheMap.setItemLimit(key, limit);
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Handles the five FileDownloader actions. A result is applied to the current map when it
     * carries the current cache name or when the current map already holds the url. A DOWNLOADED
     * result carrying another cache name is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // usesCurrent is true only when the request was stamped with the current cache name; a
            // missing name leaves it false.
            boolean usesCurrent = false;
            String filename = intent.getStringExtra("net.pelnovia.nuw.ay.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentName)) {
                usesCurrent = true;
            }

            if ("net.pelnovia.nuw.ay.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (usesCurrent || cacheMap.containsItem(url)) {
                        String path = intent.getStringExtra("net.pelnovia.nuw.ay.extra.TO_PATH");
                        cacheMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // The set ignores duplicates, so a url already added by download() is not
                        // counted twice.
                        addPendingUrl(url);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("net.pelnovia.nuw.ay.extra.FROM_URI", url);
                        downloadingIntent.putExtra("net.pelnovia.nuw.ay.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("net.pelnovia.nuw.ay.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (usesCurrent || cacheMap.containsItem(url)) {
                        String path = intent.getStringExtra("net.pelnovia.nuw.ay.extra.TO_PATH");

                        // A finished download is pinned and marked DOWNLOADED in the current map.
                        cacheMap.setItemPinned(url, true);
                        cacheMap.setItemStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay intent is fired before the bookkeeping. A PendingIntent
                        // that was cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra("net.pelnovia.nuw.ay.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.pelnovia.nuw.ay.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cancelledEx) {
                                    // OK
                                }
                            }
                        }
                        // queued is read before the url leaves pendingUrls; after the removal,
                        // isQueued would be false.
                        boolean queued = usesCurrent || isQueued(url);
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                // Setting the empty set back to null matches the no-pending state
                                // that isQueued and addPendingUrl expect.
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        // Example: two downloads started gives activeDownloads 2. The first
                        // DOWNLOADED lowers it to 1; the second lowers it to 0, which saves the
                        // cache if its status changed and removes the notification.
                        if (queued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!usesCurrent) {
                        // Downloaded into another cache, let the updater store it there
                        String path = intent.getStringExtra("net.pelnovia.nuw.ay.extra.TO_PATH");
                        // Cache name, url and path must all be non-empty before the hand-over;
                        // otherwise the result for the other cache goes no further.
                        if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("net.pelnovia.nuw.ay.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, so the updater's SAVED broadcast can fire
                                // autoplay for the other cache.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("net.pelnovia.nuw.ay.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("net.pelnovia.nuw.ay.extra.KEY", url);
                            updaterIntent.putExtra("net.pelnovia.nuw.ay.extra.PATH", path);
                            // Started as a foreground service so the start is allowed from the
                            // background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("net.pelnovia.nuw.ay.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (usesCurrent || cacheMap.containsItem(url)) {
                        // Byte counts default to 0 when the extras are missing.
                        long bytesInProgress = intent.getLongExtra("net.pelnovia.nuw.ay.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("net.pelnovia.nuw.ay.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("net.pelnovia.nuw.ay.extra.TO_PATH");
                        String shortName = "";
                        if (path != null) {
                            // Takes the file name after the last slash, falling back to a
                            // backslash. For cache/a/song.mp3, ix is 7 and shortName is song.mp3.
                            // A path with no separator is shown whole.
                            int ix = path.lastIndexOf('/');
                            if (ix < 0) {
                                ix = path.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                shortName = path.substring(ix + 1);
                            } else {
                                shortName = path;
                            }
                        }
                        // Byte counts are cast to int because setProgress takes ints; values above
                        // Integer.MAX_VALUE wrap when cast.
                        Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) bytesTotal, (int) bytesInProgress, false).build();
                        // Posting under the foreground notification's id replaces its content
                        // rather than adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("net.pelnovia.nuw.ay.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (usesCurrent || cacheMap.containsItem(url)) {
                        cacheMap.setItemStatus(url, CacheItem.CacheStatus.CANCELLED);
                        // Unlike DOWNLOADED, here the url leaves pendingUrls only when the request
                        // counted as queued.
                        boolean queued = usesCurrent || isQueued(url);
                        if (queued) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("net.pelnovia.nuw.ay.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (usesCurrent || cacheMap.containsItem(url)) {
                        cacheMap.setItemStatus(url, CacheItem.CacheStatus.ERROR);
                        String errmsg = intent.getStringExtra("net.pelnovia.nuw.ay.extra.ERROR_MESSAGE");
                        // A supplied message goes out in a new ERROR broadcast, carried in the
                        // FILE extra; without a message, broadcastError sends the plain form.
                        if (errmsg != null && errmsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.pelnovia.nuw.ay.extra.FILE", errmsg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same settling as a cancellation: the url leaves the pending set and the
                        // active count drops, possibly ending the foreground state.
                        boolean queued = usesCurrent || isQueued(url);
                        if (queued) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Answers only for the name in savingName, so results of an earlier save whose name was
     * overwritten are ignored. Each outcome clears savingName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.pelnovia.nuw.ay.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
                if (key != null && key.equals(savingName)) {
                    // lastSaveTime is set only on success, so after a cancelled or failed save
                    // hasPendingChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("net.pelnovia.nuw.ay.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("net.pelnovia.nuw.ay.extra.FILENAME", key);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            }

            if ("net.pelnovia.nuw.ay.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
                if (key != null && key.equals(savingName)) {
                    broadcastCancelled(key);
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            }

            if ("net.pelnovia.nuw.ay.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
                if (key != null && key.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (queuedName != null && queuedName.length() > 0) {
                        loadCache(queuedName);
                        queuedName = "";
                    }
                }
            }
        }
    }

    /**
     * Results for downloads routed to AudioCacheUpdater. Unlike the downloader receiver, these
     * branches count a download as finished only when its key is still in pendingUrls.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.pelnovia.nuw.ay.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.pelnovia.nuw.ay.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.pelnovia.nuw.ay.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.pelnovia.nuw.ay.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cancelledEx) {
                                // OK
                            }
                        }
                    }
                    // A key that is still pending lowers activeDownloads as a direct download
                    // would; otherwise only the DOWNLOADED broadcast is sent.
                    if (isQueued(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.pelnovia.nuw.ay.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean queued = isQueued(key);
                    if (queued) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.pelnovia.nuw.ay.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean queued = isQueued(key);
                    if (queued) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE flag marks a load that is folded into the current
     * cache, with its file removed, instead of replacing the current cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean merge = intent.getBooleanExtra("net.pelnovia.nuw.ay.extra.MERGE_AND_DELETE", false);
                    // A merge load adopts the loaded map through mergeCache and is announced only
                    // if a map was registered under that name. loadingName is left as it is in
                    // this branch.
                    if (merge) {
                        if (mergeCache(key)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else {
                        // A plain load is applied only while its name is still currentName, which
                        // switchCache set before queuing it.
                        if (key.equals(currentName)) {
                            switchCache(key, true);
                            if (key.equals(queuedName)) {
                                queuedName = "";
                            }
                            // A load counts as a change, so the next saveIfChanged rewrites the
                            // loaded cache.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                            loadingName = "";
                        }
                    }
                }
            }

            if ("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
                if (key != null && key.equals(loadingName)) {
                    broadcastCancelled(key);
                    loadingName = "";
                }
            }

            if ("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("net.pelnovia.nuw.ay.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded in preferences, with no error
                // broadcast. Otherwise an error is sent only for the name being loaded.
                if (merge) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }

            if ("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("net.pelnovia.nuw.ay.extra.MERGE_AND_DELETE", false);
                // A failed merge load sends no broadcast and leaves loadingName untouched.
                if (!merge && key != null && key.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set before any status change or broadcast helper runs,
        // because they all send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the channel id matches the builder's
        // audio_cache. Low importance, secret lockscreen visibility, and no badge, lights or
        // vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // statusListener is declared after cacheMap, so it is still null when the field
        // initializer builds the first map and must be attached here. A new map is built only if
        // the field is null or holds the shared emptyMap.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered at most once per instance, guarded by its null field. Only
        // the local broadcast manager delivers to them, so they see only broadcasts sent inside
        // this process.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.pelnovia.nuw.ay.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.pelnovia.nuw.ay.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.pelnovia.nuw.ay.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.pelnovia.nuw.ay.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.pelnovia.nuw.ay.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("net.pelnovia.nuw.ay.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.pelnovia.nuw.ay.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.pelnovia.nuw.ay.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingName and loadingName are reset as their receivers register, so no save or
                // load counts as in progress at start.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("net.pelnovia.nuw.ay.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.pelnovia.nuw.ay.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.pelnovia.nuw.ay.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no late broadcast reaches the map after the
        // field is cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save is requested while cacheMap is still set. startSaver registers the map by
        // name, so it stays reachable through getMap after this field is cleared.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching both listeners stops a map kept in the static registry from calling back
            // into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. START_NOT_STICKY tells the
     * system not to recreate the service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.pelnovia.nuw.ay.AudioCache.action.START")) {
            // Ignore
        }
        else if (action.equals("net.pelnovia.nuw.ay.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentName. If that is empty too,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
                filename = currentName;
            }
            boolean changesOnly = intent.getBooleanExtra("net.pelnovia.nuw.ay.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped when no status change followed the last
            // successful save.
            if (!changesOnly || hasPendingChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("net.pelnovia.nuw.ay.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
            // Same fallback as for saving; an empty name is ignored by loadCache.
            if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
                filename = currentName;
            }
            loadCache(filename);
        }
        else if (action.equals("net.pelnovia.nuw.ay.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("net.pelnovia.nuw.ay.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FROM_URI");
            // OVERWRITE here is the caller's flag; download uses it only to bypass the cached
            // copy.
            boolean force = intent.getBooleanExtra("net.pelnovia.nuw.ay.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.pelnovia.nuw.ay.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.pelnovia.nuw.ay.extra.AUTOPLAY_INTENT");
            download(url, force, autoplay, autoplayIntent);
        }
        else if (action.equals("net.pelnovia.nuw.ay.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FROM_URI");
            // deleteItem's boolean result is dropped; callers learn the outcome from the DELETED
            // or ERROR broadcasts.
            deleteItem(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
