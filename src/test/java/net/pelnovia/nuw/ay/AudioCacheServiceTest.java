/*
 * Robolectric tests that drive AudioCacheService through its start intents and direct calls, and
 * check the broadcasts, cache items, files and saved maps that result. Downloads go to a local
 * HTTP server that gives fixed responses. setUp starts the server, creates the service and then
 * registers a receiver that records every relevant local broadcast in received, which tests read
 * through last and statuses. Started services are only recorded by the shadow application, so
 * runStartedServices builds each queued IntentService and handles its intent, idling the main
 * looper between runs so broadcasts arrive. tearDown destroys the service before removing the
 * receiver and stopping the server.
 */
package net.pelnovia.nuw.ay;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that the action, broadcast and extra names are appended to, giving the full intent
     * strings the service uses.
     */
    private static final String ACTION = "net.pelnovia.nuw.ay.AudioCache.action.";
    private static final String BROADCAST = "net.pelnovia.nuw.ay.AudioCache.broadcast.";
    private static final String EXTRA = "net.pelnovia.nuw.ay.extra.";

    /**
     * Every broadcast the receiver heard, in arrival order; tests clear it before a step when they
     * want to see only that step's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * The download notification as the service left it after a PROGRESS from the downloader.
     */
    private Notification progressNotification;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // Reads the notification at the moment of each progress broadcast, so the field holds
            // its state after the last PROGRESS and not whatever the service shows once the
            // download has ended.
            if (intent.getAction().equals("net.pelnovia.nuw.ay.FileDownloader.broadcast.PROGRESS")) {
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                progressNotification = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // a.mp3 is 100000 zero bytes, matched later by file length and notification progress;
        // page.mp3 (HTML content type) and missing.mp3 (404) are the two refusals tried in
        // refusedDownloadsEndInError.
        serve("/a.mp3", "audio/mpeg", 200, new byte[100000]);
        serve("/b.mp3", "audio/mpeg", 200, new byte[10]);
        serve("/page.mp3", "text/html", 200, "<html></html>".getBytes("UTF-8"));
        serve("/missing.mp3", "audio/mpeg", 404, new byte[0]);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // Only created, not started: tests call onStartCommand or the service's methods
        // themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Hears the downloader's PROGRESS, every cache service broadcast and the loader's LOADED,
        // so one list shows the whole chain.
        IntentFilter filter = new IntentFilter("net.pelnovia.nuw.ay.FileDownloader.broadcast.PROGRESS");
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.LOADED");
        // An intent matches only if every category it carries is in the filter, so this admits
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so it hears each broadcast after them.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives each test: its receivers go with them.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Delay 0 stops the server at once, so the next test binds a new one on its own port.
        server.stop(0);
    }

    /**
     * Registers a handler that answers every request on the path with the given status, content
     * type and body. A length of -1 tells HttpServer that no body follows, which is used for the
     * empty 404 body; writing the empty array then sends nothing.
     */
    private void serve(String path, final String type, final int code, final byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private void start(Intent intent) {
        // Passes the intent straight to onStartCommand with start id 1, then runs whatever
        // services that queued.
        service.onStartCommand(intent, 0, 1);
        runStartedServices();
    }

    /**
     * Runs each service that was started, as Android would, until none is left, and delivers the
     * local broadcasts.
     */
    private void runStartedServices() {
        // Idles first so work the caller posted reaches the main looper before the queue is read.
        shadowOf(getMainLooper()).idle();
        Intent next;
        // Handling one intent may start more services, so the queue is read again until it is
        // empty.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            try {
                // Takes the class from the intent's component; asSubclass throws
                // ClassCastException if that class is not an IntentService.
                Class<? extends IntentService> type = Class.forName(next.getComponent().getClassName())
                    .asSubclass(IntentService.class);
                // handleIntent runs onHandleIntent synchronously on the test thread, so the
                // download or load is complete when it returns.
                Robolectric.buildIntentService(type, next).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Delivers that service's broadcasts before the next queued service runs, keeping the
            // order of received the same as the order of the work.
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Waits for work on background threads (file deletion) to reach the main looper.
     */
    private Intent await(String action) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds in all, idling the looper on
        // each pass; if the broadcast never arrives it fails with AssertionError naming the
        // action.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = last(action);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    /**
     * Keeps the final match, so the latest broadcast of an action wins; returns null when none was
     * heard.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Collects, in order, the STATUS extras of STATUS_CHANGE broadcasts for one file key; a good
     * download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String key) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                result.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return result;
    }

    private Intent downloadIntent(String url) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * An immutable broadcast PendingIntent with the action "autoplay", which the service fires
     * after downloading and autoplaySent then finds.
     */
    private PendingIntent autoplayIntent() {
        return PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Searches the application's sent broadcasts, not the local broadcast manager, because the
     * PendingIntent is sent as a system broadcast.
     */
    private boolean autoplaySent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("autoplay".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadsIntoTheNamedCacheAndSavesIt() throws Exception {
        String url = base + "/a.mp3";
        // Makes job1 the current cache; running started services lets any load the switch queued
        // finish before the download begins.
        service.switchCache("job1", false);
        runStartedServices();
        // Calls that start no download leave the foreground count alone, so the cache is saved
        // when the real download ends.
        assertFalse(service.startDownload(""));
        // start runs the downloader to completion, so every assert below sees the finished
        // download.
        start(downloadIntent(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent()));

        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        CacheItem item = service.getItem(url);
        // The item downloaded here comes out pinned.
        assertTrue(item.pinned);
        assertEquals(100000, new File(item.path).length());
        assertTrue(item.path.endsWith(".mp3"));
        // The file lies directly in the cache directory, and getItemKey maps the path back to the
        // URL.
        assertEquals(service.getCacheDirectory(), new File(item.path).getParent());
        assertEquals(url, service.getItemKey(item.path));
        assertEquals(item.path, last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(item.path, last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(autoplaySent());
        // The notification text is the file name, and its progress equals the full 100000 bytes.
        assertEquals(new File(item.path).getName(), progressNotification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100000, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        // No SAVE_CACHE was sent: the map is saved under job1 when the download ends, and
        // reloading it from storage proves the write.
        assertEquals("job1", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "job1").isCached(url));

        // Already cached: no second download.
        assertTrue(service.startDownload(url));
        shadowOf(getMainLooper()).idle();
        assertEquals(url, last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        // startDownload returned true yet queued no service; only ALREADY_IN_CACHE was broadcast.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedDownloadsEndInError() {
        for (String url : new String[] {base + "/missing.mp3", base + "/page.mp3"}) {
            // Cleared for each URL so last sees only that URL's broadcasts.
            received.clear();
            assertTrue(service.startDownload(url));
            runStartedServices();
            // Both a 404 and a non-audio content type leave the item in ERROR, send no DOWNLOADED
            // and leave no file at its path.
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
            assertNotNull(last(BROADCAST + "ERROR"));
            assertNull(last(BROADCAST + "DOWNLOADED"));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void deletesACachedItem() throws Exception {
        String url = base + "/b.mp3";
        start(downloadIntent(url));
        String path = service.getItemPath(url);
        assertTrue(new File(path).exists());

        // Deletion runs on a background thread, so await polls until DELETED is heard.
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // The item stays in the map after deletion, unpinned and back to READY.
        assertFalse(service.getItem(url).pinned);
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
    }

    @Test
    public void switchingToAnUnknownCacheLoadsItAndKeepsDownloadsMadeMeanwhile() throws Exception {
        String old = base + "/old.mp3";
        String url = base + "/b.mp3";
        // Saves a map holding old as job3; registering null for job3 then makes the service treat
        // job3 as unknown, so the switch below has to load it from storage.
        service.setItemStatus(old, CacheItem.CacheStatus.READY);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "job3"));
        AudioCacheService.registerMap("job3", null);

        // Reaches the service through its binder, as a client would, and uses it as a
        // CacheController.
        CacheController cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        ((AudioCacheService) cache).switchCache("job3", false);
        // Right after the switch old is still missing, because the load only waits in the
        // started-service queue.
        assertFalse(cache.containsItem(old));
        // This download starts before the load runs; after both have run, job3 holds the loaded
        // item and the new download, in memory and in the registered map.
        cache.startDownload(url);
        runStartedServices();

        assertEquals("job3", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.containsItem(old));
        assertTrue(cache.isCached(url));
        assertTrue(AudioCacheService.getMap("job3").isCached(url));
    }

    @Test
    public void savesTheCacheOnlyIfChangedWhenAsked() throws Exception {
        service.setItemStatus("key", CacheItem.CacheStatus.READY);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "job4"));
        assertEquals("job4", last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(app, "job4").containsItem("key"));

        received.clear();
        // Nothing changed since the last save, so with ONLY_IF_CHANGED no SAVED is broadcast.
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "job4").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(last(BROADCAST + "SAVED"));
    }

    @Test
    public void loadsASavedCacheOrReportsAMissingOne() {
        service.setItemStatus("key", CacheItem.CacheStatus.READY);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "job5"));
        // Unregistering job5 makes LOAD_CACHE read it back from storage.
        AudioCacheService.registerMap("job5", null);

        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "job5"));
        assertNotNull(last("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast.LOADED"));
        assertTrue(AudioCacheService.getMap("job5").containsItem("key"));
        assertNull(last(BROADCAST + "ERROR"));

        // A name that was never saved gives ERROR and leaves the map unregistered.
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "nothing-saved"));
        assertNotNull(last(BROADCAST + "ERROR"));
        assertNull(AudioCacheService.getMap("nothing-saved"));
    }

    @Test
    public void mergesAnOldCacheIntoTheCurrentOne() throws Exception {
        // Builds an old6 save holding old and unregisters it, then makes job6 current and adds
        // new, so the merge has items on both sides.
        service.setItemStatus("old", CacheItem.CacheStatus.READY);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "old6"));
        AudioCacheService.registerMap("old6", null);
        service.switchCache("job6", false);
        runStartedServices();
        service.setItemStatus("new", CacheItem.CacheStatus.READY);

        // Runs the loader directly with MERGE_AND_DELETE: old6's items join the current cache.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old6")
            .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
        shadowOf(getMainLooper()).idle();

        assertEquals("old6", last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.containsItem("old") && service.containsItem("new"));
        assertTrue(AudioCacheService.getMap("job6").containsItem("old"));
        // After the merge old6 is unregistered, and the notfound_old6 preference records it.
        assertNull(AudioCacheService.getMap("old6"));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old6", false));
        // The old6 file is deleted in the background; this polls for about five seconds before
        // asserting.
        for (int i = 0; i < 500 && app.getFileStreamPath("old6").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("old6").exists());
    }

    @Test
    public void storesADownloadForAnotherCacheInThatCache() throws Exception {
        String url = base + "/b.mp3";
        service.switchCache("job7", false);
        // The download is queued for job7, but other7 is made current before it runs.
        service.download(url, false, true, autoplayIntent());
        service.switchCache("other7", false);
        runStartedServices();

        // The result goes into job7's saved map, pinned and DOWNLOADED, and not into the current
        // cache; autoplay still fires.
        assertFalse(service.containsItem(url));
        assertEquals(url, last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(autoplaySent());
        CacheItem stored = AudioCacheMap.load(app, "job7").getItem(url);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, stored.status);
        assertTrue(stored.pinned);
        assertTrue(new File(stored.path).exists());
    }

    @Test
    public void setsItemsThroughTheController() {
        CacheController cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        // Setting a status on an unknown key adds the item and broadcasts QUEUED once.
        cache.setItemStatus("key", CacheItem.CacheStatus.QUEUED);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("QUEUED"), statuses("key"));
        assertTrue(cache.containsItem("key"));
        // QUEUED counts as contained but not cached.
        assertFalse(cache.isCached("key"));
        cache.setItemPinned("key", true);
        cache.setItemLimit("key", 3);
        // After a limit of 3, part index 1 can be set on its own; index 2, never set, stays READY.
        cache.setItemStatusAt("key", 1, CacheItem.CacheStatus.DOWNLOADED);
        CacheItem item = cache.getItem("key");
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.partStatuses[1]);
        assertEquals(CacheItem.CacheStatus.READY, item.partStatuses[2]);
        assertFalse(cache.containsItem("absent"));
        // Unknown keys and paths give an empty string, not null.
        assertEquals("", cache.getItemPath("absent"));
        assertEquals("", cache.getItemKey("/absent"));
    }

    @Test
    public void evictsTheLeastRecentlyUsedUnpinnedItemPastCapacity() throws Exception {
        // A real temp file that deletes cleanly, and a directory with a child inside it that
        // cannot be deleted as one file.
        File file = File.createTempFile("evicted", ".mp3");
        File directory = new File(file.getParent(), "evicted-dir-" + System.nanoTime());
        assertTrue(new File(directory, "inside").mkdirs());
        // pinned, file and directory are set first, so they are the least recently used.
        service.setItemPinned("pinned", true);
        service.cacheMap.setItemPath("file", file.getPath());
        service.cacheMap.setItemPath("directory", directory.getPath());
        // Fillers start at 3 so that, with the three items above, the map holds exactly the
        // default capacity, which causes no eviction.
        for (int i = 3; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("filler" + i, CacheItem.CacheStatus.READY);
        }
        shadowOf(getMainLooper()).idle();
        assertNull(last(BROADCAST + "DELETED"));

        // Two more items take the map two past capacity; the pinned item is skipped, so file and
        // directory are evicted.
        service.setItemStatus("one more", CacheItem.CacheStatus.READY);
        service.setItemStatus("and another", CacheItem.CacheStatus.READY);
        shadowOf(getMainLooper()).idle();
        // file is deleted; deleting directory fails with an ERROR naming its path, yet both are
        // removed from the map.
        assertEquals("file", last(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        Intent error = last(BROADCAST + "ERROR");
        assertEquals("directory", error.getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, directory.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.containsItem("pinned"));
        assertFalse(service.containsItem("file") || service.containsItem("directory"));
        // Removes the directory the service could not delete.
        assertTrue(new File(directory, "inside").delete() && directory.delete());
    }
}
