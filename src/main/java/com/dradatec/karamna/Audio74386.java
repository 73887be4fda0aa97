/*
 * Runs a screen that lists an audio playlist above play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. In onStart it binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes each of
 * these. The playlist is loaded, expanded or saved by the Audio74386_PlaylistManager service: the
 * Playlist object goes through that class's static loaded-playlist slot, and each result comes
 * back as a broadcast to PlaylistManagerReceiver. Playback changes come back through
 * AudioServiceReceiver, but only while the service holds this screen's playlist. Context-menu
 * actions pick a track by its position, which lets a track become a ringtone, notification or
 * alarm sound after a two-step permission flow. Other actions download or clear cached copies, or
 * open a track-info dialog that a background task fills in.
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu callback, so PlaylistAdapter hands every row position back to this class. Fields
 * are written both from lifecycle callbacks and from the broadcast receivers and service
 * connections defined inside it.
 */
@SuppressWarnings("ConstantConditions")
public class Audio74386 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener
{
    /**
     * The values 1 to 3 play two roles: they are stored in pendingRequestCode, and they are the
     * request codes given to the runtime storage permission request. onRequestPermissionsResult
     * can therefore tell the sound type from the code alone. The value 50 marks only the return
     * from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE        = 1;
    private static final int REQUEST_SET_NOTIFICATION    = 2;
    private static final int REQUEST_SET_ALARM           = 3;
    private static final int REQUEST_CHANGE_SETTINGS     = 50;

    /**
     * Ids for the managed dialogs. DIALOG_PROGRESS shows while track info is fetched, and the
     * fetch is started from onPrepareDialog. When data arrives the progress dialog is removed and
     * DIALOG_TRACK_INFO is shown with the fields below.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS   = 3;

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The same file name goes to save, load and expand requests, and into the nested load intent
     * built by createPlayIntent. Everything that reads or writes the playlist therefore points at
     * one file.
     */
    private static final String PLAYLIST_DATA_FILE = "Audio74386_playlist.json";

    /**
     * The dialog state and its content are kept in fields, saved in onSaveInstanceState and read
     * back in onCreate. An open track-info dialog can then be rebuilt after recreation with the
     * same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS), read in
     * onPrepareDialog and cleared when the fetch ends or is cancelled. When it is non-null in a
     * restored bundle, onCreate loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    View trackInfoView;
    /**
     * Holds the uri of the last live-stream item whose metadata fetch gave null. A later request
     * for the same uri skips the fetch and shows empty metadata at once.
     */
    volatile String lastBadHtml;

    /**
     * Passed to ResourceHelper.getTitle when no share text could be built from a track.
     */
    int fallbackTitleRes = -1;

    /**
     * Together these name the sound action and the track that wait on a permission; -1 means none.
     * Every path that ends the request, whether granted, denied, cancelled or finished, resets
     * both to -1.
     */
    private int pendingRequestCode = -1, pendingItemIndex = -1;
    /**
     * Set when the refresh progress is requested before the options menu exists.
     * onCreateOptionsMenu then starts the progress once refreshItem is available. It is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Set in onCreate from the track type and file resources. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Starts as the activity's own list. onServiceConnected can replace it with the service's
     * instance when both describe the same playlist, so index and state are shared. A manager
     * broadcast can also replace it with a newly loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * autoPlayIndex comes from the "AutoPlayTrack" extra of a fresh launch, and -1 means no
     * request. It is used once, by refreshPlaylistView or by onServiceConnected, whichever first
     * runs with both a playlist and a bound service. pendingPlay asks those same two places to
     * start track 0.
     */
    private boolean pendingPlay;
    private int autoPlayIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistLoader cacheObserver;
    private CacheSyncTask cacheTask;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * These starting colours are replaced in applyColorTheme when the toolbar theme attribute
     * resolves. primaryColor tints the controls and active mode icons, and secondaryColor tints
     * inactive mode icons.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. serviceBinding is
     * set as soon as bindService is called, so onStart does not bind twice. onStop also unbinds a
     * connection that has been requested but has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected,
     * so a disabled action can't run even from a stale menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareOnActionBar = false;
    /**
     * Toggled by blinker on each tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;

    private String statusText;

    /**
     * Static, so all instances of this activity share them. adsConfig answers isAdAllowed.
     */
    private static boolean initialized = true;
    private static AndromoActivity.AdPolicy adsConfig = new AndromoActivity.AdPolicy();

    private int controlsColor;

