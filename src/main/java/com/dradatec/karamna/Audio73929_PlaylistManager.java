/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, so the static helpers such as
 * readStatus and isLoadingOrExpanding can answer for other components. A load leaves its result in
 * the static loadedPlaylist; an expand takes that playlist as input, fills it from four
 * string-array resources and may then save it; a save writes whatever loadedPlaylist holds. Cancel
 * requests are handled on the main thread in onStartCommand, which flags the running loader or
 * expander.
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
 * An {@link IntentService} subclass that manages playlists in the background:
 * <ul>
 * <li>loading playlists from persistent storage.</li>
 * <li>expanding the loaded playlist with string-array resources to produce the 
 * fully expanded {@link Playlist}</li>
 * <li>saving playlists to persistent storage.</li>
 * </ul>
 * The current status is kept in the shared preferences and results are sent 
 * as local broadcasts.
 * <br>
 * <strong>Summary of use</strong><br>
 * Send a {@link #newLoadIntent(Context, String) load intent} with the file name 
 * and the maximum age of the playlist, 0 if the file should be used 
 * regardless of how old it is.
 * <br>
 * <strong>Summary of behaviour.</strong><br/>
 * If the playlist is loaded, it is broadcast. Otherwise a "not loaded" or 
 * error broadcast carries the final status:
 * <ul>
 * <li>The playlist cannot be found: the status will be set to NOT_FOUND.</li>
 * <li>The playlist is older than the maximum age: the status will be set to STALE.</li>
 * <li>The playlist cannot be read: the status will be set to ERROR_LOADING.</li>
 * </ul> 
 */

public class Audio73929_PlaylistManager extends IntentService {
    
    
    /*
     ***********************************************************
     * Constants
     ***********************************************************
     */
    
    private static final String PLAYLIST_MANAGER_PACKAGE = 
                                       "com.dradatec.karamna";

    /**
     * Name of the private preferences file that holds only the "STATUS" entry, shared by setStatus
     * and readStatus.
     */
    private static final String PREFERENCES_NAME = 
            PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager";

    /**
     * Action names begin with the same text that getPrefix returns, so callers can build them from
     * it.
     */
    private static final String ACTION_LOAD_PLAYLIST = 
            PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.action.LOAD";
    
    private static final String ACTION_EXPAND_PLAYLIST = 
            PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE_PLAYLIST = 
            PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL_PLAYLIST = 
            PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.action.CANCEL";
    
    /**
     * Extra keys use a shorter prefix without the ".Audio73929" part, so they do not begin with
     * getPrefix.
     */
    private static final String EXTRA_FILENAME = 
            PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    
    /**
     * The four resource-id extras are read with a default of 0 when absent, so an expand request
     * needs all four ids.
     */
    private static final String EXTRA_FILES_RES_ID = 
            PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = 
            PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    
    /**
     * Honoured only when EXTRA_FILENAME is not empty; a null file name still passes this test and
     * then ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
           PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
    /**
     * Carries PlaylistStatus.name() as text, so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = 
           PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = 
           PLAYLIST_MANAGER_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Broadcast names carry only the file name and playlist id; receivers fetch the playlist
     * itself through getLoadedPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = 
           PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = 
           PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
           PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.broadcast.ERROR";
    
    /**
     * Sent when a load ends without a playlist and without being cancelled; its EXTRA_STATUS tells
     * why.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    
    private static final int MILISECS_PER_MINUTE = 1000 * 60;
    /**
     * 24 * 60 * 60,000 = 86,400,000 ms; this fits in an int before being widened to long.
     */
    private static final long MILISECS_PER_DAY = 24 * 60 * MILISECS_PER_MINUTE;
    
    /**
     * Used only when a load intent has no EXTRA_MAX_AGE_MILLISECS extra; newLoadIntent always puts
     * 0, which turns off the age check.
     */
    private static final long DEFAULT_MAX_AGE = 1L * MILISECS_PER_DAY;
  
    /*
     ***********************************************************
     * Fields
     ***********************************************************
     */
    private volatile PlaylistStatus status = 
                  PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile; it
     * is never reset here, so later load or expand requests on the same instance report a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and each save, so cancel paths act on whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    // The most recently loaded or expanded playlist.
    private static Playlist loadedPlaylist;
    
    /**
     * Created in onCreate, which runs before any intent is handled, so every send method may rely
     * on it.
     */
    private LocalBroadcastManager localBroadcast;
    
    /*
     ***********************************************************
     * Constructors
     ***********************************************************
     */
    public Audio73929_PlaylistManager() {
        super("Audio73929_PlaylistManager");
    }
    
    /**
     * Uses an explicit component, so only this service receives the intent; the max age of 0 means
     * the saved file is used however old it is.
     */
    static  Intent newLoadIntent(Context ctx, String fileName)  {
       Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                        null,ctx,Audio73929_PlaylistManager.class);
  
       intent.putExtra(EXTRA_FILENAME, fileName);
       intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
       return intent;
    }
  
    /*
     ***********************************************************
     * Methods
     ***********************************************************
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has ever been written; otherwise it parses the stored
        // name written by putStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences spref = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((spref != null) && (spref.contains("STATUS"))) {
            String stateName = spref.getString(
              "STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stateName);
        }
        return status;
    }
    
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PACKAGE + ".Audio73929.PlaylistManager.";
    }
    
    static void setLoadedPlaylist(Playlist audioPlaylist) {
        loadedPlaylist = audioPlaylist;
    }
    
    /**
     * Returns null unless the load succeeds and the age check passes. The status is then
     * NOT_FOUND, STALE or ERROR_LOADING; on loader cancel it is left unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // startTime is taken before the load, so the age check measures from when the request
        // began and not from when reading finished.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
          try {
          long startTime = System.currentTimeMillis();
          loader.load(this,fileName);
           if (loader.isCancelled()) {
               // Cancelled while loading: nothing to return.
            } else if (loader.hasFailed()) {
                // Loading failed: nothing to return.
                setStatus(PlaylistStatus.ERROR_LOADING);
           } else {
              // Check whether the saved playlist is older than maxAge.
              long elapsed = startTime - loader.lastModifiedMillis;
              // Example: maxAge 86,400,000 and a file last modified two days before startTime
              // gives elapsed 172,800,000, which is larger, so STALE; a negative elapsed, a file
              // stamped after startTime, is also STALE; maxAge 0 skips the check.
              if (maxAge > 0  && 
                      ((elapsed < 0) || 
                              (elapsed > maxAge) )) {
                  setStatus(PlaylistStatus.STALE);
             } else {
               // The playlist is built, the status becomes FRESH and AudioService is told before
               // onHandleIntent broadcasts it.
               playlist = loader.getPlaylist(this);
               setStatus(PlaylistStatus.FRESH);  
               AudioService.onPlaylistLoaded(playlist);
              } 
           }
          } 
          catch (FileNotFoundException fnfe) {
              // FileNotFoundException extends IOException, so this catch must stay first for the
              // missing-file case to get NOT_FOUND rather than ERROR_LOADING.
              setStatus(PlaylistStatus.NOT_FOUND);
          
          } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        return playlist;
    }
    
    /**
     * Writes the given playlist to fileName through a loader that wraps it, then sends either a
     * saved broadcast or an error broadcast.
     */
    private void savePlaylist(Playlist audioPlaylist, String fileName) {
        boolean ok = false;
        // A null playlist, a null file name or an empty file name skips the write and falls
        // through to ERROR_SAVING.
        if ((audioPlaylist != null) && (fileName != null) && !"".equals(fileName)) {
          // SAVING is the status that onStartCommand and onDestroy check to leave a running save
          // alone.
          setStatus(PlaylistStatus.SAVING);
            loader   = new Playlist.PlaylistLoader(audioPlaylist);
            if (loader == null) {
                return;
            }
              try {
                loader.save(this,fileName);
                ok = true;
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
              } 
         }
        // ok stays false both for bad arguments and for an IOException, so each failure sends one
        // error broadcast that carries the file name, which may be null.
        if (!ok) {
           setStatus(PlaylistStatus.ERROR_SAVING);
           sendError(fileName,null);
        }
    }
    
    /**
     * Keeps the in-memory status, which broadcasts read, and the stored status, which the static
     * helpers read, equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS",status);
    }
    
    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcast.sendBroadcast(intent);
    }
    
    /**
     * Write a shared preference, named by the key-string (such as "STATUS"), 
     * holding the name of the status.
     * @param key
     * @param status
     */
     
    private void putStatus(String key, PlaylistStatus status) {
        // Uses the same file and MODE_PRIVATE as readStatus, so a status written here is what the
        // static helpers see.
        SharedPreferences spref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (spref != null ) {
         SharedPreferences.Editor editor = spref.edit();
         if (editor != null) {
            editor.putString(key,status.name());    
            // commit writes to disk before returning, which is acceptable here because every
            // caller runs on the worker thread.
            editor.commit();
           }
        }
    }
    
    /**
     * Broadcast an error with the current status.
     * 
     * @param fileName the file name of the playlist, if known
     * @param playlistId the id of the playlist, if known
     */

    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller sets the failing status first and then
        // calls this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
          intent.putExtra(EXTRA_FILENAME,fileName);
        }
        if (playlistId != null) {
          intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        localBroadcast.sendBroadcast(intent);
    }
    
    /**
     * Static and shared by every instance in the process: set by a load or an expand and read by
     * an expand and a save.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Reads the stored status, so it works without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean is = (readStatus(context) == PlaylistStatus.EXPANDING);
        return is;
    }
    
    /**
     * True during LOADING or EXPANDING; any other stored status, including UNKNOWN, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        boolean is = ((status == PlaylistStatus.LOADING) || 
                      (status == PlaylistStatus.EXPANDING));
        return is;
    }
    /**
     * True during SAVING or EXPANDING, read from the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
                boolean is = ((status == PlaylistStatus.SAVING) || 
                              (status == PlaylistStatus.EXPANDING));
        return is;
            }
    
@Override
public void onCreate() {
  super.onCreate();
  // Gets the process-wide LocalBroadcastManager for this context.
  localBroadcast = LocalBroadcastManager.getInstance(this);    
}  

@Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, unless a save is in
        // progress, so a save is not cut short.
        if ((status != PlaylistStatus.SAVING) && 
            (loader != null) && 
            (loader.isPending() ||
             loader.isRunning())) {
            
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
           (expander.isPending() ||
            expander.isRunning())) {
              // The expander is cancelled the same way, whatever the status.
              expander.cancel();  
        }
        super.onDestroy();
    }

    
    /**
     * Runs on the worker thread, one intent at a time, so load, expand and save never overlap
     * inside one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
             if (ACTION_LOAD_PLAYLIST.equals(action)) {
                 // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                 // reports true from the start of the request.
                 setStatus(PlaylistStatus.LOADING);
                 final String tracksFileName = 
                          intent.getStringExtra(EXTRA_FILENAME);
                 final long maxAge = intent.getLongExtra(
                                     EXTRA_MAX_AGE_MILLISECS, 
                                     DEFAULT_MAX_AGE);
                 // A null or empty file name never reaches loadPlaylist and ends in ERROR_LOADING.
                 if (tracksFileName != null &&
                      !"".equals(tracksFileName) ) {
                     Playlist playlist = loadPlaylist(tracksFileName, maxAge);
                     // Cancel flags are checked before the result, so a cancel reports
                     // CANCELLED_LOADING even if a playlist was built.
                     if (cancelled  || 
                        ((loader != null) && loader.isCancelled()) || 
                        ((expander != null) && expander.isCancelled())) {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                sendError(tracksFileName,null);
                     } else if (playlist  != null) {
                       Intent loadedIntent = new Intent();
                       loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                       loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                       // The playlist is stored before the broadcast, so a receiver that calls
                       // getLoadedPlaylist sees the new one.
                       setLoadedPlaylist(playlist);
                       loadedIntent.putExtra(EXTRA_FILENAME,tracksFileName);
                       loadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                       localBroadcast.sendBroadcast(loadedIntent);
                      } else {
                         Intent loadIssuesIntent = new Intent();
                         loadIssuesIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                         loadIssuesIntent.addCategory(Intent.CATEGORY_DEFAULT);
                         // The status says why: NOT_FOUND, STALE or ERROR_LOADING.
                         loadIssuesIntent.putExtra(EXTRA_STATUS, status.name());
                         loadIssuesIntent.putExtra(EXTRA_FILENAME,tracksFileName);
                         localBroadcast.sendBroadcast(loadIssuesIntent);
                       }
                    } else {
                     setStatus(PlaylistStatus.ERROR_LOADING);
                     sendError(tracksFileName,null);
                   }
                 } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                     // Requires a playlist already stored by a load or expand; without one the
                     // request goes to the else branch and ends in ERROR_EXPANDING.
                     setStatus(PlaylistStatus.EXPANDING);
                     Playlist playlist = null;
                     Playlist partialPlaylist = 
                            Audio73929_PlaylistManager.getLoadedPlaylist();
                     if (partialPlaylist != null) {
                         String playlistId = partialPlaylist.id;
                         int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                         int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                         int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                         int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                         String filename = intent.getStringExtra(EXTRA_FILENAME);
                         // Decided before expanding, so a save failure cannot change whether the
                         // expand itself is reported as done.
                         boolean saveAfter = (!"".equals(filename) && 
                               (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    // A cancel that arrived before expanding began ends the request here without
                    // touching resources.
                    if (cancelled) {
                         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         sendError(null,partialPlaylist.id);
                         return;
                    } else if (partialPlaylist != null){
                        Resources resources = getResources();
                        if (resources != null) {
                         expander = new Playlist.PlaylistExpander(
                                                    partialPlaylist.id,
                                                    partialPlaylist.title);  
                          if (expander != null) {
                           // The four arrays are read by their resource ids; expand combines them
                           // with the stored playlist's id and title.
                           String[] files = resources.getStringArray(filesId);
                           String[] titles = resources.getStringArray(titlesId);
                           String[] descriptions = resources.getStringArray(descriptionsId);
                           String[] types = resources.getStringArray(typesId);
                           // Add the additional fields
                           expander.description = partialPlaylist.description;
                           expander.author = partialPlaylist.author;
                           expander.category = partialPlaylist.category;
                           expander.version = partialPlaylist.version;
                           playlist = (expander.expand(files, titles, 
                                                           descriptions, types)).build();
                          }
                        } 
                     } 
                         // A cancel during expansion wins over a built playlist, as in the load
                         // path.
                         if ((expander != null) && (expander.isCancelled())) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                sendError(null,playlistId);
                         } else if (playlist != null) {
                              // Status, AudioService and the stored playlist are all updated
                              // before any save, so the saved copy is the expanded one.
                              setStatus(PlaylistStatus.EXPANDED);
                              AudioService.onPlaylistExpanded(playlist);
                              if  (playlist != null) {
                                    Intent expandedIntent = new Intent();
                                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    setLoadedPlaylist(playlist);
                                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                                    localBroadcast.sendBroadcast(expandedIntent);
                              }
                              // savePlaylist moves the status on to SAVING and then SAVED or
                              // ERROR_SAVING, so EXPANDED is not the final stored status in this
                              // case.
                              if (saveAfter) {
                                  savePlaylist(playlist, filename);
                           }
                         } else {
                           setStatus(PlaylistStatus.ERROR_EXPANDING);
                           sendError(null,playlistId);
                         }   
                  } else {
                        // No stored playlist means no id is known, so the error broadcast carries
                        // neither id nor file name.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null,null);
                   }
                } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                 // SAVING is set here as well as in savePlaylist, so the status is marked before
                 // the stored playlist is read.
                 setStatus(PlaylistStatus.SAVING);
                 final String filename = 
                          intent.getStringExtra(EXTRA_FILENAME);
                 // Saves the playlist left by the latest load or expand; if there is none,
                 // savePlaylist reports ERROR_SAVING.
                 savePlaylist(getLoadedPlaylist(),filename);
                 
                 
                 } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                    // Cancelling is handled in onStartCommand.
                }
            }
        }
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while the worker is busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       if (intent != null) {
          String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                 // The worker checks this flag after a load and before an expand.
                 cancelled = true;
                 // Marks the loader cancelled directly unless a save is running, the same rule as
                 // onDestroy.
                 if (status != PlaylistStatus.SAVING && loader != null) {
                     loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                 }
                 if (expander != null) {
                     expander.cancel();
                 }
            // Stops the service once the queued requests are done; the cancel intent is still
            // queued below and ignored by onHandleIntent.
            stopSelf();
        }
     }
       // Passing every intent on, cancel included, keeps the IntentService queue and its stopping
       // behaviour unchanged.
       return super.onStartCommand(intent, flags, startId);
    }
}
