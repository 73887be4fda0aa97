/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A LOAD intent reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which the static
 * is...() checks read from other components. Results go out as local broadcasts, and the loaded or
 * expanded playlist is kept in the static currentPlaylist, so EXPAND and SAVE need an earlier
 * LOAD, EXPAND or setCurrentPlaylist call. CANCEL is acted on in onStartCommand on the main
 * thread, so it does not wait in the queue behind the running job.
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

public class Audio73469_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast in this class relies on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last setStatus value; volatile because onStartCommand and onDestroy read it on
     * the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The job in progress, kept in fields so cancellation from the main thread can reach it;
     * neither field is cleared after its job ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it is shared by all instances and outlives a destroyed service within the same
     * process.
     */
    private static Playlist currentPlaylist = null;

    public Audio73469_PlaylistManager() {
        super("Audio73469_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works without a reference to the
     * running service; it returns UNKNOWN when no STATUS has been written yet.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dradatec.karamna.Audio73469.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Common prefix of the manager's action and broadcast names.
    public static String prefix() {
        return "com.dradatec.karamna.Audio73469.PlaylistManager" + ".";
    }

    /**
     * These three checks each read the persisted status once and compare it with the listed
     * states.
     */
    static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(android.content.ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(android.content.ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled; a load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.dradatec.karamna.Audio73469.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms (24 hours); loadIntent always
                // supplies 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillis);
                // An expander left cancelled by an earlier EXPAND in this instance also makes this
                // load count as cancelled, since the field is never reset.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {  //cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ("com.dradatec.karamna.Audio73469.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist;
                sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // All four IDs default to 0; the caller must supply real array IDs, because
                    // Resources.getStringArray throws NotFoundException for an ID that does not
                    // exist.
                    int filesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME");
                    boolean saving = false;
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saving = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so a CANCEL arriving mid-expand
                            // can call cancel() on it; the source's metadata is then copied
                            // across.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.version = sourcePlaylist.version;
                                expander.author = sourcePlaylist.author;
                                expander.source = sourcePlaylist.source;
                                expander.description = sourcePlaylist.description;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the playlist result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); //cancelled
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notified with the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so status then moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        if (saving) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.dradatec.karamna.Audio73469.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(Audio73469_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME"));
            } else if ("com.dradatec.karamna.Audio73469.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73469.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                // As in onDestroy, a save is not interrupted.
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any pending or running loader or
                // expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an explicit LOAD intent for this service; a max age of 0 means the loaded file is
     * never reported STALE.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73469.PlaylistManager.action.LOAD", null, context, Audio73469_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        long maxAgeMillis = 0L;
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; otherwise it returns null and leaves status at
     * STALE, NOT_FOUND or ERROR_LOADING, or at LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading. For example, with maxAgeMillis 86400000 and a file
                // modified 25 hours earlier, millisSinceLoading is 90000000, which exceeds the
                // limit, so the result is STALE; a negative age (a modification time in the
                // future) is STALE too.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long millisSinceLoading = now - loader.lastModifiedMillis;
                    if (maxAgeMillis > 0 && (millisSinceLoading < 0 || millisSinceLoading > maxAgeMillis)) {
                        // Age of playlist is outside acceptable range.
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // AudioService is told only after status is FRESH.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates both copies so in-process readers and the persisted status agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Replaces the loader field with one wrapping this playlist, so a loader kept from an earlier
     * LOAD is no longer reachable for cancellation.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.Audio73469.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID are included only when non-null, so
     * receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dradatec.karamna.Audio73469.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
