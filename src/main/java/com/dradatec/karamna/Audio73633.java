/*
 * Shows one audio playlist as a scrolling list with play, pause, seek, previous, next, shuffle and
 * repeat controls. Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or obtained from
 * Audio73633_PlaylistManager, which loads, expands and saves it as JSON and reports back through
 * local broadcasts; PlaylistManagerReceiver turns each result into a new list, a list refresh and
 * a hand-off to the audio service. AudioServiceReceiver and a one-second updater keep the seek
 * bar, times, title and play/pause buttons in step with the service, but only while isSamePlaylist
 * reports that the service holds this screen's list. Shuffle and repeat modes are stored in shared
 * preferences and pushed into both the local and the service playlist, while a per-track context
 * menu leads to sound setting behind permission steps, sharing, a track-info dialog filled by
 * background tasks, and cache actions.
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

/**
 * Screen state lives in these fields and is shared by the two service connections, the three
 * broadcast receivers, the lifecycle callbacks and the dialog callbacks. Services are bound and
 * receivers registered in onStart and released in onStop, so playback and cache state can only be
 * reflected between those two calls. PrepareCacheTask is the one place that reads this state from
 * a background thread.
 */
public class Audio73633 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener,
        ActivityCallbacks.ColorListener,
        ActivityCallbacks.PlaybackErrorListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * The screen's own playlist. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list, or when onServiceConnected finds that the service already holds the same
     * list. Most UI decisions compare it with audioService.getPlaylist() through isSamePlaylist
     * rather than by identity.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop has unbound it. Callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection arrives and cleared in onStop after unbinding. While it is
     * null, the download and delete context actions fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Vertical scroll offset of the description inside the track-info dialog. It is captured in
     * onSaveInstanceState and reapplied by a posted scroll in onPrepareDialog, so the description
     * keeps its place across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Being non-null means a fetch is under way, so it is
     * parcelled into the saved state and onCreate treats its presence as a request to show track
     * info again. Each completion and cancel path resets it to null.
     */
    AudioItem trackInfoItem;

    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running info fetch, whether HTML, asset or remote. It is cancelled when the progress
     * dialog is cancelled or the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose info fetch returned null. isNewBadHtml compares against
     * it, so that stream is not fetched again until a different stream fails. It survives
     * recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares one ad policy; isAdAllowed asks it with the
     * key "none".
     */
    private static AdPolicy appHelper = new AdPolicy();

    /**
     * True once bindService has been called for playback, even before onServiceConnected arrives.
     * It stops onStart from binding a second time and lets onStop unbind a binding that has not
     * connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Holds the boolean returned by bindService in onStart, so true means the bind was accepted,
     * not that cacheService is set yet.
     */
    private boolean cacheBound;
    private PrepareCacheTask cacheTask;
    /**
     * Whether the resource arrays describe a list that must go through the playlist manager
     * (Playlist.isExpandable). Only such lists are saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected start track 0 once both a playlist and a
     * service exist, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether the title may be overwritten or
     * blanked. It is saved under StatusText.
     */
    private String statusText;
    private boolean retainedForConfig;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the request. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item is kept in onCreateOptionsMenu; it is set only for
     * expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is on screen. It is cleared by the dialog's OK button or by
     * cancel, and saved so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    private PlaylistLoader playlistLoader;

    /**
     * The flag is set first and cleared only when the menu item already exists. A call made before
     * onCreateOptionsMenu, such as the one from onCreate while the manager is expanding, therefore
     * leaves the flag set, and the menu replays it once refreshItem is found. Expanding the action
     * view is what shows the progress.
     */
    private void startRefreshAnimation()
    {
        progressPending = true;
        if(refreshItem != null)
        {
            progressPending = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does not
     * restart an animation that has already finished.
     */
    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Syncs the playback controls with the service. The seek bar is looked up on every call
     * because onStop drops the cached reference. When the service holds this list, the seek bar's
     * maximum becomes the duration and the bar and times show the position; otherwise every
     * control is reset to an idle, disabled state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the cached view was dropped (playTrack and
                    // onStop null it) or when the title is empty or says no_track. A message set
                    // by a broadcast, such as an error, is therefore kept.
                    if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means the service has none to report; it is shown as 0
                    // progress and "0:00" rather than passed to the formatter.
                    int pos = audioService.getCurrentPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying())
                    {
                        // Starts the one-second progressUpdater loop only while playing. The loop
                        // then reposts itself until isPlaying turns false.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every refresh. Only user drags act on it: they seek
                // the service only while it holds this list, but always update the displayed time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser && (audioService != null))
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                // Idle state: with no service, or with a service playing another list, the seek
                // bar cannot be dragged and every display reads zero or no_track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();
                // Rows are redrawn so the list reflects that this screen's playlist is not the one
                // in the service.
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if(rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist cannot travel in the intent, so it is parked in the manager's static slot
     * before the SAVE intent is started. The manager writes it to the fixed JSON file name and may
     * answer with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.dradatec.karamna.Audio73633.PlaylistManager.action.SAVE", null, this, Audio73633_PlaylistManager.class);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73633_playlist.json");
        Audio73633_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only is treated as unavailable, so no sound
     * can be set.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Track and request kind held while a permission dialog, a system permission prompt or the
     * write-settings screen is open, since none of those callbacks carry the track. -1 means
     * nothing is pending; every outcome path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Starts setting track position as a ringtone, notification or alarm sound. type doubles as the
     * permission request code (1, 2 or 3), so onRequestPermissionsResult can tell which sound was
     * asked for.
     */
    private void requestSetSound(int type, int position)
    {
        pendingRequestType = type;
        pendingPermissionItem = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises explaining the request, a confirm dialog comes first. OK
            // asks for the permission with pendingRequestType as the code; cancel, the negative
            // button or dismissing the dialog drops the pending request. Without a rationale the
            // permission is asked for at once.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int i)
                    {
                        switch(i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio73633.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                return;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        pendingRequestType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Permission already held: the request code maps straight to a RingtoneManager type, 1
            // to ringtone, 2 to notification and 3 to alarm, and the sound is set at once.
            switch(type)
            {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO:
                {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Stops the pause blinking and forces the time visible, because the blinker may have left the
     * view INVISIBLE mid-cycle.
     */
    private void showCurrentTime()
    {
        if((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Gives the label inserted into the "unable to set" toasts. Every valid type replaces the
     * initial value; any type other than the three RingtoneManager types throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        int resId = R.string.ringtone;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(resId);
    }

    /**
     * Builds the share text, e.g. title "Intro", artist "", album "Live", year "1999" gives "Intro
     * (Live, 1999)", followed by a space and the URL when the item has one. With no title only the
     * URL is used; both end up inside the listening_to string, and no text gives an empty string.
     */
    private String describeTrack(AudioItem itm)
    {
        String description = "";
        if(itm != null)
        {
            String title = itm.title;
            if((title != null) && (title.length() > 0))
            {
                String artist = itm.artist;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                String album = itm.album;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                String year = itm.year;
                boolean hasYear = (year != null) && (year.length() > 0);
                // Whatever parts exist are joined with ", " inside one pair of parentheses. Artist
                // and year alone give "Song (Band, 1999)"; album alone gives "Song (Live)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if(hasArtist)
                    {
                        title += artist;
                        if(hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if(hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        title += album;
                        if(hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Here the title is never empty, so the URL always follows a space.
                if(itm.isUrlVisible())
                {
                    if(title.length() > 0)
                    {
                        title += " ";
                    }
                    title += itm.uri;
                }
                description = title;
            }
            else
            {
                // With no title the bare URI is used, and isUrlVisible is not consulted on this
                // path.
                String url = itm.uri;
                if((url != null) && (url.length() > 0))
                {
                    description = itm.uri;
                }
            }
        }
        // The description is passed as the format argument of listening_to; callers treat the
        // empty result as a cue to use their own fallback text.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Lower-cases the literal and appends the suffix, giving "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from resource arrays. A playlist carrying only
     * identity and the current modes is parked in the manager's static slot, the four array
     * resource ids go in the intent, and the manager is told to save after expanding. The outcome
     * comes back as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.dradatec.karamna.Audio73633.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73633_PlaylistManager.class);
        // The id matches the one used when the list is built directly in onCreate, so
        // isSamePlaylist can match the expanded list with the one the service already holds.
        Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
        pex.id = "Audio73633/playlist_75";
        pex.source = Playlist.PlaylistSource.AUTOMATIC;
        pex.shuffleMode = getShuffleMode();
        pex.repeatMode = getRepeatMode();
        pex.ownerClassName = getClass().getName();
        Audio73633_PlaylistManager.setCurrentPlaylist(pex.build());
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73633_track_files);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73633_track_titles);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73633_track_descriptions);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73633_track_types);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73633_playlist.json");
        // Saving is left to the manager here, which is why the PLAYLIST_EXPANDED handler, unlike
        // PLAYLIST_LOADED, does not call savePlaylist.
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list view, creating the adapter on first use with this activity as
     * click, context-menu and color listener, then restores the saved scroll position. It then
     * consumes a pending auto-play request if a service is connected. When either the playlist or
     * the service is missing, autoPlayTrack is left for onServiceConnected to use.
     */
    private void refreshList()
    {
        if(recyclerView == null)
        {
            return;
        }
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73633));
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if(pa != null)
            {
                pa.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only starts when the service is preparing or idle, or is paused on a
                // different list; a service already playing this list is never interrupted.
                if(audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(autoPlayPending)
            {
                // Unlike the autoPlayTrack branch above, a stopped service does not trigger this
                // start; only a preparing service, or one paused on another list, does.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isPreparing() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no auto-play request there is nothing to clear, so the method returns here.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the local current index, then asks the service to play that index of this list. The
     * item is looked up through the adapter, so with no adapter, or a position the adapter cannot
     * supply, nothing starts even though the index has already moved.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play command goes through startService with TRACK_INDEX, while the playlist
            // itself is handed over directly because the service object is at hand.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Dropping the cached title view makes the next refreshPlaybackUi take the rewrite
            // branch and show the new track's text.
            trackTitleView = null;
            // When not yet bound, the UI refresh waits for onServiceConnected, which calls
            // refreshPlaybackUi itself.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list, passing maxAge in milliseconds; onCreate and
     * onRestart pass 86400000, which is 24 hours. PLAYLIST_LOADED makes the receiver adopt and
     * resave the list, and PLAYLIST_NOT_LOADED makes it expand the list from resources instead.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistIntent = new Intent("com.dradatec.karamna.Audio73633.PlaylistManager.action.LOAD", null, this, Audio73633_PlaylistManager.class);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73633_playlist.json");
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Background pass that reconciles cache entries for every track with the files on disk and
     * with the service's playback state. It returns whether any entry changed, so onPostExecute
     * knows whether to redraw the list. With a service it also starts queued downloads and moves
     * stale playing marks to STOPPED; without one it only checks downloaded files. Each loop
     * checks isCancelled so onStop's cancel ends it early.
     */
    final class PrepareCacheTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services are read; it is dereferenced without a null check,
         * so it must be set before execute.
         */
        Audio73633 owner;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean stateChanged = false;
            if((owner.playlist != null) && (owner.cacheService != null))
            {
                // When autoDownload is false every "exists" check below is false, so entries
                // flagged as downloaded get unflagged and DOWNLOADED entries fall back to NONE.
                // autoDelete gates the start of QUEUED downloads.
                boolean autoDownload = CachePreferences.isCacheEnabled();
                boolean autoDelete = CachePreferences.isAutoDownloadEnabled();
                if(owner.audioService != null)
                {
                    // When the service is on another list, the current item is a placeholder from
                    // AudioItem.empty(), and the playback mirroring below is skipped for every
                    // track because playingList is false.
                    boolean playingList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem current = playingList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for(int index = 0; index < count; index++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if(item == null)
                        {
                            continue;
                        }
                        String key = item.uri;
                        boolean hasKey = item.isSameAs(current);
                        // Only tracks already known to the cache are reconciled; the playback
                        // mirroring further down runs for every track.
                        if(owner.cacheService.isInCache(key))
                        {
                            CacheItem cached = owner.cacheService.getCacheItem(key);
                            CacheItem.CacheState state = cached.state;
                            // Two repairs keep the flag and the state consistent with the disk. A
                            // track flagged downloaded whose file is gone is unflagged. A track in
                            // state DOWNLOADED without the flag gets the flag if the file exists,
                            // or is reset to NONE if it does not.
                            if(cached.downloaded)
                            {
                                boolean exists = autoDownload && (owner.cacheService != null) &&
                                        (cached.fileName != null) && (cached.fileName.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(cached.fileName)).exists();
                                if(!exists)
                                {
                                    owner.cacheService.setDownloaded(key, false);
                                    stateChanged = true;
                                }
                            }
                            else if(state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = autoDownload && (owner.cacheService != null) &&
                                        (cached.fileName != null) && (cached.fileName.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(cached.fileName)).exists();
                                if(exists)
                                {
                                    owner.cacheService.setDownloaded(key, true);
                                }
                                else
                                {
                                    owner.cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                                stateChanged = true;
                            }
                            // The state is read again from the entry so the checks below see the
                            // result of the repairs above.
                            state = cached.state;
                            // A queued track is downloaded only when it is downloadable and not a
                            // live stream. A PLAYING or STREAMING mark on any track that is not
                            // the service's current one of this list becomes STOPPED.
                            if(autoDelete && (state == CacheItem.CacheState.QUEUED))
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    owner.cacheService.downloadFile(item.uri, false);
                                }
                            }
                            else if((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                            {
                                if(!playingList || !hasKey)
                                {
                                    owner.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                        }
                        // The service's current track mirrors its live state: STREAMING when the
                        // service streams, PLAYING otherwise, and PAUSED when paused. Preparing or
                        // stopped leaves the entry as it is.
                        if(playingList && hasKey)
                        {
                            if(owner.audioService.isPlaying())
                            {
                                CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                if(owner.audioService.isStreaming())
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                owner.cacheService.setState(key, state);
                                stateChanged = true;
                            }
                            else if(owner.audioService.isPaused())
                            {
                                CacheItem.CacheState state = CacheItem.CacheState.PAUSED;
                                owner.cacheService.setState(key, state);
                                stateChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the two file repairs apply. The continue statements
                    // skip entries that are already consistent, so stateChanged is set only after
                    // a real update.
                    int count = owner.playlist.size();
                    for(int index = 0; index < count; index++)
                    {
                        if(isCancelled())
                        {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(index);
                        if(item == null)
                        {
                            continue;
                        }
                        String key = item.uri;
                        if(owner.cacheService.isInCache(key))
                        {
                            CacheItem cached = owner.cacheService.getCacheItem(key);
                            CacheItem.CacheState state = cached.state;
                            if(cached.downloaded)
                            {
                                boolean exists = autoDownload && (owner.cacheService != null) &&
                                        (cached.fileName != null) && (cached.fileName.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(cached.fileName)).exists();
                                if(exists)
                                {
                                    continue;
                                }
                                owner.cacheService.setDownloaded(key, false);
                            }
                            else if(state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean exists = autoDownload && (owner.cacheService != null) &&
                                        (cached.fileName != null) && (cached.fileName.length() > 0) &&
                                        new File(owner.cacheService.getFilePath(cached.fileName)).exists();
                                if(exists)
                                {
                                    owner.cacheService.setDownloaded(key, true);
                                }
                                else
                                {
                                    owner.cacheService.setState(key, CacheItem.CacheState.NONE);
                                }
                            }
                            else
                            {
                                continue;
                            }
                            stateChanged = true;
                        }
                    }
                }
            }
            else if(owner.playlist != null)
            {
                AudioCacheService cs = owner.cacheService;
            }
            // The Boolean is boxed into the Object result that onPostExecute unboxes.
            return stateChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one entry changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean stateChanged = (Boolean)result;
            if(!isCancelled())
            {
                if(stateChanged)
                {
                    if(owner.recyclerView != null)
                    {
                        RecyclerView.Adapter rva = owner.recyclerView.getAdapter();
                        if(rva != null)
                        {
                            rva.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the player controls from the service's broadcasts. It is registered in onStart and
     * unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service holds this screen's list, which
            // includes the case of no service at all, so events from another list never touch
            // these controls.
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }
            if("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
                intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);

                switch(s)
                {
                    // Playing runs the full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        showCurrentTime();
                        break;
                    }

                    // While preparing, the pause button is shown at once and the position resets
                    // to zero before any progress exists.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        showCurrentTime();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Paused leaves the position frozen and starts blinking the current time until
                    // showCurrentTime stops it.
                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        if(blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    // onStop may have dropped the seek bar, so it is looked up again. The title is
                    // blanked unless it already reads no_track.
                    case Stopped:
                    {
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        showCurrentTime();
                        // Same rule as the NOW_PLAYING_TEXT_CHANGED handler below: once stopped, a
                        // real title is replaced by an empty one.
                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
                // After any state change the rows are redrawn so they reflect the new state.
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if(rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
            else if("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows no_track. A non-empty text arriving while the
                // service is stopped is shown as empty if the title is not already no_track.
                String title = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
                if((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else if(audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if((state == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.dradatec.karamna.broadcast.ERROR".equals(action))
            {
                // An error message takes over the title line; broadcasts without a message change
                // nothing.
                String msg = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                if(msg != null)
                {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Listens for the sound-setting service's results. A successful set gets no feedback here;
     * only ERROR shows its message as a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
                {
                    Toast.makeText(Audio73633.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results to the screen. LOADED and EXPANDED swap in the
     * manager's list, NOT_LOADED falls back to expanding from resources, and ERROR with
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds the same list as the old local one. In that case the service is moved to
                // the new list below.
                boolean audioPlaying = false;
                if(audioService != null)
                {
                    Playlist currentList = audioService.getPlaylist();
                    audioPlaying = (currentList == null) || currentList.isSamePlaylist(playlist);
                }
                // Modes come from preferences (or the fallbacks in getRepeatMode and
                // getShuffleMode) and override whatever the loaded list carried.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio73633_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Order matters: syncPlaylist copies the service's index and state into the
                    // new list and hands it over, refreshList rebinds the adapter and may
                    // auto-play, and savePlaylist writes the merged list back to disk.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    // audioService is non-null here, because audioPlaying can only be true when a
                    // service was present above.
                    if(audioPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Only Paused needs extra work after the refresh, which is to resume the
                    // blinking time.
                    refreshPlaybackUi();
                    if((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        switch(state)
                        {
                            case Paused:
                            {
                                if(blinker != null)
                                {
                                    blinker.start();
                                }
                                break;
                            }
                        }
                    }
                }
            }
            else if("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so one is built from the resource arrays;
                // PLAYLIST_EXPANDED then arrives with the result.
                expandPlaylist();
            }
            else if("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED except that nothing is saved, since the
                // manager was asked to save after expanding.
                boolean audioPlaying = false;
                if(audioService != null)
                {
                    Playlist currentList = audioService.getPlaylist();
                    audioPlaying = (currentList == null) || currentList.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Audio73633_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if(audioPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status must name a PlaylistStatus constant; any status other than
                // ERROR_EXPANDING leaves the screen unchanged.
                String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch(s)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Created while the activity is constructed, so it posts to the main looper. Dialog work from
     * task callbacks goes through it so the dialog calls run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Index passed to ResourceHelper.getTitle for the fallback share text, -1 as initialised.
     */
    int audioIndex = -1;

    /**
     * Default play mode, read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected final boolean isAdAllowed()
    {
        return appHelper.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio73633_activity_title);
    }

    @Override
    protected final boolean isDrawerEnabled()
    {
        return false;
    }

    @Override
    protected final String getAnalyticsCategory()
    {
        return "Audio";
    }

    @Override
    protected final void initContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void loadContentAd()
    {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Defaults for controls tinted before applyThemeColors runs; accentColor tints the main
     * controls and text, and secondaryColor tints inactive mode icons.
     */
    private int accentColor = 0xDfffffff;
    private int secondaryColor = 0xDfffffff;
    private int backgroundColor;

    /**
     * -1 means no background was given, and music_controls keeps its current background. The
     * accent is always passed on; applyThemeColors treats -1 there as "derive from the toolbar
     * theme".
     */
    @Override
    protected final void applyThemeColor(int backgroundColor, int accentColor)
    {
        if(backgroundColor != -1)
        {
            this.backgroundColor = backgroundColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if(ll != null)
            {
                ll.setBackgroundColor(this.backgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips visibility. blinkVisible starts false, so the first tick hides the time
        // and the next shows it.
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * One-second position loop, started by refreshPlaybackUi. It reposts itself only while the
     * service reports isPlaying, so pausing or stopping ends it without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    // A position of -1 is written to the bar as is, with the time shown as "0:00".
                    int pos = audioService.getCurrentPosition();
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent. SEQUENTIAL and any other
     * mode reload the plain shuffle drawable and tint it with the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            switch(shuffleMode)
            {
                case SHUFFLE:
                {
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local list, which is shuffled at once when turned on, and to the
     * service's list. The mode is stored under PLAYLIST_MODE with a synchronous commit, and a
     * toast is shown only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
        if(audioList != null)
        {
            audioList.shuffleMode = mode;
            // The service list is shuffled only when it is not already in the local list's order.
            // When both are the same list just shuffled above, a second shuffle is therefore
            // skipped.
            if((mode == Playlist.ShuffleMode.SHUFFLE) && !(playlist != null ? audioList.hasSameOrder(playlist) : false))
            {
                audioList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * Maps each mode to its icon and tint: ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the
     * accent tint, and OFF or any other mode the plain drawable with the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView switchImage = (ImageView)findViewById(R.id.indicator_repeat);
        if(switchImage != null)
        {
            switch(repeatMode)
            {
                case ALL_TRACKS:
                {
                    switchImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    switchImage.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
                    switchImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    switchImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    switchImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    switchImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    switchImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    switchImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    switchImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field. The mode
     * is stored under REPEAT_MODE, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * serviceBound turns true only in onServiceConnected. The enable flags decide which entries
     * onCreateTrackContextMenu offers and are checked again when an entry is chosen.
     */
    private boolean serviceBound = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Sharing from a track's context menu starts off; showShareOption separately controls the
     * toolbar share item.
     */
    private boolean shareEnabled = false;
    private boolean showShareOption = false;
    /**
     * One Toast is reused, so rapid mode toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String msg)
    {
        if((msg == null) || (msg.length() <= 0))
        {
            return;
        }
        // The toast is created lazily with empty text and then given each message through setText.
        if(toast == null)
        {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null)
        {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Sets the accent and secondary colors and tints the player controls with them. An explicit
     * color wins; -1 takes the primary text color of the toolbar theme, or keeps the previous
     * accent when that theme attribute is missing.
     */
    private void applyThemeColors(int color)
    {
        if(color != -1)
        {
            accentColor = color;
        }
        else
        {
            int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if(theme != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = color;
            }
        }
        // The secondary color starts equal to the accent and is replaced by the toolbar theme's
        // secondary text color when the theme exists.
        secondaryColor = accentColor;
        int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        if(theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
        {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
        {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Mode icons start with the secondary tint; updateShuffleIcon and updateRepeatIcon later
        // tint the active mode with the accent.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Codes 1 to 3 serve both as sound kinds and as permission request codes, so
     * onRequestPermissionsResult can map a result back to RINGTONE, NOTIFICATION or ALARM.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The result only carries the request code, so the track comes from pendingPermissionItem
     * stored before the request. A denial or an empty result array sets nothing. The pending
     * values are cleared after every code, including ones passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch(requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Explains the need first, then opens the system write-settings screen for this package on OK.
     * The pending values are kept for onActivityResult to replay; the negative button, any other
     * button and cancel drop them.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingRequestType = type;
        pendingPermissionItem = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface di, int i)
            {
                switch(i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package in the URI makes the settings screen open on this app's
                        // entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dradatec.karamna"));
                        startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestType = -1;
                        pendingPermissionItem = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface di)
            {
                pendingRequestType = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Below API 23 (M) there is no runtime check, so the permission counts as granted.
     */
    private boolean canWriteSettings()
    {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as a phone. Only PHONE_TYPE_NONE, for example a tablet
     * without telephony, hides the ringtone option and blocks setting a ringtone.
     */
    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Playback connection. On connect it stores the service, refreshes the controls, reconciles
     * the local list with the service's list and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The binder exposes the service through serviceReference; a null result leaves the
            // null checks below to skip the work.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                if(blinker != null)
                {
                    blinker.start();
                }
            }
            if((playlist != null) && (audioService != null))
            {
                Playlist currentList = audioService.getPlaylist();
                // Computed before the service's list is changed below, so "paused on another list"
                // describes the service as it was when it connected.
                boolean autoPlayAllowed = audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(currentList));
                // An empty service is given this screen's list. A service already holding the same
                // list keeps its own instance, which this screen adopts so index and state match.
                // A service on a different non-empty list is left untouched.
                if((currentList == null) || (currentList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(currentList))
                {
                    // Adopting the service's instance means later index changes made by either
                    // side are seen by both.
                    playlist = currentList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter padp = (PlaylistAdapter)recyclerView.getAdapter();
                    if(padp != null)
                    {
                        padp.setPlaylist(currentList);
                    }
                }
                // A track requested by the launching intent wins over autoPlayPending; both flags
                // are cleared so it plays only once. The track plays under the same guard as
                // refreshList.
                if(autoPlayTrack >= 0)
                {
                    if(autoPlayAllowed)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    // Unlike autoPlayTrack, this start is not limited by autoPlayAllowed.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn from the stored modes, falling back to the service's modes when
            // preferences are unavailable.
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            serviceBound = false;
        }
    };
    
    /**
     * Cache connection. On connect it stores the service, calls setCurrentFile with the shared
     * cache file name, then mergeAndDeleteFile with this screen's own file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio73633_cache.dat");
        }

        // Called when the service process goes away, not on a normal unbind; onStop clears
        // cacheBound itself.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Reads the saved first visible row from this activity's own preferences, not from getPrefs,
     * and scrolls there; with nothing saved it scrolls to row 0.
     */
    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            // The saved index can exceed the current list size if the list shrank since it was
            // saved.
            int saved = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(saved);
            }
        }
    }

    /**
     * Saves the scroll position, plus the playlist's playback state and current index, into this
     * activity's own preferences. Nothing is saved before the layout manager exists.
     */
    private void saveState()
    {
        if(layoutManager != null)
        {
            // When no row is fully visible, for example in an empty list, NO_POSITION is stored as
            // 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null)
                {
                    edit.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener that switches on the button; dismissing with back or
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
            setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this screen's list,
     * so a service playing another list still shows the play button here.
     */
    private void updatePlayPauseVisibility(boolean playing)
    {
        boolean visible = playing && isPlayingCurrentPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Views are looked up lazily because onStop and playTrack drop cached references. A missing
     * view makes the call a no-op.
     */
    private void setCurrentTime(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later comparisons against no_track
     * still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Shows stream info for a live track once the HTML fetch finishes or is skipped. It may be
     * called from the task callback, so task state is cleared immediately and the dialog work is
     * posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem track, final TrackMetadata2 info)
    {
        infoTask = null;
        trackInfoItem = null;
        final Handler h = handler;
        if(h != null)
        {
            // Dialog calls are posted so they run on the handler's thread even when the callback
            // came from elsewhere.
            h.post(new Runnable()
            {
                @Override
                @SuppressWarnings("deprecation")
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String NEW_LINE = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // A null result or the shared empty() instance, compared by identity, shows
                    // just the track title.
                    if((info == null) || (info == TrackMetadata2.empty()))
                    {
                        trackInfoTitle = track.title;
                    }
                    else
                    {
                        String desc = info.getSongTitle();
                        // A non-empty song title follows the track title after two line
                        // separators, for example "Radio One", a blank line, then "Song".
                        trackInfoTitle = desc.length() > 0 ? track.title + NEW_LINE + NEW_LINE + desc : track.title;
                        // Five lines, each built from a string resource: online or offline status,
                        // current and unique listeners, peak, maximum, and bitrate.
                        shoutcastText =
                            getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEW_LINE +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NEW_LINE +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + NEW_LINE +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + NEW_LINE +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream info carries no artist, album or year, so those dialog sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // The label depends on whether the URI now equals lastBadHtml. A fetch that
                    // failed has just stored the URI there, and a skipped fetch was skipped
                    // because of it, so both log the "Invalid" label.
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(track.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes, separate from
     * getPreferences, which holds the scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With nothing stored the mode is SEQUENTIAL; a stored name that is not a constant makes
     * valueOf throw. The result is null only when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if(prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The name comes from mode.name() written in setShuffleMode, so valueOf reads it back
            // as the same constant.
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if(prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Stored preference first. Only when preferences are unavailable does it fall back to the
     * local list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null)
        {
            // The service's mode is consulted only when there is no local playlist.
            repeatMode = playlist != null ? playlist.repeatMode :
                (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Handles the player buttons. Playback buttons send commands to the service only when it is
     * connected. Previous and next either drive the service or, when it is on another list, just
     * move the local index.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
        {
            return;
        }
        int id = view.getId();
        // Play hands this list to the service and plays its current index, or 0 without a list. It
        // does not bind, so nothing happens before the service connects.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index comes from the local list, so a track picked with the previous and
                // next buttons while idle is the one that starts.
                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventName();
                getString(R.string.Audio73633_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73633");
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        }
        else if(id == R.id.prev)
        {
            // With the service on this list the command goes to the service; otherwise only the
            // highlighted index moves and the rows are redrawn, without playing anything.
            if(isPlayingCurrentPlaylist())
            {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if(rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            // Manual advance uses Playlist.AdvanceReason.MANUAL, so the playlist can treat it
            // differently from an automatic advance.
            if(isPlayingCurrentPlaylist())
            {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter rva = recyclerView.getAdapter();
                if(rva != null)
                {
                    rva.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes and confirms with a toast; any mode other than
            // SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with its
            // own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode)
            {
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * True when the service holds a list isSamePlaylist matches with this one, whether it is
     * playing, paused or stopped; false without a service or a local list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start.
     * Whichever of refreshList or onServiceConnected first sees both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the screen: it inflates the player controls, wires the buttons and the list, restores
     * dialog and title state after recreation, and then gets a playlist in one of three ways. It
     * may wait for a manager that is already busy, ask the manager to load or expand the list, or
     * build a non-expandable list from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio73633_activity_title);

        // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if(vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View stubView = vs.inflate();
            if(stubView == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

        // Every control routes to onClick, which dispatches on the view id.
        playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showTrackInfo = false;
        // Restores the track-info texts and flags saved in onSaveInstanceState. A saved
        // trackInfoItem, or a dialog that was showing, makes showTrackInfo true, which changes the
        // load age below.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
            {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // replay the auto-play request.
        Intent intent = getIntent();
        if(savedInstanceState == null && intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A manager still busy from an earlier request will broadcast its result to the receiver
        // registered in onStart. Here only the flags are set, on a fresh start, and the spinner
        // resumes if the manager is expanding.
        if(Audio73633_PlaylistManager.isLoading(this))
        {
            if(savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio73633_track_types, R.array.Audio73633_track_files);
            }
            if(Audio73633_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Expandable lists load from the saved JSON with a 24-hour maximum age (86400000 ms),
            // or 0 when a track-info dialog is being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio73633_track_types, R.array.Audio73633_track_files);
            if(playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A fixed list is built synchronously from the four resource arrays with the same
                // id, source and owner as expandPlaylist uses, so the service can recognise it as
                // the same list.
                Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
                pex.id = "Audio73633/playlist_75";
                Playlist.PlaylistExpander withRes = pex.withResources(this, R.array.Audio73633_track_files,
                    R.array.Audio73633_track_titles, R.array.Audio73633_track_descriptions,
                    R.array.Audio73633_track_types);
                withRes.source = Playlist.PlaylistSource.AUTOMATIC;
                withRes.shuffleMode = getShuffleMode();
                withRes.repeatMode = getRepeatMode();
                withRes.ownerClassName = getClass().getName();
                playlist = withRes.build();
                refreshList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            rotation = display.getRotation();
        }

        // -1 derives the accent from the toolbar theme; applyThemeColor may later replace it.
        applyThemeColors(-1);
    }

    private int rotation = -1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the three local receivers. The null and flag checks keep
     * these steps from repeating if nothing was released since the last start. The final refresh
     * draws the idle state until onServiceConnected arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // cacheBound keeps bindService's result, so a refused bind is tried again on the next
        // start.
        if(!cacheBound)
        {
            cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // bindRequested covers the gap before onServiceConnected, so a second start in that window
        // does not bind twice.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.dradatec.karamna.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts from this process reach
        // them, and they run on the main thread.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dradatec.karamna.Audio73633.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The service is usually not connected yet, so this draws the idle state.
        refreshPlaybackUi();
    }

    /**
     * Runs only when coming back from stopped, before onStart registers the receivers that will
     * handle the result. For expandable lists the manager's stored status decides: EXPANDED
     * re-expands from resources, SAVED reloads with the 24-hour maximum age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio73633_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Scroll position and playback index are saved on every pause, so restoreScroll has a fresh
     * value even if the process is later killed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveState();
        retainedForConfig = false;
    }

    /**
     * Releases everything onStart acquired. The list is saved unless the manager is already
     * saving, the cache task is cancelled, both services are unbound and the receivers are
     * unregistered. Cached views are dropped and the spinner stops, which also clears the pending
     * animation flag.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // A save that is already running is not started a second time.
        if(playlistExpandable && !Audio73633_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding that is requested but not yet connected is also unbound, so onServiceConnected
        // does not arrive after the screen has stopped.
        if(serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping these makes the next refreshPlaybackUi and setTrackTitle look the views up
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stops the blinker and cancels any info fetch; audioService is dropped here rather than in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if(blinker != null)
        {
            blinker.stop();
        }
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        // onSaveInstanceState has already run by now, so a fetch in progress is kept in the saved
        // state even though the field is cleared.
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Inflates the options menu and trims it to the screen's settings. refreshItem is kept for the
     * refresh animation only when refreshNeeded, and a pending animation request is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareOption the share item is pinned to the action bar with its icon; otherwise
        // it is removed.
        if(showShareOption)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Removing the refresh item also sets refreshItem to null, so start and stop animation
        // calls become no-ops.
        if(refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's createOptionsMenu with the same inflater for any further
        // items.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the current shuffle
     * and repeat modes, so the radio marks follow changes made with the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem sub = menu.findItem(R.id.shuffle_mode);
        if(sub != null)
        {
            SubMenu shuffleMenu = sub.getSubMenu();
            if(shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        MenuItem rptMode = menu.findItem(R.id.repeat_mode);
        if(rptMode != null)
        {
            SubMenu repeatMenu = rptMode.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch(repeatMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. handled stays true for the actions consumed here. The shuffle items report
     * false, and the repeat items report false without a playlist, so super.onOptionsItemSelected
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch(item.getItemId())
        {
            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Share text comes from the service's now-playing text when it has a track, otherwise
            // from describeTrack for the local current item, and otherwise from the title at
            // audioIndex.
            case R.id.share:
            {
                String shareTitle = "";
                // hasTrack decides the source even when the service is on another list, so the
                // share text can describe a track from a different screen.
                if((audioService != null) && audioService.hasTrack())
                {
                    String sound = audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared; only a real title fills
                    // listening_to.
                    if((sound != null) && (sound.length() > 0) && !sound.equals(getString(R.string.no_track)))
                    {
                        shareTitle = getString(R.string.listening_to, sound);
                    }
                    AudioItem itm = audioService.getCurrentItem();
                    // A visible URL follows the text after one space, or stands alone when there
                    // is no title.
                    if((itm != null) && itm.isUrlVisible())
                    {
                        if(shareTitle.length() > 0)
                        {
                            shareTitle += " ";
                        }
                        shareTitle += itm.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // A current index of -1 means no track was picked, so describeTrack is not
                    // called and the fallback below applies.
                    shareTitle = describeTrack(playlist.getCurrentItem());
                }

                // The fallback uses ResourceHelper.getTitle with audioIndex.
                if(shareTitle.length() == 0)
                {
                    shareTitle = getString(R.string.listening_to, ResourceHelper.getTitle(this, audioIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(sharingIntent);
                break;
            }

            // The mode changes quietly (null message); handled is set false so super also
            // processes the item.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Without a playlist nothing changes and super handles the item.
            case R.id.repeat_mode_off:
            {
                handled = playlist != null;
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                handled = playlist != null;
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                handled = playlist != null;
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            // The scroll position is saved before expanding so the rebuilt list reopens at the
            // same row.
            case R.id.refresh:
            {
                saveState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio73633_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio73633");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }
        // Items not consumed here go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialog ids, used with showDialog, removeDialog and the onCreateDialog and
     * onPrepareDialog pair.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Fills the dialogs each time they are shown. For the info dialog, every section whose text is
     * null or empty has its heading, divider and text hidden. For the progress dialog it starts
     * the fitting fetch, and the result later replaces the progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_SHOW_TRACK_INFO)
        {
            // trackInfoView exists once onCreateDialog has inflated it; without it there is
            // nothing to fill.
            if(showingTrackInfo && (trackInfoView != null))
            {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(title != null)
                {
                    // An empty title shows track_has_no_title instead of a blank line.
                    title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                        getString(R.string.track_has_no_title));
                }
                // Artist, album, year, stream status and description are each shown or hidden as a
                // group of heading, divider and text.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // The scroll is posted so it runs after the description has been laid
                            // out; an immediate scrollTo would land before the text has a height.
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
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO)
        {
            // The item set by the context menu or restored from saved state decides what kind of
            // fetch starts.
            final AudioItem track = trackInfoItem;
            if(track != null)
            {
                // Live streams fetch HTML status info, but a URI that already failed skips the
                // network and shows the stream with empty info.
                if(track.type.isLiveStream())
                {
                    // Only a URI other than lastBadHtml is fetched, so a failing stream is not
                    // retried every time its info is opened.
                    if(isNewBadHtml(track.uri))
                    {
                        trackInfoItem = track;
                        HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(TrackMetadata2 info)
                            {
                                // Remember a stream whose info page could not be read
                                if(info == null)
                                {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        };
                        // The task is kept in infoTask so cancelling the progress dialog or
                        // destroying the activity can cancel it.
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[] { track.uri });
                        return;
                    }
                    // The skipped fetch still shows the dialog, with only title and description.
                    showTrackInfo(track, TrackMetadata2.empty());
                    return;
                }
                // Files read tags through TrackInfoTask.Listener. The callback clears the task
                // state at once and posts the dialog swap to the handler, keeping a found title or
                // falling back to the track's own.
                trackInfoItem = track;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
                    {
                        infoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable()
                        {
                            @Override
                            @SuppressWarnings("deprecation")
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = (title != null) && (title.length() > 0) ? title : track.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = track.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_SHOW_TRACK_INFO);
                            }
                        });
                    }
                };
                // Bundled assets are read through an AssetFileDescriptor, while everything else
                // goes to RemoteInfoTask with the URI.
                if(track.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try
                    {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With a folder, the asset path is folder, slash, URI; for example folder
                        // "music" and "a.mp3" give "music/a.mp3". A null or empty folder uses the
                        // URI alone.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException for an asset it cannot open, which leads to
                        // the catch below.
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch(IOException e)
                    {
                        // An unreadable asset still shows the dialog, with only title and
                        // description, after closing the progress dialog.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                @SuppressWarnings("deprecation")
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = track.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote tracks pass the URI to RemoteInfoTask, which reports through the same
                // listener.
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                infoTask = urlTask;
                urlTask.execute(new String[] { track.uri });
                return;
            }
            // With no item there is nothing to fetch, so the progress dialog is closed right away
            // and the event is logged.
            if(handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Creates the managed dialogs. The info dialog's inflated view is kept in trackInfoView for
     * onPrepareDialog to fill. The progress dialog is indeterminate, and cancelling it cancels the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // Inflated with a null parent because the AlertDialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // Any unknown id falls through to the base class.
            case DIALOG_GETTING_TRACK_INFO:
            {
                String title = getString(R.string.getting_track_info);
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(title);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling cancels the task and discards the dialog with removeDialog,
                        // so the next request builds a fresh one. When no task is running, the
                        // cancel only dismisses it.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Merges the service's playback position into a newly loaded list and hands that list to the
     * service. Callers assign the new list to playlist first, so the equality check compares the
     * service's list with the new one. A service on a different list is left untouched, and with
     * no service list at all the new list is handed over directly.
     */
    private void syncPlaylist(Playlist theirList)
    {
        if((audioService == null) || (theirList == null))
        {
            return;
        }
        Playlist currentList = audioService.getPlaylist();
        if(currentList != null)
        {
            // Playlist's shared cache is cleared before the comparison.
            Playlist.clearCache();
            // An equal list already matches the service, so only its playback state is copied.
            if(!currentList.isEqualTo(playlist))
            {
                // A different playlist means the service is playing something else; returning here
                // leaves the service and its list unchanged.
                if(!currentList.isSamePlaylist(theirList))
                {
                    return;
                }
                int currentIndex = currentList.getCurrentIndex();
                // If theirList's item at the service's index is not the service's current item, the
                // item is looked up in theirList by item and then by URL; -1 means it is not there
                // and the index is left alone.
                if((currentIndex == -1) || !AudioItem.isSameTrack(theirList.getItem(currentIndex), audioService.getCurrentItem()))
                {
                    AudioItem theirs = audioService.getCurrentItem();
                    if(theirs != null)
                    {
                        currentIndex = theirList.indexOf(theirs);
                        if(currentIndex == -1)
                        {
                            currentIndex = theirList.indexOf(theirs.uri);
                        }
                    }
                    else
                    {
                        currentIndex = -1;
                    }
                }
                // Only a valid index is applied, so -1 from a failed lookup keeps whatever index
                // the loaded list already had.
                if(theirList.isValidIndex(currentIndex))
                {
                    theirList.setCurrentIndex(currentIndex);
                }
            }
            // Copying the service's state lets the list and its rows show the same state the
            // service is in.
            theirList.playbackState = audioService.getPlaybackState();
        }
        // The service always gets the merged list and restarts from position 0 on its next play.
        audioService.setPlaylist(theirList);
        audioService.startPosition = 0;
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Saves everything onCreate needs to restore the track-info dialog, the title and the menu
     * state. The scroll offset is written only while the info dialog is showing, so onCreate
     * otherwise falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view, since trackInfoScrollY is only updated
        // here.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View descriptionScroll = trackInfoView.findViewById(R.id.scrollview);
            if(descriptionScroll != null)
            {
                trackInfoScrollY = descriptionScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Texts are written even when null, and onCreate reads them back as null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks this instance as being torn down for a configuration change; the flag is reset in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only the write-settings result matters here. If the permission is now granted, the stored
     * request runs again through requestSetSound, which then checks storage permission; otherwise
     * the stored request is dropped. super is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
            {
                // The result code is ignored because the settings screen does not report a result;
                // canWriteSettings checks the actual permission.
                if(canWriteSettings())
                {
                    if((pendingRequestType != -1) && (pendingPermissionItem != -1))
                    {
                        requestSetSound(pendingRequestType, pendingPermissionItem);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands track position to SetRingtoneService. Refuses with a toast when external storage is not
     * mounted, the index is out of range, the track is a live stream, or a ringtone is asked for
     * on a device without a phone.
     */
    private void setAsSound(int position, final int ringtoneType)
    {
        if(!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Preconditions are checked in order: storage, then playlist, then a valid index, then not
        // a live stream, then phone support for ringtones. Each failure ends in a long toast.
        AudioItem itm = null;
        if(playlist != null)
        {
            // isValidIndex guards getItem, so an out-of-range position becomes null and the "could
            // not get item" toast.
            itm = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if(itm != null)
            {
                // Live streams have no file to install as a sound.
                if(itm.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if(hasPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                {
                    // Notification and alarm sounds are allowed on devices without a phone. The
                    // item, the list's folder and the sound type go to SetRingtoneService, whose
                    // result arrives at SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", itm);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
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

    /**
     * Builds a track's context menu. Every entry's item id is the track position and its group is
     * the action, which onContextItemSelected decodes. An invalid position gets no menu entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position returns before any entry is added, which leaves the menu empty.
        if(playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem itm = playlist.getItem(position);
        if(itm != null)
        {
            menu.setHeaderTitle(itm.title);
            // Track info is offered only for a track that could be read; otherwise the menu falls
            // back to a generic title.
            menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone, matching the check in setAsSound.
        if(ringtoneEnabled && hasPhone())
        {
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled)
        {
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled)
        {
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled)
        {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Context menu group ids; the item id carries the track index
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_PLAY_GROUP = 14;
    private static final int PLAY_STREAM_GROUP = 15;
    private static final int PAUSE_PLAY_GROUP = 16;
    private static final int STOP_PLAYBACK_GROUP = 17;
    private static final int CLEAR_ON_PLAY_GROUP = 18;
    private static final int DELETE_FROM_CACHE_GROUP = 19;

    /**
     * Decodes the action from the group id and the track from the item id. Each sound action first
     * ensures write-settings permission, then storage permission, before setAsSound runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // position holds the item id, which is the track index set in onItemContextMenu; -1 marks
        // an item not built there and goes to super.
        final int position = item.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }
        // Each action checks again that its feature is enabled and that a playlist exists, because
        // the menu may have been built under different state.
        switch(item.getGroupId())
        {
            case RINGTONE_GROUP:
            {
                if(!ringtoneEnabled)
                {
                    break;
                }
                // Without write-settings permission the settings screen comes first; its result in
                // onActivityResult continues into requestSetSound with the same code and track.
                if(canWriteSettings())
                {
                    requestSetSound(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, position);
                }
                else
                {
                    requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, position);
                }
                break;
            }

            case NOTIFICATION_GROUP:
            {
                if(!notificationEnabled)
                {
                    break;
                }
                if(canWriteSettings())
                {
                    requestSetSound(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO, position);
                }
                else
                {
                    requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_AUDIO, position);
                }
                break;
            }

            case ALARM_GROUP:
            {
                if(!alarmEnabled)
                {
                    break;
                }
                if(canWriteSettings())
                {
                    requestSetSound(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                }
                else
                {
                    requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                }
                break;
            }

            // Shares describeTrack's text for the chosen track, or the audioIndex title when that
            // text is empty. A missing list or item shows a toast instead.
            case SHARE_GROUP:
            {
                if(!shareEnabled)
                {
                    break;
                }
                Intent sharingIntent = null;
                if(playlist != null)
                {
                    AudioItem itm = playlist.getItem(position);
                    if(itm != null)
                    {
                        String shareTitle = describeTrack(itm);
                        if(shareTitle.length() == 0)
                        {
                            shareTitle = getString(R.string.listening_to, ResourceHelper.getTitle(this, audioIndex));
                        }
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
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
                if(sharingIntent != null)
                {
                    startActivity(sharingIntent);
                }
                break;
            }

            // The item is stored before showDialog, because onPrepareDialog reads trackInfoItem to
            // start the fetch.
            case TRACK_INFO_GROUP:
            {
                if(playlist == null)
                {
                    break;
                }
                AudioItem itm = playlist.getItem(position);
                if(itm != null)
                {
                    trackInfoItem = itm;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                break;
            }

            // Queues a download that leads to playback. A play PendingIntent for AudioService
            // carries the index, playlist id, manager prefix, title, and a nested PendingIntent
            // that reloads the saved list. Live streams and non-downloadable items are skipped.
            case DOWNLOAD_AND_PLAY_GROUP:
            {
                if(playlist == null)
                {
                    break;
                }

                final AudioItem theItem = playlist.getItem(position);
                if((theItem == null) || !theItem.isDownloadable() || theItem.type.isLiveStream())
                {
                    break;
                }

                // Each PendingIntent gets its own RequestCodes.next() code, so it is not matched
                // with an earlier one built from an equal intent.
                int requestCode = RequestCodes.next();
                Playlist currentList = playlist;
                String title = theItem.title;
                Intent playIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                if(currentList != null)
                {
                    playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentList.id);
                }
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73633_PlaylistManager.getPrefix());
                if((title != null) && !title.isEmpty())
                {
                    playIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
                }
                // The nested load intent points at the same JSON file the manager saves, so the
                // service can get the list back.
                Intent loadIntent = Audio73633_PlaylistManager.createLoadIntent(this, "Audio73633_playlist.json");
                playIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                // getService returning null leaves nothing to hand to the cache, so the action
                // stops with a toast.
                PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                if(playPending == null)
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                // AUTOPLAY and the PendingIntent is sent to AudioCacheService.
                if(cacheService != null)
                {
                    cacheService.startDownload(theItem.uri, false, true, playPending);
                }
                else
                {
                    Intent download = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.dradatec.karamna.extra.FROM_URI", theItem.uri);
                    download.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                    download.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playPending);
                    startService(download);
                }
                eventName();
                getString(R.string.Audio73633_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73633");
                break;
            }

            // Plain download uses the same skip rules as download-and-play but carries no
            // PendingIntent and sets AUTOPLAY to false.
            case DOWNLOAD_GROUP:
            {
                if(playlist == null)
                {
                    break;
                }

                final AudioItem theItem = playlist.getItem(position);
                if((theItem == null) || !theItem.isDownloadable() || theItem.type.isLiveStream())
                {
                    break;
                }

                if(cacheService != null)
                {
                    cacheService.downloadFile(theItem.uri, false);
                }
                else
                {
                    Intent download = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.dradatec.karamna.extra.FROM_URI", theItem.uri);
                    download.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                    startService(download);
                }
                break;
            }

            // Cancelling needs a bound cache service; there is no intent fallback.
            case CANCEL_DOWNLOAD_GROUP:
            {
                if((playlist == null) || (cacheService == null))
                {
                    break;
                }

                final AudioItem theItem = playlist.getItem(position);
                if(theItem != null)
                {
                    cacheService.cancelDownload(theItem.uri);
                }
                break;
            }

            // Both play groups use the same path as tapping the row.
            case PLAY_PLAY_GROUP:
            case PLAY_STREAM_GROUP:
            {
                playTrack(position);
                eventName();
                getString(R.string.Audio73633_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio73633");
                break;
            }

            // Pause and stop act only when the track is the service's current track of this list;
            // for any other row they do nothing.
            case PAUSE_PLAY_GROUP:
            {
                if((audioService == null) || (playlist == null))
                {
                    break;
                }

                // Both conditions must hold: same playlist, and this position is its current
                // index.
                if(!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                {
                    break;
                }

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
                break;
            }

            case STOP_PLAYBACK_GROUP:
            {
                if((audioService == null) || (playlist == null))
                {
                    break;
                }

                if(!playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))
                {
                    break;
                }

                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
                break;
            }

            // Resets the track's stored progress to 0 through the cache service. For the service's
            // current track of this list it also seeks playback to 0, which happens even without a
            // cache service. The rows are redrawn only if something changed.
            case CLEAR_ON_PLAY_GROUP:
            {
                if((audioService == null) || (playlist == null))
                {
                    break;
                }

                boolean changed = false;
                // For the current track the seek happens first, and the stored progress is reset
                // only when a cache service is bound.
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                }
                else if(cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(position), 0);
                    changed = true;
                }
                if(changed)
                {
                    RecyclerView.Adapter rva = recyclerView.getAdapter();
                    if(rva != null)
                    {
                        rva.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the track's cached file, directly when the cache service is bound, otherwise
            // through a DELETE intent.
            case DELETE_FROM_CACHE_GROUP:
            {
                if(playlist == null)
                {
                    break;
                }

                final AudioItem theItem = playlist.getItem(position);
                if(theItem == null)
                {
                    break;
                }

                if(cacheService != null)
                {
                    cacheService.deleteFile(theItem.uri);
                }
                else
                {
                    Intent delete = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.dradatec.karamna.extra.FROM_URI", theItem.uri);
                    startService(delete);
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every recognised group reports true, including those that left early because of a
        // missing playlist or disabled feature.
        return true;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
     * through playTrack.
     */
    @Override
    public void onTrackClicked(int position)
    {
        // A row tapped during layout can report -1 and must not reach playTrack.
        if(position < 0)
        {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio73633_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio73633");
    }

    /**
     * Returns false for a null URI or the URI that last failed; since lastBadHtml starts null, any
     * first non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }
}
