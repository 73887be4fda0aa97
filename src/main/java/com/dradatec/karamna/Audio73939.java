/*
 * Shows one playlist of audio tracks in a RecyclerView, with a control strip (play, pause,
 * previous, next, shuffle, repeat, seek bar, times and a title line) that drives a bound
 * AudioService through startService intents and direct calls. The playlist is either built here
 * from string-array resources, or loaded, expanded and saved by Audio73939_PlaylistManager, which
 * hands it over through a static holder and announces results by local broadcast. onStart binds
 * the audio and cache services and registers three receivers, and onStop saves, unbinds and
 * unregisters, so the service fields are usable only between those calls. Long-pressing a track
 * opens a context menu whose group ids select an action: track info, set as sound (behind a
 * write-settings and a storage permission step), share, or download, delete and reset through
 * AudioCacheService. Dialog, title and refresh state survive recreation in the saved-instance
 * Bundle, and shuffle and repeat modes are kept in SharedPreferences.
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

import com.dradatec.karamna.AudioService.PlaybackState;
import com.dradatec.karamna.Playlist.PlaylistSource;
import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio playlist screen with playback controls.
 */
public class Audio73939 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
	// Dialogs.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it on every show. Preparing the progress dialog is what starts the
     * metadata load, and preparing the info dialog copies the trackInfo fields into its views.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
	// Intent actions.
	private static final String ACTION_PLAY = "com.dradatec.karamna.audio.action.PLAY";
	// Intent extras.
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_NOTIFICATION = "fromNotification";
	// Shared preferences.
	private static final String PREFS_NAME = "com.dradatec.karamna.AudioActivity";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. REFRESH_COMPLETED stores
     * progressWhenReady and REFRESH_PENDING stores refreshNeeded, so the key names do not match
     * the fields they carry.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String REFRESH_COMPLETED = "StartProgressWhenActionReady";
    private static final String REFRESH_PENDING = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static boolean firstStart = true;
	/**
	 * Shared by every instance of the class; isAdAllowed asks it with the policy name "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
	// Track and playlist information.
	private AudioService audioService;
	/**
	 * audioServiceBound turns true only when the connection arrives, while bindRequested turns
	 * true as soon as bindService is called. onStart checks both to avoid a second bind while the
	 * first is pending, and onStop unbinds when either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean bindRequested = false;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Passed to ResourceHelper.getTitle to name the track in share text when no description can be
	 * built; nothing in this class changes it from -1.
	 */
	int fallbackIcon = -1;
	// Playback info.
    private AudioCacheService audioCacheService;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean cacheBound;
	private Toast toast = null;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader listAdapter;
	private CacheSyncTask cacheSyncTask;
	// Track Info.
	AudioItem pendingInfoItem;
	TrackInfoTask infoLoadTask;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose page gave no metadata; hasNewErrorPage compares against it
     * so the same page is not fetched twice. It is volatile because the fetch callback writes it,
     * and other threads must see that write.
     */
    volatile String lastBad7Html;
	// Playlists.
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack >= 0 names a track waiting for both playlist and service. onServiceConnected
	 * or refreshPlaylistView consumes it, whichever first sees both, and then resets it to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	// Processing status.
    private String statusText;
    /**
     * Set when the refresh progress animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu replays the animation once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item from the menu.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    /**
     * Setting category (1 ringtone, 2 notification, 3 alarm, as in the context-menu groups) and
     * track index kept across the permission dialogs and system screens; -1 in either means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
	// Configuration.
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean shareActionEnabled = false;
	// Widgets.
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private int controlsColor;
	/**
	 * Start colors for the control icons. applyThemeColors overwrites accentColor when a color is
	 * passed or a toolbar theme resolves; otherwise the start value stays in use.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * Flipped on each blink tick to alternate the current-time view between visible and invisible.
	 */
	private boolean titleBlinkVisible = false;
	// Handler for events.
	private final Handler handler = new Handler();
	// Working variables.
	private int screenRotation = -1;
	/**
	 * Connection for AudioService: reconciles the local playlist with the service's playlist and
	 * then runs any auto-play that was waiting for the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Set the audio service object so we can call methods in the service.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			// The binder carries a reference to the service; the null checks on audioService below
			// cover a get() that returns nothing.
			audioServiceBound = true;
						
			// Update the controls based on the player state.
			updateControls();
			
			// Reconnecting while this playlist is paused restarts the blinking time, which onStop
			// had stopped.
			if(null != audioService && isPlayingThisPlaylist() && PlaybackState.Paused == audioService.getPlaybackState()) {
				if(null != blinkTask) {
					blinkTask.start();
				}
			}

			// Set the playlist.
			if(null != playlist && null != audioService) {
				// See if the service already has a current playlist.
				Playlist servicePlaylist = audioService.getPlaylist();
				// Computed before any setPlaylist call so it reflects the service's earlier state.
				// Auto-play is allowed only when the service is stopped, or paused on another
				// playlist. For example, paused on this same list gives false, so a paused track
				// is not restarted from the top.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// A service with no playlist or an empty one takes the local list without
				// auto-play.
				if(null == servicePlaylist || 0 == servicePlaylist.size()) {
					// If not, copy the local playlist to the service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// If the service has this playlist, use the service's copy.
					if(playlist.isSamePlaylist(servicePlaylist)) {
						// The service already holds this playlist, so the activity adopts the
						// service's object. Both then share one current index and one playback
						// state, and the adapter is pointed at the same object.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// Update the view with the new playlist.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(null != adapter) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// If we were waiting for the service, start playing now.
				if(autoPlayTrack >= 0) {
					// There's a track waiting to start.
					if(autoPlayAllowed) {
						// The waiting track is cleared even when auto-play is refused, so it fires
						// at most once. The autoPlayPending branch plays track 0 without checking
						// autoPlayAllowed.
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					// Auto-play is pending.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Redrawn after the playlist swap, because getShuffleMode and getRepeatMode can fall
			// back to the playlist or service values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};
	/**
	 * Connection for AudioCacheService. On connect it names the current cache file and passes the
	 * activity-specific cache file name to mergeAndDeleteFile; on disconnect it drops listAdapter.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio73939_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			listAdapter = null;
		}
	};
	/**
	 * Each tick toggles the current-time view; startTitleBlink stops the timer and leaves the view
	 * visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(null != currentTimeView) {
				// Blink the current time.
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service position into the seek bar and time text, and reposts itself every 1000 ms
	 * only while the service reports playing, so a pause or stop ends the loop by itself.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(null != audioService) {
				if(null != seekBar) {
					// Update the audio progress view.
					int time = audioService.getCurrentPosition();
					// A position of -1 means the service has no current track yet; the text then
					// reads 0:00.
					if(-1 != time) {
						// Track is playing, update progress.
						seekBar.setProgress(time);
						setTimeCurrent(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(time);
						// No current track.  Can happen at beginning.
						setTimeCurrent("0:00");
					}
					
					if(audioService.isPlaying()) {
						// Update again in a second.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected void applyThemeColor(int color, int textColor) {
		if(-1 != color) {
			controlsColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(null != controls) {
				controls.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackClicked(int position) {
		// Validate the position.
		if(0 > position)
			return;
		
		// Play the selected track.
		playTrack(position);
		
		// Send log message.
		buildEventName();
		getString(R.string.Audio73939_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio73939"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Starts the refresh progress display by expanding the refresh item's action view. If the menu
	 * has not been built yet, progressWhenReady stays true so onCreateOptionsMenu calls this again
	 * once the item exists.
	 */
	private void collapseRefreshAction() {
		boolean needWait = true;
		if(null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needWait = false;
		}
		progressWhenReady = needWait;
	}

	/**
	 * Ends the refresh progress display by collapsing the action view and clears the deferred
	 * request, so a later menu rebuild does not restart it.
	 */
	private void expandRefreshAction() {
		if(null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	protected boolean isDrawerEnabled() {
		return false;
	}

	@Override
	public String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getAnalyticsCategory() {
		return "Audio"; //$NON-NLS-1$
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.Audio73939_activity_title);
	}

	@Override
	protected boolean isAdAllowed() {
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected void initContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettingsPermission uses to open the system
        // write-settings screen. A grant continues to setTrackAsSound with the remembered category
        // and track, which then handles the storage permission; a denial clears the pending pair.
        if(50 == requestCode) {
            // Write settings approval request completed.
            if(canWriteSettings()) {
                // Write settings permission was granted.
                if(-1 != pendingPermissionType && -1 != pendingTrackIndex) {
                    // Permission now granted, complete setting the sound.
                    setTrackAsSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                // Write settings permission was denied, so forget about this setting request.
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* (non-Java-doc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// A null view is ignored. Play hands the local playlist to the service and starts it at
		// the playlist's current index, or 0 without a playlist; the service's play action resumes
		// a paused track or starts a new one. Pause and stop go straight to the service.
		if(null == v)
			return;
		
		if(R.id.play == v.getId()) {
			if(null != audioService) {
				// Initialize the service.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				// If the service state is paused, playback will resume. Otherwise, playback will start.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", (null != playlist ? playlist.getCurrentIndex() : 0)); //$NON-NLS-1$
				intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
				startService(intent);
				
				buildEventName();
				getString(R.string.Audio73939_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio73939"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if(R.id.pause == v.getId()) {
			if(null != audioService) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(R.id.stop == v.getId()) {
			if(null != audioService) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if(R.id.prev == v.getId()) {
			// When the service holds this playlist, previous and next are sent to the service.
			// Otherwise only the local selection moves, and the adapter is redrawn to show it.
			if(isPlayingThisPlaylist()) {
				// Move the media service back.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if(null != playlist) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if(R.id.next == v.getId()) {
			if(isPlayingThisPlaylist()) {
				// Advance the media service.
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if(null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if(R.id.indicator_shuffle == v.getId()) {
			// Toggles between the two shuffle modes; the toast text names the new state.
			if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if(R.id.indicator_repeat == v.getId()) {
			// Each click cycles repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF.
			RepeatMode repeatMode = getRepeatMode();
			switch(repeatMode) {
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
					break;
			}
		}
	}

	/* (non-Java-doc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index and the group id the action. An item id of -1 is not from
		// a track menu and goes to the superclass, as do unknown groups. Groups 11 to 19 are the
		// cache and playback actions.
		Intent intent;
		// Check which item ID.
		int trackIndex = menuItem.getItemId();
		if(-1 == trackIndex) {
			return super.onContextItemSelected(menuItem);
		}
		// Select by group ID.
		int groupId = menuItem.getGroupId();
		// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
		// starts the actual load.
		if(6 == groupId) {
			if(null != playlist) {
				AudioItem item = playlist.getItem(trackIndex);
				if(null != item) {
					// Save the item so we can get refreshed information.
					pendingInfoItem = item;
					
					// Start a task to load the extended information.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		} else {
			switch(groupId) {
				case 1:
					// Each sound category first needs write-settings access. Without it the
					// request screen is offered, and onActivityResult resumes setTrackAsSound
					// after approval.
					if(ringtoneMenuEnabled) {
						if(canWriteSettings()) {
							setTrackAsSound(1, trackIndex);
						} else {
							requestWriteSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2:
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							setTrackAsSound(2, trackIndex);
						} else {
							requestWriteSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3:
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							setTrackAsSound(3, trackIndex);
						} else {
							requestWriteSettingsPermission(3, trackIndex);
						}
					}
					break;
				case 4:
					if(shareMenuEnabled) {
						Intent sendIntent = null;
						if(null != playlist) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if(null != audioItem) {
								String description = buildTrackDescription(audioItem);
								// An empty description, from a track with neither title nor URI,
								// falls back to a generic "listening to" text built from
								// fallbackIcon.
								if(0 == description.length()) {
									String unknown = ResourceHelper.getTitle(this, fallbackIcon);
									description = getString(R.string.listening_to, unknown);
								}
							
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain"); //$NON-NLS-1$
								sendIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								int resourceId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
							}
						} else {
							int resourceId = R.string.error_no_playlist;
							Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
						}
						
						if(null != sendIntent) {
							startActivity(sendIntent);
						}
					}
					break;
				// Download and play: builds a PendingIntent for AudioService carrying track index,
				// playlist id, manager action prefix and title. Nested inside it is a second
				// PendingIntent that asks the playlist manager to load the saved JSON playlist.
				// Each takes its own RequestCodes.next() value so the two stay distinct.
				case 11:
					// Download and play when done.
					if(null != playlist) {
						AudioItem item = playlist.getItem(trackIndex);
						// Only cacheable tracks that aren't live streams can be downloaded.
						if(null != item && item.isDownloadable() && !item.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist pendingPlaylist = playlist;
							String title = item.title;

							// Create the intent for playing the track when the download completes.
							intent = new Intent(ACTION_PLAY, null, this, AudioService.class);
							intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0); //$NON-NLS-1$
							if(null != pendingPlaylist) {
								intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", pendingPlaylist.id);
							}
							intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73939_PlaylistManager.getActionPrefix());
							if(null != title && !title.isEmpty()) {
								intent.putExtra("com.dradatec.karamna.extra.TITLE", title); //$NON-NLS-1$
							}
							// Create the intent for loading the playlist when the download completes.
							Intent loadIntent = Audio73939_PlaylistManager.createLoadIntent(this, "Audio73939_playlist.json");
							intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)); //$NON-NLS-1$
							// Convert the intent to a pending intent.
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
							// With the cache service bound the download starts directly; otherwise
							// the service is started with a DOWNLOAD intent carrying the same URI
							// and auto-play intent.
							if(null != autoPlayIntent) {
								if(null != audioCacheService) {
									// Start the download.
									audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
								} else {
									// Cache service isn't bound, so start it with the request.
									intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, 
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri); //$NON-NLS-1$
									intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true); //$NON-NLS-1$
									intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoPlayIntent); //$NON-NLS-1$
									startService(intent);
								}

								buildEventName();
								getString(R.string.Audio73939_activity_title);
								Analytics.logEvent("Audio", "Play", "Audio73939"); //$NON-NLS-1$ //$NON-NLS-2$
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download
					if(null != playlist) {
						AudioItem item = playlist.getItem(trackIndex);
						// Only cacheable tracks that aren't live streams can be downloaded.
						if(null != item && item.isDownloadable() && !item.type.isLiveStream()) {
							// Simply save the track as a file for later playing.
							if(null == audioCacheService) {
								// Launch the cache service if it isn't bound.
								intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, 
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri); //$NON-NLS-1$
								intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false); //$NON-NLS-1$
								startService(intent);
							} else {
								audioCacheService.downloadFile(item.uri, false);
							}
						}
					}
					break;
				case 13:
					// Cancel download.
					if(null != playlist && null != audioCacheService) {
						AudioItem item = playlist.getItem(trackIndex);
						if(null != item) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Play the selected track.
					playTrack(trackIndex);
					
					// Send log message.
					buildEventName();
					getString(R.string.Audio73939_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio73939"); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				case 16:
					// Pause
					if(null != audioService && null != playlist
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					// Stop.
					if(null != audioService && null != playlist
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					// Reset
					boolean needNotify = false;
					if(null != audioService && null != playlist) {
						if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							// Selected track is playing, rewind it.
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(null != audioCacheService) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							needNotify = true;
						} else {
							if(null != audioCacheService) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								needNotify = true;
							}
						}

						if(needNotify) {							
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(null != adapter) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete
					// Remove the file from the cache.
					if(null != playlist) {
						AudioItem item = playlist.getItem(trackIndex);
						if(null != item) {
							// Deleting goes through a started DELETE intent when the cache service
							// is unbound, so the file is still removed.
							if(null == audioCacheService) {
								// Cache service isn't bound, so start it with the request.
								intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, 
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri); //$NON-NLS-1$
								startService(intent);
							} else {
								audioCacheService.deleteCachedFile(item.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
		}
	    // Every handled group returns true so the menu event stops here.
	    return true;
	}

	/* (non-Java-doc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The broadcast manager is fetched before anything else because onStart registers every
		// receiver with it. The controls stub is then inflated, and the buttons get this activity
		// as click listener.
		super.onCreate(savedInstanceState);
		
		// Initialize the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio73939_activity_title);

		// Set up the layout.	    
	    ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
	    if(null != controlsView) {
	    	controlsView.setLayoutResource(R.layout.music_controls);
	    	// With NO_ID the inflated controls keep the id from their own layout instead of being
	    	// given a new one.
	    	controlsView.setInflatedId(View.NO_ID);
	    	View view = controlsView.inflate();
	    	if(null == view) {
	    		controlsView.setVisibility(View.GONE);
	    	}
	    }
	    if(null == playButton) {
	    	playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if(null != playButton) {
	    	playButton.setOnClickListener(this);
	    }
	    if(null == pauseButton) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if(null != pauseButton) {
	    	pauseButton.setOnClickListener(this);
	    }
	    ImageButton controlsClicker = (ImageButton)findViewById(R.id.prev);
	    if(null != controlsClicker) {
	    	controlsClicker.setOnClickListener(this);
	    }
	    controlsClicker = (ImageButton)findViewById(R.id.next);
	    if(null != controlsClicker) {
	    	controlsClicker.setOnClickListener(this);
	    }
	    controlsClicker = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if(null != controlsClicker) {
	    	controlsClicker.setOnClickListener(this);
	    }
	    controlsClicker = (ImageButton)findViewById(R.id.indicator_repeat);
	    if(null != controlsClicker) {
	    	controlsClicker.setOnClickListener(this);
	    }
	    
	    // Fixed size lets the RecyclerView skip measuring itself when the adapter content changes.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);

	    // use a linear layout manager
	    recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
		
        boolean isShowingTrackInfo;
		// Restores dialog, title and refresh state. A saved pendingInfoItem forces
		// isShowingTrackInfo, so the playlist load below treats the activity as mid-dialog.
		if(null != savedInstanceState) {
			isShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = isShowingTrackInfo;
            lastBad7Html = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if(null != pendingInfoItem) {
				isShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if(null != statusText) {
				setTrackTitle(statusText);
			}
            progressWhenReady = savedInstanceState.getBoolean(REFRESH_COMPLETED);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_PENDING);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			isShowingTrackInfo = false;
		}
		
		// Track to auto-play on launch.
		Intent intent = getIntent();
		// Read only on a fresh launch; the notification extra is read but not used.
		if(null == savedInstanceState && null != intent) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_NOTIFICATION, false);
		}
		
		autoPlayPending = false;
		// While the manager is still loading or expanding, the playlist arrives later by
		// broadcast. refreshNeeded is worked out here only on a fresh launch, because a restore
		// already set it.
		if(Audio73939_PlaylistManager.isLoadingOrExpanding(this)) {
			if(null == savedInstanceState) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio73939_track_types, R.array.Audio73939_track_files);
				playlistExpandable = refreshNeeded;
			}
			// The playlist manager is still working; the playlist arrives by broadcast.
			if(Audio73939_PlaylistManager.isExpanding(this)) {
				collapseRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio73939_track_types, R.array.Audio73939_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// Load the saved playlist; force a reload after a configuration change.
				loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the built-in playlist.
	            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	            // Uses the same id as expandPlaylist, so both routes produce a playlist with one
	            // identity.
	            String filePath = "Audio73939/playlist_40"; //$NON-NLS-1$
	            builder.id = filePath;
	            builder = builder.withResources(this,
	            		R.array.Audio73939_track_files, R.array.Audio73939_track_titles,
	                    R.array.Audio73939_track_descriptions, R.array.Audio73939_track_types);
	            builder.source = PlaylistSource.AUTOMATIC;
	            builder.shuffleMode = getShuffleMode();
	            builder.repeatMode = getRepeatMode();
	            builder.ownerClassName = this.getClass().getName();
	            playlist = builder.build();
	            refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(null != display) {
			// Rotation is recorded once here.
			screenRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
    }

	/* (non-Java-doc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll offset. OK and cancel both clear
		// showingTrackInfo so the dialog is not restored. Cancelling the progress dialog stops the
		// task and removes the dialog, so the next show builds and prepares a fresh one.
		Dialog dialog;
		
		int titleId;
		switch(id) {
		case DIALOG_TRACK_INFO:
	        LayoutInflater inflater = LayoutInflater.from(this);
	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

	        dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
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
		case DIALOG_GETTING_TRACK_INFO:
			titleId = R.string.getting_track_info;
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(titleId));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(null != infoLoadTask) {
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						pendingInfoItem = null;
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

	/**
	 * The share item is pinned as an action only when shareActionEnabled is set. The refresh item
	 * is kept only when refreshNeeded, and a deferred progress request is replayed on it. The menu
	 * is finished by the base class's createOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Store the menu item so we can show or hide the progress indicator.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                collapseRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Stops any running metadata task and forgets the pending item so no dialog is raised for a
	 * destroyed activity. The service reference is dropped without unbinding, which onStop
	 * handles.
	 */
	@Override
	public void onDestroy() {
		if(null != infoLoadTask) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle cases leave handledIt false, so the superclass also sees those items. Repeat
	 * changes need a loaded playlist. goto_current_track always shows the no-current-track
	 * message.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handledIt = false;
		Intent intent;
		switch(item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handledIt = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handledIt = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handledIt = true;
			}
			break;
		case R.id.goto_current_track:
			String text = getString(R.string.no_current_track);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			handledIt = true;
			break;
		case R.id.refresh:
			// The scroll index is saved before expanding, so refreshPlaylistView can restore it
			// when the expanded list arrives.
			saveScrollPosition();
			expandPlaylist();
			
			// Send log message.
			buildEventName();
			getString(R.string.Audio73939_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio73939"); //$NON-NLS-1$ //$NON-NLS-2$
			Analytics.logEvent("Audio", "Refresh", null); //$NON-NLS-1$ //$NON-NLS-2$
			handledIt = true;
			break;
		case R.id.share:
			String shareText;
			String unknown;
			// Share text comes from the service's now-playing text when it has a track, ignoring
			// the no-track placeholder, with the URI appended for remote items. Otherwise it comes
			// from the local current item. Empty text ends with the generic fallback.
			if(null != audioService && audioService.hasTrack()) {
				shareText = ""; //$NON-NLS-1$
				String title = audioService.getNowPlayingText();
				if(null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if(null != audioItem) {
					if(audioItem.isRemote()) {
						// Add the URI to the string.
						if(shareText.length() > 0) {
							shareText = shareText + " "; //$NON-NLS-1$
						}
						shareText = shareText + audioItem.uri;
					}
				}
			} else {
				if(null != playlist && -1 != playlist.getCurrentIndex()) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildTrackDescription(currentItem);
				} else {
					shareText = ""; // No track playing. //$NON-NLS-1$
				}
			}
			if(0 == shareText.length()) {
				unknown = ResourceHelper.getTitle(this, fallbackIcon);
				shareText = getString(R.string.listening_to, unknown);
			}
			
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain"); //$NON-NLS-1$
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handledIt = true;
			break;
		case R.id.stop:
			if(null != audioService) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handledIt = true;
			break;
		default:
			break;
		}
		
	    return handledIt || super.onOptionsItemSelected(item);
	}

	/* (non-Java-doc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// Saves the list position whenever the activity leaves the foreground, and clears the
		// retain flag set during a configuration change.
		super.onPause();

		// Save the state of the scrolling list.
		saveScrollPosition();
		
		retainingInstance = false;
	}

	/* (non-Java-doc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the info dialog's five sections. Each heading, divider and text is shown only when
		// its string is non-empty and hidden with GONE otherwise, so empty fields leave no gap.
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_TRACK_INFO: {
			if(showingTrackInfo && null != trackInfoView) {
	            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(null != titleText) {
		            titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0
		            		? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View topicView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if(null != topicView) {
						topicView.setVisibility(View.VISIBLE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(null != artistText) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(null != topicView) {
						topicView.setVisibility(View.GONE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if(null != artistText) {
						artistText.setVisibility(View.GONE);
					}
				}

				topicView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if(null != topicView) {
						topicView.setVisibility(View.VISIBLE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(null != albumText) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(null != topicView) {
						topicView.setVisibility(View.GONE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if(null != albumText) {
						albumText.setVisibility(View.GONE);
					}
				}

				topicView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(null != trackInfoYear && trackInfoYear.length() > 0) {
					if(null != topicView) {
						topicView.setVisibility(View.VISIBLE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(null != yearText) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(null != topicView) {
						topicView.setVisibility(View.GONE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if(null != yearText) {
						yearText.setVisibility(View.GONE);
					}
				}

				topicView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if(null != topicView) {
						topicView.setVisibility(View.VISIBLE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(null != shoutcastText) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(null != topicView) {
						topicView.setVisibility(View.GONE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if(null != shoutcastText) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				topicView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if(null != topicView) {
						topicView.setVisibility(View.VISIBLE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(null != descriptionText) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
				        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(null != scrollView) {
							// Posted so the scroll runs after the dialog has laid out the new
							// text, to restore a saved offset.
							scrollView.post(new Runnable() { 
						        @Override 
						        public void run() { 
						        	scrollView.scrollTo(0, trackInfoScrollY); 
						        } 
							});
						}
					}
				} else {
					if(null != topicView) {
						topicView.setVisibility(View.GONE);
					}
					if(null != lineView) {
						lineView.setVisibility(View.GONE);
					}
					if(null != descriptionText) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			// Runs on every show of the progress dialog, including after recreation, so the load
			// restarts there. Live streams fetch the stream's web page unless it is the page that
			// last failed; that one goes straight to an empty result.
			final AudioItem item = pendingInfoItem;
			if(null != item) {
				if(item.type.isLiveStream()) {
					if(hasNewErrorPage(item.uri)) {
						// Remember the item in case the activity is killed.
						pendingInfoItem = item;
						
						// Pass the URI along to a task that gets the stream's web page.
			            HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(final TrackMetadata2 metadata) {
								if(null == metadata) {
									// A null result marks this URI as the failed page, so
									// showTrackInfo logs it as invalid and later requests skip the
									// fetch.
									lastBad7Html = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
			            HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
			            infoLoadTask = fetchTask;
			            fetchTask.execute(new String[]{item.uri});
					} else {
			            showTrackInfo(item, TrackMetadata2.empty());
					}
				} else {
                    // Pass the URI along to a task that gets the metadata.
					pendingInfoItem = item;
		            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
						// The task state is cleared at once, while dialog work is posted to the
						// handler so it runs on the UI thread whatever thread the task calls back
						// on. An empty loaded title falls back to the item's own title.
						@Override
						public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
							// Clear the getting-info state.
							infoLoadTask = null;
							pendingInfoItem = null;
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = (null != title && title.length() > 0) ? title : item.title;
									trackInfoShoutcast = ""; //$NON-NLS-1$
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									// Show the dialog.
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
									Analytics.logEvent("Audio", "Show Track Info", "Valid 7.html"); //$NON-NLS-1$ //$NON-NLS-2$
								}
							});
						}
					};
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoLoadTask = assetTask;
						try {
							String filePath = item.uri;
							// Asset paths are relative to the playlist folder. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3", and an empty or missing
							// folder uses the uri as is.
							String folderPath = (null != playlist) ? playlist.folder : null;
							if(null != folderPath && !"".equals(folderPath)) {
								filePath = folderPath + "/" + filePath;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch(IOException e) {
							// no such file
							e.printStackTrace();

							// Cancel the pending request.
							infoLoadTask = null;
							pendingInfoItem = null;

                            if(null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = ""; //$NON-NLS-1$
                                        trackInfoArtist = ""; //$NON-NLS-1$
                                        trackInfoAlbum = ""; //$NON-NLS-1$
                                        trackInfoYear = ""; //$NON-NLS-1$
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        // Show the dialog.
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoLoadTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
                // With no item to look up, the progress dialog is removed on the next UI-thread
                // turn.
                if(null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
	 * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Restore checks on the shuffle menu item.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(null != menuItem) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(null != subMenu) {
				ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subMenuItem = subMenu.findItem(id);
				if(null != subMenuItem) {
					subMenuItem.setChecked(true);
				}
			}
		}

		// Restore checks on the repeat menu item.
		menuItem = menu.findItem(R.id.repeat_mode);
		if(null != menuItem) {
			SubMenu subMenu = menuItem.getSubMenu();
			if(null != subMenu) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem subMenuItem = subMenu.findItem(id);
				if(null != subMenuItem) {
					subMenuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the setting categories setTrackAsSound passes when requesting
	 * storage access, mapped here to RingtoneManager types. An empty result array means the
	 * request was cancelled. The pending pair is cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				// Ringtone: If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				// Notification: If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0
						&& PackageManager.PERMISSION_GRANTED == grantResults[0]) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				// Alarm: If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0
						&& PackageManager.PERMISSION_GRANTED == grantResults[0]) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed: EXPANDED status
	 * expands again, SAVED reloads a copy up to one day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(playlistExpandable) {
			// Launch a task to refresh the playlist.
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio73939_PlaylistManager.readStatus(this);
			if(PlaylistStatus.EXPANDED == playlistStatus) {
				expandPlaylist();
			} else if(PlaylistStatus.SAVED == playlistStatus) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/* (non-Java-doc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
        // The user either hit "home" or "recent".
    }
	
	/* (non-Java-doc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before the superclass runs, so the flag is already true while the activity is being
		// torn down for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/* (non-Java-doc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the actively-updating track info object, if any.
		if(null != pendingInfoItem) {
			// A pending item is stored only when present, so onCreate reads null and starts no
			// load when nothing was in progress.
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}
		savedInstanceState.putString(LAST_BAD_7_HTML, lastBad7Html);
		
		// Save the track info dialog, if any.
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the key is absent and onCreate falls back to 0.
		if(showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(null != scrollView) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		savedInstanceState.putBoolean(REFRESH_COMPLETED, progressWhenReady);
		savedInstanceState.putBoolean(REFRESH_PENDING, refreshNeeded);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/* (non-Java-doc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		// The play mode is reread first. cacheBound takes bindService's return value at once,
		// whereas the audio service uses bindRequested because audioServiceBound becomes true only
		// on connection.
		super.onStart();
		
		// Set the current player type.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

		if(!cacheBound) {
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio service if it's not already bound.
		if(!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

	    // Register receivers for actions associated with the audio service.
		if(null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if(null != audioServiceReceiver) {
	            broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}
	
	    // Register receivers for actions associated with the set ringtone service.
		if(null == setRingtoneReceiver) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if(null != setRingtoneReceiver) {
	            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
		}
	
	    // Register receivers for actions associated with the playlist manager.
		if(null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
	        if(null != playlistManagerReceiver) {
	            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
		}
		
		// Called after binding is requested but before the connection arrives, so it may still
		// show the stopped layout until onServiceConnected calls it again.
		updateControls();
	}

	/* (non-Java-doc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding. It then
		// cancels the cache sync, unbinds both services and unregisters the receivers, nulling
		// each field so later callbacks see no service.
		super.onStop();

		if(playlistExpandable && !Audio73939_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(null != cacheSyncTask) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The blink starts again when the service reconnects while paused.
		startTitleBlink();

		if(cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// Unbind the audio service.
		if(audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		
		// Unregister the audio service receiver.
		if(null != audioServiceReceiver) {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
		}

		// Unregister the set ringtone service receiver.
		if(null != setRingtoneReceiver) {
	        broadcastManager.unregisterReceiver(setRingtoneReceiver);
	        setRingtoneReceiver = null;
		}

		// Unregister the playlist manager receiver.
		if(null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cleared so updateControls and setTrackTitle look the views up again after the next
		// start.
		titleView = null;
		seekBar = null;
		
		// Collapses the refresh progress view and clears any deferred request.
		expandRefreshAction();
	}

	/**
	 * Turns the repeat icon off or on to indicate current repeat mode.
	 * @param repeatMode
	 * Current repeat mode.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		// OFF and unknown modes use the plain icon in the icon color; ONE_TRACK switches to the
		// repeat-one icon, and ALL_TRACKS keeps the plain icon, both in the accent color. The
		// accent tint applied last is the one that shows.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(null != repeatIndicator) {
			switch(repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Turns the shuffle icon off or on to indicate current shuffle mode.
	 * @param shuffleMode
	 * Current shuffle mode.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		// SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset
		// the drawable and use the icon color.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(null != shuffleIndicator) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode and saves it.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		// Save the current shuffle mode.
		if(null != playlist) {
			// The displayed playlist takes the mode and is reshuffled when shuffling turns on.
			playlist.shuffleMode = shuffleMode;
			if(ShuffleMode.SHUFFLE == shuffleMode) {
				playlist.shuffle();
			}
		}

		// Shuffle whichever playlist is currently playing.
		Playlist currentPlaylist = null;
		if(null != audioService) {
			currentPlaylist = audioService.getPlaylist();
		}
		// The service's playlist is reshuffled only when its order differs from the displayed
		// list. When the activity adopted the service's object both are the same list, and
		// shuffling again would reorder it twice.
		if(null != currentPlaylist) {
			currentPlaylist.shuffleMode = shuffleMode;
			if(ShuffleMode.SHUFFLE == shuffleMode) {
				// Only shuffle the playlist if it's different than the one displayed.
				boolean needShuffle = true;
				if(null != playlist) {
					if(currentPlaylist.hasSameOrder(playlist)) {
						needShuffle = false;
					}
				}
				if(needShuffle) {
					currentPlaylist.shuffle();
				}
			}
		}

		// Update the icon.
		updateShuffleIcon(shuffleMode);

		// Save the state for next time.
		SharedPreferences settings = getPrefs();
		if(null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if(null != editor) {
				// The enum name is stored, and loadShuffleMode turns it back with valueOf.
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		
		if(null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener handles both buttons, so callers switch on the button constant;
	 * dismissing the dialog without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

	/**
	 * Updates play and pause button icons.
	 * <br><br>
	 * Updates the pause button so it's only visible if playing this playlist, otherwise the
	 * play button is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while the service is playing and holds this playlist; in every other
		// case play is shown, so exactly one of the two is visible.
		boolean playingThisList = false;

		if(playing && isPlayingThisPlaylist()) {
			playingThisList = true;
		}

		if(null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(null != playButton) {
			if(playingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(null != pauseButton) {
			if(playingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
    /**
     * Returns false for a null URI and for the last URI whose page failed, so live-stream info is
     * fetched at most once per bad page.
     */
    private boolean hasNewErrorPage(String pageUri) {
        return (null != pageUri && !pageUri.equals(lastBad7Html));
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated mode changes update one message
     * instead of queuing several.
     */
    private void showToast(String message) {
        if(null != message && message.length() > 0) {
            if(null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Second permission step after write-settings access: external storage. With a rationale due,
     * a confirm dialog asks first, and OK requests the permission using the category as request
     * code. Without one the request goes straight out. Both routes finish in
     * onRequestPermissionsResult. When access is already granted the sound is set at once and the
     * pending pair cleared.
     */
    private void setTrackAsSound(int settingCategoryType, int trackIndex) {
        pendingPermissionType = settingCategoryType;
        pendingTrackIndex = trackIndex;

        if(PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
        		Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        	if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation before requesting the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        switch(which) {
	                            case DialogInterface.BUTTON_POSITIVE:
	                                ActivityCompat.requestPermissions(Audio73939.this,
	                                		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                		pendingPermissionType);
	                                // From onRequestPermissionsResult, finish setting sound.
	                                break;
	                            case DialogInterface.BUTTON_NEGATIVE:
	                                pendingPermissionType = -1;
	                                pendingTrackIndex = -1;
	                                break;
	                            default:
	                                pendingPermissionType = -1;
	                                pendingTrackIndex = -1;
	                                break;
	                        }
	                    }
	                },
	                new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        pendingPermissionType = -1;
	                        pendingTrackIndex = -1;
	                    }
	                });
        	} else {
        		// No explanation needed, we can request the permission.
        		ActivityCompat.requestPermissions(this,
        				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingCategoryType);
        	}
        } else {
        	// Permission has already been granted
        	switch(settingCategoryType) {
        		case 1:
        			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        			break;
        		case 2:
        			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        			break;
        		case 3:
        			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        			break;
        		default:
        			break;
        	}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
        }
    }

    /**
     * Remembers the request and, after confirmation, opens the system write-settings screen for
     * this package with request code 50. Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int settingCategoryType, int trackIndex) {
        pendingPermissionType = settingCategoryType;
        pendingTrackIndex = trackIndex;

        // Need to get permission to set ringtones.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start an activity to have the user approve the setting.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dradatec.karamna"));
                                startActivityForResult(intent, 50);

                                // From onActivityResult, finish setting sound.
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Updates the total time display.
	private void setTimeTotal(String totalTime) {
		// The view is looked up lazily and kept for later calls; nothing happens while the view is
		// missing.
		if(null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(null != totalTimeView) {
			totalTimeView.setText(totalTime);
		}
	}	

	// Applies the accent and icon colors to the playback controls; -1 uses the toolbar theme's color.
	private void applyThemeColors(int newColor) {
		// Example: with -1 and a toolbar theme present, accent becomes that theme's primary text
		// color and icons its secondary text color derived from the accent. With -1 and no toolbar
		// theme the previous accent stays. Play, pause, prev, next, title and both times get the
		// accent, while shuffle and repeat get the icon color until their update methods retint
		// them.
		if(-1 == newColor) {
			int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if(0 != toolbarTheme) {
				newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				accentColor = newColor;
			}
		} else {
			accentColor = newColor;
		}
		iconColor = accentColor;

		int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if(0 != toolbarTheme) {
			iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
		}
		
		// Apply the accent and icon colors.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(null != textView) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(null != textView) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if(null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(null != imageView) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(null != imageView) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(null != imageView) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(null != textView) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks in order: storage mounted, playlist loaded, valid index, not a live stream, and
	 * telephony present when a ringtone is wanted. Only then does SetRingtoneService get the item,
	 * folder and RingtoneManager type. Each failed check shows its own message.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(null != playlist) {
				AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
				if(null != item) {
                    if(item.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
						// Start the service to set the ringtone.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Before API level 23 no special access is needed, so true is returned; from 23 on the system
	 * setting decides.
	 */
	private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Updates the current time display.
	private void setTimeCurrent(String currentTime) {
		// The view is looked up lazily and kept for later calls.
		if(null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(null != currentTimeView) {
			currentTimeView.setText(currentTime);
		}
	}	

	/**
	 * The playlist index is set before the adapter is asked for the item. Playback starts only
	 * when the adapter has that item and the service exists. If the service is not yet bound, the
	 * play intent is reused to bind, and onServiceConnected then refreshes the controls.
	 */
	private void playTrack(int trackIndex) {
		// Set the playlist track index.
		if(null != playlist) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (null != adapter ? adapter.getItem(trackIndex) : null);
		
		if(null != item && null != audioService) {
			// Give the service this playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Set up the intent to start the service.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Clear the title view so it is looked up again.
			titleView = null;
			if(!audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}
    
	// Called at startup and when the user clicks on a new list item.
	private void updateControls() {
		// The seek bar is looked up on every call. With the service holding this playlist and a
		// track, max becomes the duration, position and totals are shown, polling starts if
		// playing, and a fresh seek listener replaces any earlier one. Otherwise everything resets
		// to 0:00 and the no-track title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(null != seekBar) {
			if(null != audioService && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
	
				if(audioService.hasTrack()) {
					// Get the size of the progress view.
					seekBar.setMax(audioService.getDuration());
	
					// Set the current song name.
					if(null != titleView) {
						// A kept status text such as an error message is left alone; only a
						// missing or no-track title is replaced by the service's now-playing text.
						String currentName = statusText;
						if(null == currentName || currentName.equals(getString(R.string.no_track))) {
							currentName = audioService.getNowPlayingText();
							// Display the title of the active song.
							setTrackTitle(currentName);
						}
					} else {
						// Display the title of the active song.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Get the current playback position.
					int time = audioService.getCurrentPosition();
					if(-1 != time) {
						// Track is playing, update progress.
						seekBar.setProgress(time);
						setTimeCurrent(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(0);
						// No current track.  Can happen at beginning.
						setTimeCurrent("0:00");
					}
					
					// Set the total time playing view.
					time = audioService.getDuration();
					if(-1 != time) {
						setTimeTotal(TimeFormatter.format(time));
					} else {
						// No duration.
						setTimeTotal("0:00");
					}
					
					// If we're playing a track, set the handler for regular updates.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Set up for the first playback.
					seekBar.setProgress(0);
				}
				
				// Add the seek bar listener to the media progress view.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onProgressChanged(SeekBar seekCtrl, int position, boolean fromUser) {
	                	// Only user drags are handled. They seek the service when it holds this
	                	// playlist, and the time text always follows the thumb.
	                	if(fromUser && null != audioService) {
	                        // Set the current playback position.
	                		if(isPlayingThisPlaylist()) {
	                			audioService.seekTo(position);
	                		}
	                		setTimeCurrent(TimeFormatter.format(position));
	                	}
	                }
	
					@Override
					public void onStartTrackingTouch(SeekBar seekCtrl) {
					}
	
					@Override
					public void onStopTrackingTouch(SeekBar seekCtrl) {
					}
	            });

	            updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// No current track.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
     * Stores the playlist to persistent storage.
     */
    private void savePlaylist() {
        // The playlist travels through the manager's static holder, not the intent, so it must be
        // set before the service is started.
        Intent saveIntent = new Intent("com.dradatec.karamna.Audio73939.PlaylistManager.action.SAVE", null, this,
        		Audio73939_PlaylistManager.class);
        saveIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73939_playlist.json");
        Audio73939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
	// Stops the blinking of the current time and leaves it visible.
	private void startTitleBlink() {
        // Both the timer and the view must exist; the view is made visible because the blink may
        // have stopped while it was hidden.
        if(null != blinkTask && null != currentTimeView) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * statusText is recorded even when the view is missing, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if(null == titleView) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(null != titleView) {
			titleView.setText(newTitle);
		}
	}

	/**
	 * Builds the "listening to" text for sharing a track.
	 */
	private String buildTrackDescription(AudioItem audioItem) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
		// remote item adds a space and its URI. With no title the URI alone is used, and a null
		// item gives "". Only non-empty text is wrapped in the listening_to string.
		String shareText = ""; //$NON-NLS-1$
		String trackTitle;
		String artist;
		String album;
		String year;
		if(null != audioItem) {
			trackTitle = audioItem.title;
			if(null != trackTitle && trackTitle.length() > 0) {
				artist = audioItem.artist;
				album = audioItem.album;
				year = audioItem.year;
				boolean hasArtist = (null != artist && artist.length() > 0);
				boolean hasAlbum = (null != album && album.length() > 0);
				boolean hasYear = (null != year && year.length() > 0);
				if(hasArtist || hasAlbum || hasYear) {
					// Add the extra fields in parentheses.
					String details = trackTitle + " (";
					if(hasArtist) {
						details += artist;
						if(hasAlbum) {
							details += ", " + album;
						}
						if(hasYear) {
							details += ", " + year;
						}
					} else if(hasAlbum) {
						details += album;
						if(hasYear) {
							details += ", " + year;
						}
					} else {
						if(hasYear) {
							details += year;
						}
					}
					trackTitle = details + ")";
				}
				
				if(audioItem.isRemote()) {
					// Add the URI.
					if(trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
				
				shareText = trackTitle;
			} else {
				trackTitle = audioItem.uri;
				if(null != trackTitle && trackTitle.length() > 0) {
					shareText = audioItem.uri;
				}
			}
		}
		
		// A non-empty result goes through the listening_to string; an empty one stays empty.
		if(shareText.length() > 0) {
			shareText = getString(R.string.listening_to, shareText);
		}
		
		return shareText;
	}

	/**
     * Reads the playlist from persistent storage.
     * @param maximumAge
     * Maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maximumAge) {
        // The manager rejects a saved file older than maximumAge. A value of 0 is passed after
        // recreation with an info dialog, and DateUtils.DAY_IN_MILLIS on a fresh launch or
        // restart.
        Intent loadIntent = new Intent("com.dradatec.karamna.Audio73939.PlaylistManager.action.LOAD", null, this,
        		Audio73939_PlaylistManager.class);
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73939_playlist.json");
        loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(loadIntent);
    }
	
	/**
	 * Displays the track information in a dialog box.
	 * @param item
	 * AudioItem object containing the track metadata.
	 * @param trackMetadata
	 * TrackMetadata2 object with stream information, or null.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackMetadata) {
        // Clear the getting-info state.
		infoLoadTask = null;
		// Clears the loading state, then builds and shows the info dialog on the UI thread. Only
		// the shared TrackMetadata2.empty() instance counts as empty, since the check compares
		// references; any other object is formatted as stream status, listener counts and bitrate,
		// with the song title added under the item title.
		pendingInfoItem = null;

		if(null != handler) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String info;
					if(null != trackMetadata && trackMetadata != TrackMetadata2.empty()) {
						String lineEnding = System.getProperty("line.separator");
						if(trackMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineEnding + lineEnding + trackMetadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						info = ""; //$NON-NLS-1$
						int resource = R.string.metadata_status_offline;
						if(0 != trackMetadata.online) {
							resource = R.string.metadata_status_online;
						}
						info += getString(resource);
						info += lineEnding + getString(R.string.metadata_current_listeners,
								Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners));
						info += lineEnding + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners));
						info += lineEnding + getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners));
						info += lineEnding + getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate));
					} else {
						trackInfoTitle = item.title;
						info = ""; //$NON-NLS-1$
					}
					
					trackInfoShoutcast = info;
					trackInfoArtist = ""; //$NON-NLS-1$
					trackInfoAlbum = ""; //$NON-NLS-1$
					trackInfoYear = ""; //$NON-NLS-1$
					trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Show the dialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Send log events.
					String label = "Valid 7.html"; //$NON-NLS-1$
					// hasNewErrorPage is false here only when this URI was just recorded as a
					// failed page, so null metadata logs as invalid.
					if(!hasNewErrorPage(item.uri)) {
						label = "Invalid 7.html"; //$NON-NLS-1$
					}
					Analytics.logEvent("Audio", "Show Track Info", label); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
		}
	}

	/**
	 * Always the PREFS_NAME file, which is private to the app.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

    /**
     * Takes a RingtoneManager type constant, not a menu group number, so the alarm type matches
     * case 4. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int settingCategoryType) {
		String settingName;
		int resourceId;
		switch(settingCategoryType) {
			case 1:
				resourceId = R.string.ringtone;
				break;
			case 2:
				resourceId = R.string.notification_sound;
				break;
			case 4:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + settingCategoryType); //$NON-NLS-1$
		}
		settingName = getString(resourceId);
		return settingName;
	}

	/**
	 * Builds a constant event name, "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$ //$NON-NLS-2$
	}

    /**
	 * Asks the playlist manager to expand the built-in playlist.
	 */
	private void expandPlaylist() {
        // The built playlist carries id, modes and owner only. The manager receives the resource
        // array ids through the intent, fills in the tracks, and with SAVE_AFTER_EXPANDING saves
        // the result to the JSON file. The refresh progress display starts afterwards.
        String filePath;
        Playlist.PlaylistExpander builder;
        Intent expandIntent = new Intent("com.dradatec.karamna.Audio73939.PlaylistManager.action.EXPAND", null,
        		this.getApplicationContext(), Audio73939_PlaylistManager.class);
        builder = new Playlist.PlaylistExpander(this);
        filePath = "Audio73939/playlist_40"; //$NON-NLS-1$
        builder.id = filePath;
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio73939_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73939_track_files);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73939_track_titles);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73939_track_descriptions);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73939_track_types);
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73939_playlist.json");
        expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Animate the menu item to indicate we're working.
        collapseRefreshAction();
    }
    
	/**
	 * The adapter is created on the first call and reused afterwards with the new playlist. The
	 * scroll index is then restored, and waiting auto-play runs once both playlist and service
	 * exist.
	 */
	private void refreshPlaylistView() {
		if(null == recyclerView) {
			// View is not active, so don't bother.
			return;
		}

        if(null == recyclerView.getAdapter()) {
			// Create the adapter for the RecyclerView.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73939);
			recyclerView.setAdapter(adapter);
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(null != adapter) {
                adapter.setPlaylist(playlist);
            }
		}

		restoreScrollPosition();

		if(null != playlist && null != audioService) {
			// If we were waiting for the service and playlist, start now.
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Java binds && before ||, so this reads stopped, or paused on another playlist; a
				// track paused on this list is never restarted.
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With nothing waiting the method returns early and leaves autoPlayPending as it
				// was.
				if(!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * True whenever the service holds this playlist, whatever its playback state.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = (null != audioService
				&& null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
		return isPlaying;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony = (null == telephonyManager || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
		return hasTelephony;
	}

    /**
     * Reads the index from the activity's default preference file, defaulting to the top of the
     * list.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if(null != settings) {
            int index = settings.getInt(PREF_LIST_INDEX, 0);
            if(null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first visible element position in the list.
     */
    private void saveScrollPosition() {
        // -1 means no row is fully visible, so 0 is stored instead. The playlist's playback state
        // and current index are written alongside when a playlist exists.
        if(null != layoutManager) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(-1 == position) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(null != settings) {
                SharedPreferences.Editor editor = settings.edit();
                if(null != editor) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if(null != playlist) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

	/**
	 * Sets the repeat mode and saves it.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Save the current repeat mode.
		if(null != audioService) {
			// The service is updated first, so a running playlist changes behavior at once even if
			// it is not the displayed one.
			audioService.setRepeatMode(repeatMode);
		}
		if(null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		
		// Update the icon.
		updateRepeatIcon(repeatMode);

		// Save the state for next time.
		SharedPreferences settings = getPrefs();
		if(null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if(null != editor) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if(null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * loadShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and service
	 * fallbacks run only when getPrefs returns null. An unknown stored name makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		// Use the saved shuffle mode first.
		ShuffleMode shuffleMode = loadShuffleMode();
		if(null == shuffleMode) {
			if(null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if(null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Missing preference reads as OFF; a stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences settings = getPrefs();
		RepeatMode repeatMode = null;
		if(null != settings) {
			String modeName = settings.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeName);
		}
		return repeatMode;
	}

	/**
	 * Missing preference reads as SEQUENTIAL; an unknown stored name makes valueOf throw.
	 */
	private ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getPrefs();
		ShuffleMode shuffleMode = null;
		if(null != settings) {
			String modeName = settings.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
			shuffleMode = ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}

	/**
	 * Same fallback chain as getShuffleMode: stored value first, then playlist, then service, then
	 * OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = loadRepeatMode();
		if(null == repeatMode) {
			if(null != playlist) {
				repeatMode = playlist.repeatMode;
			} else {
				if(null != audioService) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}

	/**
	 * Background check that brings each track's cache record in line with the files on disk and
	 * the player state, and redraws the list when anything changed. It reads activity fields
	 * through the activity reference.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Audio73939 activity;
		
		@Override
		protected void onCancelled() {
		}

		/* (non-Java-doc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object updatedRaw) {
			// A cancelled task makes no view changes; otherwise the adapter is redrawn only when
			// doInBackground reported an update.
			Boolean updated = (Boolean)updatedRaw;
			if(!isCancelled()) {
				if(updated) {
					if(null != activity.recyclerView) {
						// Update the view if it's active.
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		/**
		 * For each track in the cache, the code checks whether the recorded file still exists
		 * while caching is enabled. A lost file clears the downloaded flag, and a DOWNLOADED state
		 * becomes downloaded or NONE. Queued tracks start downloading when auto-download is on.
		 * PLAYING or STREAMING marks on tracks other than the service's current one turn STOPPED,
		 * and the current track gets PLAYING, STREAMING or PAUSED. The loop checks isCancelled on
		 * each pass.
		 */
		@Override
		protected Object doInBackground(Object... parameters) {
			// Sync the cache states of the playlist's tracks with the cached files and the player.
			boolean updated = false;
			boolean cacheEnabled;
			int fileCount;
			AudioItem audioItem;
			AudioItem currentItem;
			String trackUri;
			boolean currentTrack;

			Playlist playlist = activity.playlist;
			if(null != playlist && null != activity.audioCacheService) {
				cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if(null != activity.audioService) {
					Playlist servicePlaylist = activity.audioService.getPlaylist();
					boolean sameList = activity.playlist.isSamePlaylist(servicePlaylist);
					
					// Set the currently-playing item.
					currentItem = AudioItem.empty();
					// When the service plays a different list, currentItem stays the empty item,
					// so no row matches it and every PLAYING or STREAMING mark is reset.
					if(sameList) {
						currentItem = activity.audioService.getCurrentItem();
					}
					
					fileCount = activity.playlist.size();
					for(int index = 0; index < fileCount && !isCancelled(); ++index) {
						audioItem = activity.playlist.getItem(index);
						if(null != audioItem) {
							trackUri = audioItem.uri;
							currentTrack = audioItem.isSameAs(currentItem);
	
							if(activity.audioCacheService.isInCache(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if(cacheItem.downloaded) {
									// Check for the cached file.
					    			if(!(cacheEnabled && null != activity.audioCacheService
					    					&& null != cacheItem.fileName
					    					&& cacheItem.fileName.length() > 0
					    					&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
										activity.audioCacheService.setDownloaded(trackUri, false);
										updated = true;
									}
								} else if(CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
				    				// Check for the cached file.
					    			if(cacheEnabled && null != activity.audioCacheService
					    					&& null != cacheItem.fileName
					    					&& cacheItem.fileName.length() > 0
					    					&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setDownloaded(trackUri, true);
					    			} else {
										activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
					    			}
									updated = true;
								}
									
								CacheItem.CacheState state = cacheItem.state;
								if(autoDownload && CacheItem.CacheState.QUEUED == state) {
									// Download queued tracks that can be cached.
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri, false);
									}									
								} else if(CacheItem.CacheState.PLAYING == state
										|| CacheItem.CacheState.STREAMING == state) {
									if(!sameList || !currentTrack) {
										activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
	
							if(sameList && currentTrack) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
		    							activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
		    						} else {
		    							activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
		    						}
									updated = true;
								} else if(activity.audioService.isPaused()) {
	    							activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
									updated = true;
	        					}
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run; play states are left
					// untouched.
					fileCount = activity.playlist.size();
					for(int index = 0; index < fileCount && !isCancelled(); ++index) {
						audioItem = activity.playlist.getItem(index);
						if(null != audioItem) {
							trackUri = audioItem.uri;
							if(activity.audioCacheService.isInCache(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if(cacheItem.downloaded) {
									// Check for the cached file.
					    			if(!(cacheEnabled && null != activity.audioCacheService
					    					&& null != cacheItem.fileName
					    					&& cacheItem.fileName.length() > 0
					    					&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
										activity.audioCacheService.setDownloaded(trackUri, false);
										updated = true;
									}
								} else if(CacheItem.CacheState.DOWNLOADED == cacheItem.state) {
				    				// Check for the cached file.
					    			if(cacheEnabled && null != activity.audioCacheService
					    					&& null != cacheItem.fileName
					    					&& cacheItem.fileName.length() > 0
					    					&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setDownloaded(trackUri, true);
					    			} else {
										activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
					    			}
									updated = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(updated);
		}
	}

	/**
	 * Every broadcast is dropped unless the service holds this playlist. A STATE_CHANGED value
	 * that is missing or not a PlaybackState name makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Update the progress view according to the broadcast event.
			String action = intent.getAction();
			if(!isPlayingThisPlaylist()) {
				// Ignore all events for a playlist that isn't playing.
				return;
			}
			
			if("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				PlaybackState playbackState = PlaybackState.valueOf(playerState);
				switch(playbackState) {
					case Preparing:
						if(null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing shows the pause button and resets the position, so the user
						// can pause while the stream opens.
						updatePlayPauseButtons(true);
						startTitleBlink();
						if(null != seekBar) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Blink the current time while paused.
        				if(null != blinkTask) {
        					blinkTask.start();
        				}
						break;
					case Stopped:
						if(null == seekBar) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(null != seekBar) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// On stop, a real title is blanked; the no-track placeholder is left as it
						// is.
						if(null != statusText
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(""); //$NON-NLS-1$
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				if(null != seekBar) {
					int time = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setTimeCurrent(TimeFormatter.format(time));
				}
			} else if("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String currentName = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				if(null == currentName || 0 == currentName.length()) {
					currentName = getString(R.string.no_track);
				} else {
					if(null != audioService) {
						PlaybackState currentState = audioService.getPlaybackState();
						// While stopped, a new now-playing text blanks the title unless the
						// placeholder is shown, the same rule as the Stopped state above.
						if(PlaybackState.Stopped == currentState) {
							if(null != statusText
									&& !statusText.equals(getString(R.string.no_track))) {
								currentName = ""; //$NON-NLS-1$
							}
						}
					}
				}
                setTrackTitle(currentName);
			} else if("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if(null != message) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives broadcasts but ignores them; this class never registers it.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Takes playlists from the manager. LOADED and EXPANDED both adopt the manager's playlist with
	 * the stored modes, sync it with the service and redraw. LOADED also saves it and refreshes
	 * the controls, and EXPANDED ends the refresh progress display. NOT_LOADED starts an
	 * expansion, and an expansion error only ends the progress display.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receive status updates for playlists.
			String action = intent.getAction();
	    	boolean updateService;
	    	Playlist replacePlaylist;
	    	RepeatMode repeatMode;
	    	ShuffleMode shuffleMode;
			if("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Give the service the new playlist only if it has none or has this one.
				updateService = true;
				// Judged against the old playlist before replacement: the service is updated only
				// when it exists and has no playlist or the one being replaced.
				if(null == audioService || null != audioService.getPlaylist()
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
		        replacePlaylist = Audio73939_PlaylistManager.getCurrentPlaylist();
                if(null != replacePlaylist) {
                    playlist = replacePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
    		        doSynchronizePlaylist(playlist);
	                refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save the newer playlist.
                    savePlaylist();
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();

					if(null != audioService && isPlayingThisPlaylist() && PlaybackState.Paused == audioService.getPlaybackState()) {
						if(null != blinkTask) {
							blinkTask.start();
						}
					}
                }
			} else if("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist; expand the built-in one.
				expandPlaylist();
			} else if("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				updateService = true;
				if(null == audioService || null != audioService.getPlaylist()
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
		        replacePlaylist = Audio73939_PlaylistManager.getCurrentPlaylist();
                if(null != replacePlaylist) {
                    playlist = replacePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
    		        doSynchronizePlaylist(playlist);
	                refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
					if(updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
                }
				expandRefreshAction();
			} else if("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.dradatec.karamna.Audio73939.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if(null != status) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							expandRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	    	if("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio73939.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

    /**
     * Makes the new playlist the service's. If the service plays a different list, the method
     * returns without handing anything over. If it plays an earlier copy of this list, the current
     * track is found in the new copy, first at the same index, then by item fields, then by URI.
     * For example, "x.mp3" at index 3 in the old copy and at 5 in the new one sets index 5. The
     * service's playback state is then copied over.
     */
    private void doSynchronizePlaylist(Playlist synchronizePlaylist) {
        if(null != audioService && null != synchronizePlaylist) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(null != currentPlaylist) {
                Playlist.clearCache();
                // Both callers pass the playlist field itself, so this compares the service's list
                // with the new one.
                if(!currentPlaylist.isEqualTo((Object)playlist)) {
                    // The service plays another playlist; only continue if it is the new one.
                    if(!currentPlaylist.isSamePlaylist(synchronizePlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if(-1 == currentTrack
                            || !synchronizePlaylist.isValidIndex(currentTrack) || !AudioItem.isSameTrack(synchronizePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem updateItem = audioService.getCurrentItem();
                        if(null != updateItem) {
                            currentTrack = synchronizePlaylist.indexOf(updateItem);
                            if(-1 == currentTrack) {
                                // If the field values didn't match, check the track URI.
                                currentTrack = synchronizePlaylist.indexOf(updateItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if(synchronizePlaylist.isValidIndex(currentTrack)) {
                        synchronizePlaylist.setCurrentIndex(currentTrack);
                    }
                }
                synchronizePlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(synchronizePlaylist);
            audioService.startPosition = 0;
        }
    }
}
