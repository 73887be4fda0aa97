/*
 * Handles each request on the service's worker thread. copyToSounds writes the track into a public
 * sound folder, addToMediaStore registers the copy, and the resulting uri becomes the default
 * sound for the type. Any IOException or RuntimeException in these steps, including one caused by
 * a missing item, ends in the ERROR broadcast instead. Both outcomes carry the requested type, so
 * receivers can tell which sound was meant.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone (type 1), notification sound (2) or alarm sound (4): copies it to
 * the matching folder of external storage, adds it to the media store and makes it the default
 * sound of that type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null when the extra is missing; copyToSounds then throws NullPointerException, which is
        // reported as an error.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type is the ringtone (1).
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copyToSounds(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            // Any SecurityException here is a RuntimeException and so also leads to ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET")
                    .putExtra("com.dradatec.karamna.extra.FILE", file.getPath());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent("com.dradatec.karamna.SetRingtoneService.ERROR")
                    .putExtra("com.dradatec.karamna.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item != null ? item.title : ""));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copyToSounds(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification (2) or alarm (4) goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                item.uri.replaceAll("[?#].*$", "").replaceAll(".*/", ""));
        // A folder that cannot be made surfaces as a FileNotFoundException when the output opens.
        target.getParentFile().mkdirs();
        InputStream in;
        File cached = new File(AudioCacheMap.createFilePath(item.uri));
        // The sources are tried in this order: an asset under the optional folder, the cached copy
        // of a remote track, the network, and otherwise a local path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote() && cached.exists()) {
            in = new FileInputStream(cached);
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        OutputStream out;
        try {
            // The finally below does not cover this step, so the input is closed here before the
            // error is rethrown.
            out = new FileOutputStream(target);
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[16384];
            // read gives -1 at the end of the stream, which ends the loop.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
        return target;
    }

    /** The media store's uri for the file, or the file's own uri when the store does not take it. */
    private Uri addToMediaStore(File file, AudioItem item, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Every copy is labelled audio/mpeg, whatever its format.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // Only the flag that matches the type is true.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = null;
        try {
            // getContentUriForPath picks the internal or external audio table from the path.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } catch (IllegalArgumentException | SecurityException e) {
            // Newer media stores take no file paths from apps.
            e.printStackTrace();
        }
        // With no store uri, the default is set to a file uri of the copy.
        return uri != null ? uri : Uri.fromFile(file);
    }
}
