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
 * PlaylistManager encapsulates loading, expanding, and saving of {@link Playlist}s.
 */
public class Audio73720_PlaylistManager extends IntentService
{
  /**
   * Loader for a {@code Playlist} from a file; also used to save a {@code Playlist}.
   */
  private volatile Playlist.PlaylistLoader fileLoader;

  /**
   * Current status; use to determine the status of a request to load a playlist.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set to true if playlist loading/expanding has been cancelled; false otherwise.
   */
  private volatile boolean cancelled;

  /**
   * Currently loaded or expanded {@code Playlist}.
   */
  private static Playlist currentPlaylist;

  /** Responsible for expanding a playlist using data from string array resources. */
  private volatile Playlist.PlaylistExpander expander;

  /** Local broadcast manager used to send the broadcasts of this service. */
  private LocalBroadcastManager broadcastManager;

  /**
   * Creates an {@code Audio73720_PlaylistManager} instance, naming the worker thread
   * "Audio73720_PlaylistManager".
   */
  public Audio73720_PlaylistManager()
  {
    // IntentService runs onHandleIntent for one intent at a time on a single worker thread with
    // this name, so load, expand and save requests never overlap.
    super("Audio73720_PlaylistManager");
  }

  /**
   * Called when the service is starting--used to get the local broadcast manager.
   */
  @Override
  public void onCreate()
  {
    // super.onCreate() must run first because it starts the worker thread; the broadcast manager
    // is set here so it exists before any intent is handled.
    super.onCreate();
    // get the local Broadcast Manager
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Override done to cancel loading or expanding any in-flight playlist.
   */
  @Override
  public void onDestroy()
  {
    // abort any current loading operation
    if (this.status != PlaylistStatus.SAVING &&
        this.fileLoader != null && (this.fileLoader.isRunning() || this.fileLoader.isPending()))
    {
      // cancel playlist loading or saving
      this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    } // if
    // abort any current expanding operation
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
    {
      // cancel playlist expansion
      this.expander.cancel();

    } // if
    // call super to cleanup
    super.onDestroy();
  }

  /**
   * Creates and returns and {@code Intent} to launch loading of the playlist with the
   * given {@code filename}; the max age is set to {@code 0L}, so no age check is done.
   * @param  appContext  the context to use when creating the intent
   * @param  filename   name of the playlist file to load
   * @return  intent with appropriate extras for loading the playlist
   */
  static Intent createLoadIntent(final Context appContext, final String filename)
  {
    // The intent names this class explicitly, so only this service receives it; ACTION_LOAD is
    // private, so other classes start a load only through this method.
    Intent intent = new Intent(ACTION_LOAD, null, appContext, Audio73720_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0L turns the age check off in loadPlaylist; if this extra were missing, onHandleIntent would
    // use the one-day default of 86,400,000 ms.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads the {@code Playlist} with the given {@code filename} if its age is currently not
   * more than {@code maxAgeMillisecs}.  If the age is greater than max, the {@code Playlist} is
   * considered 'stale' and is not loaded.
   * @param  filename  the name of the playlist file to load
   * @param  maxAgeMillisecs  maximum allowed age of the file in millisecs; set to {@code 0L}
   *                          to skip this check
   * @return  loaded playlist, or {@code null} if could not be loaded (such as because it's
   *          too old)
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    // Stays null when the load is cancelled or fails, the file is stale or missing, or an
    // IOException occurs; after a cancel the status stays LOADING.
    Playlist result = null;
    // create loader
    this.fileLoader = new Playlist.PlaylistLoader();
    if (this.fileLoader != null)
    {
      // Time is taken before the load, so age is measured from the request. Example: a file
      // modified 2 hours ago has age 7,200,000 ms, which is within a max of 86,400,000, so it is
      // fresh. A negative age counts as stale unless the check is off.
      try
      {
        // get system time
        final long nowMillis = System.currentTimeMillis();
        // load playlist from file
        this.fileLoader.load(this, filename);
        // check that loading was neither cancelled nor failed
        if (! this.fileLoader.isCancelled() && ! this.fileLoader.hasFailed())
        {
          // get age of file in millisecs
          final long ageMillisecs = nowMillis - this.fileLoader.lastModifiedMillis;
          // if age check disabled or age is within the allowed maximum
          if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
          {
            // load from file
            result = this.fileLoader.getPlaylist(this);
            // FRESH is set, and AudioService is notified, only after read() returns; if read()
            // throws, the status becomes ERROR_LOADING instead.
            setStatus(PlaylistStatus.FRESH);

            // notify the AudioService that a new playlist is loaded
            AudioService.onPlaylistLoaded(result);

          }  // fresh
          else
          {
            // playlist is stale
            setStatus(PlaylistStatus.STALE);
          } // stale

        } // if not cancelled and not failed
        else if (this.fileLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } // try
      catch (final FileNotFoundException fnfe)
      {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass and Java rejects the catch order the other way round.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ioex)
      {
        ioex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } // if loader okay
    // return
    return result;
  }

  /**
   * Returns the status value that was most recently stored in shared preferences; if no
   * status is stored, {@link PlaylistStatus#UNKNOWN} is returned.
   * @param  context  context to use to get access to shared preferences
   * @return  most recently stored status; {@link PlaylistStatus#UNKNOWN} if none is stored
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // read status from preferences
    final SharedPreferences preferences = context.getSharedPreferences(NAME_PREFIX, Context.MODE_PRIVATE);
    // Uses the same preferences file as putStatus. The stored string must be a PlaylistStatus
    // constant name, otherwise valueOf throws IllegalArgumentException.
    if (preferences != null && preferences.contains(KEY_STATUS))
    {
      // preferences contains saved status
      result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    } // if
    // return status
    return result;
  }

  /**
   * Returns the fully-qualified prefix used in naming the actions and broadcasts of this class,
   * _i.e._ "{@code com.dradatec.karamna.Audio73720.PlaylistManager.}".
   * @return  the fully-qualified prefix for the names of the actions and broadcasts
   */
  public static String getNamePrefix()
  {
    // NAME_PREFIX has no trailing dot; the dot added here separates it from the "action." and
    // "broadcast." suffixes.
    return NAME_PREFIX + ".";
  }

  /**
   * Sets the {@link #currentPlaylist} field.
   * @param  playlist  the new current playlist; may be {@code null}
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    // The field is static, so the playlist is shared by all service instances and stays after the
    // service is destroyed, for as long as the process lives.
    currentPlaylist = playlist;
  }

  /**
   * Sets the {@link #fileLoader} and saves the given playlist to the specified file-system location.
   * @param playlist  the playlist to save
   * @param location  the location where the playlist should be saved.
   */
  private void savePlaylist(final Playlist playlist, final String location)
  {
    // check that a location was provided
    if (playlist != null && location != null && ! "".equals(location))
    {
      // update state
      setStatus(PlaylistStatus.SAVING);
      // save playlist
      this.fileLoader = new Playlist.PlaylistLoader(playlist);
      if (this.fileLoader == null)
      {
        return;
      } // if
      // Reached only with a non-null playlist and a non-empty location; a null or empty location
      // falls through to ERROR_SAVING and an error broadcast.
      try
      {
        // update loader state
        this.fileLoader.save(this, location);
        // update state
        setStatus(PlaylistStatus.SAVED);
        // broadcast success
        broadcastPlaylistSaved(location);
        // This return skips the failure handling below, which would otherwise replace SAVED with
        // ERROR_SAVING.
        return;

      }
      catch (IOException ioex)
      {
        // After an IOException, control falls through to the ERROR_SAVING status and error
        // broadcast.
        ioex.printStackTrace();

      } // catch
    } // if
    // no playlist or location provided, or saving failed
    setStatus(PlaylistStatus.ERROR_SAVING);
    // broadcast failure
    broadcastError(location, null);
  }


  /**
   * Updates {@link #status} to the given value and calls {@link #putStatus(String, PlaylistStatus)}
   * to store it for retrieval by other threads or processes.
   * @param  status  new value for {@link #status}
   */
  private void setStatus(final PlaylistStatus status)
  {
    // The field is set before the value is saved, because broadcastError reads this.status for its
    // EXTRA_STATUS.
    this.status = status;
    // Saving to preferences lets the static isExpanding/isLoadingOrExpanding/isSavingOrExpanding
    // checks read the state without a service instance.
    putStatus(KEY_STATUS, status);
  }

  /**
   * Sends a {@link #BROADCAST_PLAYLIST_SAVED} Broadcast with the given {@code filename}.
   * @param  filename  the path of the location where a Playlist has been saved
   */
  private void broadcastPlaylistSaved(final String filename)
  {
    // send Broadcast
    final Intent loadedIntent = new Intent();
    loadedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    // Receivers need a matching action and the DEFAULT category; the broadcast goes only to
    // receivers in this process.
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // attach local file name
    loadedIntent.putExtra(EXTRA_FILENAME, filename);

    // send local broadcast
    this.broadcastManager.sendBroadcast(loadedIntent);
  }

  /**
   * Stores the given key-value pair in {@link SharedPreferences} for later retrieval by other threads, components, or processes.
   * @param  key  key name to use to store the given {@code value}
   * @param  value  new value associated with the given {@code key}
   */
  private void putStatus(final String key, final PlaylistStatus value)
  {
    // The file name must match the one in readStatus, or the static status checks always return
    // UNKNOWN.
    final SharedPreferences preferences = getSharedPreferences(NAME_PREFIX, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // value must be non-null, because name() would throw; setStatus passes only enum constants
        // here.
        editor.putString(key, value.name());
        // commit() blocks until the value is written, so a reader sees the new status once
        // setStatus returns; callers run on the worker thread.
        editor.commit();
      } // if
    } // if
  }

  /**
   * Broadcasts the error that occurred.
   * @param  filename  the file being loaded, saved, or expanded, or {@code null} if not applicable
   * @param  playlistId  the id of the playlist being modified, or {@code null} if not applicable
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    // send Broadcast
    final Intent errorIntent = new Intent();
    // Receivers use EXTRA_STATUS to tell which stage failed, such as CANCELLED_LOADING,
    // ERROR_SAVING or ERROR_EXPANDING.
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // attach status
    errorIntent.putExtra(EXTRA_STATUS, this.status.name());
    // attach filename if one is provided
    if (filename != null)
    {
      // A null filename or id is left out of the intent rather than added as a null extra.
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    } // if
    // attach playlist id if one is provided
    if (playlistId != null)
    {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    // send local broadcast
    this.broadcastManager.sendBroadcast(errorIntent);
  }


  /**
   * Returns the current {@code Playlist}, or {@code null} if no playlist has been set.
   * @return  the current {@code Playlist}, or {@code null} if no playlist has been set
   */
  static Playlist getCurrentPlaylist()
  {
    // Holds the result of the last successful load or expand, or whatever setCurrentPlaylist last
    // stored.
    return currentPlaylist;
  }

  /**
   * Returns true if the status stored in {@link SharedPreferences} is {@link PlaylistStatus#EXPANDING};
   * false otherwise.
   * @param  context  a {@code ContextWrapper} that allows access to {@link SharedPreferences}
   */
  static boolean isExpanding(ContextWrapper context)
  {
    boolean result = false;
    // Reads the saved status rather than the field, so this works without a reference to the
    // running service.
    final PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.EXPANDING)
    {
      result = true;
    }
    // return results
    return result;
  }

  /**
   * Returns true if the status stored in {@link SharedPreferences} is loading or expanding;
   * false otherwise.
   * @param  context  a {@code ContextWrapper} that allows access to {@link SharedPreferences}
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    boolean result = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
    {
      result = true;
    }
    // return results
    return result;
  }

  /**
   * Returns true if the status stored in {@link SharedPreferences} is saving or expanding;
   * false otherwise.
   * @param  context  a {@code ContextWrapper} that allows access to {@link SharedPreferences}
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    boolean result = false;
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
    {
      result = true;
    }
    // return results
    return result;
  }

  /**
   * Handles the load, expand and save actions on the worker thread.
   * @param  intent the action to perform including extra data providing arguments for the action
   */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    // A null intent is ignored.
    if (intent != null)
    {
      // get action from intent
      final String action = intent.getAction();
      // Load flow: LOADING, then either the loaded broadcast, the not-loaded broadcast, or an
      // error broadcast when cancelled or when the filename is empty.
      if (ACTION_LOAD.equals(action))
      {
        // update state
        setStatus(PlaylistStatus.LOADING);

        // get playlist name
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // get max cache age, in millisecs
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHE_MAX_AGE_MILLISEC);
        // check if supplied with valid playlist name
        if (filename != null && ! "".equals(filename))
        {
          // load playlist
          final Playlist loaded = loadPlaylist(filename, maxAgeMillis);

          // check for cancelled
          if (this.cancelled || (this.fileLoader != null  && this.fileLoader.isCancelled()) ||
                                (this.expander != null && this.expander.isCancelled()))
          {
            // update state
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // broadcast and return
            broadcastError(filename, null);
            // The return skips both result broadcasts, so a cancelled load sends only the
            // BROADCAST_ERROR intent with CANCELLED_LOADING.
            return;
          }

          // check if playlist was loaded
          if (loaded != null)
          {
            // send Broadcast
            if (loaded != null)
            {
              // build success Broadcast
              final Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // save Playlist for later retrieval
              currentPlaylist = loaded;
              // attach local file name
              loadedIntent.putExtra(EXTRA_FILENAME, filename);
              // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist
              // see the new playlist.
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
              // send local broadcast
              this.broadcastManager.sendBroadcast(loadedIntent);
            } // if

          } // if loaded
          else
          {
            // broadcast error Intent
            final Intent errorIntent = new Intent();
            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // attach status
            errorIntent.putExtra(EXTRA_STATUS, status.name());
            errorIntent.putExtra(EXTRA_FILENAME, filename);
            // send local broadcast
            this.broadcastManager.sendBroadcast(errorIntent);
          } // else
        } // if
        else
        {
          // set state and fail
          setStatus(PlaylistStatus.ERROR_LOADING);
          // broadcast failure
          broadcastError(filename, null);
        } // else
      } // if
      else if (ACTION_EXPAND.equals(action))
      {
        // state update
        setStatus(PlaylistStatus.EXPANDING);
        // get playlist to expand
        final Playlist playlist = currentPlaylist;
        // Expanding needs a playlist from an earlier load or from setCurrentPlaylist; otherwise
        // ERROR_EXPANDING is broadcast with no id.
        if (playlist != null)
        {
          // save id
          final String playlistId = playlist.id;
          // used strings resource ids
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          // All four resource ids must be supplied: the default 0 is never a valid resource id, so
          // getStringArray(0) throws Resources.NotFoundException.
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          // May be null; "".equals(null) is false, so a null name still reads the flag, and
          // savePlaylist then rejects it with ERROR_SAVING.
          final String expandedFile = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // An empty file name turns saving off whatever the flag says.
          if (! "".equals(expandedFile))
          {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          } // if
          // check if cancelled
          Playlist expanded = null;
          // This only sees a cancel that arrived before this point; a later cancel is seen through
          // expander.isCancelled() below.
          if (this.cancelled)
          {
            // set state
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // broadcast
            broadcastError(null, playlist.id);
            return;

          } // if cancelled
          // else if have playlist
          else if (playlist != null)
          {
            // get Resources to use to read expansion data
            final Resources stringsResources = this.getResources();
            if (stringsResources != null)
            {
              // create the expander for the playlist
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                // load String Arrays
                final String[] files = stringsResources.getStringArray(filesResId);
                final String[] titles = stringsResources.getStringArray(titlesResId);
                final String[] descriptions = stringsResources.getStringArray(descriptionsResId);
                final String[] trackTypes = stringsResources.getStringArray(trackTypesResId);

                // The expander starts from the playlist's header; the resource arrays are
                // passed to expand() separately.
                this.expander.description = playlist.description;
                this.expander.version = playlist.version;
                this.expander.author = playlist.author;
                this.expander.date = playlist.date;
                // expand and build the playlist
                expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
              } // if
            } // if
          } // else if
          // check for cancelled
          if (this.expander != null && this.expander.isCancelled())
          {
            // set state and return
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // Uses the id saved earlier, so it is the same id the error broadcasts above carry.
            broadcastError(null, playlistId);
            return;
          }
          // check if any tracks expanded
          if (expanded != null)
          {
            // set status
            setStatus(PlaylistStatus.EXPANDED);
            // notify the AudioService that the playlist was expanded
            AudioService.onPlaylistExpanded(expanded);

            // currentPlaylist is replaced before any save, and the save runs after the broadcast,
            // so EXPANDED is then overwritten by SAVING and then SAVED or ERROR_SAVING.
            if (expanded != null)
            {
              // build success Broadcast
              final Intent loadedIntent = new Intent();
              loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // save Playlist for later retrieval
              Audio73720_PlaylistManager.currentPlaylist = expanded;
              // attach playlist id
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              // send local broadcast
              this.broadcastManager.sendBroadcast(loadedIntent);
            } // if
            // save expanded Playlist if caller requested
            if (saveAfterExpanding)
            {
              // save
              savePlaylist(expanded, expandedFile);
            } // if
          } // if expanded
          else
          {
            // update state
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            // broadcast failure
            broadcastError(null, playlistId);
          } // else
        } // if playlist
        else
        {
          // no playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // No playlist exists, so there is no id to attach.
          broadcastError(null, null);
        } // else
      } // else expanding
      else if (ACTION_SAVE.equals(action))
      {
        // update state
        setStatus(PlaylistStatus.SAVING);
        // get current playlist to save
        final Playlist playlist = currentPlaylist;
        // get playlist name
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // save playlist
        savePlaylist(playlist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // ignore, handled in onStartCommand()
      }
    } // if non-null
  }

