package net.pelnovia.nuw.ay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache saved under FILENAME and registers it with AudioCacheService, then answers
 * LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and MERGE_AND_DELETE it was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.pelnovia.nuw.ay.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("net.pelnovia.nuw.ay.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("net.pelnovia.nuw.ay.extra.FILENAME", filename);
        answer.putExtra("net.pelnovia.nuw.ay.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("net.pelnovia.nuw.ay.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
