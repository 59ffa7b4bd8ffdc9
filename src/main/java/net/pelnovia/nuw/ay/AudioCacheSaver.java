package net.pelnovia.nuw.ay;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's files under that name, then answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache service started with startForegroundService in the foreground, on the channel
     * that AudioCacheService creates, under an id of its own so the download notification stays.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("net.pelnovia.nuw.ay.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("net.pelnovia.nuw.ay.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
