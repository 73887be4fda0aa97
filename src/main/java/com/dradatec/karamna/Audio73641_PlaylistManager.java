/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step's PlaylistStatus goes into a volatile
 * field and into private SharedPreferences, where other components read it through the static is*
 * helpers. The static currentPlaylist is shared state: the load and expand broadcast helpers
 * replace it, and expand and save read it as input, so a load or setCurrentPlaylist must come
 * before an expand or save. Cancel intents are handled in onStartCommand on the main thread, so
 * they can interrupt a job already running.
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

public class Audio73641_PlaylistManager extends IntentService {
  
  public Audio73641_PlaylistManager() {
    super("Audio73641_PlaylistManager");
  }

  /**
   * The loader and expander are volatile because onStartCommand and onDestroy read and cancel them
   * on the main thread while onHandleIntent creates and uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Set only by a cancel intent and never cleared in this class, so it stays true for the rest of
   * this service instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  
  /**
   * Static so it outlives the service instance, which stops once its queue is empty; reads and
   * writes are not synchronized.
   */
  private static Playlist currentPlaylist;
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio73641_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * Returns UNKNOWN when no STATUS key has been stored yet; otherwise it parses the enum name that
   * setStatus wrote. It takes any ContextWrapper, so code outside the service can call it.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dradatec.karamna.Audio73641.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
   * isLoading and isSaving return true.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    boolean loading = false;
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
      loading = true;
    return loading;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    boolean expanding = false;
    PlaylistStatus status = readStatus(contextWrapper);
    if (status == PlaylistStatus.EXPANDING)
      expanding = true;
    return expanding;
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    boolean saving = false;
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
      saving = true;
    return saving;
  }

  /**
   * onHandleIntent acts on LOAD, EXPAND and SAVE; CANCEL takes effect in onStartCommand.
   */
  static final String ACTION_LOAD_PLAYLIST = "com.dradatec.karamna.Audio73641.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND_PLAYLIST = "com.dradatec.karamna.Audio73641.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE_PLAYLIST = "com.dradatec.karamna.Audio73641.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL_PLAYLIST = "com.dradatec.karamna.Audio73641.PlaylistManager.action.CANCEL";

  static final String PLAYLIST_LOADED = "com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String PLAYLIST_SAVED = "com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /**
   * This one action is broadcast for every failure of a load, expand or save; its STATUS extra
   * tells which.
   */
  static final String PLAYLIST_EXPANDER_ERROR = "com.dradatec.karamna.Audio73641.PlaylistManager.broadcast.ERROR";
  static final String PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";
  static final String FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
  static final String FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
  static final String TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
  static final String DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * A value of 0 or less accepts a file of any age; if the extra is missing, the load defaults to
   * one day.
   */
  static final String MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

  public static String getPrefix() {
    return "com.dradatec.karamna.Audio73641.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any broadcast helper runs, since they all dereference it; onCreate runs
    // before any intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running or pending loader is cancelled unless a save is in progress, which lets a save
   * finish writing its file. A pending or running expander is always cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isRunning() || loader.isPending()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if ((intent != null) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
      cancelled = true;
      if (status != PlaylistStatus.SAVING && loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
    
  static Intent createLoadIntent(Context packageContext, String filename) {
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, packageContext, Audio73641_PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    // A maximum age of 0 makes loadPlaylist accept the file however old it is.
    intent.putExtra(MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        // Each branch sets its status first, so the static is* queries report work in progress
        // while the job runs.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME);
        // defaults to one day
        final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // A cancel can arrive while loadPlaylist runs, so it is checked afterwards. A playlist
        // that loaded anyway is dropped and CANCELLED_LOADING replaces FRESH, although
        // AudioService.onPlaylistLoaded has already been called inside loadPlaylist.
        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          // broadcastPlaylistLoaded also stores the playlist as currentPlaylist.
          broadcastPlaylistLoaded(filename, playlist);
          return;
        }
        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
        broadcastPlaylistNotLoaded(filename);
        return;
      }
      if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist;
        final Playlist notExpandedPlaylist;
        final String playlistId;
        String filename = null;
        boolean save = false;
        // The expand input is currentPlaylist, not anything carried in the intent.
        notExpandedPlaylist = currentPlaylist;
        if (notExpandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        playlistId = notExpandedPlaylist.id;
        // All four array resource ids must be supplied; a missing extra gives 0, which is not a
        // valid resource id for getStringArray.
        int filesResId = intent.getIntExtra(Audio73641_PlaylistManager.FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(Audio73641_PlaylistManager.TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(Audio73641_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(Audio73641_PlaylistManager.TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(Audio73641_PlaylistManager.FILENAME);
        // A null filename passes this test and still reads the save flag; savePlaylist then
        // rejects the null name and reports ERROR_SAVING.
        if (!"".equals(filename)) {
          save = intent.getBooleanExtra(Audio73641_PlaylistManager.SAVE_AFTER_EXPANDING, false);
        }
        // The cancel flag is checked only here, before expanding; after the expand only the
        // expander's own cancelled state is checked.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, notExpandedPlaylist.id);
          
          playlist = null;
          return;
        }
        else if (notExpandedPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            // Stored in the field so onStartCommand and onDestroy can cancel it during expand;
            // source, author, description and image URL are copied from the unexpanded playlist.
            expander = new Playlist.PlaylistExpander(notExpandedPlaylist.id, notExpandedPlaylist.title);
            if (expander != null) {
              String[] playlistFiles = res.getStringArray(filesResId);
              String[] playlistTitles = res.getStringArray(titlesResId);
              String[] playlistDescriptions = res.getStringArray(descriptionsResId);
              String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
              expander.source = notExpandedPlaylist.source;
              expander.author = notExpandedPlaylist.author;
              expander.description = notExpandedPlaylist.description;
              expander.imageUrl = notExpandedPlaylist.imageUrl;
              playlist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
            }
            else {
              playlist = null;
            }
          }
          else {
            playlist = null;
          }
        }
        else {
          playlist = null;
        }
        // A cancelled expand is reported as CANCELLED_EXPANDING even if build returned a playlist.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist != null) {
          // AudioService is told first, the broadcast then makes the expanded playlist current,
          // and only then is it saved.
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist. The broadcast below then replaces
          // currentPlaylist with it before saving.
          AudioService.onPlaylistExpanded(playlist);
          broadcastPlaylistExpanded(playlist);
          if (save) {
            // savePlaylist moves status on to SAVING and then SAVED or ERROR_SAVING, so after a
            // successful expand with save the stored status is SAVED, not EXPANDED.
            savePlaylist(playlist, filename);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // If nothing has been loaded or expanded yet this is null, and savePlaylist reports
        // ERROR_SAVING.
        Playlist playlist = Audio73641_PlaylistManager.currentPlaylist;
        String filename = intent.getStringExtra(FILENAME);
        savePlaylist(playlist, filename);
        return;
      }
      if (ACTION_CANCEL_PLAYLIST.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the load succeeded, was not cancelled and the file is recent
   * enough; otherwise it returns null, with status STALE, NOT_FOUND or ERROR_LOADING. For example,
   * with maxAge 86400000 and a file modified 172800000 ms before the load started, the age exceeds
   * maxAge, so status is STALE and null is returned.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      PlaylistStatus error = PlaylistStatus.ERROR_LOADING;
      try {
        // The time is taken before loading, so age is measured from the start of the load.
        long time = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load that did not fail sets no status here and leaves LOADING for
        // onHandleIntent to replace with CANCELLED_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = time - loader.lastModifiedMillis;
          // A negative age, meaning a modification time after the start of the load, counts as
          // stale unless maxAge is 0 or less.
          if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else { // out of date
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(error);
        }
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) { 
        e.printStackTrace();
        setStatus(error);
      }
    }
    return playlist;
  }
  
  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast.
   * On success it sets SAVED and broadcasts PLAYLIST_SAVED. Only IOException is caught; any other
   * exception propagates.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field; a cancel during the save leaves it alone while SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        }
        catch (IOException e) { 
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist get
    // the new playlist.
    currentPlaylist = playlist;
    intent.putExtra(FILENAME, filename);
    intent.putExtra(PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistNotLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The STATUS extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
    intent.putExtra(Audio73641_PlaylistManager.STATUS, status.name());
    intent.putExtra(FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistExpanded(final Playlist playlist) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    intent.putExtra(PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(intent);
  }
   
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(PLAYLIST_EXPANDER_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio73641_PlaylistManager.STATUS, status.name());
    // The filename and playlist id extras are added only when they are not null, so receivers must
    // handle either one being absent.
    if (filename != null) {
      intent.putExtra(FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
    SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.Audio73641.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the new status is stored before the worker goes on and
        // other components calling readStatus see it.
        editor.commit();
      }
    }
  }
  
  /**
   * The field feeds the STATUS extra of broadcasts, and the stored copy feeds the static queries;
   * both are updated together.
   */
  private void setStatus(final PlaylistStatus playlistStatus) {
    status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }
}
