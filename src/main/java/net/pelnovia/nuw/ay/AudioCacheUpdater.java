package net.pelnovia.nuw.ay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores a finished download in a cache that is not the current one: the registered map of
 * AUDIO_CACHE_FILENAME, else the one in its file, else a new one, which is then saved. Answers
 * SAVED with the extras it was started with, or ERROR with the KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"net.pelnovia.nuw.ay.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("net.pelnovia.nuw.ay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("net.pelnovia.nuw.ay.extra.KEY");
        Intent answer = new Intent("net.pelnovia.nuw.ay.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setItemPath(key, intent.getStringExtra("net.pelnovia.nuw.ay.extra.PATH"));
            map.setItemPinned(key, true);
            map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(this, filename);
            answer.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            answer.setAction("net.pelnovia.nuw.ay.AudioCacheUpdater.broadcast.ERROR");
            answer.putExtra("net.pelnovia.nuw.ay.extra.KEY", key);
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