    /**
     * Created when the activity is constructed, so runnables posted from task listeners run on
     * that thread. They can then remove and show dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded in onCreate from the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Only the exact MEDIA_MOUNTED state counts. A read-only mount returns a different state
     * string and yields false, so setMediaAsSound refuses in that case.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu has not been
     * created yet, it only records the request, and onCreateOptionsMenu calls this again after it
     * captures refreshItem.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the pending flag even when there is no menu item, so a later onCreateOptionsMenu does
     * not start progress that is no longer wanted.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control strip from the service. The seek bar is looked up again on each call
     * because onStop sets seekBar to null. The controls come alive only when the bound service
     * holds this playlist; otherwise everything resets to "0:00", the no-track title and the play
     * button.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                // Without a track the seek bar is enabled but stays at 0, and the times and title
                // are left as they were.
                boolean hasPos = audioService.hasTrack();
                if (hasPos)
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is missing or still shows the no-track
                    // text. Status text such as an error set through setTrackTitle is therefore
                    // not overwritten on every refresh.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int pos = audioService.getCurrentPosition();
                    String timeStr;
                    // A position of -1 means the service can't report one. The bar goes to 0 and
                    // the label shows "0:00"; the same rule applies to the total below.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        timeStr = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    int total = audioService.getDuration();
                    if (total != -1)
                        timeStr = TimeFormatter.format(total);
                    else
                        timeStr = "0:00";
                    setTotalTimeText(timeStr);

                    // Starts the one-second progress tick, which keeps posting itself while the
                    // service reports playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // The listener is set again on each refresh. Only user drags act on it: they seek
                // the service when it holds this playlist, and the time label follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                            {
                                if (fromUser && (audioService != null))
                                {
                                    if (isCurrentPlaylistPlaying())
                                        audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekbar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekbar)
                            {
                            }
                        }
                                                         );

                boolean isPlaying = audioService.isPlaying();
                setPlayPauseVisible(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                // In this branch no track of this list is active, so the rows are redrawn to match
                // the reset controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager service to write the playlist to PLAYLIST_DATA_FILE. The Playlist object
     * goes through the static setLoadedPlaylist, not inside the intent, and it is set before
     * startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.dradatec.karamna.Audio74386.PlaylistManager.action.SAVE", null, this,
                Audio74386_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
        Audio74386_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of the two buttons. Pause shows only when the caller says playing and the
     * service holds this playlist. Example: the service is playing another screen's list, so
     * playing=true still shows the play button here.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the control strip. Play and pause go to the service as intents built from its action
     * getters, so the service class decides the action strings. Previous and next go to the
     * service only when it holds this playlist, and otherwise they move the local index.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            Intent intent;
            switch (v.getId())
            {
                case R.id.play:
                    // Play needs a bound service; before the connection arrives a tap does
                    // nothing. The service first receives this playlist and a zero start position,
                    // then a play intent for the playlist's current index, or 0 when there is no
                    // playlist.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getString(R.string.Audio74386_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio74386");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service is on another list, the local index moves back and the rows
                    // are redrawn to show the new current track, but nothing starts playing.
                    if (isCurrentPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                    {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // MANUAL is passed as the reason for advancing, as opposed to reaching the
                        // end of a track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;

                // Toggles between the two shuffle modes. A toast names the new state, and
                // setShuffleMode stores it.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its own toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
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
     * Despite the name, this is true whenever the bound service holds the same playlist, in any
     * playback state, paused or stopped included. Most UI updates and all AudioServiceReceiver
     * handling are gated on it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view can't be found. Later checks against the no-track
     * text, and the saved instance state, then still see the latest title.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Negative positions are ignored, for example when a row is no longer bound to an adapter
     * position.
     */
    @Override
    public final void onTrackClicked(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getString(R.string.Audio74386_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio74386");
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts only. Title T, album A and
     * year Y give "T (A, Y)"; title T with only artist R gives "T (R)". URL items get a space and
     * the URI appended. Without a title the URI alone is used, or an empty string. A non-empty
     * result is wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                String trackTitle = itemTitle;
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasArtist)
                        {
                            trackTitle += ", " + artist;
                            if (hasYear)
                                trackTitle += ", " + year;
                        }
                        else if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasYear)
                        trackTitle += year;
                    trackTitle += ")";
                }
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }

                text = trackTitle;
            }
            else
            {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0))
                    text = item.uri;
            }
        }

        // An empty result stays "" instead of being wrapped. The share code tests for length 0 to
        // choose the fallback title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Reads the class list from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getAnalyticsCategory()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio74386_activity_title);
    }

    @Override
    protected final boolean isAdAllowed()
    {
        // Asks the shared static ad policy, with the fixed key "none".
        return adsConfig.isAllowed(this, "none");
    }

    @Override
    protected final boolean isDrawerEnabled()
    {
        return false;
    }

    @Override
    public final void loadContentAd()
    {
        super.loadContentAd();
        // The banner goes into contentAdLayout; onCreate places it the same way.
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void initContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // restore checked state of shuffle and repeat options based on the current modes
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode the switch does not list, leaves the "off" entry checked.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item only when shareOnActionBar is set, and then shows it always with its
     * icon. Keeps the refresh item only when the playlist can be expanded. The menu ends with
     * super.createOptionsMenu, not the usual onCreateOptionsMenu.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnActionBar)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            // refreshItem must be captured before the replay below. startRefreshProgress checks it
            // for null and would otherwise only set the flag again.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Returns true for the items it handles and sends the rest to super. The shuffle entries leave
     * handled false, so super is also called for them after the mode changes. The repeat entries
     * count as handled only when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This entry shows the "no current track" toast each time, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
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
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so that restoreListPosition can return to it
                // when the expanded list arrives. Two events are logged, one labelled with this
                // screen and one without a label.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio74386_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio74386");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // Builds the share text in order of priority. First comes the service's now-playing
            // text, wrapped in listening_to unless it equals the no-track text; a remote current
            // item then adds a space and its uri. Next comes this playlist's current item through
            // getNowPlayingText, and last the fallback title. Example: service text "S" with a
            // remote item whose uri is U gives listening_to("S") + " " + U.
            case R.id.share:
            {
                String message = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    message = getNowPlayingText(playlist.getCurrentItem());

                if (message.length() == 0)
                    message = getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackTitleRes));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            default:
                break;
        }

        boolean result = handled;

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    /**
     * The menu item id is the track position and the group id picks the action, matching how
     * onCreateTrackContextMenu adds entries. Known groups return true even when their guard stops
     * them, and unknown groups or a -1 id fall back to super.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        if (position != -1)
        {
            int groupId = menuItem.getGroupId();
            switch (groupId)
            {
                case 1:
                    // Setting a sound takes two permission steps. If the app may not yet change
                    // system settings, the user is first asked for that, and onActivityResult
                    // resumes here. Otherwise the storage permission step in requestWriteAndSet
                    // follows.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestWriteAndSet(REQUEST_SET_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestWriteAndSet(REQUEST_SET_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestWriteAndSet(REQUEST_SET_ALARM, position);
                        else
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                    break;
                case 4:
                    // Shares one chosen track. It uses getNowPlayingText, so remote items include
                    // their uri, and falls back to the generic title when the item yields no text.
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(position);
                            if (item != null)
                            {
                                String message = getNowPlayingText(item);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ResourceHelper.getTitle(this, fallbackTitleRes));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            // Only records the item and shows the progress dialog; onPrepareDialog
                            // starts the matching fetch.
                            trackInfoItem = item;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Downloads a track and plays it when done. Live streams and items that can't be
                // downloaded are ignored without a message. The play PendingIntent goes straight
                // to the cache service when it is bound, otherwise inside a DOWNLOAD intent that
                // starts that service.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // PendingIntent identity ignores extras. A request code reused with
                            // flags 0 would return an earlier PendingIntent with the earlier
                            // track's index, so a fresh code keeps each track's extras.
                            int requestCode = RequestCodes.next();

                            PendingIntent
                                    playPendingIntent =
                                    createPlayIntent(this, playlist, item.title, position, 0, Audio74386_PlaylistManager.getActionPrefix(),
                                            requestCode);
                            if (playPendingIntent != null)
                            {
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
                                else
                                {
                                    Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio74386_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio74386");
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only. It goes through the bound cache service when available, otherwise
                // through a DOWNLOAD intent with AUTOPLAY set to false.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            Intent intent;
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(item.uri, false);
                            else
                            {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only through the bound cache service; there is no intent
                    // fallback.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                // Both groups start the chosen track in the same way as a row tap.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getString(R.string.Audio74386_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio74386");
                    break;
                case 16:
                    if ((audioService != null) && (playlist != null))
                    {
                        // Acts only when the chosen row is the service's current track in this
                        // same playlist. Pausing any other row does nothing.
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            // Autoplay is turned off and the start position reset before the pause
                            // is sent.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playing)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Resets the track's resume point to 0. The current track is also seeked to 0
                    // in the service. The stored cache progress is cleared either way when the
                    // cache service is bound, and the rows are redrawn only if something changed.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if (playing)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound cache service, or through a DELETE
                    // intent that starts it.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);
                        if (item != null)
                        {
                            Intent intent;
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(item.uri);
                            else
                            {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
            return super.onContextItemSelected(menuItem);

        return true;
    }

    /**
     * Builds the PendingIntent that later tells AudioService to play trackIndex. It carries the
     * player type, the playlist id when there is a playlist, the manager prefix and a non-empty
     * title. It also nests a second PendingIntent that loads PLAYLIST_DATA_FILE. Both are created
     * with getService and flags 0.
     */
    private static PendingIntent createPlayIntent(Context context, Playlist playlist, String fileName, int trackIndex,
                                                  int playerType, String playlistManagerPrefix, int requestCode)
    {
        PendingIntent playPendingIntent;

        Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", playerType);
        if (playlist != null)
            intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
        if ((fileName != null) && !fileName.isEmpty())
            intent.putExtra("com.dradatec.karamna.extra.TITLE", fileName);

        // Lets the AudioService load the playlist if it has to.
        Intent loadPlaylistIntent = Audio74386_PlaylistManager.createLoadIntent(context, PLAYLIST_DATA_FILE);
        // The nested load intent takes its own fresh request code, so it does not collide with the
        // outer play PendingIntent.
        PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0);
        intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

        playPendingIntent = PendingIntent.getService(context, requestCode, intent, 0);

        return playPendingIntent;
    }

    /**
     * Step one of the sound flow. It stores the pending action, then asks for confirmation. OK
     * opens the system screen that manages this app's write-settings permission, and its result
     * comes back as REQUEST_CHANGE_SETTINGS. Any other button, or a cancel, drops the pending
     * action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" data uri makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                    }
                    break;
                    // Listed before BUTTON_NEGATIVE but with the same effect: every button except
                    // OK clears the pending action. showConfirmDialog gives both buttons this one
                    // listener.
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The same listener serves both buttons, so the callers tell them apart with the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                               DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Step two: WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is used. If it is
     * missing, a rationale dialog may come first; the system request then answers in
     * onRequestPermissionsResult with the REQUEST_SET_* code as its request code. If it is already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void requestWriteAndSet(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode because this listener runs
                                // later; when the dialog opened it equalled requestCode.
                                ActivityCompat.requestPermissions(Audio74386.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setMediaAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setMediaAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setMediaAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Only the first result is checked, since each request asks for one permission. The track
     * comes from pendingItemIndex, and the pending values are cleared after any request code,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setMediaAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and then
     * save it. The static slot is first seeded with an empty list that carries the id, the source,
     * the current modes and this class name. The result comes back as PLAYLIST_EXPANDED, or as
     * ERROR with status ERROR_EXPANDING; both stop the progress that starts here.
     */
    private void expandPlaylist()
    {
        Intent
                intent =
                new Intent("com.dradatec.karamna.Audio74386.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                        Audio74386_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // This is the same id that onCreate gives the list it builds directly from resources.
        expander.id = "Audio74386/playlist_44";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio74386_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74386_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74386_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74386_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74386_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Each run copies the service position to the bar and label, then posts itself again after
     * 1000 ms while the service reports playing. The chain stops when the service or the seek bar
     * is null; onStop sets the bar to null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Checks in order: storage mounted, playlist present, index valid, item present, not a live
     * stream, and phone service for the ringtone type. Each failed check shows its own toast. On
     * success the item, the playlist folder and the type go to SetRingtoneService, and the outcome
     * comes back through SetRingtoneReceiver. Example: on a device without telephony,
     * TYPE_RINGTONE gets the Wi-Fi toast while TYPE_NOTIFICATION goes ahead.
     */
    private void setMediaAsSound(int index, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (hasPhoneService() || (soundType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other value throws
     * IllegalArgumentException; the callers pass only these three.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        String name = null;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Adds entries in the group ids that onContextItemSelected switches on, with the track
     * position as the item id. Track info is offered only when the item exists. The ringtone entry
     * also needs phone service. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The view is looked up once and then kept, so the per-second tick does not search the layout
     * again.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * The playlist index is set first even without a service, so the row highlight follows the
     * tap. The item is read from the adapter. Playback starts only when both the item and the
     * service exist: the service gets the playlist, start position 0 and autoplay off, then a play
     * intent for this position.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = ((PlaylistAdapter)adapter).getItem(position);
        else
            item = null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Binds with the same play intent when not bound yet, and onServiceConnected then
            // refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Receives the manager's results for this screen's playlist. For a loaded or expanded list,
     * the current repeat and shuffle modes are carried onto the new object. The service's track is
     * then merged in, and the list view and mode icons are refreshed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old playlist. It is true when the service has no playlist or holds
                // the same one.
                boolean savedPlaying =
                        (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio74386_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded list is written back at once through savePlaylist; the expanded
                    // case relies on SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (savedPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        // A paused service makes the time label start blinking again after the
                        // reload.
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            }
            else if ("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean
                        savedPlaying =
                        (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio74386_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    if (savedPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the refresh progress even when no playlist came back.
                stopRefreshProgress();
            }
            else if ("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String stateStr = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (stateStr != null)
                {
                    // The status arrives as an enum name and only ERROR_EXPANDING is acted on;
                    // other errors leave the progress as it is.
                    PlaylistStatus s = PlaylistStatus.valueOf(stateStr);
                    switch (s)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track over to the new playlist and hands it to the service.
    private void mergeWithServicePlaylist(Playlist newPlaylist)
    {
        // Without a service or a new list nothing happens. When the service holds a playlist that
        // is a different one, the service keeps it and the new list is not handed over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                // Playlist.clearCache is called before the playlists are compared.
                Playlist.clearCache();
                // Both callers set playlist = newPlaylist first, so this checks whether the
                // service's list already equals the new one. If it does, the index is left alone
                // and only the playback state is copied.
                if (!current.isEqualTo(playlist))
                {
                    if (!current.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is used only if, in the new list, it points at the item
                    // the service is actually on. Otherwise that item is looked up in the new list, first as
                    // an item and then by URI, because positions in the old list need not hold in
                    // the new one.
                    int index = current.getCurrentIndex();
                    // Example: the service is on item X at index 3, and in the new list X sits at
                    // 5. Index 3 holds another track, indexOf(X) returns 5, and the new list's
                    // current index becomes 5.
                    if ((index == -1) || !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOf(item.uri);
                        }
                        else
                            index = -1;
                    }
                    // When the service's item can't be found, the index stays -1 and the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the rows can show the playing or
                // paused state of the current track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service now holds the new list, including the case where it had no playlist
            // before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter the first time, with this activity as context and as both listeners;
     * later calls only swap the playlist into it. It then restores the saved scroll position and
     * applies any pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio74386));
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // The requested track starts only if the service is stopped, or paused on a different
            // playlist. The request is dropped in any case, so it never applies twice.
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            }
            else if (pendingPlay)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;

            pendingPlay = false;
        }
    }

    /**
     * Reads the modes through the getters, so stored preferences win over the playlist's own
     * fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives AudioService broadcasts. Each one is ignored unless the service holds this
     * playlist, so another screen's playback can't change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name and valueOf turns it back into the constant.
                AudioService.PlaybackState
                        state =
                        AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                    case Playing:
                        // Playing runs the full refresh, which also restarts the one-second tick,
                        // then stops the blink.
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    case Stopped:
                        // The seek bar is fetched again because onStop sets it to null and no
                        // refresh may have run since.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // A real title is cleared to "" on stop, but the no-track text is kept.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only when the seek bar has already been found.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. While the service is stopped, a title that
                // is not the no-track text is blanked instead, to match the Stopped case.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dradatec.karamna.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                // An error message from the service replaces the title.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Reconnects the UI to the service. The service comes from the reference held by the
     * ServiceBinder. The service's and the activity's playlists are reconciled, and then a pending
     * autoplay or play-from-start request runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if (blinkTask != null)
                    blinkTask.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist pl = audioService.getPlaylist();
                // Computed before this activity's playlist is handed to the service, so it
                // reflects the service's state from before the connection.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(pl));
                // A service with no playlist, or an empty one, receives this activity's list with
                // autoplay off.
                if ((pl == null) || (pl.size() == 0))
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                }
                else
                {
                    // Adopt the service's playlist when it is the same playlist.
                    boolean samePlaylist =
                            playlist.isSamePlaylist(pl);
                    if (samePlaylist)
                    {
                        // The service's instance replaces the activity's, so both work on one
                        // object with one current index and state.
                        playlist = pl;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            ((PlaylistAdapter)adapter).setPlaylist(pl);
                    }
                }

                // As in refreshPlaylistView, a requested track starts only when the service is
                // stopped, or paused on a different playlist.
                if (autoPlayIndex >= 0)
                {
                    if (autoPlayAllowed)
                        playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlay = false;
                }
                else if (pendingPlay)
                {
                    // Here pendingPlay starts track 0 without the stopped or paused check that
                    // refreshPlaylistView applies.
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Gets the cache service the same way, through the ServiceBinder reference.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            // Points the cache service at "audio_cache.dat", then asks it to merge and delete
            // "Audio74386_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio74386_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Drops the observer together with the connection.
            cacheObserver = null;
        }
    };

    /**
     * Reads the list index from this activity's private preferences and scrolls there; the default
     * is row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1). It also stores
     * the playlist's playback state name and current index. commit writes synchronously, so the
     * value is on disk before the activity moves on.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1)
                firstItemIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItemIndex);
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
     * A preferences file with a fixed name, separate from the per-activity file that
     * getPreferences uses. The repeat and shuffle modes are kept here.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service, to this playlist and to the icon, then stores its name
     * under "REPEAT_MODE". A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing new toasts.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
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

    /**
     * OFF, and any other mode, shows the plain repeat icon in the secondary colour. ONE_TRACK
     * shows the repeat-one icon in primary. ALL_TRACKS shows the plain icon in primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(tint);
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the secondary colour. SHUFFLE only recolours the
     * current drawable to primary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * getString returns the default for a missing key, so this is null only when no preferences
     * object is returned. In that case getShuffleMode falls back to the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * Same as above with "REPEAT_MODE" and OFF as the default.
     */
    private Playlist.RepeatMode getStoredRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * Order of sources: stored preference, then this playlist, then the service, then OFF. Because
     * of the default, the stored value wins whenever preferences exist.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling them when the mode
     * is SHUFFLE. The service's list is not shuffled again when it already has the same order as
     * this one, which keeps the two in step. The mode is then stored under "PLAYLIST_MODE" and a
     * toast may show.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
        {
            Playlist p = audioService.getPlaylist();
            if (p != null)
            {
                p.shuffleMode = mode;
                if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                        ((playlist == null) || !p.hasSameOrder(playlist)))
                    p.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Before Android M no runtime check exists for writing system settings, so this is true there.
     */
    private boolean canWriteSettings()
    {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            granted = Settings.System.canWrite(this);
        return granted;
    }

    /**
     * A missing telephony manager counts as having phone service. Only PHONE_TYPE_NONE blocks the
     * ringtone options.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override protected void onUserLeaveHint()
    {
        // Intentionally does not call super.
    }

    /**
     * Back from the write-settings screen: if permission is now given and an action is pending,
     * step two continues. Otherwise the pending action is dropped. super is called for every
     * request code.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CHANGE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
                        requestWriteAndSet(pendingRequestCode, pendingItemIndex);
                }
                else
                {
                    pendingRequestCode = (-1);
                    pendingItemIndex = (-1);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onPause()
    {
        super.onPause();
        // The scroll position and current track are stored each time the screen leaves the
        // foreground.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Success needs no UI here. An error shows the service's message as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
            {
                Toast.makeText(Audio74386.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Each tick swaps the current-time view between visible and invisible; blinkTask calls it
     * repeatedly.
     */
    private Runnable blinker = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };
    private BlinkTimer blinkTask = new BlinkTimer(blinker);

    /**
     * Stops the timer and forces the time view visible, so a blink never leaves it hidden. Both
     * the timer and the view must exist for this to happen.
     */
    private void stopTitleBlink()
    {
        if ((blinkTask != null) && (currentTimeView != null))
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the controls, the list and the restored dialog state, then gets the playlist. If the
     * manager is not busy, an expandable list is loaded from file, otherwise one is built directly
     * from resources. If the manager is busy, its broadcast will deliver the list, and only the
     * flags and refresh progress are set. Finally come the volume stream, the banner, the rotation
     * and the colours.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio74386_activity_title);

        // Inflate the music controls into their stub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the music_controls layout root, which applyThemeColor later
            // finds.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn;
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows don't change the RecyclerView's own size, so it can skip relayout when the data
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so a rotation does not replay the track.
        if (bundle == null && intent != null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlay = false;
        if (!Audio74386_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio74386_track_types,
                            R.array.Audio74386_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is DAY_IN_MILLIS normally and 0 when a track-info dialog was showing
                // or its fetch was under way before recreation.
                long maxAge = (!showingTrackInfo && (trackInfoItem == null)) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio74386/playlist_44";
                expander = expander.withResources(this, R.array.Audio74386_track_files,
                        R.array.Audio74386_track_titles, R.array.Audio74386_track_descriptions, R.array.Audio74386_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // This list comes straight from the resource arrays without the manager service,
                // and refreshPlaylistView shows it at once.
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (bundle == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio74386_track_types,
                                R.array.Audio74386_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The progress is resumed if the manager is still expanding from an earlier instance.
            if (Audio74386_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyColorTheme(-1);
    }

    /**
     * A controls colour of -1 leaves the control strip background unchanged. The list colour goes
     * to applyColorTheme, where -1 means the colour is derived from the toolbar theme.
     */
    @Override
    protected final void applyThemeColor(int controlsColor, int listColor)
    {
        if (controlsColor != -1)
        {
            this.controlsColor = controlsColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.controlsColor);
        }

        applyColorTheme(listColor);
    }

    /**
     * Sets primaryColor from the given colour, or from the toolbar theme's primary text colour
     * when the colour is -1. secondaryColor comes from the theme's secondary text colour given
     * primary, or equals primary when no theme is found. Buttons, title and times get primary; the
     * shuffle and repeat icons get secondary until their own update routines recolour them by
     * mode.
     */
    private void applyColorTheme(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = color;
            }
        }
        else
            primaryColor = color;
        secondaryColor = primaryColor;

        int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            color = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
            secondaryColor = color;
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(primaryColor);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(primaryColor);
    }

    @Override public void onStart()
    {
        super.onStart();

        // The player type is read again at each start, since the preference may have changed while
        // the screen was away.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheServiceBound)
        {
            // The bound flag takes bindService's return value, so a failed bind is tried again at
            // the next start.
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The serviceBinding check stops a second bind while one is still connecting, such as a
        // bind started by playTrack.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and sets
        // it to null.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio74386.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls at once; the service may not be connected yet, and the connection
        // callback refreshes them again.
        updatePlaybackUi();
    }

    /**
     * Creates the two managed dialogs. The progress dialog is indeterminate. Cancelling it stops a
     * running task, clears the pending item and removes the dialog, so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                ProgressDialog
                        progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;

            case DIALOG_TRACK_INFO:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a later save does not
                                // restore the dialog.
                                showingTrackInfo = (false);
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = (false);
                    }
                }).create();
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For track info it shows or hides five sections (artist, album,
     * year, stream stats, description), each with a heading, a divider and a text view. For
     * progress it starts the fetch that matches the item type.
     */
    @Override protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // When showingTrackInfo is false the views are left as they were.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title falls back to the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog's layout, when
                                // the ScrollView knows its content height.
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
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_PROGRESS:
            {
                // Copied into a final local so the listeners keep the item after trackInfoItem is
                // cleared.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Example: an earlier fetch for uri U returned null, so lastBadHtml is U.
                        // A new request for U skips the fetch and shows TrackMetadata2.empty() at
                        // once.
                        if (isDifferentFromLastBad(item.uri))
                        {
                            HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener()
                            {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 trackData)
                                {
                                    // A null result marks this uri as bad for the next request,
                                    // and the dialog is still shown with the item title only.
                                    if (trackData == null)
                                        lastBadHtml = item.uri;
                                    showTrackInfo(item, trackData);
                                }
                            };

                            trackInfoItem = item;
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, TrackMetadata2.empty());
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
                            {
                                // The task and item are cleared before the UI work is posted to
                                // handler, where the progress dialog is swapped for the info
                                // dialog.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                            // When the fetched title is empty, the playlist item's
                                            // title is used; the description also comes from the
                                            // item.
                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                            Analytics.logEvent("Audio", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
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
                                String assetName, folder;
                                assetName = item.uri;
                                folder = (playlist != null) ? playlist.folder : null;
                                // Assets are read from the playlist folder when it has one.
                                // Example: folder "f" and uri "a.mp3" open the asset "f/a.mp3".
                                if ((folder != null) && !"".equals(folder))
                                    assetName = folder + "/" + assetName;
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(fd);
                            }
                            catch (IOException e)
                            {
                                // If the asset can't be opened, the progress dialog is removed and
                                // no info dialog is shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override public void run()
                                        {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // The removal is posted so it runs after the current showDialog call has
                    // finished.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override public void run()
                            {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * A null uri counts as not different, so it is treated like a known bad page.
     */
    private boolean isDifferentFromLastBad(String pageUrl)
    {
        return (pageUrl != null) && !pageUrl.equals(lastBadHtml);
    }

    /**
     * Clears the task and item at once, then posts the UI work. A null result, or the shared
     * TrackMetadata2.empty() instance (compared by identity), shows only the item title. Otherwise
     * the song title is added and stream statistics are built. Artist, album and year are blank
     * for live streams.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcast;
                    if ((trackData == null) || (trackData == TrackMetadata2.empty()))
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song. Title "T" and song "S" give "T", two lineSeparators, "S".
                        if (trackData.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackData.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines, separated by the platform line separator: online or offline
                        // (any non-zero online value counts as online), current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        shoutcast = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackData.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackData.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackData.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Analytics.logEvent("Audio", "Show Track Info", isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    @Override public void onStop()
    {
        super.onStop();
        // The expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio74386_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The blink starts again when the service reconnects while paused.
        stopTitleBlink();

        // The cache service reference is dropped along with the binding, so later menu actions
        // fall back to intents.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // A connection that was requested but not yet connected is also unbound, because
        // bindService has already registered it.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes the next start look the views up again, and the missing seek bar
        // ends the progress tick.
        trackTitleView = null;
        seekBar = null;

        // Stops any refresh progress; a new instance restarts it in onCreate if expansion is still
        // running.
        stopRefreshProgress();
    }

    @Override public void onDestroy()
    {
        // A running info task is cancelled, and the service reference is dropped here, not in
        // onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping a retained instance; onPause resets the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Brings the cache records in line with the files on disk and with the service's playback, in
     * the background. The result is a Boolean that tells whether any record changed, and
     * onPostExecute then redraws the list. Each item is read through the activity field, not the
     * enclosing instance.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio74386 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.audioCacheService != null))
            {
                // autoCache holds isCacheEnabled and is needed for a cached file to count as
                // present. deleteOnUncache holds isAutoDownloadEnabled and decides whether queued
                // items start downloading.
                boolean autoCache = CachePreferences.isCacheEnabled();
                boolean deleteOnUncache = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    AudioItem currentItem;
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Without this playlist in the service, the empty item stands in as current,
                    // so isSameAs finds no current row.
                    if (playing)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    boolean changed = false;
                    int count = activity.playlist.size();
                    // Cancellation ends the loop early, and the changes so far are still returned.
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            boolean reallyCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean exists;
                                    // A file counts as present only with caching on, a non-empty
                                    // file name and an existing path. With caching off, each
                                    // record marked downloaded is therefore marked not downloaded.
                                    exists = autoCache && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists;
                                    exists = autoCache && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists)
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    else
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (deleteOnUncache && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(item.uri, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playing || !reallyCurrentItem)
                                    {
                                        activity.audioCacheService.setState(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. A stopped player leaves the
                            // state unchanged.
                            if (playing && reallyCurrentItem)
                            {
                                boolean playerPlaying = activity.audioService.isPlaying();
                                if (playerPlaying)
                                {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(itemUri, state);
                                    changed = true;
                                }
                                else
                                {
                                    boolean playerPaused = activity.audioService.isPaused();
                                    if (playerPaused)
                                    {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    return changed;
                }
                else
                {
                    // Without a service only the file checks run; the playback states are left
                    // alone.
                    boolean changed = false;
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.isInCache(itemUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded)
                                {
                                    boolean exists;
                                    exists = autoCache && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    // A file that is present needs no change, so continue skips
                                    // the changed flag.
                                    if (exists)
                                        continue;
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists;
                                    exists = autoCache && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists)
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    else
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                else
                                    continue;
                                changed = true;
                            }
                        }
                    }
                    return changed;
                }
            }
            else
            {
                // With no cache service the task changes nothing and returns false.
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return false;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object object)
        {
            Boolean changed = (Boolean)object;
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapterView = activity.recyclerView.getAdapter();
                    if (adapterView != null)
                        adapterView.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On return to the foreground, an expandable playlist is synced with the manager's last
     * status. EXPANDED expands again and SAVED reloads with a one-day max age; other statuses do
     * nothing.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio74386_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one starts
     * an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.dradatec.karamna.Audio74386.PlaylistManager.action.LOAD", null, this,
                Audio74386_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILE);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The item is saved only while its info is being fetched, and that makes the next onCreate
     * load with max age 0. The dialog's scroll offset is read from the live view only while the
     * dialog shows. The other dialog fields, the refresh flags and the status text are saved on
     * every call.
     */
    @Override public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
