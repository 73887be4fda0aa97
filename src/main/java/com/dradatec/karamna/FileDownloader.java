package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service to download files.
 * <p>
 * Subscribers: Use {@link android.content.BroadcastReceiver} to listen to local broadcasts from this service. Actions are:
 * <ul>
 * <li><b>com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADING</b> indicating that the service is starting to download, with extras:<ul>
 * <li><b>com.dradatec.karamna.extra.FROM_URI</b> from the request</li>
 * <li><b>com.dradatec.karamna.extra.TO_PATH</b> resolved, as a directory may have been specified in the request</li>
 * <li>other extras copied from the request</li>
 * </ul>
 * </li>
 * <li><b>com.dradatec.karamna.FileDownloader.broadcast.PROGRESS</b> indicating that the download made progress, with extras:<ul>
 * <li><b>com.dradatec.karamna.extra.FROM_URI</b> from the request</li>
 * <li><b>com.dradatec.karamna.extra.PROGRESS_BYTES</b> (<b>long</b>) bytes downloaded so far</li>
 * <li><b>com.dradatec.karamna.extra.TOTAL_BYTES</b> (<b>long</b>) total size of the download</li>
 * <li>other extras copied from the request</li>
 * </ul>
 * </li>
 * <li><b>com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADED</b> indicating that the download has completed successfully, with extras:<ul>
 * <li><b>com.dradatec.karamna.extra.FROM_URI</b> from the request</li>
 * <li><b>com.dradatec.karamna.extra.TO_PATH</b> resolved, as a directory may have been specified in the request</li>
 * <li>other extras copied from the request</li>
 * </ul>
 * </li>
 * <li><b>com.dradatec.karamna.FileDownloader.broadcast.CANCELLED</b> indicating that the download has been cancelled, with extras:<ul>
 * <li><b>com.dradatec.karamna.extra.FROM_URI</b> from the request</li>
 * <li>other extras copied from the request</li>
 * </ul>
 * </li>
 * <li><b>com.dradatec.karamna.FileDownloader.broadcast.ERROR</b> indicating that the download has encountered an error, with extras:<ul>
 * <li><b>com.dradatec.karamna.extra.FROM_URI</b> from the request</li>
 * <li><b>com.dradatec.karamna.extra.ERROR_MESSAGE</b> if available.</li>
 * <li>other extras copied from the request</li>
 * </ul>
 * </li>
 * </ul>
 * Publishers, with intents:
 * <ul>
 * <li>a download request, with extras:<ul>
 * <li><b>com.dradatec.karamna.extra.FROM_URI</b> remote URI to download the content from</li>
 * <li><b>com.dradatec.karamna.extra.TO_PATH</b> path to save the downloaded file. May be a directory, in which case the file name is guessed from the URI.</li>
 * <li><b>com.dradatec.karamna.extra.ACCEPT_HEADER</b> Accept header value for the request</li>
 * <li><b>com.dradatec.karamna.extra.UNACCEPTABLE_MIME_TYPES</b> MIME types that are not suitable</li>
 * <li><b>com.dradatec.karamna.extra.OVERWRITE</b> (boolean) whether any existing file should be overwritten, or if it should be returned unmodified as if successfully downloaded. Defaults to true.</li>
 * <li><b>com.dradatec.karamna.extra.TIMESTAMP</b> (long) optional timestamp to compare against cancellation requests, to prevent cancelling a later download.</li>
 * <li>other extras that are echoed in broadcasts.</li>
 * </ul>
 * </li>
 * <li><b>com.dradatec.karamna.FileDownloader.action.CANCEL</b> sent to the running service to request cancellation, with extras:<ul>
 * <li><b>com.dradatec.karamna.extra.FROM_URI</b> to cancel the download from the specified source. If omitted, any ongoing operation is cancelled.</li>
 * <li><b>com.dradatec.karamna.extra.TIMESTAMP</b>, see "caveats about TIMESTAMP" below</li>
 * </ul>
 * </li>
 * </ul>
 * Caveats about TIMESTAMP: a cancellation request may come in late, after another download has started.
 * When both the cancellation request and the current download carry a TIMESTAMP, a cancellation for a given
 * source that is older than the current download does not cancel it.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent uses
     * them on the worker thread.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    ProgressReporter progressListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null when a
     * parameter is null or the request throws IOException, and in that case ERROR has already been
     * broadcast. An IllegalArgumentException for an undeterminable file name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) { // no file specified, so determine one from the URI
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, fileName);
        }

        // Returns before the Wi-Fi lock and before any DOWNLOADING broadcast, so subscribers see
        // only DOWNLOADED in this case.
        if (!overwrite && toFile.exists()) { // already downloaded, shortcut
            return toFile;
        }

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The lock is released in finally on every exit path, including exceptions not caught
        // here.
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appmaker-FileDownloader");
        try {
            // keep Wi-Fi awake during the download
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false); // so that a single release in finally frees it
                // acquiring may be unsupported
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String absolutePath = toFile.getAbsolutePath();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcast.putExtras(sourceIntent.getExtras());
            }
            // Put after the copied request extras, so the resolved values replace any FROM_URI or
            // TO_PATH the request carried.
            broadcast.putExtra("com.dradatec.karamna.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.dradatec.karamna.extra.TO_PATH", absolutePath);
            localBroadcastManager.sendBroadcast(broadcast);
            progressListener = new ProgressReporter(fromUri, new Intent(sourceIntent));
            // Blocks this worker thread until the transfer ends. Cancellation is signalled through
            // the cancelled flag on progressListener, which onStartCommand and onDestroy set.
            DownloadUtils.request(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);

        } finally {
            // isHeld covers the cases where acquire threw or was never reached.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dradatec.karamna.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra("com.dradatec.karamna.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.dradatec.karamna.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent.getExtras());
        }
        broadcast.putExtra("com.dradatec.karamna.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dradatec.karamna.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags, so a download still running on the worker thread is told to stop when
        // the service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.dradatec.karamna.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // already handled in onStartCommand
        }
        cancelled = false;
        fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
        // 0 means no TIMESTAMP was sent, and the cancellation check treats 0 on either side as
        // matching.
        timestamp = intent.getLongExtra("com.dradatec.karamna.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.dradatec.karamna.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dradatec.karamna.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dradatec.karamna.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.dradatec.karamna.extra.OVERWRITE", true);
        // Checked here as well, so a request missing either extra gets an ERROR broadcast instead
        // of the silent null from downloadFile.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);

        } else { // proceed
            File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before toFile, so a cancelled download reports CANCELLED even when
            // downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.dradatec.karamna.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.dradatec.karamna.extra.TO_PATH", toFile.getAbsolutePath());
                localBroadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel request takes effect while onHandleIntent is still
        // blocked in a download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.dradatec.karamna.FileDownloader.action.CANCEL")) {
                final String cancelForUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.dradatec.karamna.extra.TIMESTAMP", 0);
                // an older cancellation request for a given source must not cancel a later download
                final boolean timestampMatches = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // For example, a cancel stamped 100 does not stop a download stamped 200, but one
                // stamped 200 or 0 does. A null FROM_URI cancels whatever is running, and an empty
                // one never matches.
                if (cancelForUri == null || (cancelForUri.length() > 0 && cancelForUri.equals(fromUri) && timestampMatches)) { // shall cancel
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // Every intent, including a cancel request, is still passed on to IntentService.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends PROGRESS broadcasts and hands the cancellation flag back through the return value of
     * onProgress.
     */
    final class ProgressReporter implements DownloadUtils.ProgressListener {
        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // For example, a 100 MiB total gives 5 MiB, and 10 MiB gives 512 KiB, raised to 2 MiB.
            // Before setTotalBytes is called, totalBytes is 0, so the result is 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024); // 5% of the total size, at least 2 MiB
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                final Intent broadcast = new Intent();
                broadcast.setAction("com.dradatec.karamna.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    broadcast.putExtras(sourceIntent.getExtras());
                }
                broadcast.putExtra("com.dradatec.karamna.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.dradatec.karamna.extra.PROGRESS_BYTES", downloadedBytes);
                broadcast.putExtra("com.dradatec.karamna.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcast);
            }
            // Returned whether or not a broadcast was sent. Once cancelled is set, PROGRESS
            // broadcasts stop.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

    }
}
