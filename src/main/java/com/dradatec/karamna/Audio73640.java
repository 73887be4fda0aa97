/*
 * An activity that plays one fixed playlist of audio tracks. It lists the tracks in a
 * RecyclerView, drives a bound AudioService by sending it start-service intents, and reflects the
 * service's state in a seek bar, time labels, play/pause buttons and shuffle/repeat indicators.
 * The playlist is built directly from resource arrays, or, when it is expandable, it is loaded,
 * expanded and saved by Audio73640_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of that, so the service fields are normally usable only between
 * those two calls. Each track has a context menu that leads to a track-info dialog filled by
 * background lookups, permission flows for setting a ringtone, notification or alarm sound,
 * sharing, and download/cache actions.
 */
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
 * Track taps arrive through onTrackClicked, track long-presses through onCreateTrackContextMenu,
 * and taps on the control bar buttons through onClick. All of them end in intents to AudioService
 * or in changes to the playlist field.
 */
public class Audio73640 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener, View.OnClickListener {


    /**
     * Created and registered in onStart, then unregistered and set to null in onStop. The null
     * check in onStart is what keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained once in onCreate. Every receiver in this activity is registered with this local
     * manager, so only broadcasts sent inside the app through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop. Within this activity that is the only place the field is
     * read.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    private static boolean enabledFlag = true;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it while the
     * dialog is showing, and onPrepareDialog scrolls back to it once the description has been laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog's content. setTrackInfoFields or the tag-lookup
     * callback writes them, onPrepareDialog reads them, and they survive recreation through the
     * saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up. It is set before the progress dialog is shown, read
     * by onPrepareDialog to choose and start the lookup, and cleared when a result or an error is
     * shown. It is saved as "GettingTrackInfo" so a recreated activity can resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the progress dialog cancels it, onDestroy cancels it,
     * and it is cleared when its result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata lookup gave no usable result. That stream is not
     * queried again until some successful lookup resets this to null. It is volatile because the
     * lookup callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist goes through the playlist manager and not only through resource
     * arrays. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available.
     * refreshPlaylistAdapter or onServiceConnected clears it after use.
     */
    private boolean playFirstPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only while the refresh action is kept in the options menu. startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view to show or hide progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made before the menu item existed, so onCreateOptionsMenu
     * can start the progress later. It is saved across recreation.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be open. onPrepareDialog fills the dialog only
     * when this is set; the dialog's OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the playlist. It may be replaced by the manager's loaded or expanded
     * playlist, or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private static AndromoActivity.AdPolicy andromoHelper = new AndromoActivity.AdPolicy();
    private TrackInfoTask trackInfoTask;
    /**
     * Views cached after a lazy findViewById. onStop and playTrack reset trackTitleView and
     * seekBar to null so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True only for the fully mounted state. A read-only mount reports a different state string,
     * so it counts as not mounted here.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists, its action view is expanded now and the flag ends false. Otherwise
     * the flag ends true and onCreateOptionsMenu calls this method again once the item has been
     * found.
     */
    private void startRefreshProgress() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            startWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startRefreshWhenReady = startWhenReady;
    }

    /**
     * Clearing the deferred flag as well keeps a later menu rebuild from restarting progress that
     * has already finished.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Looks up the seek bar again on every call. When the service holds this activity's playlist,
     * the seek bar, times, title and buttons are synced from the service; otherwise every control
     * is reset to the "no track" state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // current status is empty or "no track". This keeps an error or other
                    // broadcast text from being overwritten. playTrack clears trackTitleView so
                    // that the next sync here refreshes the title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position, so the display falls
                    // back to 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the progress loop. progressRunnable posts itself again every second
                    // for as long as the service reports that it is playing.
                    if (audioService.isPlaying()) {
                        // Track is playing, so update seekbar
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each sync. Only changes made by the user's
                // drag act on playback: they seek the service when it holds this playlist, and
                // they update the time label whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // Make sure play/pause button reflects current state
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeDisplay();

                // Redraws every row, so rows that showed playback state are drawn again now that
                // no track of this playlist is active.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * started, because the intent carries only the file name. The manager answers with a
     * PLAYLIST_SAVED broadcast, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.dradatec.karamna.Audio73640.PlaylistManager.action.SAVE", null,
            this, Audio73640_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73640_playlist.json");
        Audio73640_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Tint for active controls. applyThemeColors replaces it, unless the theme has no toolbar
     * theme and no explicit color was given.
     */
    private int activeColor = -536870913;
    /**
     * Tint for indicators that are off. applyThemeColors derives it from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * The blink timer can leave the time label INVISIBLE, so stopping the timer also makes the
     * label visible again.
     */
    private void resetTimeDisplay() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: title "A", album "B", year "2" gives "A (B, 2)". External links also get " " plus
     * the URI. With no title, the URI alone is used. A non-empty result is wrapped in the
     * listening_to string; an empty one stays empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Use title (+ album, artist, year if they exist) in share text.
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "A", artist "C", year "2" and no album gives "A (C, 2)". An album
                // alone gives "A (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = title + " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackText += artist;
                            if (hasYear) {
                                trackText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackText += year;
                            }
                        }
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }

                // The URI is added even when a title exists. Example: "A" with a visible URL "u"
                // gives "A u".
                if (item.isUrlVisible()) {
                    // Add URI
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                // No title: use URI
                String playlistUri = item.uri;
                if (playlistUri != null && playlistUri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        String nowPlayingText = trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
        return nowPlayingText;
    }

    /**
     * The maximum age is passed on to the manager unchanged. onCreate passes 0 when the track-info
     * dialog was showing or pending, and 24 hours otherwise. If the manager broadcasts
     * PLAYLIST_NOT_LOADED, the receiver falls back to expandPlaylist.
     */
    private void loadPlaylist(long staleAgeMilliSecs) {
        Intent loadPlaylistIntent = new Intent("com.dradatec.karamna.Audio73640.PlaylistManager.action.LOAD", null,
            this, Audio73640_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73640_playlist.json");
        loadPlaylistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", staleAgeMilliSecs);
        startService(loadPlaylistIntent);
    }

    /**
     * TrackMetadata2.empty() is a sentinel compared by identity. With it, or with null, only the
     * playlist title is shown. Artist, album and year are always cleared, so those dialog rows
     * stay hidden.
     */
    private void setTrackInfoFields(AudioItem item, TrackMetadata2 trackData) {
        if (trackData == null || trackData == TrackMetadata2.empty()) {
            this.trackInfoTitle = item.title; // Use title from playlist
            this.trackInfoShoutcast = "";
        } else {
            // Example: playlist title "Radio" and song title "X" give "Radio", a blank line, then
            // "X".
            String br = System.getProperty("line.separator");
            if (trackData.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + br + br + trackData.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Five lines in this order: online or offline status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate. Any nonzero online value counts as
            // online.
            this.trackInfoShoutcast = getString(trackData.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                + getString(R.string.metadata_current_listeners, trackData.currentListeners, trackData.uniqueListeners) + br
                + getString(R.string.metadata_peak_listeners, trackData.peakListeners) + br
                + getString(R.string.metadata_max_listeners, trackData.maxListeners) + br
                + getString(R.string.metadata_bitrate, trackData.bitrate);
        }
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item on both paths, so a metadata lookup never
        // changes it.
        this.trackInfoDescription = item.description;
    }

    /**
     * The pending fields are cleared before the post, so onSaveInstanceState stops saving a lookup
     * that has already finished. The dialog work is posted to handler, which was created with the
     * activity, so the dialog calls run on that thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than just dismissed, so the next
                    // showDialog recreates it and onPrepareDialog starts a fresh lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFields(item, trackData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    String category;
                    // The lookup callback updates lastBadHtml before calling showTrackInfo. A
                    // failed lookup for this URI therefore already matches here and is logged as
                    // "Invalid".
                    if (isDifferentFromLastBad(item.uri)) {
                        category = "Valid 7.html";
                    } else {
                        category = "Invalid 7.html";
                    }
                    Analytics.logEvent("Audio", "Show Track Info", category);
                }
            });
        }
    }

    /**
     * The new mode goes to both the activity's playlist and the service's playlist. The activity's
     * list is shuffled first, and the service's list is shuffled only when hasSameOrder reports
     * that its order differs from the activity's list, or when the activity has no list. The mode
     * is then shown, stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update shuffle indicator icon and color
        updateShuffleIndicator(mode);

        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                // commit writes synchronously, so the new value is in place before the toast
                // appears.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is already set. SEQUENTIAL and any
     * other value reset the shuffle icon and tint it as inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon and
     * differ only in tint, active or inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is given the mode through setRepeatMode, while the activity's playlist field is
     * set directly. The indicator, the preference and the optional toast then follow, in the same
     * order setShuffleMode uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Save the new mode settings
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update repeat mode indicator icon and color
        updateRepeatIndicator(mode);

        // Save mode in preferences for persisting app restarts
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the "which" argument.
     * Back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * Pause shows only when the service is playing and holds this activity's playlist. In every
     * other case play shows, so at most one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isCurrentPlaylistPlaying());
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
        // Also need Pause button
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

    // Checks that the local cache file for the given name exists
    private boolean isCacheFilePresent(String cacheFileName) {
        return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(audioCacheService.getFilePath(cacheFileName)).exists();
    }

    /**
     * A null URI returns false, so it is treated like the stream that last failed and is not
     * queried.
     */
    private boolean isDifferentFromLastBad(String html) {
        return null != html && !html.equals(lastBadHtml);
    }

    /**
     * Pending sound request; -1 means none. These carry the sound type and track position across
     * the rationale dialog, the system permission prompt and the write-settings screen, and each
     * flow resets them to -1 when it finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * requestCode is the sound type code 1, 2 or 3, the same as the context menu group id. It
     * doubles as the permission request code, and onRequestPermissionsResult maps it back to the
     * matching RingtoneManager type. itemId is the playlist index.
     */
    private void requestStoragePermissionAndSave(final int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        // Check permission
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is missing. Either an explanation is shown first, or the system prompt is
        // shown directly; the outcome arrives in onRequestPermissionsResult with the same code.
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted. If shouldShowRequestPermissionRationale is
            // true, display an explanation before requesting the permission again.
            boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldProvideRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK goes on to the system prompt. Cancel, any other button
                                // and dismissal all drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio73640.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission has already been granted, so save the sound
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Installs updatedPlaylist in the service and carries over the service's current track and
     * playback state. When the service has no playlist, the new one is installed as it is. When
     * the service holds a different playlist, the method returns without changing the service.
     */
    private void applyPlaylistFromService(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // The playlists are different objects but hold the same tracks, so the current
                // track is carried over. It uses the service's own index if the new list's item
                // there is the service's current item; otherwise it looks the item up in the new
                // list, first by item and then by URI.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        // Playlist in service is a different playlist from this activity
                        return;
                    }

                    // Example: the service's index is 3 and its current track T now sits at index
                    // 5 of the new list. The check at index 3 fails, indexOf(T) gives 5, and index
                    // 5 becomes current. If neither lookup finds T, the result is -1 and the new
                    // list keeps its own index.
                    int currentItem = servicePlaylist.getCurrentIndex();
                    if (currentItem == -1 || !AudioItem.isSameTrack(updatedPlaylist.getItem(currentItem), audioService.getCurrentItem())) {
                        // No matching current item in updatedPlaylist, so try to get current item from audioService
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentItem = updatedPlaylist.indexOf(currentTrack);
                            if (currentItem == -1) {
                                // Try to match current track's URI in updatedPlaylist
                                currentItem = updatedPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            currentItem = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currentItem)) {
                        updatedPlaylist.setCurrentIndex(currentItem);
                    }
                }
                // Copying the state lets the new list report the service's playing, paused or
                // stopped state.
                updatedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(updatedPlaylist);
            // Resetting the start position means the next play in the service begins at the
            // track's start.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so successive messages replace the text of the same
     * toast rather than creating a new one each time. Null or empty messages are ignored.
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
     * Stores the pending request and asks the user to confirm. OK opens the system screen for
     * changing system settings for this package. The result comes back in onActivityResult under
     * PERM_WRITE_SETTINGS_CALLBACK, which then continues with the storage permission step.
     */
    private void requestWriteSettingsPermission(int pos, int itemId) {
        pendingRequestCode = pos;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dradatec.karamna"));
                            startActivityForResult(intent, PERM_WRITE_SETTINGS_CALLBACK);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    int themeColorRes = -1;

    /**
     * -1 means "use the theme": the active color becomes the primary text color of the toolbar
     * theme. When the theme defines no toolbar theme, activeColor keeps its earlier value. The
     * inactive color is derived from the active one through the toolbar theme, or equals it when
     * there is none. The indicators are tinted inactive here, and updateShuffleIndicator and
     * updateRepeatIndicator retint them for the current modes.
     */
    private void applyThemeColors(int mainColor) {
        if (mainColor == -1) {
            int defaultToolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (defaultToolbarTheme != 0) {
                mainColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, defaultToolbarTheme));
                activeColor = mainColor;
            }
        } else {
            activeColor = mainColor;
        }

        inactiveColor = activeColor;
        int defaultToolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (defaultToolbarTheme != 0) {
            // Inactive color is derived from the active color
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, defaultToolbarTheme), activeColor);
        }

        // Apply main color to active image buttons
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.prev);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A main color other than -1 becomes the control bar background. The secondary color tints the
     * controls, and -1 there falls back to the theme defaults in applyThemeColors.
     */
    @Override
    protected final void applyThemeColor(int mainColor, int secondaryColor) {
        if (mainColor != -1) {
            // Store main color
            barColor = mainColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(barColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony present or type not ringtone. Each failure shows its own toast.
     * On success SetRingtoneService receives the item, the playlist folder and the type, and
     * SetRingtoneReceiver reports any error.
     */
    private void setAsSound(int listItemPos, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(listItemPos)) {
                    item = playlist.getItem(listItemPos);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // This AudioItem uses a live stream, so it can't be saved as a ringtone, alarm or notification
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Ringtones can't be set on devices without telephony
                    if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // The type is always a RingtoneManager constant here, so getSoundTypeName
                        // in the failure toasts never hits its exception branch on this path.
                        Intent setSoundIntent = new Intent(this, SetRingtoneService.class);
                        setSoundIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
                        setSoundIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setSoundIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setSoundIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the current index on the activity's playlist, gives that playlist to the service, and
     * sends PLAY with the position. Nothing is sent when the adapter has no item at that position
     * or no service is bound, but the index has been changed by then anyway.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Forgetting the cached title view makes the next updatePlaybackUi take the title from
            // the service.
            trackTitleView = null;
            // If the service is not bound yet, the play intent is also used to bind it.
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                // Service not bound yet
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                // audioService bound, so update the UI
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists. onSaveInstanceState saves it and
     * onCreate restores it.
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
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the manager a fresh playlist shell with this screen's id, the saved modes and the
     * owner class, then asks it to fill the shell from the four resource arrays and save the
     * result. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and both of those stop the
     * refresh progress started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dradatec.karamna.Audio73640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73640_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73640/playlist_81";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio73640_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73640_track_files);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73640_track_titles);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73640_track_descriptions);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73640_track_types);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73640_playlist.json");
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    private void clearProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener;
     * later calls give the existing adapter the new playlist. The saved scroll position is
     * restored either way. Pending autoplay runs only when a service is bound; otherwise the
     * requests stay pending for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter newAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73640);
            recyclerView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A track starts only when the service is stopped, or paused on a different playlist,
            // so a paused track of this playlist is not replaced. autoPlayTrack is cleared even
            // when nothing was played.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || ((audioService.isPaused()) && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || ((audioService.isPaused()) && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns early, leaving playFirstPending false
                // as it already was.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes under a fixed name. The list position uses the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns OFF when nothing has been stored, so the fallbacks below are
     * reached only when it returns null because no preferences object was obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (null == mode) {
            // If repeat mode has not been saved, then get it from the
            // current playlist or audioService
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF; // Default to no repeat
            }
        }
        return mode;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * As with repeat mode, the saved value defaults to SEQUENTIAL. The playlist and service
     * fallbacks apply only when no preferences object was available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (null == mode) {
            // If preference has not been set, then get it from the
            // current playlist or audioService
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; // Default to no shuffle
            }
        }
        return mode;
    }

    // Gets current repeat mode setting from SharedPreferences
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            String modeName = pref.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            String modeName = pref.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls back to the top row saved by saveListPosition, or to row 0 when nothing has been
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int topVisibleIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisibleIndex);
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible. When a playlist
     * exists, its playback state name and current index are saved in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int topVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleIndex == RecyclerView.NO_POSITION) {
                topVisibleIndex = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topVisibleIndex);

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
     * True whenever the service's playlist is the same playlist as this activity's, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Check if current playlist is the one loaded in the service
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API 23 the system-settings permission is granted at install time, so it counts as
     * writable.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony service counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The group id encodes the action and the item id carries the track position, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * An invalid position leaves the menu empty. Track info is offered only when the item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Routes the control bar buttons. Play sends the current index, or 0 without a playlist. Prev
     * and next go to the service when it holds this playlist; otherwise they only move the
     * activity's own current index and redraw the list. Shuffle toggles between its two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getString(R.string.Audio73640_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio73640");
                }
            } else {
                if (view.getId() == R.id.pause) {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                } else {
                    if (view.getId() == R.id.stop) {
                        if (audioService != null) {
                            startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                        }
                    } else {
                        if (view.getId() == R.id.prev) {
                            if (isCurrentPlaylistPlaying()) {
                                startService(new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass()));
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (view.getId() == R.id.next) {
                                if (isCurrentPlaylistPlaying()) {
                                    startService(new Intent(audioService.getNextAction(),
                                        null, this, audioService.getClass()));
                                } else {
                                    if (playlist != null) {
                                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else if (view.getId() == R.id.indicator_shuffle) {
                                // Toggle shuffle mode
                                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                                }
                            } else if (view.getId() == R.id.indicator_repeat) {
                                // Toggle repeat mode
                                Playlist.RepeatMode repeatMode = getRepeatMode();
                                switch (repeatMode) {
                                    case OFF:
                                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                                        break;

                                    case ONE_TRACK:
                                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                                        break;

                                    case ALL_TRACKS:
                                        repeatMode = Playlist.RepeatMode.OFF;
                                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Item id -1 means no track position, so the item is left to the superclass. Otherwise the
     * group id picks the action and the item id is the playlist position. The Play analytics event
     * is logged only for the groups that start playback: 11, 14 and 15.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: storing the item and showing the progress dialog is enough, because
        // onPrepareDialog starts the lookup for pendingItem.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        boolean trackPlayed = false;
        switch (groupId) {
            // Groups 1 to 3 need permission to write system settings first, then storage
            // permission, and only then is the sound set. The group number is passed on as the
            // request code.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSave(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            // An item with no title and no URI gives empty text, so the share
                            // falls back to "listening to" the app title.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, ResourceHelper.getTitle(this, themeColorRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Downloads the track and plays it when the download completes. The play intent is
            // wrapped in a PendingIntent, together with a nested PendingIntent that reloads the
            // saved playlist. Each PendingIntent gets its own RequestCodes.next() value because
            // extras are ignored when PendingIntents are matched, so a reused code could return an
            // older intent with stale extras.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio73640_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio73640_PlaylistManager.createLoadIntent(this, "Audio73640_playlist.json");
                        playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // The download is started through the bound cache service when it exists,
                        // and through a DOWNLOAD intent otherwise.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            trackPlayed = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download without autoplay. It is skipped for live streams and items that are
            // not downloadable.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;

            // Cancel needs the bound cache service; without it this does nothing.
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                trackPlayed = true;
                break;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewind. For the current track in the service, playback seeks to 0 and the stored
            // progress is reset. For any other track, only the stored progress is reset. The list
            // is redrawn only when something changed.
            case 18:
                // Rewind the track to the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (trackPlayed) {
            getEventName();
            getString(R.string.Audio73640_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio73640");
        }
        return true;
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
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected final boolean isAdAllowed() {
        return andromoHelper.isAllowed(this, "none");
    }

    /**
     * Negative positions are ignored; a row without an adapter position reports -1.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio73640_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73640");
    }

    /**
     * Called on return from the system settings screen. If writing is now allowed and a request is
     * pending, the request continues to the storage permission step; if writing is still denied,
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERM_WRITE_SETTINGS_CALLBACK) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemId != -1)) {
                    requestStoragePermissionAndSave(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73640_activity_title);
        // The control bar comes from a ViewStub. NO_ID keeps the root id the inflated layout
        // defines for itself.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Could not inflate music_controls layout
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;

        // Restores the dialog and menu state saved by onSaveInstanceState. A restored pendingItem
        // marks a lookup still in progress, and onPrepareDialog uses it to start the lookup again
        // when the progress dialog is prepared.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String tracktitle = savedInstanceState.getString("StatusText");
            if (tracktitle != null) {
                setTrackTitle(tracktitle);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (savedInstanceState == null && intent != null) {
            // Index of the track to play once the playlist is ready
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playFirstPending = false;
        // When the manager is idle: an expandable playlist is loaded, with a maximum age of 0
        // while a track-info dialog is showing or pending and 24 hours otherwise; any other
        // playlist is built from the resource arrays and shown at once. When the manager is busy,
        // only the refresh flags are set, and its broadcast delivers the playlist later.
        if (!Audio73640_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73640_track_types, R.array.Audio73640_track_files);
            if (playlistExpandable) {
                // Expandable playlist, so display the refresh menu item
                needRefreshAction = true;
                long staleAgeMilliSecs = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
                loadPlaylist(staleAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73640/playlist_81";
                expander = expander.withResources(this, R.array.Audio73640_track_files,
                        R.array.Audio73640_track_titles,
                        R.array.Audio73640_track_descriptions,
                        R.array.Audio73640_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist Manager is either expanding or loading playlist
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio73640_track_types, R.array.Audio73640_track_files);
            }
            if (Audio73640_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show standard content ad in contentAdLayout ad space
        AdManager.showBanner(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the controls use the toolbar theme's colors until applyThemeColor supplies
        // explicit ones.
        applyThemeColors(-1); // Use default theme colors

    }

    /**
     * Stops the blink timer, cancels any pending lookup and drops the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
        // Cancel any AsyncTask first
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Clear reference to audioService
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned to the action bar when share is visible and removed otherwise. The
     * refresh item is kept only for expandable playlists; capturing it lets startRefreshProgress
     * expand it, and a start deferred by startRefreshWhenReady is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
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
            if (startRefreshWhenReady) {
                // This sets startRefreshWhenReady to false and shows the refresh progress
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Saving the list position before expanding lets restoreListPosition scroll back after the new
     * list arrives. The shuffle items report themselves unhandled, and the repeat items do so when
     * there is no playlist, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch (item.getItemId()) {
        case R.id.refresh:
            // Manually refresh playlist - first save list position
            saveListPosition();
            expandPlaylist();

            getEventName();
            getString(R.string.Audio73640_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio73640");
            Analytics.logEvent("Audio", "Refresh", null);

            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            itemHandled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemHandled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                itemHandled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                itemHandled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                itemHandled = false;
            }
            break;

        case R.id.share:
            // Share text comes from the service's now-playing text plus any visible URL when the
            // service has a track. Otherwise it comes from the current item of the activity's
            // playlist. If both give nothing, it falls back to the app title.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String currentTitle = audioService.getNowPlayingText();
                if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrlVisible()) {
                    // Add URI
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, ResourceHelper.getTitle(this, themeColorRes));
            }
            // Call the Intent to share the text
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            break;

        case R.id.stop:
            // Done from menu bar
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
            break;

        default:
            itemHandled = false;
            break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleMode = shuffleModeItem.getSubMenu();
            if (shuffleMode != null) {
                MenuItem shuffleOnOffItem = shuffleMode.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleOnOffItem != null) {
                    shuffleOnOffItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatMode = repeatModeItem.getSubMenu();
            if (repeatMode != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeOffSingleAllItem = repeatMode.findItem(repeatModeItemId);
                if (repeatModeOffSingleAllItem != null) {
                    repeatModeOffSingleAllItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The last text passed to setTrackTitle. It is compared with the "no track" string to decide
     * whether a title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Binds the cache service, where cacheBound takes the result of bindService, and the audio
     * service. serviceBinding blocks a second bind while a connection is still pending. The three
     * receivers are registered before the UI sync; at that point the audio service is usually not
     * yet connected, and onServiceConnected syncs again.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get default player type
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // If audioService not bound yet, bind it now.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update UI with current playback info
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding; an expansion
     * here is started with save-after-expanding set. Then both services are unbound, the receivers
     * are removed, the cached title and seek bar views are forgotten (which also ends the progress
     * loop), and refresh progress is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the current playlist and its state
        if (playlistExpandable && !Audio73640_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel cacheSyncTask
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        stopRefreshProgress();
    }

    /**
     * Saves the list position every time the user leaves, so a later refresh or reload can scroll
     * back.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save list position when user leaves this activity
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists only: when the manager last reported EXPANDED the list is expanded
     * again; when it reported SAVED it is reloaded with a maximum age of 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // Get playlist status
            PlaylistStatus status = Audio73640_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Re-expand playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload playlist, refreshing it if older than 24 hours
                loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. Cancelling the progress dialog cancels the
     * running lookup and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            final LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface
                    .OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Mark showing flag false
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Mark showing flag false
                        showingTrackInfo = false;
                    }
                });

            dialog = builder.create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Filled from the trackInfo fields each time the dialog is shown. Each optional section,
        // meaning its heading, divider and text, is hidden when its field is null or empty. An
        // empty title shows the "no title" string instead.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title;
                        if (trackInfoTitle != null && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }
                    View artistHeaderTextView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeaderTextView != null) {
                            artistHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderTextView != null) {
                            artistHeaderTextView.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeaderTextView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeaderTextView != null) {
                            albumHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderTextView != null) {
                            albumHeaderTextView.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeaderTextView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeaderTextView != null) {
                            yearHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderTextView != null) {
                            yearHeaderTextView.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeaderTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeaderTextView != null) {
                            shoutcastHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderTextView != null) {
                            shoutcastHeaderTextView.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeaderTextView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeaderTextView != null) {
                            descriptionHeaderTextView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling before layout would have no content height to
                            // scroll within.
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
                        if (descriptionHeaderTextView != null) {
                            descriptionHeaderTextView.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

        // The lookup task is chosen here, each time the progress dialog is shown: the
        // stream-metadata loader for live streams, the asset metadata task for assets, and the
        // remote info task for everything else.
        case DIALOG_GETTING_TRACK_INFO:
            // For a live stream whose URI did not fail last time, the metadata fetch runs. A
            // stream that did fail shows the playlist data at once with no request.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        // Live audio stream
                        pendingItem = item;
                        HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 data) {
                                // Any real result clears lastBadHtml, so the next lookup of any
                                // stream is tried again; a null or empty one records this stream.
                                if (data != null && data != TrackMetadata2.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, data);
                            }
                        };

                        // Try to get TrackData metadata object from 7.html
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        pendingTask = task;
                        task.execute(item.uri); // Kick off the background task
                    } else {
                        // Last attempt to use 7.html for this stream failed
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else {
                    // Shared by the asset and remote tasks. It dismisses the progress dialog it
                    // was built for, then on the handler thread fills the fields from the playlist
                    // and overlays the tags. Artist, album and year are taken as delivered, so
                    // null values leave those sections hidden.
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            // The tags are shown, with the playlist's title when the file has none.
                            final AudioItem audioItem = item;
                            (dialog).dismiss();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfoFields(audioItem, TrackMetadata2.empty());
                                        if (title != null && title.length() > 0) {
                                            trackInfoTitle = title;
                                        }
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            Analytics.logEvent("Audio", "Show Track Info", "Generic Info");
                        }
                    };

                    pendingItem = item;
                    // Asset tracks are opened relative to the playlist folder when it has one.
                    // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A missing asset
                    // clears the pending state and shows a toast with the URI.
                    if (item.isAsset()) {
                        // Asset track
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String file;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                file = assetFolder + "/" + item.uri;
                            } else {
                                file = item.uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(file);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.asset_file_not_found, item.uri));
                                        Analytics.logEvent("Audio", "Show Track Info", "Error (Asset not found)");
                                    }
                                });
                            }
                        }
                    } else {
                        // File or URL track
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String msg = getString(R.string.track_data_null);
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showToast(msg);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Codes 1 to 3 are the sound types passed as request codes by requestStoragePermissionAndSave.
     * An empty result array means the request was cancelled, and that, like a denial, sets
     * nothing. The pending request is cleared for every code, including those handled by the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Keys written here match those read in onCreate. The scroll offset is refreshed only while
     * the info dialog is showing, and pendingItem is stored only while a lookup is pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73640_activity_title);
    }

/******************************************************************************
 Private constants and vars
 ******************************************************************************/

    // Preference names and keys
    private static final String SHARED_PREFERENCES_NAME = "com.dradatec.karamna.AudioActivity";
    /**
     * Preference keys. Their values are the enum names written by setShuffleMode and
     * setRepeatMode.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    private int barColor;

    // Constants for managing player dialogs
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Request code for the system settings screen. It differs from the permission request codes 1
     * to 3 that the sound types use.
     */
    private static final int PERM_WRITE_SETTINGS_CALLBACK = 50; // Write System settings permission request

    /**
     * Intent extra holding the playlist index to start once the playlist is ready.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private AudioServiceReceiver audioReceiver;
    private Toast toast = null;

    /**
     * serviceBound is set once the connection arrives. serviceBinding is set when bindService is
     * called and stays set until onStop, so a second bind is not requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * These flags gate the context menu entries and their actions. They also gate the share action
     * bar item and the blink phase.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so runnables posted from lookup callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrack = -1; // Index of playlist item to play when current playlist loads

    private PlayerType playerType = PlayerType.STREAM;


    private AudioService audioService;
    /**
     * On connect: the UI is synced, blinking starts if this playlist is paused in the service, and
     * the two playlists are reconciled. If the service already holds this same playlist with
     * tracks, the activity adopts the service's instance so both share one object. If the
     * service's playlist is null or empty, the activity's playlist is given to the service. A
     * different, non-empty service playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Update the playback UI to match the audioService
            updatePlaybackUi();

            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Computed before the playlists are reconciled. It uses the same rule as
                // refreshPlaylistAdapter: the service is stopped, or it is paused on another
                // playlist.
                boolean autoPlayAllowed = audioService.isStopped() || ((audioService.isPaused()) && !playlist.isSamePlaylist(servicePlaylist));
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same tracks, so use the service's playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // audioService playlist does not exist or is empty so update with this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending autoplay requests wait for the service connection. autoPlayTrack wins
                // over playFirstPending, and both are cleared once one has been used. The track
                // plays under the same guard as refreshPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    if (autoPlayAllowed) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Update on-screen playlist mode indicators
            updateModeIndicators();
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    /**
     * Keeps the cache service reference used by the download, cancel, rewind and delete actions
     * and by isCacheFilePresent. On connect the service is given the shared cache file name and
     * this screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73640_cache.dat");
        }

        // Unlike onStop, this keeps the audioCacheService reference, so cache calls can still
        // reach the old object.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. It starts when playback
     * pauses, and resetTimeDisplay or onDestroy stops it.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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
     * Reposts itself every second while the service reports that it is playing. The loop ends when
     * playback stops, when onStop clears seekBar, or when onDestroy clears audioService.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the progress bar
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };


/******************************************************************************
 Private helper classes
 ******************************************************************************/

    // Handles audioService broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // Preparing already shows the pause button and a zero position. Stopped clears the
            // progress and blanks the title unless it reads "no track". Playing does a full sync,
            // which also restarts the progress loop. Paused starts blinking. After any state
            // change the list is redrawn.
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTimeDisplay();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Stopped:
                    clearProgress();
                    updatePlayPauseButtons(false);
                    resetTimeDisplay();
                    if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTimeDisplay();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Update the currently playing item's text color
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                } else {
                    // Empty text becomes "no track". When the service is stopped, incoming text is
                    // blanked unless the title already reads "no track", matching the Stopped
                    // handling above.
                    if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                        if (text != null && text.length() != 0) {
                            if (audioService != null) {
                                if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                        } else {
                            text = getString(R.string.no_track);
                        }
                        setTrackTitle(text);
                    } else {
                        if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
                            // Ignore this broadcast
                        } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                            String text = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                            if (text != null) {
                                setTrackTitle(text);
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A failed set shows the service's message; a successful one shows nothing
            if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio73640.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                        Toast.LENGTH_LONG).show();
            }

        }
    }


    /**
     * Handles results from the playlist manager. LOADED and EXPANDED both adopt the manager's
     * static playlist, apply the saved modes, reconcile with the service, rebuild the adapter and
     * refresh the indicators. LOADED also saves the list back, while EXPANDED stops refresh
     * progress. NOT_LOADED starts an expansion, and only an ERROR_EXPANDING status stops the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded, so populate recyclerView
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73640_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromService(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Saving right after loading stores the saved repeat and shuffle modes just
                    // applied to the playlist.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update on-screen controls
                    updatePlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else {
                if ("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Playlist not loaded, so need to expand playlist
                    expandPlaylist();
                } else {
                    boolean samePlaylist = false;
                    if (audioService != null) {
                        samePlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                    }
                    if ("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // Got expanded playlist from service, so refresh adapter
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loadedPlaylist = Audio73640_PlaylistManager.getCurrentPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            applyPlaylistFromService(playlist);
                            refreshPlaylistAdapter();
                            updateModeIndicators();
                            if (samePlaylist) {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        stopRefreshProgress();
                    } else if ("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        // Nothing to do
                    } else if ("com.dradatec.karamna.Audio73640.PlaylistManager.broadcast.ERROR".equals(action)) {
                        // Error from Playlist Manager has been broadcast
                        String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                        if (statusName != null) {
                            PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                            switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshProgress();
                                break;

                            default:
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs in the background over every playlist item, stopping early if cancelled. It reconciles
     * the cache service's records with the files on disk and with the audio service's playback
     * state. onPostExecute redraws the list only when some record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73640 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheUpdated = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with an empty
                    // item, so no item here counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isInCache(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // An item marked as downloaded whose file is gone, or whose cache
                                // is disabled, loses the mark. An item in DOWNLOADED state without
                                // the mark gets it if the file exists, and is reset to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        // Cache file does not exist, so mark as not cached
                                        activity.audioCacheService.setDownloaded(itemUri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Check if item is queued for downloading
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrent)) {
                                    // Not the currently playing item, so mark it stopped
                                    activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused. When neither applies, the
                            // item is skipped and its state stays as it was.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState currentState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        currentState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        currentState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(itemUri, currentState);
                                cacheUpdated = true;
                            }
                        }
                    }

                } else { // audioService == null
                    int count = activity.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Cache file does not exist, so mark as not cached
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return cacheUpdated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean, so this cast holds. A cancelled task does
            // not redraw.
            Boolean cacheUpdated = (Boolean) result;
            if (!isCancelled() && cacheUpdated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