  /**
   * In the case of {@code ACTION_CANCEL}, sets {@link #cancelled} to {@code true}, cancels
   * the file loader and the expander, and calls {@link IntentService#stopSelf()}; then
   * lets the base class handle the intent.
   * @param  intent  the intent to process, may be null
   * @param  flags  additional data about the start request
   * @param  startId  unique integer representing this specific request to start
   * @return  the value returned by the base class
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
    // while the worker is still busy with an earlier intent.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // set cancelled state member
        this.cancelled = true;
        // set state to stop loading file
        if (this.status != PlaylistStatus.SAVING && this.fileLoader != null)
        {
          // The loader's state field is set directly to CANCELLED; after the load, loadPlaylist
          // checks isCancelled() and skips reading and the status update.
          this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel playlist expansion
        if (this.expander != null)
        {
          this.expander.cancel();
        }
        // stop the service
        stopSelf();
      } // if
    } // if
    // The cancel intent is still passed to super and so reaches onHandleIntent, where it is
    // ignored.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * This is both the preferences file name and the base for action and broadcast names; the extra
   * keys use EXTRA_PREFIX instead.
   */
  private static final String NAME_PREFIX = "com.dradatec.karamna.Audio73720.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  /** prefix of the names of the extras */
  private static final String EXTRA_PREFIX = "com.dradatec.karamna.PlaylistManager.";

