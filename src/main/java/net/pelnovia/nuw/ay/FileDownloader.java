package net.pelnovia.nuw.ay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Every answer is a local broadcast that carries the
 * extras it was started with: DOWNLOADING, PROGRESS, then DOWNLOADED, or ERROR with a message.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra("net.pelnovia.nuw.ay.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("net.pelnovia.nuw.ay.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("net.pelnovia.nuw.ay.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("net.pelnovia.nuw.ay.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptableTypes != null) {
                for (String unacceptable : unacceptableTypes) {
                    if (type.startsWith(unacceptable)) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            broadcastManager.sendBroadcast(answer("DOWNLOADING", intent));
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                    Intent progress = answer("PROGRESS", intent);
                    progress.putExtra("net.pelnovia.nuw.ay.extra.PROGRESS_BYTES", done);
                    progress.putExtra("net.pelnovia.nuw.ay.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            broadcastManager.sendBroadcast(answer("DOWNLOADED", intent));
        } catch (IOException e) {
            file.delete();
            Intent error = answer("ERROR", intent);
            error.putExtra("net.pelnovia.nuw.ay.extra.ERROR_MESSAGE", e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent answer(String name, Intent request) {
        Intent intent = new Intent("net.pelnovia.nuw.ay.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
