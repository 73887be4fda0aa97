/*
 * Runs a screen for one audio playlist. It lists the tracks in a RecyclerView, plays them through
 * a bound AudioService and follows download state through a bound AudioCacheService. A track can
 * also be set as ringtone, notification or alarm sound, or have its details shown in a dialog. The
 * playlist is built from resource arrays in onCreate, or, when Playlist.isExpandable says so,
 * loaded or expanded by Audio73596_PlaylistManager. That manager is started with intents and hands
 * its result back through its static current playlist after a local broadcast. Shuffle and repeat
 * choices are written both to the activity's playlist and to the service and are persisted in
 * shared preferences, which are read first on every lookup. Services are bound and the three local
 * receivers registered in onStart and released in onStop; AudioServiceReceiver ignores every
 * broadcast unless the service is playing this same playlist.
 */
package com.dradatec.karamna;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons, and as the adapter's row-click and
 * context-menu listener, so all of that input ends up in onClick, onTrackClicked and
 * onCreateTrackContextMenu.
 */
public class Audio73596 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                      PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener,
                                                      ActivityCallbacks.PlaybackErrorListener {
  private static boolean initialized = true;

  /**
   * Shared by every instance; isAdAllowed asks it with the key "none".
   */
  private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

  /**
   * Lower-cases the literal before adding the suffix, so the result is "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  // State
  private boolean startProgressWhenReady;

  /**
   * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
   * expandable and carried across recreation in the bundle.
   */
  private boolean needRefreshAction;

  // Stored in bundle
  int defaultTitleIndex = -1;
  /**
   * The list shown and played. onServiceConnected may replace it with the service's instance, and
   * the playlist manager receiver may replace it with a loaded or expanded list.
   */
  private Playlist playlist;
  /**
   * Chooses the playlist source: true means the manager loads or expands it and onStop saves it;
   * false means onCreate builds it from resource arrays.
   */
  private boolean playlistExpandable;
  /**
   * Only read where a playlist reaches the service; onServiceConnected and refreshPlaylistAdapter
   * then play index 0 and clear it.
   */
  private boolean playFirstPending;
  /**
   * True while the track info dialog (id 2) should be up. Cleared by its OK button or cancel, and
   * saved so onCreate knows the dialog must come back.
   */
  boolean showingTrackInfo;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;

  // Android broadcast receivers
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Null means not registered; onStart registers and onStop unregisters, then nulls the field, so
   * each start registers exactly one receiver.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Follows the same null-means-unregistered rule as the other receivers.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * All three receivers go through this local manager, so they only get broadcasts sent inside
   * this app's process.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Overwritten from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created lazily by showToast and then reused, so a new shuffle or repeat message replaces the
   * text of the same toast.
   */
  private Toast toast = null;

  // Using AudioService
  private AudioService audioService;
  /**
   * True only between onServiceConnected and onServiceDisconnected or onStop.
   */
  private boolean serviceBound = false;
  /**
   * Set just before each bindService so onStart does not bind again while a connection is still
   * pending. onStop unbinds when either flag is set.
   */
  private boolean bindRequested = false;
  /**
   * Runs each time the AudioService binding completes, including after every onStart, and
   * reconciles the service's playlist with the activity's.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The reference read from the binder can be null, which is why every step below checks
      // audioService again.
      audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      serviceBound = true;
      // Drawn before any playlist handover, so the screen first shows what the service is doing
      // now.
      refreshPlayerUi();

      // Restarts the paused-time blink that onStop switched off, but only for this playlist.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Taken before the list is handed over, so autoplay runs under the same guard as the
        // list refresh and never switches away from another playlist that is playing.
        boolean autoPlayAllowed = audioService.isPreparing()
            || !audioService.isPlaying() && !(audioService.isPaused() && playlist.isSamePlaylist(servicePlaylist));
        // A service list that is non-empty but belongs to another playlist falls through both
        // branches, so that playback is left untouched.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Adopting the service's object keeps the activity, the adapter and the service on one
          // list with one current index.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Take over the service's instance of our playlist
            playlist = servicePlaylist;
            // Each handover resets the start position and turns off autoplay, so handing over a
            // list never starts sound by itself.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // The audio service does not yet have a playlist, so give it ours
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // autoPlayTrack comes from the launch intent. It is cleared whether or not it played, so a
        // later reconnect cannot replay it.
        if (autoPlayTrack >= 0) {
          if (autoPlayAllowed) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          playFirstPending = false;
        }
        else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }

      // getShuffleMode and getRepeatMode read the saved preferences first and fall back to the
      // playlist or the service only when no preferences object is returned.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    // Only the flag is cleared; bindRequested stays set, so onStop still calls unbindService.
    @Override public final void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  // Using AudioCacheService
  private AudioCacheService audioCacheService;
  /**
   * Set from bindService's return value in onStart and from onServiceConnected; cleared when the
   * service disconnects or in onStop.
   */
  private boolean cacheBound;
  private PlaylistLoader cacheClient;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheTask;
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName className, IBinder binder) {
      // Same binder pattern as the audio connection: the service comes from the binder's
      // serviceReference.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      // The shared file name is set before the activity-specific file is passed to
      // mergeAndDeleteFile; the two calls stay in this order.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Audio73596_cache.dat");
    }

    @Override public final void onServiceDisconnected(ComponentName arg0) {
      // Clearing the flag lets the next onStart bind again.
      cacheBound = false;
      cacheClient = null;
    }
  };

  /**
   * Last background colour given to the controls bar by applyThemeColor.
   */
  private int controlsColor;
  private View trackInfoView; // Cached for dialog refresh
  /**
   * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it, and
   * onPrepareDialog reapplies it after layout.
   */
  int trackInfoScrollY;
  /**
   * Title shown in the info dialog; onPrepareDialog falls back to track_has_no_title when it is
   * null or empty.
   */
  String trackInfoTitle;
  /**
   * Album, artist and year lines of the info dialog. Each is hidden along with its heading and
   * divider when empty; live streams set all three to "".
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line status block built by showTrackInfoDialog from stream metadata; empty for file
   * tracks.
   */
  String trackInfoShoutcast;
  /**
   * Copied from the item's description. A non-empty value also triggers the scroll restore in
   * onPrepareDialog.
   */
  String trackInfoDescription;
  AudioItem trackInfoItem; // Non-null while track info is being fetched
  /**
   * The running fetch for dialog 3. It holds HtmlFetchTask, AssetInfoTask or RemoteInfoTask
   * instances and is cancelled on dialog cancel and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Kept across recreation under "LastBad7Html"; isNewTrackInfoHtml compares against it, so a live
   * stream that returned no metadata opens the dialog without a second fetch.
   */
  volatile String lastBadTrackInfoHtml; // 7.html address that is not fetched again

  // For the blinking effect of the current time while paused
  private boolean blinkVisible = false;
  /**
   * Started when playback pauses on this playlist and stopped through stopBlinking; each tick runs
   * the runnable below.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // For updating the seek bar
  private final Handler handler = new Handler();
  /**
   * Reschedules itself every 1000 ms through the seek bar while the service plays; once playback
   * stops, the next run does not post again and the chain ends.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();
          // A position of -1 means the service has none yet; the time text then shows "0:00".
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Post a reference to itself for later if still playing
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Both are set in onCreate. Methods such as playTrack call recyclerView.getAdapter() directly
   * and so rely on onCreate having run.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Only MEDIA_MOUNTED counts; any other state, read-only mounting included, makes setTrackAsSound
   * show the no-storage toast.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * False when either side is null; otherwise Playlist.isSamePlaylist decides whether the
   * service's list is this screen's list.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before the options menu exists there is no item to expand, so the request is stored and
   * onCreateOptionsMenu replays it. Example: expandPlaylist called from onCreate sets
   * startProgressWhenReady to true, and the spinner starts once the menu is built.
   */
  private void startRefreshSpinner() {
    boolean pending = true;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Also drops any request deferred by startRefreshSpinner, so a menu created later does not replay
   * it.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Cached view lookups. onStop and playTrack null some of them so the next use looks the view up
   * again.
   */
  private TextView trackTitleView;
  /**
   * The last text given to setTrackTitle. Saved as "StatusText", it also decides whether
   * refreshPlayerUi overwrites the title.
   */
  private String currentTrackTitle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Rebuilds the transport bar from the service. Playing this list enables the seek bar and fills
   * title, times and buttons; otherwise everything resets to "no track" and the list is redrawn.
   */
  private void refreshPlayerUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service text replaces the title only when the view was dropped (as playTrack
          // does), no title is set, or the title is the no_track text; error texts set by the
          // receiver survive.
          if (trackTitleView == null || currentTrackTitle == null ||
              currentTrackTitle.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          String text;
          if (pos != -1) {
            seekBar.setProgress(pos);
            text = TimeFormatter.format(pos);
          }
          else {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);
          int dur = audioService.getDuration();
          if (dur != -1) {
            text = TimeFormatter.format(dur);
          }
          else {
            text = "0:00";
          }
          setTotalTimeText(text);
          // Starts the once-a-second updater only when playback is running.
          if (audioService.isPlaying()) {
            // Post a reference to itself for later if still playing
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // A new listener is set on each refresh. Only user drags seek, and only while this
        // playlist is the one playing.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        // Asks the service again for the play state, so buttons follow the real state rather than
        // the broadcast that triggered this refresh.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        // refresh the recycler so the list shows the current state
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Parks the playlist in the manager's static slot before starting the SAVE service, so the
   * service finds it when the intent arrives; completion comes back as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dradatec.karamna.Audio73596.PlaylistManager.action.SAVE", null, this,
        Audio73596_PlaylistManager.class);
    intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73596_playlist.json");
    Audio73596_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Forces the time view visible, so stopping during a hidden phase of the blink cannot leave the
   * time blank.
   */
  private void stopBlinking() {
    // Stop the blinking effect and show the current time again
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Lookup order: saved preference, then the activity playlist, then the service, then OFF.
   * getSavedRepeatMode defaults to OFF when the key is absent, so the later steps run only when no
   * preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode result = getSavedRepeatMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.repeatMode;
      }
      else if (audioService != null) {
        result = audioService.getRepeatMode();
      }
      else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Same lookup order as getRepeatMode, ending in SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode result = getSavedShuffleMode();
    if (result == null) {
      if (playlist != null) {
        result = playlist.shuffleMode;
      }
      else if (audioService != null) {
        result = audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Sets the mode on both the activity list and the service list, then shows the indicator, saves
   * "PLAYLIST_MODE" and toasts the message when one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist onServicePlaylist = null;
    if (audioService != null) {
      onServicePlaylist = audioService.getPlaylist();
    }
    // When the service holds a list whose order already matches the activity list, it is not
    // shuffled a second time; with no activity list it is always shuffled.
    if (onServicePlaylist != null) {
      onServicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist != null ? !onServicePlaylist.hasSameOrder(playlist) : true)) {
        onServicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so a getSavedShuffleMode call right after reads the new
        // value.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Null or empty messages are ignored, which is how menu paths pass null to stay silent.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * SEQUENTIAL resets the icon and uses the dimmer indicator tint; SHUFFLE keeps the icon and uses
   * the full tint, so only the colour shows the mode.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = indicatorTintColor;
          break;
        case SHUFFLE:
          color = tintColor;
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode first, then the activity list, indicator and saved "REPEAT_MODE",
   * mirroring setShuffleMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the indicator tint; ONE_TRACK swaps in the repeat-one icon;
   * ONE_TRACK and ALL_TRACKS both end with the full tint from the last line.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (mode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = indicatorTintColor;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = tintColor;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getThemeAttrColor(this,
              R.attr.colorPrimary));
          color = tintColor;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * One preference file holds both modes under a fixed name. getPreferences, used for the list
   * position, is a separate file private to this activity.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      // The stored string must be a ShuffleMode constant name; Enum.valueOf throws
      // IllegalArgumentException for any other value.
      result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return result;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      // Stored values must be RepeatMode names for valueOf to succeed; a missing key gives OFF.
      result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }
    return result;
  }

  /**
   * Scrolls to the index saveListState stored, or to 0 when nothing was saved.
   */
  private void restoreListScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the top fully visible row plus the playlist's playback state and current index; called
   * from onPause and before a refresh expands the list.
   */
  private void saveListState() {
    // Save state
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION comes back when no row is fully visible, such as with an empty list, and is
      // stored as 0.
      if (index == RecyclerView.NO_POSITION) index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Builds the share text. For example, title "Song", artist "Art" and year "2001" give "Song
   * (Art, 2001)"; album only gives "Song (Alb)". The uri is appended when the item shows it.
   * Without a title only the uri is used. A non-empty result is wrapped in listening_to.
   */
  private String nowPlayingText(AudioItem item) {
    String nowPlaying = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean anyExtra = false;
        boolean haveArtist = false;
        boolean haveAlbum = false;
        boolean haveYear = false;
        if (artist != null && artist.length() > 0) {
          anyExtra = true;
          haveArtist = true;
        }
        if (album != null && album.length() > 0) {
          anyExtra = true;
          haveAlbum = true;
        }
        if (year != null && year.length() > 0) {
          anyExtra = true;
          haveYear = true;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        if (anyExtra) {
          sb.append(" ").append("(");
          if (haveArtist) {
            sb.append(artist);
            if (haveAlbum) {
              sb.append(", ").append(album);
            }
            if (haveYear) {
              sb.append(", ").append(year);
            }
          }
          else if (haveAlbum) {
            sb.append(album);
            if (haveYear) {
              sb.append(", ").append(year);
            }
          }
          else if (haveYear) {
            sb.append(year);
          }
          sb.append(")");
        }
        // The title is non-empty here, so the builder is never empty and the uri always gets a
        // leading space, as in "Song (Art) " followed by the uri.
        if (item.isUrlVisible()) {
          if (sb.length() > 0) {
            sb.append(" ");
          }
          sb.append(item.uri);
        }
        nowPlaying = sb.toString();
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          nowPlaying = item.uri;
        }
      }
    }
    // An empty result stays "" rather than "listening to" with nothing, so callers can spot it and
    // substitute the default title.
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
  }

  /**
   * Asks the manager for the saved playlist file, accepting one no older than maxAgeMsec. The
   * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver turns into an
   * expand.
   */
  private void requestPlaylistLoad(long maxAgeMsec) {
    Intent intent = new Intent("com.dradatec.karamna.Audio73596.PlaylistManager.action.LOAD", null, this,
        Audio73596_PlaylistManager.class);
    intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73596_playlist.json");
    intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
    startService(intent);
  }

  private boolean canWriteSettings() { // For setting ringtones and alarm
    // Below API 23 no permission is needed
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Both fields are -1 when no sound request is waiting. They carry the request through permission
   * dialogs and are reset after every outcome.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 is the one requestWriteSettingsPermission starts the settings screen with.
    // The result code is not used; canWriteSettings reads the permission again.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          // Now that we have permission to write, retry the operation
          requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The same listener receives both buttons and must tell them apart by whichButton; a cancel goes
   * to the separate cancel listener.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancel) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
  }

  /**
   * Only the three RingtoneManager types are valid; any other int throws IllegalArgumentException,
   * so callers pass only those.
   */
  private String soundTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Request codes 1, 2 and 3 double as runtime-permission codes, so onRequestPermissionsResult
   * maps each back to the same sound type. The pending fields stay set while a request is
   * outstanding.
   */
  private void requestStorageAndSetSound(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog asks again with pendingRequestCode, which equals requestCode here;
        // declining or cancelling drops the pending request.
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio73596.this,
                        new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );
        return;
      }
      ActivityCompat.requestPermissions(this,
          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      return;
    }
    // Reached only with storage permission granted; an unknown code sets nothing but still clears
    // the pending request.
    switch (requestCode) {
      case 1:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Stores the request, then on OK opens the system write-settings screen for this package; the
   * answer comes back through onActivityResult with code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                startActivityForResult(intent, 50);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  /**
   * An empty grantResults array, as when the request is interrupted, counts as denied. The pending
   * fields are cleared in every case, including codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The playlist index moves first, even when nothing can be played. The item is looked up through
   * the adapter, so a missing adapter or service makes this a no-op apart from that index.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter == null) ? null : adapter.getItem(trackIndex);
    if (item != null && audioService != null) {
      // Handing over the list before the PLAY intent means the service resolves TRACK_INDEX
      // against this playlist.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      playerIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
      // Starting the service before binding keeps it running after the activity unbinds in onStop.
      startService(playerIntent);
      // Dropping the cached title view makes refreshPlayerUi take the branch that reads the new
      // now-playing text.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        // Binding with the play intent lets onServiceConnected finish the setup when no connection
        // exists yet.
        bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        refreshPlayerUi();
      }
    }
  }

  /**
   * Exactly one of the two buttons is visible: pause only while playing this playlist, play in
   * every other case.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean play = playing && isPlayingThisPlaylist() ? true : false;
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (play) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (play) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False without a bound cache service or for a null or empty path; otherwise the path is
   * resolved through the service and checked on disk.
   */
  private boolean cachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * These setters look the view up on first use and skip the update when the layout lacks the
   * view.
   */
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Also re-finds the seek bar, since onStop clears the cached one.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * The text is recorded even when the view cannot be found, so refreshPlayerUi and
   * onSaveInstanceState still see it.
   */
  private void setTrackTitle(String title) {
    currentTrackTitle = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private int tintColor = -536870913; // Translucent white
  /**
   * Starts equal to tintColor; applyThemeColors may set it to the theme's secondary text colour so
   * the shuffle and repeat indicators look dimmer.
   */
  private int indicatorTintColor = -536870913;

  /**
   * A value of -1 means "pick for me": the primary text colour of the toolbar theme is used when
   * one is set, otherwise the current tintColor. The result then tints every control in the bar.
   */
  private void applyThemeColors(int suggestedColor) {
    if (suggestedColor == -1) { // Unspecified
      suggestedColor = tintColor;
      int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        suggestedColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
      }
    }
    tintColor = suggestedColor;
    indicatorTintColor = suggestedColor;
    // Indicators get the toolbar theme's secondary text colour, derived from tintColor; without a
    // toolbar theme they keep tintColor.
    int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      indicatorTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme),
          tintColor);
    }
    ImageView icon = (ImageView)findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(tintColor);
    }
    text = (TextView)findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(tintColor);
    }
    icon = (ImageView)findViewById(R.id.prev);
    if (icon != null) {
      icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.next);
    if (icon != null) {
      icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (icon != null) {
      icon.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView)findViewById(R.id.indicator_repeat);
    if (icon != null) {
      icon.setColorFilter(indicatorTintColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView)findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(tintColor);
    }
  }

  /**
   * A controlsColor of -1 leaves the bar background alone; primaryColor is passed on, so -1 there
   * again means the theme chooses.
   */
  @Override
  protected final void applyThemeColor(int controlsColor, int primaryColor) {
    if (controlsColor != -1) {
      this.controlsColor = controlsColor;
      LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColors(primaryColor);
  }

  /**
   * Follows service broadcasts only while this playlist is the one playing; every broadcast is
   * dropped otherwise, so another list's playback never changes this screen.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
        intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws for null or unknown
        // names.
        switch (AudioService.PlaybackState.valueOf(stateStr)) {
          case Preparing:
            // Preparing shows the pause button at once, before playback actually starts.
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // After a track stops, the title is blanked, but a "no track" placeholder is left as
            // it is.
            if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing does a full refresh so the new duration and the progress updater start.
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused starts the blink that stopBlinking ends on the next state change.
            if (blinkTimer != null) blinkTimer.start();
            break;
          default:
            break;
        }

        // changing the state of the current track requires a refresh of the list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      }
      else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Moves the bar and time text to the seek position carried in the broadcast, defaulting
          // to 0 when the extra is absent.
          int seekPos = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // If text is empty, use "No Track"; if stopped after a track, clear it
        String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
        // An empty text shows "no track"; a real text is blanked while the service is stopped and
        // a track title is still shown.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null) {
          AudioService.PlaybackState state = audioService.getPlaybackState();
          if (state == AudioService.PlaybackState.Stopped && currentTrackTitle != null &&
              !currentTrackTitle.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
        // No UI action needed
      }
      else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
        // Errors replace the title text, and refreshPlayerUi keeps them there because it only
        // overwrites an absent or "no track" title.
        String error = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * These flags choose which context menu entries are added, and onContextItemSelected checks them
   * again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = false;
  /**
   * Decides whether the share item stays in the options menu and is shown as an action.
   */
  private boolean showShareAction = false;

  /**
   * Each entry carries the action in its group id and the track position in its item id, which is
   * how onContextItemSelected decodes it. The ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0 /* order */, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0 /* order */, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0 /* order */, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0 /* order */, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0 /* order */, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final void onTrackClicked(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventName();
    getString(R.string.Audio73596_activity_title);
    Analytics.logEvent("Audio", "Play", "Audio73596");
  }

  @Override
  protected final String getAnalyticsCategory() {
    return "Audio";
  }

  /**
   * The class names come from the activity_000_classes string array.
   */
  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Display rotation taken in onCreate.
   */
  private int lastRotation = -1;
  /**
   * -1 means no autoplay; onCreate sets it from the "AutoPlayTrack" extra only on a fresh start,
   * and it is consumed once.
   */
  private int autoPlayTrack = -1;

  @Override
  protected final String getActivityTitle() {
    String title = getString(R.string.Audio73596_activity_title);
    return title;
  }

  @Override
  protected final boolean isDrawerEnabled() {
    // This screen never shows the navigation drawer.
    return false;
  }

  @Override
  protected final boolean isAdAllowed() {
    return adPolicy.isAllowed(this, "none");
  }

  @Override
  public final void loadContentAd() {
    // The superclass runs first, then the banner goes into contentAdLayout.
    super.loadContentAd();
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected final void initContentView() {
    // audio_main must contain the music_controls stub and the recycler that onCreate looks up.
    setContentView(R.layout.audio_main);
  }

  // Transport bar controls
  @Override
  public void onClick(View view) {
    if (view != null) {
      int i = view.getId();
      // Play hands the list over and starts at the playlist's current index, or 0 with no
      // playlist; unlike playTrack it neither binds nor changes the index.
      if (i == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this,
              audioService.getClass());
          intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getString(R.string.Audio73596_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio73596");
        }
      }
      else if (i == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (i == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (i == R.id.prev) {
        // When another list or nothing is playing, previous and next only move this playlist's
        // cursor and redraw the rows; with no playlist a long toast appears.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (i == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes and shows the matching toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (i == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * A ringtone error is shown in a long toast; a set ringtone changes nothing on screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
        // The error text comes from the broadcast extra and is shown in a long toast.
        Toast.makeText(Audio73596.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Reconciles each playlist item's cache record with the files on disk and with the player's
   * state, off the main thread. The activity field must be set before execute, since
   * doInBackground reads everything through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio73596 activity;

    @Override
    protected final Object doInBackground(Object[] objects) {
      Playlist mainPlaylist = activity.playlist;
      boolean result = false;
      // Needs both a playlist and a bound cache service; otherwise the result stays false and the
      // rows are not redrawn.
      if (mainPlaylist != null && activity.audioCacheService != null) {
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, the empty item is compared instead of the service's
          // current item.
          AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          result = false;
          // isCancelled is checked before each item, so the cancel in onStop stops the loop
          // between items.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.isInCache(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                // A pinned entry whose file is gone, or whose cache is disabled, is marked not
                // downloaded.
                if (cacheItem.pinned) {
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setDownloaded(uri, false);
                    result = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued items start downloading unless they are live
                // streams or not downloadable.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isPlayingThisPlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // Mirror the state of the current track of this playlist in the cache
              if (isPlayingThisPlaylist && isCurrentItem) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setState(uri, newState);
                result = true;
              }
            }
          }
        }
        else {
          // With no audio service only file checks run; the playback states are not touched.
          int size = activity.playlist.size();
          result = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.isInCache(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // The boolean is autoboxed into the Object that onPostExecute unboxes.
      return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Rows are redrawn only when something changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  /**
   * The share item is kept as an always-visible action only when showShareAction is set. The
   * refresh item is kept only when needRefreshAction is set, and then any spinner request deferred
   * by startRefreshSpinner is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    }
    else {
      // Nulling the item keeps startRefreshSpinner and stopRefreshSpinner from touching an item
      // that was removed.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(inflater, menu);
  }

  /**
   * Order matters here: the controls are inflated before listeners are attached, the recycler
   * exists before any playlist reaches the adapter, and saved state is read before the playlist
   * source is chosen.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio73596_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // True when a track info dialog was showing or being fetched before recreation; it then forces
    // a playlist load with a maximum age of 0.
    boolean dialogRestoreNeeded = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      dialogRestoreNeeded = showingTrackInfo;

      lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        dialogRestoreNeeded = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      currentTrackTitle = savedInstanceState.getString("StatusText");
      if (currentTrackTitle != null) {
        setTrackTitle(currentTrackTitle);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Extras are read only on a fresh start, so recreation after rotation does not autoplay again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstPending = false;
    // While the manager is already loading or expanding, no new request is sent; the pending
    // broadcast delivers the list.
    boolean alreadyProcessing = Audio73596_PlaylistManager.isLoadingOrExpanding(this);
    if (!alreadyProcessing) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio73596_track_types,
          R.array.Audio73596_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Without a dialog to restore, a saved playlist up to one day old is accepted; otherwise 0
        // is passed as the maximum age.
        boolean fetchOld = !showingTrackInfo && !dialogRestoreNeeded;
        final long AUDIO_PLAYLIST_TIME_TO_LIVE_MILLISECONDS = 86400000L; // One day
        requestPlaylistLoad(fetchOld ? AUDIO_PLAYLIST_TIME_TO_LIVE_MILLISECONDS : 0L);
      }
      else {
        // A non-expandable playlist is built directly from the four resource arrays, using the
        // saved modes and the same id that expandPlaylist uses.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73596/playlist_60";
        Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio73596_track_files,
            R.array.Audio73596_track_titles, R.array.Audio73596_track_descriptions, R.array.Audio73596_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistAdapter();
      }
    }
    else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio73596_track_types,
            R.array.Audio73596_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Only an expand in progress shows the spinner; a plain load does not.
      if (Audio73596_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ad handling
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(
        WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Runs last, after the controls stub is inflated, so every tinted view exists.
    applyThemeColors(-1);
  }

  /**
   * A missing telephony manager counts as having telephony; only a device reporting
   * PHONE_TYPE_NONE is treated as having none.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Decodes the group id into the action and the item id into the track position. Every handled
   * group returns true even when its checks stop the action, and a -1 position goes to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case 1:
          if (ringtoneEnabled) {
            // With write-settings permission the storage check runs next; without it the user is
            // first sent to the system settings screen.
            if (canWriteSettings()) {
              requestStorageAndSetSound(1, position);
            }
            else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;
        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(2, position);
            }
            else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;
        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStorageAndSetSound(3, position);
            }
            else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;
        case 4:
          if (shareEnabled) {
            Intent sendIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String text = nowPlayingText(audioItem);
                // When the item yields no share text, the default title from ResourceHelper is
                // used.
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                      ResourceHelper.getTitle(this, defaultTitleIndex));
                }
                sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (sendIntent != null) startActivity(sendIntent);
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem cur = playlist.getItem(position);
            if (cur != null) {
              // The item is stored before showDialog(3), because onPrepareDialog starts the fetch
              // from trackInfoItem.
              trackInfoItem = cur;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem cur = playlist.getItem(position);
            if (cur != null && cur.isDownloadable() && !cur.type.isLiveStream()) {
              // Each PendingIntent gets a fresh request code from RequestCodes.next, so
              // PendingIntents that differ only in extras are not merged into one.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = cur.title;
              Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this,
                  AudioService.class);
              playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null) {
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio73596_PlaylistManager.getPreferenceKeyPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
              }
              // The load intent travels inside the play intent, so the service that receives it
              // can reload this playlist from its file.
              Intent loadIntent = Audio73596_PlaylistManager.createLoadIntent(this, "Audio73596_playlist.json");
              playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (playPendingIntent != null) {
                // Uses the bound cache service directly when available, otherwise starts it with a
                // DOWNLOAD intent that carries the autoplay request.
                if (audioCacheService != null) {
                  audioCacheService.startDownload(cur.uri, false, true, playPendingIntent);
                }
                else {
                  Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.dradatec.karamna.extra.FROM_URI", cur.uri);
                  intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                  intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(intent);
                }
                getEventName();
                getString(R.string.Audio73596_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73596");
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            // Without a bound cache service the download is requested by intent with autoplay off;
            // with one the service is called directly.
            if (audioCacheService == null) {
              AudioItem cur = playlist.getItem(position);
              if (cur != null && cur.isDownloadable() && !cur.type.isLiveStream()) {
                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", cur.uri);
                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
            else {
              AudioItem cur = playlist.getItem(position);
              if (cur != null && cur.isDownloadable() && !cur.type.isLiveStream()) {
                audioCacheService.downloadFile(cur.uri, false);
              }
            }
          }
          break;
        case 13:
          if (playlist != null && audioCacheService != null) {
            AudioItem cur = playlist.getItem(position);
            if (cur != null) {
              audioCacheService.cancelDownload(cur.uri);
            }
          }
          break;
        case 14:
        case 15:
          playTrack(position);
          getEventName();
          getString(R.string.Audio73596_activity_title);
          Analytics.logEvent("Audio", "Play", "Audio73596");
          break;
        case 16:
          // Pause and stop act only on the track the service is currently playing from this
          // playlist.
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
            startService(intent);
          }
          break;
        case 17:
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
            startService(intent);
          }
          break;
        // The current track is rewound in the player and its stored progress reset; any other
        // track only has its stored progress reset, and only with a bound cache service.
        case 18:
          if (audioService != null && playlist != null) {
            boolean changed = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.startPosition = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(position), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(position), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Deletion goes through an intent when the cache service is not bound, and through a
          // direct call when it is.
          if (playlist != null) {
            if (audioCacheService == null) {
              AudioItem cur = playlist.getItem(position);
              if (cur != null) {
                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", cur.uri);
                startService(intent);
              }
            }
            else {
              AudioItem cur = playlist.getItem(position);
              if (cur != null) {
                audioCacheService.deleteCachedFile(cur.uri);
              }
            }
          }
          break;
        default: // Not ours
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Items that are not handled here are passed on to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This screen always answers "go to current track" with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh: {
        // The scroll position is saved before expanding, so the rebuilt list can return to the
        // same row.
        saveListState();
        expandPlaylist();
        getEventName();
        getString(R.string.Audio73596_activity_title);
        Analytics.logEvent("Audio", "Refresh", "Audio73596");
        Analytics.logEvent("Audio", "Refresh", null);
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
        // The repeat items count as handled only when a playlist exists; otherwise they also reach
        // the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.share: {
        String text = "";
        // Share text is built from the service's now-playing text when it has a track, otherwise
        // from this playlist's current item, and in the end from the default title.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isUrlVisible()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = nowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, ResourceHelper.getTitle(this,
              defaultTitleIndex));
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);

        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // The shuffle items are applied here and still passed to the superclass, since handled
        // stays false.
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Parks an empty playlist built with this screen's id and modes in the manager's static slot,
   * then asks the manager to fill it from the resource arrays and save the result.
   * PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, stops the spinner started at the end.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dradatec.karamna.Audio73596.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio73596_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio73596/playlist_60";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();
    Audio73596_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73596_track_files);
    intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73596_track_titles);
    intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio73596_track_descriptions);
    intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73596_track_types);
    intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73596_playlist.json");
    intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }

  /**
   * Null until the menu is created, and null again when the refresh item is removed.
   */
  private MenuItem refreshMenuItem;

  /**
   * Binds both services and registers the three receivers once per start; onStop undoes each step.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this,
            AudioService.class);
        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      // cacheBound holds bindService's return value, so a failed bind is tried again on the next
      // start.
      cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection,
        Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
      filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
      filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
      filter.addAction("com.dradatec.karamna.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Draws the bar at once from whatever is known; the connection callback redraws it once the
    // service is bound.
    refreshPlayerUi();
  }

  /**
   * Only expandable playlists are refreshed here. A list saved as EXPANDED is expanded again, a
   * SAVED one is reloaded with the same one-day limit as onCreate (1000*60*60*24 = 86,400,000 ms),
   * and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio73596_PlaylistManager.getSavedStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        long AUDIO_PLAYLIST_TIME_TO_LIVE_MILLISECONDS = 1000 * 60 * 60 * 24;
        requestPlaylistLoad(AUDIO_PLAYLIST_TIME_TO_LIVE_MILLISECONDS);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Saves the scroll position on every pause, so restoreListScrollPosition has a fresh index.
   */
  @Override
  public void onPause() {
    super.onPause();

    // Save state
    saveListState();

    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * An expandable playlist is saved unless the manager is busy saving or expanding. Then the cache
   * task is cancelled, both services unbound, every receiver unregistered, and cached views
   * dropped so the next start looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio73596_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // unbindService is called whenever a bind was requested, connected or still pending.
    if (serviceBound || bindRequested) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The service connection starts the blink again after the next bind if playback is paused.
    stopBlinking();
    trackTitleView = null;
    seekBar = null;
    // This also drops any spinner request deferred while the menu was absent.
    stopRefreshSpinner();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    // Cancelling the fetch and clearing trackInfoItem keeps a late result from touching the
    // finished activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry matching the current shuffle and repeat modes each time the menu
    // opens.
    MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
    if (shuffleMode != null) {
      SubMenu subMenu = shuffleMode.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleModeItem = subMenu.findItem(itemId);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
    if (repeatMode != null) {
      SubMenu subMenu = repeatMode.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        // OFF and any other mode select the off entry.
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatModeItem = subMenu.findItem(itemId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Dialog 2 shows fetched track info, and its inflated view is kept in trackInfoView for
   * onPrepareDialog; dialog 3 is the spinner shown while the info loads.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case 2: {
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          dialog = builder.setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton) {
                  // Both closing paths clear the flag, so a later recreation does not bring the
                  // dialog back.
                  showingTrackInfo = false;
                }
              }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              })
              .create();
        }
        break;

      case 3: {
          ProgressDialog progressDialog = new ProgressDialog(this);
          dialog = progressDialog;

          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              // Cancel stops the fetch and removes the dialog so the next request builds a new
              // one, but only while a fetch is recorded.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(3);
              }
            }
          });
        }
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Fills each section from the trackInfo fields; empty sections hide their heading, divider
      // and text together.
      case 2: {
          // If we're showing the dialog and we have fetched track info
          if (showingTrackInfo && trackInfoView != null) {
            TextView textView = null;
            View heading = null;
            View line = null;
            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              String text = trackInfoTitle;
              if (text == null || text.length() == 0) {
                text = getString(R.string.track_has_no_title);
              }
              textView.setText(text);
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (heading != null) heading.setVisibility(View.VISIBLE);
              if (line != null) line.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoArtist);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) heading.setVisibility(View.GONE);
              if (line != null) line.setVisibility(View.GONE);
              if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (heading != null) heading.setVisibility(View.VISIBLE);
              if (line != null) line.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoAlbum);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) heading.setVisibility(View.GONE);
              if (line != null) line.setVisibility(View.GONE);
              if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (heading != null) heading.setVisibility(View.VISIBLE);
              if (line != null) line.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoYear);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) heading.setVisibility(View.GONE);
              if (line != null) line.setVisibility(View.GONE);
              if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (heading != null) heading.setVisibility(View.VISIBLE);
              if (line != null) line.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoShoutcast);
                textView.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (heading != null) heading.setVisibility(View.GONE);
              if (line != null) line.setVisibility(View.GONE);
              if (textView != null) textView.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (heading != null) heading.setVisibility(View.VISIBLE);
              if (line != null) line.setVisibility(View.VISIBLE);
              if (textView != null) {
                textView.setText(trackInfoDescription);
                textView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // The scroll offset is applied through post, so it runs after the dialog's
                  // layout has sized the content.
                  scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (heading != null) heading.setVisibility(View.GONE);
              if (line != null) line.setVisibility(View.GONE);
              if (textView != null) textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      // Starts the fetch for trackInfoItem. Live streams use HtmlFetchTask unless their uri is the
      // last one that failed; files are read through AssetInfoTask or RemoteInfoTask.
      case 3: {
          final AudioItem item = trackInfoItem;
          if (item != null) {
            if (item.type.isLiveStream()) {
              // Live streams get their info from the server's 7.html page
              if (isNewTrackInfoHtml(item.uri)) {
                trackInfoItem = item;

                HtmlFetchTask.Listener metadataListener = new HtmlFetchTask.Listener() {
                  @Override
                  public void onMetadataLoaded(TrackMetadata2 metadata) {
                    if (metadata == null) {
                      // A null result marks this uri as bad, so the next request skips the fetch
                      // and the analytics event logs "Invalid 7.html".
                      lastBadTrackInfoHtml = item.uri;
                    }
                    showTrackInfoDialog(item, metadata);
                  }
                };
                HtmlFetchTask htmlTask = new HtmlFetchTask(metadataListener);
                trackInfoTask = htmlTask;
                htmlTask.execute(new String[]{item.uri});
              }
              else {
                showTrackInfoDialog(item, TrackMetadata2.empty());
              }
            }
            else {
              trackInfoItem = item;

              TrackInfoTask.Listener tagListener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoLoaded(final String title, final String album, final String artist,
                                                final String year) {
                  // The listener clears the task state at once; the dialog work is posted to the
                  // main-thread handler.
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      // An empty or null fetched title falls back to the playlist item's title.
                      trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                      trackInfoAlbum = album;
                      trackInfoArtist = artist;
                      trackInfoYear = year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              };

              if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                trackInfoTask = assetTask;
                try {
                  String assetPath = item.uri;
                  // The playlist folder is prefixed to the asset path: folder "music" and uri
                  // "a.mp3" open "music/a.mp3".
                  String folder = playlist != null ? playlist.folder : null;
                  if (folder != null && !"".equals(folder)) {
                    assetPath = folder + "/" + assetPath;
                  }
                  AssetFileDescriptor fd = getAssets().openFd(assetPath);
                  assetTask.execute(new AssetFileDescriptor[]{fd});
                }
                catch (IOException e) {
                  // A file that cannot be opened only removes the progress dialog; no info dialog
                  // appears.
                  e.printStackTrace();
                  trackInfoTask = null;
                  trackInfoItem = null;
                  if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
              else {
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
              }
            }
          }
          else {
            // With no item to fetch, the progress dialog is removed again and the case is logged.
            if (handler != null) handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
          }
        }
        break;
    }
  }

  /**
   * False for a null uri or for the uri that last returned no metadata.
   */
  private boolean isNewTrackInfoHtml(String html) {
    return html != null && !html.equals(lastBadTrackInfoHtml);
  }

  /**
   * Clears the task state right away, then on the main thread swaps the progress dialog for the
   * info dialog, filled from the stream metadata.
   */
  private void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 metadata) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) handler.post(new Runnable() {
      @Override
      public final void run() {
        removeDialog(3);
        String shoutcast = "";
        // Without metadata only the item's title is shown and the status block stays empty.
        if (metadata == null || metadata == TrackMetadata2.empty()) {
          trackInfoTitle = item.title;
        }
        else {
          String nl = System.getProperty("line.separator");
          if (metadata.getSongTitle().length() > 0) {
            // With a song title the two are joined by a blank line: "Radio", then an empty line,
            // then "Song".
            trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
          }
          else {
            trackInfoTitle = item.title;
          }
          StringBuilder sb = new StringBuilder();
          // The status block lists online state, current and unique listeners, peak, maximum and
          // bitrate, one per line.
          sb.append(
              getString(metadata.online != 0 ?
                  R.string.metadata_status_online :
                  R.string.metadata_status_offline)
          );
          sb.append(nl);
          sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
              metadata.uniqueListeners));
          sb.append(nl);
          sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
          sb.append(nl);
          sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
          sb.append(nl);
          sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
          shoutcast = sb.toString();
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        String msg;
        // Reads lastBadTrackInfoHtml after the fetch listener set it, so a failed fetch logs
        // "Invalid 7.html".
        if (isNewTrackInfoHtml(item.uri)) {
          msg = "Valid 7.html";
        }
        else {
          msg = "Invalid 7.html";
        }
        Analytics.logEvent("Audio", "Show Track Info", msg);
      }
    });
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The item is saved only while a fetch is running; onCreate treats its presence as a dialog to
    // restore.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadTrackInfoHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // While the info dialog is up, the scroll offset is read from the live view rather than the
    // stored field.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", currentTrackTitle);
  }

  /**
   * Hands a new playlist to the service without disturbing other playback. When the service's list
   * differs from this screen's list and is not the same playlist, nothing is handed over. When it
   * is the same playlist, the service's current track is carried over to the new list.
   */
  private void attachPlaylistToService(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist oldServicePlaylist = audioService.getPlaylist();
      if (oldServicePlaylist != null) {
        // Playlist.clearCache runs whenever the service already had a list.
        Playlist.clearCache();
        if (!oldServicePlaylist.isEqualTo((Object)playlist)) {
          if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Carry the service's current track over to the new playlist
          int index = oldServicePlaylist.getCurrentIndex();
          // The old index is kept only if it is valid in the new list and still holds the
          // service's track. Otherwise the track is searched by item, then by uri. Example: old
          // index 3, one track inserted at the top, so the track is found again at index 4.
          if (index == -1 || !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOf(item.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state, so rows show the right state once the
        // adapter is updated.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Receives the playlist manager's answers. Loaded and expanded lists replace this screen's list
   * and go to the service, a missing saved list starts an expand, and an expand error stops the
   * spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the list is replaced: the swap happens only when a service exists and
        // either has no list or holds this same playlist.
        boolean swap = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          swap = false;
        }
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio73596_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // The current repeat and shuffle modes are applied to the incoming list, so a loaded
          // file cannot override the user's choice.
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(playlist);

          refreshPlaylistAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A freshly loaded list is written back through the manager at once.
          savePlaylist();

          if (swap) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerUi();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) blinkTimer.start();
          }
        }
      }
      else if ("com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist, so expand it instead
        expandPlaylist();
      }
      else if ("com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load, except the list is not saved here, since the expand request
        // already asked for saving, and the bar is not refreshed.
        boolean swap = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          swap = false;
        }
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio73596_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = mode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(playlist);

          refreshPlaylistAdapter();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (swap) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Stops the spinner even when the manager produced no playlist.
        stopRefreshSpinner();
      }
      else if ("com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      }
      else if ("com.dradatec.karamna.Audio73596.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stateStr = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
        if (stateStr != null) {
          // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes
          // anything on screen.
          PlaylistStatus status = PlaylistStatus.valueOf(stateStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * scroll position. Any pending autoplay or play-first request runs only when both a playlist and
   * a service exist.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    else if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_audio73596));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // This plays when the service is preparing, idle, stopped, or paused on a different
        // playlist. A service that is playing, or paused on this same list, is left alone.
        if (audioService.isPreparing()
            || !audioService.isPlaying() && !(audioService.isPaused() && isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (playFirstPending) {
        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Play-first runs only while the service is preparing or paused on another list; in every
        // other state the request is simply cleared.
        if (audioService.isPreparing() || audioService.isPaused() && !isSamePlaylist) {
          playTrack(0);
        }
      }
      else {
        return;
      }
      playFirstPending = false;
    }
  }

  /**
   * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
   * and ringtones only with telephony. Each failure shows its own long toast; success hands the
   * item, folder and type to SetRingtoneService, whose answer arrives at SetRingtoneReceiver.
   */
  private void setTrackAsSound(int index, int ringtoneType) {
    if (isExternalStorageMounted()) {
      Playlist cur = playlist;
      if (cur != null) {
        AudioItem item = null;
        if (cur.isValidIndex(index)) {
          item = cur.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", cur.folder);
            intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }
}
