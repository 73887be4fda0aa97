/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of transport controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * When the track resource arrays are expandable, the playlist is loaded, expanded and saved by
 * starting Audio72242_PlaylistManager with intents; results come back as local broadcasts to
 * PlaylistManagerReceiver. Otherwise the playlist is built straight from the resource arrays.
 * onStart binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them, so service-driven UI updates arrive only between those two calls. Long-press
 * menus lead either through the write-settings and storage permission steps to SetRingtoneService,
 * or through progress dialog 3 to track info dialog 2. Shuffle and repeat modes are stored in
 * shared preferences and copied into both the activity's playlist and the service's.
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
 * Rows of the playlist report taps and context-menu creation back through the two PlaylistAdapter
 * listener interfaces, which are implemented here; the same instance is also the click listener
 * for every control button wired in onCreate.
 */
public class Audio72242 extends AndromoActivity
		implements View.OnClickListener,
				   PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ItemContextMenuListener,
				   ActivityCallbacks.ColorListener,
				   ActivityCallbacks.PlaybackErrorListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of the activity consults the same policy object; isAdAllowed asks
	 * it with the key "none".
	 */
	private static AndromoActivity.AdPolicy adGate = new AndromoActivity.AdPolicy();

	/**
	 * Holds the last primary colour passed to applyThemeColor; it is only assigned when that
	 * colour is not -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * The text last passed to setTrackTitle, kept even when the title view is not found.
	 * updatePlaybackUi and the receivers compare it with the no_track string to decide whether to
	 * overwrite it, and it is saved and restored with the instance state.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart and again by the connection callbacks,
	 * so it can be true before onServiceConnected has run.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info scroll view, saved while dialog 2 is showing and
	 * reapplied after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2; they are written by showTrackInfo and
	 * the track info listener, and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched for dialog 3. It is saved under "GettingTrackInfo",
	 * and cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back null or empty. isDifferentFromLastBad
	 * returns false for it, so the next request for that stream skips the fetch and shows dialog 2
	 * with empty metadata at once.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays need the playlist manager; then onRestart reloads or
	 * re-expands and onStop saves through it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service exist; onCreate resets it to
	 * false, and onServiceConnected and refreshList clear it after acting.
	 */
	private boolean autoPlayPending;
	private boolean paused;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item found in onCreateOptionsMenu; null whenever the menu has no refresh
	 * entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh entry; true whenever the playlist is expandable.
	 */
	private boolean needsRefreshAction;
	/**
	 * True while dialog 2 is up; the dialog's OK button and cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The list shown in the RecyclerView. It can be the very object the service holds, when
	 * onServiceConnected adopts the service's list, or a separate object that isSamePlaylist still
	 * matches.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader pendingRequest;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stays -1 in the code here; it is passed to ResourceHelper.getTitle only when a share message
	 * could not be built from a track.
	 */
	int currentTrackIndex = -1;
	/**
	 * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingPermissionIndex (track
	 * index) carry a sound request across the permission dialog and the settings screen; -1 means
	 * nothing pending, and each outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is reused, so quick mode changes replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Both colours start at the same default ARGB value until applyThemeColors replaces them from
	 * the toolbar theme.
	 */
	private int activeIconColor = 0xDFFFFFFF;
	private int inactiveIconColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set by the connection callback; bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice while a connection is pending and onStop still
	 * unbinds before the connection arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * The ringtone, notification and alarm entries are added to the track context menu; both share
	 * flags are false, so the share entry and share action are left out.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = false;
	private boolean shareActionEnabled = false;

	/**
	 * Flips on every blinker tick; the label is shown when it is true and hidden when it is false.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created with the activity on its own thread, so runnables posted to it run on the UI thread;
	 * dialog work from task listeners goes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Captured once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means none.
	 * Whichever of onServiceConnected and refreshList first sees both a playlist and a service
	 * consumes it, once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService; each connect refreshes the controls and reconciles the
	 * activity's playlist with the one the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder ) {
			// The binder carries a reference to the service, which is unwrapped here; audioService
			// can still be null after this line if the reference is empty, which the checks below
			// allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist reconciliation below, so it judges isPlayingThisPlaylist
			// against the activity's playlist as it was.
			updatePlaybackUi();
			// A service paused on this list keeps the current time blinking, as it would after a
			// Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			// If the service already holds the same playlist, the activity adopts the service's
			// object so both share its index and order; if the service holds none or an empty one,
			// the activity's list is handed over instead.
			if (playlist != null && audioService != null) {
				Playlist binderPlaylist = audioService.getPlaylist();
				// AutoPlayTrack plays only on a stopped service or one paused on another list.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist( binderPlaylist ));
				if (binderPlaylist != null && binderPlaylist.size() != 0) {
					if (playlist.isSamePlaylist( binderPlaylist )) {
						// From here on the activity and the service work on one Playlist object,
						// and the adapter is switched to it.
						playlist = binderPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist( binderPlaylist );
						}
					}
				} else {
					// Start position and auto play are reset on every hand-over, so only the
					// explicit playTrack calls below start playback.
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoPlay( false );
				}
				// autoPlayTrack is cleared whether or not it was allowed to play, so a launch
				// extra fires at most once.
				if (autoPlayTrack >= 0) {
					if (autoPlayAllowed) {
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
			// The icons are refreshed after the service is known, because the mode getters may
			// fall back to the service's modes.
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; pendingRequest is dropped when it disconnects.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( ComponentName name, IBinder binder ) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The shared cache file is selected first, then the per-activity file name is passed
			// to mergeAndDeleteFile.
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.mergeAndDeleteFile( "Audio72242_cache.dat" );
		}

		@Override
		public final void onServiceDisconnected( ComponentName name ) {
			cacheServiceBound = false;
			pendingRequest = null;
		}
	};

	// Toggles the current time display while playback is paused.
	private BlinkTimer titleBlinker = new BlinkTimer( new Runnable() {

		@Override
		public final void run() {
			// Does nothing until setCurrentTimeText has looked the view up.
			if (timeCurrentView != null) {
				// Uses the flag before flipping it, so a tick with the flag false hides the label
				// and the next one shows it.
				timeCurrentView.setVisibility( titleBlinkVisible ? View.VISIBLE : View.INVISIBLE );
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reschedules itself only while isPlaying
	 * is true, so pausing or stopping ends the loop; POSITION_CHANGED broadcasts also move the
	 * bar.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				// -1 from getCurrentPosition means the service has no position to report.
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				} else {
					seekBar.setProgress( position );
					setCurrentTimeText( "0:00" );
				}
				if (audioService.isPlaying()) {
					// Posting on the seek bar ties the callback to that view; onStop drops the
					// seekBar field, and the null check above then ends the loop.
					seekBar.postDelayed( progressUpdater, 1000L );
				}
			}
		}
	};

	/**
	 * False whenever no service is bound or no playlist exists; the two lists are matched with
	 * isSamePlaylist rather than by identity.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Brings the seek bar, time labels, title and play/pause buttons in line with the service. The
	 * seek bar is looked up again on every call because onStop drops the field.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById( R.id.seekbar );
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled( true );
			// Without a track the bar is zeroed but stays enabled.
			if (audioService.hasTrack()) {
				seekBar.setMax( audioService.getDuration() );
				// The title is overwritten only when no title view is cached, no status text
				// exists, or the status is the no_track placeholder; playTrack and onStop null
				// trackTitleView to force the rewrite.
				if (trackTitleView == null || statusText == null
						|| statusText.equals( getString(R.string.no_track) )) {
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int position = audioService.getCurrentPosition();
				// A -1 position or duration is shown as 0:00.
				if (position != -1) {
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				} else {
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}
				int duration = audioService.getDuration();
				setTotalTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );
				// Polling starts only while playing; a paused service leaves the bar where it is.
				if (audioService.isPlaying()) {
					seekBar.postDelayed( progressUpdater, 1000L );
				}
			} else {
				seekBar.setProgress( 0 );
			}
			// The listener is reinstalled on every call. A user drag seeks the service only while
			// it plays this playlist; otherwise only the label follows the thumb.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo( progress );
							}
							setCurrentTimeText( TimeFormatter.format( progress ) );
						}
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar seekBar ) {}

				@Override
				public void onStopTrackingTouch( SeekBar seekBar ) {}
			} );
			// Passes the service's playing flag, which updatePlayPauseButtons combines again with
			// isPlayingThisPlaylist.
			updatePlayPauseButtons( audioService.isPlaying() );
		} else {
			// When the service is absent or busy with another list, the controls show the stopped
			// look and every row re-binds to the new state.
			seekBar.setEnabled( false );
			seekBar.setProgress( 0 );
			updatePlayPauseButtons( false );
			setCurrentTimeText( "0:00" );
			setTotalTimeText( "0:00" );
			setTrackTitle( getString( R.string.no_track ) );
			showTimeCurrent();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the method reports true
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			   ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Reports true when no TelephonyManager is available, so only a device reporting
	 * PHONE_TYPE_NONE counts as having no phone; that hides the ringtone entry and refuses
	 * ringtones in setAsSound.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The playlist reaches the manager through setCurrentPlaylist rather than through the intent,
	 * so that call must come before startService; the file name in the extra is the one
	 * loadPlaylist and expandPlaylist use.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent(
				"com.dradatec.karamna.Audio72242.PlaylistManager.action.SAVE", null, this,
				Audio72242_PlaylistManager.class );
		playlistIntent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72242_playlist.json" );
		Audio72242_PlaylistManager.setCurrentPlaylist( playlist );
		startService( playlistIntent );
	}

	/**
	 * An argument of -1 means the colour is taken from the toolbar theme's primary text colour; if
	 * that theme attribute is 0 the previous activeIconColor stays. Opaque white is also -1, so it
	 * is treated the same way.
	 */
	private void applyThemeColors( int activeIconColor ) {
		if (activeIconColor == -1) {
			int themeResource = ThemeUtils.getThemeAttrResId( this, R.attr.toolbar_theme );
			if (themeResource != 0) {
				activeIconColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.createThemedContext( this, themeResource ) );
				this.activeIconColor = activeIconColor;
			}
		} else {
			this.activeIconColor = activeIconColor;
		}

		// The inactive colour starts equal to the active one and is replaced by the theme's
		// secondary text colour only when the toolbar theme resolves.
		this.inactiveIconColor = this.activeIconColor;
		int themeResource = ThemeUtils.getThemeAttrResId( this, R.attr.toolbar_theme );
		if (themeResource != 0) {
			this.inactiveIconColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext( this, themeResource ), this.activeIconColor );
		}

		ImageView imageView;
		// The play, pause, previous and next icons and the two time and title texts take the
		// active colour; the shuffle and repeat indicators take the inactive colour until their
		// update methods recolour an active mode.
		imageView = (ImageView)findViewById( R.id.play );
		if (imageView != null) {
			imageView.setColorFilter( this.activeIconColor, PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView)findViewById( R.id.pause );
		if (imageView != null) {
			imageView.setColorFilter( this.activeIconColor, PorterDuff.Mode.SRC_IN );
		}
		TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if (trackTitle != null) {
			trackTitle.setTextColor( this.activeIconColor );
		}
		TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if (timeCurrent != null) {
			timeCurrent.setTextColor( this.activeIconColor );
		}
		imageView = (ImageView)findViewById( R.id.prev );
		if (imageView != null) {
			imageView.setColorFilter( this.activeIconColor, PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView)findViewById( R.id.next );
		if (imageView != null) {
			imageView.setColorFilter( this.activeIconColor, PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView)findViewById( R.id.indicator_shuffle );
		if (imageView != null) {
			imageView.setColorFilter( this.inactiveIconColor, PorterDuff.Mode.SRC_IN );
		}
		imageView = (ImageView)findViewById( R.id.indicator_repeat );
		if (imageView != null) {
			imageView.setColorFilter( this.inactiveIconColor, PorterDuff.Mode.SRC_IN );
		}
		TextView timeTotal = (TextView) findViewById( R.id.time_total );
		if (timeTotal != null) {
			timeTotal.setTextColor( this.activeIconColor );
		}
	}

	@Override
	protected final void applyThemeColor(int primaryColor, int iconColor) {

		if (primaryColor != -1) {
			controlsBackgroundColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
			if (layout != null) {
				layout.setBackgroundColor( controlsBackgroundColor );
			}
		}
		applyThemeColors( iconColor );
	}

	// Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int id) {
		// The track's playlist index is used as every item id, so onContextItemSelected gets the
		// track from the id and the action from the group. An invalid index adds no entries.
		if (playlist != null && playlist.isValidIndex( id )) {
			AudioItem item = playlist.getItem( id );
			if (item != null) {
				contextMenu.setHeaderTitle( item.title );
				// The track info entry appears only when an item exists at the index.
				contextMenu.add( 6, id, 0, R.string.audio_context_menu_track_info );
			} else {
				contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// The ringtone entry needs both the flag and a phone-capable device.
			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add( 1, id, 0, R.string.audio_context_menu_ringtone );
			}
			if (notificationMenuEnabled) {
				contextMenu.add( 2, id, 0, R.string.audio_context_menu_notification_sound );
			}
			if (alarmMenuEnabled) {
				contextMenu.add( 3, id, 0, R.string.audio_context_menu_alarm_sound );
			}
			if (shareMenuEnabled) {
				contextMenu.add( 4, id, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Negative ids are ignored; any other tap plays the track and logs a Play event.
	 */
	@Override
	public final void onTrackClicked(int id) {
		if (id < 0) return;
		playTrack( id );
		getAnalyticsEventName();
		getString( R.string.Audio72242_activity_title );
		Analytics.logEvent( "Audio", "Play", "Audio72242" );
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	/**
	 * "Audio" lower-cased gives "audio", so the result is "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected final String getAnalyticsCategory() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString( R.string.Audio72242_activity_title );
	}

	@Override
	protected final boolean isAdAllowed() {
		return adGate.isAllowed( this, "none" );
	}

	@Override
	protected final void initContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	/**
	 * Synchronises the cache state of each playlist item with the files on disk and the
	 * current playback state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground and onPostExecute read everything through it.
		 */
		Audio72242 activity;

		@Override
		protected final Object doInBackground( Object[] params ) {
			boolean hasChanges = false;

			// Either a missing playlist or a missing cache service ends the task with false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					if (activity.audioCacheService == null) {
						return hasChanges;
					}
				} else {
					return hasChanges;
				}
			}
			// isPlayMode holds whether caching is enabled and isCacheMode whether auto download
			// is; with caching off no downloaded file counts as present, so every downloaded entry
			// is reset.
			boolean isPlayMode = CachePreferences.isCacheEnabled();
			boolean isCacheMode = CachePreferences.isAutoDownloadEnabled();

			// With a bound service, playback state is reconciled too; without one only the file
			// flags are.
			if (activity.audioService != null) {
				boolean isPlayingThis = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
				// When the service is on another list, an empty placeholder item stands in for the
				// current one.
				AudioItem currentItem = isPlayingThis
						? activity.audioService.getCurrentItem() : AudioItem.empty();
				int i, n = activity.playlist.size();
				// The loop ends early once the task is cancelled.
				for (i = 0; i < n && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem( i );
					if (item == null)
						continue;

					String uri = item.uri;
					boolean isCurrent = item.isSameAs( currentItem );
					// Tracks absent from the cache are only touched by the current-track step
					// below.
					if (activity.audioCacheService.isInCache( uri )) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );
						// An entry flagged as downloaded whose file name is empty or whose file is
						// gone is set back to not downloaded.
						if (cacheItem.downloaded) {
							boolean fileExists = isPlayMode
												 && activity.audioCacheService != null
												 && cacheItem.fileName != null
												 && cacheItem.fileName.length() > 0
												 && new File( activity.audioCacheService.getFilePath(cacheItem.fileName) ).exists();
							if (!fileExists) {
								activity.audioCacheService.setDownloaded( uri, false );
								hasChanges = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean exists = isPlayMode
											 && activity.audioCacheService != null
											 && cacheItem.fileName != null
											 && cacheItem.fileName.length() > 0
											 && new File( activity.audioCacheService.getFilePath(cacheItem.fileName) ).exists();
							if (exists) {
								activity.audioCacheService.setDownloaded( uri, true );
							} else {
								activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
							}
							hasChanges = true;
						}
						// The state is read from cacheItem as fetched before the updates above.
						CacheItem.CacheState state = cacheItem.state;

						// With auto download on, queued entries that are downloadable and not live
						// streams are started.
						if (isCacheMode && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.downloadFile( item.uri, false );
							}
						} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								   && (!isPlayingThis || !isCurrent)) {
							// A PLAYING or STREAMING mark on any entry other than the service's
							// current track of this playlist is reset to STOPPED.
							activity.audioCacheService.setState( uri, CacheItem.CacheState.STOPPED );
							hasChanges = true;
						}
					}
					// Only the current track of this playlist is marked STREAMING, PLAYING or
					// PAUSED; while it prepares or is stopped its state is left alone.
					if (isPlayingThis && isCurrent) {
						if ( activity.audioService.isPlaying() ) {
							if ( activity.audioService.isStreaming() ) {
								activity.audioCacheService.setState( uri, CacheItem.CacheState.STREAMING );
							} else {
								activity.audioCacheService.setState( uri, CacheItem.CacheState.PLAYING );
							}
							hasChanges = true;
						} else if ( activity.audioService.isPaused() ) {
							activity.audioCacheService.setState( uri, CacheItem.CacheState.PAUSED );
							hasChanges = true;
						}
					}
				}
			} else {
				// Without a service only file flags are reconciled; each continue skips an entry
				// that needed no change, so hasChanges is set only for real changes.
				int i, n = activity.playlist.size();
				for (i = 0; i < n && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem( i );
					if (item == null)
						continue;

					String uri = item.uri;
					if (activity.audioCacheService.isInCache( uri )) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );
						if (cacheItem.downloaded) {
							boolean fileExists = isPlayMode
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( activity.audioCacheService.getFilePath(cacheItem.fileName) ).exists();
							if (!fileExists) {
								activity.audioCacheService.setDownloaded( uri, false );
							} else {
								continue;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean exists = isPlayMode
										&& activity.audioCacheService != null
										&& cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& new File( activity.audioCacheService.getFilePath(cacheItem.fileName) ).exists();
							if (exists) {
								activity.audioCacheService.setDownloaded( uri, true );
							} else {
								activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
							}
						} else {
							continue;
						}
						hasChanges = true;
					}
				}
			}
			return hasChanges;
		}

		@Override
		protected final void onCancelled() {
			return;
		}

		@Override
		protected final void onPostExecute( Object value ) {
			Boolean hasChanges = (Boolean)value;
			if (!isCancelled() && hasChanges && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives SetRingtoneService results: a successful set produces no feedback here, and an
	 * error shows its message in a long toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals( action )) {
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals( action )) {
					Toast.makeText( Audio72242.this, intent.getStringExtra( "com.dradatec.karamna.extra.ERROR_MESSAGE" ),
							Toast.LENGTH_LONG ).show();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded list replaces the current one,
	 * a missing saved list triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
				// Computed before the playlist is replaced: true when the service holds no list or
				// the same list, in which case the service is handed the new object below.
				boolean sameAs = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				// The current modes are read before the replacement, so the loaded list takes the
				// user's shuffle and repeat choices rather than whatever was stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio72242_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// setPlaylist may also carry the service's current track index over into the
					// new list.
					setPlaylist( playlist );
					refreshList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );
					// Saved again right after loading, and before the UI refresh below.
					savePlaylist();
					if (sameAs) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
				// With no saved list to load, the list is rebuilt from the track resources.
				expandPlaylist();
			} else if ("com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
				// Same steps as PLAYLIST_LOADED except that the list is not saved here, because
				// the expand intent asked for saving, and the playback UI is not refreshed; the
				// spinner stops in every case.
				boolean sameAs = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio72242_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylist( playlist );
					refreshList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );
					if (sameAs) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )
					&& "com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.ERROR".equals( action )) {
				// Only the ERROR action reaches here; PlaylistStatus.valueOf throws
				// IllegalArgumentException for a string that is not a constant name, and only
				// ERROR_EXPANDING stops the spinner.
				String statusString = intent.getStringExtra( "com.dradatec.karamna.PlaylistManager.extra.STATUS" );
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch ( status ) {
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

	private void refreshList() {
		// The adapter is created on the first call and only gets the new playlist afterwards;
		// every call then scrolls back to the saved list position.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter( new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio72242 ) );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist( playlist );
			}
		}
		restoreListPosition();
		// Auto-play waits here until both the playlist and the service exist. It only starts when
		// the service is preparing (or, for autoPlayTrack, stopped) or is paused on another
		// playlist. autoPlayTrack is cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAs = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isPreparing() || audioService.isStopped()
						|| (audioService.isPaused() && !sameAs) )
				{
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameAs = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isPreparing()
						|| (audioService.isPaused() && !sameAs) )
				{
					playTrack( 0 );
				}
			} else {
				return;
			}
			// Reached after either branch, so a pending request is dropped even when the service
			// state kept it from playing.
			autoPlayPending = false;
		}
	}

	private boolean isDifferentFromLastBad( String url ) {
		// A null uri returns false, so it is handled like a stream whose metadata was empty.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Builds the share text for one track. Example: title "Song", artist "Band", no album, year
	 * "1999" gives "Song (Band, 1999)", followed by a space and the uri when the item shows its
	 * URL. Without a title only the uri is used, and an empty result stays "" instead of being
	 * wrapped in listening_to.
	 */
	private String describeTrack( AudioItem item ) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isUrlVisible()) {
					message = title.length() > 0 ? title + " " : title;
					message += item.uri;
				} else {
					message = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	private void loadPlaylist( long maxAge ) {
		// The maximum age goes in as milliseconds; onCreate passes 86400000, one day, or 0 when
		// track info was showing or being fetched.
		Intent intent = new Intent(
				"com.dradatec.karamna.Audio72242.PlaylistManager.action.LOAD", null, this,
				Audio72242_PlaylistManager.class );
		intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72242_playlist.json" );
		intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/**
	 * Expand the playlist from the track resources and save it afterwards.
	 */
	private void expandPlaylist() {
		// Uses the application context for the intent. The manager is first given a playlist built
		// from the expander's id, modes and owner, then started with the ids of the four track
		// resource arrays; SAVE_AFTER_EXPANDING asks it to save the result.
		Intent intent = new Intent(
				"com.dradatec.karamna.Audio72242.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio72242_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.id = "Audio72242/playlist_25";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio72242_PlaylistManager.setCurrentPlaylist( expander.build() );
		intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72242_track_files );
		intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72242_track_titles );
		intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio72242_track_descriptions );
		intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72242_track_types );
		intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio72242_playlist.json" );
		intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService( intent );

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// With no menu item yet, the request is only recorded in refreshSpinning, and
		// onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView( refreshMenuItem );
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		// refreshSpinning is cleared even when no item exists, so a later menu creation does not
		// restart the spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshSpinning = false;
	}

	/**
	 * The playlist's index is set first; the service is started with the play action and
	 * TRACK_INDEX only when the adapter has an item there and a service is bound. With no service
	 * the index still moves, but nothing plays.
	 */
	private void playTrack( int index ) {
		if (playlist != null) {
			playlist.setCurrentIndex( index );
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem( index ) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null,
										this, audioService.getClass() );
			intent.putExtra( "com.dradatec.karamna.extra.TRACK_INDEX", index );
			startService( intent );
			// Dropping the cached view lets the next updatePlaybackUi write the new title.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// The same play intent doubles as the bind intent when the connection is not up
				// yet.
				bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
			} else {
				updatePlaybackUi();
			}
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		// 50 is the request code of the write settings screen.
		if (requestCode == 50) {
			// After the write-settings screen, a granted permission resumes the saved sound
			// request through the storage check; otherwise the request is discarded.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
					handleStoragePermission( pendingRequestCode, pendingPermissionIndex );
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, intent );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	static private boolean isExternalStorageMounted() {
		// True only when the primary external storage state is MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	// Request codes: 1 ringtone, 2 notification sound, 3 alarm sound.
	private void handleStoragePermission( int requestCode, final int index ) {
		// Stored before any dialog or request, because the dialog listeners and
		// onRequestPermissionsResult read the pending values rather than the arguments.
		pendingRequestCode = requestCode;
		pendingPermissionIndex = index;
		// Three outcomes: explain first and request after OK, request straight away, or set the
		// sound now because the permission is already held.
		if (ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE )
			!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE )) {

				showConfirmDialog( getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick( DialogInterface dialog, int which ) {
								// Cancel, or any button other than OK, forgets the pending
								// request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions( Audio72242.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode );
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingPermissionIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel( DialogInterface dialog ) {
								pendingRequestCode = -1;
								pendingPermissionIndex = -1;
							}
						} );

			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions( this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode );
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case 1:
				setAsSound( index, RingtoneManager.TYPE_RINGTONE );
				break;
			case 2:
				setAsSound( index, RingtoneManager.TYPE_NOTIFICATION );
				break;
			case 3:
				setAsSound( index, RingtoneManager.TYPE_ALARM );
				break;
			default:
				break;
			}
			// Cleared once the sound has been set, or for an unknown code.
			pendingRequestCode = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Checks in order for mounted external storage, a playlist, an item at the index, a non-live
	 * stream and, for ringtones, a phone-capable device; each failure ends in a long toast.
	 * Success hands the item, the playlist folder and the type to SetRingtoneService, whose result
	 * arrives through SetRingtoneReceiver. An index of -1 ends in the "could not get selected
	 * item" toast.
	 */
	private void setAsSound( int index, int ringtoneType ) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream,
								getSoundTypeName( ringtoneType )), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG ).show();
						return;
					}
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
				} else {
					Toast.makeText( this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult matches; cancel and dismissal forget the request.
	 */
	private void requestWriteSettingsPermission( int requestCode, final int index ) {
		pendingRequestCode = requestCode;
		pendingPermissionIndex = index;
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData( Uri.parse("package:com.dradatec.karamna") );
							startActivityForResult( intent, 50 );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingPermissionIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingPermissionIndex = -1;
					}
				} );
	}

	/**
	 * The same click listener serves both buttons, told apart by the which argument.
	 */
	private void showConfirmDialog( String message,
							   DialogInterface.OnClickListener clickListener,
							   DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Any type other than alarm, notification or ringtone throws IllegalArgumentException; the
	 * callers here pass only those three.
	 */
	private String getSoundTypeName( int soundType ) {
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
		return getString( stringId );
	}

	/**
	 * SHUFFLE only recolours the indicator with the active colour and keeps its current drawable;
	 * SEQUENTIAL, and any other value through default, restores the shuffle drawable in the
	 * inactive colour.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode mode ) {
		ImageButton indicator = (ImageButton)findViewById( R.id.indicator_shuffle );
		if (indicator != null) {
			switch (mode) {
			default:
			case SEQUENTIAL:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				indicator.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
				break;
			case SHUFFLE:
				indicator.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

	/**
	 * Each mode sets its drawable and colour; the single-track mode uses its own drawable, and
	 * unknown values are treated as OFF.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode ) {
		ImageView indicator = (ImageView)findViewById( R.id.indicator_repeat );
		if (indicator != null) {
			switch (mode) {
			default:
			case OFF:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
				break;
			case ONE_TRACK:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				indicator.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				indicator.setColorFilter( ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, shuffling each when the mode
	 * is SHUFFLE, then updates the icon, stores the name under PLAYLIST_MODE and shows the
	 * optional toast.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String toastMessage ) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistInService = audioService != null ? audioService.getPlaylist() : null;
		if (playlistInService != null) {
			playlistInService.shuffleMode = mode;
			// The service's list is shuffled again only when hasSameOrder reports an order
			// different from the activity's, or when the activity has no list.
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !playlistInService.hasSameOrder( playlist ) : true)) {
				playlistInService.shuffle();
			}
		}

		updateShuffleIcon( mode );

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name() );
				// commit writes synchronously, so the next getShuffleMode reads the new value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast( toastMessage );
		}
	}

	private void showToast( String toastMessage ) {
		// Empty or null messages show nothing; otherwise the single toast's text is replaced and
		// shown again.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if (toast != null) {
				toast.setText( toastMessage );
				toast.show();
			}
		}
	}

	private void showTimeCurrent() {
		// Stops the blinking and leaves the label visible; nothing happens until the time view has
		// been looked up.
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility( View.VISIBLE );
		}
	}

	private void setTotalTimeText( String totalTime ) {
		// Each text setter looks its view up lazily and keeps it; onStop drops only trackTitleView
		// and seekBar.
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById( R.id.time_total );
		}
		if (timeTotalView != null) {
			timeTotalView.setText( totalTime );
		}
	}

	private void setCurrentTimeText( String currentTime ) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById( R.id.time_current );
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText( currentTime );
		}
	}

	private void setTrackTitle( String title ) {
		// The status text is recorded even when the title view is not found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}
		if (trackTitleView != null) {
			trackTitleView.setText( title );
		}
	}

	private void setPlaylist( Playlist targetPlaylist ) {
		// Hands targetPlaylist to the service. When the service already holds a list that is
		// neither equal to this activity's list nor the same playlist as the target, the method
		// returns and the service keeps its own list. Both callers pass the playlist field itself.
		if (audioService != null && targetPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				// Runs whenever the service already held a list, before the comparison.
				Playlist.clearCache();
				if (!oldPlaylist.isEqualTo( (Object) playlist )) {
					if (!oldPlaylist.isSamePlaylist(targetPlaylist)) {
						return;
					}
					// If the old index is -1 or, in the target, does not point at the service's
					// current track, the track is looked up in the target, first by item and then
					// by uri. It stays -1 when there is no current item or no match, and an invalid
					// index leaves the target's index unchanged.
					int oldIndex = oldPlaylist.getCurrentIndex();
					if ( oldIndex == -1 || !AudioItem.isSameTrack(targetPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							oldIndex = targetPlaylist.indexOf( currentItem );
							if (oldIndex == -1) {
								oldIndex = targetPlaylist.indexOf( currentItem.uri );
							}
						} else {
							oldIndex = -1;
						}
					}
					if (targetPlaylist.isValidIndex( oldIndex )) {
						targetPlaylist.setCurrentIndex( oldIndex );
					}
				}
				// The target takes over the service's playback state, so rows show the right state
				// on the new object.
				targetPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( targetPlaylist );
			audioService.startPosition = 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if (shareActionEnabled) {
			MenuItem share = menu.findItem( R.id.share );
			if (share != null) {
				share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if (share != null) {
					share.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					share.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
		// Finishes through the base class's createOptionsMenu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setActivityTitle( R.string.Audio72242_activity_title );
		// The music_controls stub is replaced by the music_controls layout; NO_ID lets the
		// inflated root keep the id from its layout, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if (stub != null) {
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility( View.GONE );
			}
		}
		// Buttons are looked up once here and cached; updatePlayPauseButtons looks them up again
		// if still null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setOnClickListener( this );
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( this );
		}
		ImageButton prevButton = (ImageButton)findViewById( R.id.prev );
		if (prevButton != null) {
			prevButton.setOnClickListener( this );
		}
		ImageButton nextButton = (ImageButton)findViewById( R.id.next );
		if (nextButton != null) {
			nextButton.setOnClickListener( this );
		}
		ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener( this );
		}
		ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
		if (repeatButton != null) {
			repeatButton.setOnClickListener( this );
		}

		// Must be present in audio_main, since later code uses recyclerView without null checks.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize( true );

		// use a layout manager
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// True when a track info fetch was in flight when the state was saved.
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			haveTrackInfo = pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restoring the title also fills statusText again through setTrackTitle.
			if (statusText != null) {
				setTrackTitle( statusText );
			}
			refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needsRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		Intent intent = getIntent();
		// Read only on a fresh start, so a recreated activity does not replay the launch request.
		if (savedInstanceState == null && intent != null) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is started and its
		// broadcast will bring the list; on a fresh start expandability is computed here, and the
		// spinner starts only for an expansion.
		if (Audio72242_PlaylistManager.isLoadingOrExpanding( this )) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio72242_track_types, R.array.Audio72242_track_files );
				needsRefreshAction = playlistExpandable;
			}
			if (Audio72242_PlaylistManager.isExpanding( this )) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio72242_track_types, R.array.Audio72242_track_files );
			if (playlistExpandable) {
				needsRefreshAction = true;
				// One day as the maximum age normally, 0 when track info was showing or being
				// fetched.
				loadPlaylist( !showingTrackInfo && !haveTrackInfo ? 86400000L : 0L );
			} else {
				// A list that is not expandable is built straight from the four resource arrays
				// with the current modes and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.id = "Audio72242/playlist_25";
				Playlist.PlaylistExpander builder = expander.withResources(this,
						R.array.Audio72242_track_files,
						R.array.Audio72242_track_titles,
						R.array.Audio72242_track_descriptions,
						R.array.Audio72242_track_types );
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
		AdManager.showBanner( this, adLayout );

		// Only the rotation is recorded from the display.
		Display display = ((WindowManager)getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes the icon colours come from the toolbar theme.
		applyThemeColors( -1 );
	}

	@Override
	protected void onRestart() {
		// Only expandable lists are touched: an EXPANDED status starts expansion again, and a
		// SAVED status reloads with a one-day maximum age.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio72242_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist( 86400000L );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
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

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ( "com.dradatec.karamna.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateString = intent.getStringExtra( "com.dradatec.karamna.extra.STATE" );
				intent.getIntExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 0 );
				// valueOf throws for a null or unknown state string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateString );
				switch ( state ) {
				case Preparing:
					// Preparing shows the pause button, the new title and a zeroed bar.
					if (audioService != null) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					updatePlayPauseButtons( true );
					showTimeCurrent();
					if (seekBar != null) {
						seekBar.setProgress( 0 );
					}
					setCurrentTimeText( "0:00" );
					break;
				case Stopped:
					// The seek bar may have been dropped by onStop, so it is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById( R.id.seekbar );
					}
					if (seekBar != null) {
						seekBar.setProgress( 0 );
					}
					setCurrentTimeText( "0:00" );
					updatePlayPauseButtons(false);
					showTimeCurrent();
					// After a stop the title is blanked, unless it already shows the placeholder.
					if (statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
						setTrackTitle( "" );
					}
					break;
				case Playing:
					// Playing re-runs the full UI sync, which also restarts the progress polling.
					updatePlaybackUi();
					updatePlayPauseButtons( true );
					showTimeCurrent();
					break;
				case Paused:
					// Paused shows the play button and starts the blinking time label.
					updatePlayPauseButtons( false );
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				default:
					break;
				}
				// Rows are re-bound after every state change so they reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.dradatec.karamna.broadcast.POSITION_CHANGED".equals( action ) ) {
				if (seekBar != null) {
					// The broadcast position moves the bar and the label; when the extra is absent
					// 0 is used.
					int pos = intent.getIntExtra( "com.dradatec.karamna.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( pos );
					setCurrentTimeText( TimeFormatter.format( pos ) );
				}
			} else if ( "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				// Empty text shows the placeholder. Non-empty text is blanked while the service is
				// stopped, unless the current status is already the placeholder.
				String text = intent.getStringExtra( "com.dradatec.karamna.extra.NOW_PLAYING_TEXT" );
				if (text == null || text.length() == 0) {
					text = getString( R.string.no_track );
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals( getString(R.string.no_track) )) {
							text = "";
						}
					}
				}
				setTrackTitle( text );

			} else if ( !"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals( action )
					&& "com.dradatec.karamna.broadcast.ERROR".equals( action ) ) {
				// Only the ERROR action reaches here; TRACK_CHANGED is registered but gets no
				// handling, and an error message replaces the title.
				String message = intent.getStringExtra( "com.dradatec.karamna.extra.ERROR_MESSAGE" );
				if (message != null) {
					setTrackTitle( message );
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		menuItem = menu.findItem( R.id.shuffle_mode );
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(
						  getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
													? R.id.shuffle_mode_off
													: R.id.shuffle_mode_on );
				if (menuItem != null) {
					menuItem.setChecked( true );
				}
			}
		}
		menuItem = menu.findItem( R.id.repeat_mode );
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int mode;
				switch (getRepeatMode()) {
				default:
				case OFF:
					mode = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					mode = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					mode = R.id.repeat_mode_all;
					break;
				}
				menuItem = subMenu.findItem( mode );
				if (menuItem != null) {
					menuItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick( View view ) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra( "com.dradatec.karamna.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 0 );
					startService( intent );
					getAnalyticsEventName();
					getString( R.string.Audio72242_activity_title );
					Analytics.logEvent( "Audio", "Play", "Audio72242" );
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent( audioService.getPauseAction(), null,
							this, audioService.getClass() );
					startService( intent );
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent( audioService.getStopAction(), null,
							this, audioService.getClass() );
					startService( intent );
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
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
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance( Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
				} else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
					break;
				default:
					break;
				}
			}
		}
	}

	// Item groups 11-19 are cache and playback actions added by the list rows.
	@Override
	public boolean onContextItemSelected( MenuItem menuItem ) {
		// The item id is the track index set in onCreateTrackContextMenu; an id of -1 goes
		// straight to the superclass.
		int id = menuItem.getItemId();
		if (id != -1) {
			int groupId = menuItem.getGroupId();
			// Track info: the item is stored and dialog 3 is shown, whose onPrepareDialog starts
			// the fetch; the event counts as handled even without a playlist or item.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem item = playlist.getItem( id );
					if (item != null) {
						pendingTrackInfoItem = item;
						showDialog( 3 );
					}
				}
				return true;
			}
			switch (groupId) {
				// Each sound action asks for the write-settings permission first when needed, then
				// goes through the storage permission check.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission( 1, id );
						} else {
							requestWriteSettingsPermission( 1, id );
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission( 2, id );
						} else {
							requestWriteSettingsPermission( 2, id );
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							handleStoragePermission( 3, id );
						} else {
							requestWriteSettingsPermission( 3, id );
						}
					}
					break;
				case 4:
					// Share builds its text with describeTrack and falls back to the title from
					// ResourceHelper.
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem( id );
							if (selectedItem != null) {
								String message = describeTrack( selectedItem );
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											ResourceHelper.getTitle( this, currentTrackIndex ) );
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, message );
							} else {
								Toast.makeText( this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if (intent != null) {
							startActivity( intent );
						}
					}
					break;
				default:
					switch (groupId) {
						// Download-then-play for a downloadable, non-live track: a PLAY
						// PendingIntent for AudioService carries the index, playlist id, manager
						// prefix, title and a nested PendingIntent that reloads the playlist. It
						// is passed to the bound cache service, or sent in a DOWNLOAD intent with
						// AUTOPLAY when the service is not bound.
						case 11: {
							if (playlist != null) {
								AudioItem item = playlist.getItem(id);
								if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

									// Each PendingIntent gets its own code from
									// RequestCodes.next(), so it is not matched to an earlier one
									// with an equal intent.
									int requestCode = RequestCodes.next();
									Playlist playlist = this.playlist;
									String title = item.title;
									Intent playIntent = new Intent( "com.dradatec.karamna.audio.action.PLAY", null,
											this, AudioService.class );
									playIntent.putExtra( "com.dradatec.karamna.extra.TRACK_INDEX", id );
									playIntent.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 0 );
									if (playlist != null) {
										playIntent.putExtra( "com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id );
									}
									playIntent.putExtra( "com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
											Audio72242_PlaylistManager.getActionPrefix() );
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra( "com.dradatec.karamna.extra.TITLE", title );
									}
									Intent playlistIntent = Audio72242_PlaylistManager.createLoadIntent( this,
											"Audio72242_playlist.json" );
									playIntent.putExtra( "com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService( this,
													  RequestCodes.next(), playlistIntent, 0 ));
									PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (playPendingIntent != null) {
										if (audioCacheService != null) {
											audioCacheService.startDownload( item.uri, false, true, playPendingIntent );
										} else {
											Intent intent = new Intent( "com.dradatec.karamna.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class );
											intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", item.uri );
											intent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY", true );
											intent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY_INTENT", playPendingIntent );
											startService(intent);
										}
										getAnalyticsEventName();
										getString( R.string.Audio72242_activity_title );
										Analytics.logEvent( "Audio", "Play", "Audio72242" );
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
									}
								}
							}
							break;
						}
						case 12:
							// Download only, with AUTOPLAY false when the request goes by intent.
							if (playlist != null) {
								AudioItem item = playlist.getItem( id );
								if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
									Intent intent = null;
									if (audioCacheService == null) {
										intent = new Intent( "com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class );
										intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", item.uri );
										intent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY", false );
									} else {
										audioCacheService.downloadFile( item.uri, false );
									}
									if (intent != null) {
										startService( intent );
									}
								}
							}
							break;
						case 13:
							// Cancelling needs a bound cache service; without one nothing happens.
							if (playlist != null && audioCacheService != null) {
								AudioItem item = playlist.getItem( id );
								if (item != null) {
									audioCacheService.cancelDownload( item.uri );
								}
							}
							break;
						case 14:
						case 15:
							// Both groups play the track as a row tap does.
							playTrack( id );
							getAnalyticsEventName();
							getString( R.string.Audio72242_activity_title );
							Analytics.logEvent( "Audio", "Play", "Audio72242" );
							break;
						case 16:
							// Pause and stop reach the service only for the row that is the
							// current track of the service's own playlist.
							if (audioService != null && playlist != null
									&& playlist.isSamePlaylist( audioService.getPlaylist() ))
							{
								if (playlist.isCurrentIndex( id )) {
									audioService.startPosition = 0;
									audioService.setAutoPlay( false );
									Intent intent = new Intent( audioService.getPauseAction(), null,
											this, audioService.getClass() );
									startService( intent );
								}
							}
							break;
						case 17:
							if (audioService != null && playlist != null
									&& playlist.isSamePlaylist( audioService.getPlaylist() ))
							{
								if (playlist.isCurrentIndex( id )) {
									audioService.startPosition = 0;
									audioService.setAutoPlay( false );
									Intent intent = new Intent( audioService.getStopAction(), null,
											this, audioService.getClass() );
									startService( intent );
								}
							}
							break;
						case 18: {
							// Rewind: the service seeks to 0 when the row is its current track,
							// the cache progress is reset when the cache service is bound, and the
							// rows re-bind when either happened.
							if (audioService != null && playlist != null) {
								boolean isPlayable = playlist.isSamePlaylist( audioService.getPlaylist() )
										&& playlist.isCurrentIndex( id );
								if (isPlayable) {
									audioService.startPosition = 0;
									audioService.setAutoPlay( false );
									audioService.seekTo(0);
								}
								RecyclerView.Adapter adapter = null;
								if (audioCacheService != null) {
									audioCacheService.setProgress( playlist.getUri( id ), 0 );
									isPlayable = true;
								}
								if (isPlayable) {
									adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
						}
							break;
						case 19: {
							// Delete goes straight to the bound cache service or by DELETE intent
							// otherwise.
							if (playlist != null) {
								AudioItem item = playlist.getItem( id );
								if (item != null) {
									Intent intent = null;
									if (audioCacheService == null) {
										intent = new Intent( "com.dradatec.karamna.AudioCache.action.DELETE", null,
												getApplicationContext(), AudioCacheService.class );
										intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", item.uri );
									} else {
										audioCacheService.deleteFile( item.uri );
									}
									if (intent != null) {
										startService( intent );
									}
								}
							}
						}
							break;
						default:
							// Other groups are left to the superclass.
							return super.onContextItemSelected( menuItem );
					}
					break;
			}
			return true;
		}
		return super.onContextItemSelected( menuItem );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem ) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expansion, so refreshList scrolls back to it when
			// the expanded list arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getString( R.string.Audio72242_activity_title );
			Analytics.logEvent( "Audio", "Refresh", "Audio72242" );
			Analytics.logEvent( "Audio", "Refresh", null );
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// The repeat items are handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			// The share text prefers the service's now-playing text plus the item's uri when
			// visible, then describeTrack of the playlist's current item, then the title from
			// ResourceHelper.
			String message = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString( R.string.no_track ))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUrlVisible()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack( playlist.getCurrentItem() );
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, ResourceHelper.getTitle( this, currentTrackIndex ) );
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, message );
			startActivity( intent );
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
			handled = false;
			break;
		case R.id.stop:
			// Stop is sent only with a bound service but always counts as handled.
			if (audioService != null) {
				Intent intent = new Intent( audioService.getStopAction(), null,
						this, audioService.getClass() );
				startService( intent );
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected( menuItem );
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		// Returns SEQUENTIAL when nothing is stored and null only when no preferences object
		// exists; valueOf throws if the stored name is not a constant.
		SharedPreferences prefs = getPrefs();
		return prefs != null
			   ? Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name()))
			   : null;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		// Same pattern for repeat mode, defaulting to OFF.
		SharedPreferences prefs = getPrefs();
		return prefs != null
			   ? Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
			   : null;
	}

	/**
	 * Stores the first fully visible row, 0 when none is, in the activity's own preferences rather
	 * than the shared getPrefs file, together with the playlist's playback state and current
	 * index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		// Scrolls to the stored row, or to row 0 on first use.
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if (prefs != null) {
			int listIndex = prefs.getInt( "listIndex", 0 );
			if (layoutManager != null) {
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The list position is saved on every pause.
		super.onPause();
		saveListPosition();
		paused = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingTrackInfoItem != null) {
			state.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		state.putBoolean("NeedRefreshAction", needsRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound( pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound( pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound( pendingPermissionIndex, RingtoneManager.TYPE_ALARM );
			}
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		pendingRequestCode = -1;
		pendingPermissionIndex = -1;
	}

	// Dialog 2 shows the track info, dialog 3 is the progress dialog while it is being fetched.
	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		// The superclass prepares the dialog first.
		super.onPrepareDialog( id, dialog );
		switch (id) {
		case 2:
			// Each section's heading, divider and text are shown only when its value is non-empty;
			// a missing title shows track_has_no_title instead.
			if (showingTrackInfo && trackInfoView != null) {
				TextView scmTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (scmTextView != null) {
					scmTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
										 ? trackInfoTitle
										 : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById( R.id.album_heading );
				line = trackInfoView.findViewById( R.id.album_line );
				textView = (TextView)trackInfoView.findViewById( R.id.album_text );
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility( View.VISIBLE );
					}
					if (line != null) {
						line.setVisibility( View.VISIBLE );
					}
					if (textView != null) {
						textView.setText( trackInfoAlbum );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if (heading != null) {
						heading.setVisibility( View.GONE );
					}
					if (line != null) {
						line.setVisibility( View.GONE );
					}
					if (textView != null) {
						textView.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.year_heading );
				line = trackInfoView.findViewById( R.id.year_line );
				textView = (TextView)trackInfoView.findViewById( R.id.year_text );
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility( View.VISIBLE );
					}
					if (line != null) {
						line.setVisibility( View.VISIBLE );
					}
					if (textView != null) {
						textView.setText( trackInfoYear );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if (heading != null) {
						heading.setVisibility( View.GONE );
					}
					if (line != null) {
						line.setVisibility( View.GONE );
					}
					if (textView != null) {
						textView.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.shoutcast_heading );
				line = trackInfoView.findViewById( R.id.shoutcast_line );
				textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility( View.VISIBLE );
					}
					if (line != null) {
						line.setVisibility( View.VISIBLE );
					}
					if (textView != null) {
						textView.setText( trackInfoShoutcast );
						textView.setVisibility( View.VISIBLE );
					}
				} else {
					if (heading != null) {
						heading.setVisibility( View.GONE );
					}
					if (line != null) {
						line.setVisibility( View.GONE );
					}
					if (textView != null) {
						textView.setVisibility( View.GONE );
					}
				}
				heading = trackInfoView.findViewById( R.id.description_heading );
				line = trackInfoView.findViewById( R.id.description_line );
				textView = (TextView)trackInfoView.findViewById( R.id.description_text );
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility( View.VISIBLE );
					}
					if (line != null) {
						line.setVisibility( View.VISIBLE );
					}
					if (textView != null) {
						textView.setText( trackInfoDescription );
						textView.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the description has been laid
							// out.
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility( View.GONE );
					}
					if (line != null) {
						line.setVisibility( View.GONE );
					}
					if (textView != null) {
						textView.setVisibility( View.GONE );
					}
				}
			}
			break;
		case 3: {
			// Live streams get a status fetch unless their uri was the last bad one; other tracks
			// get an asset or remote info fetch. Each result ends in showTrackInfo, which removes
			// dialog 3 and opens dialog 2.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad( item.uri )) {
						pendingTrackInfoItem = item;
						HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded( TrackMetadata2 metadata ) {
								// A null or empty result marks the uri as bad, so the next request
								// for it skips the fetch.
								if (metadata == null || metadata == TrackMetadata2.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo( item, metadata );
							}
						};
						HtmlFetchTask task = new HtmlFetchTask( listener );
						trackInfoTask = task;
						task.execute( new String[]{ item.uri } );
						return;
					}
					showTrackInfo( item, TrackMetadata2.empty() );
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded( final String title, final String album, final String artist, final String year ) {
						// The dialog is shown first with empty metadata, which clears artist,
						// album and year. The runnable posted next runs after the one
						// showTrackInfo posted, so the fields are filled afterwards and dialog 2
						// is shown again with them.
						showTrackInfo( item, TrackMetadata2.empty() );
						if (handler != null) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									// Only a non-empty loaded title replaces the one from the
									// item.
									if (title != null && title.length() > 0) {
										trackInfoTitle = title;
									}
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									if (showingTrackInfo) {
										showDialog( 2 );
									}
								}
							} );
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask( listener );
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
						// empty folder leaves the uri alone.
						String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
						task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									showTrackInfo( item, TrackMetadata2.empty() );
								}
							} );
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask( listener );
				trackInfoTask = task;
				task.execute( new String[]{ item.uri } );
				return;
			}
			// Without an item the progress dialog is removed and an error event logged.
			if (handler != null) {
				handler.post( new Runnable() {
					@Override
					public void run() {
						Audio72242.this.removeDialog( 3 );
					}
				} );
			}
			Analytics.logEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
			break;
		}
		}
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			dialog = new AlertDialog.Builder( this )
					.setTitle( R.string.track_info_dialog_title )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick( DialogInterface dialog, int which ) {
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel( DialogInterface dialog ) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog( this );
			dialog = progressDialog;
			progressDialog.setMessage( getString(R.string.getting_track_info));
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dialog ) {
					// Cancelling the progress dialog stops the fetch and removes the dialog only
					// while a task exists.
					if (trackInfoTask != null) {
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						Audio72242.this.removeDialog( 3 );
					}
				}
			} );
			break;
		}
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	private void showTrackInfo( final AudioItem item, final TrackMetadata2 metadata ) {

		// The task and pending item are cleared at once, while the dialog work is posted to the UI
		// thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					Audio72242.this.removeDialog( 3 );
					String shoutcastInfo;
					// With metadata, the title becomes the item title, two line separators and the
					// song title when one is present; the stream status lines come from the
					// metadata's online flag, listener counts and bitrate.
					if (metadata != null && metadata != TrackMetadata2.empty()) {
						String line = System.getProperty( "line.separator" );
						trackInfoTitle = metadata.getSongTitle().length() > 0
											? item.title + line + line + metadata.getSongTitle()
											: item.title;
						shoutcastInfo = getString(
								metadata.online != 0 ? R.string.metadata_status_online
													 : R.string.metadata_status_offline) + line
									  + getString( R.string.metadata_current_listeners,
													  metadata.currentListeners, metadata.uniqueListeners )
									  + line
									  + getString( R.string.metadata_peak_listeners, metadata.peakListeners )
									  + line
									  + getString( R.string.metadata_max_listeners, metadata.maxListeners )
									  + line
									  + getString( R.string.metadata_bitrate, metadata.bitrate );
					} else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared here, so dialog 2 hides those sections
					// unless track info loaded for a file fills them in afterwards.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					// The analytics label depends on whether the uri is now the last bad one.
					Analytics.logEvent( "Audio", "Show Track Info",
							isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html" );
				}
			} );
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode( this );
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent( "com.dradatec.karamna.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
		}
		if (!cacheServiceBound) {
			// True here only means the binding was requested; the connection callback sets the
			// flag again.
			cacheServiceBound = bindService( new Intent( "com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class ), cacheServiceConnection, BIND_AUTO_CREATE );
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter( "com.dradatec.karamna.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.dradatec.karamna.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.dradatec.karamna.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.dradatec.karamna.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter( "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.dradatec.karamna.SetRingtoneService.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.dradatec.karamna.Audio72242.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio72242_PlaylistManager.isSavingOrExpanding( this )) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			// Unbinds even when only a bind was requested, and resets both flags so onStart binds
			// again.
			unbindService( audioServiceConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService( cacheServiceConnection );
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so onStart and the updates look them up afresh.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshSpinning, so a spinner is not restored after returning.
		stopRefreshAnimation();
	}

	private void updatePlayPauseButtons( boolean isPlaying ) {
		// The play state counts only when the service is playing this playlist; exactly one of the
		// play and pause buttons is visible afterwards.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		ImageButton button = playButton;
		if (button == null) {
			button = playButton = (ImageButton)findViewById( R.id.play );
		}
		if (button != null) {
			if (isPlaying) {
				button.setVisibility( View.GONE );
			} else {
				button.setVisibility( View.VISIBLE );
			}
		}
		button = pauseButton;
		if (button == null) {
			button = pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if (button != null) {
			if (isPlaying) {
				button.setVisibility( View.VISIBLE );
			} else {
				button.setVisibility( View.GONE );
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences( "com.dradatec.karamna.AudioActivity", MODE_PRIVATE );
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins. Because loadSavedShuffleMode returns null only without a
		// preferences object, the playlist and service fallbacks are used only then.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as for shuffle: stored value, then the playlist, then the service, then OFF.
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage ) {
		// The service gets the mode through its own setter, the activity's list by field; the icon
		// is updated, and the name is stored under REPEAT_MODE before the optional toast.
		if (audioService != null) {
			audioService.setRepeatMode( mode );
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon( mode );
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast( toastMessage );
		}
	}
}
