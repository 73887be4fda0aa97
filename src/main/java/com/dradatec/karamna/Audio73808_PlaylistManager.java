/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as an app-local broadcast. Every status change is written both to a
 * volatile field and to a private SharedPreferences file, so static helpers such as readStatus and
 * isLoading can answer from other components without a service instance. A successful load or
 * expand stores its result in the static currentPlaylist. Expand and save take currentPlaylist as
 * their input, so a load or a call to setCurrentPlaylist must come first. Cancel intents are
 * caught in onStartCommand on the main thread, where they mark the running loader or expander as
 * cancelled and stop the service.
 */
package com.dradatec.karamna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73808_PlaylistManager extends IntentService 
{
    private static final String PREFIX = "com.dradatec.karamna.Audio73808.PlaylistManager.";
    /**
     * Name of the preferences file holding the single "STATUS" key, written by persistStatus and
     * read by readStatus.
     */
    private static final String PREFS_NAME = "com.dradatec.karamna.Audio73808.PlaylistManager";
    private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio73808.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.dradatec.karamna.Audio73808.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dradatec.karamna.Audio73808.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio73808.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dradatec.karamna.Audio73808.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * createLoadIntent puts 0 here, which turns off the age check; a load intent without this
     * extra gets MILLISECS_PER_DAY instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Volatile because the worker thread writes it through setStatus while onStartCommand and
     * onDestroy read it on the main thread; broadcastError reports this in-memory value, not the
     * persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, and kept in a field so cancel and onDestroy can reach the
     * loader that is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a cancel intent; the load path checks it after loading and the
     * expand path checks it before doing any work.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate, which runs before any onHandleIntent call, so every broadcast stays
     * within the app.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives a single service instance; load and expand replace it, while expand,
     * save and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;

    /**
     * 24 * 60 * 60 * 1000 milliseconds, the default maximum age for a load intent without an age
     * extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    public Audio73808_PlaylistManager()
    {
        super("Audio73808_PlaylistManager");
    }

    /**
     * Because the age is 0, the file is accepted however long ago it was modified.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio73808_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when open reports it was
     * cancelled or failed. Open cancellation leaves the status as set by the caller; failure sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        // A new loader for each call, stored in the field so a cancel arriving mid-load can flag
        // it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so the age is measured from when the request
                // started.
                long currentTimeMillis = System.currentTimeMillis ();
                loader.load(this, filename);

                if (! (loader.isCancelled() || loader.hasFailed()))
                {
                    // Example: a file modified 2 hours ago gives 7,200,000 ms, which is within the
                    // one-day default of 86,400,000, so the result is FRESH; at 25 hours it is
                    // STALE.
                    long msSinceStored = currentTimeMillis - loader.lastModifiedMillis;

                    // When maxAge is positive, a negative age (a modification time later than now)
                    // fails this test and the file counts as STALE.
                    if ((maxAge <= 0) || ((msSinceStored >= 0L) && (msSinceStored <= maxAge)))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);

                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass, and Java rejects a subclass catch placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) 
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = 
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    /**
     * Lets a caller supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; an IOException from save ends there too.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, neither onStartCommand nor onDestroy cancels this loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error status and broadcast at the end.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the persisted copy are updated together, so the in-memory status and
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the new status is on disk
                // before setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * The reason travels as the status name; the filename and playlist id extras are added only
     * when non-null, so receivers must allow for them to be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate ()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy ()
    {
        // A save is left to finish; a running or pending load is cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy ();
    }

    /**
     * IntentService calls this on one worker thread for each queued intent, in order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        MILLISECS_PER_DAY);
                Playlist playlist = null;

                if ((filename != null) && (!"".equals(filename)))
                {
                    playlist = loadPlaylist(filename, age);

                    // Cancellation wins: a playlist that did load is still reported as
                    // CANCELLED_LOADING. An expander that was cancelled earlier in this instance
                    // also counts.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Now broadcast our success
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING
                        // when open was cancelled.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works on a snapshot of the static playlist and fails with ERROR_EXPANDING
                // when nothing has been loaded or set.
                Playlist workingPlaylist = currentPlaylist;

                if (workingPlaylist != null)
                {
                    Playlist playlist = null;

                    final String playlistId = workingPlaylist.id;
                    // Each id defaults to 0 when its extra is missing; getStringArray below throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the flag true and no filename extra, saveAs is null, this
                    // evaluates to true, and savePlaylist then records ERROR_SAVING.
                    final boolean saveAfter = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This check runs before any resource reading, so a cancel that came earlier
                    // skips all the expand work.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        return;
                    }
                    else
                    {
                        if (workingPlaylist != null)
                        {
                            Resources resources = getResources();

                            if (resources != null)
                            {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs.
                                expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.title);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResIds);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Copies folder, suffix, prefix and link from the loaded
                                    // playlist, so the expanded playlist keeps them.
                                    expander.folder = workingPlaylist.folder;
                                    expander.suffix = workingPlaylist.suffix;
                                    expander.prefix = workingPlaylist.prefix;
                                    expander.link = workingPlaylist.link;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during expand is reported even when a playlist was built, and that
                    // playlist is dropped.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is handed the expanded playlist.
                            // currentPlaylist is replaced with the expanded one only below.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null)
                            {
                                // Now broadcast our success
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }

                            // The save runs after the expanded broadcast, so status then moves
                            // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfter)
                            {
                                savePlaylist(playlist, saveAs);
                            }

                            return;
                        }
                        else
                        {
                            // Reached when getResources returned null and no playlist was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If currentPlaylist is null, savePlaylist moves this straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist workingPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(workingPlaylist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {  
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a load or expand
     * that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            // An active save is not interrupted; only a loader used for loading is flagged.
            if (status != PlaylistStatus.SAVING && loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            // Stopping the service runs onDestroy, which repeats the cancellation for any loader
            // or expander still running or pending.
            stopSelf();
        }

        // The cancel intent is still passed to super like any other intent; if it reaches
        // onHandleIntent, its branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
