/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, shows transport controls, a
 * seek bar and timing, and sends play, pause, stop, seek and skip requests to the bound
 * AudioService as intents. The playlist is either built directly from the Audio269197 resource
 * arrays or obtained from Audio269197_PlaylistManager, which loads, expands and saves it in the
 * background and answers through local broadcasts. A loaded or expanded playlist replaces the
 * shared playlist field, is synced into the audio service and is redrawn. onStart binds
 * AudioService and AudioCacheService and registers the receivers, and onStop releases them, so
 * service-dependent code must cope with a null or stale audioService. Shuffle and repeat modes
 * persist in shared preferences and are reapplied to each playlist the activity adopts, while
 * track context actions set sounds, share, manage cached downloads or show track tags.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.dradatec.karamna.AudioService.PlaybackState;
import com.dradatec.karamna.Playlist.AdvanceReason;
import com.dradatec.karamna.Playlist.PlaylistExpander;
import com.dradatec.karamna.Playlist.PlaylistSource;
import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * One instance serves as the PlaylistAdapter's click and context-menu listener (see refreshList)
 * and as the OnClickListener of every transport button wired in onCreate.
 */
public class Audio269197 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
					   PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener,
					   ActivityCallbacks.PlaybackErrorListener {

    /**
     * Environment.MEDIA_MOUNTED is the string "mounted", so this holds only when shared storage is
     * mounted read-write; setAsSound refuses to run otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private static boolean firstLaunch = true;
    /**
     * Static, so it is shared by every instance; isAdAllowed passes it this activity and the
     * string "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

    /**
     * Cancelled and dropped in onStop whenever it is set.
     */
    private CacheSyncTask cacheTask;

    /**
     * True while the track info dialog (id 2) is up; the dialog's OK and cancel clear it, it is
     * saved in the instance state, and on recreation it makes onCreate pass a max age of 0 to
     * loadPlaylist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; onSaveInstanceState reads it from the live view and
     * onPrepareDialog reapplies it once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track info dialog: showTrackInfo or the TrackInfoTask
     * listener fills them, onPrepareDialog draws them, and a null or empty one hides its whole
     * section. They survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; several paths
     * compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * Background applied to the music_controls layout when applyThemeColor receives a color other
     * than -1.
     */
    private int controlsColor;

    /**
     * Track whose info is being fetched while progress dialog 3 shows; it is parcelled into the
     * saved state, and a non-null one makes onCreate treat the activity as restoring track info.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, or null; the progress dialog's cancel and onDestroy cancel it, and
     * every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a live stream whose status page fetch failed, so the next request for it skips the
     * fetch; volatile so a write from the fetch listener is seen by readers on other threads.
     */
    volatile String lastBadInfoHtml;
    /**
     * Whether the resource track list needs expanding by the playlist manager; it gates the reload
     * in onRestart and the save in onStop, and is kept in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to play once both playlist and service exist; onCreate starts it at false
     * and onServiceConnected or refreshList clears it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retaining;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while a start of the refresh indicator waits for the menu item to exist;
     * onCreateOptionsMenu calls beginRefreshing again when it finds this set.
     */
    private boolean refreshing;
    private MenuItem refreshMenuItem;

    /**
     * The playlist shown in the list. After onServiceConnected adopts the service's matching
     * instance it can be the very object the service plays, so index and mode changes made here
     * then reach the service too.
     */
    private Playlist playlist;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Assigned in onServiceConnected and cleared only in onDestroy; a disconnect leaves the last
     * reference in place, so serviceConnected is the flag for a live binding.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingRequest;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ResourceHelper.getTitle to name the station in the fallback share text.
     */
    int stationIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track waiting on a permission answer;
     * both return to -1 once the request is answered, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of creating another toast.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive control icons; applyThemeColors replaces these starting values
     * with the given or theme-derived colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set whenever bindService is called for the player and stays set until
     * onStop; together with serviceConnected it keeps onStart and playTrack from binding a second
     * time.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Holds bindService's return value from onStart and is set again on connect; onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;

    /**
     * Feature switches for the context menu and share action; each context action checks its
     * switch again when it is selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Phase of the blink timer: true means the next tick shows the elapsed-time text.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so its posts run on the activity's main thread; info fetch
     * results use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, otherwise -1;
     * whichever of refreshList and onServiceConnected first finds both playlist and service
     * consumes it.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Player binding callback: it stores the service, refreshes the controls, reconciles the
     * activity's and the service's playlists and then acts on any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName className,
						 IBinder service) {
                
		// The binder hands over its service through serviceReference.get(); later steps test
		// audioService for null before using it.
		audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
		serviceConnected = true;
                
		// Runs before the playlist reconciliation below, so the controls first reflect whatever
		// the service already holds.
		refreshPlayerControls();
		// A service already paused on this playlist gets its blinker stopped, matching what the
		// Paused broadcast does.
		if (audioService != null && isServicePlayingPlaylist()) {
		    PlaybackState ps = audioService.getPlaybackState();
                    
		    if (ps == PlaybackState.Paused) {
                        
			if (titleBlinker != null) {
			    titleBlinker.stop();
			}
		    }
		}
		if (playlist != null && audioService != null) {
		    Playlist svcPlaylist = audioService.getPlaylist();
		    // Worked out before the swap below, because once playlist is replaced by the service's
		    // instance isSamePlaylist would always hold. Auto-play may interrupt a preparing or
		    // stopped service, or one paused on a different playlist.
		    boolean autoPlayAllowed = audioService.isPreparing() || audioService.isStopped() ||
		            (audioService.isPaused() && !playlist.isSamePlaylist(svcPlaylist));
                    
		    // A service with a non-empty matching playlist wins: the activity adopts that exact
		    // object so both share one current index and order. A service with a non-empty but
		    // different playlist is left alone, and only an empty or missing one receives the
		    // activity's playlist.
		    if (svcPlaylist != null && svcPlaylist.size() != 0) {
			if (playlist.isSamePlaylist(svcPlaylist)) {
			    playlist = svcPlaylist;
			    audioService.startPosition = 0;
			    audioService.setAutoPlay(false);
			    
			    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			    
			    if (adapter != null) {
                                
				adapter.setPlaylist(svcPlaylist);
			    }
			}
		    } else {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
		    }
		    
		    // autoPlayTrack is cleared whether or not it was allowed to play, while
		    // autoPlayPending here plays track 0 without the allowed check that refreshList
		    // applies.
		    if (autoPlayTrack >= 0) {
			if (autoPlayAllowed) {
			    playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		    } else if (autoPlayPending) {
			playTrack(0);
			autoPlayPending = false;
		    }
		}
		// The icons use getShuffleMode and getRepeatMode, which prefer the saved preference over
		// the playlist now adopted.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	    }
            
	    @Override
	    public final void onServiceDisconnected(ComponentName arg0) {
		// Only the flag is cleared; audioService keeps pointing at the last service object.
		serviceConnected = false;
	    }
	};

    /**
     * Cache binding callback; it switches the cache service to the shared cache file name and then
     * calls mergeAndDeleteFile on the per-activity file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {

                cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteFile("Audio269197_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName arg0) {

                // A lost cache connection also forgets the pending PlaylistLoader request.
                cacheBound = false;
                pendingRequest = null;
            }
        };
    
    /**
     * Each tick flips titleBlinkOn and shows or hides the elapsed-time view, so successive ticks
     * alternate visible and invisible; nothing happens until that view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (titleBlinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
			    currentTimeView.setVisibility(View.INVISIBLE);
			}
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected final boolean isDrawerEnabled() {
        return false;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio269197_activity_title);
    }

    @Override
    protected final boolean isAdAllowed() {
        // The ad decision is delegated to the shared static policy.
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final void applyThemeColor(int backgroundColor, int controlColor) {
	// -1 means no background color, leaving the controls' current background; any other value is
	// stored and painted on the controls layout when it exists.
	if (backgroundColor != -1) {

	    controlsColor = backgroundColor;
	    LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

	    if (controls != null) {

		controls.setBackgroundColor(controlsColor);
	    }
	}
	// The control color is passed on whether or not a background was set; applyThemeColors treats
	// -1 as derive from the toolbar theme.
	applyThemeColors(controlColor);
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
	// A negative index is ignored, so no playback starts and no analytics event is logged.
	if (trackIndex < 0) {
	    return;
	}
	
	playTrack(trackIndex);

        getEventName();
        getString(R.string.Audio269197_activity_title);

        Analytics.logEvent("Audio", "Play", "Audio269197");
    }

    /**
     * Moves the seek bar and elapsed time to the service's position, then reposts itself after
     * 1000 ms while the service is playing; once it is not playing the loop ends until
     * refreshPlayerControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
	    @Override
	    public final void run() {

		if (audioService == null) {

		    return;
		}

		if (seekBar != null) {

		    int position = audioService.getCurrentPosition();

		    // getCurrentPosition returns -1 when there is no position, and the text then shows
		    // 0:00.
		    if (position != -1) {

			seekBar.setProgress(position);
			setCurrentTimeText(TimeFormatter.format(position));

		    } else {

			seekBar.setProgress(position);
			setCurrentTimeText("0:00");
		    }

		    if (audioService.isPlaying()) {

			seekBar.postDelayed(progressUpdater, 1000);
		    }
		}
	    }
	};

    /**
     * Starts the refresh progress indicator, or remembers to start it once the menu item exists.
     */
    private void beginRefreshing() {

        // With the menu item present the action view is expanded at once and the pending flag
        // cleared; without it, refreshing records the request and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;

        } else {

            refreshing = true;
        }
    }

    /**
     * Stops the refresh progress indicator.
     */
    private void endRefreshing() {

	// refreshing is cleared even with no menu item, so a later menu creation does not restart the
	// indicator.
	if (refreshMenuItem != null) {

	    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	refreshing = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the audio service.
     * When the service is missing or plays another playlist it resets everything to the no-track
     * state, redraws the list and returns before attaching the seek listener.
     */
    private void refreshPlayerControls() {
        // Looked up again on every call because onStop sets seekBar to null.
        seekBar =  (SeekBar)findViewById(R.id.seekbar);
        
        if (seekBar != null) {
            
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                resetTitleBlinker();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter != null) {

		    adapter.notifyDataSetChanged();
		}
                return;
            }
            
            seekBar.setEnabled(true);
            
            if (audioService.hasTrack()) {
                
                // Progress and max share the units of getCurrentPosition and getDuration, so
                // dragging maps directly onto seekTo values.
                seekBar.setMax(audioService.getDuration());
                
                // The service's now-playing text replaces the title only when no title view is
                // cached, nothing has been shown yet, or no_track is shown; playTrack nulls
                // titleView to force this replacement.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    
                    setTitleText(audioService.getNowPlayingText());
                }
                
                int position = audioService.getCurrentPosition();
                
                if (position != -1) {
                    
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int total = audioService.getDuration();
                
                if (total != -1) {
                    
                    setTotalTimeText(TimeFormatter.format(total));
                } else {
                    
                    setTotalTimeText("0:00");
                }

                // Starts the once-a-second progress loop only for a playing service.
                if (audioService.isPlaying()) {
                    
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                
            } else {
                
                seekBar.setProgress(0);
            }
            
            // A fresh listener is attached on each refresh; only user drags seek, and only while
            // the service plays this playlist, although the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
							int progress,
							boolean fromUser) {
                        if (fromUser && audioService != null) {

			    if (isServicePlayingPlaylist()) {
				
				audioService.seekTo(progress);
			    }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

            // Reached only when the service plays this playlist, so the pause button shows exactly
            // when that service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the playlist to the manager for saving under Audio269197_playlist.json; the playlist
     * object travels through the static setCurrentPlaylist, and only the file name goes in the
     * intent.
     */
    private void savePlaylist() {
	
	Intent i = new Intent("com.dradatec.karamna.Audio269197.PlaylistManager.action.SAVE", null, this,
			      Audio269197_PlaylistManager.class);
	    
	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio269197_playlist.json");
	Audio269197_PlaylistManager.setCurrentPlaylist(playlist);
	startService(i);
    }

    /**
     * Starts the blinker and forces the elapsed time visible, but only once currentTimeView has
     * been looked up; with no view cached it does nothing.
     */
    private void resetTitleBlinker() {

	if (titleBlinker != null) {

	    if (currentTimeView != null) {

		titleBlinker.start();
		currentTimeView.setVisibility(View.VISIBLE);
	    }
	}
    }

    /**
     * Finds the seek bar if onStop dropped it, zeroes its progress and shows 0:00 even when the
     * bar cannot be found.
     */
    private void resetSeekBar() {

	if (seekBar == null) {

	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	}

	if (seekBar != null) {

	    seekBar.setProgress(0);
	}
	setCurrentTimeText("0:00");
    }
    
    /**
     * Asks the manager to load the saved playlist file, passing the max cache age in milliseconds;
     * callers pass 86400000 (24 hours) or 0. The manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand the playlist.
     */
    private void loadPlaylist(long maxCacheAge) {

	Intent i = new Intent("com.dradatec.karamna.Audio269197.PlaylistManager.action.LOAD", null, this,
			      Audio269197_PlaylistManager.class);
	    
	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio269197_playlist.json");
	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
	startService(i);
    }

    /**
     * Turns a live stream's metadata into the track info fields and opens dialog 2; the work is
     * posted to the main-thread handler because fetch results may arrive off it.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
	trackInfoTask = null;
	pendingTrackInfoItem = null;

	if (handler != null) {

	    handler.post(new Runnable() {
		    @Override
		    public final void run() {

			// The progress dialog (id 3) is removed before the info dialog replaces it.
			removeDialog(3);

			String newline = System.getProperty("line.separator");

			// A null metadata or the shared empty instance (compared by identity) leaves only the
			// item title and no stream section.
			if (metadata == null || metadata == TrackMetadata2.empty()) {
			    trackInfoTitle = item.title;
			    trackInfoShoutcast = "";
			    
			} else {
			    // A non-empty song title is appended after a blank line; for example item "Radio
			    // One" with song "Track A" gives "Radio One", two line separators, then "Track A".
			    if (metadata.getSongTitle().length() > 0) {

				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			    
			    } else {
				trackInfoTitle = item.title;
			    }
			    StringBuilder sb = new StringBuilder();
			    // The stream section lists online status, current and unique listeners, peak, max
			    // and bitrate, one per line, from localized format strings.
			    sb.append(getString(metadata.online != 0 ? 
						R.string.metadata_status_online : R.string.metadata_status_offline));
			    sb.append(newline);
			    sb.append(getString(R.string.metadata_current_listeners,
						metadata.currentListeners,
						metadata.uniqueListeners));
			    sb.append(newline);
			    sb.append(getString(R.string.metadata_peak_listeners,
						metadata.peakListeners));
			    sb.append(newline);
			    sb.append(getString(R.string.metadata_max_listeners,
						metadata.maxListeners));
			    sb.append(newline);
			    sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
			    
			    trackInfoShoutcast = sb.toString();
			}

			// Stream metadata carries no artist, album or year, so those sections are blanked and
			// hidden.
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);

			// The analytics label depends on whether item.uri differs from lastBadInfoHtml.
			String label = (isNewBadHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html";

			Analytics.logEvent("Audio", "Show Track Info", label);
		    }
		});
	}
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode restore the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(ShuffleMode mode) {

	ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);

	if (btn != null) {
	    
	    switch (mode) {
	    case SEQUENTIAL:
		btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		break;

	    case SHUFFLE:
		btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		break;

	    default:
		btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    }
	}
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the optional message.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
	Playlist svcPlaylist = null;

	if (playlist != null) {

	    playlist.shuffleMode = mode;

	    // Switching to SHUFFLE reshuffles the local playlist each time; SEQUENTIAL only records
	    // the mode.
	    if (mode == ShuffleMode.SHUFFLE) {

		playlist.shuffle();
	    }
	}
	if (audioService != null) {

	    svcPlaylist = audioService.getPlaylist();
	}
	
	if (svcPlaylist != null) {

	    svcPlaylist.shuffleMode = mode;
	    
	    if (mode == ShuffleMode.SHUFFLE) {

		// A service playlist that matches the local one is not shuffled again here; a different
		// one, or any one when there is no local playlist, gets its own shuffle.
		if (playlist == null || !svcPlaylist.isSamePlaylist(playlist)) {

		    svcPlaylist.shuffle();
		}
	    }
	}
	updateShuffleIcon(mode);

	SharedPreferences prefs = getPrefs();

	if (prefs != null) {

	    SharedPreferences.Editor ed = prefs.edit();
	    
	    if (ed != null) {
		// commit writes synchronously, so getShuffleMode right after this returns the new mode.
		ed.putString("PLAYLIST_MODE", mode.name());
		ed.commit();
	    }
	}
	if (message != null && message.length() > 0) {

	    showToast(message);
	}
    }    
    
    /**
     * OFF shows the plain repeat icon with the secondary tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with primaryColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
	ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);

	if (btn != null) {

	    switch (mode) {
	    case OFF:
		btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		break;

	    case ONE_TRACK:
		btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		break;

	    case ALL_TRACKS:
		btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		btn.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
		btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		break;

	    default:
		btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	    }
	}
    }
    
    /**
     * The service is updated before the playlist, and the mode is stored under REPEAT_MODE, which
     * getRepeatMode reads first from then on.
     */
    private void setRepeatMode(RepeatMode mode, String message) {

	if (audioService != null) {

	    audioService.setRepeatMode(mode);
	}
	if (playlist != null) {

	    playlist.repeatMode = mode;
	}
	updateRepeatIcon(mode);

	SharedPreferences prefs = getPrefs();

	if (prefs != null) {

	    SharedPreferences.Editor ed = prefs.edit();
	    
	    if (ed != null) {
		ed.putString("REPEAT_MODE", mode.name());
		ed.commit();
	    }
	}
	if (message != null && message.length() > 0) {

	    showToast(message);
	}
    }

    /**
     * One listener receives both buttons and tells them apart by the which value; dismissing with
     * back reaches cancelListener instead.
     */
    private void showConfirmDialog(String title,
				   final DialogInterface.OnClickListener listener,
				   final DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).
            create().show();
    }

    /**
     * The pause button shows, and play hides, only when playing is true and the service plays this
     * playlist; otherwise play shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {

	boolean pausePlaying = playing && isServicePlayingPlaylist();

	if (playButton == null) {

	    playButton = (ImageButton)findViewById(R.id.play);
	}

	if (playButton != null) {

	    if (pausePlaying) {

		playButton.setVisibility(View.GONE);

	    } else {

		playButton.setVisibility(View.VISIBLE);
	    }
	}
	
	if (pauseButton == null) {

	    pauseButton = (ImageButton)findViewById(R.id.pause);
	}

	if (pauseButton != null) {

	    if (pausePlaying) {

		pauseButton.setVisibility(View.VISIBLE);

	    } else {

		pauseButton.setVisibility(View.GONE);
	    }
	}
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise it checks whether the
     * cache service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {

	return cacheService != null && fileName != null && fileName.length() > 0
	    && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than the last one whose status page failed; null gives
     * false.
     */
    private boolean isNewBadHtml(String html) {

	return html != null && !html.equals(lastBadInfoHtml);
    }    

    /**
     * Stores the request, then either explains first (rationale dialog, whose OK asks the system),
     * asks the system directly with the answer arriving in onRequestPermissionsResult, or, with
     * permission already held, calls setAsSound at once. Request codes 1, 2 and 3 map to ringtone,
     * notification and alarm.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {

	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;

	if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    != PackageManager.PERMISSION_GRANTED) {

	    // If we should give explanation of requesting permissions
	    if (ActivityCompat.shouldShowRequestPermissionRationale(
								    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {

			    switch (which) {
			    case DialogInterface.BUTTON_POSITIVE:
				// Uses the stored pendingRequestCode, which still holds the requestCode given to
				// this method.
				ActivityCompat.requestPermissions(Audio269197.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					pendingRequestCode);
				break;

			    case DialogInterface.BUTTON_NEGATIVE:
			    default:
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
				break;
			    }
			}
		    };
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {

			    pendingRequestCode = -1;
			    pendingTrackIndex = -1;
			}
		    };
		showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
		return;
	    }

	    // Register for the permission.
	    ActivityCompat.requestPermissions(this,
					      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					      requestCode);
	    return;
	}

	// Permission has already been granted
	switch (requestCode) {
	// Same mapping as onRequestPermissionsResult, applied when no prompt was needed.
	case 1:
	    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	    break;

	case 2:
	    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    break;

	case 3:
	    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
	    break;

	default:
	}
	pendingRequestCode = -1;
	pendingTrackIndex = -1;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast gets the new text and is
     * shown again.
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
     * Asks the user to open the system write-settings screen for this package; the result comes
     * back to onActivityResult with request code 50, which resumes the chain at the storage
     * permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

	pendingRequestCode = requestCode;
	pendingTrackIndex = trackIndex;

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		@Override
		public final void onClick(DialogInterface dialog, int which) {

		    switch (which) {
		    case DialogInterface.BUTTON_POSITIVE:
			Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			// The package URI opens the settings entry for this app rather than the general list.
			i.setData(Uri.parse("package:com.dradatec.karamna"));
			startActivityForResult(i, 50);
			break;

		    case DialogInterface.BUTTON_NEGATIVE:
		    default:
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
			break;
		    }
		}
	    };
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public final void onCancel(DialogInterface dialog) {

		    pendingRequestCode = -1;
		    pendingTrackIndex = -1;
		}
	    };
	showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
	    
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
	    
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls. With -1 the primary comes from
     * the toolbar theme's primary text color; if that theme attribute is absent primaryColor keeps
     * its previous value.
     */
    private void applyThemeColors(int primary) {

	if (primary == -1) {

	    int resId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

	    if (resId != 0) {

		primary = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, resId));
		primaryColor = primary;
	    }
	} else {

	    primaryColor = primary;
	}
	// secondaryColor starts equal to the primary and is replaced by the toolbar theme's secondary
	// text color, derived from the primary, when the theme attribute exists.
	secondaryColor = primaryColor;

	int resId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);

	if (resId != 0) {

	    secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
	}

	ImageView v = (ImageView)findViewById(R.id.play);
	if (v != null) {

	    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	v = (ImageView)findViewById(R.id.pause);
	if (v != null) {

	    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	TextView txt = (TextView)findViewById(R.id.track_title);
	if (txt != null) {

	    txt.setTextColor(primaryColor);
	}
	txt = (TextView)findViewById(R.id.time_current);
	if (txt != null) {

	    txt.setTextColor(primaryColor);
	}
	v = (ImageView)findViewById(R.id.prev);
	if (v != null) {

	    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	v = (ImageView)findViewById(R.id.next);
	if (v != null) {

	    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	// Shuffle and repeat start with the secondary tint; their update methods switch to
	// primaryColor for active modes.
	v = (ImageView)findViewById(R.id.indicator_shuffle);
	if (v != null) {

	    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	v = (ImageView)findViewById(R.id.indicator_repeat);
	if (v != null) {

	    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	txt = (TextView)findViewById(R.id.time_total);
	if (txt != null) {

	    txt.setTextColor(primaryColor);
	}
    }

    /**
     * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound after checks,
     * each with its own toast: storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone radio. The outcome arrives as a broadcast handled by
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
	
	if (!isExternalStorageMounted()) {

	    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
			   Toast.LENGTH_LONG).show();
	    return;
	}

	AudioItem item = null;

	if (playlist != null) {

	    // An invalid index leaves item null and falls through to the could-not-get-item toast.
	    if (playlist.isValidIndex(trackIndex)) {

		item = playlist.getItem(trackIndex);
	    }
	} else {

	    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    return;
	}
	
	if (item != null) {

	    if (item.type.isLiveStream()) {

		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
			       Toast.LENGTH_LONG).show();
		return;
	    }
	    // A device without a phone radio can still set notification and alarm sounds; only
	    // ringtones are refused.
	    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
			       Toast.LENGTH_LONG).show();
		return;
	    }

	    // The playlist's folder goes along with the item.
	    Intent svcIntent = new Intent(this, SetRingtoneService.class);
	    
	    svcIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
	    svcIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	    svcIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
	    startService(svcIntent);

	} else {

	    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    return;
	}
    }

    private void setCurrentTimeText(String time) {
        
        if (currentTimeView == null) {
            
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null) {
            
            currentTimeView.setText(time);
        }
    }

    /**
     * Marks the track as current, then, with a service object present, pushes the playlist and
     * starts the service with the track index. Without a service or with no adapter row at that
     * index nothing is started, although the current index has already changed.
     */
    private void playTrack(final int trackIndex) {

	if (playlist != null) {

	    playlist.setCurrentIndex(trackIndex);
	}

	// The item comes from the adapter, so an index outside what the adapter shows yields null and
	// stops here.
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	AudioItem item = null;

	if (adapter != null) {

	    item = adapter.getItem(trackIndex);
	}
        
	if (item != null) {
	    
	    if (audioService != null) {
		
		// The service gets the playlist and loses any start offset and auto-play flag before the
		// play intent is sent.
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		
		final Intent startIntent =
		    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

		startIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
		startService(startIntent);
		// Clearing the cached title view lets refreshPlayerControls replace the title with the new
		// track's now-playing text.
		titleView = null;

		// With no live connection the same intent is used to bind, and serviceBinding stops
		// onStart binding again; otherwise the controls refresh at once.
		if (!serviceConnected) {

		    serviceBinding = true;

		    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            
		} else {

		    refreshPlayerControls();
		}
	    }
	}
    }

    /**
     * statusText is recorded even when the title view cannot be found.
     */
    private void setTitleText(String text) {
        
        statusText = text;
        
        if (titleView == null) {
            
            titleView = (TextView)findViewById(R.id.track_title);
        }
        
        if (titleView != null) {
            
            titleView.setText(text);
        }
    }

    /**
     * Localized name for a RingtoneManager type, used in setAsSound's error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {

	int resId;

	switch (type) {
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
	    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	return getString(resId);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {

	return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getAnalyticsCategory() {

	return "Audio";
    }

    /**
     * Builds a playlist from the track resources, hands it to the playlist manager and starts
     * the manager's expansion of it, showing the refresh indicator meanwhile.
     */
    private void expandPlaylist() {

	// Built on the application context, and the playlist is built without tracks; the manager
	// receives the track resource IDs and fills it.
	Intent i = new Intent("com.dradatec.karamna.Audio269197.PlaylistManager.action.EXPAND", null,
			      getApplicationContext(), Audio269197_PlaylistManager.class);

	PlaylistExpander builder = new PlaylistExpander(this);
	    
	builder.id = "Audio269197/playlist_49";
	builder.source = PlaylistSource.AUTOMATIC;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = getRepeatMode();
	builder.ownerClassName = this.getClass().getName();

	Audio269197_PlaylistManager.setCurrentPlaylist(builder.build());
	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio269197_track_files);
	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio269197_track_titles);
	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		   R.array.Audio269197_track_descriptions);
	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio269197_track_types);
	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio269197_playlist.json");
	// The manager also saves the expanded playlist; the result arrives as PLAYLIST_EXPANDED or
	// ERROR, both of which end the refresh indicator.
	i.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(i);
	beginRefreshing();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, scrolls to the
     * saved position, then acts on any pending auto-play when both playlist and service exist.
     */
    private void refreshList() {

	if (recyclerView == null) {
	    
	    return;
	}

	if (recyclerView.getAdapter() == null) {

	    // The activity is passed as the adapter's listeners, and the row layout is specific to
	    // this screen.
	    recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
							playlist, R.layout.audio_list_row_audio269197));
	    
	} else {
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    
	    if (adapter != null) {
		
		adapter.setPlaylist(playlist);
	    }
	}
	// The saved position is reapplied on every refresh, including those after a reload.
	restoreListPosition();
	// Without a service, the pending auto-play request waits for onServiceConnected.
	if (playlist == null || audioService == null) {

	    return;
	}

	// Auto-play only interrupts the service while it is still starting, or while it is paused on a
	// different playlist; a stopped service plays the requested track. A service that is already
	// playing keeps going. autoPlayTrack is consumed either way, while autoPlayPending is cleared
	// only after its own branch runs.
	if (autoPlayTrack >= 0) {

	    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

	    if (audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && !same)) {

		playTrack(autoPlayTrack);
	    }
	    autoPlayTrack = -1;

	} else if (autoPlayPending) {

	    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

	    if (audioService.isPreparing() || (audioService.isPaused() && !same)) {

		playTrack(0);
	    }

	} else {

	    return;
	}    
	autoPlayPending = false;
    }

    /**
     * Named file shared under com.dradatec.karamna.AudioActivity for the shuffle and repeat modes,
     * unlike the activity-private preferences used for the list position.
     */
    private SharedPreferences getPrefs() {

	return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The saved mode comes first, and because the lookup defaults to OFF when nothing is stored,
     * the playlist and service are consulted only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {

	RepeatMode mode = null;

	mode = getSavedRepeatMode();

        if (mode == null) {

	    if (playlist != null) {

		mode = playlist.repeatMode;

	    } else if (audioService != null) {

		mode = audioService.getRepeatMode();

	    } else {

		mode = RepeatMode.OFF;
	    }
	}
	
	return mode;
    }
    
    private ShuffleMode getShuffleMode() {

	ShuffleMode mode = null;

	mode = getSavedShuffleMode();

	if (mode == null) {
		
	    if (playlist != null) {

		mode = playlist.shuffleMode;

	    } else if (audioService != null) {

		mode = audioService.getShuffleMode();

	    } else {

		mode = ShuffleMode.SEQUENTIAL;
	    }
	}
	
	return mode;
    }

    /**
     * Returns null only without preferences; an unknown stored name makes RepeatMode.valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode getSavedRepeatMode() {

	RepeatMode mode = null;
	SharedPreferences prefs = getPrefs();

	if (prefs != null) {

	    String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());

	    mode =  RepeatMode.valueOf(modeName);
        }
	
	return mode;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private ShuffleMode getSavedShuffleMode() {

	ShuffleMode mode = null;
	SharedPreferences prefs = getPrefs();

	if (prefs != null) {

	    String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

	    mode =  ShuffleMode.valueOf(modeName);
        }
	
	return mode;
    }

    /**
     * Scrolls to the index stored under listIndex in the activity-private preferences, or to 0
     * when none is stored.
     */
    private void restoreListPosition() {

	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

	if (prefs != null) {

	    int pos = prefs.getInt("listIndex", 0);

	    if (layoutManager != null) {

		layoutManager.scrollToPosition(pos);
	    }
	}
    }

    /**
     * Stores the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 (no row fully visible), along with the playlist's playback state and current
     * track.
     */
    private void saveListPosition() {

	if (layoutManager != null) {

	    int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

	    if (pos == -1) {

		pos = 0;
	    }
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

	    if (prefs != null) {

		SharedPreferences.Editor ed = prefs.edit();

		if (ed != null) {

		    ed.putInt("listIndex", pos);
		    
		    if (playlist != null) {
			
			ed.putString("playerState", playlist.playbackState.name());
			ed.putInt("currentTrack", playlist.getCurrentIndex());
		    }
		    ed.commit();
		}
	    }
	}
    }

    /**
     * True whenever the service holds this playlist, whatever its playback state; controls, skips
     * and broadcasts all use this test.
     */
    private boolean isServicePlayingPlaylist() {

	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions need no runtime grant, so
     * true.
     */
    private boolean canWriteSettings() {

	return android.os.Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;

    }

    private boolean hasPhoneService() {

	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

	// A missing telephony manager counts as having phone service; only an explicit PHONE_TYPE_NONE
	// means no radio.
	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hands a loaded playlist to the audio service, keeping the service's current track selected
     * when the service already plays a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

	if (audioService != null && newPlaylist != null) {
	    Playlist p = audioService.getPlaylist();
			
	    if (p != null) {
			    
		// The playlist cache is cleared whenever the service holds any playlist, even when the
		// method returns early below.
		Playlist.clearCache();
			    
		if (p != newPlaylist) {

		    // A service playing a different playlist is left untouched.
		    if (!p.isSamePlaylist(newPlaylist)) {

			return;
		    }
		    // The service's stored index is trusted only when it still points at the item the
		    // service is playing; otherwise that item is looked up in the new playlist, first as
		    // an item and then by URI. For example, a stale index 2 with current item Y found at 5
		    // in the new list gives 5.
		    int oldIndex = p.getCurrentIndex();

		    if (oldIndex == -1 ||
			!AudioItem.isSameTrack(p.getItem(oldIndex), audioService.getCurrentItem())) {
				    
			AudioItem item = audioService.getCurrentItem();
				    
			if (item != null) {
					
			    oldIndex = newPlaylist.indexOf(item);
					
			    if (oldIndex == -1) {
					    
				oldIndex = newPlaylist.indexOf(item.uri);
			    }
			} else {
					
			    oldIndex = -1;
			}
		    }
		    // An index of -1 or one outside the new list leaves the new playlist's own current
		    // index as it was.
		    if (newPlaylist.isValidIndex(oldIndex)) {
				    
			newPlaylist.setCurrentIndex(oldIndex);
		    }
		}
		// The new playlist inherits the service's playback state so the list shows the right
		// state.
		newPlaylist.playbackState = audioService.getPlaybackState();
	    }
	    // A service with no playlist also reaches this step and simply receives the new one.
	    audioService.setPlaylist(newPlaylist);
	    audioService.startPosition = 0;
	}
    }

    // Loads ads into the content container.
    @Override
    public final void loadContentAd() {

	// The superclass runs first, then a banner is shown in the content ad container.
	super.loadContentAd();
	AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
	// now allowed, the stored request moves on to the storage permission; otherwise the pending
	// request is dropped.
	if (requestCode == 50) {

	    if (canWriteSettings()) {

		if (pendingRequestCode != -1 && pendingTrackIndex != -1) {

		    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
		}
	    } else {

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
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
	if (v == null) {

	    return;
	}
	int id = v.getId();

	// Play pushes the playlist and starts the current track, or track 0 with no playlist, through
	// the service's play action.
	if (id == R.id.play) {

	    if (audioService != null) {

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		    
		final Intent startIntent =
		    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

		int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
		startIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
		// PLAYER_TYPE 0 matches the value used when onStart binds the service.
		startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
		startService(startIntent);
		getEventName();
		getString(R.string.Audio269197_activity_title);

		Analytics.logEvent("Audio", "Play", "Audio269197");
	    }

	} else if (id == R.id.pause) {

	    if (audioService != null) {

		Intent pauseIntent =
		    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		
		startService(pauseIntent);
	    }

	} else if (id == R.id.stop) {

	    if (audioService != null) {

		Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
					       audioService.getClass());
        
		startService(stopIntent);
	    }

	} else if (id == R.id.prev) {

	    // When the service is on this playlist, skips are sent to it; otherwise only the local
	    // current index moves and the list redraws, without starting playback.
	    if (isServicePlayingPlaylist()) {

		Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
					       audioService.getClass());

		startService(prevIntent);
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
	} else if (id == R.id.next) {

	    if (isServicePlayingPlaylist()) {

		Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
					       audioService.getClass());

		startService(nextIntent);
	    } else {

		if (playlist != null) {

		    playlist.advance(AdvanceReason.MANUAL);
		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    
		    if (adapter != null) {

			adapter.notifyDataSetChanged();
		    }

		} else {

		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	    }
	} else if (id == R.id.indicator_shuffle) {
	    
	    // Any mode other than SEQUENTIAL counts as on, so a toggle from shuffle goes back to
	    // SEQUENTIAL.
	    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {

		setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

	    } else {

		setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    }
	} else if (id == R.id.indicator_repeat) {
	    
	    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
	    // each step.
	    RepeatMode mode = getRepeatMode();
	    switch (mode) {
	    case OFF:
		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		break;

	    case ONE_TRACK:
		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		break;

	    case ALL_TRACKS:
		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
		break;

	    default:
	    }
	}
    }

    /**
     * The group ID of each entry names the action and the item ID carries the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
	if (playlist == null || !playlist.isValidIndex(trackIndex)) {

	    return;
	}
	AudioItem item = playlist.getItem(trackIndex);
	
	if (item != null) {
	    menu.setHeaderTitle(item.title);
	    // Track info is offered only when the item exists; otherwise a generic header is shown.
	    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

	} else {

	    menu.setHeaderTitle(R.string.audio_context_menu_title);
	}
	
	// The ringtone entry also requires a phone radio, matching setAsSound's own check.
	if (ringtoneEnabled && hasPhoneService()) {

	    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
	}
	
	if (notificationEnabled) {

	    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
	}
	
	if (alarmEnabled) {

	    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
	}
	
	if (shareEnabled) {

	    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
	}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	// The item ID is the track index set in onCreateTrackContextMenu; -1 goes straight to the
	// superclass.
	int trackIndex = item.getItemId();

	if (trackIndex != -1) {

	    int group = item.getGroupId();
	    Intent shareIntent = null;

	    switch (group) {
	    // Groups 1 to 3 first make sure writing system settings is allowed, then the storage
	    // permission, before setAsSound runs.
	    case 1:
		if (ringtoneEnabled) {

		    if (canWriteSettings()) {

			requestStoragePermission(1, trackIndex);

		    } else {

			requestWriteSettingsPermission(1, trackIndex);
		    }
		}
		break;

	    case 2:
		if (notificationEnabled) {

		    if (canWriteSettings()) {

			requestStoragePermission(2, trackIndex);

		    } else {

			requestWriteSettingsPermission(2, trackIndex);
		    }
		}
		break;

	    case 3:
		if (alarmEnabled) {

		    if (canWriteSettings()) {

			requestStoragePermission(3, trackIndex);

		    } else {

			requestWriteSettingsPermission(3, trackIndex);
		    }
		}
		break;

	    // Shares the track's now-playing text, or a listening-to line with the station title when
	    // that text is empty.
	    case 4:
		if (shareEnabled) {
		    if (playlist != null) {

			AudioItem track = playlist.getItem(trackIndex);

			if (track != null) {

			    String text = buildNowPlayingText(track);

			    if (text.length() == 0) {

				String stationName = ResourceHelper.getTitle(this, stationIndex);
				text = getString(R.string.listening_to, stationName);
			    }
			    shareIntent = new Intent(Intent.ACTION_SEND);
			    shareIntent.setType("text/plain");
			    shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			} else {

			    Toast.makeText(this, R.string.error_could_not_get_selected_item,
					   Toast.LENGTH_LONG).show();
			}
		    } else {

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    }
		    if (shareIntent != null) {

			startActivity(shareIntent);
		    }
		}
		break;

	    // Only records the item and shows progress dialog 3; onPrepareDialog then starts the fetch
	    // for it.
	    case 6:
		if (playlist != null) {

		    AudioItem track = playlist.getItem(trackIndex);

		    if (track != null) {

			pendingTrackInfoItem = track;
			showDialog(3);
		    }
		}
		break;

	    // Downloads a remote, non-live track and plays it when finished: the play intent, with
	    // track index, playlist ID, manager prefix, title and a PendingIntent that reloads the
	    // playlist, is wrapped in a PendingIntent handed to the cache service.
	    case 11:
		if (playlist != null) {

		    AudioItem track = playlist.getItem(trackIndex);

		    if (track != null && track.isRemote() && !track.type.isLiveStream()) {

			// Fresh request codes keep these PendingIntents from matching earlier ones built from
			// equal intents, which flags 0 would otherwise return unchanged with their old extras.
			int requestCode = RequestCodes.next();
       
			Playlist p = playlist;
			String title = track.title;
			Intent startIntent =
			    new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);

			startIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
			startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

			if (p != null) {

			    startIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", p.id);
			}
			startIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
					     Audio269197_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {

			    startIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
			}    
			Intent loadIntent = Audio269197_PlaylistManager.createLoadIntent(this, "Audio269197_playlist.json");
			PendingIntent playlistIntent = PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0);
        
			startIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
			PendingIntent playIntent = PendingIntent.getService(this, requestCode,
									    startIntent, 0);

			if (playIntent != null) {

			    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
			    // AUTOPLAY carries the same PendingIntent.
			    if (cacheService != null) {

				cacheService.startDownload(track.uri, false, true, playIntent);

			    } else {

				Intent svcIntent =
				    new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
					       getApplicationContext(), AudioCacheService.class);

				svcIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", track.uri);
				svcIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
				svcIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playIntent);
				startService(svcIntent);
			    }
			    getEventName();
			    getString(R.string.Audio269197_activity_title);

			    Analytics.logEvent("Audio", "Play", "Audio269197");

			} else {

			    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
					   Toast.LENGTH_LONG).show();
			}
		    }
		}
                break;

	    // Downloads a remote, non-live track without playing it, through the bound service or a
	    // DOWNLOAD intent.
	    case 12:
		if (playlist != null) {

		    AudioItem track = playlist.getItem(trackIndex);

		    if (track != null && track.isRemote() && !track.type.isLiveStream()) {

			if (cacheService != null) {

			    cacheService.downloadFile(track.uri, false);

			} else {
			    Intent svcIntent =
				new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
					   null, getApplicationContext(),
					   AudioCacheService.class);
			    
			    svcIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", track.uri);
			    svcIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
			    startService(svcIntent);
			}
		    }
		}
                break;

	    // Cancelling needs the bound cache service; without it the selection does nothing.
	    case 13:
		if (playlist != null && cacheService != null) {

		    AudioItem track = playlist.getItem(trackIndex);

		    if (track != null) {

			cacheService.cancelDownload(track.uri);
		    }
		}
		break;

	    // Both groups play the track through playTrack and log a play event.
	    case 14:
	    case 15:
		playTrack(trackIndex);
		getEventName();
		getString(R.string.Audio269197_activity_title);

		Analytics.logEvent("Audio", "Play", "Audio269197");
		break;

	    // Pause and stop act only when the selected track is the one the service's matching
	    // playlist has as current.
	    case 16:
		if (audioService != null && playlist != null &&
		    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    
		    audioService.startPosition = 0;
		    audioService.setAutoPlay(false);
		    Intent pauseIntent =
			new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

		    startService(pauseIntent);
		}
		break;

	    case 17:
		if (audioService != null && playlist != null &&
		    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    
		    audioService.startPosition = 0;
		    audioService.setAutoPlay(false);
		    Intent stopIntent =
			new Intent(audioService.getStopAction(), null, this, audioService.getClass());

		    startService(stopIntent);
		}
		break;

	    // Restart seeks to 0 and clears the stored position when the track is the service's
	    // current one; for any other track only the stored position is cleared, which needs the
	    // cache service. The list redraws only after one of these happened.
	    case 18:
		if (audioService != null && playlist != null) {
		    boolean updateRecycler = false;

		    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			audioService.seekTo(0);
			// Also reset any stored playback position.
			if (cacheService != null) {
			    
			    cacheService.setProgress(playlist.getUri(trackIndex), 0);
			}
			updateRecycler = true;

		    } else {

			// The stored position can be reset even when the service plays something else.
			if (cacheService != null) {

			    cacheService.setProgress(playlist.getUri(trackIndex), 0);
			    updateRecycler = true;
			}
		    }
		    if (updateRecycler) {
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    
			if (adapter != null) {
			    
			    adapter.notifyDataSetChanged();
			}
		    }
		}
		break;
		
	    // Removes the cached file through the bound service or a DELETE intent.
	    case 19:
		if (playlist != null) {

		    AudioItem track = playlist.getItem(trackIndex);

		    if (track != null) {

			if (cacheService != null) {

			    cacheService.deleteFile(track.uri);

			} else {
			    Intent svcIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
							  null, getApplicationContext(),
							  AudioCacheService.class);

			    svcIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", track.uri);
			    startService(svcIntent);
			}
		    }
		}
                break;

	    default:
		return super.onContextItemSelected(item);
	    }

	    return true;
	}

	// Reached for an item ID of -1.
	return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);

	// Cached for registering and unregistering the receivers in onStart and onStop.
	broadcastManager = LocalBroadcastManager.getInstance(this);
	setActivityTitle(R.string.Audio269197_activity_title);

        // The player transport controls are hosted in a ViewStub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

	if (stub != null) {

	    stub.setLayoutResource(R.layout.music_controls);

	    // Keep the inflated layout's own ID.
	    stub.setInflatedId(View.NO_ID);

	    View v = stub.inflate();

	    if (v == null) {

		stub.setVisibility(View.GONE);
	    }
	}
        // Play, pause, prev, next, shuffle and repeat all route to onClick; a missing view is
        // skipped.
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

	ImageButton ib = (ImageButton)findViewById(R.id.prev);

	if (ib != null) {

	    ib.setOnClickListener(this);
	}
	ib = (ImageButton)findViewById(R.id.next);

	if (ib != null) {

	    ib.setOnClickListener(this);
	}
	ib = (ImageButton)findViewById(R.id.indicator_shuffle);

	if (ib != null) {

	    ib.setOnClickListener(this);
	}
	ib = (ImageButton)findViewById(R.id.indicator_repeat);

	if (ib != null) {

	    ib.setOnClickListener(this);
	}
	// The recycler view must exist in the layout; later list code dereferences it without a check.
	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (savedInstanceState != null) {

	    restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    showingTrackInfo = restoringTrackInfo;
	    lastBadInfoHtml = savedInstanceState.getString("LastBad7Html");
	    // A parcelled pending item means an info fetch was under way, which counts as restoring
	    // track info.
	    pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

	    if (pendingTrackInfoItem != null) {

		restoringTrackInfo = true;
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

		setTitleText(statusText);
	    }
	    // The indicator and refresh action state are restored so onCreateOptionsMenu can rebuild
	    // them.
	    refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

	} else {

	    restoringTrackInfo = false;
	}
	Intent intent = getIntent();

	// AutoPlayTrack is read only on a fresh start, so recreation does not replay it.
	if (savedInstanceState == null && intent != null) {

	    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    intent.getBooleanExtra("fromNotification", false);
	}
	autoPlayPending = false;

	// When the manager is idle, an expandable playlist is loaded from its saved file, while a
	// fixed one is built from the resource arrays right away and shown.
	if (!Audio269197_PlaylistManager.isLoadingOrExpanding(this)) {

	    playlistExpandable =
		Playlist.isExpandable(this, R.array.Audio269197_track_types,
					   R.array.Audio269197_track_files);
                    
	    if (playlistExpandable) {
                    
		needRefreshAction = true;

		// A day's limit normally; 0 when the track info dialog is shown or being restored.
		long maxAge = !showingTrackInfo && !restoringTrackInfo
		    ? 86400000L
		    : 0L;

		loadPlaylist(maxAge);

	    } else {
		// Unlike expandPlaylist, this builder reads the tracks from the resources itself.
		PlaylistExpander builder = new PlaylistExpander(this);
            
		builder.id = "Audio269197/playlist_49";
		builder = builder.withResources(this, R.array.Audio269197_track_files,
						R.array.Audio269197_track_titles,
						R.array.Audio269197_track_descriptions,
						R.array.Audio269197_track_types);
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
			    	
		playlist = builder.build();
		refreshList();
	    }
			    
	} else {

	    // With the manager busy, a fresh start recomputes expandability while recreation keeps the
	    // restored flags; a running expansion restarts the indicator and its result arrives by
	    // broadcast.
	    if (savedInstanceState == null) {

		playlistExpandable =
		    Playlist.isExpandable(this, R.array.Audio269197_track_types,
					       R.array.Audio269197_track_files);
		needRefreshAction = playlistExpandable;
	    }

	    if (Audio269197_PlaylistManager.isExpanding(this)) {

		beginRefreshing();
	    }
	}
	// Volume keys control the music stream.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	if (display != null) {

	    rotation = display.getRotation();
	}
	// -1 asks for colors derived from the toolbar theme.
	applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

	switch (id) {
	case 2:
	    
	    LayoutInflater factory = LayoutInflater.from(this);
            
	    // Kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            
	    android.support.v7.app.AlertDialog.Builder builder = new
		android.support.v7.app.AlertDialog.Builder(this);
	    
	    Dialog dialogue = builder.setTitle(R.string.track_info_dialog_title)
		.setView(trackInfoView)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
			
			    // OK and cancel both clear showingTrackInfo so a later save does not restore the
			    // dialog.
			    showingTrackInfo = false;
			}
		    })
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {
			
			    showingTrackInfo = false;
			}
		    }).create();
	    
	    return dialogue;

	// Indeterminate progress for the info fetch; cancelling it cancels a running task, forgets the
	// pending item and removes the dialog.
	case 3:
	    ProgressDialog dlgProgress = new ProgressDialog(this);
            dlgProgress.setMessage(getString(R.string.getting_track_info));
            dlgProgress.setIndeterminate(true);
            dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
			    
			    trackInfoTask.cancel(true);
			    trackInfoTask = null;
			    pendingTrackInfoItem = null;
			    removeDialog(3);
                        }
                    }
                });

           return dlgProgress;
	}

	return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

	// The share item is promoted to an action with an icon when enabled and removed otherwise.
	if (shareActionEnabled) {

            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		if (item != null) {

		    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    item.setIcon(R.drawable.ic_share_black_24dp);
		}
            }

	} else {

            menu.removeItem(R.id.share);
	}
	// The refresh item stays only for expandable playlists, and a pending indicator start is
	// replayed now that the item exists.
	if (needRefreshAction) {

	    refreshMenuItem = menu.findItem(R.id.refresh);

	    if (refreshing) {

		beginRefreshing();
	    }
	} else {

	    refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	}
	return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {

	// Cancels the fetch and stops the blinker; unbinding is left to onStop.
	if (trackInfoTask != null) {

	    trackInfoTask.cancel(true);
	    trackInfoTask = null;
	}
	pendingTrackInfoItem = null;
	if (titleBlinker != null) {
	    titleBlinker.stop();
	}
	audioService = null;
	super.onDestroy();
    }

    /**
     * Handles the audio options menu actions.
     * 
     * @param item A MenuItem reference
     * @return true if the action is handled, otherwise the superclass result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = false;
        
	switch (item.getItemId()) {

	// Only shows a no-current-track toast.
	case R.id.goto_current_track:
	    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    handled = true;
	    break;
        
	// Share text comes from the service's now-playing text and the track URL when visible; failing
	// that, from the playlist's current item; failing both, from the station title.
	case R.id.share:
	    String currentTitle = "";
	    if (audioService != null && audioService.hasTrack()) {
	        
		String trackName = audioService.getNowPlayingText();

		if (trackName != null && trackName.length() > 0 &&
		    !trackName.equals(getString(R.string.no_track))) {
		    
		    String listeningTo = getString(R.string.listening_to, trackName);

		    currentTitle = listeningTo;
		}
		AudioItem currentItem = audioService.getCurrentItem();

		// The URL follows the text after a space, or stands alone when there is no text.
		if (currentItem != null && currentItem.isUrlVisible()) {

		    currentTitle += (currentTitle.length() > 0 ? " " : "") + currentItem.uri;
		}

	    } else if (playlist != null && playlist.getCurrentIndex() != -1) {

		currentTitle = buildNowPlayingText(playlist.getCurrentItem());
	    }

            String text = currentTitle;

            if (text.length() == 0) {
                String stationName = ResourceHelper.getTitle(this, stationIndex);
                text = getString(R.string.listening_to, stationName);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

	    handled = true;
	    break;
        
	case R.id.stop:
            if (audioService != null) {

                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                               audioService.getClass());
        
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.refresh:
	    // The list position is saved before expansion replaces the playlist, so refreshList can
	    // scroll back to it.
	    saveListPosition();
	    expandPlaylist();
            getEventName();
            getString(R.string.Audio269197_activity_title);

            Analytics.logEvent("Audio", "Refresh", "Audio269197");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;

        // Shuffle choices leave handled false, so the superclass also receives them.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {

		setRepeatMode(RepeatMode.OFF, null);
		handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {

		setRepeatMode(RepeatMode.ONE_TRACK, null);
		handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {

		setRepeatMode(RepeatMode.ALL_TRACKS, null);
		handled = true;
            }
            break;

	default:
	}
	return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
	// Saving here keeps the list position and current track even when the activity is not stopped.
	saveListPosition();
	retaining = false;
    }

    /**
     * Removes the progress dialog and shows the track info error toast.
     */
    private Runnable trackInfoErrorRunnable() {

	return new Runnable() {
		@Override
		public final void run() {

		    removeDialog(3);
		    Toast.makeText(Audio269197.this, R.string.error_getting_track_info,
				   Toast.LENGTH_LONG).show();
		}
	    };
    }
    
    /**
     * Dialog 2 is filled from the track info fields; dialog 3 starts the fetch that later fills
     * them, and since this runs on each showDialog(3), every showing starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	if (id == 2) {
	    // With showingTrackInfo false the dialog keeps whatever content it had.
	    if (showingTrackInfo && trackInfoView != null) {
		TextView txtTitle = (TextView)trackInfoView.findViewById(R.id.title_text);

		if (txtTitle != null) {

		    // An empty or null title shows the track_has_no_title text.
		    txtTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
				     ? trackInfoTitle
				     : getString(R.string.track_has_no_title));
		}
		// Each section pairs a heading, a line and a text; all three are shown together when the
		// text is non-empty and hidden together otherwise.
		View headingView = trackInfoView.findViewById(R.id.artist_heading);
		View lineView = trackInfoView.findViewById(R.id.artist_line);
		TextView txtTrackInfo = (TextView)trackInfoView.findViewById(R.id.artist_text);
	    
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.VISIBLE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.VISIBLE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setText(trackInfoArtist);
			txtTrackInfo.setVisibility(View.VISIBLE);
		    }
		} else {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.GONE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.GONE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setVisibility(View.GONE);
		    }
		}
		headingView = trackInfoView.findViewById(R.id.album_heading);
		lineView = trackInfoView.findViewById(R.id.album_line);
		txtTrackInfo = (TextView)trackInfoView.findViewById(R.id.album_text);
	    
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.VISIBLE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.VISIBLE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setText(trackInfoAlbum);
			txtTrackInfo.setVisibility(View.VISIBLE);
		    }
		} else {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.GONE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.GONE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setVisibility(View.GONE);
		    }
		}
		headingView = trackInfoView.findViewById(R.id.year_heading);
		lineView = trackInfoView.findViewById(R.id.year_line);
		txtTrackInfo = (TextView)trackInfoView.findViewById(R.id.year_text);
	    
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.VISIBLE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.VISIBLE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setText(trackInfoYear);
			txtTrackInfo.setVisibility(View.VISIBLE);
		    }
		} else {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.GONE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.GONE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setVisibility(View.GONE);
		    }
		}
		
		headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		txtTrackInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.VISIBLE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.VISIBLE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setText(trackInfoShoutcast);
			txtTrackInfo.setVisibility(View.VISIBLE);
		    }
		} else {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.GONE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.GONE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setVisibility(View.GONE);
		    }
		}
		
		headingView = trackInfoView.findViewById(R.id.description_heading);
		lineView = trackInfoView.findViewById(R.id.description_line);
		txtTrackInfo = (TextView)trackInfoView.findViewById(R.id.description_text);
	    
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.VISIBLE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.VISIBLE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setText(trackInfoDescription);
			txtTrackInfo.setVisibility(View.VISIBLE);
			final ScrollView scrollView =
			    (ScrollView)trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {

			    // The scroll is posted because the text has not been laid out yet, and scrolling
			    // before layout would have no effect.
			    scrollView.post(new Runnable() {
				    @Override
				    public final void run() {
				    
					scrollView.scrollTo(0, trackInfoScrollY);
				    }
				});
			}    
		    }
		} else {
		    
		    if (headingView != null) {
			    
			headingView.setVisibility(View.GONE);
		    }
		    if (lineView != null) {
			    
			lineView.setVisibility(View.GONE);
		    }
		    if (txtTrackInfo != null) {
			    
			txtTrackInfo.setVisibility(View.GONE);
		    }
		}
		return;
	    }
	} else if (id == 3) {

	    // A null item, which happens when the dialog is shown without a pending track, shows the
	    // error toast via the handler.
	    final AudioItem item = pendingTrackInfoItem;

	    if (item == null) {

		if (handler != null) {

		    handler.post(trackInfoErrorRunnable());
		}    
		Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");

		return;
	    }

	    // Live streams fetch their status page, unless this URI is the one that failed last, in
	    // which case the dialog opens with the title only.
	    if (item.type.isLiveStream()) {

		if (isNewBadHtml(item.uri)) {

		    pendingTrackInfoItem = item;
		    HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
            		
			    @Override
			    public final void onMetadataLoaded(TrackMetadata2 result) {

				// instanceof also rejects null, so a failed fetch marks the URI and still opens
				// the dialog without stream data.
				if (result instanceof TrackMetadata2) {

				    showTrackInfo(item, result);

				} else {

				    // Remember the failing status page so it isn't fetched again.
				    lastBadInfoHtml = item.uri;
				    showTrackInfo(item, TrackMetadata2.empty());
				}
			    }
			};    
		    HtmlFetchTask task = new HtmlFetchTask(listener);

		    trackInfoTask = task;
		    task.execute(new String[] { item.uri });

		} else {

		    showTrackInfo(item, TrackMetadata2.empty());
		}
	    } else {

		// Files get their tags from an asset or remote reader; the listener runs its UI work
		// through the handler.
		pendingTrackInfoItem = item;
		TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

			@Override
			public final void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {

			    trackInfoTask = null;
			    pendingTrackInfoItem = null;

			    // Each tag the task could not read is taken from the playlist item
			    // itself, so a failed read still opens the dialog.
			    final AudioItem info = item;

			    if (handler != null) {

				handler.post(new Runnable() {
					@Override
					public final void run() {

					    removeDialog(3);
					    // Each missing tag falls back to the playlist item's own field.
					    trackInfoTitle = title != null ? title : info.title;
					    trackInfoAlbum = album != null ? album : info.album;
					    trackInfoArtist = artist != null ? artist : info.artist;
					    trackInfoYear = year != null ? year : info.year;
					    trackInfoShoutcast = "";
					    trackInfoDescription = item.description;
					    trackInfoScrollY = 0;
					    showingTrackInfo = true;
					    showDialog(2);
					}
				    });
			    }
			}
		    };

		// Assets are opened with the playlist folder as prefix: folder "music" and URI "a.mp3"
		// give "music/a.mp3".
		if (item.isAsset()) {

		    AssetInfoTask task = new AssetInfoTask(listener);

		    trackInfoTask = task;

		    try {

			String assetName = item.uri;
			String folder = playlist != null ? playlist.folder : null;

			if (folder != null && !"".equals(folder)) {

			    assetName = folder + "/" + assetName;
			}
			AssetFileDescriptor afd = getAssets().openFd(assetName);

			task.execute(new AssetFileDescriptor[] { afd });

		    } catch (IOException err) {
			// A missing asset clears the pending fetch and shows the error toast.
			err.printStackTrace();
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			if (handler != null) {

			    handler.post(trackInfoErrorRunnable());
			}    
		    }
		} else {

		    RemoteInfoTask task = new RemoteInfoTask(listener);

		    trackInfoTask = task;
		    task.execute(new String[] { item.uri });
		}
	    }
	}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

	MenuItem item = menu.findItem(R.id.shuffle_mode);

	if (item != null) {

	    SubMenu shuffleMenu = item.getSubMenu();

	    if (shuffleMenu != null) {

		// Any mode other than SEQUENTIAL checks the shuffle-on item.
		MenuItem subItem = shuffleMenu.findItem(
				    getShuffleMode() == ShuffleMode.SEQUENTIAL
				    ? R.id.shuffle_mode_off
				    : R.id.shuffle_mode_on);

		if (subItem != null) {

		    subItem.setChecked(true);
		}
	    }
	}
	item = menu.findItem(R.id.repeat_mode);
	
	if (item != null) {

	    SubMenu repeatMenu = item.getSubMenu();

	    if (repeatMenu != null) {

		// OFF and any unlisted mode check the off item.
		int subItemId = R.id.repeat_mode_off;
		RepeatMode mode = getRepeatMode();

		switch (mode) {
		case ONE_TRACK:
		    subItemId = R.id.repeat_mode_single;
		    break;

		case ALL_TRACKS:
		    subItemId = R.id.repeat_mode_all;
		    break;

		default:
		}
		MenuItem subItem = repeatMenu.findItem(subItemId);

		if (subItem != null) {

		    subItem.setChecked(true);
		}
	    }
	}
	return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The system answer carries only the request code, so the track comes from pendingTrackIndex;
     * a refusal or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
					   String[] permissions, int[] grantResults) {

	switch (requestCode) {
	case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
	    break;

	case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    }
	    break;

	case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	    }
	    break;
        default:
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	// The pending request is cleared for every code, including ones passed to the superclass.
	pendingRequestCode = -1;
	pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
	
	super.onRestart();
	
	// Only expandable playlists are refreshed when the activity comes back.
	if (!playlistExpandable) {

	    return;
	}
	
	AdManager.refresh();
	PlaylistStatus status = Audio269197_PlaylistManager.readStatus(this);

	// An EXPANDED status re-runs the expansion, while SAVED reloads the saved file with a day's
	// limit.
	if (status == PlaylistStatus.EXPANDED) {

	    expandPlaylist();

	} else if (status == PlaylistStatus.SAVED) {

	    loadPlaylist(86400000L);
	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

	// Marks that a non-configuration instance is being retained; onPause clears the mark.
	retaining = true;

	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	// The pending item is saved so a recreated activity can restart the interrupted fetch.
	if (pendingTrackInfoItem != null) {

	    outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	}
	outState.putString("LastBad7Html", lastBadInfoHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	
	// The scroll offset is read from the live dialog view only while it is showing.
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
	outState.putBoolean("StartProgressWhenActionReady", refreshing);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

	// The default play mode is read again on each start.
	streamType = PodcastPreferences.getDefaultPlayMode(this);
	
	// Binding with the START action creates the service if needed; onServiceConnected then syncs
	// the playlist.
	if (!serviceConnected && !serviceBinding) {

	    serviceBinding = true;
        
	    Intent startIntent = new Intent("com.dradatec.karamna.audio.action.START", null, this,
					    AudioService.class);
	    
	    startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
	    bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
	}
	// cacheBound takes bindService's return value, so a failed bind is retried on the next
	// onStart.
	if (!cacheBound) {
	    cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}
	
        // Each receiver is registered once per start; onStop unregisters it and sets it back to
        // null.
        if (audioServiceReceiver == null) {
            
            String[] actions = {
                "com.dradatec.karamna.broadcast.STATE_CHANGED",
                "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.dradatec.karamna.broadcast.POSITION_CHANGED",
                "com.dradatec.karamna.broadcast.TRACK_CHANGED",
                "com.dradatec.karamna.broadcast.ERROR",
            };
        
            IntentFilter filter = new IntentFilter(actions[0]);
        
            for (int i=1; i<actions.length; i++) {
                
                filter.addAction(actions[i]);
            }
            // The filter also lists the default category, matching broadcasts sent with or without
            // it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null) {
                
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

	if (ringtoneReceiver == null) {
            
	    String[] actions = {
		"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET",
		"com.dradatec.karamna.SetRingtoneService.ERROR",
	    };
        
	    IntentFilter filter = new IntentFilter(actions[0]);
        
	    for (int i=1; i<actions.length; i++) {
                
		filter.addAction(actions[i]);
	    }
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    ringtoneReceiver = new SetRingtoneReceiver();
            
	    if (ringtoneReceiver != null) {
            
		broadcastManager.registerReceiver(ringtoneReceiver, filter);
	    }
	}
	if (playlistReceiver == null) {
	    String[] actions = {
		"com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.PLAYLIST_LOADED",
		"com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		"com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.PLAYLIST_SAVED",
		"com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		"com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.ERROR",
		};
	    
	    IntentFilter filter = new IntentFilter(actions[0]);
	    
	    for (int i=1; i<actions.length; i++) {
		
		filter.addAction(actions[i]);
	    }
	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistReceiver = new PlaylistManagerReceiver();
	    
	    if (playlistReceiver != null) {
		
		broadcastManager.registerReceiver(playlistReceiver, filter);
	    }
	}
	// Runs before the player service connects, so the controls show the no-track state until
	// onServiceConnected refreshes them.
	refreshPlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();
	// An expandable playlist is saved unless the manager is already saving or expanding.
	if (playlistExpandable && !Audio269197_PlaylistManager.isSavingOrExpanding(this)) {

	    savePlaylist();
	}
	
	if (cacheTask != null) {
	    
	    cacheTask.cancel(true);
	    cacheTask = null;
	}
	
	// Unbinding also covers a bind still in progress, since serviceBinding stays set until here.
	if (serviceConnected || serviceBinding) {
	    
	    unbindService(playerConnection);
	    serviceConnected = false;
	    serviceBinding = false;
	}
	if (cacheBound) {
	    unbindService(cacheConnection);
	    cacheBound = false;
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
	// The cached views are dropped so the next refresh looks them up again, and the indicator is
	// ended.
	titleView = null;
	seekBar = null;
	endRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Brings the cache service's records in line with the files on disk and the player's state,
     * off the main thread, then redraws the list when a record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        
	Audio269197 activity;
        
	@Override
        protected final Object doInBackground(Object[] params) {
            
            // Works on the activity's fields directly, and needs both a playlist and a cache
            // service.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            
	    if (playlist != null && activity.cacheService != null) {
                
		// The cache switch decides whether downloaded files are kept; the auto-download switch
		// lets queued downloads start.
		boolean keepCached = CachePreferences.isCacheEnabled();
		boolean freeUnused = CachePreferences.isAutoDownloadEnabled();
                    
		// With a service, playing state is tracked too; without one only downloaded flags are
		// reconciled.
		if (activity.audioService != null) {
                        
		    boolean serviceRunning = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    // When the service plays another playlist, the empty item stands in so no track here
		    // counts as playing.
		    AudioItem currentTrack = (serviceRunning ? activity.audioService.getCurrentItem()
					      : AudioItem.empty());
		    int count = activity.playlist.size();
		    changed = false;
                        
		    for (int i=0; i<count && !isCancelled(); i++) {
                            
			AudioItem item = activity.playlist.getItem(i);

			if (item == null) {

			    continue;
			}
			String streamUrl = item.uri;
			// playing marks the item the service is on; the later steps use it for the current
			// track's state.
			boolean playing = item.isSameAs(currentTrack);
                            
			if (activity.cacheService.isInCache(streamUrl)) {
                                
			    CacheItem cacheItem = activity.cacheService.getCacheItem(streamUrl);

			    // A downloaded flag is cleared when caching is off or the file is gone; a
			    // DOWNLOADED state without the flag gets the flag back when the file exists and
			    // caching is on, and falls to NONE otherwise.
			    if (cacheItem.downloaded) {

				if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {

				    activity.cacheService.setDownloaded(streamUrl, false);
				    changed = true;
				}
			    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

				if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {

				    activity.cacheService.setDownloaded(streamUrl, true);

				} else {

				    activity.cacheService.setState(streamUrl, CacheItem.CacheState.NONE);
				}	
				changed = true;
			    }
			    CacheItem.CacheState state = cacheItem.state;

			    // Queued remote, non-live items start downloading when auto-download is on; a
			    // PLAYING or STREAMING state on any track that is not the current one becomes
			    // STOPPED.
			    if (freeUnused && state == CacheItem.CacheState.QUEUED) {

				if (item.isRemote() && !item.type.isLiveStream()) {

				    activity.cacheService.downloadFile(item.uri, false);
				}    
			    } else if ((state == CacheItem.CacheState.PLAYING ||
					state == CacheItem.CacheState.STREAMING) &&
				       (!serviceRunning || !playing)) {
                                        
				activity.cacheService.setState(streamUrl, CacheItem.CacheState.STOPPED);
				changed = true;
			    }
			}
			// The current track's state follows the service: STREAMING or PLAYING while playing,
			// PAUSED when paused, and no change for any other state.
			if (serviceRunning && playing) {
			    CacheItem.CacheState state;

			    if (activity.audioService.isPlaying()) {

				state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
				    : CacheItem.CacheState.PLAYING;

			    } else {

				if (!activity.audioService.isPaused()) {

				    continue;
				}
				state = CacheItem.CacheState.PAUSED;
			    }
			    activity.cacheService.setState(streamUrl, state);
			    changed = true;
			}
		    }
		} else {
                        
		    // Same flag reconciliation as above, without touching playback states.
		    int count = activity.playlist.size();
		    changed = false;
                        
		    for (int i=0; i<count && !isCancelled(); i++) {
                            
			AudioItem item = activity.playlist.getItem(i);

			if (item == null) {

			    continue;
			}
			String streamUrl = item.uri;
                            
			if (!activity.cacheService.isInCache(streamUrl)) {

			    continue;
			}
			CacheItem cacheItem = activity.cacheService.getCacheItem(streamUrl);

			if (cacheItem.downloaded) {

			    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {

				continue;
			    }
			    activity.cacheService.setDownloaded(streamUrl, false);

			} else {

			    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {

				continue;
			    }
			    if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {

				activity.cacheService.setDownloaded(streamUrl, true);

			    } else {

				activity.cacheService.setState(streamUrl, CacheItem.CacheState.NONE);
			    }
			}
			changed = true;
		    }    
		}   
	    } else if (activity.playlist != null) {

		AudioCacheService service = activity.cacheService;
	    }

            return changed;
        }
        
	@Override
        protected final void onCancelled() {
        }
        
	@Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean)result;
            
	    // A cancelled task or one with no change leaves the list alone.
	    if (!isCancelled() && changedResult && activity.recyclerView != null) {

		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                
		if (adapter != null) {

		    adapter.notifyDataSetChanged();
		}
	    }
        }
    }

    /**
     * Format: the title, then whichever of album, artist and year are set, in parentheses and
     * separated by commas, then the URL when the item shows it. For example, title "Song", artist
     * "Band" and year "1999" give "Song (Band, 1999)". Without a title only the URL is used, and
     * a non-empty result is wrapped in listening_to; an empty one gives "".
     */
    private String buildNowPlayingText(AudioItem item) {

	String text = "";

	if (item != null) {

	    String title = item.title;

	    if (title != null && title.length() > 0) {

		String album = item.album,
		    artist = item.artist,
		    year = item.year;
		boolean gotAlbum = album != null && album.length() > 0,
		    gotArtist = artist != null && artist.length() > 0,
		    gotYear = year != null && year.length() > 0;

		// Parentheses appear only when at least one of album, artist or year is set.
		if (gotAlbum || gotArtist || gotYear) {

		    title += " (";
		
		    if (gotAlbum) {

			title += album;
			if (gotArtist) {
			    title += ", " + artist;
			}
			if (gotYear) {

			    title += ", " + year;
			}
		    } else if (gotArtist) {

			title += artist;
			if (gotYear) {
			    title += ", " + year;
			}
		    } else if (gotYear) {

			title += year;
		    }
		    title += ")";
		}
		// A visible URL is added after the title and any parentheses.
		if (item.isUrlVisible()) {
	
		    if (title.length() > 0) {
    
			title += " ";
		    }
		    title += item.uri;
		}
		text = title;
	    } else {

		// An item without a title falls back to its URL alone; no URL gives "".
		String url = item.uri;
            
		if (url != null && url.length() > 0) {
            
		    text = item.uri;
		}
	    }
	}
	text = text.length() > 0 ? getString(R.string.listening_to, text) : "";

	return text;
    }
    
    /**
     * A successful set needs no UI here; an error shows the service's message in a long toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
	@Override
        public void onReceive(Context context, Intent intent) {

	    String action = intent.getAction();

	    if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {

		if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
			Toast.makeText(Audio269197.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
				Toast.LENGTH_LONG).show();
	    }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist is adopted with the
     * saved modes, synced into the service and redrawn; a missing saved playlist triggers
     * expansion; an expansion error ends the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
	@Override
        public void onReceive(Context context, Intent intent) {

	    String action = intent.getAction();

	    if ("com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

		// Worked out before playlist is replaced, so it compares the service with the old local
		// playlist: true when the service has none or holds the same one.
		boolean serviceLoggedPlaylist =
		    audioService != null && (audioService.getPlaylist() == null ||
					     audioService.getPlaylist().isSamePlaylist(playlist));
		// The saved modes override those stored in the loaded playlist.
		RepeatMode repeatMode = getRepeatMode();
		ShuffleMode shuffleMode = getShuffleMode();
		Playlist playlistLoaded = Audio269197_PlaylistManager.getCurrentPlaylist();

		if (playlistLoaded != null) {

		    playlist = playlistLoaded;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    // syncServicePlaylist runs first so a matching service keeps its current track;
		    // refreshList then acts on any pending auto-play.
		    syncServicePlaylist(playlist);
		    refreshList();
		    updateShuffleIcon(getShuffleMode());
		    updateRepeatIcon(getRepeatMode());
		    // A loaded playlist is saved straight back through the manager.
		    savePlaylist();
		    
		    if (serviceLoggedPlaylist) {
			
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		    }
		    refreshPlayerControls();
		    
		    if (audioService != null && isServicePlayingPlaylist()
			&& audioService.getPlaybackState() == PlaybackState.Paused) {
			    
			if (titleBlinker != null) {
			    titleBlinker.stop();
			}
		    }    
		}

	    } else if ("com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

		// No saved playlist could be loaded, so it is built again from the resources.
		expandPlaylist();
            
	    } else if ("com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

		boolean serviceLoggedPlaylist =
		    audioService != null && (audioService.getPlaylist() == null ||
					     audioService.getPlaylist().isSamePlaylist(playlist));
		RepeatMode repeatMode = getRepeatMode();
		ShuffleMode shuffleMode = getShuffleMode();
		Playlist playlistLoaded = Audio269197_PlaylistManager.getCurrentPlaylist();

		if (playlistLoaded != null) {

		    playlist = playlistLoaded;
		    playlist.repeatMode = repeatMode;
		    playlist.shuffleMode = shuffleMode;
		    syncServicePlaylist(playlist);
		    refreshList();
		    updateShuffleIcon(getShuffleMode());
		    updateRepeatIcon(getRepeatMode());
		    
		    if (serviceLoggedPlaylist) {
			
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		    }
		}
		// The indicator ends even when no expanded playlist was available.
		endRefreshing();    
            
	    } else if (!"com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
		       && "com.dradatec.karamna.Audio269197.PlaylistManager.broadcast.ERROR".equals(action)) {
                
		String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
                    
		if (status != null) {
                        
		    // The STATUS extra must be a PlaylistStatus name, since valueOf throws otherwise; only
		    // ERROR_EXPANDING changes the UI.
		    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                        
		    switch (ps) {
		    case ERROR_EXPANDING:
			endRefreshing();
			break;

		    default:
		    }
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
     * Updates the controls from AudioService broadcasts for state, position, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
	@Override
        public void onReceive(Context context, Intent intent) {
        
	    String action = intent.getAction();

	    // Broadcasts are ignored unless the service holds this playlist.
	    if (!isServicePlayingPlaylist()) {

		return;
	    }
	    
	    if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
		String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
		intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
		// The STATE extra must be a PlaybackState name, since valueOf throws otherwise.
		PlaybackState ps = PlaybackState.valueOf(state);
                
		switch (ps) {
		// Preparing shows the service's text and the pause button, restarts the blinker and zeroes
		// the progress.
		case Preparing:

		    if (audioService != null) {

			setTitleText(audioService.getNowPlayingText());
		    }
		    updatePlayPauseButtons(true);
		    resetTitleBlinker();

		    if (seekBar != null) {

			seekBar.setProgress(0);
		    }
		    setCurrentTimeText("0:00");
		    break;

		// Stopped resets progress, shows play and blanks the title unless it shows no_track.
		case Stopped:

		    resetSeekBar();
		    updatePlayPauseButtons(false);
		    resetTitleBlinker();

		    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			setTitleText("");
		    }
		    break;

		// Playing runs a full refresh, which restarts the progress loop.
		case Playing:
                    
		    refreshPlayerControls();
		    updatePlayPauseButtons(true);
		    resetTitleBlinker();
		    break;

		// Paused shows play and stops the blinker, leaving the time view as it was.
		case Paused:
		    updatePlayPauseButtons(false);
                    
		    if (titleBlinker != null) {

			titleBlinker.stop();
		    }
		    break;

		default:
		}
		// The list redraws after every state change, including unlisted ones.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
		if (adapter != null) {

		    adapter.notifyDataSetChanged();
		}
        
	    } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {

		// The seek bar follows the service's reported position only while this activity holds it.
		if (seekBar != null) {
		    
		    int seekPos = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    
		    seekBar.setProgress(seekPos);
		    setCurrentTimeText(TimeFormatter.format(seekPos));
		}
        
	    } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		
		String nowPlaying = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

		// Empty text shows no_track; new text arriving while stopped with a title shown blanks it
		// instead.
		if (nowPlaying == null || nowPlaying.length() == 0) {

		    nowPlaying = getString(R.string.no_track);
		} else {

		    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
			&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

			nowPlaying = "";
		    }
		}
		setTitleText(nowPlaying);
		
	    } else if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
		       && "com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                
		// An error message replaces the title; TRACK_CHANGED is ignored here.
		String err = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
		
		if (err != null) {
		    
		    setTitleText(err);
		}
	    }
	}
    }
}
