/*
 * Saves one registered audio cache map to the app's private file of the same name, on the
 * IntentService worker thread, and reports the result by local broadcast. onHandleIntent looks the
 * map up with AudioCacheService.findCache and serialises it with the static write, which
 * AudioCacheUpdater also uses. Both outcomes end in a broadcast that carries the FILENAME extra.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService registered under a file's name to that file, and
 * broadcasts SAVED or ERROR with its FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses AudioCacheUpdater's channel and notification id, so both services share one
        // notification.
        AudioCacheUpdater.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                // An unregistered name becomes an IOException, so it reaches the same ERROR branch
                // as a failed write.
                throw new IOException("No cache registered for " + filename);
            }
            // getFileStreamPath resolves the name inside the app's private files directory, so
            // FILENAME is a bare file name.
            write(map, getFileStreamPath(filename));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dradatec.karamna.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dradatec.karamna.extra.FILENAME", filename));
    }

    /**
     * Replaces the file's whole content with the map's JSON as UTF-8 text. The stream is closed in
     * finally even when toJson or the write throws.
     */
    static void write(AudioCacheMap map, File file) throws IOException, JSONException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
