/*
 * Shows one audio playlist and drives its playback through a bound audio service, with a second
 * bound cache service for downloads. The list is built directly from resource arrays, or, when it
 * is expandable, requested from a playlist manager service whose local broadcasts hand back the
 * loaded or expanded list. That list is then synced to the audio service and shown in a
 * RecyclerView. onStart binds both services and registers three local receivers, and onStop undoes
 * all of it, so service calls and broadcast updates only happen between those two callbacks. Track
 * info and ringtone setting run as multi-step dialog and permission flows keyed by numeric ids.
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
 * Rows of the playlist report taps and context-menu requests back here through the adapter's
 * listener interfaces. The seek bar, time labels and buttons follow the audio service's local
 * broadcasts instead.
 */
public class Audio72239 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so every instance of the activity shares one policy object; isAdAllowed asks it with
     * the tag "none".
     */
    private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();
    /**
     * Set only by applyThemeColor, and only when it is given a background colour other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Keeps this initial value only if applyThemeColors, called at the end of onCreate, finds no
     * toolbar theme and receives -1. Play, pause, skip buttons and time labels are tinted with it,
     * as are active shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors first copies primaryColor
     * into it, then replaces it with a secondary text colour derived from primaryColor when a
     * toolbar theme exists.
     */
    private int indicatorColor = -536870913;

    /**
     * True only between onServiceConnected and onStop or a disconnect; audioService may still be
     * non-null after a disconnect because nothing here clears it there.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Set before bindService is called, so a second onStart before the connection arrives does not
     * bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Holds the result of bindService from onStart, and is set again when the connection arrives,
     * so a bind that returned false is retried on the next onStart.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken in onCreate; all three receivers are registered with it in onStart and removed in
     * onStop, so they only hear broadcasts sent through the local manager inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu replays the request once it has found the refresh item.
     */
    private boolean progressWhenReady;
    /**
     * Null until the menu is built, and null again when refresh is removed from the menu; start
     * and stop of the animation check it.
     */
    private MenuItem refreshMenuItem;

    private Toast toast = null;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a title may be
     * replaced or cleared.
     */
    private String statusText;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Created when the activity object is constructed, so its runnables run on the main thread;
     * lookup listeners post dialog work through it whatever thread they are called on.
     */
    private final Handler handler = new Handler();

    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Its OK button and cancel
     * clear it, onPrepareDialog only fills the dialog while it is set, and it is saved so a
     * recreated activity rebuilds the dialog.
     */
    boolean showingTrackInfo;

    /**
     * These six strings are the content of dialog 2. They are assigned before showDialog(2), read
     * in onPrepareDialog, and written to and restored from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical offset of the dialog's scroll view; captured in onSaveInstanceState while the
     * dialog shows and reapplied when the description is filled in.
     */
    int trackInfoScrollY;

    /**
     * Item whose info lookup is pending. It is non-null from the context-menu request until a
     * result or a failure arrives, and it is saved as a parcelable so that onCreate treats a
     * recreated activity as still fetching.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back null. Later lookups of that uri skip
     * the network and show the bare dialog. It is written from a listener callback, and volatile
     * makes that write visible to other threads.
     */
    volatile String lastBadTrackInfo;

    private boolean autoPlayFirst;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch, -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;
    /**
     * The activity's own list. It is replaced by the service's instance when both describe the
     * same playlist, and by the manager's list when a load or an expansion finishes.
     */
    private Playlist playlist;
    /**
     * True when the track resources mark the list as expandable. The list then goes through the
     * playlist manager, and onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity hands over a retained instance for recreation, and reset in onPause.
     */
    private boolean retainingInstance;
    private PlaylistLoader pendingRequest;

    /**
     * Only used as the argument to ResourceHelper.getTitle when building a fallback share text.
     */
    int selectedIndex = -1;
    /**
     * Context-menu group of a pending sound request (1 ringtone, 2 notification, 3 alarm), carried
     * across the write-settings screen and the storage permission dialog; -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist index passed as itemId, which setAsSound later
     * receives as its index; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    /**
     * These flags gate both adding the context-menu entries and acting on them, so turning one off
     * removes the entry and ignores a stale selection of it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Visibility to apply on the next blinker tick; each tick applies it and then flips it, so
     * successive ticks alternate between shown and hidden.
     */
    private boolean blinkVisible = false;
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Without a current-time label the tick does nothing and the flag does not flip.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only for the MEDIA_MOUNTED state, so storage mounted read-only counts as unavailable;
     * setAsSound refuses to set sounds in that case.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expanding the refresh item's action view shows its progress view. Without a menu yet, the
     * request is only recorded and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even without a menu item, so a menu created later does not
     * restart an animation that has already been stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops the reference. When the
     * service is playing this list, the bar, both time labels, the title and the buttons are taken
     * from the service; otherwise everything is reset to idle. With no seek bar in the layout,
     * nothing is updated.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Without a track only the progress is reset; the time labels keep whatever they
                // showed before.
                if (audioService.hasTrack()) {
                    int total_secs = audioService.getDuration();
                    String timeText;
                    // The bar's maximum and progress come straight from getDuration and
                    // getCurrentPosition, and onProgressChanged passes the progress straight to
                    // seekTo, so all three must use the same unit.
                    seekBar.setMax(total_secs);
                    // The service's now-playing text is only written when no title is shown yet or
                    // the no_track placeholder is showing, so a title or error message set by a
                    // broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int secs = audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet; the bar and label then show
                    // the start.
                    if (secs != -1) {
                        seekBar.setProgress(secs);
                        timeText = TimeFormatter.format(secs);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    total_secs = audioService.getDuration();
                    if (total_secs != -1) {
                        timeText = TimeFormatter.format(total_secs);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // Starts the progressUpdater loop, which re-posts itself every second only
                    // while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user count. The time label follows the thumb whenever the
                // service exists, but seekTo is only sent while the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the action and the file name, so the list itself is handed over
     * through the manager's static setter, which must be called before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio72239.PlaylistManager.action.SAVE", null, this,
                Audio72239_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72239_playlist.json");
        Audio72239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts and the brackets when all
     * three are empty. It appends the uri for remote items, and uses the bare uri when the title
     * is empty. Example: title "Song", artist empty, album "Live", year "1999" gives "Song (Live,
     * 1999)", which is then wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        String listeningTo = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    title += " " + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        // The result is wrapped in the listening_to string; an empty title (e.g. a null item)
        // gives "", so callers use their fallback.
        listeningTo = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        return listeningTo;
    }

    /**
     * The maximum age travels to the manager with the file name. onCreate passes 86400000 ms,
     * which is 24 hours, or 0 when the track info dialog was open or being fetched; onRestart
     * passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dradatec.karamna.Audio72239.PlaylistManager.action.LOAD", null, this,
                Audio72239_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72239_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The blinker may stop on a hidden tick, so the label is made visible again explicitly;
     * nothing happens until the label has been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The seek bar is looked up only if the cached reference is gone; the time label is reset even
     * when no bar exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the answer is whether
     * a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri returns false, so an item without a uri is treated like the stream recorded as
     * failing.
     */
    private boolean differsFromLastBad(String s) {
        return s != null && !s.equals(lastBadTrackInfo);
    }

    /**
     * Clears the pending task and item first, so onSaveInstanceState no longer records a fetch in
     * progress. The dialog work is then posted to the handler so it runs on the main thread even
     * when the listener is called elsewhere.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing the progress dialog discards it, so the next lookup request builds
                    // a fresh one through onCreateDialog.
                    removeDialog(3);
                    String info;
                    // The empty sentinel is compared by reference; the path for a known failing
                    // stream passes exactly that sentinel, so it gets the title and description
                    // without any status lines.
                    if (trackData != null && trackData != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A reported song title goes below the item's title after a blank line;
                        // when the song title is empty, the item's title stands alone.
                        trackInfoTitle = trackData.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + trackData.getSongTitle() : item.title;
                        String connectionStatus = (trackData.online != 0)
                                ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum and bitrate, joined with the platform line separator.
                        info = connectionStatus + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackData.currentListeners,
                                        trackData.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackData.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackData.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    // Stream details go to the shoutcast section, and artist, album and year are
                    // blanked, so onPrepareDialog hides those three rows.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // All the fields above must be set before this call, because onPrepareDialog
                    // reads them while the dialog is being shown.
                    showDialog(2);
                    Analytics.logEvent("Audio",
                            "Show Track Info",
                            differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the primary colour; SEQUENTIAL and any other
     * value reset the drawable and tint it with the inactive indicator colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN); break;
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN); break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and, separately, to the service's list. Each is
     * reshuffled when switching to SHUFFLE, but the service's list is left alone when hasSameOrder
     * reports a match with the activity's. The mode is then stored under PLAYLIST_MODE, where
     * getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the activity has no list, any service list is reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the
     * primary colour as active, and OFF or any other value with the inactive indicator colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN); break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN); break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN); break;
            }
        }
    }

    /**
     * The service is told first, then the activity's list, the indicator and the REPEAT_MODE
     * preference, which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * A named preference file that any component opening the same name also sees, unlike
     * getPreferences, which restoreListPosition and saveListPosition use for this activity alone.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException if
     * the stored text is not a constant name, and the result is null only when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode readShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Defaults to OFF when nothing is stored; the same valueOf rule as for the shuffle mode
     * applies.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * The stored preference wins whenever it can be read. The list's mode, then the service's
     * mode, then SEQUENTIAL are only used when readShuffleModePref returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentMode = readShuffleModePref();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    currentMode = audioService.getShuffleMode();
                } else {
                    currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return currentMode;
    }

    /**
     * Same order as getShuffleMode: stored preference, the list's mode, the service's mode, and
     * finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentMode = readRepeatModePref();
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    currentMode = audioService.getRepeatMode();
                } else {
                    currentMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return currentMode;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; back or an
     * outside tap go to the cancel listener instead.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Scrolls to the row saved under listIndex, the first row when nothing is saved; it does
     * nothing before the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, using 0 when none is fully visible because
     * NO_POSITION is -1. It also stores the list's playback state and current index when a list
     * exists. Nothing at all is written without a layout manager.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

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
     * Requires a service and a list, and asks the list whether the service's list is the same
     * playlist; many controls and every service broadcast are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected final boolean isAdAllowed() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final void applyThemeColor(int bgcolor, int fgcolor) {
        if (bgcolor != -1) {
            controlsBackgroundColor = bgcolor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(fgcolor);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio72239_activity_title);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog can fill its rows
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears the pending
                // item, so neither a result nor a recreation brings the dialog back.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Only filled while the dialog is meant to be visible and its view has been
                // inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                        trackText.setText(title);
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, shoutcast and description sections all follow the
                    // same rule: a non-empty value shows its heading, divider and text, while a
                    // null or empty value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // trackInfoScrollY is 0 for a new dialog and the saved offset after a
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // The item is copied into a final local so the listeners below still have it after
                // the field is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams go through HtmlFetchTask unless their uri is the one that
                    // failed last; in that case the dialog is built straight away from the empty
                    // sentinel without any request.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata2 metadata) {
                                    // A failing stream is recorded, so the next lookup of it is
                                    // skipped.
                                    if (metadata == null) {
                                        lastBadTrackInfo = item.uri;
                                    }
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // The task is stored before it is executed, so cancelling the progress
                            // dialog can stop it.
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        // Files use a TrackInfoTask listener: bundled assets are read through
                        // AssetInfoTask from an opened descriptor, and everything else through
                        // RemoteInfoTask with the uri.
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // An empty or null title from the lookup falls back to
                                            // the item's own title.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                            Analytics.logEvent("Audio",
                                                    "Show Track Info",
                                                    differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // The playlist folder, when set and not empty, prefixes the asset
                                // path. Example: folder "audio" and uri "a.mp3" open
                                // "audio/a.mp3".
                                String from = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    from = folder + '/' + from;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(from)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            (new AlertDialog.Builder(Audio72239.this))
                                                .setTitle(R.string.getting_track_info_error)
                                                .setMessage(getString(R.string.problem_with_local_file, item.title))
                                                .setPositiveButton(android.R.string.ok, null)
                                                .create()
                                                .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so an error dialog is
                    // posted and the event is logged; the progress dialog itself is not removed on
                    // this path.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                (new AlertDialog.Builder(Audio72239.this))
                                    .setTitle(R.string.getting_track_info_error)
                                    .setMessage(getString(R.string.getting_track_info_error_no_item))
                                    .setPositiveButton(android.R.string.ok, null)
                                    .create()
                                    .show();
                            }
                        });
                    }
                    Analytics.logEvent("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsSoundAfterPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio72239_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio72239");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. The repeat
                // indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each time with
                // a toast naming the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * Below API 23 writing system settings needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Sound types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only 1, 2 and 4 are valid; callers map menu group 3 to type 4 before they get
                // here.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Assumed true when no TelephonyManager is returned; false only when the phone type is
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * The request is kept as pending before the rationale is shown. OK opens the system
     * write-settings screen for this package with request code 50, and the answer comes back in
     * onActivityResult; cancel, the negative button and any other button drop the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;
        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dradatec.karamna"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            }
        );
    }

    /**
     * Second gate after write-settings: external storage permission. If it is missing, the
     * rationale path or a direct request asks for it using the menu group as request code, and
     * onRequestPermissionsResult finishes the job. If it is already granted, the group is mapped
     * to a sound type (1 to 1, 2 to 2, 3 to 4) and the pending state is cleared.
     */
    private void setAsSoundAfterPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio72239.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, 1); break;
                case 2:
                    setAsSound(itemId, 2); break;
                case 3:
                    setAsSound(itemId, 4); break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int index = menuItem.getItemId();
        final int groupId = menuItem.getGroupId();

        if (index != -1) {
            switch(groupId) {
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getString(R.string.Audio72239_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio72239");
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause, stop and rewind only act when the service is playing this list
                        // and the chosen row is its current track.
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent paused = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(paused);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopped = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopped);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // Rewinding the current track seeks the player to 0 and also resets
                            // the progress kept by the cache service; any other row only has its
                            // cached progress reset.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundAfterPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        String subject;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                subject = getNowPlayingText(item);
                                // Empty only when the item has neither a title nor a uri; the
                                // share text then falls back to the resource title.
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, ResourceHelper.getTitle(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                // Must be set before showDialog(3), because onPrepareDialog reads
                                // the item to decide which lookup to start.
                                trackInfoItem = item;
                                showDialog(3);
                            }
                        }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        // Downloads are skipped for items that are not downloadable and for live
                        // streams; without a bound cache service, the same request is sent to it
                        // as an intent.
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(item.uri, false);
                                } else {
                                    intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                // Each PendingIntent gets its own code from RequestCodes.next, one
                                // for the play request and one for the load request below.
                                int requestCode = RequestCodes.next();

                                final Playlist currentPlaylist = playlist;
                                String title = item.title;
                                final int itemIndex = index;
                                // Started once the download completes, to play the downloaded track
                                final Intent autoPlay = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                                autoPlay.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemIndex);
                                autoPlay.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    autoPlay.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // Besides the track index, the play request carries the playlist
                                // id, the manager's key prefix, the title when there is one, and a
                                // pending intent that loads the saved playlist file.
                                autoPlay.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio72239_PlaylistManager.getKeyPrefix());
                                if (title != null && !title.isEmpty()) {
                                    autoPlay.putExtra("com.dradatec.karamna.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio72239_PlaylistManager.createLoadIntent(this, "Audio72239_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                autoPlay.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                                // The download is started with autoplay and the play request
                                // attached, either through the bound cache service or as an intent
                                // to it; if no PendingIntent could be made, a toast reports it
                                // instead.
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.uri, false, true, playPendingIntent);
                                    } else {
                                        intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getString(R.string.Audio72239_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio72239");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one the selection is
                    // consumed and nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // Deleting works without a bound cache service by sending the delete
                            // action as an intent.
                            if (cacheService == null) {
                                intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // With a current service track, the text is listening_to with the service's title,
                // unless that title is empty or no_track, plus the uri of a remote item after a
                // space. Otherwise the list's current item is used, and when everything is empty
                // the resource title is the last fallback.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getTitle(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it once the expanded list arrives.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio72239_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio72239");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio72239_activity_title);

        // The controls layout is inflated into the stub; when inflation yields no view, the stub
        // is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if (v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in several other methods, so the
        // layout must contain it.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the track info dialog was showing or being fetched before recreation
        boolean fetching;
        if (savedInstanceState != null) {
            fetching = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = fetching;
            lastBadTrackInfo = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                fetching = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A title saved before recreation is shown at once instead of waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            fetching = false;
        }

        Intent intent = getIntent();
        if (savedInstanceState == null && intent != null) {
            // Read only on a fresh launch, so a rotation does not start the same track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // If the manager is idle, an expandable list is loaded from its file, and a fixed list is
        // built synchronously from the four resource arrays with the stored modes. If the manager
        // is already loading or expanding, its broadcast delivers the list later.
        if (!Audio72239_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72239_track_types,
                    R.array.Audio72239_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: no dialog state gives 86400000 ms, a day; an open or pending dialog
                // gives 0.
                long maxAgeMillis = !showingTrackInfo && !fetching ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio72239/playlist_16";
                Playlist.PlaylistExpander builder = expander.withResources(this,
                    R.array.Audio72239_track_files,
                    R.array.Audio72239_track_titles,
                    R.array.Audio72239_track_descriptions,
                    R.array.Audio72239_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed; after recreation the saved values
                // stay. Only a running expansion restarts the refresh animation.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio72239_track_types,
                        R.array.Audio72239_track_files);
            }
            if (Audio72239_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this activity has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * The primary colour comes from the argument or, for -1, from the toolbar theme's primary text
     * colour; the indicator colour is the theme's secondary text colour for that primary. The
     * local view variables shadow the fields with the same names, so the cached view references
     * are not changed here.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        indicatorColor = this.primaryColor;
        int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int indicatorSecondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), this.primaryColor);
            this.indicatorColor = indicatorSecondaryColor;
        }

        ImageView playImageView;
        ImageView pauseImageView;
        TextView trackTitleView;
        TextView currentTimeView;
        ImageView prevView;
        ImageView nextView;
        ImageView shuffleView;
        ImageView repeatView;
        TextView totalTimeView;

        playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }
        currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }
        prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent;

        streamingMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && ! bindRequested) {
            bindRequested = true;
            intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts; the ringtone and playlist receivers below get their own filters.
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfo);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio72239_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saving the scroll position here means it is stored before every stop or recreation.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio72239_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet, because
        // bindService registers the connection at once.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all; break;
                    default:
                        break;
                }
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks, in order, mounted storage, a list, a valid index, a non-stream item and, for
     * ringtones only, telephony, with a toast for each failure. The request then goes to
     * SetRingtoneService with the item, the list's folder and the type, and errors come back
     * through SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so quickly repeated mode toggles replace its text instead of queuing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The text is stored in statusText even when no title view can be found, so it is saved and
     * shown after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Pause is visible only when the caller says playing and the service is playing this list;
     * otherwise play is visible. The two buttons are never shown together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the reference held by the binder; updatePlayerControls and
            // every other service call check it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            // A paused track of this list starts the blinking time label as soon as the connection
            // arrives.
            if (audioService != null && isPlayingThisPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // AutoPlayTrack plays only on a stopped service or one paused on another list.
                    boolean autoPlayAllowed = audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(currentPlaylist));
                    // A service with a non-empty list for the same playlist wins: its instance
                    // replaces the activity's and goes into the adapter. A service with a null or
                    // empty list is given the activity's list; a different non-empty list is left
                    // alone.
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        boolean playlistsAreIdentical = playlist.isSamePlaylist(currentPlaylist);
                        if (playlistsAreIdentical) {
                            playlist = currentPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // The AutoPlayTrack index is consumed here even when playback is not allowed,
                    // so it never fires later.
                    if (autoPlayTrack >= 0) {
                        if (autoPlayAllowed) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, the cache service is pointed at the shared cache file, and the
            // activity-specific file is passed to mergeAndDeleteFile.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio72239_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable () {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 is written to the bar unchanged, while the label shows 0:00 for it.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String currentTimeStr = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentTimeStr);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // The loop continues only while the service reports playing, so a pause or
                    // stop ends it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this list. Each state change
         * sets title, buttons, progress and blink for its state and then rebinds the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a constant name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop, the title is cleared unless the no_track placeholder is already
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text that arrives while the
                // service is stopped and a non-placeholder title is showing clears the title
                // instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles each cache record of the list with the files on disk and the player, in the
     * background. A downloaded flag survives only while caching is enabled and its file exists,
     * and a record in the DOWNLOADED state gets the flag back or is reset to NONE. The result
     * tells onPostExecute whether rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio72239 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean keepCached = CachePreferences.isCacheEnabled();
                final boolean autoQueue = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Compared against AudioItem.empty() when the service plays another list.
                    AudioItem nowPlaying = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    playlistChanged = false;
                    // The loops check isCancelled on every item, so onStop's cancel stops a pass
                    // part way through.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            boolean isNowPlaying = playlistItem.isSameAs(nowPlaying);
                            if (activity.cacheService.isInCache(itemUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(itemUri);
                                if (item.downloaded) {
                                    if (!(keepCached && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.cacheService.setDownloaded(itemUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // started; a PLAYING or STREAMING record for anything but the
                                // track now playing is set to STOPPED.
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(playlistItem.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !isNowPlaying)) {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The track now playing is marked STREAMING or PLAYING while it plays,
                            // and PAUSED while it is paused; in any other state its record is left
                            // as it is.
                            if (playlistIsCurrent && isNowPlaying) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(itemUri, newState);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flag and the DOWNLOADED state
                    // are reconciled, and the playing states are left untouched.
                    int count = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            if (activity.cacheService.isInCache(itemUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(itemUri);
                                if (item.downloaded) {
                                    if (keepCached && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(itemUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are only redrawn when the pass was not cancelled and reported a change.
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * LOADED and EXPANDED replace the list with the manager's copy, keeping the stored modes over
     * the copy's. The new list is synced to the service and shown, and the service is given it
     * when it had no list or the same one. NOT_LOADED falls back to expanding from the resources,
     * and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            PlaylistStatus status;
            if ("com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so the comparison is with the list shown
                // until now.
                boolean continueCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio72239_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded list is saved again straight away, with the stored modes applied.
                    savePlaylist();

                    if (continueCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only the load path redraws the controls and restarts the blink; the
                    // expansion path only stops the refresh animation.
                    updatePlayerControls();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if ("com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean continueCurrentPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio72239_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (continueCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio72239.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with a different playlist is left untouched and is not given
                    // the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points, in the new list, at the item
                    // the service is actually playing. Otherwise the track is looked up in the new
                    // list, first by item and then by uri. A track missing from both leaves the
                    // new list's index unchanged.
                    int trackToContinue = servicePlaylist.getCurrentIndex();
                    if (trackToContinue == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(trackToContinue), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            trackToContinue = newPlaylist.indexOf(track);
                            if (trackToContinue == -1) {
                                trackToContinue = newPlaylist.indexOf(track.uri);
                            }
                        } else {
                            trackToContinue = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackToContinue)) {
                        newPlaylist.setCurrentIndex(trackToContinue);
                    }
                }
                // The new list takes the service's playback state, so rows keep showing what the
                // player is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A successful set is silent; an error broadcast shows its message in a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio72239.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio72239_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio72239");
    }

    /**
     * Moves the list's cursor first, then asks the adapter for the row's item; without an item or
     * a service nothing is sent. The service gets the list and a play request for the index. When
     * it is not bound, the same intent is used to bind again; otherwise the controls are redrawn
     * at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view reference makes updatePlayerControls look it up again and
            // take the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * A fresh list with the stored modes and the fixed id is handed to the manager through its
     * static setter before the service starts. The intent names the four resource arrays and the
     * file to save to after expanding, and the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent;
        intent = new Intent("com.dradatec.karamna.Audio72239.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio72239_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio72239/playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist currentPlaylist = builder.build();
        Audio72239_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72239_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72239_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72239_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72239_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72239_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and swaps the list in later, then restores the saved
     * scroll position. With both a list and a service, a pending AutoPlayTrack index plays only on
     * a stopped service or on one paused on another list, and is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio72239));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceOwnsTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsTrack)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending index, playback of the first row happens only when
                // autoPlayFirst is set.
                if (!autoPlayFirst) {
                    return;
                }
                boolean serviceOwnsTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceOwnsTrack)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
