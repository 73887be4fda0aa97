/*
 * Shows one playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService and a bound
 * AudioCacheService. onCreate either builds the playlist directly from resource arrays or asks
 * Audio73806_PlaylistManager to load or expand it. The manager answers with local broadcasts;
 * PlaylistManagerReceiver stores the result in the playlist field and pushes it into the player
 * with syncServicePlaylist. onStart binds both services and registers three receivers, and onStop
 * saves, unbinds and unregisters, so service references are usable only between the two. Per-track
 * context menus open track-info dialogs, set ringtones after permission prompts, share, and manage
 * cached downloads.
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

public class Audio73806 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextMenuListener,
               ActivityCallbacks.ColorListener,
               ActivityCallbacks.PlaybackErrorListener {

    static private boolean defaultFlag = true;

    // passed to the audio service when the service playlist is reset on connecting
    static private boolean resetOnConnect = false;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO is the spinner whose onPrepareDialog starts a metadata task.
     * DIALOG_TRACK_INFO displays the fields that the task's callback fills in.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Values 1 to 3 do two jobs: they are the pendingRequestCode values and the runtime-permission
     * request codes, so onRequestPermissionsResult can map them back to a ringtone type.
     * REQUEST_MANAGE_WRITE_SETTINGS is used only with startActivityForResult. Keeping it apart
     * from 1 to 3 lets onActivityResult recognise the return from the system settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * The field is static, so every instance of this activity consults the same AdPolicy object.
     * isAdAllowed passes it the fixed key "none".
     */
    private static AndromoActivity.AdPolicy feedbackHelper = new AndromoActivity.AdPolicy();

    @Override
    protected final boolean isAdAllowed () {
        return feedbackHelper.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd() {
        // The base class loads the ad first; the banner is then placed in the layout's
        // contentAdLayout container.
        super.loadContentAd();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
    }

    @Override
    protected final boolean isDrawerEnabled () {
        return false;
    }

    @Override
    protected final void applyThemeColor (int backgroundColor, int accentColor) {
        // A background of -1 means no colour was supplied, so the stored toolbar colour and the
        // controls bar are left alone. The accent is always forwarded, and applyThemeColors treats
        // -1 as "resolve from the toolbar theme".
        if (backgroundColor != -1) {
            toolbarBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected final String getAnalyticsCategory () {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio73806_activity_title);
    }

    /**
     * Only the exact MEDIA_MOUNTED state counts. Read-only or other mounted states return false,
     * and setTrackAs then refuses to set the sound.
     */
    private static boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Lower-cases "Audio" + "_event", so the result is always "audio_event".
     */
    private static String getEventName () {
        String name = "Audio" + "_event";
        return name.toLowerCase();
    }

    /**
     * When the menu already exists, the refresh action view is expanded now and progressWhenReady
     * is cleared. Otherwise only the flag is set, and onCreateOptionsMenu starts the animation
     * once the menu item exists. onSaveInstanceState also saves this flag.
     */
    private void startRefreshAnimation()
    {
        boolean progressStartOnUpdate = true;

        if (refreshMenuItem != null)
        {
            // note: the refresh menu item may have been queried before the menu
            // was created, leading to a NULL menu item reference
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartOnUpdate = false;
        }

        // if the refresh menu item was not available to begin with (e.g.,
        // because the menu was not yet created), just set the state and update
        // when the menu is created (if possible)
        progressWhenReady = progressStartOnUpdate;
    }

    /**
     * The flag is cleared even when there is no menu item yet. This stops a later
     * onCreateOptionsMenu from restarting an animation whose expand or load has already finished.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /*
     * Remote status
     */

    private String statusText;

    /**
     * The seek bar is looked up again on every call because onStop nulls the seekBar field. There
     * are two outcomes. If this activity's playlist is the one in the player, the bar is enabled
     * and synced to the service's duration and position. Otherwise the bar, times and title are
     * reset to the empty state and the rows are redrawn. The listener is reattached each time the
     * first branch runs.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached yet, nothing has been
                    // shown, or the text is still the no-track string. An error message or
                    // broadcast text set since then survives. playTrackAt nulls trackTitleView on
                    // purpose to force this replacement.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means the service has none. The bar is then put at 0 and
                    // the label keeps the "0:00" default instead of a formatted value.
                    int progress = audioService.getCurrentPosition();
                    String progressText = "0:00";
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(progressText);
                    int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        // This starts the progressRunnable chain. The runnable posts itself again
                        // every 1000 ms only while the service reports playing, so a paused or
                        // stopped player ends it.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags act here, not programmatic setProgress calls. The
                            // seek is sent only if this playlist is still the service's playlist
                            // at drag time, but the time label follows the thumb either way.
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                String progressText = TimeFormatter.format(progress);
                                setCurrentTimeText(progressText);
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );

                // audioService cannot be null in this branch, because the enclosing check required
                // it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // This runs when the service is unbound or is playing a different playlist. The
                // controls show a neutral state, and any paused-time blink is stopped so the time
                // stays visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showStatusText();

                // uncheck any check marks
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the action and the file name. The playlist object itself reaches the
     * manager through the static setLoadedPlaylist, which must be called before startService so
     * the manager has it when the intent runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dradatec.karamna.Audio73806.PlaylistManager.action.SAVE", null, this,
                Audio73806_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73806_playlist.json");
        Audio73806_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    //------------------------------
    // Track info dialog
    //------------------------------

    boolean showingTrackInfo;       // true if the track info dialog is currently showing
    int trackInfoScrollY;           // saved scroll position of track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;      // shoutcast: server status
    String trackInfoDescription;
    AudioItem pendingTrackItem;     // set when getting the track info
    TrackInfoTask trackInfoTask;    // set when getting the track info
    private View trackInfoView;     // view of track info dialog
    volatile String lastBadHtml;    // last file for which the HTML was bad

    /**
     * A null uri makes this false. An item without a uri therefore never starts a fetch, and its
     * analytics label reads as invalid.
     */
    private boolean isDifferentFromLastBad (String audioFile) {
        return audioFile != null && !audioFile.equals(lastBadHtml);
    }

    /**
     * The task and pending item are cleared first, so a later cancel of the progress dialog finds
     * nothing to cancel. The rest is posted to the handler created with the activity. Dialog calls
     * therefore run on that handler's thread, whichever thread the fetch listener used.
     */
    private void showTrackInfo (final AudioItem audioItem, final TrackMetadata2 metadata) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run () {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    // The metadata is compared by identity with TrackMetadata2.empty(), which
                    // onPrepareDialog passes when the fetch is skipped. For example, an item
                    // titled "Radio" with song title "Song" gives "Radio", two line separators,
                    // then "Song". An empty song title leaves just "Radio".
                    if (metadata != null && metadata != TrackMetadata2.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineEnd + lineEnd + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The online field is read as a flag: any non-zero value picks the online
                        // string. The listener counts, peak, max and bitrate are formatted into
                        // their string resources, one per line.
                        String statusText = metadata.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcastInfo = statusText + lineEnd + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineEnd + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    // Artist, album and year are blanked, so values from a previously shown file
                    // track cannot leak into a stream's dialog. onPrepareDialog hides each section
                    // whose text is empty.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // The scroll position is reset, and showingTrackInfo must be true before
                    // showDialog. onPrepareDialog fills the dialog only when the flag is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label reflects lastBadHtml, which the fetch listener updates just before
                    // calling here. A failed fetch for this uri therefore logs "Invalid 7.html".
                    Analytics.logEvent("Audio" /*category*/,
                            "Show Track Info" /*action*/,
                            isDifferentFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html" /*label*/);
                }
            });
        }
    }

    /**
     * Set by cacheConnection and nulled in onStop. Callers that use it directly check for null
     * first, or else fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Any running sync task is cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sequential mode shows the shuffle icon in the secondary colour; shuffle mode uses the
     * primary colour. Values other than SHUFFLE fall through to the sequential handling via the
     * default label.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorImageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorImageView != null) {
            int color;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
            }
            indicatorImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist and the service's playlist are updated separately, because they may
     * be different objects. The mode is then saved under PREF_KEY_PLAYLIST_MODE, and any non-empty
     * toast message is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlistToSave = audioService != null ? audioService.getPlaylist() : null;
        if (playlistToSave != null) {
            playlistToSave.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it does not already have the same order as
            // the activity's just-shuffled list. When both hold the same order, it is not shuffled
            // a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
                    !playlistToSave.hasSameOrder(playlist))) {
                playlistToSave.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);// Save the value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, for example "SHUFFLE", and readStoredShuffleMode parses
                // it back with valueOf. Renaming an enum constant would make older stored values
                // throw.
                editor.putString(PREF_KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImageView != null) {
            int color;
            switch (repeatMode) {
                default:
                case OFF: {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicatorImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorImageView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
            }
            // This call replaces any filter set inside the switch, so the colour chosen above is
            // what finally shows.
            indicatorImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Repeat mode goes to the service through setRepeatMode, then onto the activity's playlist,
     * the indicator and the preferences. The steps are independent, and each is skipped when its
     * target is null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Apply the value
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist playlistToSave = playlist;
        if (playlistToSave != null) {
            playlistToSave.repeatMode = repeatMode;
        }
        // Update the indicators
        updateRepeatIndicator(repeatMode);
        // Save the value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons, so it must branch on the button constant it
     * receives. The cancel listener covers dismissal by back press or an outside touch, which
     * reaches neither button.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // indicator state values
    private static final int INDICATOR_STOPPED = 0; // not playing
    /**
     * Indicator states used only inside updatePlayPauseButtons.
     */
    private static final int INDICATOR_PLAYING = 1; // currently playing

    /**
     * Exactly one of the two buttons is visible at a time. Pause shows only when the caller says
     * playing and this activity's playlist is the service's playlist, so another list playing
     * still shows Play. The button views are looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int state = INDICATOR_STOPPED;
        if (playing && isCurrentPlaylistPlaying()) {
            state = INDICATOR_PLAYING;
        }

        boolean showIndicator = true;
        if (state == INDICATOR_PLAYING) {
            showIndicator = false;
        }

        // set the play/pause button visibility
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showIndicator) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showIndicator) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The view lookup is cached on first use; the time labels are never cleared here, so they stay
     * cached for the activity's life.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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

    /**
     * statusText records the title even when no view exists yet. onSaveInstanceState saves it, and
     * refreshPlayerUi and the receivers compare it with the no-track string.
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
     * Does nothing unless both the blink timer and the time view exist. It stops the blink and
     * leaves the time visible, so a paused blink never ends in the hidden phase.
     */
    private void showStatusText() {
        // show the status text
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single Toast is kept and its text is replaced. Quick repeated toggles therefore update one
     * visible message instead of queuing several. Null or empty messages are ignored.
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
     * The checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and telephony present when a ringtone is requested. Each failure shows its own
     * toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports back through SetRingtoneReceiver.
     */
    private void setTrackAs(int index, int ringtoneType) {
        if (isSdCardMounted()) {
            Playlist filePlaylist = playlist;
            if (filePlaylist != null) {
                AudioItem audioItem = filePlaylist.isValidIndex(index) ?
                    filePlaylist.getItem(index) :
                    null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeLabel = getRingtoneTypeLabel(ringtoneType);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeLabel);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone radio. Notification and alarm sounds skip this check.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", filePlaylist.folder);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeLabel = getRingtoneTypeLabel(ringtoneType);
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, typeLabel);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE. A missing TelephonyManager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other type throws
     * IllegalArgumentException, so callers must pass one of these three constants.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId = R.string.ringtone;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    // builds the "listening to" text: title (details) and, if shareable, the item's uri
    private String buildListeningToText(AudioItem audioItem) {
        // With a null item or no title and no uri, the result is an empty string, so the callers
        // fall back to the track title hint.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The extra details are added in brackets. Title "Song" with artist "A" and year
                // "1999" gives "Song (A, 1999)". With only album "B" it gives "Song (B)", with
                // only year "1999" it gives "Song (1999)", and with none of the three the title is
                // unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When the item allows its URL to be shown, the uri is appended after a single
                // space, for example "Song (A) " followed by the uri.
                text = audioItem.isUrlVisible() ?
                        (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                // An item without a title falls back to its bare uri. If the uri is also empty,
                // the text stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string. Empty text is returned as
        // "" so that callers can substitute ResourceHelper's title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Below Android M the write-settings grant does not exist, so this is always true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Compares playlists only: true when the service is bound, a playlist exists, and the service
     * holds the same playlist. It does not check whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The local current index is set even if no service is bound, so the row highlight moves
     * anyway. The item comes from the adapter rather than the playlist, and an index the adapter
     * cannot resolve ends the method.
     */
    private void playTrackAt (int index) {
        AudioItem audioItem;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem == null) {
            return;
        }

        if (audioService != null) {

            // set the item in the service as the current track
            audioService.setPlaylist(playlist);
            // Playback restarts from the beginning without auto-play. The explicit play intent
            // with TRACK_INDEX is what starts the chosen track.
            audioService.startPosition = 0;

            // Start the audio service
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            startIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes refreshPlayerUi's title condition true. The
            // next refresh therefore replaces the title with the new track's now-playing text.
            trackTitleView = null;
            // Before the connection arrives, the bind is issued from here and bindRequested keeps
            // onStart from binding a second time. Once bound, the controls are refreshed straight
            // away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * After the system write-settings screen returns, a granted permission resumes the saved
     * ringtone request. checkAndSetRingtone may then still ask for storage permission. A refusal
     * drops the pending request. super always sees the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkAndSetRingtone(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative indexes, such as a click on a position with no item, are ignored before anything is
     * played or logged.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        // analytics event
        String eventType = getEventName();
        String itemId = getString(R.string.Audio73806_activity_title);
        Analytics.logEvent(
                "Audio",
                "Play" /*category*/,
                "Audio73806" /*label*/);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A pending ringtone request, with -1 meaning none. It is set by checkAndSetRingtone and
     * requestWriteSettingsPermission, and must survive the trip through a dialog, the settings
     * screen or the permission prompt. onActivityResult and onRequestPermissionsResult consume it,
     * and any decline or cancel clears it.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Records the request first, so asynchronous prompts can resume it. Without storage permission
     * it either explains first through a confirm dialog or asks directly, and the answer arrives
     * in onRequestPermissionsResult. With permission it calls setTrackAs at once with the
     * RingtoneManager type matching the code and clears the pending state.
     */
    private void checkAndSetRingtone (int requestCode, int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        boolean hasWriteExtStoragePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
        if (!hasWriteExtStoragePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialogInterface, int which) {

                                switch (which) {
                                    // OK asks for storage permission using pendingRequestCode as
                                    // the request code, so the result comes back under 1, 2 or 3.
                                    // Cancel or any other button clears the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the permissions request
                                        ActivityCompat.requestPermissions(Audio73806.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // show the permissions request without asking for justification
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // no need to ask for permission
            switch (requestCode) {
                // Request codes outside 1 to 3 match no case and set nothing, but the pending
                // state is still cleared below.
                case REQUEST_SET_RINGTONE: {
                    setTrackAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_SET_NOTIFICATION_SOUND: {
                    setTrackAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_SET_ALARM_SOUND: {
                    setTrackAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package.
     * On OK the result returns to onActivityResult with code REQUEST_MANAGE_WRITE_SETTINGS.
     * Declining or cancelling forgets the request.
     */
    private void requestWriteSettingsPermission (int requestCode, int itemIndex) {

        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialogInterface, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: data uri tells the settings screen which
                                // application's write-settings switch to show.
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Keys in the named preference file from getPrefs. That file is separate from the
     * activity-private one used for the list position.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * A named, private preference file. Unlike getPreferences it is not tied to this activity's
     * class, so any code opening the same name reads the same shuffle and repeat values.
     */
    private SharedPreferences getPrefs () {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * A missing key defaults to OFF, so the result is null only when getPrefs returns null. A
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readStoredRepeatMode () {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are consulted only when
     * the stored read gives null.
     */
    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = readStoredRepeatMode()) == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as readStoredRepeatMode: a missing key defaults to SEQUENTIAL, and an unknown
     * stored name throws.
     */
    private Playlist.ShuffleMode readStoredShuffleMode () {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;

    }

    /**
     * The stored value wins. The playlist, the service and SEQUENTIAL are fallbacks for a null
     * stored read only.
     */
    private Playlist.ShuffleMode getShuffleMode () {
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = readStoredShuffleMode()) == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Dispatches the music-control buttons. Play, pause and stop send intents to the bound
     * service. Previous and next act on the service only when it holds this playlist; otherwise
     * they move the local index and redraw the rows. Shuffle toggles, and repeat steps through its
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Without a bound service, Play does nothing. Otherwise it pushes this playlist into
            // the service and starts it at the playlist's current index, or 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    // set the item in the service as the current track
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start the audio service
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    // analytics event
                    String eventType = getEventName();
                    String itemId = getString(R.string.Audio73806_activity_title);
                    Analytics.logEvent(
                            "Audio",
                            "Play",
                            "Audio73806");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // When another list or nothing is playing, previous only moves the highlight in
                // this list without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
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
                    return;
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent startIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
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
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Two-way toggle based on the effective mode from getShuffleMode. The toast text
                // confirms the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, and each step shows
                // its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id carries the track index.
     * onContextItemSelected reads both back. Track info is offered only for a non-null item, the
     * ringtone entry also needs telephony, and each entry is gated by its allowed flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuType.TRACK_INFO_TYPE, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(ContextMenuType.SET_RINGTONE_TYPE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(ContextMenuType.SET_NOTIFICATION_SOUND_TYPE, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ContextMenuType.SET_ALARM_SOUND_TYPE, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(ContextMenuType.SHARE_TYPE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index travels as the menu item id. -1 marks an item without a track and goes
        // straight to super.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Only stores the item and opens the spinner. onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the fetch based on pendingTrackItem.
                case ContextMenuType.TRACK_INFO_TYPE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Write-settings permission is checked first. Without it the request detours
                // through the settings screen and resumes in onActivityResult before the storage
                // check.
                case ContextMenuType.SET_RINGTONE_TYPE: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            checkAndSetRingtone(REQUEST_SET_RINGTONE, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                }

                case ContextMenuType.SET_NOTIFICATION_SOUND_TYPE: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkAndSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                }

                case ContextMenuType.SET_ALARM_SOUND_TYPE: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkAndSetRingtone(REQUEST_SET_ALARM_SOUND, index);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                }

                // The share text comes from buildListeningToText. If that is empty, the title that
                // ResourceHelper gives for trackIndexHint is wrapped in the same listening_to
                // string. A missing item or playlist shows a toast and shares nothing.
                case ContextMenuType.SHARE_TYPE: {
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String extraText = buildListeningToText(audioItem);
                                if (extraText.length() == 0) {
                                    String name = ResourceHelper.getTitle(this, trackIndexHint);
                                    extraText = getString(R.string.listening_to, name);
                                }
                                // share the current track
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Builds a PendingIntent that plays this track through AudioService. It carries
                // the index, playlist id, manager prefix, title and a second PendingIntent that
                // reloads the saved playlist file. The cache service receives it with autoplay
                // set. Live streams and non-downloadable items are ignored.
                case ContextMenuType.DOWNLOAD_AND_PLAY_TYPE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next().
                            // PendingIntents that differ only in extras would otherwise match an
                            // existing one and reuse its extras.
                            int requestCode = RequestCodes.next();
                            Playlist itemPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio73806_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio73806_PlaylistManager.createLoadIntent(this,
                                    "Audio73806_playlist.json");
                            playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playItemAction = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // With the cache service bound the download starts directly. Otherwise
                            // a DOWNLOAD intent carries the uri, the autoplay flag and the play
                            // action, so the service can act without a binding.
                            if (playItemAction != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playItemAction);
                                }
                                else {
                                    Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playItemAction);
                                    startService(intent);
                                }

                                // analytics event
                                String eventType = getEventName();
                                String itemId = getString(R.string.Audio73806_activity_title);
                                Analytics.logEvent(
                                        "Audio" /*category*/,
                                        "Play",
                                        "Audio73806" /*label*/);
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // The same bound-or-intent split as download-and-play, but autoplay is false and
                // no play action is attached.
                case ContextMenuType.START_DOWNLOAD_TYPE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadFile(audioItem.uri, false);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; without it the request is dropped.
                case ContextMenuType.CANCEL_DOWNLOAD_TYPE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both play groups behave identically: they play the track at the menu's index and
                // log a Play event.
                case ContextMenuType.PLAY_ITEM_TYPE:
                case ContextMenuType.PLAY_ITEM_ALT_TYPE: {
                    playTrackAt(index);

                    // analytics event
                    String eventType = getEventName();
                    String itemId = getString(R.string.Audio73806_activity_title);
                    Analytics.logEvent(
                            "Audio" /*category*/,
                            "Play",
                            "Audio73806" /*label*/);
                    break;
                }

                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds. For any other row they do nothing.
                case ContextMenuType.PAUSE_ITEM_TYPE: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {

                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }

                case ContextMenuType.STOP_ITEM_TYPE: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(index)) {

                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent startIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                }

                // For the service's current track, playback seeks to 0 and its cached progress is
                // zeroed. For other rows only the cached progress is zeroed, and only when the
                // cache service is bound. Rows are redrawn only if something changed.
                case ContextMenuType.RESET_TRACK_TYPE: {
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean itemStateChanged = false;
                        if (samePlaylist && playlist.isCurrentIndex(index)) {

                            // reset the current track in the service
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // seek to the start of the track
                            audioService.seekTo(0);

                            // reset the track in the cache service
                            if (audioCacheService != null) {
                                String currentLocation = playlist.getUri(index);
                                audioCacheService.setProgress(currentLocation, 0);
                            }
                            itemStateChanged = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                String currentLocation = playlist.getUri(index);
                                audioCacheService.setProgress(currentLocation, 0);
                                itemStateChanged = true;
                            }
                        }
                        if (itemStateChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy of the item's uri, directly when bound and through a
                // DELETE intent otherwise.
                case ContextMenuType.DELETE_DOWNLOADED_FILE_TYPE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to super and return its answer. Every recognised group returns
                // true, even when its guards skipped the work.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }


    /**
     * Runs in the background to bring the cache service's per-item states in line with files on
     * disk and with what the player is doing. It returns a Boolean telling whether anything
     * changed, and onPostExecute then redraws the rows. owner must be set before execute, because
     * doInBackground reads its fields directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio73806 owner;

        @Override
        protected Object doInBackground (Object[] args) {

            boolean changed = false;
            // keepCacheFiles false forces cacheFileExists to false below. With caching disabled,
            // every downloaded flag is cleared and DOWNLOADED states are reset to NONE.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepCacheFiles = CachePreferences.isCacheEnabled();
                boolean removeQueued = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {

                    // determine whether or not the currently playing track is in the adapter playlist
                    boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // With another playlist in the service, the current track is compared against
                    // AudioItem.empty(). playingCurrentPlaylist is also false then, so no row is
                    // treated as the playing one.
                    AudioItem currentTrack = playingCurrentPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    // iterate each item of the playlist
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {

                        // if the task was canceled, just return
                        if (isCancelled()) {
                            // Cancellation is checked once per item, so a cancel takes effect
                            // before the next item and any changes made so far stay.
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String name = audioItem.uri;
                            boolean audioItemIsCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (owner.audioCacheService.isInCache(name)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(name);

                                // if the item is cached, clear the caching state if necessary
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists =
                                            keepCacheFiles &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        owner.audioCacheService.setDownloaded(name, false);
                                        changed = true;
                                    }
                                }

                                // if the item is not cached, clear any other caching state if necessary
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists =
                                            keepCacheFiles &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists) {
                                        owner.audioCacheService.setDownloaded(name, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(name, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched earlier in this
                                // pass, so updates made just above are seen only if setDownloaded
                                // and setState change that same object.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when auto-download is enabled.
                                // Live streams and non-downloadable items stay queued.
                                if (removeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri, false);
                                    }
                                }

                                // clear the currently playing or streaming state of
                                // any track that isn't the current track.
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the service's current track from this playlist may keep
                                    // a PLAYING or STREAMING state. Any other row is set to
                                    // STOPPED.
                                    if (!playingCurrentPlaylist || !audioItemIsCurrentTrack) {
                                        owner.audioCacheService.setState(name, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // if the item is the current track playing from the same playlist,
                            // make it a playing or paused item in the cache list, if necessary
                            if (playingCurrentPlaylist && audioItemIsCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(name, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(name, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                // otherwise make sure the item is shown as paused
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(name, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a bound player only the file reconciliation runs. Playing states are
                    // left as they are, because there is no current track to compare with.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // if the task was canceled, just return
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String name = audioItem.uri;
                            if (owner.audioCacheService.isInCache(name)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(name);

                                // if the item is cached, clear the downloaded state if necessary
                                if (cacheItem.downloaded) {
                                    boolean cacheFileExists =
                                            keepCacheFiles &&
                                                    owner.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFileExists) {
                                        owner.audioCacheService.setDownloaded(name, false);
                                        changed = true;
                                    }
                                }

                                // if the item is not cached, clear any other caching state if necessary
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists =
                                            keepCacheFiles &&
                                                    owner.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFileExists) {
                                        owner.audioCacheService.setDownloaded(name, true);
                                    }
                                    else {
                                        owner.audioCacheService.setState(name, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute (Object result) {
            // doInBackground always returns a Boolean, so this cast holds. Nothing is redrawn when
            // the task was cancelled.
            Boolean changed = (Boolean) result;

            // if the recycler view needs to be refreshed, cause it to refresh itself
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled () {
        }
    }

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time if timeVisible is set and hides it otherwise, then flips
            // the flag. Since the flag starts false, the first tick hides the time.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    private boolean timeVisible = false;

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is kept only when showShareAction is set; otherwise the item is removed
        // from the inflated menu.
        if (showShareAction) {
            MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null) {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharedItem != null) {
                    sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharedItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // only create the refresh button if the playlist is expandable
        if (needRefreshAction) {
            // The menu item is kept so startRefreshAnimation can expand it later. If an animation
            // was requested before the menu existed, it starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu from the same inflater and decides the return value.
        return super.createOptionsMenu(inflater, menu);
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        boolean handled = false;
        Intent intent;
        int id = item.getItemId();

        switch (id) {
            // The list position is saved first, so the redisplay after expansion can scroll back.
            // Expansion itself is asynchronous and ends in the PLAYLIST_EXPANDED broadcast.
            case R.id.refresh: {
                saveListState();
                expandPlaylistFromResources();

                // analytics event
                String eventType = getEventName();
                String itemId = getString(R.string.Audio73806_activity_title);
                String itemName = "Audio73806";
                Analytics.logEvent(
                        "Audio" /*category*/,
                        "Refresh",
                        itemName /*label*/);
                Analytics.logEvent("Audio" /*category*/,
                        "Refresh", null /*label*/);

                handled = true;
                break;
            }

            case R.id.share: {
                String extraText = "";
                // When the service has a track, its now-playing text is shared, with the no-track
                // string excluded, and the item's uri is appended when it may be shown. Otherwise
                // the playlist's current item is described. Empty text falls back to the title
                // from ResourceHelper.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, name);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlVisible()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    extraText =  buildListeningToText(audioItem);
                }

                if (extraText.length() == 0) {
                    String name = ResourceHelper.getTitle(this, trackIndexHint);
                    extraText = getString(R.string.listening_to, name);
                }

                // share the current track
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, extraText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // The shuffle cases apply the mode but leave handled false, so super also receives the
            // item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            }

            // Repeat changes from the menu need a loaded playlist and report the item as handled.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            }

            // This entry shows only the no-current-track toast, whatever is playing.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the effective shuffle mode, so the radio
                // state follows preferences changed through the indicator button.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any other value check repeat_mode_off; ONE_TRACK and ALL_TRACKS check
                // their own entries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /*
     * Player controls
     */

    // broadcast manager for sending and receiving local broadcasts
    private LocalBroadcastManager broadcastManager;

    // music controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The layout manager is created in onCreate. saveListState and restoreListScrollPosition use
     * it to record and restore the top visible row.
     */
    protected LinearLayoutManager layoutManager;

    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
     * and the dialog-removal runnables depend on this.
     */
    private final Handler handler = new Handler();

    /*
     * List state definitions and methods
     */

    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Uses the activity-private preferences, not getPrefs, and defaults to row 0. Scrolling
     * happens only once the layout manager exists.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // the restore scrolls to the top.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, topIndex);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    /*
     * Context menu groups
     */

    private static class ContextMenuType {
        /**
         * onContextItemSelected switches on these values as menu group ids, so every value must be
         * distinct. onCreateTrackContextMenu adds only the first five groups.
         */
        static final int TRACK_INFO_TYPE                = 6;
        static final int SET_RINGTONE_TYPE              = 1;
        static final int SET_NOTIFICATION_SOUND_TYPE    = 2;
        static final int SET_ALARM_SOUND_TYPE           = 3;
        static final int SHARE_TYPE                     = 4;

        static final int DOWNLOAD_AND_PLAY_TYPE         = 11;
        static final int START_DOWNLOAD_TYPE            = 12;
        static final int CANCEL_DOWNLOAD_TYPE           = 13;
        static final int PLAY_ITEM_TYPE                 = 14;
        static final int PLAY_ITEM_ALT_TYPE             = 15;
        static final int PAUSE_ITEM_TYPE                = 16;
        static final int STOP_ITEM_TYPE                 = 17;
        static final int RESET_TRACK_TYPE               = 18;
        static final int DELETE_DOWNLOADED_FILE_TYPE    = 19;
    }


    //------------------------------
    // Playlist management
    //------------------------------

    // set when the playlist is expandable
    private boolean playlistExpandable;

    // set to auto play the track at this index when the service binds
    private boolean autoPlayPending;
    /**
     * The track index from the AutoPlayTrack intent extra, read only on first creation, with -1
     * meaning none. It is consumed once by onServiceConnected or refreshTrackList, whichever finds
     * both the playlist and the service first.
     */
    private int autoPlayTrack = -1;

    // set if the instance is retained
    private boolean retainingInstance;

    protected RecyclerView recyclerView;    // the recycler view
    private Playlist playlist;                      // the current playlist
    private PlaylistLoader pendingCallback;         // the current playlist loader callback
    private MenuItem refreshMenuItem;               // the refresh menu item
    private boolean needRefreshAction;              // true if refresh menu item is visible
    private boolean progressWhenReady;              // true if refresh menu item should animate

    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * Passed to ResourceHelper.getTitle to get a fallback name when no track text can be built for
     * sharing.
     */
    int trackIndexHint = -1;

    // the type of stream to use
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * bindRequested is true from the moment bindService is called and serviceBound once the
     * connection arrives. onStop unbinds when either is set, so a bind still in flight is undone
     * too.
     */
    private boolean bindRequested;
    private boolean serviceBound;

    private AudioService audioService;

    /**
     * On connect: take the service, refresh the controls, resume the blink if paused, then
     * reconcile playlists. An empty service receives this playlist. A service holding the same
     * playlist has its object adopted by the activity and the adapter. A different playlist is
     * left alone. Any pending auto-play runs after that.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }
            // If the playlist is loaded/expanded
            if (playlist != null && audioService != null) {
                // get the service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // there is not currently a playlist in the service, so set the current one there
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(resetOnConnect);
                }
                // if the service already holds this activity's playlist, use it
                // and update the recycler view with it
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The activity now shares the service's object, so index and state changes
                    // made by the service show up directly in the adapter.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(resetOnConnect);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // play the track specified at creation
                if (autoPlayTrack >= 0) {
                    // A track index from the intent wins over playing from the start, and both
                    // flags are cleared afterwards. It plays under the same guard as the list setup.
                    if (audioService.isPreparing() || audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        // A track index from the intent wins over playing from the start.
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }

                // play the track at the start of the playlist
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed after the connection because, when no preferences are
            // available, getShuffleMode and getRepeatMode fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The current cache file must be set before merging, so that entries from this activity's own
     * file are merged into the shared "audio_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // set the default cache file
            audioCacheService.setCurrentFile("audio_cache.dat");

            // merge any saved cache file info
            audioCacheService.mergeAndDeleteFile("Audio73806_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader callback is dropped along with the cache binding.
            pendingCallback = null;
        }
    };

    /**
     * Updates the bar and the time label, then posts itself again after 1000 ms while the service
     * is playing. A null seekBar, as after onStop, or a null service ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                String progressText = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    progressText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(progressText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // makes the service use the given playlist, keeping the current track if it plays the same tracks
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, it simply takes the new one. Otherwise a different
        // playlist (by isSamePlaylist) makes the method return without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                // In the callers shown, the playlist field already refers to newPlaylist, so this
                // compares the service list with the new list. Equal lists skip the index merge
                // but still receive the playback state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 playing item X, and the new list has X at
                    // 5. getItem(3) is not X, so indexOf(X) returns 5 and the new list's current
                    // index becomes 5. If X is found neither as an item nor by uri, the index
                    // stays unchanged.
                    int mergedIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while, in the new list, it points at the
                    // item the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by its uri. -1 means it was not found.
                    if (mergedIndex == -1 ||
                            !AudioItem.isSameTrack(
                                    newPlaylist.getItem(mergedIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            mergedIndex = newPlaylist.indexOf(item);
                            if (mergedIndex == -1) {
                                mergedIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            mergedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(mergedIndex)) {
                        newPlaylist.setCurrentIndex(mergedIndex);
                    }
                }
                // The service's playback state is copied, so rows show playing or paused correctly
                // before the next STATE_CHANGED broadcast.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service always ends up holding newPlaylist, starting from position 0 on its next
            // play.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore updates if the current playlist is not playing
            if (!isCurrentPlaylistPlaying()) {
                // Every broadcast, including ERROR and text changes, is dropped while another
                // playlist is in the service.
                return;
            }

            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                int playerType = intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws for any
                // other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                // Preparing shows the Pause button ahead of playback and resets the time, so a new
                // track never shows the previous track's position.
                case Preparing: {
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showStatusText();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                // The seek bar may have been nulled in onStop, so it is looked up again before it
                // is reset.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    showStatusText();

                    // The title is blanked after a stop unless it already shows the no-track
                    // string.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }

                // refreshPlayerUi reads duration and position from the service and starts the
                // progress chain.
                case Playing: {
                    refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    showStatusText();
                    break;
                }
                // Paused starts the blink on the time label. showStatusText in the other states
                // stops it.
                case Paused: {
                    updatePlayPauseButtons(false);
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                    break;
                }
                default:
                    break;
                }

                // uncheck any check marks
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every handled state change redraws the rows so the playing marker moves.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // The reported seek position is applied to the bar and the label even if the user
                // is not dragging.
                if (seekBar != null) {
                    int actualSeekTo = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(actualSeekTo);
                    setCurrentTimeText(TimeFormatter.format(actualSeekTo));
                }
            }

            else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. While stopped, real text is blanked
                // unless the title already reads no-track, which matches the Stopped handling
                // above.
                String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // Errors replace the title. A later refreshPlayerUi leaves that text in place,
                // because its title condition excludes existing non-no-track text.
                String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A successful set needs no UI. Only the ERROR action shows its message as a long
            // toast.
            if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
                    Toast.makeText(Audio73806.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the new playlist with the stored
     * shuffle and repeat modes. NOT_LOADED falls back to expanding from resources. SAVED is
     * ignored. An ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be worked out before the playlist field is replaced, because it
                // compares the service with the old list. A service with no playlist also counts
                // as the same.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through a static slot instead of the
                // broadcast intent.
                Playlist loadedPlaylist = Audio73806_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // synchronize the current track and playlist with the service
                    syncServicePlaylist(playlist);

                    // update the UI
                    refreshTrackList();
                    // The effective modes are read again after the new list is installed, so the
                    // indicators match the list just installed.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the newly loaded playlist
                    savePlaylist();

                    // When the service held the old list or none, it is given the new list even if
                    // syncServicePlaylist returned early.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls are refreshed once the service holds the new list, and the blink is
                    // resumed if the player is paused on it.
                    refreshPlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }

                }
            }

            else if ("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // start expanding the playlist
                expandPlaylistFromResources();
            }

            else if ("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion mirrors the load path but does not save here.
                // expandPlaylistFromResources already asked the manager to save after expanding.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio73806_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // synchronize the current track and playlist with the service
                    syncServicePlaylist(playlist);

                    // update the UI
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when no playlist came back, so the refresh action never
                // keeps spinning after a finished expand.
                stopRefreshAnimation();
            }

            else if ("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws.
                // Statuses other than ERROR_EXPANDING are ignored.
                String statusString = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    // react to the error status
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {

                            // stop refreshing because an error occurred
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    //------------------------------
    // Lifecycle Methods
    //------------------------------

    @Override
    public void onCreate (Bundle savedInstanceState) {
        // Setup order: inflate the control bar, attach click listeners, create the list, restore
        // saved state, then start or resume getting a playlist. Service binding waits until
        // onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set up the activity
        setActivityTitle(R.string.Audio73806_activity_title);
        // The stub is swapped for the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout rather than taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // set up the playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true if the track info dialog is showing or being prepared
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch that was pending at save time, marks the track
            // info as in use. That choice sets the max age passed to the playlist load below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again at once, before any service or playlist is available.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // if the menu is not yet created, the animation will be started
            // when it is created if progressWhenReady is true.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // These flags must be restored before the branches below. When the manager is busy,
            // they are not recomputed on recreation.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get intent attributes
        Intent intent = getIntent();
        if (savedInstanceState == null && intent != null) {
            // Intent extras are read only on a first start. A recreated activity does not repeat
            // the auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // initialize the playlist unless the manager is loading or expanding it
        if (!Audio73806_PlaylistManager.isLoadingOrExpanding(this)) {

            // When the manager is idle, an expandable list is loaded from its saved file, and a
            // fixed list is built here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio73806_track_types,
                    R.array.Audio73806_track_files);
            // The load uses a max age of 86400000 ms, 24 hours, or 0 while the track-info dialog
            // is in use. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {

                // loaded activity needs refresh action
                needRefreshAction = true;

                // load it from the service, at most a day old unless the track info is shown
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            // otherwise, initialize it with the default parameters
            else {
                // The fixed list is built with the same id, source and owner values that
                // expandPlaylistFromResources gives the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio73806/playlist_29";
                expander = expander.withResources(
                        this,
                        R.array.Audio73806_track_files,
                        R.array.Audio73806_track_titles,
                        R.array.Audio73806_track_descriptions,
                        R.array.Audio73806_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        }
        else {

            // When the manager is busy, its coming broadcast supplies the playlist. Only the
            // refresh flags are derived here, and only on a first start, since recreation restored
            // them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio73806_track_types,
                        R.array.Audio73806_track_files);
            }
            if (Audio73806_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded in displayRotation, which otherwise keeps -1.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and then reused until removeDialog. The
        // track-info view is inflated once here, and onPrepareDialog refills it on every show.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick (DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels a running fetch and discards the dialog.
                        // If the task has already finished, trackInfoTask is null and nothing
                        // happens.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Any running metadata fetch is cancelled, so its listener stops referring to this activity.
     * Unbinding already happened in onStop; only the reference is dropped here.
     */
    @Override
    public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The list position is saved on every pause, which also covers leaving for another app.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save the current list position
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The item index comes from pendingItemIndex, not from the callback's
                    // arguments. A denial or an empty result array sets nothing.
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists react on restart. An EXPANDED status triggers a fresh expansion, SAVED
     * reloads the file with a one-day max age, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio73806_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }

            // otherwise, load it
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is outstanding, and onCreate reads its
        // presence as "getting track info".
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live only while the dialog shows. Otherwise the last stored
        // trackInfoScrollY is not written, and onCreate reads 0.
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
    public void onStart() {
        super.onStart();
        // The stream type is read again from preferences on each start, so a changed play mode
        // applies after returning.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // The cache service is bound once per start; the result of bindService becomes cacheBound.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Both guards keep a bind from being issued twice. A bind already started by playTrackAt
        // or a completed connection makes this a no-op.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers use LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them. Each is created and registered once per start and removed in onStop.
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73806.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Usually runs before the service connects, so the controls show the reset state until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The service connection starts the blink again after the next bind if playback is paused.
        showStatusText();
        // The list is not saved while the manager is busy expanding or saving.
        if (playlistExpandable && !Audio73806_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled so it cannot redraw rows after the activity has
        // stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight. Both flags are reset so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache reference is dropped together with the binding, so the context-menu actions
        // fall back to sending intents.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views forces fresh lookups after a restart and ends the progress chain,
        // which stops when seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The primary colour comes from the hint, or from the toolbar theme's primary text colour when
     * the hint is -1. The secondary colour is derived from the theme, or equals the primary
     * colour. The playback buttons and texts use the primary colour. Shuffle and repeat start in
     * the secondary colour until their indicator methods recolour them by mode.
     */
    private void applyThemeColors(int primaryHint) {

        if (primaryHint == -1) {
            int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }
        else {
            primaryColor = primaryHint;
        }
        // If no toolbar theme resolves, the secondary colour equals the primary, and the
        // indicators then cannot show on and off by colour.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        ImageView view;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * This runs on every showDialog. For track info, it fills each section from the stored fields
     * and hides empty ones. For the spinner, it starts the fetch suited to the pending item, and
     * its callbacks later swap the spinner for the track-info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View view;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A track with no title shows the track_has_no_title string instead of a
                        // blank heading.
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }

                    // Each section follows one rule: with non-empty text, the heading, divider and
                    // text are visible and filled; otherwise all three are GONE.
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out its
                                // text; scrolling now would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    public void run () {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams get server metadata instead of file tags. A uri that failed
                    // before is not fetched again; the dialog opens with empty metadata at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            HtmlFetchTask fetchTask = new HtmlFetchTask(new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded (TrackMetadata2 metadata) {
                                    // A null result marks this uri as bad, so the next request for
                                    // it skips the fetch. A success clears the mark.
                                    lastBadHtml = metadata != null ? null : audioItem.uri;
                                    showTrackInfo(audioItem, metadata);
                                }
                            });
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, TrackMetadata2.empty());
                        return;
                    }

                    pendingTrackItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded (String title, String album, String artist, String year) {
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // remove the "getting track info" dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // An empty tag title falls back to the item's own title. The
                            // stream-status section is blanked, since file tags carry none.
                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are read through an AssetFileDescriptor on the task; every other item
                    // is fetched by its uri through RemoteInfoTask.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = audioItem.uri;
                            // The playlist folder is prepended when present. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3", and an empty folder
                            // opens "a.mp3".
                            String path = (playlist != null) ? playlist.folder : null;
                            String audioFile;
                            if (path != null && !"".equals(path)) {
                                audioFile = path + "/" + assetName;
                            }
                            else {
                                audioFile = assetName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run () {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // unable to get/show track info
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the spinner is removed
                    // and the failure is logged.
                    handler.post(new Runnable() {
                        public void run () {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                Analytics.logEvent("Audio" /*category*/,
                        "Show Track Info" /*action*/,
                        "Error (AudioItem null)" /*label*/);
                break;
            }
        }
    }


    /**
     * Starting colour values. applyThemeColors in onCreate replaces primaryColor when a hint is
     * given or a toolbar theme resolves, and always sets secondaryColor.
     */
    private int primaryColor = -1 & ~(1 << 29);
    private int secondaryColor = -1 & ~(1 << 29);

    private int displayRotation = -1;
    private int toolbarBackgroundColor;

    /**
     * Asks the manager to load the saved playlist file, passing the caller's max age. The result
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist (long maxAgeMillis) {

        // attempt to load the playlist when needed
        Intent intent = new Intent("com.dradatec.karamna.Audio73806.PlaylistManager.action.LOAD", null, this,
                Audio73806_PlaylistManager.class);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73806_playlist.json");
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylistFromResources () {

        // start expanding the playlist
        Intent intent = new Intent("com.dradatec.karamna.Audio73806.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio73806_PlaylistManager.class);

        // The manager is seeded with a playlist that carries only the id, source, modes and owner.
        // The intent then supplies the resource array ids the manager expands into tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio73806/playlist_29";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio73806_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio73806_track_files);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio73806_track_titles);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio73806_track_descriptions);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio73806_track_types);
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73806_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh animation runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * The adapter is created once with this activity as its listeners; later calls only swap in
     * the current playlist. The scroll position is then restored, and pending auto-play runs if
     * the service is already bound.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio73806));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list view position
        restoreListScrollPosition();

        // Auto-play here needs the service bound, otherwise onServiceConnected handles it. It only
        // plays while the service is preparing (or stopped, for a track index), or paused on
        // another list.
        if (playlist != null && audioService != null) {
            // play the track specified at creation
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // The track index plays only when the service is preparing or stopped, or is
                // paused on another list. It is cleared either way, so it never plays twice.
                if (audioService.isPreparing() || audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            // play the track at the start of the playlist
            else {
                // Without a pending start-of-list request, the method ends before autoPlayPending
                // is touched.
                if (!autoPlayPending) {
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // The start-of-list play requires the service to be preparing, or paused on
                // another list. A stopped service does not qualify, unlike the track-index case.
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            // Cleared after either branch, even when the guard prevented playback.
            autoPlayPending = false;
        }
    }

}
