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
import android.media.MediaMetadataRetriever;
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

public class Audio73630 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener,
		ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener
{
	// ========================================
	// Constants
	
	private static final String PLAYLIST_ID = "Audio73630/playlist_68";
	/**
	 * Category passed to every Analytics.logEvent call in this class and returned by
	 * getAnalyticsCategory.
	 */
	protected static final String ACTIVITY_GROUP = "Audio";
	protected static final String ACTIVITY_LABEL = "Audio73630";
	/**
	 * Playlist file name sent as the FILENAME extra for save, load and expand requests, and to
	 * buildLoadIntent for the reload after a download.
	 */
	private static final String PLAYLIST_DATA_FILENAME = "Audio73630_playlist.json";
	/**
	 * Cache data file the cache service is pointed at once bound; the second name is handed to
	 * mergeAndDeleteFile in cacheConnection.
	 */
	private static final String CACHE_DATA_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_DATA_FILENAME = "Audio73630_cache.dat";

    /**
     * Keys in this activity's getPreferences file, written by saveListPosition;
     * restoreListPosition reads back only the scroll position.
     */
    private static final String SCROLL_POSITION = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Maximum playlist age passed to the manager on load: 24 * 60 * 60 * 1000 = 86,400,000
	 * milliseconds.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * Actions and extras sent to AudioService and AudioCacheService; the receiving service matches
	 * them by these exact strings.
	 */
	private static final String INTENT_PLAY = "com.dradatec.karamna.audio.action.PLAY";
	private static final String INTENT_START = "com.dradatec.karamna.audio.action.START";
	private static final String TRACK_INDEX = "com.dradatec.karamna.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.dradatec.karamna.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "com.dradatec.karamna.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_PREFIX = "com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = "com.dradatec.karamna.extra.TITLE";
	private static final String PLAYLIST_LOAD_INTENT = "com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT";
	private static final String ACTION_DOWNLOAD = "com.dradatec.karamna.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.dradatec.karamna.AudioCache.action.DELETE";
	private static final String FROM_URI = "com.dradatec.karamna.extra.FROM_URI";
	private static final String AUTOPLAY = "com.dradatec.karamna.extra.AUTOPLAY";
	private static final String AUTOPLAY_INTENT = "com.dradatec.karamna.extra.AUTOPLAY_INTENT";

	/**
	 * Actions and extras for Audio73630_PlaylistManager; the resource-id extras carry the track
	 * arrays used by expandPlaylist.
	 */
	private static final String INTENT_SAVE = "com.dradatec.karamna.Audio73630.PlaylistManager.action.SAVE";
	private static final String INTENT_LOAD = "com.dradatec.karamna.Audio73630.PlaylistManager.action.LOAD";
	private static final String INTENT_EXPAND = "com.dradatec.karamna.Audio73630.PlaylistManager.action.EXPAND";
	private static final String FILENAME = "com.dradatec.karamna.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dradatec.karamna.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast actions and extras from the player, all handled in AudioServiceReceiver and
	 * registered together in onStart.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.dradatec.karamna.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.dradatec.karamna.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.dradatec.karamna.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.dradatec.karamna.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.dradatec.karamna.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.dradatec.karamna.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.dradatec.karamna.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.dradatec.karamna.extra.ERROR_MESSAGE";

	/**
	 * Results from SetRingtoneService; only the error broadcast leads to visible output, a Toast
	 * in SetRingtoneReceiver.
	 */
	private static final String BROADCAST_RINGTONE_SET = "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.dradatec.karamna.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE";

	/**
	 * Replies from the playlist manager, registered in onStart and dispatched in
	 * PlaylistManagerReceiver.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.dradatec.karamna.Audio73630.PlaylistManager.broadcast.ERROR";

	/**
	 * Context menu group ids; each added item uses the track number as its item id, so
	 * onContextItemSelected picks the action from the group and the track from the item id.
	 */
	private static final int MENU_RINGTONE_GROUP_ID = 1;
	private static final int MENU_NOTIFICATION_GROUP_ID = 2;
	private static final int MENU_ALARM_GROUP_ID = 3;
	private static final int MENU_SHARE_GROUP_ID = 4;
	private static final int MENU_INFO_GROUP_ID = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY_ITEM_GROUP_ID = 11;
	private static final int MENU_DOWNLOAD_ITEM_GROUP_ID = 12;
	private static final int MENU_CANCEL_DOWNLOAD_ITEM_GROUP_ID = 13;
	private static final int MENU_PLAY_ITEM_GROUP_ID = 14;
	private static final int MENU_PLAY_ITEM_NO_CACHE_GROUP_ID = 15;
	private static final int MENU_PAUSE_ITEM_GROUP_ID = 16;
	private static final int MENU_STOP_ITEM_GROUP_ID = 17;
	private static final int MENU_REMOVE_ITEM_GROUP_ID = 18;
	private static final int MENU_DELETE_ITEM_GROUP_ID = 19;

	/**
	 * Ids for the deprecated showDialog mechanism: the wait dialog starts the info fetch in
	 * onPrepareDialog, and the info dialog shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_AUDIO_WAIT = 3;

	/**
	 * Codes that name which sound to set; they are reused as runtime permission request codes and
	 * stored in pendingPermissionCode, so onRequestPermissionsResult maps them back to a
	 * RingtoneManager type.
	 */
	private static final int RC_RINGTONE_MANAGER = 1;
	private static final int RC_NOTIFICATION_MANAGER = 2;
	private static final int RC_ALARM_MANAGER = 3;
	/**
	 * startActivityForResult code for the system write-settings screen, checked in
	 * onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
    
    // ========================================
    // Static fields
    
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one ad policy; isAdAllowed asks it with the
	 * key "none".
	 */
	private static AndromoActivity.AdPolicy featureGate = new AndromoActivity.AdPolicy();
	
    // ========================================
    // Member fields

	private int controlsColor;
	/**
	 * Last text given to setTrackTitle; receivers compare it with the no_track string to decide
	 * whether to clear or keep it, and it survives recreation through the saved state.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; a null value makes the play, pause,
	 * stop and sync paths do nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True while the cache service is bound, so onStop unbinds only what onStart actually bound.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created in onCreate, which must run before onStart registers receivers with it.
	 */
	private LocalBroadcastManager broadcastManager;
	private Audio73630.PlaylistCacheTask cacheTask;
	/**
	 * Root of the track-info dialog's content, inflated in onCreateDialog and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Track-info values shown by onPrepareDialog; the fetch callbacks and fillTrackInfo write
	 * them, and onSaveInstanceState keeps them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; when it comes back from saved state, onCreate treats track
	 * info as restoring and loads the playlist with a zero age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch, cancelled from the wait dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata came back empty; isNewHtml then skips fetching it
	 * again. Volatile so a write from another thread is seen by later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist is managed by Audio73630_PlaylistManager; it decides whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next setupRecycler or service connection plays track 0 under the same
	 * stopped-or-other-playlist guard used for autoPlayTrack.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view shows progress; null until the menu is built or
     * when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * replay it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is open; onCreate uses it to load the playlist with a zero age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to ResourceHelper.getTitle to build the fallback share text.
	 */
	int activityIndex = -1;
	/**
	 * The sound-setting request waiting for a permission answer; -1 in either field means nothing
	 * is pending, and both are always set or cleared together.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Replaced in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the visible one instead of
	 * queuing behind it.
	 */
	private Toast trackToast = null;
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBinding goes true when bindService is called; together the flags stop onStart from
	 * binding twice and tell onStop whether to unbind.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBinding = false;
	/**
	 * Switches for the context menu entries; onContextItemSelected checks them again before
	 * acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareActionEnabled = false;
	/**
	 * Current phase of the paused-time blink, flipped on each tick.
	 */
	private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post their dialog and view work
     * through it.
     */
    private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and setupRecycler
	 * or onServiceConnected reset it to -1 once it has been handled.
	 */
	private int autoPlayTrack = -1;

	// Blinks the current time while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    	@Override
    	public final void run() {
			if (currentTimeView != null) {
				// Shows the label when titleVisible is true and hides it otherwise, then flips the
				// flag, so successive ticks alternate.
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = ! titleVisible;
			}
		}
	});
    
    /**
     * Expanding the refresh item's action view is what shows progress; without a menu item yet,
     * the request is parked in progressWhenReady for onCreateOptionsMenu.
     */
    private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
    
    /**
     * Clears the parked request in both cases, so a menu built later does not start showing
     * progress.
     */
    private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	/**
	 * Label used in the setAsSound toasts; any type other than the three RingtoneManager constants
	 * throws IllegalArgumentException.
	 */
	private String soundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
				
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
				
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
    
    /**
     * A file shared by name with the key "com.dradatec.karamna.AudioActivity", separate from
     * getPreferences. It holds the repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns OFF when the key was never written; a stored name matching no constant makes valueOf
     * throw IllegalArgumentException. It returns null only when getPrefs does, which lets
     * getRepeatMode use its fallbacks.
     */
    private Playlist.RepeatMode loadRepeatMode() {
    	final SharedPreferences prefs = getPrefs();
    	return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
    			Playlist.RepeatMode.OFF.name())) : null);
    }
    
    /**
     * Applies the mode to the service, the local playlist, the icon and the preference file in
     * that order; commit writes synchronously. A null or empty message, as the options menu
     * passes, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
    	updateRepeatIcon(newMode);
    	final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    
    /**
     * Returns SEQUENTIAL when the key was never written; null only when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
    	final SharedPreferences prefs = getPrefs();
    	return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
    			Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }
    
    /**
     * Turning shuffle on reshuffles the local playlist; turning it off only sets the mode field
     * and reorders nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String message) {
    	if (playlist != null) {
    		playlist.shuffleMode = newMode;
    		if (newMode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
		final Playlist srvPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (srvPlaylist != null) {
			srvPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when there is no local playlist or
				// hasSameOrder reports its order differs from the local one, so a playlist shared
				// with the activity and just shuffled above is not shuffled a second time.
				if (playlist == null || ! srvPlaylist.hasSameOrder(playlist)) {
					srvPlaylist.shuffle();
				}
			}
		}
    	updateShuffleIcon(newMode);
    	final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
    }
    
    /**
     * The stored preference wins; only if loading gives null does the value fall back to the local
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode rc = loadRepeatMode();
    	if (rc == null) {
    		if (playlist != null) {
    			rc = playlist.repeatMode;
    		}
    		else if (audioService != null) {
    			rc = audioService.getRepeatMode();
    		}
    		else {
    			rc = Playlist.RepeatMode.OFF;
    		}
    	}
    	return rc;
    }
    
    /**
     * Same order as getRepeatMode: stored value, local playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode rc = loadShuffleMode();
    	if (rc == null) {
    		if (playlist != null) {
    			rc = playlist.shuffleMode;
    		}
    		else if (audioService != null) {
    			rc = audioService.getShuffleMode();
    		}
    		else {
    			rc = Playlist.ShuffleMode.SEQUENTIAL;
    		}
    	}
    	return rc;
    }
    
    private void updateModeIcons() {
    	updateShuffleIcon(getShuffleMode());
    	updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * A color of -1 means none was given: the accent then comes from the toolbar theme's primary
     * text color, and if there is no toolbar theme the previous accentColor stays. Mode icons use
     * a secondary color derived from the accent, and updateShuffleIcon and updateRepeatIcon later
     * retint them by mode.
     */
    private void applyTheme(int color) {
    	if (color == -1) {
    		final int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
        	if (theme != 0) {
        		color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
        		accentColor = color;
        	}
    	}
    	else {
    		accentColor = color;
    	}
		iconColor = accentColor;
    	// iconColor starts as the accent and becomes the theme's secondary text color when a
    	// toolbar theme exists.
    	final int theme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
    	if (theme != 0) {
    		iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), accentColor);
    	}
    	final ImageView play = (ImageView)findViewById(R.id.play);
    	if (play != null) {
    		play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	final ImageView pause = (ImageView)findViewById(R.id.pause);
    	if (pause != null) {
    		pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	final TextView title = (TextView)findViewById(R.id.track_title);
    	if (title != null) {
    		title.setTextColor(accentColor);
    	}
    	final TextView played = (TextView)findViewById(R.id.time_current);
    	if (played != null) {
    		played.setTextColor(accentColor);
    	}
    	final ImageView prev = (ImageView)findViewById(R.id.prev);
    	if (prev != null) {
    		prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	final ImageView next = (ImageView)findViewById(R.id.next);
    	if (next != null) {
    		next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    	}
    	final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (shuffle != null) {
    		shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    	}
    	final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeat != null) {
    		repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    	}
    	final TextView total = (TextView)findViewById(R.id.time_total);
    	if (total != null) {
    		total.setTextColor(accentColor);
    	}
    }
	
	/**
	 * The tint carries the mode: iconColor for sequential, accentColor for shuffle. SHUFFLE keeps
	 * whatever drawable the button already has.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode newMode) {
		final ImageButton imgContainer = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imgContainer != null) {
			int color;
			
			switch (newMode) {
				case SEQUENTIAL:
					imgContainer.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
					
				case SHUFFLE:
					color = accentColor;
					break;
				
				default:
					imgContainer.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					color = iconColor;
					break;
			}
			imgContainer.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
    
    /**
     * OFF uses the plain repeat drawable in iconColor; ALL_TRACKS the same drawable in
     * accentColor; ONE_TRACK the repeat-one drawable in accentColor. The tint applied after the
     * switch is the one that remains.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
    	final ImageView imgContainer = (ImageView)findViewById(R.id.indicator_repeat);
    	if (imgContainer != null) {
    		int color;
    		switch (mode) {
    			case OFF:
    				imgContainer.setImageDrawable(getResources().getDrawable(
    						R.drawable.ic_repeat_black_24dp));
    				color =  iconColor;
    				break;
    				
    			case ALL_TRACKS:
    				imgContainer.setImageDrawable(getResources().getDrawable(
    						R.drawable.ic_repeat_black_24dp));
    				imgContainer.setColorFilter(ThemeUtils.getThemeAttrColor(this,
    						R.attr.colorPrimary));
    				color = accentColor;
    				break;
    				
    			case ONE_TRACK:
    				imgContainer.setImageDrawable(getResources().getDrawable(
    						R.drawable.ic_repeat_one_black_24dp));
    				color = accentColor;
    				break;
    				
    			default:
    				imgContainer.setImageDrawable(getResources().getDrawable(
    						R.drawable.ic_repeat_black_24dp));
    				color = iconColor;
    				break;
    		}
    		imgContainer.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
    
    /**
     * One listener serves both OK and Cancel, so it must switch on the button id; back or a touch
     * outside goes to cancelListener instead.
     */
    private void showConfirmation(final String message, final DialogInterface.OnClickListener listener,
    		final DialogInterface.OnCancelListener cancelListener)
    {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
    }
	
	/**
	 * Before Android M there is no runtime gate for system settings, so this is true there.
	 */
	private boolean canWriteSettings() {
		boolean rc = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			rc = Settings.System.canWrite(this);
		}	
		return rc;
	}
	
	/**
	 * The pending code and track are stored before the dialog so onActivityResult can resume the
	 * same request; OK opens the system write-settings screen for this package, and every other
	 * outcome clears them.
	 */
	private void requestWriteSettingsPermission(final int code, final int track)
	{
		pendingPermissionCode = code;
		pendingPermissionTrack = track;
		final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dlg, int id) {
				switch (id) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
						break;
					
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    					intent.setData(Uri.parse("package:com.dradatec.karamna"));
        				startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					
					default:
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dlg) {
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		};
		final String message = getString(R.string.write_settings_permission_request);
		showConfirmation(message, onClick, onCancel);
	}
    
    /**
     * True when there is no TelephonyManager; PHONE_TYPE_NONE means the device has no phone radio.
     * Callers use it to hide the ringtone entry and to refuse ringtones in setAsSound.
     */
    private boolean hasCellularService() {
        boolean rc = true;
        final TelephonyManager tel =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            rc = (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return rc;
    }
    
    /**
     * The view is looked up once and cached; onStop clears the seek bar and title caches so they
     * are looked up again later.
     */
    private void setCurrentTimeText(final String text) {
    	if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }
    
    private void setTotalTimeText(final String text) {
    	if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }
	
	/**
	 * statusText is stored even if the view cannot be found, so later comparisons still see the
	 * latest title.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
    
	private void stopTitleBlink() {
		// Does nothing until currentTimeView has been looked up, since restoring the label's
		// visibility needs the view.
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
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			// Sets the bar and the label to the start; the label text is always "0:00" here.
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
    
    // ========================================
    // Private interface
	// ========================================
    
	private String describeTrackItem(final AudioItem trackItem) {
		// Builds "title (artist, album, year)", dropping absent parts and the parentheses when all
		// three are absent. Example: title "Song", empty artist, album "Hits", year "1999" gives
		// "Song (Hits, 1999)", then wrapped by the listening_to string.
		String description = "";
		if (trackItem != null) {
			final String title = trackItem.title;
			if (title != null && title.length() > 0) {
				final String artist = trackItem.artist;
				final String album = trackItem.album;
				final String year = trackItem.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				String info = "";
				if (hasArtist || hasAlbum || hasYear) {
					info += " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasAlbum) {
						info += album;
						if (hasYear) {
							info += ", " + year;
						}
					}
					else if (hasYear) {
						info += year;
					}
					info += ")";
				}
				description = title + info;
				// The uri is appended only in the titled branch and only when the item says its
				// URL is visible; an untitled item falls back to the uri alone.
				if (trackItem.isUrlVisible()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += trackItem.uri;
				}
			}
			else {
				final String url = trackItem.uri;
				if (url != null && url.length() > 0) {
					description = trackItem.uri;
				}
			}
		}
		// An empty description stays empty, so the caller's fallback names the app.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}
    
    private void saveListPosition() {
    	if (layoutManager != null) {
    		// NO_POSITION, returned when no row is fully visible or the list is empty, is stored
    		// as 0.
    		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (pos == RecyclerView.NO_POSITION) {
    			pos = 0;
    		}
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
	    			editor.putInt(SCROLL_POSITION, pos);
	    			if (playlist != null) {
	    				// Playback state and current index are written alongside the scroll
	    				// position.
	    				editor.putString(PLAYER_STATE, playlist.playbackState.name());
	    				editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
	    			}
	    			editor.commit();
	    		}
	    	}
    	}
    }
    
    private void restoreListPosition() {
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		// Defaults to the top when nothing was saved.
    		int pos = prefs.getInt(SCROLL_POSITION, 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(pos);
    		}
    	}
    }
    
    private boolean isPlayingThisPlaylist() {
    	// Gate for most UI updates: AudioServiceReceiver drops every broadcast unless this is
    	// true, and prev/next choose between the service and the local playlist with it.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private boolean isNewHtml(final String html) {
    	// False for null and for the uri that last returned empty metadata, which makes
    	// live-stream info skip a fetch already known to fail.
    	return (html != null && ! html.equals(lastBadHtml));
    }
    
    private boolean cacheFileExists(final String path) {
    	// False when the cache service is not bound or the name is null or empty; otherwise the
    	// name is mapped to a path by the service and checked on disk.
    	return cacheService != null && path != null && path.length() > 0 &&
    			new File(cacheService.getFilePath(path)).exists();
    }
    
    private void showToast(final String message)
    {
    	// Null or empty messages are ignored.
    	if (message != null && message.length() > 0) {
	    	if (trackToast == null) {
	    		trackToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (trackToast != null) {
	    		trackToast.setText(message);
	    		trackToast.show();
	    	}
    	}
    }
    
    private static boolean isStorageMounted() {
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Copies the service's playback position into the given playlist and hands
     * the playlist to the service.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
    	// Nothing happens without a service or a new playlist; when the service holds no playlist,
    	// the new one is still handed over.
    	if (audioService != null && newPlaylist != null) {
    		final Playlist srvPlaylist = audioService.getPlaylist();
    		if (srvPlaylist != null) {
    			Playlist.clearCache();
    			// When the service already holds the activity's current playlist, index matching
    			// is skipped and only the playback state is copied.
    			if (! srvPlaylist.isEqualTo((Object)playlist)) {
    				// A service playing a different playlist is left untouched: no state copy and
    				// no hand-off.
    				if (! srvPlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				// The service's own index is trusted only while the new list's item at it is
    				// the one the service is playing. Otherwise the playing item is looked up in
    				// the new list, first by identity and then by URL, which covers a reload that
    				// rebuilt the item objects.
    				int currentTrackNumber = srvPlaylist.getCurrentIndex();
    				if (currentTrackNumber == -1 ||
    						! AudioItem.isSameTrack(newPlaylist.getItem(currentTrackNumber),
    						audioService.getCurrentItem()))
    				{
    					final AudioItem currentTrackItem = audioService.getCurrentItem();
    					if (currentTrackItem != null) {
    						currentTrackNumber = newPlaylist.indexOf(currentTrackItem);
    						if (currentTrackNumber == -1) {
    							currentTrackNumber = newPlaylist.indexOf(currentTrackItem.uri);
    						}
    					}
    					else {
    						currentTrackNumber = -1;
    					}
    				}
    				// Example: the service was at index 3, but a reload moved that track to index
    				// 2, so item 3 no longer matches; the lookup finds it at 2 and the new list's
    				// index becomes 2. A result of -1 leaves the new list's own index.
    				if (newPlaylist.isValidIndex(currentTrackNumber)) {
    					newPlaylist.setCurrentIndex(currentTrackNumber);
    				}
    			}
    			// State is copied whenever the service has a playlist, so the list rows reflect
    			// playing or paused for the new object.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		// Reset to 0 on every hand-off, as each other hand-off in this class does.
    		audioService.startPosition = 0;
    	}
    }
    
    // ========================================
    // Inner/Nested classes
    // ========================================

    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * Activity whose playlist and services are read; it must be assigned before execute, since
    	 * every step goes through it.
    	 */
    	Audio73630 activity;
    	
		@Override
        protected final Boolean doInBackground(Void... inputs) {
            boolean rc = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
            	// DELETE holds whether caching is enabled; when it is false, exists is false for
            	// every entry, so every downloaded flag is cleared.
            	final boolean DELETE = CachePreferences.isCacheEnabled();
            	final boolean DOWNLOAD = CachePreferences.isAutoDownloadEnabled();
            	if (activity.audioService != null) {
                	boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                	// When the service plays another playlist, isCurrentPlaylist is false, which
                	// already keeps the per-item playback states below from being set.
                	AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                	int nTracks = activity.playlist.size();
                	// The loop also stops when the task is cancelled, as onStop does.
                	for (int i = 0; i < nTracks && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(url)) {
                            	CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            	// A downloaded entry whose file is gone is reset to not
                            	// downloaded.
                            	if (cacheItem.downloaded) {
                            		boolean exists = (DELETE && activity.cacheFileExists(cacheItem.fileName));
                            		if (! exists) {
                            			// Reset the entry
                            			activity.cacheService.setDownloaded(url, false);
                            			rc = true;
                            		}
                            	}
                            	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            		boolean exists = (DELETE && activity.cacheFileExists(cacheItem.fileName));
                            		if (exists) {
                            			activity.cacheService.setDownloaded(url, true);
                            		}
                            		else {
                            			activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                            		}
                            		rc = true;
                            	}
                            	final CacheItem.CacheState state = cacheItem.state;
                            	// With auto-download on, queued remote items start downloading;
                            	// live streams are never downloaded.
                            	if (DOWNLOAD && (state == CacheItem.CacheState.QUEUED)) {
                            		if (item.isRemote() && ! item.type.isLiveStream()) {
                            			activity.cacheService.downloadFile(item.uri, false);
                            		}
                            	}
                            	else if ((state == CacheItem.CacheState.PLAYING ||
                            			state == CacheItem.CacheState.STREAMING) &&
                            			(! isCurrentPlaylist || ! isCurrentItem)) {
                        			activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                        			rc = true;
                            	}
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its state as is.
                            if (isCurrentPlaylist && isCurrentItem) {
                            	if (activity.audioService.isPlaying()) {
                            		if (activity.audioService.isStreaming()) {
                        				activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                        				rc = true;
                            		}
                            		else {
	                        			activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
	                        			rc = true;
                            		}
                            	}
                            	else if (activity.audioService.isPaused()) {
                            		activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                        			rc = true;
                            	}
                            }
                        }
                	}
            	}
            	else {
	            	// Without a player service only the file checks above are repeated.
	            	int nTracks = activity.playlist.size();
	            	for (int i = 0; i < nTracks && ! isCancelled(); ++i) {
	                    AudioItem item = activity.playlist.getItem(i);
	                    if (item != null) {
	                        final String url = item.uri;
	                        if (activity.cacheService.isInCache(url)) {
	                        	CacheItem cacheItem = activity.cacheService.getCacheItem(url);
	                        	if (cacheItem.downloaded) {
	                        		boolean exists = (DELETE && activity.cacheFileExists(cacheItem.fileName));
	                        		if (! exists) {
	                        			// Reset the entry
	                        			activity.cacheService.setDownloaded(url, false);
	                        			rc = true;
	                        		}
	                        	}
	                        	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                        		boolean exists = (DELETE && activity.cacheFileExists(cacheItem.fileName));
	                        		if (exists) {
	                        			activity.cacheService.setDownloaded(url, true);
	                        		}
	                        		else {
	                        			activity.cacheService.setState(url, CacheItem.CacheState.NONE);
	                        		}
	                        		rc = true;
	                        	}
	                        }
	                    }
	            	}
            	}
            }
            else if (activity.playlist != null) {
            	AudioCacheService service = activity.cacheService;
            }
            return rc;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
        	// A cancelled task never redraws, and an unchanged cache skips the redraw.
        	if (! isCancelled()) {
	            if (result && activity.recyclerView != null) {
	                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
	            }
        	}
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context ctx, final Intent intent)
        {
        }
    }
    
	/**
	 * Updates the controls from player broadcasts; every action is ignored unless the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context ctx, final Intent intent)
        {
			final String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				// Not for this playlist
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				final String state = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(PLAYER_TYPE, 0);
				// valueOf throws if the state extra is absent or names no constant.
				final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
					// Preparing shows the service's title and the pause button and resets progress
					// to 0:00; blinking stops.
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
						resetSeekBar();
		    			updatePlayPauseButtons(false);
		    			stopTitleBlink();
		    			// The title is cleared unless it already shows the no_track text, which is
		    			// left in place.
		    			if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
		    				setTrackTitle("");
		    			}
						break;
						
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
	        			stopTitleBlink();
						break;
					
					// Paused shows the play button and starts the time blink.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					
					default:
						break;
				}
				// Every state change redraws the list so row markers follow the player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String status = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
		    	// Empty text becomes the no_track string. While stopped, a non-empty text is
		    	// blanked unless the title already reads no_track; e.g. stopped with "Song A"
		    	// showing and "Song A" received gives "".
		    	if (status == null || status.length() == 0) {
		    		status = getString(R.string.no_track);
		    	}
        		else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
        			if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
        				status = "";
		    		}
        		}
	    		setTrackTitle(status);
			}
			else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Nothing to do
			}
			else if (BROADCAST_ERROR.equals(action)) {
				// A null message leaves the current title.
				final String title = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (title != null) {
					setTrackTitle(title);
				}
			}
        }
    }
	
    /**
     * Adopts playlists produced by the manager, which hands them over through its static current
     * playlist rather than in the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context ctx, final Intent intent)
        {
			final String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist field is replaced, since it compares the service's
				// list with the old one; a service with no playlist counts as current.
				final boolean currentPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read before replacing the playlist because their fallbacks read the
				// playlist field.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio73630_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecycler();
					updateModeIcons();
					// Saves the adopted playlist through the manager.
					savePlaylist();
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// A paused service restarts the blink, since refreshPlaybackUi stops it only
					// on the not-playing path.
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			}
			else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				// The manager reported no playlist loaded, so it is rebuilt from resources, which
				// also shows refresh progress.
				expandPlaylist();
			}
			else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				final boolean currentPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio73630_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupRecycler();
					updateModeIcons();
					if (currentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Ends refresh progress even when no playlist came back.
				showRefreshAction();
			}
			else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// Nothing to do
			}
			else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				final String status = intent.getStringExtra(EXTRA_STATUS);
				if (status != null) {
					final PlaylistStatus extStatus = PlaylistStatus.valueOf(status);
					switch (extStatus) {
						// An expansion error ends refresh progress; other error statuses are
						// ignored here.
						case ERROR_EXPANDING:
							showRefreshAction();
							break;
						
						default:
							break;
					}
				}
			}
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context ctx, final Intent intent)
        {
			final String action = intent.getAction();
			// Success needs no action; only the error broadcast shows its message.
			if (! BROADCAST_RINGTONE_SET.equals(action)) {
				if (BROADCAST_RINGTONE_ERROR.equals(action)) {
					Toast.makeText(Audio73630.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
							Toast.LENGTH_LONG).show();
				}
			}
        }
    }
    
    // ========================================
    // AndromoActivity abstract methods and overrides
    // ========================================
    
    @Override
	protected final void initContentView()
    {
    	setContentView(R.layout.audio_main);
    }
    
    @Override
	protected final String getAnalyticsCategory()
    {
    	return ACTIVITY_GROUP;
    }
    
    @Override
    protected final String getActivityTitle() {
    	return getString(R.string.Audio73630_activity_title);
    }
    
    @Override
	protected final boolean isAdAllowed()
    {
    	return featureGate.isAllowed(this, "none");
    }
    
    @Override
	protected final boolean isDrawerEnabled()
    {
		return false;
    }
        
    @Override
	public final String[] getActivityClasses()
    {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
    @Override
	public final void loadContentAd()
    {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	// ========================================
    // Activity override methods
    // ========================================

    @Override
    protected final void applyThemeColor(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background as it is; the foreground goes to
        // applyTheme, where -1 means the toolbar theme color.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyTheme(foregroundColor);
    }
    
	@Override
	protected void onRestart()
    {
		super.onRestart();
		// Only expandable playlists react: an EXPANDED status expands again, a SAVED one reloads
		// with a one-day maximum age, and anything else does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio73630_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLISECS);
			}
		}
	}
    
    @Override
	public void onStart()
	{
    	super.onStart();
    	// The play mode is read from preferences on every start.
    	playerType = PodcastPreferences.getDefaultPlayMode(this);

    	// cacheBound takes bindService's result, so a failed bind is not unbound in onStop.
    	if (!cacheBound) {
    		cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    	}
    	// serviceBinding blocks a second bind while a connection is pending.
    	if (! serviceConnected && ! serviceBinding) {
    		serviceBinding = true;
			Intent intent = new Intent(INTENT_START, null,
					this, AudioService.class);
    		intent.putExtra(PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	// Each receiver is created and registered once per start; onStop unregisters it and sets
    	// the field back to null.
    	if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
    	if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
    	// audioService keeps its value across a stop, since only onDestroy clears it, so this may
    	// paint from the earlier service before onServiceConnected runs again.
    	refreshPlaybackUi();
	}
    
    @Override
	public void onStop()
    {
    	// An expandable playlist is saved unless the manager is already saving.
    	super.onStop();
    	if (playlistExpandable && ! Audio73630_PlaylistManager.isBusySaving(this)) {
    		savePlaylist();
    	}
    	// Cancelling here keeps a cache task from reading services that are about to be unbound.
    	if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
    	if (serviceConnected || serviceBinding) {
	    	unbindService(playerConnection);
	    	serviceConnected = false;
	    	serviceBinding = false;
    	}

    	if (cacheBound) {
	    	unbindService(cacheConnection);
	    	cacheBound = false;
	    	// Cleared so no cache call goes to an unbound service.
	    	cacheService = null;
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
    	// Cached views are dropped so the next start looks them up again.
    	trackTitleView = null;
    	seekBar = null;
    	// Also clears any parked progress request.
    	showRefreshAction();
    	// The blink restarts from onServiceConnected when the next start binds again while paused.
    	if (titleBlinker != null) {
    		titleBlinker.stop();
    	}
    	// The label is left visible, since the blink may have stopped on a hidden phase.
    	if (currentTimeView != null) {
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
	@Override
    protected void onUserLeaveHint() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		// Needed before onStart registers receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	
		setActivityTitle(R.string.Audio73630_activity_title);
	    
		// NO_ID leaves the inflated root with the id from its own layout instead of overriding it,
		// so applyThemeColor can still find the controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		final ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		final ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		
		// The recycler is required: later methods call it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Set when track info was showing or being fetched: the playlist is then reloaded at once.
        boolean restoreTrackInfo;
        if (savedInstanceState != null) {
        	restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = restoreTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoreTrackInfo = true;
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
	        progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
        	restoreTrackInfo = false;
        }
        Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreation does not replay the track.
		if (savedInstanceState == null && intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
        autoPlayPending = false;
        // While the manager is already loading, no new request is made; its reply arrives through
        // PlaylistManagerReceiver.
        if (! Audio73630_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
            		R.array.Audio73630_track_types, R.array.Audio73630_track_files);
            if (playlistExpandable) {
	            refreshNeeded = true;
	            // A normal start accepts a saved playlist up to 86,400,000 ms old; when track info
	            // is showing or being restored, 0 is passed instead.
	            loadPlaylist(! showingTrackInfo && ! restoreTrackInfo ? ONE_DAY_MILLISECS : 0L);
	    	}
	    	else {
	    		// Non-expandable playlists are built at once from the resource arrays with the
	    		// stored modes and shown without the manager.
	    		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.id = PLAYLIST_ID;
	    		final Playlist.PlaylistExpander loaded = expander.withResources(this,
	    				R.array.Audio73630_track_files, R.array.Audio73630_track_titles,
	                    R.array.Audio73630_track_descriptions, R.array.Audio73630_track_types);
	    		loaded.source = Playlist.PlaylistSource.AUTOMATIC;
	    		loaded.shuffleMode = getShuffleMode();
	    		loaded.repeatMode = getRepeatMode();
	    		loaded.ownerClassName = getClass().getName();
	    		playlist = loaded.build();
	            setupRecycler();
	    	}
        }
        else {
        	if (savedInstanceState == null) {
        		// Recomputed only on a fresh launch; recreation keeps the saved flag.
        		refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
        				R.array.Audio73630_track_types, R.array.Audio73630_track_files);
        	}
        	if (Audio73630_PlaylistManager.isExpanding(this)) {
        		// Shows progress while the manager is expanding.
        		hideRefreshAction();
        	}
        }
        
		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
 
		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyTheme take its colors from the toolbar theme.
		applyTheme(-1);
	}
    
	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the list position and playback state in preferences.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onDestroy()
	{
		// The fetch is cancelled so its callback does not show dialogs for a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset is saved only while the info dialog is open; onCreate reads 0 when it is
		// absent.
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    public final void onTrackClicked(final int trackNumber)
    {
		// Negative positions are ignored.
		if (trackNumber < 0) {
			return;
		}
		playTrackAt(trackNumber);
		getEventName();
		getString(R.string.Audio73630_activity_title);
		Analytics.logEvent(ACTIVITY_GROUP, "Play", ACTIVITY_LABEL);
    }
    
	@Override
	public void onClick(View v)
	{
		if (v != null) {
    		int id = v.getId();
    		if (id == R.id.play) {
    			// Hands the playlist to the service and plays its current index, or index 0 when
    			// there is no playlist.
    			if (audioService != null) {
	    			audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int track = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(TRACK_INDEX, track);
					intent.putExtra(PLAYER_TYPE, 0);
					startService(intent);
					
					getEventName();
					getString(R.string.Audio73630_activity_title);
					Analytics.logEvent(ACTIVITY_GROUP, "Play", ACTIVITY_LABEL);
    			}
    		}
    		else if (id == R.id.pause) {
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getPauseAction(), null,
    						this, audioService.getClass());
    				startService(intent);
    			}
    		}
    		else if (id == R.id.stop) {
    			if (audioService != null) {
    				Intent intent = new Intent(audioService.getStopAction(), null,
    						this, audioService.getClass());
    				startService(intent);
    			}
    		}
    		else if (id == R.id.prev) {
		    	// When the service plays this list it moves itself; otherwise only the local index
		    	// moves and the list redraws to mark the new current row.
		    	if (isPlayingThisPlaylist()) {
		    		Intent intent = new Intent(audioService.getPreviousAction(), null,
							Audio73630.this, audioService.getClass());
		    		startService(intent);
		    	}
    			else if (playlist != null) {
	    			playlist.previous();
	    			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
    			}
    			else {
		    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	}
    		}
    		else if (id == R.id.next) {
		    	if (isPlayingThisPlaylist()) {
		    		Intent intent = new Intent(audioService.getNextAction(), null,
							Audio73630.this, audioService.getClass());
		    		startService(intent);
		    	}
    			else if (playlist != null) {
	    			playlist.advance(Playlist.AdvanceReason.MANUAL);
	    			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null) {
    	    			adapter.notifyDataSetChanged();
	    			}
    			}
    			else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
    		}
    		else if (id == R.id.indicator_shuffle) {
    			// Toggles between sequential and shuffle, with a toast naming the new state.
    			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    		    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else {
    		    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
    		    			getString(R.string.audio_shuffle_is_off));
    			}
    		}
    		else if (id == R.id.indicator_repeat) {
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    			Playlist.RepeatMode mode = getRepeatMode();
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
	
    private void updatePlayPauseButtons(final boolean updatePlaying)
    {
        // Exactly one button is visible: pause only when asked and the service is playing this
        // playlist, play otherwise.
        boolean visible = (updatePlaying && isPlayingThisPlaylist());
        if (playButton == null) {
  			playButton = (ImageButton)findViewById(R.id.play);
  		}
        if (playButton != null) {
        	if (visible) {
	    		playButton.setVisibility(View.GONE);
	    	}
	    	else {
	    		playButton.setVisibility(View.VISIBLE);
	    	}
        }
    	if (pauseButton == null) {
  			pauseButton = (ImageButton)findViewById(R.id.pause);
  		}
        if (pauseButton != null) {
        	if (visible) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
        	    	
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is shown as an always-visible action only when enabled, and removed
        // otherwise.
        if (shareActionEnabled) {
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null) {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    			if (item != null) {
	    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			item.setIcon(R.drawable.ic_share_black_24dp);
    			}
    		}
        }
        else {
        	menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needed; a parked progress request is replayed now that
        // the item exists.
        if (refreshNeeded) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				hideRefreshAction();
			}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
        // Checks the submenu entries that match the current modes before the menu is shown; an
        // unrecognised repeat mode checks the off entry.
        MenuItem i = menu.findItem(R.id.shuffle_mode);
        if (i != null) {
        	SubMenu modes = i.getSubMenu();
        	if (modes != null) {
        		final Playlist.ShuffleMode mode = getShuffleMode();
        		i = modes.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? 
            			R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (i != null) {
        			i.setChecked(true);
        		}
        	}
        }
        i = menu.findItem(R.id.repeat_mode);
        if (i != null) {
        	SubMenu modes = i.getSubMenu();
        	if (modes != null) {
        		final Playlist.RepeatMode mode = getRepeatMode();
        		int itemId = R.id.repeat_mode_off;
        		switch (mode) {
        			case ONE_TRACK:
        				itemId = R.id.repeat_mode_single;
        				break;

        			case ALL_TRACKS:
        				itemId = R.id.repeat_mode_all;
        				break;

        			default:
        				break;
        		}
        		i = modes.findItem(itemId);
        		if (i != null) {
        			i.setChecked(true);
        		}
        	}
        }
    	return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean rc = false;
		
		switch (item.getItemId()) {
			// This entry only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				rc = true;
				break;
			
			case R.id.refresh:
				// The position is saved before expanding so the rebuilt list can return to it.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio73630_activity_title);
				Analytics.logEvent(ACTIVITY_GROUP, "Refresh", ACTIVITY_LABEL);
				Analytics.logEvent(ACTIVITY_GROUP, "Refresh", null);
				rc = true;
				break;
			
			case R.id.repeat_mode_all:
				// The repeat entries do nothing without a playlist.
				if (playlist != null) {
	    			final Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
	    			setRepeatMode(newMode, null);
	    			rc = true;
				}
				break;
			
			case R.id.repeat_mode_off:
				if (playlist != null) {
    				final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
    				setRepeatMode(newMode, null);
    				rc = true;
				}
    			break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
	    			final Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
	    			setRepeatMode(newMode, null);
	    			rc = true;
				}
    			break;
			
			case R.id.share:
				String text = "";
				// Share text prefers the service's now-playing text plus a visible uri, then the
				// local current item, then the app title; the no_track text is never shared as a
				// title.
				if (audioService != null && audioService.hasTrack()) {
	    			final String trackTitle = audioService.getNowPlayingText();
	    			if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
	    			}
	    			AudioItem trackItem = audioService.getCurrentItem();
	    			if (trackItem != null && trackItem.isUrlVisible()) {
	            		if (text.length() > 0) {
	            			text += " ";
	            		}
	            		text += trackItem.uri;
	            	}
                }
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
	            	text = describeTrackItem(playlist.getCurrentItem());
	            }
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ResourceHelper.getTitle(this, activityIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				rc = true;
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				rc = true;
				break;
			
			default:
				break;
		}
    	return (rc || super.onOptionsItemSelected(item));
	}
	
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackNumber)
    {
		// Entries are built only for a valid index; the info entry needs an item, and the ringtone
		// entry also needs a phone radio.
		if (playlist != null && playlist.isValidIndex(trackNumber)) {
			final AudioItem trackItem = playlist.getItem(trackNumber);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(MENU_INFO_GROUP_ID, trackNumber, Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasCellularService()) {
				menu.add(MENU_RINGTONE_GROUP_ID, trackNumber, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled) {
				menu.add(MENU_NOTIFICATION_GROUP_ID, trackNumber, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled) {
				menu.add(MENU_ALARM_GROUP_ID, trackNumber, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(MENU_SHARE_GROUP_ID, trackNumber, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
    }
    
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The track number travels as the item id; -1 goes straight to the superclass.
		int trackNumber = item.getItemId();
		if (trackNumber != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				case MENU_INFO_GROUP_ID:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(trackNumber);
						if (trackItem != null) {
							// The item is stored first because the wait dialog's onPrepareDialog
							// starts the fetch from pendingTrackItem.
							pendingTrackItem = trackItem;
							showDialog(DIALOG_AUDIO_WAIT);
						}
					}
					break;
				
				case MENU_RINGTONE_GROUP_ID:
					if (ringtoneEnabled) {
						// Setting a sound takes two steps: write-settings permission first, then
						// storage permission, then setAsSound.
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(RC_RINGTONE_MANAGER, trackNumber);
						}
						else {
							requestWriteSettingsPermission(RC_RINGTONE_MANAGER, trackNumber);
						}
					}
					break;
					
				case MENU_NOTIFICATION_GROUP_ID:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(RC_NOTIFICATION_MANAGER, trackNumber);
						}
						else {
							requestWriteSettingsPermission(RC_NOTIFICATION_MANAGER, trackNumber);
						}
					}
					break;
					
				case MENU_ALARM_GROUP_ID:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(RC_ALARM_MANAGER, trackNumber);
						}
						else {
							requestWriteSettingsPermission(RC_ALARM_MANAGER, trackNumber);
						}
					}
					break;
					
				case MENU_SHARE_GROUP_ID:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
			    			final AudioItem trackItem = playlist.getItem(trackNumber);
			    			if (trackItem != null) {
			    				// An empty description falls back to the app title.
			    				String title = describeTrackItem(trackItem);
				    			if (title.length() == 0) {
									title = getString(R.string.listening_to, ResourceHelper.getTitle(this, activityIndex));
				    			}
								intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain");
						        intent.putExtra(Intent.EXTRA_TEXT, title);
			    			}
			    			else {
			    				Toast.makeText(this, R.string.error_could_not_get_selected_item,
			    						Toast.LENGTH_LONG).show();
			    			}
						}
			    		else {
			    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    		}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
					
				case MENU_DOWNLOAD_AND_PLAY_ITEM_GROUP_ID:
					if (playlist != null) {
				    	final AudioItem trackItem = playlist.getItem(trackNumber);
				    	// Only remote items that are not live streams can be downloaded.
				    	if (trackItem != null && trackItem.isRemote() && ! trackItem.type.isLiveStream()) {
				    		// The play request is wrapped in a PendingIntent that the cache
				    		// service fires after the download; it carries the track index,
				    		// playlist id, manager prefix, title and a nested intent that reloads
				    		// the saved playlist.
				    		int requestCode = RequestCodes.next();
				    		Playlist thisPlaylist = playlist;
				    		String title = trackItem.title;
							final Intent playIntent = new Intent(INTENT_PLAY, null,
									this, AudioService.class);
							playIntent.putExtra(TRACK_INDEX, trackNumber);
							playIntent.putExtra(PLAYER_TYPE, 0);
							if (thisPlaylist != null) {
								playIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
							}
				            playIntent.putExtra(PLAYLIST_MANAGER_PREFIX,
				            		Audio73630_PlaylistManager.getPrefix());
				            if (title != null && ! title.isEmpty()) {
				            	playIntent.putExtra(EXTRA_TITLE, title);
				            }
				            
				            // Reloads the playlist once the download has finished
			            	Intent loadIntent = Audio73630_PlaylistManager.buildLoadIntent(this,
				            		PLAYLIST_DATA_FILENAME);
							playIntent.putExtra(PLAYLIST_LOAD_INTENT, PendingIntent.getService(this,
			            			RequestCodes.next(), loadIntent, 0));
						
							final PendingIntent playPendingIntent = PendingIntent.getService(this,
									requestCode, playIntent, 0);
							if (playPendingIntent != null) {
					    		// A bound cache service takes the request directly; otherwise it
					    		// is started with the same data as extras.
					    		if (cacheService != null) {
					    			cacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
					    		}
					    		else {
							    	Intent intent = new Intent(ACTION_DOWNLOAD, null,
							    			getApplicationContext(), AudioCacheService.class);
			    			        intent.putExtra(FROM_URI, trackItem.uri);
								    intent.putExtra(AUTOPLAY, true);
								    intent.putExtra(AUTOPLAY_INTENT, playPendingIntent);
								    startService(intent);
					    		}
					    		getEventName();
								getString(R.string.Audio73630_activity_title);
								Analytics.logEvent(ACTIVITY_GROUP, "Play", ACTIVITY_LABEL);
					    	}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
				    	}
					}
					break;
					
				case MENU_DOWNLOAD_ITEM_GROUP_ID:
					if (playlist != null) {
				    	final AudioItem trackItem = playlist.getItem(trackNumber);
				    	if (trackItem != null && trackItem.isRemote() && ! trackItem.type.isLiveStream()) {
				    		if (cacheService == null) {
						    	Intent intent = new Intent(ACTION_DOWNLOAD, null,
						    			getApplicationContext(), AudioCacheService.class);
		    			        intent.putExtra(FROM_URI, trackItem.uri);
							    intent.putExtra(AUTOPLAY, false);
							    startService(intent);
				    		}
				    		else {
				    			cacheService.downloadFile(trackItem.uri, false);
				    		}
				    	}
					}
					break;
					
				case MENU_CANCEL_DOWNLOAD_ITEM_GROUP_ID:
					if (playlist != null && cacheService != null) {
				    	final AudioItem trackItem = playlist.getItem(trackNumber);
				    	if (trackItem != null) {
			    			cacheService.cancelDownload(trackItem.uri);
				    	}
					}
					break;
					
				case MENU_PLAY_ITEM_GROUP_ID:
				case MENU_PLAY_ITEM_NO_CACHE_GROUP_ID:
					playTrackAt(trackNumber);
					
					getEventName();
					getString(R.string.Audio73630_activity_title);
					Analytics.logEvent(ACTIVITY_GROUP, "Play", ACTIVITY_LABEL);
					break;
				
				case MENU_PAUSE_ITEM_GROUP_ID:
					// Pause and stop act only when this track is the current one in the service's
					// playlist.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
	    				audioService.startPosition = 0;
	    				audioService.setAutoPlay(false);
	    				
	    				Intent intent = new Intent(audioService.getPauseAction(), null,
	    						this, audioService.getClass());
	    				startService(intent);
					}
					break;
					
				case MENU_STOP_ITEM_GROUP_ID:
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
	    				audioService.startPosition = 0;
	    				audioService.setAutoPlay(false);
	    				
	    				Intent intent = new Intent(audioService.getStopAction(), null,
	    						this, audioService.getClass());
	    				startService(intent);
					}
					break;
				
				case MENU_REMOVE_ITEM_GROUP_ID:
					// Resetting progress needs the player service; the current track also seeks to
					// 0, any other track only has its stored progress reset to 0.
					if (audioService != null && playlist != null) {
						boolean update = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
		    				audioService.startPosition = 0;
		    				audioService.setAutoPlay(false);
		    				audioService.seekTo(0);
		    				
		    				if (cacheService != null) {
		    					cacheService.setProgress(playlist.getUri(trackNumber), 0);
		    				}
		    				update = true;
						}
						else if (cacheService != null) {
		    				cacheService.setProgress(playlist.getUri(trackNumber), 0);
		    				update = true;
						}
						if (update) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    			if (adapter != null) {
								adapter.notifyDataSetChanged();
			    			}
						}
					}
					break;
					
				case MENU_DELETE_ITEM_GROUP_ID:
					if (playlist != null) {
				    	final AudioItem trackItem = playlist.getItem(trackNumber);
				    	if (trackItem != null) {
				    		// Deletion goes to the bound cache service, or starts it with a delete
				    		// intent when not bound.
				    		if (cacheService == null) {
						    	Intent intent = new Intent(ACTION_DELETE, null,
						    			getApplicationContext(), AudioCacheService.class);
		    			        intent.putExtra(FROM_URI, trackItem.uri);
							    startService(intent);
				    		}
				    		else {
				    			cacheService.deleteFile(trackItem.uri);
				    		}
				    	}
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}
	
    private void setAsSound(final int track, final int type)
    {
		// Requires mounted external storage, a playlist, a valid index, a non-live track and, for
		// ringtones, a phone radio; each failure shows its own toast.
		if (isStorageMounted()) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(track)) {
    				item = playlist.getItem(track);
    			}
    			if (item != null) {
    				if (item.type.isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
    							soundTypeName(type)), Toast.LENGTH_LONG).show();
    					return;
    				}
    				if (! hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
    							Toast.LENGTH_LONG).show();
    					return;
    				}
				
    				// The service gets the item, the playlist folder and the type; its outcome
    				// returns as a broadcast to SetRingtoneReceiver.
    				final Intent intent = new Intent(this, SetRingtoneService.class);
    				intent.putExtra(EXTRA_AUDIO_ITEM, item);
    				intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
    				intent.putExtra(EXTRA_RINGTONE_TYPE, type);
    				startService(intent);
    			}
    			else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item,
    						Toast.LENGTH_LONG).show();
    			}
		    }
    		else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		}
    	else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
    				Toast.LENGTH_LONG).show();
    	}
    }
    
	@Override
    public void onActivityResult(final int code, final int result, final Intent intent)
    {
		// Returning from the write-settings screen resumes the stored request when it was granted
		// and a request is pending, or clears it otherwise.
		if (code == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
					requestStoragePermissionThenSet(pendingPermissionCode, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionCode = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(code, result, intent);
    }
	
	@Override
	public void onRequestPermissionsResult(final int code, final String permissions[],
			final int[] grantResults)
	{
		switch (code) {
			case RC_RINGTONE_MANAGER:
				// The permission result carries only the code, so the track comes from
				// pendingPermissionTrack; the pending request is cleared afterwards whatever the
				// outcome.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			
			case RC_NOTIFICATION_MANAGER:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case RC_ALARM_MANAGER:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(code, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}
	
    private void requestStoragePermissionThenSet(final int code, final int track) {
		// Stored first so the rationale dialog and the permission result can find the request.
		pendingPermissionCode = code;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request is sent only after OK and uses the stored code;
			// a refusal or cancel clears it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int id) {
						switch (id) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
								break;
							
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio73630.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionCode);
								break;
							
							default:
								pendingPermissionCode = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						pendingPermissionCode = -1;
						pendingPermissionTrack = -1;
					}
				};
				final String message = getString(R.string.file_save_permission_request);
				showConfirmation(message, onClick, onCancel);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					code);
			return;
		}
		// With storage already granted, the sound is set at once and the pending request cleared.
		switch (code) {
			case RC_RINGTONE_MANAGER:
				setAsSound(track, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case RC_NOTIFICATION_MANAGER:
				setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case RC_ALARM_MANAGER:
				setAsSound(track, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
		}
		pendingPermissionCode = -1;
		pendingPermissionTrack = -1;
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog rc;
		
		switch (id) {
			case DIALOG_TRACK_INFO:
	    		// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	    		// reach its parts.
	    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		rc = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			
			case DIALOG_AUDIO_WAIT:
				ProgressDialog progress = new ProgressDialog(this);
				rc = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the wait stops a running fetch and removes the dialog so it is
				// created anew next time.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_AUDIO_WAIT);
						}
					}
				});
				break;
			
			default:
				rc = super.onCreateDialog(id);
				break;
		}
		return rc;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

		// onPrepareDialog runs on every showDialog, so the info dialog is refilled each time it
		// opens.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					String text;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					}
					else {
						text = getString(R.string.track_has_no_title);
					}
					title.setText(text);
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// divider and text only when the value is non-empty.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new text is laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_AUDIO_WAIT) {
    		// Showing the wait dialog is what starts the fetch: live streams use HtmlFetchTask,
    		// asset files AssetInfoTask and other items RemoteInfoTask.
    		final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose metadata failed last time gets empty metadata at once instead
					// of another fetch.
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						final HtmlFetchTask.Listener callback = new HtmlFetchTask.Listener() {
							@Override
							public final void onMetadataLoaded(final TrackMetadata2 data) {
								// Empty metadata records the uri as bad so the next request skips
								// fetching it.
								if (data == null || data == TrackMetadata2.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, data);
							}
						};
						final HtmlFetchTask loader = new HtmlFetchTask(callback);
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}
				pendingTrackItem = item;
				final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					@Override
					public final void onTrackInfoLoaded(final String tagTitle, final String album, final String artist, final String year) {
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_AUDIO_WAIT);
									String title = null;
									// When every tag is null the fields are blanked; the title
									// falls back to the item's own title when the tag title is
									// null or empty.
									if (tagTitle != null || album != null || artist != null || year != null) {
										title = tagTitle;
										trackInfoArtist = artist;
										trackInfoAlbum = album;
										trackInfoYear = year;
									}
									else {
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
									}
									trackInfoTitle = (title != null && title.length() > 0 ? title : item.title);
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
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						final String url = item.uri;
						final String folder = (playlist != null ? playlist.folder : null);
						// The folder prefixes the asset path: folder "music" and uri "a.mp3" give
						// "music/a.mp3"; a null or empty folder gives "a.mp3".
						final String path = (folder != null && ! "".equals(folder) ? folder + "/" + url : url);
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(DIALOG_AUDIO_WAIT);
									Toast.makeText(Audio73630.this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							});
						}
						return;
					}
				}
				final RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, the wait dialog is dismissed with an error toast and the
			// failure is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_AUDIO_WAIT);
						Toast.makeText(Audio73630.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			Analytics.logEvent(ACTIVITY_GROUP, "Show Track Info", "Error (AudioItem null)");
		}
    }
	
	private void fillTrackInfo(final AudioItem item, final TrackMetadata2 data) {
		String info;
		// Valid metadata appends the song title after a blank line and builds five lines: online
		// status, current and unique listeners, peak, maximum and bitrate.
		if (data != null && data != TrackMetadata2.empty()) {
			final String eol = System.getProperty("line.separator");
			if (data.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + data.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			info = new StringBuilder()
					.append(getString(data.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(eol)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners))).append(eol)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(data.peakListeners))).append(eol)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(data.maxListeners))).append(eol)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		// Live streams have no tag fields, so artist, album and year are blank.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 data) {
		// Task fields are cleared at once; the dialog work is posted to the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_AUDIO_WAIT);
					fillTrackInfo(item, data);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					// The label follows isNewHtml after the callback, so a fetch that just failed
					// logs as invalid.
					Analytics.logEvent(ACTIVITY_GROUP, "Show Track Info", (isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
				}
			});
		}
	}
	
	/**
	 * Attaches the playlist to the list, restores the scroll position and
	 * starts any pending auto-play.
	 */
	private void setupRecycler() {
		// Does nothing without a recycler.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter; later calls swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio73630));
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			// An explicit auto-play track wins. It plays only when the service is stopped, or
			// paused on another playlist, so a paused track of this list is not restarted, and it
			// is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! isServicePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a connected service both auto-play flags stay set for
				// onServiceConnected.
				if (! autoPlayPending) {
					return;
				}
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && ! isServicePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	private void playTrackAt(final int position)
	{
		if (playlist != null) {
    		// The local index moves even if the service is absent.
    		playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays before setupRecycler has attached it.
		final AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
		    intent.putExtra(TRACK_INDEX, position);
			startService(intent);
			
			// Dropping the cached title view makes refreshPlaybackUi take the service's title.
			trackTitleView = null;
			
			// When not yet connected, the started service is also bound; refreshPlaybackUi then
			// runs from onServiceConnected.
			if (! serviceConnected) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
	    	}
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist()
    {
	    // The manager reads the playlist from its static current playlist, so it is set before the
	    // service is started.
	    Intent intent = new Intent(INTENT_SAVE, null,
	    		this, Audio73630_PlaylistManager.class);
	    intent.putExtra(FILENAME, PLAYLIST_DATA_FILENAME);
	    Audio73630_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(intent);
	}
    
    private void loadPlaylist(final long maxAgeMillisecs)
    {
		// The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		final Intent intent = new Intent(INTENT_LOAD, null, this,
        		Audio73630_PlaylistManager.class);
		intent.putExtra(FILENAME, PLAYLIST_DATA_FILENAME);
		intent.putExtra(MAX_AGE_MILLISECS, maxAgeMillisecs);
		startService(intent);
    }
    
	private void expandPlaylist()
	{
		// The manager is seeded with a playlist that carries this screen's id, source, modes and
		// owner; the resource ids tell it what to expand, and it saves afterwards. Progress shows
		// until PLAYLIST_EXPANDED or an expansion error.
		final Intent intent = new Intent(INTENT_EXPAND, null, getApplicationContext(), Audio73630_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio73630_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(FILES_RES_ID, R.array.Audio73630_track_files);
		intent.putExtra(TITLES_RES_ID, R.array.Audio73630_track_titles);
		intent.putExtra(DESCRIPTIONS_RES_ID, R.array.Audio73630_track_descriptions);
		intent.putExtra(TRACK_TYPES_RES_ID, R.array.Audio73630_track_types);
		intent.putExtra(FILENAME, PLAYLIST_DATA_FILENAME);
		intent.putExtra(SAVE_AFTER_EXPANDING, true);
		startService(intent);
		
        hideRefreshAction();
	}
	
    private void refreshPlaybackUi() {
    	// The seek bar is looked up again on each call, since onStop drops the cached one.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
    		if (audioService != null && isPlayingThisPlaylist()) {
    			seekBar.setEnabled(true);
			    if (audioService.hasTrack()) {
		    		seekBar.setMax(audioService.getDuration());
				    // The title is taken from the service only when the view has not been looked
				    // up yet or the title is absent or no_track, so a title set by a broadcast
				    // stays.
				    if (trackTitleView == null || statusText == null ||
				    		statusText.equals(getString(R.string.no_track)))
				    {
	    				setTrackTitle(audioService.getNowPlayingText());
				    }
	    			
	    			int position = audioService.getCurrentPosition();
				    // -1 means the position or duration is unknown and shows as 0:00.
				    if (position != -1) {
				    	seekBar.setProgress(position);
				    	setCurrentTimeText(TimeFormatter.format(position));
				    }
				    else {
				    	seekBar.setProgress(0);
				    	setCurrentTimeText("0:00");
				    }
				    
	    			int total = audioService.getDuration();
			    	if (total != -1) {
			    		setTotalTimeText(TimeFormatter.format(total));
			    	}
			    	else {
			    		setTotalTimeText("0:00");
			    	}
	    			if (audioService.isPlaying()) {
	    				// Starts the one-second progress loop only while playing.
	    				seekBar.postDelayed(progressUpdater, 1000);
	    			}
	    		}
			    else {
			    	seekBar.setProgress(0);
    			}
			    
			    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			    	@Override
		        	public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	        		{
		        		// Only user drags seek; the updater's setProgress calls arrive with
		        		// fromUser false. The label follows a drag even when another playlist is
		        		// playing.
		        		if (fromUser && audioService != null) {
		        			if (isPlayingThisPlaylist()) {
		        				audioService.seekTo(progress);
		        			}
						    setCurrentTimeText(TimeFormatter.format(progress));
		        		}
		        	}
		        	
			    	@Override
		        	public final void onStartTrackingTouch(SeekBar bar) {
					}
					
			    	@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
			    	
			    updatePlayPauseButtons(audioService.isPlaying());
			    return;
    		}
			// Not playing this playlist: controls are reset, the title shows no_track and the list
			// is redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
	    	
	    	setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
    	}
	}
    
    // Calculates playback progress and schedules next update.
    private Runnable progressUpdater = new Runnable() {
    	@Override
    	public final void run() {
	    	// The loop ends when the service stops playing, or when onStop has cleared the seek
	    	// bar.
	    	if (audioService != null) {
	    		if (seekBar == null) {
	    			return;
	    		}
	    		
	    		int progress = audioService.getCurrentPosition();
	    		if (progress != -1) {
	    			seekBar.setProgress(progress);
				    setCurrentTimeText(TimeFormatter.format(progress));
	    		}
	    		else {
	    			seekBar.setProgress(progress);
	    			// An unknown position shows as 0:00.
	    			setCurrentTimeText("0:00");
	    		}
	    		
	    		if (audioService != null && audioService.isPlaying()) {
	    			seekBar.postDelayed(progressUpdater, 1000);
	    		}
	    	}
    	}
    };
	
    /**
     * Connection to the {@link AudioService} service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder holds a reference to the service; the steps below check audioService for
			// null.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceConnected = true;
			
			refreshPlaybackUi();
			
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// A paused service restarts the time blink that onStop stopped.
				startTitleBlink();
    		}

			// Sync the playlist
			if (playlist != null && audioService != null) {
				Playlist srvPlaylist = audioService.getPlaylist();
				// Computed before the sync, while the local list is still the one compared with
				// the service's.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && ! playlist.isSamePlaylist(srvPlaylist));
				// A non-empty service playlist that is this playlist replaces the local object, so
				// both share one index and state; a different one is left alone; an empty or
				// absent one receives the local playlist.
				if (srvPlaylist != null && srvPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(srvPlaylist)) {
						playlist = srvPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(srvPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// An explicit auto-play track wins over a generic pending auto-play of track 0.
				// Both flags are cleared once used. The track plays under the same guard as
				// setupRecycler.
				if (autoPlayTrack >= 0) {
					if (autoPlayAllowed) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// Icons are refreshed last, after the service and playlist are both known.
			updateModeIcons();
		}
		
    	@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; audioService keeps its last value.
			serviceConnected = false;
		}
    };
    
    /**
     * Connection to the {@link AudioCacheService} service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	@Override
    	public final void onServiceConnected(ComponentName className,
				IBinder service)
    	{
			// Points the cache service at the shared data file, then hands it
			// OLD_CACHE_DATA_FILENAME through mergeAndDeleteFile.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile(CACHE_DATA_FILENAME);
			cacheService.mergeAndDeleteFile(OLD_CACHE_DATA_FILENAME);
		}
		
    	@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Cleared so onStop does not unbind a connection that is already gone.
			cacheBound = false;
			playlistLoader = null;
		}
    };
}
