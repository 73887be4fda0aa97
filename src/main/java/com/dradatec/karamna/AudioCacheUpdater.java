/*
 * Marks one cache key as downloaded in a named cache file, on the IntentService worker thread, and
 * announces the result by local broadcast. The map is taken from AudioCacheService's registry when
 * one is registered under the file name. Otherwise it is read from the file, or created empty, and
 * then registered, so later requests and AudioCacheSaver see the same object. It is then updated
 * and written back whole. The static startForeground helper is shared with AudioCacheSaver.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH), and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String CHANNEL_ID = "audio_cache";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, a service must show a notification at once. */
    static void startForeground(Service service) {
        // Below API 26 nothing is done: no channel is made and the service is not put in the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists does not add a second one, so
            // running this on every onCreate is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build();
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dradatec.karamna.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dradatec.karamna.extra.KEY");
        String path = intent.getStringExtra("com.dradatec.karamna.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                // With no file yet, the map starts empty with the service's default capacity.
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // Registering the map lets the next request for this file reuse it in memory
                // instead of reading the file again.
                AudioCacheService.registerCache(filename, map);
            }
            // Path, downloaded flag and DOWNLOADED state are all set before the single write, so
            // the file records the item as complete in one save.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(map, file);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // putExtras copies every extra of the request, so receivers get the file name, KEY and
        // PATH back and can match the reply to what they asked for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dradatec.karamna.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
