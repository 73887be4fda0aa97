/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept both in the volatile
 * status field and in private SharedPreferences, so the static is* helpers can query it from any
 * context without a reference to a running service. The static loadedPlaylist links the requests:
 * LOAD fills it, EXPAND reads it and replaces it with the expanded result, and SAVE writes it out.
 * EXPAND and SAVE therefore depend on an earlier successful LOAD or on setLoadedPlaylist.
 * Cancellation arrives through onStartCommand on the main thread, and the worker sees it through
 * the volatile cancelled, transfer and expander fields.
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

public class Audio74386_PlaylistManager extends IntentService {
    /**
     * The action and broadcast strings share the prefix returned by getActionPrefix; the extras
     * below use a different prefix that lacks the Audio74386 part.
     */
    private static final String ACTION_LOAD = "com.dradatec.karamna.Audio74386.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio74386.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dradatec.karamna.Audio74386.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio74386.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_ERROR = "com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.dradatec.karamna.Audio74386.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written only through setStatus, which also persists it. broadcastError and the NOT_LOADED
     * broadcast send its current name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save; cancel and onDestroy change its state from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader transfer;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND this instance
     * handles is reported as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives one service instance: IntentService stops itself once its
     * queue is empty, and a later request runs in a new instance.
     */
    private static Playlist loadedPlaylist;

    public Audio74386_PlaylistManager() {
        super("Audio74386_PlaylistManager");
    }
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so the file is accepted however old it
     * is. Without the extra, onHandleIntent would use one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio74386_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status==PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null unless the loader's data is read. The status then tells why: STALE, NOT_FOUND,
     * ERROR_LOADING, or LOADING if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;

        transfer = new Playlist.PlaylistLoader();
        if (transfer != null) {
            try {
                // The time is taken before the load starts, so the age is measured from the
                // request and not from when a slow load finished.
                long requestTime = System.currentTimeMillis();
                transfer.load(this, filename);
                if (!transfer.hasFailed() && !transfer.isCancelled()) {
                    long ageMillis = requestTime - transfer.lastModifiedMillis;
                    // Example: with maxAgeMillis 50,000, requestTime 100,000 and
                    // lastModifiedMillis 40,000, the age is 60,000, so the status is STALE and
                    // null is returned. A negative age, from a modification time later than the
                    // request, also counts as stale. A maxAgeMillis of 0 or below skips the check
                    // entirely.
                    if ((maxAgeMillis > 0) && ((ageMillis<0) || (ageMillis>maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = transfer.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (transfer.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ef) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    /**
     * Gives UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((p != null) && p.contains(Audio74386_PlaylistManager.PREF_STATUS)) {
            String statusName = p.getString(Audio74386_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.dradatec.karamna.Audio74386.PlaylistManager.";
    }

    /**
     * Keeps the field and the stored copy in step. Callers set the status before broadcasting,
     * because the broadcasts read the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit blocks the worker thread until the value has been written to storage.
                editor.commit();
            }
        }
    }
    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist ) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone, so a save in progress runs to its end. Otherwise
        // a running or pending loader is marked cancelled. The expander below is cancelled
        // whatever the status is.
        if (status!=PlaylistStatus.SAVING) {
            if (transfer != null && (transfer.isRunning() || transfer.isPending())) {
                transfer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles one intent at a time on its worker thread, so a CANCEL handled
        // there would wait behind the very job it should stop; here, on the main thread, it takes
        // effect at once. The intent is still passed to super and so reaches onHandleIntent, which
        // ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (status != PlaylistStatus.SAVING && transfer != null) {
                transfer.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default, used when the extra is absent, is one day: 24*60*60*1000 =
                // 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty name fails at once with ERROR_LOADING. broadcastError leaves out
                // the filename extra when the name is null.
                if ((filename==null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancelled loader, or a cancelled expander left from an earlier EXPAND, is
                    // also reported as a cancelled load.
                    if (this.cancelled || ((transfer!=null) && transfer.isCancelled())
                        || ((expander!=null) && expander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is set before the broadcast, so receivers that call
                                // getLoadedPlaylist see the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carried here, as set by loadPlaylist, tells the receiver
                            // why nothing was loaded.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the other checks report it
                // during the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                // Copied to a local once, so the whole request works on one playlist even if
                // setLoadedPlaylist replaces the static meanwhile.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The four extras are string-array resource ids that the expander reads its
                    // files, titles, descriptions and track types from; an absent extra gives 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // Example: a null filename passes the empty-string test, so with the flag set
                    // a save is still attempted, and savePlaylist then fails with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {

                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] types =
                                            resources.getStringArray(trackTypesResId);
                                    // The source playlist's folder, description, author and link
                                    // are carried over so the expanded playlist keeps them; its id
                                    // and title go through the constructor.
                                    expander.folder = playlist.folder;
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expanded = expander.expand(files, titles, descriptions, types)
                                            .build();
                                } else {
                                    expanded = null;
                                }
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    }
                    // A cancel that arrives during expand is checked before the result is used, so
                    // a cancelled expansion is never published even when expanded is non-null.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first; then loadedPlaylist is replaced and the
                            // broadcast is sent.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // The save runs on the same thread after the EXPANDED broadcast,
                            // moving the status on to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, saveFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no loaded playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the work starts, so a cancel or onDestroy leaves the loader
                // alone; savePlaylist sets it again.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist was last loaded or expanded; if there is none, the
                // result is ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Shared by SAVE and by EXPAND with saving. A new loader wrapping the playlist replaces
     * transfer, so a later cancel acts on this save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist==null) || (filename==null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        transfer = new Playlist.PlaylistLoader(playlist);
        if (transfer != null) {
            try {
                transfer.save(this, filename);
                // SAVED is set before the broadcast, so a receiver that calls readStatus sees the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends the current status name as the reason, so callers set the failure status first. The
     * filename and id extras are added only when non-null, so receivers must cope with either one
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the latest loaded or expanded playlist, or null if there is none yet.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
}
