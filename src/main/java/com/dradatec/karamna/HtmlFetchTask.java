package com.dradatec.karamna;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the 7.html status page of a live stream's Shoutcast server (the page at the root of the
 * stream's host and port) and parses it.
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata2> {
    /** Called on the main thread with the metadata, or null when the page could not be had. */
    public interface Listener {
        void onMetadataLoaded(TrackMetadata2 metadata);
    }

    private final Listener listener;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata2 doInBackground(String... streamUris) {
        try {
            URL stream = new URL(streamUris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast answers browsers with HTML, other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return TrackMetadata2.parse(new String(Playlist.readAll(connection.getInputStream()), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata2 metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
