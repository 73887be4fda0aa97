/*
 * Handles one cache file per request: parses its JSON into an AudioCacheMap, registers the map
 * with AudioCacheService under the request's file name, then broadcasts the outcome locally,
 * echoing FILENAME and MERGE_AND_DELETE so receivers can match it to their request.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a cache file into a map, registers the map under the file's name with AudioCacheService
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getFileStreamPath resolves the name in the app's private files directory and throws if
        // it contains a path separator.
        String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(getFileStreamPath(filename));
            AudioCacheService.registerCache(filename, map);
            // Registration comes before the broadcast, so a LOADED receiver finds the map
            // registered.
            result = "LOADED";
        } catch (java.io.FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the result word; MERGE_AND_DELETE defaults to false.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dradatec.karamna.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dradatec.karamna.extra.FILENAME", filename)
                .putExtra("com.dradatec.karamna.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.dradatec.karamna.extra.MERGE_AND_DELETE", false)));
    }

    static AudioCacheMap read(File file) throws IOException, JSONException {
        // The file is read whole and decoded as UTF-8 before parsing.
        String text = new String(Playlist.readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
        return AudioCacheMap.fromJson(new JSONObject(text));
    }
}
