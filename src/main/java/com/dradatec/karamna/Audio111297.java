package com.dradatec.karamna;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

public class Audio111297 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener
{
    /**
     * Keys in the preferences file named by SHARED_PREFERENCES_NAME; PLAYLIST_MODE holds the
     * shuffle mode's enum name, REPEAT_MODE the repeat mode's.
     */
    private final static String REPEAT_MODE = "REPEAT_MODE";
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Every load, expand and save request, and the load intent built for download-then-play, names
	 * this same file, so they all read and write one saved playlist.
	 */
	private final static String PLAYLIST_FILENAME = "Audio111297_playlist.json";
	/**
	 * Given as the id of every playlist this activity builds, both in expandPlaylist and in
	 * loadStaticPlaylist.
	 */
	private final static String PLAYLIST_ID = "Audio111297/playlist_72";
	/**
	 * Made the cache service's current file as soon as the cache service connects.
	 */
	private final static String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Handed to mergeAndDeleteFile right after the current file is set, so its entries end up in
     * CACHE_FILENAME.
     */
    private final static String OLD_CACHE_FILENAME = "Audio111297_cache.dat";

    private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity consults the same policy object in isAdAllowed.
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * Each receiver field is non-null only between onStart and onStop; onStart uses null to decide
     * whether to register, and onStop uses non-null to decide whether to unregister.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Assigned in onCreate and used by onStart and onStop to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

	/**
	 * Last background color that applyThemeColor received other than -1.
	 */
	private int controlsColor;

	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Inflated when dialog 2 is created; onPrepareDialog fills its text views and
	 * onSaveInstanceState reads its scroll view's position.
	 */
	private View trackInfoView;
	/**
	 * Track info text and scroll offset feed dialog 2; all are written to the instance state and
	 * read back in onCreate so the dialog can be filled again after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null while a fetch is pending, parcelled into the
	 * saved state, and treated by onCreate as pending track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose status fetch gave no metadata; isNotLastBad uses it to skip
	 * fetching that uri again. Declared volatile so a write from whatever thread runs the fetch
	 * listener is visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays need the playlist manager to expand them; it gates the reload in
	 * onRestart and the save in onStop, and is saved with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to be played once both a playlist and the player service exist;
	 * onCreate sets it false and every consumer clears it after one attempt.
	 */
	private boolean autoPlayFirst;
	private boolean retaining;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Menu item whose action view carries the refresh animation; null before the menu is created
	 * or when the refresh entry has been removed.
	 */
	private MenuItem refreshItem;

    /**
     * Saved and restored with the instance state, so a pending animation survives recreation.
     */
    private boolean progressWhenReady;      // If the progress animation should be started when the refresh animation is ready to start.
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be shown; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist; when the player already holds the same playlist, the service
	 * connection swaps this for the player's instance so both share one current index.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private PlaylistLoader loader;
	/**
	 * Views below are looked up lazily; onStop clears titleView and seekBar, and playTrack clears
	 * titleView, so the next use finds them again.
	 */
	private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Last text given to setTrackTitle, even when the title view was missing; compared with the
     * no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    // Request codes and context menu groups for setting sounds.
    private static final int RINGTONE = 1;
    /**
     * Each sound constant is used both as a context menu group and as the permission request code,
     * so onRequestPermissionsResult can tell which sound type was asked for.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int RESULT_WRITESETTINGS = 50;
    /**
     * Passed to ResourceHelper.getTitle to build share text when nothing better is known.
     */
    int defaultTitleRes = -1;

    /**
     * The sound type and track index kept while permission dialogs are open; -1 in either means
     * nothing is pending, and every exit path of the permission chain resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Colors for enabled and disabled controls; applyThemeColors in onCreate replaces both before
     * the controls are shown.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound turns true once the player connects; bindPending marks a bind already requested
     * so onStart does not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Switches for the context menu entries and share options; onCreateTrackContextMenu,
     * onContextItemSelected and onCreateOptionsMenu read them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;

    /**
     * Phase of the blink; the blink runnable flips it on each tick.
     */
    private boolean blinkOn = false;

