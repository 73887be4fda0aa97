/*
 * Shows one fixed audio playlist in a list under a play, pause and seek bar, and drives a bound
 * playback service (AudioService) and a bound cache service (AudioCacheService) through intents
 * and direct calls. The playlist is either built at once from resource arrays or loaded, saved and
 * expanded by the playlist-manager service. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver and are then copied into the playback service by syncServicePlaylist.
 * Playback changes arrive through AudioServiceReceiver broadcasts and a one-second progress
 * runnable, and they only touch the UI while the service is playing this activity's playlist.
 * Services are bound and receivers registered in onStart and released in onStop. Shuffle and
 * repeat modes are kept in shared preferences and read back each time they are needed.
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
 * The activity is its own list adapter listener for clicks and context menus, so
 * refreshPlaylistView passes this for all three listener arguments when it builds the
 * PlaylistAdapter. The button clicks of the control bar are also routed to this class through
 * onClick.
 */
public class Audio73932 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener,
               ActivityCallbacks.PlaybackErrorListener {
// ------------------------------ CONSTANTS ------------------------------

	private static final int REQ_CODE_WRITE_SETTINGS = 50;

	/**
	 * Static, so one policy object is shared by every instance of this activity; isAdAllowed asks
	 * it with the key "none".
	 */
	private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

	// ------------------------------ FIELDS ------------------------------
	private String statusText;
	/**
	 * Set by cacheConnection once the bind completes and cleared in onStop. While it is null, the
	 * context-menu cache actions fall back to starting AudioCacheService with DOWNLOAD or DELETE
	 * intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Taken from the binder in playerConnection. onStop unbinds but keeps this reference; it is
	 * cleared only in onDestroy, so most callers still test it for null first.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only when the field is null, and onStop unregisters it and sets it back to
	 * null, so a receiver is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate. All three receivers go through this in-process broadcast manager, so they
	 * only hear broadcasts sent through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;


	/**
	 * Holds the boolean returned by bindService in onStart, and the cache connection also sets it.
	 * onStop uses it to decide whether to unbind.
	 */
	private boolean cacheBound;
	/**
	 * If set, onStop cancels this task and clears the field.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * These control-bar views are looked up lazily with findViewById and then cached. onStop and
	 * playTrack reset trackTitleView, and onStop resets seekBar, so the next use looks them up
	 * again in the current layout.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Inflated fresh each time onCreateDialog builds the track-info dialog, and filled by
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * The track-info fields hold the contents of the info dialog between the fetch and the
	 * display. onSaveInstanceState saves them and onCreate restores them, so the dialog can be
	 * redrawn after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is non-null while a fetch is pending and is saved
	 * as a parcelable. onCreate reads it back and, when it is set, passes a max age of 0 to
	 * loadPlaylist.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The uri of the last live stream whose info-page fetch returned no metadata. isNewBadHtml
	 * compares against it so that stream is not fetched again, and it survives recreation through
	 * the saved instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Both are created in onCreate. Code that calls recyclerView.getAdapter() relies on onCreate
	 * having run. layoutManager also drives saveListPosition and restoreListPosition.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set by onCreateOptionsMenu only when needRefreshAction is true, otherwise null.
	 * start/stopRefreshAnimation expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set only when applyThemeColor receives a background other than -1.
	 */
	private int controlsBackgroundColor;

	/**
	 * The activity's own playlist. It can be replaced by the service's instance when the service
	 * connects, or by the manager's current playlist when a load or expand broadcast arrives.
	 */
	private Playlist playlist;
	private PlaylistLoader pendingTask;

	/**
	 * Passed to ResourceHelper.getTitle to build the share text when no track text is available.
	 */
	int stationIndex = -1;
	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track a ringtone
	 * request is for while a permission dialog or the settings screen is open. -1 means nothing is
	 * pending, and each outcome resets both fields to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Default icon colours. applyThemeColors replaces them from the theme or from the colour it is
	 * given.
	 */
	private int primaryIconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;
	/**
	 * bindRequested is set before bindService returns, so onStart does not bind a second time
	 * while the connection is still pending. onStop unbinds when either flag is set and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean showShareAction = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * onCreate sets this to false. While it is true, the next service connection or playlist
	 * refresh starts track 0.
	 */
	private boolean playlistNeedsPlay;
	/**
	 * Whether the track arrays need expanding by the playlist-manager service rather than building
	 * directly. It is saved in the instance state and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True when a refresh animation was asked for before the menu item existed.
	 * onCreateOptionsMenu then starts it and startRefreshAnimation clears the flag.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Flipped on every tick of titleBlinker to alternate the visibility of the current-time view.
	 */
	private boolean titleBlinkVisible = false;
	boolean showingTrackInfo;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it from task
	 * callbacks run on that same UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It is used
	 * once, by whichever of playerConnection or refreshPlaylistView gets there first, and then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;

// ------------------------ INTERFACE METHODS ------------------------

    @Override
    protected final boolean isDrawerEnabled() { return false; }
    @Override
    protected final String getActivityTitle() { return getString(R.string.Audio73932_activity_title); }
    @Override
    protected final String getAnalyticsCategory() { return "Audio"; }
    @Override
    public final void onTrackClicked(int i) {
        if (i < 0) return;
        playTrack(i);
        eventName();
        getString(R.string.Audio73932_activity_title);
        Analytics.logEvent(getAnalyticsCategory(), "Play", "Audio73932");
    }
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that hasPhoneService reports as
            // phones.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    protected final boolean isAdAllowed() { return adHelper.isAllowed(this, "none"); }
    @Override
    protected final void initContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected final void applyThemeColor(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(controlsBackgroundColor);
        }
        applyThemeColors(foregroundColor);
    }
    @Override
    public final void loadContentAd() {
        // Shows the banner in the content ad slot after the base class has loaded the content ad.
        super.loadContentAd();
		AdManager.showBanner(this,(LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

	@Override
	public String[] getActivityClasses() { return getResources().getStringArray(R.array.activity_000_classes); }

	/**
	 * True only when the primary external storage state is MEDIA_MOUNTED, which setAsSound
	 * requires before it copies a sound.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * When the options menu has not been built yet, refreshMenuItem is null. The request is then
	 * kept in progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean refreshPending = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		progressWhenReady = refreshPending;
	}

	/**
	 * Also clears any pending request, so a menu built later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Brings the control bar in line with the service. With no service, or when the service is on
	 * a different playlist, everything resets to the "no track" state and the list redraws.
	 * Otherwise the seek bar's range is the track duration, and a position or duration of -1 shows
	 * the placeholder text. While playing, progressUpdater is scheduled for one second later.
	 */
	private void refreshPlayerUi() {
		// Placeholder shown in both time fields whenever no position or duration is known.
		final String RETRIEVING_STREAM_TITLE = "0:00";

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText(RETRIEVING_STREAM_TITLE);
				setTotalTimeText(RETRIEVING_STREAM_TITLE);
				String noTrackText = getString(R.string.no_track);
				setTrackTitle(noTrackText);
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// If the UI has not yet been updated, update the text fields to match the current state.
				String noTrackText = getString(R.string.no_track);
				// The title is overwritten only when it is unset or still reads "no track", so
				// text already set by a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
				if (trackTitleView == null || statusText == null ||
					statusText.equals(noTrackText)) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				String positionText;
				if (position != -1) {
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				}
				else {
					positionText = RETRIEVING_STREAM_TITLE;
					seekBar.setProgress(0);
				}
				setCurrentTimeText(positionText);
				String durationText;
				if (duration != -1) durationText = TimeFormatter.format(duration);
				else durationText = RETRIEVING_STREAM_TITLE;
				setTotalTimeText(durationText);
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. Programmatic setProgress calls from updates arrive with
					// fromUser false and are ignored here. When the service is on another
					// playlist, only the time label follows the drag.
					if (fromUser) {
						if (audioService == null) return;

						if (isCurrentPlaylistPlaying()) audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { }
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The same file name is used by loadPlaylist, startPlaylistExpand and the reload intent
		// built in onContextItemSelected, so all four read and write one stored playlist.
		String filename = "Audio73932_playlist.json";
		Intent params = new Intent("com.dradatec.karamna.Audio73932.PlaylistManager.action.SAVE", null,
								   this, Audio73932_PlaylistManager.class);
		params.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// is started, and the intent carries only the action and the file name.
		Audio73932_PlaylistManager.setCurrentPlaylist(playlist);
		startService(params);
	}

	private void stopTitleBlink() {
		// Stopping the blinker can leave the time view hidden mid-blink, so it is forced visible
		// again.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the share text for one item. A non-empty title gets its non-empty details in
	 * parentheses, for example title "T", artist "A", year "Y" gives "T (A, Y)", and album "B"
	 * alone gives "T (B)". If showsUri() is true the uri follows after a space. An item without a
	 * title falls back to its uri, and a null item gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackDesc = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String title = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasArtist || hasAlbum || hasYear) {
				String details = title + " (";
				if (hasArtist) {
					details += artist;
					if (hasAlbum) details += ", " + album;
					if (hasYear) details += ", " + year;
				}
				else if (hasAlbum) {
					details += album;
					if (hasYear) details += ", " + year;
				}
				else {
					if (hasYear) details += year;
				}
				title = details + ")";
			}
			if (audioItem.isUrlVisible()) {
				if (title.length() > 0) title += " ";
				title += audioItem.uri;
			}
			trackDesc = title;
		}
		else if (audioItem != null) {
			String uri = audioItem.uri;
			if (uri != null && uri.length() > 0) trackDesc = audioItem.uri;
		}
		// An empty argument is returned unwrapped, so the callers' fallback applies.
		return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
	}

	/**
	 * maxAge is sent in milliseconds. onCreate passes 0 when a track-info dialog is showing or
	 * pending and 24 * 60 * 60 * 1000 = 86,400,000 otherwise; onRestart always passes 86,400,000.
	 */
	private void loadPlaylist(long maxAge) {
		String filename = "Audio73932_playlist.json";
		Intent params = new Intent("com.dradatec.karamna.Audio73932.PlaylistManager.action.LOAD", null,
								   this, Audio73932_PlaylistManager.class);
		params.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		params.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(params);
	}

	private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
		// The task fields are cleared at once. The dialog work is posted to the UI-thread handler,
		// because this runs from a task listener.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DLG_GETTING_TRACK_INFO);
				String shoutcast = "";
				// The metadata is compared by identity with the shared empty instance. With no
				// metadata only the item title is shown and the stream section stays empty.
				if (metadata == null || metadata == TrackMetadata2.empty()) {
					trackInfoTitle = audioItem.title;
				}
				else {
					// The song title goes two line breaks below the item title, for example
					// "Station", a blank line, then "Song".
					String delim = System.getProperty("line.separator");
					if (metadata.getSongTitle().length() > 0) {
						trackInfoTitle = audioItem.title + delim + delim + metadata.getSongTitle();
					}
					else {
						trackInfoTitle = audioItem.title;
					}
					// Any non-zero online value selects the online status text.
					String status = getString((metadata.online != 0) ? R.string.metadata_status_online :
																	   R.string.metadata_status_offline);
					shoutcast = status + delim +
						// @formatter:off
					   getString(R.string.metadata_current_listeners, metadata.currentListeners,
																	  metadata.uniqueListeners) + delim +
					   getString(R.string.metadata_peak_listeners, metadata.peakListeners) + delim +
					   getString(R.string.metadata_max_listeners, metadata.maxListeners) + delim +
					   getString(R.string.metadata_bitrate, metadata.bitrate);
						// @formatter:on
				}
				trackInfoShoutcast = shoutcast;
				// Live streams carry no tag data, so artist, album and year are blanked and
				// onPrepareDialog hides those sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DLG_SHOW_TRACK_INFO);
				String eventLabel;
				// The HTML listener stores the uri in lastBadHtml before calling here when the
				// fetch returned null. A failed fetch therefore logs "Invalid 7.html", and any
				// other result logs "Valid 7.html".
				if (isNewBadHtml(audioItem.uri)) eventLabel = "Valid 7.html";
				else eventLabel = "Invalid 7.html";
				Analytics.logEvent(getAnalyticsCategory(), "Show Track Info", eventLabel);
			}
		});
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only recolours the current image with the primary colour. The other modes set
		// the shuffle drawable and use the dimmer secondary colour.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) return;
		switch (shuffleMode) {
			case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().
					getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// The mode goes both to the activity's playlist and to the service's playlist. The
		// service's list is shuffled again only when isEqualTo says it differs from the activity's
		// list, which was just shuffled.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist playlistCopy = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlistCopy != null) {
			playlistCopy.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ||
				!playlistCopy.isEqualTo(playlist))) {
				playlistCopy.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE" as the enum name and read back by
				// readStoredShuffleMode with valueOf. commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		// ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF both show the plain repeat icon,
		// coloured primary when on and secondary when off.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeAttrColor(this,
						R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
					return;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service, the activity's playlist, the indicator and the "REPEAT_MODE" preference are
		// all updated, so a later getRepeatMode returns the new mode.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.setMessage(message)
								   .setPositiveButton(android.R.string.ok, listener).
										setNegativeButton(android.R.string.cancel, listener).
										setOnCancelListener(cancelListener).create();
		alert.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// You can only pause playback if
		// (a) The service is currently playing (i.e., processing data)
		// (b) The currently playing audio item is part of the current playlist
		boolean pauseVisible = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (pauseVisible) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (pauseVisible) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isNewBadHtml(final String uri) {
		// A null uri is never "new", so null uris are never fetched.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void checkRingtonePermission(int type, int index) {
		// The pending fields are set before any dialog appears, because the rationale dialog, the
		// permission result and onActivityResult all finish the request from them.
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission not granted. Explain why it is needed.
			String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			// The permission request code is the sound type itself. For example type 2 for track 5
			// requests code 2, and onRequestPermissionsResult then calls setAsSound(5,
			// TYPE_NOTIFICATION).
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
								ActivityCompat.requestPermissions(Audio73932.this, perms,
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// No rationale needed, just request the permission.
				String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, perms, type);
			}
		}
		else {
			// The request type is the context menu group of the chosen sound
			switch (type) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings permission, so the method returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no TelephonyManager is treated as having phone service. Only
		// PHONE_TYPE_NONE counts as no phone.
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void checkWriteSettingsPermission(int type, int index) {
		// Opens the system write-settings screen for this package. The answer comes back in
		// onActivityResult with REQ_CODE_WRITE_SETTINGS, which goes on to the storage permission
		// step with the pending values.
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dradatec.karamna"));
							startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void setTotalTimeText(String totalTimeText) {
		// Looks the view up lazily and caches it, and does nothing when the layout has no such
		// view.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(totalTimeText);
	}

	private void applyThemeColors(int themedIconColor) {
		// With -1 the primary colour comes from the toolbar theme's primary text colour. If the
		// theme sets no toolbar theme, the previous primary colour is kept.
		if (themedIconColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryIconColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryIconColor = themedIconColor;
		}
		// The secondary colour starts as the primary and is replaced by the toolbar theme's
		// secondary text colour when that theme exists.
		secondaryIconColor = primaryIconColor;
		int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryIconColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.createThemedContext(this, toolbarTheme), primaryIconColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

		TextView panel = (TextView) findViewById(R.id.track_title);
		if (panel != null) panel.setTextColor(primaryIconColor);

		panel = (TextView) findViewById(R.id.time_current);
		if (panel != null) panel.setTextColor(primaryIconColor);

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.next);
		if (view != null) view.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) view.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);

		panel = (TextView) findViewById(R.id.time_total);
		if (panel != null) panel.setTextColor(primaryIconColor);
	}

	private void setAsSound(int trackIndex, int type) {
		// The checks run in order: storage mounted, playlist present, valid index, not a live
		// stream, and for ringtones a phone. Each failure shows a toast and stops. On success
		// SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
		// it reports back to SetRingtoneReceiver.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ?
			playlist.getItem(trackIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
		String folder = playlist.folder;
		intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", folder);
		intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) currentTimeView.setText(currentTimeText);
	}

	private void playTrack(int trackIndex) {
		// The current index is set on the playlist even if playback does not start. The item is
		// looked up through the adapter, so an index the adapter cannot resolve ends here without
		// playing.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) :
			null;
		if (audioItem == null) return;

		if (audioService == null) return;
		audioService.setPlaylist(playlist);
		// The service gets this playlist and starts from the beginning with its own auto-play
		// turned off. The track index travels in the play intent.
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
			audioService.getClass());
		intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		trackTitleView = null;  // ensure it gets the text field from the UI
		// If not bound, bindService is called with the same play intent, and playerConnection
		// refreshes the UI once the bind completes. When already bound the UI is refreshed at
		// once.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlayerUi();
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the view is missing. It is saved with the instance
		// state and compared against "no track" elsewhere.
		statusText = trackTitle;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private String getSoundTypeName(int type) {
		// Only the three RingtoneManager types used by setAsSound are valid. Any other value
		// throws IllegalArgumentException.
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resourceId);
	}

	private static String eventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void startPlaylistExpand() {
		// Starts an EXPAND request. The manager is given a playlist from a bare builder with the
		// stored modes, plus the resource ids of the track arrays, and is asked to save after
		// expanding. The result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast, which
		// stops the refresh animation started below.
		Intent params = new Intent("com.dradatec.karamna.Audio73932.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Audio73932_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio73932/playlist_36";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio73932_PlaylistManager.setCurrentPlaylist(builder.build());
		params.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio73932_track_files);
		params.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio73932_track_titles);
		params.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio73932_track_descriptions);
		params.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio73932_track_types);
		String filename = "Audio73932_playlist.json";
		params.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", filename);
		params.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(params);
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		// The adapter is created only once, with this activity as all three listeners. Later
		// refreshes only swap in the new playlist, and each refresh scrolls back to the saved list
		// position.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio73932));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();

		if (playlist == null || audioService == null) return;

		// autoPlayTrack (-1 means none) is consumed on the first refresh after the service is
		// known, even if nothing is played. Playback starts only while the service is preparing
		// (or stopped, for a track index), or is paused on a different playlist, so a track the
		// user is already playing is not restarted.
		if (autoPlayTrack >= 0) {
			boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing() || audioService.isStopped() ||
				(audioService.isPaused() && !playingCurrentPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else {
			// Without an auto-play track, playlistNeedsPlay starts track 0 only while the service
			// is preparing or is paused on another playlist.
			if (!playlistNeedsPlay) return;
			boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isPreparing() ||
				(audioService.isPaused() && !playingCurrentPlaylist)) playTrack(0);
		}
		playlistNeedsPlay = false;
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named preferences file. The list position uses
		// getPreferences, which is private to this activity.
		return getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// readStoredShuffleMode supplies SEQUENTIAL as the default whenever preferences exist, so
		// the playlist, service and constant fallbacks only apply when getPrefs returns null.
		Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// As with shuffle, the stored value wins and its default is OFF, so the fallbacks only
		// apply when preferences are unavailable.
		Playlist.RepeatMode repeatMode = readStoredRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.repeatMode;
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.RepeatMode readStoredRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// constant name.
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readStoredShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException for any stored string that is not a
			// ShuffleMode constant name.
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// Scrolls to the "listIndex" saved by saveListPosition, or to 0 when none was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null && layoutManager != null) {
			int position = prefs.getInt("listIndex", 0);
			layoutManager.scrollToPosition(position);
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) return;
		// Records the first fully visible row. When none is fully visible the result is
		// NO_POSITION and 0 is stored instead. The playback state and current track are written
		// alongside it.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) position = 0;

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState",
						playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isCurrentPlaylistPlaying() {
		// True whenever the service holds this activity's playlist, whatever its play state. Seek,
		// prev/next and the service broadcasts all depend on this test.
		if (audioService == null) return false;
		return (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean cachedFileExists(String fileName) {
		// False when the cache service is not bound or the name is null or empty. Otherwise the
		// path is resolved by the service and checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Carries the service's current track and state over to the new playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds a list that is not equal to the activity's old one but is
		// the same playlist, the current index is mapped into the new list. The item is matched
		// first and then its uri. For example, if the service is playing item X at index 3 and the
		// new list has X at 5, the index becomes 5.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.clearCache();
				if (!serviceList.isEqualTo(playlist)) {
					// A service playing some other playlist keeps it: the method returns before
					// setPlaylist.
					if (!serviceList.isSamePlaylist(newPlaylist)) return;
					// Playing the new tracks - so update the current index
					int currentTrack = serviceList.getCurrentIndex();
					if (currentTrack == -1 ||
						!AudioItem.isSameTrack(newPlaylist.getItem(currentTrack),
						audioService.getCurrentItem())) {
						// Find the matching track in the new list
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrack = newPlaylist.indexOf(audioItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes the service's playback state, and then replaces the service's
				// list with the position reset to 0.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

// ------------------------ CANONICAL METHODS ------------------------

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings round trip is handled here. If the permission is now granted,
		// the pending request moves on to the storage-permission step; otherwise it is dropped.
		if (requestCode == REQ_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					checkRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
// --------------------- Interface View.OnClickListener ---------------------

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the clicked view.
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) return;
			// Play hands the activity's playlist to the service and asks it to start at the
			// playlist's current index, or at 0 with no playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			startService(intent);
			String eventName = eventName();
			String stationName = getString(R.string.Audio73932_activity_title);
			Analytics.logEvent(getAnalyticsCategory(), "Play", "Audio73932");
		}
		else if (id == R.id.pause) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getPauseAction(), null,
				this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.stop) {
			if (audioService == null) return;
			Intent intent = new Intent(audioService.getStopAction(), null,
				this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.prev) {
			// When the service is on this playlist, previous and next go to the service. Otherwise
			// only the local current index moves and the list redraws to show it.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(intent);
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Shuffle toggles between the two modes. Repeat cycles OFF, then ONE_TRACK, then
			// ALL_TRACKS, then back to OFF, showing a toast at each step.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
// ------------------------------ METHODS ------------------------------

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position and the group id is the action, as set up by the
		// context menu builders. An id of -1 is passed to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneMenuEnabled) {
					// Write-settings access is checked first. Only after it is granted does the
					// storage-permission step run.
					if (canWriteSettings()) checkRingtonePermission(1, trackIndex);
					else checkWriteSettingsPermission(1, trackIndex);
				}
				break;
			case 2: // notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) checkRingtonePermission(2, trackIndex);
					else checkWriteSettingsPermission(2, trackIndex);
				}
				break;
			case 3: // alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) checkRingtonePermission(3, trackIndex);
					else checkWriteSettingsPermission(3, trackIndex);
				}
				break;
			case 4: // share
				if (shareMenuEnabled) {
					// @formatter:off
					Intent nextIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							// If the item has neither a title nor a uri, the share text falls back
							// to the station title from stationIndex.
							if (text.length() == 0) {
								String stationName = ResourceHelper.getTitle(this,
									stationIndex);
								text = getString(R.string.listening_to, stationName);
							}
							nextIntent = new Intent(Intent.ACTION_SEND);
							nextIntent.setType("text/plain");
							nextIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
					if (nextIntent != null) startActivity(nextIntent);
					// @formatter:on
				}
				break;
			case 6: // show track info
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// Showing the progress dialog runs onPrepareDialog, which starts the
						// actual fetch for trackInfoItem.
						showDialog(DLG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Only remote, non-live items can be downloaded. The PLAY intent for AudioService is
			// wrapped in a PendingIntent and handed to the cache service, which fires it after the
			// download; a second PendingIntent reloads the saved playlist.
			case 11: // download and play
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
						break;
					}
					PendingIntent autoplayIntent;
					// Each PendingIntent gets a fresh request code. Intents that differ only in
					// extras would otherwise match an existing PendingIntent, and with flags 0 the
					// old extras would be kept.
					int requestCode = RequestCodes.next();

					String id = this.playlist.id;
					String title = audioItem.title;

					Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
						this, AudioService.class);
					intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", id);
					intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
						Audio73932_PlaylistManager.getPrefix());

					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
					}
					Intent reloadIntent = Audio73932_PlaylistManager.buildLoadIntent(this,
						"Audio73932_playlist.json");
					PendingIntent pendingIntent = PendingIntent.getService(this,
						RequestCodes.next(), reloadIntent, 0);
					intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

					autoplayIntent = PendingIntent.getService(this, requestCode,
						intent, 0);
					if (autoplayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true,
								autoplayIntent);
						}
						else {
							intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						eventName();
						getString(R.string.Audio73932_activity_title);
						Analytics.logEvent(getAnalyticsCategory(), "Play", "Audio73932");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12: // cache file
				// Downloads the file into the cache without auto-play, again only for remote,
				// non-live items.
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) {
						break;
					}
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri, false);
					}
					else {
						Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			case 13: // cancel caching file
				if (this.playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;
			case 14: case 15: // play track
				playTrack(trackIndex);
				eventName();
				getString(R.string.Audio73932_activity_title);
				Analytics.logEvent(getAnalyticsCategory(), "Play", "Audio73932");
				break;
			case 16: // pause
				// Pause and stop act only when the service is on this playlist and the chosen row
				// is its current track. Any other row is silently ignored.
				if (audioService == null || this.playlist == null) break;
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (!samePlaylist || !this.playlist.isCurrentIndex(trackIndex)) break;
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(intent);
				break;
			case 17: // stop
				if (audioService == null || this.playlist == null) break;
				samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (!samePlaylist || !this.playlist.isCurrentIndex(trackIndex)) break;
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent =  new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(intent);
				break;
			case 18: // reset progress
				// For the current track the service seeks to 0. Either way the cache service's
				// stored progress for the uri is set to 0 when it is bound, and the list redraws.
				if (audioService == null || this.playlist == null) return true;
				boolean refreshAdapter = false;
				samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
					this.playlist.isCurrentIndex(trackIndex);
				if (samePlaylist) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
					}
					refreshAdapter = true;
				}
				else if (audioCacheService != null) {
					audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
					refreshAdapter = true;
				}
				if (refreshAdapter) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				break;
			case 19: // delete file
				// Deletes directly through the bound cache service, or sends a DELETE intent to it
				// when it is not bound.
				if (this.playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) audioCacheService.deleteFile(audioItem.uri);
					}
					else {
						AudioItem audioItem = this.playlist.getItem(trackIndex);
						if (audioItem != null) {
							Intent deleteIntent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The control-bar stub must be inflated before the buttons are looked up, since they live
		// in that layout.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio73932_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) musicControls.setVisibility(View.GONE);
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean needTrackInfo = false;

		// Restores the track-info and refresh state. A restored trackInfoItem sets needTrackInfo,
		// which later forces a max age of 0 on loadPlaylist.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) needTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not replay it.
		if (savedInstanceState == null && launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		playlistNeedsPlay = false;
		// If the manager is not already loading, an expandable playlist is loaded from the saved
		// file, while a fixed one is built from the resource arrays and shown at once. If a load
		// is in progress, its broadcast will deliver the playlist instead.
		if (!Audio73932_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio73932_track_types, R.array.Audio73932_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0L;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				if (!showingTrackInfo && !needTrackInfo) maxAge = 24 * 60L * 60L * 1000L;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio73932/playlist_36";
				Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Audio73932_track_files,
					R.array.Audio73932_track_titles,
					R.array.Audio73932_track_descriptions,
					R.array.Audio73932_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio73932_track_types, R.array.Audio73932_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio73932_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();
		// 0xFFFFFFFF is the int -1, so this call takes the toolbar-theme branch of
		// applyThemeColors.
		applyThemeColors(0xFFFFFFFF);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DLG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alert = builder.setTitle(R.string.track_info_dialog_title)
					.
						setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				dialog = alert;
				break;
			case DLG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog stops a running fetch and clears the pending
					// item, so it is not fetched again after recreation.
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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
			if (progressWhenReady) startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
				handled = true;
				// The list position is saved before expanding, so the refresh that follows scrolls
				// back to it.
				saveListPosition();
				startPlaylistExpand();
				eventName();
				getString(R.string.Audio73932_activity_title);
				Analytics.logEvent(getAnalyticsCategory(), "Refresh", "Audio73932");
				Analytics.logEvent(getAnalyticsCategory(), "Refresh", null);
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
				// Repeat choices take effect only when a playlist exists. Otherwise the item is
				// left to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
				handled = true;
				Intent intent;
				String text = "";
				// Share text comes from the service's now-playing text plus a visible uri, or from
				// the playlist's current item. It falls back to the station title when both are
				// empty.
				if (audioService != null && audioService.hasTrack()) {
					String streamTitle = audioService.getNowPlayingText();
					boolean hasStreamTitle = (streamTitle != null &&
						streamTitle.length() > 0 &&
						!streamTitle.equals(getString(R.string.no_track)));
					if (hasStreamTitle) {
						streamTitle = getString(R.string.listening_to, streamTitle);
						text = streamTitle;
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlVisible()) {
						if (text.length() > 0) text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					String stationName = ResourceHelper.getTitle(this, stationIndex);
					text = getString(R.string.listening_to, stationName);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
// -------------------------- OTHER METHODS --------------------------

	@Override
	public void onPause() {
		// Saves the list position whenever the activity leaves the foreground, and clears
		// configChanging.
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DLG_SHOW_TRACK_INFO:
				if (!showingTrackInfo || trackInfoView == null) break;

				// Set the title, if any
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.
							findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll position is restored in a post, after the dialog has laid
							// out its content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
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
				break;
			case DLG_GETTING_TRACK_INFO:
				final AudioItem audioItem = trackInfoItem;
				// With no item to fetch, the dialog is removed and a toast shown in a post, and an
				// error event is logged.
				if (audioItem == null) {
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DLG_GETTING_TRACK_INFO);
							Toast.makeText(Audio73932.this, R.string.could_not_get_track_info,
								Toast.LENGTH_LONG).show();
						}
					});
					String eventLabel = "Error (AudioItem null)";
					Analytics.logEvent(getAnalyticsCategory(), "Show Track Info", eventLabel);
					break;
				}
				if (audioItem.type.isLiveStream()) {
					if (isNewBadHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						HtmlFetchTask.Listener htmlListener = new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 metadata) {
								// A page that could not be had (null) records this stream, so it
								// is not fetched again.
								if (metadata == null) lastBadHtml = audioItem.uri;
								showTrackInfo(audioItem, metadata);
							}
						};
						HtmlFetchTask htmlTask = new HtmlFetchTask(htmlListener);
						trackInfoTask = htmlTask;
						htmlTask.execute(audioItem.uri);
						break;
					}
					// A stream whose page already failed is shown at once with empty metadata
					// instead of being fetched again.
					showTrackInfo(audioItem, TrackMetadata2.empty());
					break;
				}
				trackInfoItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(String title, String album, String artist,
												 String year) {
						// The listener replaces the progress dialog with the info dialog. A
						// missing tag title falls back to the item title.
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DLG_GETTING_TRACK_INFO);
						trackInfoTitle = (title != null && title.length() > 0) ? title :
							audioItem.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DLG_SHOW_TRACK_INFO);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String filename = audioItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						// Assets are opened under the playlist folder when one is set, for example
						// folder "music" and uri "a.mp3" give "music/a.mp3".
						if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
						AssetFileDescriptor afd = getAssets().openFd(filename);
						assetTask.execute(afd);
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DLG_GETTING_TRACK_INFO);
									Toast.makeText(Audio73932.this, R.string.could_not_get_track_info,
										Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
				else {
					RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
					trackInfoTask = remoteTask;
					remoteTask.execute(audioItem.uri);
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
								 R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(menuItemId);
				if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch (repeatMode) {
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(menuItemId);
				if (item != null) item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		// Request codes 1 to 3 are the sound types from checkRingtonePermission. The sound is set
		// only when the first result is a grant, and the pending fields are cleared whatever the
		// outcome.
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
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For an expandable playlist, the manager's saved status decides the next step: EXPANDED
		// expands again, SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus state = Audio73932_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) startPlaylistExpand();
			else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60L * 60L * 1000L);
			}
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The dialog's scroll offset is read from the live view, and only while the info dialog is
		// showing.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
	public void onStart() {
		// Binds the cache and playback services and registers the three receivers. It ends with
		// refreshPlayerUi, which with no service yet shows the "no track" state until
		// playerConnection refreshes it.
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (!serviceBound && !bindRequested) {
			bindRequested = true;  // prevents reconnecting
			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null,
				                          this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		refreshPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The service connection starts the blink again after the next bind if playback is paused.
		stopTitleBlink();

		// An expandable playlist is saved on stop unless a save is already running.
		if (playlistExpandable && !Audio73932_PlaylistManager.isSaving(this)) savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The playback connection is unbound even if the bind is still pending. audioService is
		// kept, so code running after onStop still sees the old reference.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are dropped so the next lookup gets them from the current layout.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}
// -------------------------- INNER CLASSES --------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs on a background thread and reconciles each playlist item's cache entry with the files
	 * on disk and with the service's playback state. It returns true when the list needs
	 * redrawing. The activity field must be set before execute, because it is used without a
	 * check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

		Audio73932 activity;
		@Override
		protected void onCancelled() { }

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean needRefresh = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Fix the cache information
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(
						activity.audioService.getPlaylist());
					// When the service is on another playlist, the current item is the empty item,
					// so the current-item checks below do not apply.
					AudioItem currentItem = (playlistPlaying) ? activity.audioService.getCurrentItem() :
																AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;

						String key = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);

						if (activity.audioCacheService.isInCache(key)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							// A pinned entry whose file is missing, or when caching is off, is
							// reset to not downloaded.
							if (cacheItem.pinned) {
								boolean fileFound = cacheEnabled &&
									activity.cachedFileExists(cacheItem.fileName);
								if (!fileFound) {
									// A "keep" item should be fully downloaded. If not, reset it.
									activity.audioCacheService.setDownloaded(key, false);
									needRefresh = true;
								}
							}
							else {
								// If item is downloaded, see if the file is still present. If not,
								// the item will be marked as not cached.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheState == CacheItem.CacheState.DOWNLOADED) {
									boolean fileFound = cacheEnabled &&
										activity.cachedFileExists(cacheItem.fileName);
									if (fileFound) {
										activity.audioCacheService.setDownloaded(key, true);
									}
									else {
										activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
									needRefresh = true;
								}
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued remote non-live items are downloaded.
							// Otherwise a PLAYING or STREAMING entry that is no longer the
							// service's current item is set to STOPPED.
							if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri, false);
								}
							}
							else {
								if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistPlaying || !isCurrentItem) {
										activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}
						}
						// The service's current item is marked STREAMING or PLAYING while playing,
						// or PAUSED while paused.
						if (playlistPlaying && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
								}
								needRefresh = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
								needRefresh = true;
							}
						}
					}
				}
				else {
					// Without a playback service, only the file checks run and no playback states
					// change.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) break;
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (activity.audioCacheService.isInCache(key)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.pinned) {
									boolean fileFound = cacheEnabled &&
										activity.cachedFileExists(cacheItem.fileName);
									if (fileFound) continue;
									// A "keep" item should be fully downloaded.
									// If not, reset it.
									activity.audioCacheService.setDownloaded(key, false);
								}
								else {
									// If item is downloaded, see if the file is still present.
									// If not, the item will be marked as not cached.
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState != CacheItem.CacheState.DOWNLOADED) continue;
									boolean fileFound = cacheEnabled &&
										activity.cachedFileExists(cacheItem.fileName);
									if (fileFound) {
										activity.audioCacheService.setDownloaded(key, true);
									}
									else {
										activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
									}
								}
								needRefresh = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return needRefresh;
		}

		@Override
		protected void onPostExecute(Boolean needRefresh) {
			// A cancelled task never touches the list. Otherwise the adapter is notified only when
			// some entry changed.
			if (isCancelled()) return;
			if (needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean autoStart;
			if ("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoStart must be computed before playlist is replaced, because it compares the
				// service's list with the previous playlist.
				autoStart = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio73932_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The loaded list takes the stored modes and is synced into the service and
					// shown. It is then saved back so the file carries those modes.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					// The blinker starts if the service is paused on this playlist, as it does in
					// playerConnection.
					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) titleBlinker.start();
					}
				}
				return;
			}
			if ("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the track arrays are expanded from scratch.
				startPlaylistExpand();
				return;
			}

			if ("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load but without saving, since the expand request already asked
				// the manager to save. The refresh animation stops whether or not a playlist
				// arrived.
				autoStart = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio73932_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (autoStart) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}

			if ("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;

			if ("com.dradatec.karamna.Audio73932.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING has an effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Success is silent. An error shows the service's message extra in a toast.
			String action = intent.getAction();
			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) return;

			if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio73932.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String value, action = intent.getAction();

			// Broadcasts about some other playlist are ignored entirely, so the control bar only
			// follows this activity's own playback.
			if (!isCurrentPlaylistPlaying()) return;

			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				value = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf fails on null or any
				// other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

				switch (state) {
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop the title is cleared unless it already reads "no track".
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) titleBlinker.start();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				return;
			}

			if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0. It is applied only once the seek bar has been
				// looked up.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				value = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				String nowPlayingText = value;
				// Empty or missing text shows "no track".
				if (value == null || value.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					// While stopped, a status other than "no track" is cleared
					boolean stopped = audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
					if (stopped) {
						String noTrackMessage = getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrackMessage)) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
				return;
			}

			// Track changes need no handling here. An ERROR broadcast shows its message in the
			// title view.
			if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) return;
			if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DLG_SHOW_TRACK_INFO = 2;
	private static final int DLG_GETTING_TRACK_INFO = 3;

	private void showToast(String message) {
		// Empty messages are skipped, and the single cached toast is reused.
		if (message == null || message.length() == 0) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service, and get may return null, so the checks
			// that follow test audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null && isCurrentPlaylistPlaying() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) titleBlinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// If the service already holds this playlist with tracks, the activity adopts the
				// service's instance so both share one object, and the adapter switches to it.
				// Otherwise the service gets the activity's playlist.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
						if (adapter != null) adapter.setPlaylist(serviceList);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// As in refreshPlaylistView, an auto-play track plays only when the service is
				// preparing, stopped, or paused on another playlist. playlistNeedsPlay here starts
				// track 0 without checking the service state.
				if (autoPlayTrack >= 0) {
					if (audioService.isPreparing() || audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(serviceList))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playlistNeedsPlay = false;
				}
				else if (playlistNeedsPlay) {
					playTrack(0);
					playlistNeedsPlay = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference stays.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cache file is set to "audio_cache.dat" first, then mergeAndDeleteFile is called
			// with this activity's file name, "Audio73932" + "_cache.dat" =
			// "Audio73932_cache.dat".
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			String currentFile = "audio_cache.dat";
			audioCacheService.setCurrentFile(currentFile);
			String folderName = "Audio73932";
			String filenameSuffix = "_cache.dat";
			String newFilename = folderName + filenameSuffix;
			audioCacheService.mergeAndDeleteFile(newFilename);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the bound flag and pendingTask. The audioCacheService reference is cleared
			// only in onStop.
			cacheBound = false;
			pendingTask = null;
		}
	};
	/**
	 * Each tick alternates the current-time view between visible and invisible. It runs while
	 * paused on this playlist, and stopTitleBlink ends it and leaves the view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and time label from the service and reschedules itself one second later
	 * while playing. The loop ends once playback stops or the service or seek bar is gone. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;

			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
}
