/*
 * Reads the tags of an asset in doInBackground, through a MediaMetadataRetriever limited to the
 * descriptor's offset and length, and passes four tag values to the listener in onPostExecute.
 */
package com.dradatec.karamna;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset with MediaMetadataRetriever.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read; the offset and length select its part of the underlying file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return RemoteInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Four nulls keep onPostExecute's indexes 0 to 3 valid after a failure.
            return new String[4];
        } finally {
            // Release and close run on every path, success or failure.
            RemoteInfoTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
