/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * records each step's PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static helpers. Outcomes go out as local broadcasts
 * carrying the filename, playlist id or status name. A static currentPlaylist links requests: a
 * successful load or expand stores it, and expand and save read it, so they depend on it having
 * been set first. Cancel requests are handled on the main thread in onStartCommand, which flags
 * the loader, expander and cancelled field that the worker checks after each step.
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

public class Audio100562_PlaylistManager extends IntentService {

    public Audio100562_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio100562_PlaylistManager");

    }

    /**
     * Name of the preferences file that holds the status; with a trailing dot it is also the
     * prefix of every ACTION and BROADCAST constant below.
     */
    private static final String PREFS_NAME = "com.dradatec.karamna.Audio100562.PlaylistManager";



    /**
     * Key under which setStatus stores the name of the status enum constant.
     */
    private static final String status_key = "STATUS";

    private static final String ACTION_LOAD = "com.dradatec.karamna.Audio100562.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio100562.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.dradatec.karamna.Audio100562.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio100562.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio100562.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

    /**
     * The loader and expander are written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this service instance's life and ends later load and expand requests as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the persisted status; broadcastError reads it, and while it is SAVING, cancel
     * requests leave the loader alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance and is shared with any code in the process that
     * calls getCurrentPlaylist or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;



    /**
     * A maximum age of 0 turns off the staleness check, so any readable file loads; without this
     * extra, onHandleIntent would use one day (86,400,000 ms).
     */
    static Intent createLoadIntent(final Context context, final String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,

        Audio100562_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));

        return intent;

    }



    /**
     * Returns the playlist only when the file was read and is fresh; stale, missing, unreadable
     * and cancelled reads return null, and the status set here tells them apart for the caller's
     * broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (null != loader) {

            try {

                // The time is taken before reading, so age is measured from the request. Example:
                // currentTime 1,000,000 and the loader's lastModifiedMillis 400,000 give age
                // 600,000, which is fresh under a one-day maximum.
                long currentTime = System.currentTimeMillis();

                loader.load( this, filename);

                // A cancelled read returns null without changing the status, which stays LOADING.
                // A failed read sets ERROR_LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    long age = currentTime - loader.lastModifiedMillis;

                    // a positive maximum age makes older (or future-dated) files stale
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {

                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told of the new playlist before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);

                    } else {

                        setStatus(PlaylistStatus.STALE);

                    }

                } else if (!loader.isCancelled()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

            } catch (final FileNotFoundException fnfe) {

                // Listed before IOException, its superclass, as Java requires, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND);

            } catch (final IOException ioe) {

                ioe.printStackTrace();

                setStatus( PlaylistStatus.ERROR_LOADING);

            }

        }

        return result;

    }



    /**
     * Reads the persisted status so callers outside the service can see it; an absent key gives
     * UNKNOWN, and a stored string that is not an enum constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,

        Context.MODE_PRIVATE);

        if (null != prefs) {

            if (prefs.contains(status_key)) {

                status = PlaylistStatus.valueOf(prefs.getString(status_key, "UNKNOWN"));

            }

        }

        return status;

    }



    static boolean isExpanding(final ContextWrapper context) {

        return PlaylistStatus.EXPANDING == readStatus(context);

    }



    public static String getActionPrefix() {

        return PREFS_NAME + ".";

    }


    static Playlist getCurrentPlaylist() { 
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist (Playlist pl ) {
    	currentPlaylist = pl;

    }
    

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
     * broadcast; an IOException while writing ends the same way. On success it returns early after
     * setting SAVED and sending the saved broadcast. The new loader replaces the field, and the
     * SAVING status keeps cancel requests from marking it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if (null != playlist && null != filename && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	
	        loader = new Playlist.PlaylistLoader(playlist);
	
	        if (null == loader) {
	            return;
	        }
	        try {
	            loader.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved( filename);
	            return;
	        } catch (final IOException ioe) {
	            ioe.printStackTrace();
	        }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }



    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }



    /**
     * Sets the field first, then the persisted copy; broadcastError reads the field, so callers
     * set the status before broadcasting.
     */
    private void setStatus(final PlaylistStatus status) {

        this.status = status;

        saveStatus(status_key, status);

    }



    private void broadcastError(final String filename, final String id) {

        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {

            intent.putExtra(EXTRA_FILENAME, filename);

        }

        if (null != id) {

            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        }

        broadcaster.sendBroadcast(intent);

    }



    private void saveStatus(final String key, final PlaylistStatus value) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,

        Context.MODE_PRIVATE);

        if (null != prefs) {

            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {

                editor.putString(key, value.name());

                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();

            }

        }

    }



    @Override

    public void onCreate() {

        super.onCreate();

        // Created here because the broadcast helpers use it from onHandleIntent, which runs only
        // after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }



    @Override

    public void onDestroy() {

        // On shutdown an active load is marked cancelled, but not while saving; an active expander
        // is cancelled either way.
        if (PlaylistStatus.SAVING != status && null != loader && (loader.isRunning() || loader.isPending())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if (null != expander && (expander.isRunning() || expander.isPending())) {

            expander.cancel();

        }

        super.onDestroy();

    }



    @Override

    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (null != intent) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (PlaylistStatus.SAVING != status && null != loader) {

                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (null != expander) {

                    expander.cancel();

                }

                stopSelf();

            }

        }

        return super.onStartCommand(intent, flags, startId);

    }



    @Override

    protected void onHandleIntent(Intent intent) {

        if (null != intent) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                if (null == filename || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                } else {

                    Playlist p = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading because a cancel may arrive while the worker reads;
                    // the expander check also catches an expander left cancelled by an earlier
                    // expand.
                    if (cancelled || (null != loader && loader.isCancelled())
                            || (null != expander && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                        return;

                    }

                    // Null covers stale, missing and unreadable files; the status extra tells
                    // receivers which case it was.
                    if (null == p) {

                        intent = new Intent();

                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        intent.putExtra(EXTRA_STATUS, status.name());

                        intent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(intent);

                    } else {

                        if (null != p) {

                            intent = new Intent();

                            intent.setAction(BROADCAST_PLAYLIST_LOADED);

                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before sending, so receivers can fetch it with
                            // getCurrentPlaylist.
                            setCurrentPlaylist(p);

                            intent.putExtra(EXTRA_FILENAME, filename);

                            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcaster.sendBroadcast(intent);

                        }

                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;

                final Playlist fp = getCurrentPlaylist();

                if (null != fp) {

                    // Each resource id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that names no string array, and
                    // nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs the extra set and a filename; an empty name turns it off here,
                    // while a null name passes this check and later ends in ERROR_SAVING inside
                    // savePlaylist.
                    final boolean save = ("".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, fp.id);

                        return;

                    } else {

                        if (null != fp) {

                            final Resources res = getResources();

                            if (null != res) {

                                // The expander starts from the current playlist's id and title,
                                // then copies its artist, genre, album and disc id.
                                expander = new Playlist.PlaylistExpander(fp.id, fp.title);

                                if (null != expander) {

                                    final String[] filesArray = res.getStringArray(filesResId);

                                    final String[] titlesArray = res.getStringArray(titlesResId);

                                    final String[] descriptionsArray = res.getStringArray(descriptionsResId);

                                    final String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                    expander.artist = fp.artist;

                                    expander.genre = fp.genre;

                                    expander.album = fp.album;
                                    
                                    expander.discId = fp.discId;

                                    p = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();

                                }

                            }

                        }

                    }

                    // A cancel that arrived during expand is detected here, after expand returns.
                    if (null != expander && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, fp.id);

                        return;

                    }

                    if (null != p) {

                        // The order is: status, then AudioService, then current playlist and
                        // broadcast, then the optional save, which moves the status on to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(p);
                        if (null != p) {

                            intent = new Intent();

                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(p);

                            intent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcaster.sendBroadcast(intent);

                        }

                        if (save) {

                            savePlaylist(p, filename);

                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, fp.id);

                    }

                } else {

                    // There is no current playlist to expand, so the error broadcast carries no
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again itself, or ERROR_SAVING if the playlist or
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(p, filename);

            } else if (ACTION_CANCEL.equals(action)) {

            }

        }

    }



    /**
     * Both helpers read the persisted status, so they answer without the service running; the
     * value stays whatever setStatus last wrote.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);

    }


    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus status = readStatus(context);

        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);

    }

}
