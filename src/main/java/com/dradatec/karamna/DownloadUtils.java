/*
 * Streams an HTTP response body to a file and reports progress to a ProgressListener, which can
 * cancel the download. Bytes go to a ".part" file beside the target. That file is renamed onto the
 * target only after the whole body is read and a final progress call does not ask to stop. The
 * outer finally deletes the partial file and disconnects whatever the outcome.
 */
package com.dradatec.karamna;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a file over HTTP.
 */
public final class DownloadUtils {
    /**
     * setTotalBytes is called once before reading, then onProgress after each chunk and once more
     * at the end.
     */
    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getChunkSize();

        /** Returns true when the download is to stop. */
        boolean onProgress(long downloadedBytes);

        void setTotalBytes(long bytes);
    }

    private DownloadUtils() {
    }

    /**
     * Writes the body of the response to toFile, through a partial file that replaces it at the
     * end. A response other than 200, or of a MIME type in unacceptableMimeTypes, is an
     * IOException. A stop asked for by the listener leaves no file.
     */
    public static void request(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // 15 s to connect and 30 s between reads; a timeout surfaces as an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        // Example: toFile "a.mp3" is downloaded into "a.mp3.part" in the same directory.
        File partial = new File(toFile.getPath() + ".part");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    // The prefix match ignores case, so "text/html" also rejects "text/html;
                    // charset=utf-8".
                    if (type.toLowerCase().startsWith(unacceptable.toLowerCase())) {
                        throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                    }
                }
            }
            // The length is -1 when the server sends none.
            listener.setTotalBytes(connection.getContentLengthLong());
            File parent = toFile.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; a missing directory shows up when
                // FileOutputStream fails.
                parent.mkdirs();
            }
            long downloaded = 0;
            long reported = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[16384];
                for (int n = in.read(buffer); n >= 0 && !stopped; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    // Example: with a chunk size of 65536 and 16 KiB reads, reports come at 65536,
                    // 131072 and so on. Because reported tracks the last report, a short read only
                    // delays the next one.
                    if (downloaded - reported >= listener.getChunkSize()) {
                        reported = downloaded;
                        // The loop ends right after a report that asks to stop.
                        stopped = listener.onProgress(downloaded);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A final report is made with the full count; a stop asked for here also discards the
            // file.
            if (stopped || listener.onProgress(downloaded)) {
                return;
            }
            // renameTo returns false instead of throwing, so a failed rename is turned into an
            // IOException here.
            if (!partial.renameTo(toFile)) {
                throw new IOException("Cannot write " + toFile);
            }
        } finally {
            // After a successful rename there is no partial file left to delete; on every other
            // path this removes the partial download.
            partial.delete();
            connection.disconnect();
        }
    }
}
