/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through app-local broadcasts. Every step goes through
 * setStatus, which keeps the status in a volatile field and commits it to SharedPreferences under
 * "STATUS", so the static status helpers let other components ask what the service is doing. The
 * playlist itself lives in a static field: LOAD sets it, EXPAND reads and replaces it, and SAVE
 * writes it out, so EXPAND and SAVE expect an earlier LOAD or setCurrentPlaylist. CANCEL is acted
 * on in onStartCommand on the main thread, where it flags the loader or expander, and the worker
 * checks these flags once its current step returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio73939_PlaylistManager extends IntentService {
  /**
   * Names the SharedPreferences file that holds the status, and with a trailing dot it is the
   * prefix of every action and broadcast name below, but not of the extra keys.
   */
  private static final String PREFS_NAME = "com.dradatec.karamna.Audio73939.PlaylistManager";

  /**
   * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
   * hence volatile; it mirrors the persisted status.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Loader and expander are kept in fields so onStartCommand and onDestroy can cancel the running
   * job; each load or save replaces the loader, and each expansion replaces the expander.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and stays true for the life of this service instance, so every
   * later LOAD or EXPAND it handles ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static so the playlist outlives this service instance, which IntentService destroys when its
   * queue empties, and so other classes can read it through getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;


  private static final String ACTION_LOAD = "com.dradatec.karamna.Audio73939.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.dradatec.karamna.Audio73939.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.dradatec.karamna.Audio73939.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.dradatec.karamna.Audio73939.PlaylistManager.action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED = "com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = "com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = "com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * EXTRA_STATUS carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts; loaded,
   * expanded and some error broadcasts carry EXTRA_PLAYLIST_ID.
   */
  private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

  public Audio73939_PlaylistManager() {
    super("Audio73939_PlaylistManager");
  }

  // Action Methods --------------------------------------------------
  public static String getActionPrefix() {
    return PREFS_NAME+".";
  }

  // Builds an intent that loads the given playlist file whatever its age.
  static Intent createLoadIntent(Context ctx, String filename) {
    // Names this class as the target, so the intent is delivered only to this service.
    Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio73939_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A value of 0 fails the max_age > 0 test in loadPlaylist, so the STALE branch is skipped.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always
    return intent;
  }

  /**
   * Returns null when stale, missing, unreadable, cancelled or failed; for a cancelled loader no
   * status is set here, so it stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long max_age) {
    Playlist playlist = null;
    // Stored in the field before loading, so a CANCEL arriving on the main thread can mark it
    // cancelled mid-load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the load, so a slow read does not add to the computed age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.lastModifiedMillis;
          // A negative age means the modification time is in the future, and that is treated as
          // stale too; e.g. max_age 86400000 and a file written 25 hours ago gives age 90000000,
          // so STALE and null.
          if (max_age > 0 && (age < 0 || age > max_age)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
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
   * Falls back to UNKNOWN when nothing has been stored; the value is persisted, so it may come
   * from an earlier run, e.g. LOADING if the process died mid-load, and valueOf throws
   * IllegalArgumentException for a stored name that is not a constant.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences state = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (state != null && state.contains("STATUS")) {
      String status_name = state.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(status_name);
    }
    return status;
  }

  /**
   * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist p) {
    currentPlaylist = p;
  }

  /**
   * These checks read the committed preference, not the field, so they work from any component
   * without a reference to the service.
   */
  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }


  // Service Life-Cycle Methods --------------------------------------------------
  @Override
  public void onCreate() {
    super.onCreate();
    // Must exist before onHandleIntent runs, since every result path sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader doing a save is left alone so the write can finish; other pending or running work
    // is cancelled before the service goes away.
    if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so it reaches a job the worker is busy
    // with instead of waiting behind it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (status != PlaylistStatus.SAVING && loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent later does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      Playlist playlist = null;
      String filename = null;
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 24*60*60*1000 = 86400000 ms applies only when the extra is absent;
        // createLoadIntent always sends 0.
        long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); //24h
        // A null or empty name is reported as ERROR_LOADING without creating a loader.
        if (filename != null && ! "".equals(filename)) {
          playlist = loadPlaylist(filename, max_age);
          // Checked after loadPlaylist returns, so a cancel during the load wins even if a
          // playlist came back, and that playlist is dropped.
          if (cancelled ||
                  (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is set before AudioService and receivers are told, so a
              // receiver calling getCurrentPlaylist sees the new one.
              setCurrentPlaylist(playlist);
              AudioService.onPlaylistLoaded(playlist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status name (STALE, NOT_FOUND or ERROR_LOADING) so receivers
            // can tell why nothing loaded.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // Expands the playlist held in currentPlaylist; without one it ends as ERROR_EXPANDING,
        // and the error broadcast has no filename or id.
        setStatus(PlaylistStatus.EXPANDING);
        playlist = getCurrentPlaylist();
        String playlistId = null;
        if (playlist != null) {
          playlistId = playlist.id;
          int files_res_id = 0, titles_res_id = 0, descriptions_res_id = 0, tracktypes_res_id = 0;
          // A missing id defaults to 0, and getStringArray(0) throws Resources.NotFoundException,
          // so callers must supply all four array ids.
          files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          tracktypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpansion = false;
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if (! "".equals(filename)) {
            saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          Playlist expandedPlaylist = null;
          // A cancel that arrived before this point skips the expansion entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before expanding, so a CANCEL or onDestroy can stop it
              // mid-run.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                String[] files = resources.getStringArray(files_res_id);
                String[] titles = resources.getStringArray(titles_res_id);
                String[] descriptions = resources.getStringArray(descriptions_res_id);
                String[] tracktypes = resources.getStringArray(tracktypes_res_id);

                expander.folder = playlist.folder;
                expander.title = playlist.title;
                expander.description = playlist.description;
                expander.ownerClassName = playlist.ownerClassName;
                expandedPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
              }
            }
          }
          // Prevents a second error broadcast for a cancel already reported before expanding.
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // already reported above
          } else if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            // AudioService is told before currentPlaylist is replaced, the reverse of the LOAD
            // order.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);  //notify AudioService of the expanded playlist

            if (expandedPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // Status then moves from EXPANDED to SAVING and ends with a SAVED or ERROR broadcast.
            if (saveAfterExpansion) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // Reached when no expanded playlist was built, e.g. when resources or the expander
            // came back null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever is current; with no current playlist, or a null or empty filename,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        playlist = getCurrentPlaylist();
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    boolean error = false;
    if (playlist != null && filename != null && ! "".equals(filename)) {
      // Set again because the expand path calls this directly while status is still EXPANDED.
      setStatus(PlaylistStatus.SAVING);
      // Status is already SAVING when the loader is replaced, and that makes onStartCommand and
      // onDestroy leave this save running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          error = true;
        }
      }
    } else {
      error = true;
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field and the committed preference are updated together; commit writes synchronously, so a
   * readStatus call after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences state = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (state != null) {
      SharedPreferences.Editor stateEditor = state.edit();
      if (stateEditor != null) {
        stateEditor.putString(key, status.name());
        stateEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(ACTION_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends the current status name, so callers set the status first; filename and playlist id are
    // added only when non-null.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }
}
