/*
 * Drives an Android screen that lists one set of audio tracks from resources, sends play, pause,
 * stop and seek requests to a bound AudioService, and keeps the seek bar, times, title and shuffle
 * and repeat icons in step with it. The playlist is either built at once from resource arrays in
 * onCreate or, when expandable, loaded or expanded by Audio73627_PlaylistManager, whose local
 * broadcasts hand the new list back to be synced into the service. onStart binds the player and
 * cache services and registers three local receivers, and onStop undoes them, so live UI updates
 * only flow between those calls. Long-pressing a row offers track info fetched into managed
 * dialogs, setting the track as a ringtone, notification or alarm sound behind permission prompts,
 * sharing, and cache actions. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the local and the service playlists.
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
import android.graphics.Color;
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

public class Audio73627 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    private static boolean initialized = true;
    /**
     * No method here assigns it, so the share fallback text always passes -1 to
     * ResourceHelper.getTitle.
     */
    int requestedPosition = -1;
    /**
     * The trackInfo fields hold the text the track-info dialog shows. onPrepareDialog reads them,
     * onSaveInstanceState and onCreate carry them across recreation, and a null or empty value
     * hides that section.
     */
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoTitle;
    /**
     * Track whose info is being fetched for the progress dialog. It is parcelled into the saved
     * state so a recreated activity knows a fetch was under way, and it is cleared when a result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, whether asset, remote or HTML, kept so that cancelling the progress
     * dialog or destroying the activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata fetch gave null or empty data, after which
     * onPrepareDialog no longer fetches that URL. Being volatile, a write made on any thread is
     * visible to later reads.
     */
    volatile String lastBadInfoUrl;
    /**
     * Scroll offset of the description scroll view. It is captured on save, reapplied after layout
     * in onPrepareDialog, and reset to 0 for each fresh result.
     */
    int trackInfoScrollY;

    /**
     * True while the track-info dialog is up. Its OK button and cancel clear it, and it is saved
     * so the state survives recreation.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Whether the track resource arrays describe a playlist that the manager must expand rather
     * than one built in place. It governs loading in onCreate, the refresh item, saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both a playlist and a bound service exist. onCreate sets
     * it false.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
     * whichever of setupPlaylistView or onServiceConnected first sees both a playlist and a bound
     * service.
     */
    private int autoPlayIndex = -1;
    private PlaylistLoader pendingTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * the title may be overwritten, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Root view of the inflated track-info dialog, kept so that onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean configChanging;

    /**
     * The activity's own playlist. It may be a different object from the one the service holds;
     * isSamePlaylist decides whether the two count as one list for the UI and the controls.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;

    private CacheSyncTask cacheSyncTask;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private SeekBar seekBar;
    /**
     * Context-menu group and track index of a ringtone-type action that waits on a permission. A
     * value of -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;

    /**
     * Only the mounted state counts; a read-only or removed card returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view is what shows the progress animation. When the menu
     * item does not exist yet, the request is remembered until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // menu option not ready - animate when it's created
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, otherwise a later onCreateOptionsMenu would
     * start an animation that is no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // cancel pending animation
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play and pause buttons with the service, and does
     * nothing when the layout has no seek bar. The live branch runs only when a service is bound
     * and plays this activity's playlist. In every other case the controls are reset to the idle
     * state and the rows are redrawn.
     */
    private void updatePlayerUi() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                // Without a loaded track only the progress is reset; the duration and the time
                // labels keep their previous values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service when the view is not cached yet
                    // (playTrack clears it), when no status is set, or when the status is still
                    // the no_track placeholder. Any other text, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    // A position of -1 means the service has none, so the bar and the label fall
                    // back to zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        final String elapsed = TimeFormatter.format(pos);

                        setCurrentTimeText(elapsed);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();

                    if (dur != -1) {
                        final String totalTime = TimeFormatter.format(dur);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater chain, which keeps reposting itself
                    // while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call. Only drags by the user act: they seek the
                // service when it plays this playlist and always update the elapsed label, so a
                // drag while another playlist plays only moves the bar and the text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(pos);
                            }

                            setCurrentTimeText(TimeFormatter.format(pos));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: the bar is disabled and zeroed, the play button shows, both times
                // read 0:00, the title reads no_track and blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and starts the SAVE
     * action with the backup file name. PlaylistManagerReceiver listens for the PLAYLIST_SAVED and
     * ERROR broadcasts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73627.PlaylistManager.action.SAVE", null, this,
                Audio73627_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_BACKUP_FILENAME);

        // Set before startService, so the list is in place before the SAVE intent is sent.
        Audio73627_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Visibility is restored as well as the blinker stopped, since the blinker may have left the
     * time hidden mid-cycle.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "Song", album "A", artist "B" and no year give "Song (A, B)". A shareable URL
     * is appended after a space. A non-empty result is wrapped in the listening_to string; an empty
     * one stays empty so the caller's fallback applies.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                s = title;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    s += " (";

                    if (haveAlbum) {
                        s += album;

                        if (haveArtist) {
                            s += ", " + artist;
                        }

                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveArtist) {
                        s += artist;

                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveYear) {
                        s += year;
                    }

                    s += ")";
                }

                if (item.isUrlVisible()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.uri;
                }
            }
            else {
                // An item with no title falls back to its uri alone, with no album, artist or URL
                // suffix; an item with neither gives an empty string.
                String filename = item.uri;

                if (filename != null && filename.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Asks the playlist manager to load the saved backup file, passing maxAgeMillis through
     * unchanged; callers use 86400000 (24 hours) or 0. PlaylistManagerReceiver answers
     * PLAYLIST_LOADED by adopting the list and PLAYLIST_NOT_LOADED by expanding it afresh.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dradatec.karamna.Audio73627.PlaylistManager.action.LOAD", null, this,
                Audio73627_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_BACKUP_FILENAME);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Final step of a live-stream info fetch. It clears the fetch bookkeeping at once and posts
     * the dialog work to the handler, which was created with the activity, so views and managed
     * dialogs are touched on that thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);

                    String s = "";
                    String status = "";
                    String detailedStatus = "";

                    // Null metadata and the empty() instance, compared by reference, both mean
                    // there is nothing to show beyond the item's own title and description.
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String newline = System.getProperty("line.separator");
                        s = metadata.getSongTitle();
                        // Example: item title Radio and song title Song give Radio, a blank line,
                        // then Song. An empty song title leaves just Radio.
                        trackInfoTitle = s.length() > 0 ? item.title + newline + newline + s : item.title;
                        // Any non-zero online value counts as online.
                        status = getString(metadata.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        // The status section has five lines: online state, current and unique
                        // listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        detailedStatus = status + newline;
                        detailedStatus += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                metadata.uniqueListeners) + newline;
                        detailedStatus += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        detailedStatus += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        detailedStatus += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = detailedStatus;
                    // Artist, album and year are blanked so that sections left over from an
                    // earlier file track stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The label logged depends on isNewBadInfoUrl. After a failed fetch
                    // lastBadInfoUrl already equals this uri, so the second label is chosen.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isNewBadInfoUrl(item.uri) ? "Valid 7.html"
                                    : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last one recorded as failing. A null URL is never
     * new, so onPrepareDialog skips the fetch for it and shows the item alone.
     */
    private boolean isNewBadInfoUrl(String url) {
        return url != null && !url.equals(lastBadInfoUrl);
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and paints it in the accent colour. Every
     * other mode resets the plain shuffle drawable in the muted tint colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        int colorFilterId = 0;

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    colorFilterId = tintColor;
                    break;
                case SHUFFLE:
                    colorFilterId = accentColor;
                    break;
                default:
                    colorFilterId = tintColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
            }

            shuffleButton.setColorFilter(colorFilterId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then updates the icon,
     * stores the mode and optionally shows a toast. SHUFFLE reorders the lists at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list gets the same mode. It is reshuffled only when hasSameOrder says its
        // order differs from the activity's list, which was shuffled just above; with no local
        // list it is always reshuffled.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            boolean playlistsDiffer = true;
            if (playlist != null) {
                playlistsDiffer = !servicePlaylist.hasSameOrder(playlist);
            }

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlistsDiffer) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE so that getShuffleMode returns it on later launches; commit
        // writes synchronously.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; the shuffle and repeat buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the tint colour, ALL_TRACKS the same icon in accent, ONE_TRACK
     * the repeat-one icon in accent. The last setColorFilter call decides the colour that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        Drawable drawable = null;
        int colorId = 0;

        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    colorId = tintColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    colorId = accentColor;
                    repeatButton.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp);
                    colorId = accentColor;
                    break;
                default:
                    drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp);
                    colorId = tintColor;
                    break;
            }

            repeatButton.setImageDrawable(drawable);
            repeatButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its own setter rather than through a field
     * of its playlist. The local list is updated whether or not a service is bound.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with empty text and reused
     * after that.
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
     * The same click listener serves both buttons, so it must switch on which. Cancelling by the
     * back key or an outside touch calls onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create();
        dialog.show();
    }

    /**
     * Pause shows in place of play only when the service is playing this activity's playlist;
     * while another list plays, play still shows. The buttons are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean showingPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative positions are ignored. Any other position goes to playTrack, which looks the item
     * up through the adapter.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEvent();
        getString(R.string.Audio73627_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73627");
    }

    /**
     * Binds the playlist to the list, restores the saved scroll and then performs any pending
     * auto-play. It returns at once when there is no recycler view.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls swap the list into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio73627));
        }

        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        loadListPosition();

        // Auto-play needs both a list and a bound service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                // canAutoplay is true when the service already holds this same playlist. Playback
                // starts when the service is stopped, or when it is paused on a different list; a
                // paused session of this list is left for the user to resume.
                boolean canAutoplay = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !canAutoplay) {
                    playTrack(autoPlayIndex);
                }

                // The request is consumed even when nothing played, so it cannot fire again on a
                // later call.
                autoPlayIndex = -1;
                autoPlayFirst = false;
            }

            else if (autoPlayFirst) {
                boolean canAutoplay = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !canAutoplay) {
                    playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73627_activity_title);
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    /**
     * A white controls colour means no override, so the controls bar keeps its layout colour. Any
     * other value is stored and painted onto the music controls bar.
     */
    @Override
    protected final void applyThemeColor(final int controlsColor, final int themeColor) {
        if (controlsColor != Color.WHITE) {
            this.controlsColor = controlsColor;

            final LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.controlsColor);
            }
        }

        this.applyThemeColors(themeColor);
    }

    // A theme color of -1 means the colors are derived from the toolbar theme.
    private void applyThemeColors(int themeColor) {
        // From here on, themeColor holds a theme resource id, not a colour.
        if (themeColor == Color.WHITE) {
            themeColor = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (themeColor != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeColor));
            }
        }
        else {
            accentColor = themeColor;
        }

        // tintColor, used for the shuffle and repeat indicators, equals the accent unless the
        // toolbar theme supplies a secondary text colour derived from it.
        tintColor = accentColor;

        themeColor = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (themeColor != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeColor), accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent colour.
        // Shuffle and repeat take the tint, which updateShuffleIcon and updateRepeatIcon later
        // raise to accent when a mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * These values hold until applyThemeColors runs from onCreate.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Feature switches for the context and options menus. Only shareEnabled and shareVisible start
     * false, so the share entries stay hidden.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;
    private int controlsColor;

    private boolean titleVisible = false;

    /**
     * Each tick flips the current-time label between visible and invisible, so the elapsed time
     * blinks while playback is paused. titleVisible holds the next state to apply.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * The text is recorded in statusText even when the view is missing, so later comparisons with
     * no_track still see it.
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

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shuffle and repeat modes are read from and written to this one named private file, so they
     * outlive the activity; the list position uses getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because loadRepeatMode already defaults to OFF when nothing is stored, the playlist and
     * service fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = loadRepeatMode();

        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }

        return rm;
    }

    /**
     * Same scheme as getRepeatMode: the stored value wins, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = loadShuffleMode();

        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sm;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Starts a track by index. The local list's current index is set even with no bound service,
     * but the play intent is sent only when the adapter yields an item and a service is bound.
     * startService keeps the service running after the activity unbinds.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The action and the target class come from the service itself, so the same code
            // serves whichever concrete class is bound.
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio73627.this, audioService.getClass());
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing the cached view makes the next updatePlayerUi take the service's
            // now-playing text, since a null trackTitleView is one of its refresh conditions.
            trackTitleView = null;

            // If the player is not bound yet, the same intent also serves as the bind intent.
            // bindRequested stops onStart from binding a second time, and onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Scrolls to the row index that saveListPosition stored in this activity's own preferences, or
     * to the top when none is stored.
     */
    private void loadListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible. When a list exists it also stores the playback state name and the current
     * index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) pos = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);

                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        int currentTrack = playlist.getCurrentIndex();

                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The one test used across the class for whether the service is playing this screen's list. It
     * is false while unbound or before a list exists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Created with the activity, so runnables posted to it run on that thread's looper; it moves
     * fetch results there before dialogs are touched.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the bound AudioService, refreshes the controls, resumes blinking when paused,
     * reconciles the service's list with this activity's, runs any pending auto-play and sets the
     * mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference, and the null checks below
            // allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The controls are refreshed before any auto-play changes the service's state.
            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {

                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before the service's list is replaced, with the same rule as
                // setupPlaylistView: the service is stopped, or it is paused on another list.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);

                // An empty or absent service list is replaced with this activity's list. If the
                // service already holds the same playlist, the activity adopts the service's
                // object instead, so both share one current index and one playback state.
                if (servicePlaylist == null || (servicePlaylist != null && servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play requests that arrived before the binding completed are carried out
                // here, under the same guard as setupPlaylistView.
                if (autoPlayIndex >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Track 0 is started here with no autoPlayAllowed check.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons are set from the stored modes, now that the service can also be consulted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference and onStop resets
            // bindRequested.
            serviceBound = false;
        }
    };

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE rules it
     * out, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Second stage of setting a ringtone, notification or alarm sound. With WRITE_EXTERNAL_STORAGE
     * granted it calls setTrackAs at once and clears the pending pair. Otherwise it asks for the
     * permission, with the context-menu group as request code, and leaves the pair for
     * onRequestPermissionsResult.
     */
    private void requestStoragePermissionThenSet(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;
        boolean hasPermission = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When the system wants a rationale, the request is made only after the user accepts
            // the explanation dialog; declining or cancelling clears the pending pair.
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio73627.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack= -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio73627.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }

            // The pending pair must outlive this call, because onRequestPermissionsResult reads
            // pendingPermissionTrack.
            return;
        }

        // Example: group 2 with track 5 sets track 5 as the notification sound. Any other group
        // does nothing here.
        switch (type) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Used when WRITE_SETTINGS is not granted. Accepting opens the system screen for this package
     * under REQUEST_CODE_WRITE_SETTINGS, and onActivityResult then goes on with the pending pair.
     * Any other answer clears the pair.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = trackIndex;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener negativeListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveListener, negativeListener);
    }

    /**
     * When the cache service connects, it is pointed at the shared cache file and this screen's
     * own cache backup file is handed to mergeAndDeleteFile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile(CACHE_BACKUP_FILENAME);

            cacheService.mergeAndDeleteFile(AUDIO73627_CACHE_BACKUP_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so onStart and playTrack do not bind twice while a connection is pending. onStop
     * resets both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Holds the return value of bindService, so it is true from the call on, not only after the
     * connection arrives.
     */
    private boolean cacheServiceBound;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Polls the service once a second while it plays and stops reposting when playback stops.
     * onStop ends the chain by clearing seekBar, which run() needs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        final String elapsed = TimeFormatter.format(pos);
                        setCurrentTimeText(elapsed);
                    } else {
                        // Here pos is -1 and goes to the bar unchanged, while the label shows
                        // 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones. Each failure shows a long toast and stops. On success
     * SetRingtoneService is started, and SetRingtoneReceiver shows its ERROR broadcasts.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        // check if external storage present and not read-only state
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // allowed on devices without telephony.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item itself, the playlist folder and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position, which
     * onContextItemSelected reads back as the track index, and the group id picks the action. An
     * invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position,
                        0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the ringtone, notification, alarm and share entries under
                // a generic title; only track info is left out.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private int displayRotation = -1;

    @Override
    protected final boolean isAdAllowed() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
    }

    /**
     * Shared by all instances; isAdAllowed queries it with the key none.
     */
    private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

    /**
     * Handles the return from the write-settings screen. If the permission is now granted and a
     * request is pending, the storage step runs next; if not, the pending pair is dropped.
     * Example: ringtone on track 3, accept dialog, settings screen, then back here to
     * requestStoragePermissionThenSet(1, 3).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                // Play hands the service this activity's list and plays from the list's current
                // index, or from 0 without a list. Nothing happens while no service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio73627.this, audioService.getClass());

                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getString(R.string.Audio73627_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73627");
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio73627.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio73627.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it is on this list. Otherwise
                // they only move the local current index and redraw the rows, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio73627.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio73627.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio73627.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio73627.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, each with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF on each tap.
                final Playlist.RepeatMode mode = getRepeatMode();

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
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The item id is the track position and the group id the action, both set by
     * onCreateTrackContextMenu. Each listed group returns true even when its guards stop it from
     * doing anything, so the event is consumed. Other groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    return true;

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Ringtone, notification and alarm share one flow: the write-settings
                        // permission first, then the storage permission, then setTrackAs.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(CONTEXT_MENU_GROUP_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, itemId);
                        }
                    }
                    return true;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemId);
                        }
                    }
                    return true;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(CONTEXT_MENU_GROUP_ALARM_SOUND, itemId);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, itemId);
                        }
                    }
                    return true;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String description = buildNowPlayingText(audioItem);
                                // An item with no title and no uri gives empty text, so the
                                // listening_to line is built from the resource title instead.
                                String share = description.length() == 0
                                        ? getString(R.string.listening_to,
                                        ResourceHelper.getTitle(this, requestedPosition)) : description;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                // Downloads the track and lets the cache service start playback when it is done.
                // The play request is wrapped in a PendingIntent, and the play intent also carries
                // a load request for this screen's backup file; each PendingIntent takes a value
                // from RequestCodes.next() as its request code.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        // Live streams and items not marked downloadable are skipped silently.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int seqNumber = RequestCodes.next();
                            final Playlist currentPlaylist = playlist;
                            final String itemName = audioItem.title;
                            final Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio73627_PlaylistManager.getActionPrefix());
                            if (itemName != null && !itemName.isEmpty()) {
                                playIntent.putExtra("com.dradatec.karamna.extra.TITLE", itemName);
                            }

                            Intent loadPlaylistIntent = Audio73627_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_BACKUP_FILENAME);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    seqNumber, playIntent, 0);

                            if (pendingIntent != null) {
                                // With the cache service bound it is called directly. Otherwise an
                                // equivalent DOWNLOAD intent with AUTOPLAY true and the
                                // PendingIntent is sent, and startService also starts the service
                                // if it is not running.
                                if (cacheService != null) {
                                    // Tell the cache service to manage auto-play.
                                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    // Cache service not bound; send the request as an intent.
                                    Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }

                                getAnalyticsEvent();
                                getString(R.string.Audio73627_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio73627");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Plain download with no auto-play, by direct call or by intent as above.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                // Cache service not bound; send the request as an intent.
                                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    return true;

                // Cancelling needs a bound cache service; without one nothing happens.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;

                // Both play groups start the track the same way.
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_STREAM:
                    playTrack(itemId);

                    getAnalyticsEvent();
                    getString(R.string.Audio73627_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73627");
                    return true;

                // Pause and stop act only when the chosen row is the service's current track on
                // this very playlist; other rows are ignored.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean thisIsCurrentTrack = samePlaylist && playlist.isCurrentIndex(itemId);

                        if (samePlaylist && thisIsCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, Audio73627.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean thisIsCurrentTrack = samePlaylist && playlist.isCurrentIndex(itemId);

                        if (samePlaylist && thisIsCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio73627.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;

                // For the current track, reset rewinds playback to 0 and clears the cache progress
                // of its uri. For other rows only the cache progress is cleared, which needs the
                // cache service. The rows are redrawn when anything changed.
                case CONTEXT_MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean thisIsCurrentTrack = samePlaylist && playlist.isCurrentIndex(itemId);
                        boolean wantUiUpdate = false;

                        if (samePlaylist && thisIsCurrentTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            wantUiUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            wantUiUpdate = true;
                        }

                        if (wantUiUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                // Delete goes through the bound service or through a DELETE intent.
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (cacheService == null) {
                                // Cache service not bound; send the request as an intent.
                                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            } else {
                                cacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Preference keys holding the enum names of the repeat and shuffle modes.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * File names for this screen's playlist backup, for its cache backup that is merged into the
     * shared cache file, and for that shared file.
     */
    private static final String PLAYLIST_BACKUP_FILENAME = "Audio73627_playlist.json";
    private static final String AUDIO73627_CACHE_BACKUP_FILENAME = "Audio73627_cache.dat";
    private static final String CACHE_BACKUP_FILENAME = "audio_cache.dat";

    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Context-menu group ids. The ringtone, notification and alarm values also serve as permission
     * request codes in onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Sets up the screen in order: inflates the control bar and wires its buttons, prepares the
     * list, restores saved dialog and menu state, reads an auto-play request, gets the playlist
     * either from the manager or straight from resources, and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73627_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated root with its
        // own id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat all route to onClick.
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

        // The layout must contain R.id.recycler, because this call and playTrack, among others,
        // use the view without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        // Restores the dialog, title and refresh state saved by onSaveInstanceState. A parcelled
        // pendingItem marks a fetch that was under way, which also counts as track info pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadInfoUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        // The auto-play index is read only on a fresh start, so a recreation does not replay it.
        if (savedInstanceState == null && intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is made and the screen
        // waits for its broadcast.
        if (!Audio73627_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73627_track_types,
                    R.array.Audio73627_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 24 hours normally and 0 while the track-info dialog is
                // showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built synchronously from four resource arrays with the
                // stored modes and the owner class, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73627/playlist_66";

                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio73627_track_files,
                        R.array.Audio73627_track_titles,
                        R.array.Audio73627_track_descriptions,
                        R.array.Audio73627_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                setupPlaylistView();
            }
        } else {
            // On recreation the saved flags already hold; on a fresh start they are computed so
            // that the refresh item appears.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio73627_track_types,
                        R.array.Audio73627_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio73627_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White means no explicit colour, so accent and tint come from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills in its content before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item; with no fetch recorded,
                        // the cancel still dismisses the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent and kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is shown as an action only when shareVisible, and removed otherwise. The refresh item
     * is kept only for expandable lists, and a refresh animation asked for earlier starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Stops the blinking and any info fetch, so no fetch result arrives later for this instance.
     */
    @Override
    public void onDestroy() {
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; items left unhandled go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // handled stays false for the shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null /* toast not needed */);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null /* toast not needed */);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio73627.this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null /* toast not needed */);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null /* toast not needed */);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null /* toast not needed */);
                    handled = true;
                }
                break;

            // Share text prefers the service's now-playing text, ignoring the no_track
            // placeholder, plus a visible URL. Without a loaded track it is built from the list's
            // current item, and when both are empty a generic line is used. Example: now-playing
            // text Song with visible URL u gives the listening_to text for Song, a space, then u.
            case R.id.share: {
                String description = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrlVisible()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                String share = description.length() == 0
                        ? getString(R.string.listening_to, ResourceHelper.getTitle(this, requestedPosition))
                        : description;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            // The scroll position is saved first, so setupPlaylistView can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio73627_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73627");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the list position even if the process is ended later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it fills the sections from
     * the trackInfo fields. For the progress dialog it starts the fetch, so every
     * showDialog(DIALOG_GETTING_INFO) begins a new one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                // Each section has a heading, a divider line and a text view. All three show with
                // the text when it is non-empty and are hidden otherwise; artist, album, year,
                // status and description follow this pattern.
                View infoDataView = trackInfoView.findViewById(R.id.artist_heading);
                View infoLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoDataView = trackInfoView.findViewById(R.id.album_heading);
                infoLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoDataView = trackInfoView.findViewById(R.id.year_heading);
                infoLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoDataView = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                infoDataView = trackInfoView.findViewById(R.id.description_heading);
                infoLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.VISIBLE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has been laid out, when
                        // the content has a height to scroll into.
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoDataView != null) {
                        infoDataView.setVisibility(View.GONE);
                    }

                    if (infoLineView != null) {
                        infoLineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_INFO) {
            // Starts the fetch that suits the item's type; its result replaces this progress
            // dialog with the track-info dialog.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream URL that failed last time is not fetched again, and its info shows
                    // from the item alone.
                    if (isNewBadInfoUrl(item.uri)) {
                        pendingItem = item;

                        final HtmlFetchTask.Listener infoListener = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 metadata) {
                                // Null or empty metadata marks this URL as bad before the dialog
                                // is shown.
                                if (metadata == null || metadata == TrackMetadata2.empty()) {
                                    lastBadInfoUrl = item.uri;
                                }

                                showTrackInfo(item, metadata);
                            }
                        };

                        HtmlFetchTask task = new HtmlFetchTask(infoListener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                }
                else {
                    pendingItem = item;

                    // Shared listener for asset and remote fetches. It clears the bookkeeping,
                    // then on the handler swaps the progress dialog for the info dialog. A blank
                    // title falls back to the item's title, and the stream status section is
                    // cleared.
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Assets are opened through AssetManager, relative to the playlist folder when
                    // one is set. Example: folder music and uri a.mp3 give music/a.mp3, while a
                    // null or empty folder leaves a.mp3.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try {
                            String assetPath = item.uri;
                            String basePath = playlist != null ? playlist.folder : null;

                            if (basePath == null || "".equals(basePath)) {
                                assetPath = item.uri;
                            } else {
                                assetPath = basePath + "/" + assetPath;
                            }

                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            // If the asset cannot be opened the dialog still ends: showTrackInfo
                            // with empty metadata shows the item's title and description.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                final AudioItem failedItem = item;

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(failedItem, TrackMetadata2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // With no item there is nothing to fetch, and the progress dialog is removed on
                // the next handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the current stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(itemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = sub.findItem(itemId);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request, keyed by context-menu group. Only a grant goes on
     * to setTrackAs with the remembered track, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return to an expandable screen, an EXPANDED status runs the expansion again and a SAVED
     * status reloads the backup with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Audio73627_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, including its live scroll offset, plus the title and menu
     * flags for onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache and player services and registers the three local receivers; onStop undoes
     * each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindService returns whether binding began, and that result is stored directly as the
        // bound flag.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The first bind uses a START intent with player type 0; playTrack binds instead if it
        // runs first.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent serviceIntent = new Intent("com.dradatec.karamna.audio.action.START",
                    null, this, AudioService.class);

            serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when absent, matching onStop, which unregisters it and
        // sets the field to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes once now; if the service is not connected yet this shows the idle state until
        // onServiceConnected refreshes again.
        updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and drops the cached views, in that order.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only for expandable lists, and not while the manager is saving or
        // expanding.
        if (playlistExpandable && !Audio73627_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that is still pending is undone too, so bindRequested counts as well.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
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

        // The cached views are dropped so the next start looks them up again; clearing seekBar
        // also ends the progressUpdater chain.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and to save it to the
     * backup file afterwards. A list built from an expander with no track resources, carrying this
     * screen's id, the stored modes and the owner class, is given to the manager first. The
     * refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dradatec.karamna.Audio73627.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio73627_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73627/playlist_66";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio73627_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73627_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73627_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73627_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73627_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_BACKUP_FILENAME);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list, the new
        // one is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.clearCache();

                // If the service still holds exactly the old local list, the new list is used as
                // it is apart from the playback state. If the service holds an unrelated playlist,
                // the method returns and the service keeps that list.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when the new list's item at that index is
                    // the one actually playing. Otherwise the index may belong to a different
                    // ordering.
                    int pos = current.getCurrentIndex();

                    // Example: the service is on index 3 playing X. If the new list has X at 3,
                    // the index stays. If not, X is searched by item and then by uri, and finding
                    // it at 7 gives index 7. If it is not found, pos is -1 and the new list's
                    // index stays unchanged.
                    if (pos == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);

                            if (pos == -1) {
                                pos = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // The new list takes the service's playback state so the two agree.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only errors reach the user, as a long toast with the service's message; a RINGTONE_SET
     * broadcast shows nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73627.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
     * keeps the stored modes and is synced into the service and the view. A failed load triggers
     * an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean syncService;

            if ("com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old list before it is replaced: true when the service has
                // no list or holds the same playlist.
                syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes win over whatever modes the loaded list carries.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager publishes its result through the same static slot that savePlaylist
                // and expandPlaylist fill.
                Playlist loadedPlaylist = Audio73627_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved again at once, so the backup holds the list with the stored modes
                    // applied.
                    savePlaylist();

                    // Even after syncServicePlaylist, a service that had no list or the same
                    // playlist gets this exact object, so the two share it.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // If the service is paused, start blinking the elapsed time.

                    if (audioService != null && isPlayingCurrentPlaylist()) {

                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable backup, the list is expanded from resources instead.
                expandPlaylist();
            }

            else if ("com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save follows, because the EXPAND
                // request already asks for saving afterwards, and no UI refresh or blink runs. The
                // refresh animation stops either way.
                syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio73627_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            }

            else if (!"com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dradatec.karamna.Audio73627.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here, and PLAYLIST_SAVED is ignored. valueOf throws
                // if the status is no PlaylistStatus name; only ERROR_EXPANDING stops the refresh
                // animation.
                final String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");

                if (status != null) {
                    final PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {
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

    /**
     * Mirrors the service's state, position, now-playing text and errors into the controls, but
     * only while the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped whole, so this screen's controls
            // follow only its own list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                int playerType = intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException when it names no state.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing shows the new title, the pause button and zero progress before the
                    // track starts.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused starts the blinking elapsed time; Playing, Preparing and Stopped end
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // On stop the title is blanked unless it is the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED moves the bar and the label to the reported position, or to 0
                // when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }

            else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes no_track. Non-empty text is replaced by an empty
                // title while the service is stopped and the shown status is not the placeholder.
                if (status != null && status.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                } else {
                    status = getString(R.string.no_track);
                }

                setTrackTitle(status);
            }

            else if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // Of TRACK_CHANGED and ERROR, only ERROR has a branch; a non-null message becomes
                // the title.
                String errorMsg = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback state for each item of the activity's playlist, returning whether anything changed.
     * It reads playlist, cacheService and audioService through its activity field and stops early
     * once cancelled, as onStop does. onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {
        Audio73627 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object[] objects) {
            final Playlist playlist = activity.playlist;

            final AudioCacheService cacheService = activity.cacheService;

            boolean dirty = false;

            if (playlist != null && cacheService != null) {
                // A local file is accepted only when caching is enabled, so with caching off every
                // downloaded record is marked not downloaded.
                final boolean copyOnCache = CachePreferences.isCacheEnabled();
                final boolean fetchDataOnStartup = CachePreferences.isAutoDownloadEnabled();

                final AudioService service = activity.audioService;

                if (service != null) {
                    final boolean serviceIsCurrent = playlist.isSamePlaylist(service.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    final AudioItem audioItem = serviceIsCurrent ? service.getCurrentItem() : AudioItem.empty();

                    final int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean itemIsCurrent = item.isSameAs(audioItem);

                            if (cacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fromUri);

                                // A record with downloaded set but no file has the flag cleared. A
                                // record in state DOWNLOADED without the flag gets the flag when
                                // the file exists, and otherwise returns to NONE.
                                if (cacheItem.downloaded) {
                                    boolean validLocalPath = copyOnCache && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!validLocalPath) {
                                        // File doesn't exist anymore.
                                        cacheService.setDownloaded(fromUri, false);
                                        dirty = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validLocalPath = copyOnCache && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (validLocalPath) {
                                        cacheService.setDownloaded(fromUri, true);
                                    }
                                    else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued items that are downloadable and
                                // not live streams start downloading. Otherwise PLAYING or
                                // STREAMING marks on rows other than the service's current track
                                // become STOPPED.
                                if (fetchDataOnStartup && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.downloadFile(item.uri, false);
                                        }
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!(serviceIsCurrent && itemIsCurrent)) {
                                            cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                            dirty = true;
                                        }
                                    }
                                }
                            }

                            // The current track's record is set to STREAMING, PLAYING or PAUSED to
                            // mirror the service, even when it was not in the cache.
                            if (serviceIsCurrent && itemIsCurrent) {
                                if (service.isPlaying()) {
                                    // Playing current track.

                                    if (service.isStreaming()) {
                                        cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    dirty = true;
                                } else if (service.isPaused()) {
                                    // Paused current track.
                                    cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // Without a service only the file checks run, and playback states are left as
                    // they are.
                    final int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            final String fromUri = item.uri;

                            if (cacheService.isInCache(fromUri)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(fromUri);

                                if (cacheItem.downloaded) {
                                    boolean validLocalPath = copyOnCache && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!validLocalPath) {
                                        // File doesn't exist anymore.
                                        cacheService.setDownloaded(fromUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validLocalPath = copyOnCache && cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (validLocalPath) {
                                        cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService pendingCacheService = activity.cacheService;
            }

            return dirty;
        }

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // A cancelled or unchanged pass leaves the list alone.
            if (isCancelled() || !dirty) {
                return;
            }

            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