  // default age of cache: one day
  private static final long DEFAULT_CACHE_MAX_AGE_MILLISEC = 1000 * 60 * 60 * 24 * 1L;

  /**
   * getNamePrefix() can run during static initialisation because NAME_PREFIX is a compile-time
   * constant, so it is already available.
   */
  private static final String ACTION_LOAD = getNamePrefix() + "action.LOAD";
  public static final String ACTION_EXPAND = getNamePrefix() + "action.EXPAND";
  public static final String ACTION_SAVE = getNamePrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getNamePrefix() + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = getNamePrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = getNamePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = getNamePrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = getNamePrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = getNamePrefix() + "broadcast.ERROR";

  /**
   * {@code extra.FILENAME} key: used to name the file containing the {@link Playlist} to load,
   * or the file to save the {@code Playlist} to after expanding.
   */
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

  /**
   * {@code extra.FILES_RES_ID} key: used to record the resource id of the {@code String} array
   * resource containing the list of media file names; {@code Integer}, default is {@code 0}
   */
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

  /**
   * {@code extra.TITLES_RES_ID} key: used to record the resource id of the {@code String} array
   * resource containing the list of titles; {@code Integer}, default is {@code 0}
   */
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

  /**
   * {@code extra.DESCRIPTIONS_RES_ID} key: used to record the resource id of the {@code String}
   * array containing the list of descriptions; {@code Integer}, default is {@code 0}
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  /**
   * {@code extra.TRACK_TYPES_RES_ID} key: used to record the resource id of the {@code String}
   * array containing the list of track types; {@code Integer}, default is {@code 0}
   */
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * {@code extra.MAX_AGE_MILLISECS} key indicates the maximum age of the {@code Playlist} file
   * before it is considered stale; {@code 0} skips the age check.  The default is
   * {@link #DEFAULT_CACHE_MAX_AGE_MILLISEC}.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  /**
   * {@code extra.STATUS} key: used to send the current {@link PlaylistStatus} name.
   */
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * {@code extra.PLAYLIST_ID} key: used to record the {@code Playlist.id} of a current,
   * saved, or updated {@code Playlist}; {@code String}.
   */
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

  /**
   * {@code extra.SAVE_AFTER_EXPANDING} key: used to indicate that the {@code Playlist} being
   * expanded should be saved to a file; {@code Boolean}, default is {@code false}.
   */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
}
