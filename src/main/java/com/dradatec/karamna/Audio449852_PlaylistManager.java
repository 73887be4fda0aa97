/*
 * Runs playlist work on the IntentService worker thread, one queued Intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a full playlist from the current one plus four
 * string-array resources and can chain a save, and SAVE writes the current playlist. The static
 * currentPlaylist carries data between these steps, so a LOAD (or setCurrentPlaylist) has to come
 * before EXPAND or SAVE. Every status change goes through setStatus, which also stores it in
 * SharedPreferences so the static helpers can read it without a reference to the service. Results
 * go out as local broadcasts, and CANCEL is acted on in onStartCommand on the main thread, before
 * the intent reaches the queue.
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

public class Audio449852_PlaylistManager extends IntentService {

  /**
   * ACTION_CANCEL is acted on in onStartCommand; the other three actions are handled in
   * onHandleIntent.
   */
  final static String ACTION_LOAD    = "com.dradatec.karamna.Audio449852.PlaylistManager.action.LOAD";
  final static String ACTION_SAVE    = "com.dradatec.karamna.Audio449852.PlaylistManager.action.SAVE";
  final static String ACTION_EXPAND  = "com.dradatec.karamna.Audio449852.PlaylistManager.action.EXPAND";
  final static String ACTION_CANCEL  = "com.dradatec.karamna.Audio449852.PlaylistManager.action.CANCEL";
  
  /**
   * Every broadcast goes through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must
   * register with it in the same process.
   */
  final static String BROADCAST_ERROR                = "com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.ERROR";
  final static String BROADCAST_PLAYLIST_LOADED     = "com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_LOADED";
  final static String BROADCAST_PLAYLIST_SAVED      = "com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_SAVED";
  final static String BROADCAST_PLAYLIST_EXPANDED   = "com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /**
   * Sent when a LOAD ends with no playlist and no cancellation; EXTRA_STATUS carries the reason.
   */
  final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  // Constants for addressing the Intents for the service
  final static String EXTRA_FILENAME           = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
  final static String EXTRA_FILES_RES_ID       = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
  final static String EXTRA_TITLES_RES_ID      = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
  final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  final static String EXTRA_TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  final static String EXTRA_MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  final static String EXTRA_PLAYLIST_ID        = "com.dradatec.karamna.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Holds a PlaylistStatus name(), so a receiver can turn it back into the enum with
   * PlaylistStatus.valueOf.
   */
  final static String EXTRA_STATUS             = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

  /**
   * Preferences file for the last status, written by the running service and read by the static
   * readStatus helpers.
   */
  private final static String APP_PREF               = "com.dradatec.karamna.Audio449852.PlaylistManager";
  private final static String PREF_STATUS            = "STATUS";

  /**
   * Static, so it outlives a single service instance and is the hand-off between LOAD, EXPAND and
   * SAVE; it is written on the worker thread and by setCurrentPlaylist, with no locking.
   */
  private static Playlist currentPlaylist;

  /**
   * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
   */
  private LocalBroadcastManager broadcaster;
  
  /**
   * Volatile, like the expander below, because onHandleIntent replaces these objects on the worker
   * thread while onStartCommand and onDestroy read them on the main thread to cancel.
   */
  private volatile Playlist.PlaylistLoader playlistStorage;
  
  private volatile Playlist.PlaylistExpander playlistExpander;

  /**
   * Kept in memory as well as in preferences, so onStartCommand and onDestroy can check for SAVING
   * without reading storage.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Set by a CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by this
   * instance reports cancellation.
   */
  private volatile boolean cancelled;
  
  public Audio449852_PlaylistManager() {
    super("Audio449852_PlaylistManager");
  }

  /**
   * The max age of 0 turns off the freshness check, so a file of any age that can be read is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(Audio449852_PlaylistManager.ACTION_LOAD, null, context, Audio449852_PlaylistManager.class);
    loadIntent.putExtra(Audio449852_PlaylistManager.EXTRA_FILENAME, filename);
    loadIntent.putExtra(Audio449852_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }
  
  /**
   * Returns null when the loader is already cancelled or failed, when the playlist is stale, when
   * the file is missing, or on a read error. In the cancelled case the status stays LOADING; a
   * failed load sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
    Playlist playlist = null;
    playlistStorage = new Playlist.PlaylistLoader();
    if (playlistStorage != null) {
      try {
        // Taken before the load starts, so the age is measured from the moment reading began.
        long now = System.currentTimeMillis();
        playlistStorage.load(this, playlistFileName);
        if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
          // Nothing to read
          if (!playlistStorage.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          long age = (now - playlistStorage.lastModifiedMillis);
          // maxAgeMillis <= 0 turns the age check off. A negative age, with lastModifiedMillis later than
          // now, counts as stale. Example: age 3,600,000 with a max of 86,400,000 is fresh.
          boolean fresh = (maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis));
          if (fresh) {
            playlist = playlistStorage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service gets the playlist here, before onHandleIntent checks for
            // cancellation and before currentPlaylist is set.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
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
   * Reads the stored status from any context, even when the service is not running, and gives
   * UNKNOWN if nothing was stored yet. PlaylistStatus.valueOf throws IllegalArgumentException if
   * the stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
      String savedStatus = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(savedStatus);
    }
    return status;
  }

  /**
   * Shared prefix of the ACTION_ and BROADCAST_ constants only. The EXTRA_ keys use
   * "com.dradatec.karamna.PlaylistManager." and do not start with it.
   */
  public static String getActionPrefix() {
    return "com.dradatec.karamna.Audio449852.PlaylistManager.";
  }
  
  /**
   * Lets other components set the playlist that EXPAND and SAVE read.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Needs a playlist and a non-empty filename; otherwise it sets ERROR_SAVING and broadcasts an
   * error without touching storage. On success the status goes from SAVING to SAVED and
   * BROADCAST_PLAYLIST_SAVED is sent.
   */
  private void savePlaylist(Playlist playlistToSave, String filename) {
    if ((playlistToSave != null)
        && (filename != null)
        && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces playlistStorage with a saving loader; because the status is SAVING,
      // onStartCommand and onDestroy leave this object alone.
      playlistStorage = new Playlist.PlaylistLoader(playlistToSave);
      if (playlistStorage != null) {
        try {
          playlistStorage.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * broadcastError reads this.status, so callers set the status first and the error broadcast then
   * carries it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * commit() writes synchronously, so the status is stored before the caller goes on to broadcast.
   */
  private void saveStatus(String key, PlaylistStatus value) {
    final SharedPreferences sharedPreferences = getSharedPreferences(APP_PREF, Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Either filename or playlistId may be null, and a null one is left out of the intent; the
   * status extra always comes from the current field.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * These checks read the stored status, not the in-memory field, so they work from outside the
   * service; if the process dies mid-work, LOADING, EXPANDING or SAVING stays stored until the
   * next setStatus.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING)
        || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING)
        || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While the status is SAVING the storage object is left alone, so a save under way is not
    // marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStorage != null) {
        if (playlistStorage.isRunning() || playlistStorage.isPending()) {
          playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null) {
      if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Gets data from the incoming Intent
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means 86,400,000 ms (24 h); createLoadIntent always sets 0, so only
        // intents built elsewhere use this default.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
        if ((playlistFileName != null) && !"".equals(playlistFileName)) {
          Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
          // Check whether we've been interrupted or cancelled
          if (cancelled
              || ((playlistStorage != null) && playlistStorage.isCancelled())
              || ((playlistExpander != null) && playlistExpander.isCancelled())) {
            // Cancellation takes precedence over a result: even when the file was read, the status
            // becomes CANCELLED_LOADING and currentPlaylist stays unchanged. A playlistExpander
            // left over from an earlier EXPAND counts too.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          } else {
            // Output results as a broadcast intent
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on this path, so a stale or failed load keeps the
                // previous playlist for EXPAND and SAVE.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
            } else {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status is whatever loadPlaylist set, for example STALE or NOT_FOUND, so
              // receivers can tell why nothing was loaded.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expand the playlist from loaded raw data, and optionally save it
        final Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          final String playlistId = sourcePlaylist.id;
          // Each resource id defaults to 0 when its extra is absent.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so with the flag set, savePlaylist still
          // runs and then reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          // Only the flag is checked before starting; a cancel that arrives during expand shows up
          // afterwards through playlistExpander.isCancelled.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else {
            if (sourcePlaylist != null) {
              Resources resources = getResources();
              if (resources != null) {
                String playlistName = sourcePlaylist.title;
                playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, playlistName);
                if (playlistExpander != null) {
                  String[] trackFiles = resources.getStringArray(filesResId);
                  String[] trackTitles = resources.getStringArray(titlesResId);
                  String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The source's folder, title, description and fileTypes are copied onto the
                  // expander before expand and build run.
                  Playlist.PlaylistExpander expander = playlistExpander;
                  expander.folder = sourcePlaylist.folder;
                  expander.title = sourcePlaylist.title;
                  expander.description = sourcePlaylist.description;
                  expander.fileTypes = sourcePlaylist.fileTypes;
                  playlist = expander
                      .expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
                      .build();
                }
              }
            }
          }
          // Check whether we've been interrupted or cancelled
          if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            // EXPANDED is stored and the audio service is told before the broadcast goes out; a
            // requested save comes after it and moves the status on to SAVING, then to SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            // Output results as a broadcast intent
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, playlistFileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVING is set here, before savePlaylist sets it again, so a CANCEL that arrives before
        // the write starts already sees SAVING.
        setStatus(PlaylistStatus.SAVING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(Audio449852_PlaylistManager.currentPlaylist, playlistFileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // Nothing to do here - cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before IntentService queues the intent, so a CANCEL takes effect while
   * the worker is still busy with an earlier intent; the CANCEL intent is still passed to super
   * and queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Tell the worker thread to stop as soon as possible
        cancelled = true;
        // The loader is flagged only when the status is not SAVING, so a write under way is not
        // marked cancelled; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistStorage != null) {
          playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf() leads to onDestroy, which runs its own cancellation checks on whatever work
        // is left.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
