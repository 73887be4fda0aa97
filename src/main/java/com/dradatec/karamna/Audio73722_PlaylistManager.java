/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the work by the
 * intent's action in onHandleIntent. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so the static helpers (readStatus, isLoading, isSaving,
 * isExpanding) can report progress to any Context. Outcomes go out as local broadcasts (loaded,
 * not loaded, expanded, saved, error) carrying filename, playlist id or status extras. A loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so those actions need an
 * earlier LOAD or setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread,
 * which sets flags that the worker checks once a load or an expansion returns.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio73722_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    /**
     * Set only by a CANCEL intent and never cleared, so once set it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the last status: error and not-loaded broadcasts send its name, and
     * cancellation leaves the loader alone while it is SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives any single service instance and is shared by the LOAD,
     * EXPAND and SAVE paths and by the static accessors.
     */
    private static Playlist currentPlaylist;
    public Audio73722_PlaylistManager() {
        super("Audio73722_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, unlike
     * the 86400000 ms default onHandleIntent uses when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73722.PlaylistManager.action.LOAD", null,
                context, Audio73722_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, fails to load or is cancelled, leaving the
     * status set to explain why. Example: maxAgeMillisecs 86400000 and a file modified 90000000 ms
     * ago gives age greater than the limit, so STALE and null; a modification time in the future
     * gives a negative age, also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                // A cancelled load that has not failed sets no status here; the status stays
                // LOADING and onHandleIntent then reports the cancellation.
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
                    long ageMillisecs = now - playlistIo.lastModifiedMillis;
                    if (maxAgeMillisecs > 0) {
                        if ((ageMillisecs < 0) || (ageMillisecs  > maxAgeMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return p;
                        }
                    }
                    p = playlistIo.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist before onHandleIntent sends the
                    // PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(p);
                } else if (playlistIo.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Works from any Context; gives UNKNOWN if no status was ever written. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.dradatec.karamna.Audio73722.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    public static String getPrefix() {
        return "com.dradatec.karamna.Audio73722.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that a later EXPAND or SAVE acts on.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast;
     * otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING on
     * IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(p);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Written to preferences as well as the field so that readStatus in other components sees the
     * same value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus("STATUS", s);
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.Audio73722.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                prefsEdit.commit();
            }
        }
    }

    /**
     * The status extra comes from the status field, so callers set the status before calling this.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses broadcaster; onCreate runs before any onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is not cancelled; a running expansion is cancelled
        // in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73722.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
                // A missing extra means a one-day limit; createLoadIntent sends 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, because CANCEL can arrive from the main
                // thread while the load runs.
                if (cancelled || (playlistIo != null && playlistIo.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // The status extra is whatever loadPlaylist left (STALE, NOT_FOUND or
                // ERROR_LOADING), so receivers can tell why it failed.
                if (p == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                if (p != null) {
                    // Successfully loaded playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers calling getCurrentPlaylist see the
                    // new playlist.
                    currentPlaylist = p;
                    broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

            } else if ("com.dradatec.karamna.Audio73722.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpanded = Audio73722_PlaylistManager.getCurrentPlaylist();
                Playlist p = null;
                String id = null;
                if (null != unexpanded) {
                    id = unexpanded.id;
                    // Each resource ID must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0.
                    final int resFiles = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resTitles = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resDescriptions = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resTypes = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
                    // A missing filename is null, not "", so this can be true without a filename;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                        return;
                    } else if (null != unexpanded) {
                        Resources res = getResources();
                        if (null != res) {
                            // The expander starts from the current playlist's id and title, then
                            // takes its source, folder, version and description.
                            expandTask = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                            if (expandTask != null) {
                                String[] fileNames = res.getStringArray(resFiles);
                                String[] titles = res.getStringArray(resTitles);
                                String[] descriptions = res.getStringArray(resDescriptions);
                                String[] trackTypes = res.getStringArray(resTypes);
                                expandTask.source = unexpanded.source;
                                expandTask.folder = unexpanded.folder;
                                expandTask.version = unexpanded.version;
                                expandTask.description = unexpanded.description;
                                p = expandTask.expand(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived during expansion, which still returns a
                    // playlist.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                        return;
                    }
                    if (p != null) {
                        // Successfully expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist p.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dradatec.karamna.Audio73722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the stored playlist with the expanded one before the
                            // broadcast goes out.
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // savePlaylist will set status to SAVING
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.dradatec.karamna.Audio73722.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before the filename is checked; savePlaylist overwrites it with
                // the outcome.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
                // Saves the static current playlist; if none was set, the result is ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.dradatec.karamna.Audio73722.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, since IntentService runs queued intents
            // one at a time and a queued CANCEL would only run after the current work ended.
            if ("com.dradatec.karamna.Audio73722.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // super.onStartCommand still queues the CANCEL intent, and onHandleIntent ignores
                // it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