    /**
     * References taken from the service binders; both stay null until the matching connection is
     * made.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed by the first place that can play it.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, takes the player, refreshes the controls, then reconciles playlists: if the
     * player holds a non-empty list that is the same playlist, this activity adopts the player's
     * instance; if the player holds nothing, it is handed this playlist. Any pending autoplay
     * request is then tried once.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder only exposes a reference, so audioService may still be null; every later
            // use checks for that.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refreshes controls first, so the seek bar and buttons reflect the player's state
            // before any autoplay changes it.
            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinkFromState();
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlayerList = audioService.getPlaylist();
                // Computed before the playlist swap below. Autoplay may start only when the player
                // is preparing, stopped, or paused on a different playlist, so an active or paused
                // session of this playlist is left alone.
                boolean autoPlayAllowed = audioService.isPreparing() || audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(currentPlayerList));
                // An empty player list counts as no list, so it is replaced with this playlist.
                if (currentPlayerList != null && currentPlayerList.size() != 0)
                {
                    if (playlist.isSamePlaylist(currentPlayerList))
                    {
                        // Adopting the player's object keeps the current index and playback state
                        // the player already has.
                        playlist = currentPlayerList;
                        // Clears the start position and the player's own autoplay so that handing
                        // over the list does not start or resume a track by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlayerList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A specific track from the intent takes priority over autoPlayFirst; both are
                // cleared even when autoplay was not allowed, so the request fires at most once.
                if (autoPlayTrack >= 0)
                {
                    // Play the requested track.
                    if (autoPlayAllowed)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Runs whether or not a playlist exists, so the shuffle and repeat icons always match
            // the stored modes after connecting.
            setModeIndicatorsFromState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The current file must be set before merging, so the old file's entries land in it.
            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.mergeAndDeleteFile(OLD_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Clears the loader together with the cache binding.
            loader = null;
        }
    };

    /**
     * Toggles the current-time label between visible and invisible on each tick; paused states
     * start it and stopBlink ends it. Starting with blinkOn false, the first tick hides the label
     * and sets blinkOn, the next shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then schedules itself 1000 ms later only while
     * the player is playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the player has none, and the label then reads "0:00".
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Preferences file holding the shuffle and repeat modes; list position uses the activity's own
     * getPreferences file instead.
     */
    private final static String SHARED_PREFERENCES_NAME = "com.dradatec.karamna.AudioActivity";

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * When the refresh item exists, the animation starts now by expanding its action view;
     * otherwise progressWhenReady records the request so onCreateOptionsMenu starts it once the
     * item is found.
     */
    private void startRefreshAnimation()
    {
        boolean startProgressNow = true;
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressNow = false;
        }
        progressWhenReady = startProgressNow;
    }

    /**
     * Collapsing the action view ends the animation, and clearing progressWhenReady stops a
     * deferred start from firing later.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved file, accepting it only if no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist instead.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.dradatec.karamna.Audio111297.PlaylistManager.action.LOAD", null, this, Audio111297_PlaylistManager.class);
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Builds an empty playlist carrying this activity's id, stored modes and class name, stores it
     * as the manager's current playlist, and starts an EXPAND request naming the four track
     * resource arrays. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both of
     * which stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.dradatec.karamna.Audio111297.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio111297_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The playlist is stored before the service is started, the same handoff that
        // savePlaylistFile uses.
        Audio111297_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111297_track_files);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111297_track_titles);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio111297_track_descriptions);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111297_track_types);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Save the playlist after expanding.
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Looks the seek bar up again on each call, since onStop clears it. With the player on this
     * playlist it shows the track's position, duration and title and wires seeking; otherwise it
     * resets everything to "0:00" and the no_track title.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls only follow the player when it holds this playlist; playback of another
            // playlist leaves them in the reset state below.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar's range is the track duration, so progress values and seekTo
                    // targets share the player's position unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only taken from the player when nothing has been shown yet or
                    // the no_track placeholder is showing, so an error message or other status
                    // stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String curTime;
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        curTime = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTime(curTime);

                    // A duration of -1 means unknown, shown as "0:00".
                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1)
                        totalTime = TimeFormatter.format(duration);
                    else
                        totalTime = "0:00";
                    setTotalTime(totalTime);

                    // Starts the once-per-second progress chain only while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call; only user drags move the player, and the
                // player is only moved if it still holds this playlist when the drag happens.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                updatePlayPause(audioService.isPlaying());
            }
            else
            {
                // Player missing or on another playlist: everything returns to an idle look.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Makes sure a blink from an earlier pause does not leave the time label hidden.
                stopBlink();

                // Update RecyclerView on screen.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when a player exists and its list isSamePlaylist as this activity's; nearly every
     * update in this class checks it so playback of a different playlist does not drive these
     * controls.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write
     * PLAYLIST_FILENAME; the resulting PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.dradatec.karamna.Audio111297.PlaylistManager.action.SAVE", null, this, Audio111297_PlaylistManager.class);
        saveIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio111297_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the timer and forces the label visible, since the blink may have stopped on its hidden
     * phase.
     */
    private void stopBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so later comparisons and
     * the saved instance state still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * A backgroundColor of -1 means none, and the controls background is then left as it is. The theme
     * colors always follow foregroundColor.
     */
    @Override
	protected final void applyThemeColor(int backgroundColor, int foregroundColor)
	{
		if (backgroundColor != -1)
		{
            controlsColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(controlsColor);
		}
        applyThemeColors(foregroundColor);
	}

    /**
     * Given -1, the active color comes from the toolbar theme's primary text color and keeps its
     * previous value when that theme attribute is missing. The inactive color is then derived from
     * the active one; play, pause, prev, next and the text views get the active color, while
     * shuffle and repeat start inactive until their indicators are updated.
     */
    private void applyThemeColors(int color)
    {
        // If no color is given, use the toolbar theme color.
        if (color == -1)
        {
            int attrBarStyle = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (attrBarStyle != 0)
            {
                Context barStyle = ThemeUtils.createThemedContext(this, attrBarStyle);
                int titleBarColor = ThemeUtils.getPrimaryTextColor(barStyle);
                activeColor = titleBarColor;
            }
        }
        else
            activeColor = color;
        inactiveColor = activeColor;
        // Looked up again because the first lookup only runs on the -1 path.
        int attrBarStyle = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (attrBarStyle != 0)
        {
            Context barStyle = ThemeUtils.createThemedContext(this, attrBarStyle);
            inactiveColor = ThemeUtils.getSecondaryTextColor(barStyle, activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(activeColor);

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(activeColor);

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(activeColor);
    }

    /**
     * Setting a sound writes to external storage, so setSound refuses when it is not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing telephony manager counts as having a radio, so only an explicit PHONE_TYPE_NONE
     * blocks ringtones.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * One listener handles both buttons and callers switch on which button was pressed; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step of the sound chain when settings cannot be written: remembers the request, then
     * asks the user. OK opens the system write-settings screen for this package and
     * onActivityResult continues; Cancel, back or any other choice clears the pending request.
     */
    private void requestWriteSettings(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent requestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A "package:" uri makes the settings screen open for this
                            // application's own entry.
                            requestIntent.setData(Uri.parse("package:com.dradatec.karamna"));
                            startActivityForResult(requestIntent, RESULT_WRITESETTINGS);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * After the write-settings screen returns, the grant is checked again rather than trusting the
     * result code; with a grant and a pending request the chain moves on to the storage permission
     * step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RESULT_WRITESETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingIndex != -1)
                    setSoundWithPermission(pendingType, pendingIndex);
            }
            else
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type; the stored pendingIndex supplies the track. Pending
     * state is cleared afterwards on every path, whether granted, denied or not ours.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Second step of the sound chain, for WRITE_EXTERNAL_STORAGE. Without the permission it either
     * shows an explanation first or asks directly, keeping the pending request for
     * onRequestPermissionsResult; with it, the sound is set at once and the pending request is
     * cleared.
     */
    private void setSoundWithPermission(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType was set on entry, so the request code names the
                                // sound type and onRequestPermissionsResult can map it back.
                                ActivityCompat.requestPermissions(Audio111297.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
                // Result is returned via onRequestPermissionsResult() after user has responded at the dialog.
            }
        }
        else
        {
            // Maps the menu group to a RingtoneManager type, e.g. ALARM_SOUND to TYPE_ALARM; any
            // other value sets nothing.
            switch (type)
            {
                case RINGTONE:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Only the three RingtoneManager types that setSound receives are named; any other value
     * throws.
     */
    private String getSoundTypeName(int type)
    {
        int res;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and, only for ringtones, that the device has a phone radio; then
     * SetRingtoneService does the work and reports errors to SetRingtoneReceiver. An alarm sound
     * on a device without a radio passes, since only TYPE_RINGTONE needs the radio.
     */
    private void setSound(final int index, final int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            // Reads the field once so every check and the service intent use the same playlist.
            Playlist playlist = this.playlist;
            if (playlist != null)
            {
                final AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneRadio() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist's folder goes along with the item, so the service can
                        // locate the track relative to it.
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        // No phone radio installed, unable to set ringtone on wifi-only devices.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets the base class load its ad, then shows the banner in this layout's contentAdLayout.
     */
    @Override
	public final void loadContentAd()
    {
        super.loadContentAd();

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Delegates to the shared static policy with the "none" key.
     */
    @Override
	protected final boolean isAdAllowed()
	{
		return adPolicy.isAllowed(this, "none");
	}

    @Override
    protected final String getAnalyticsCategory()
    {
        return "Audio";
    }

    /**
     * The list of activity classes comes from a string array resource.
     */
    @Override
	public final String[] getActivityClasses()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio111297_activity_title);
	}

	/**
	 * This screen opts out of the navigation drawer.
	 */
	@Override
	protected final boolean isDrawerEnabled()
	{
		return false;
	}

    @Override
    protected final void initContentView()
    {
		setContentView(R.layout.audio_main);
    }

    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * controls. Binding is asynchronous, so the controls here show only what is already known, and
     * the connection callbacks refresh them again later.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // Bound with a START action and player type 0; bindPending stays set until onStop.
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // cacheBound takes bindService's result, so a bind that could not be made is tried
            // again on the next onStart.
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // One filter covers all five player broadcasts that AudioServiceReceiver handles.
            IntentFilter stateChangedFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateChangedFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            stateChangedFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, stateChangedFilter);
        }

        if (ringtoneReceiver == null)
        {
            // Ringtone results and errors from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Every playlist manager outcome: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs immediately so a screen returning from the background shows reset or current values
        // before the services connect.
        updateControls();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The visible list position is saved each time the screen leaves the foreground, and restored
     * when the list view is refreshed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pending fetch item is parcelled only when set, and the scroll offset only while dialog 2
     * is showing; the remaining track info fields, animation flags and status text are always
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
                // The scroll position is read here at save time, since nothing else tracks it.
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only for expandable playlists: refreshes ads and reacts to the manager's stored status.
     * EXPANDED asks for a fresh expansion, SAVED asks for a load of the file if at most one day
     * old, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio111297_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);    // 1 day
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiverContext, Intent receivedIntent)
        {

        }
    }

    /**
     * Every broadcast is ignored while the player does not hold this playlist, so playback of
     * another list never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");

                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a name that is not a constant and for a null name, so
                // the service must always send a valid STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new track's text and the pause button at once, and
                    // resets the time to zero before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPause(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes everything, which also restarts the once-per-second
                    // progress chain.
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;

                    // Paused keeps the position but blinks the time label.
                    case Paused:
                        updatePlayPause(false);
                        startBlinkFromState();
                        break;

                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPause(false);
                        stopBlink();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Update RecyclerView on screen.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeText);
                }
            }
            else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked instead when the player is stopped and the title shows something other
                // than no_track; for example, a late text after Stopped leaves the title empty.
                String nowPlayingText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dradatec.karamna.broadcast.ERROR".equals(action))
            {
                // A player error replaces the title with its message; a null message leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
            {
                // Shows SetRingtoneService's error message as a long toast.
                Toast.makeText(Audio111297.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the playlist manager's results: a load or an expansion installs the manager's
     * current playlist, a failed load starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: false when there is no player or
                // it holds a different playlist, true when it holds none or the same one. With
                // another list in the player, the new playlist is not forced on it.
                boolean isPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio111297_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the file held, so the user's last shuffle
                    // and repeat choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the player, redraws the list and indicators, then writes the playlist
                    // back so the file carries the current modes.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    setModeIndicatorsFromState();
                    savePlaylistFile();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused session of this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinkFromState();
                    }
                }
            }

            else if ("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file usable, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }

            else if ("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation as a load, but without saving here, since expandPlaylist
                // already asked the manager to save after expanding. The animation stops even when
                // no playlist came back.
                boolean isPlaying = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio111297_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    setModeIndicatorsFromState();

                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }

            else if ("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }

            else if ("com.dradatec.karamna.Audio111297.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on; Enum.valueOf throws if the status is not a
                // PlaylistStatus name.
                String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // Hand the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing is sent without a player or a new list. When the player has a list that is
        // neither equal to this one nor the same playlist, it is left alone.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.clearCache();
                // Callers set the playlist field to newPlaylist first, so this compares the
                // player's list with the incoming one; when they are equal no index repair is
                // needed.
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The player's list index is trusted only when it points at the item the
                    // player is actually on; otherwise the item is searched for in the new list.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Searches by item first, then by uri alone. For example, a track
                            // whose title changed in the new file is still found by uri.
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                            {
                                // Search by URI only.
                                currentIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else
                            currentIndex = -1;
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes the player's playback state so rows show the right status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist, restores the saved
     * scroll position, then tries any pending autoplay. A specific track may play when the player
     * is preparing, stopped, or paused on another list; autoPlayFirst may play track 0 only when
     * preparing or paused on another list.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio111297));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Play the requested track.
                boolean currentIsPlayerList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !currentIsPlayerList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no autoplay requested, the method ends here; autoPlayFirst is already
                // false.
                if (!autoPlayFirst)
                    return;
                boolean currentIsPlayerList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !currentIsPlayerList))
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public void onTrackClicked(int position)
    {
        // Ignore positions outside the list.
        if (position < 0)
            return;
        // Playback uses the same path as the context menu's play entries, followed by a "Play"
        // analytics event.
        playTrack(position);

        getEventName();
        getString(R.string.Audio111297_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio111297");
    }

    /**
     * Assigns the broadcast manager, inflates the music controls, wires the buttons and list,
     * restores saved state, then starts or resumes getting the playlist. Services are not bound
     * here; onStart does that after this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio111297_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's own
        // id, and the stub is hidden if nothing was inflated.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler view must exist in audio_main; it is used below and in many methods without
        // a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when dialog 2 was showing or a fetch was pending; it makes the playlist load below
        // ask for a maximum age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text directly, since the player may not reconnect and send it
            // again.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        // The intent's autoplay track is read only on a fresh start, so a rotation does not play
        // it again.
        if (savedInstanceState == null && intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, this decides whether to load or build the playlist. When it is
        // busy, no new request is made; its result will arrive by broadcast, and the refresh
        // animation is restarted if it is still expanding.
        if (!Audio111297_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio111297_track_types, R.array.Audio111297_track_files);
            if (playlistExpandable)
            {
                // Expandable playlists keep the refresh menu entry.
                needRefreshAction = true;
                // Load the saved playlist; it may be at most 1 day old unless track info is being shown.
                requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
                loadStaticPlaylist();
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Saved state already carries these flags, so they are recomputed only on a fresh
                // start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio111297_track_types, R.array.Audio111297_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If still expanding, start refresh animation.
            if (Audio111297_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes the controls take the toolbar theme's text color.
        applyThemeColors(-1);
    }

    private boolean cachedFileExists(String path)
    {
        // A file counts as cached only with a bound cache service and a non-empty path that
        // resolves, through the service, to an existing file.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Both indicators follow the stored modes, not the playlist's fields.
     */
    private void setModeIndicatorsFromState()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE tints the button with the active color; SEQUENTIAL, and any other mode, resets
        // the shuffle icon and tints it inactive.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SHUFFLE:
                    color = activeColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the timer that alternates the current-time label's visibility.
     */
    private void startBlinkFromState()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Applies the mode to the player, the playlist and the indicator, stores it with a synchronous
     * commit so getRepeatMode reads it back at once, and shows the message as a toast when one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference comes first; the playlist, the player and OFF are used in that
        // order only when no preferences object is available.
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Falls back to OFF when nothing is stored; Enum.valueOf throws if the stored name is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode result = Playlist.RepeatMode.valueOf(mode);
            return result;
        }
        return null;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS
        // the plain icon active.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            Drawable repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            int color = inactiveColor;
            switch (repeatMode)
            {
                case OFF:
                    repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    break;

                case ONE_TRACK:
                    repeat = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }
            repeatButton.setImageDrawable(repeat);
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this playlist, then the player's list only when its order differs from this one.
     * When both fields hold the same object, hasSameOrder is true after the first shuffle, so it
     * is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Committed synchronously so getShuffleMode sees the new mode immediately.
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order of sources as getRepeatMode, ending in SEQUENTIAL.
        Playlist.ShuffleMode result = readSavedShuffleMode();
        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // SEQUENTIAL is the default name; an unknown stored name makes Enum.valueOf throw.
            String mode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode result = Playlist.ShuffleMode.valueOf(mode);
            return result;
        }
        return null;
    }

    /**
     * Moves the playlist's current index, then looks the item up through the adapter. Only when an
     * item and a player exist does it hand the playlist to the player and send a play intent with
     * the index; it binds when not yet bound, otherwise refreshes the controls.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(itemIndex) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);
            // Cleared so the next title update looks the view up again.
            titleView = null;

            if (!serviceBound)
            {
                bindPending = true;
                // The play intent doubles as the bind intent, so binding carries the same action
                // and track index.
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    /**
     * Looks up the total-time label on first use and does nothing while the layout lacks it.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Same lazy lookup for the current-time label, which the blink timer also uses.
     */
    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Pause is shown only when playing and the player holds this playlist; otherwise play is
     * shown. Exactly one of the two buttons ends up visible.
     */
    private void updatePlayPause(boolean isPlaying)
    {
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v)
    {
        // Buttons without a handled id fall through and do nothing.
        if (v != null)
        {
            int viewId = v.getId();
            switch (viewId)
            {
                case R.id.pause:
                    if (audioService != null)
                    {
                        // Pausing goes through a service intent rather than a direct call.
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case R.id.play:
                    if (audioService != null)
                    {
                        // The player first gets this playlist, then a play intent for its current
                        // index; with no playlist the index is 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getEventName();
                        getString(R.string.Audio111297_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio111297");
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // With the player on this playlist it skips back; otherwise only the local
                // selection moves and the list redraws, and with no playlist a toast explains.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        // Update RecyclerView on screen.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // Same three cases as prev, advancing with the MANUAL reason when the player is
                // not on this playlist.
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Update RecyclerView on screen.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggle shuffle.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                case R.id.indicator_repeat:
                    // Cycle repeat through OFF, ONE_TRACK, ALL_TRACKS, OFF, ...
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;

            }
        }
    }

    /**
     * A null uri counts as already failed, so it is never fetched.
     */
    private boolean isNotLastBad(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Finishes a stream info fetch: clears the pending task and item, then on the main looper
     * closes the progress dialog, fills the fields and shows dialog 2. A song title "B" for item
     * "A" gives "A", two line separators, then "B"; an empty song title leaves just "A".
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post((new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast;
                    // Compared by reference with the empty sentinel, which callers pass when no
                    // metadata exists.
                    if (metadata != null && metadata != TrackMetadata2.empty())
                    {
                        String linebreak = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0 ? item.title + linebreak + linebreak + metadata.getSongTitle() : item.title);
                        String onlineStatus = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // Five status lines joined with the line separator: online state, current
                        // listeners, peak, maximum and bitrate.
                        shoutcast = onlineStatus + linebreak + currentListeners + linebreak + peakListeners + linebreak + maxListeners + linebreak + bitrate;

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether the item's uri is outside the last failed one.
                    boolean valid = isNotLastBad(item.uri);
                    Analytics.logEvent("Audio", "Show Track Info", (valid ? "Valid 7.html" : "Invalid 7.html"));
                }
            }));
        }
    }

    /**
     * Context items carry the track index as the item id and the action as the group id. Id -1
     * goes to the base class, each handled group returns true, and unknown groups also fall to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            case -1:
                return super.onContextItemSelected(item);

            default:
                int groupId = item.getGroupId();
                switch (groupId)
                {
                    // Sound groups enter the permission chain: straight to the storage step when
                    // settings are writable, otherwise through the write-settings request first.
                    case RINGTONE:
                        if (ringtoneEnabled)
                        {
                            if (canWriteSettings())
                                setSoundWithPermission(RINGTONE, itemId);
                            else
                                requestWriteSettings(RINGTONE, itemId);
                        }
                        break;

                    case NOTIFICATION_SOUND:
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                                setSoundWithPermission(NOTIFICATION_SOUND, itemId);
                            else
                                requestWriteSettings(NOTIFICATION_SOUND, itemId);
                        }
                        break;

                    case ALARM_SOUND:
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                                setSoundWithPermission(ALARM_SOUND, itemId);
                            else
                                requestWriteSettings(ALARM_SOUND, itemId);
                        }
                        break;

                    // Stores the item and shows dialog 3, whose preparation starts the actual
                    // fetch.
                    case 6:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;

                    // Shares describeItem's text, or a generic "listening to" line when the item
                    // gives none.
                    case 4:
                        if (shareEnabled)
                        {
                            Intent shareIntent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null)
                                {
                                    String text = describeItem(audioItem);
                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTitleRes));

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (shareIntent != null)
                                startActivity(shareIntent);
                        }
                        break;

                    case 11:
                        // Download the track, then play it.
                        if (playlist != null)
                        {
                            // Only remote tracks that are not live streams can be downloaded.
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // Separate request codes keep the play and load PendingIntents
                                // distinct, so neither replaces the other.
                                int requestCode = RequestCodes.next();
                                Playlist playlistCopy = playlist;
                                String trackTitle = audioItem.title;
                                Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                                // The play intent carries the playlist id, manager prefix, title
                                // and a load intent, so the player can rebuild this playlist when
                                // it fires after the download.
                                if (playlistCopy != null)
                                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlistCopy.id);
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio111297_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                    playIntent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
                                Intent loadIntent = Audio111297_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent onEndDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (onEndDownloadIntent != null)
                                {
                                    // A bound cache service starts the download directly;
                                    // otherwise the same request goes out as a DOWNLOAD intent
                                    // with autoplay set.
                                    if (cacheService != null)
                                        cacheService.startDownload(audioItem.uri, false, true, onEndDownloadIntent);
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", onEndDownloadIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getString(R.string.Audio111297_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio111297");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // Download the track without playing it.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // Without a bound cache service the request goes out as a DOWNLOAD
                                // intent with autoplay off.
                                if (cacheService == null)
                                {
                                    Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    cacheService.downloadFile(audioItem.uri, false);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Stop download.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Both groups play the track and log a "Play" event.
                    case 14:
                    case 15:
                        playTrack(itemId);

                        getEventName();
                        getString(R.string.Audio111297_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio111297");
                        break;

                    case 16:
                        // Pauses only when the chosen track is the current one of the player's
                        // list.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;

                    case 17:
                        // Stops only under the same condition as pausing.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    case 18:
                        // Reset the track to its beginning.
                        boolean needRefresh = false;
                        // For the player's current track it seeks to zero and resets its cached
                        // progress; for any other track only the cached progress is reset. The
                        // list redraws if anything changed.
                        if (audioService != null && playlist != null)
                        {
                            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrent = sameList && playlist.isCurrentIndex(itemId);
                            if (isCurrent)
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                needRefresh = true;
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                needRefresh = true;
                            }
                            if (needRefresh)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // Deletes the cached file directly through a bound cache service,
                                // otherwise through a DELETE intent.
                                if (cacheService == null)
                                {
                                    Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                                else
                                {
                                    cacheService.deleteFile(audioItem.uri);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }

                break;
		}
		// Every handled group ends here, reporting the item as consumed.
		return(true);
	}

    /**
     * For example, title "A", artist "B", year "2000" give "A (B, 2000)". Album "C" with year
     * "2000" and no artist gives "A (C, 2000)". A title alone stays "A", and shareable items add a
     * space and the uri. A non-empty result is wrapped in the listening_to string, else "".
     */
    private String describeItem(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details += year;
                    }
                    else
                    {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                // Items whose url is visible get a space and their uri appended, e.g. "A (B, 2000)
                // " followed by the uri.
                text = audioItem.isUrlVisible() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                text = audioItem.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Builds the playlist synchronously from the four track arrays with the stored modes, without
     * the playlist manager, and shows it.
     */
    private void loadStaticPlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander = expander.withResources(this, R.array.Audio111297_track_files, R.array.Audio111297_track_titles, R.array.Audio111297_track_descriptions, R.array.Audio111297_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, unregisters the three receivers, drops cached views and
     * stops the refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio111297_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even when only a bind was requested, since the connection was already passed to
        // bindService.
        if (serviceBound || bindPending)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch, stops the blink timer and drops the player reference before
     * the base class is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reuses one toast so a rapid series of mode changes replaces the text instead of queuing many
     * toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void restoreListPosition()
    {
        // The activity's own preferences hold the list position; a missing entry scrolls to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Get the top item in list.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share entry is pinned to the action bar or removed; the refresh entry is kept only when
     * needRefreshAction is set, and a deferred refresh animation starts here once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle entries leave processed false, so the base class also receives them; repeat
        // entries count as handled only when a playlist exists.
        boolean processed = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            case R.id.refresh:
                // Saves the list position before re-expanding, then logs the refresh twice, with
                // and without a label.
                saveListPosition();
                expandPlaylist();   // Also sets animations.
                // Log refresh event.
                getEventName();
                getString(R.string.Audio111297_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio111297");
                Analytics.logEvent("Audio", "Refresh", null);
                processed = true;
                break;

            case R.id.share:
                // Prefers the player's now-playing text unless it is the no_track placeholder,
                // adds the uri when the current item allows it, falls back to describeItem on the
                // playlist's current item, and finally to the generic title line.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultTitleRes));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                processed = true;
                break;
        }
        return(processed || super.onOptionsItemSelected(item));
	}

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Offer choice of 2 shuffle modes:  Off (sequential), and On.
                int id = R.id.shuffle_mode_on;
                switch (shuffleMode)
                {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem item = shuffleSubmenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Dialog 2 inflates the track info view and clears showingTrackInfo on OK or cancel; dialog 3
     * is an indeterminate progress dialog whose cancel stops the fetch. Managed dialogs are
     * created once and prepared each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a fetch is running; it also drops the pending
                        // item and removes the dialog so it is rebuilt next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Fills dialog 2 from the track info fields; each section's heading, separator and
                // text are shown together when its text is non-empty and hidden together
                // otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title string instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        textView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }


                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after layout, restoring the saved
                                // offset; other fills set it back to 0.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Preparing dialog 3 starts the fetch: non-live assets and remote files read their
                // tags through a task, live streams fetch status metadata unless that uri failed
                // before, and a missing item closes the dialog with a toast.
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    if (!item.type.isLiveStream())
                    {
                        // Get info directly from source.
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
                                {
                                    // The item is cleared before posting, so a save during the
                                    // wait no longer treats the fetch as pending.
                                    trackInfoItem = null;
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            // A null title means no tags were read: the item's own
                                            // title is used and album, year and artist are
                                            // blanked.
                                            if (title != null)
                                            {
                                                trackInfoAlbum = album;
                                                trackInfoTitle = title;
                                                trackInfoYear = year;
                                            }
                                            else
                                            {
                                                trackInfoAlbum = "";
                                                trackInfoTitle = item.title;
                                                trackInfoYear = "";
                                            }
                                            trackInfoArtist = (title != null ? artist : "");
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            };

                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String url = item.uri;
                                String path = (playlist != null ? playlist.folder : null);
                                // A non-empty playlist folder is prefixed, e.g. folder "audio" and
                                // uri "a.mp3" open "audio/a.mp3".
                                if (path != null && !"".equals(path))
                                    url = path + "/" + url;

                                AssetFileDescriptor assetDescriptor = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{ assetDescriptor });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, dialog 2 still appears with the
                                // item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            trackInfoAlbum = "";
                                            trackInfoTitle = item.title;
                                            trackInfoYear = "";
                                            trackInfoArtist = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                        else    // Remote
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                        // Returns so the live-stream path below runs only for live streams.
                        return;
                    }
                    // Get info from the stream's status page unless it failed before.
                    if (isNotLastBad(item.uri))
                    {
                        trackInfoItem = item;
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener()
                            {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 metadata)
                                {
                                    // A null result marks this uri as failed, so later requests go
                                    // straight to showTrackInfo with empty metadata.
                                    if (metadata == null)
                                    {
                                        lastBadHtml = item.uri;
                                        metadata = TrackMetadata2.empty();
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else
                    {
                        // A uri that failed before is not fetched again; the dialog shows the
                        // item's own info.
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                                String message = getString(R.string.unable_to_show_metadata);
                                Toast toast = Toast.makeText(Audio111297.this, message, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Entries use the action as group and the track index as item id, which
        // onContextItemSelected decodes; the track info entry needs an item, and the ringtone
        // entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is retaining state through a configuration change; onPause
		// clears the flag.
		retaining = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Every read in this task goes through this reference, so it has to refer to the owning
         * activity before the task runs.
         */
        Audio111297 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null)
            {
                // keepDownloads decides whether downloaded entries may stay marked; streamQueued
                // lets queued entries start downloading.
                boolean keepDownloads = CachePreferences.isCacheEnabled();
                boolean streamQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another playlist, the empty item matches nothing, so
                    // no track counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded mark survives only when caching is on and the file
                                // really exists; otherwise it is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote tracks that are not live
                                // streams start downloading.
                                if (streamQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isRemote() && !trackItem.type.isLiveStream())
                                        activity.cacheService.downloadFile(trackItem.uri, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; in any other state it is
                            // skipped without counting a change.
                            if (samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            if (activity.cacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed and the list
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
