/*
 * Shows one audio playlist with player controls, driving playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist comes from Audio73934_PlaylistManager,
 * which is asked by intent to load, expand or save it and answers with local broadcasts to
 * PlaylistManagerReceiver. When the track resources are not expandable, onCreate builds it
 * directly instead. onStart binds both services and registers three receivers, and onStop saves,
 * unbinds and unregisters them. Player state returns through AudioServiceReceiver and a progress
 * runnable that reposts itself each second while playing. Shuffle and repeat modes persist in
 * shared preferences and are re-applied to each loaded playlist.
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
 * Handles the control buttons itself and receives the adapter's row click and context menu
 * callbacks. Context menu entries encode the action in the group id and the track position in the
 * item id, and onContextItemSelected decodes both.
 */
public class Audio73934 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener,
		ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

	private static boolean firstRun = true;
	/**
	 * Shared by every instance; isAdAllowed asks it about the placement name "none".
	 */
	private static AndromoActivity.AdPolicy adConfig = new AndromoActivity.AdPolicy();

	/**
	 * Registered in onStart only while null and set back to null in onStop, so at most one
	 * registration exists at a time.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop when set, which ends its per-item loop at the next
	 * isCancelled check.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Resolves the repeat mode from the saved preference first. readSavedRepeatMode returns null
	 * only when no preferences object is available, because it otherwise falls back to OFF itself.
	 * Only in that case are the local playlist, then the service, then OFF consulted.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			}
			else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}
	/**
	 * Same resolution order as getRepeatMode: saved preference, then the local playlist, then the
	 * service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (null != playlist) {
				shuffleMode = playlist.shuffleMode;
			} else if (null != audioService) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * Checked before a sound is set; any state other than fully mounted, including read-only,
	 * counts as unavailable.
	 */
	private static boolean isExternalStorageMounted () {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Lowercases the category name, giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * True when the track resources need expanding by the playlist manager. It decides whether
	 * onCreate asks the manager for the saved playlist, whether onRestart reloads, and whether
	 * onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks the playlist manager service for the saved playlist file. The answer arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver fall back to
	 * expandPlaylist. Callers pass 86400000 ms, which is one day, or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Load the playlist saved in Audio73934_PlaylistManager
		Intent intent = new Intent("com.dradatec.karamna.Audio73934.PlaylistManager.action.LOAD", null, this, Audio73934_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73934_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/** Starts the Audio73934_PlaylistManager service to expand the playlist */
	private void expandPlaylist() {
		// The expanded result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
		// and both end the refresh progress started at the bottom of this method.
		Intent intent = new Intent("com.dradatec.karamna.Audio73934.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio73934_PlaylistManager.class);
		// The template carries the fixed playlist id, the resolved shuffle and repeat modes and
		// this class's name as owner, so the expanded playlist keeps the user's current modes.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio73934/playlist_37";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The built template goes into the manager's static current playlist before the EXPAND
		// intent is sent.
		Audio73934_PlaylistManager.setCurrentPlaylist(expander.build());
		// The manager receives the resource ids of the four track arrays, not their contents.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73934_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73934_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73934_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73934_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73934_playlist.json");
		// The expanded playlist is to be written to the same file name that loadPlaylist and
		// savePlaylistState use.
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		beginRefreshProgress();
	}

	/**
	 * Set when progress was requested before the options menu existed; onCreateOptionsMenu replays
	 * it, and it is kept in the instance state.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable or
	 * restored from the bundle.
	 */
	private boolean refreshAvailable;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;

	// Shows the refresh progress, or remembers to do so once the menu item exists
	private void beginRefreshProgress () {
		if (null != refreshMenuItem) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			// The progress is now shown, so there is nothing left to replay.
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	private void endRefreshProgress () {

		if (null != refreshMenuItem) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so a start requested earlier is not replayed after the
		// work has already finished.
		refreshInProgress = false;
	}
	@Override
	protected final void applyThemeColor(int backgroundColor, int toolbarColor) {
		if (-1 != backgroundColor) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (null != layout) {
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColors(toolbarColor);
	}
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
	 * compare it with the no_track string to decide whether the title may be overwritten. It
	 * survives recreation through the instance state.
	 */
	private String statusText;
	@Override
	protected final String getActivityTitle () {
		return getString(R.string.Audio73934_activity_title);
	}
	/**
	 * Values shown by the track info dialog; onPrepareDialog copies them into its views, and
	 * onSaveInstanceState keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is being fetched. It is non-null from the context menu request until the
	 * fetch result arrives, and it is restored from the bundle together with the other track info
	 * state.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata fetch; cancelled by the progress dialog's cancel listener and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Uri of the last live stream whose page fetch gave no metadata, so a later request for it
	 * skips the fetch. Volatile, so a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be visible; its OK button and its cancel both clear
	 * it.
	 */
	boolean showingTrackInfo;
	/**
	 * A null uri returns false, and so does the remembered bad uri; any other uri returns true.
	 */
	private boolean isNotLastBadHtml (String uri) {
		return null != uri && !uri.equals(lastBadHtml);
	}
	/**
	 * Fills the track info fields from a live stream's item and its fetched metadata, then shows
	 * the info dialog. The work is posted to the handler, so the dialog changes run on the thread
	 * that created the activity.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if (null != handler) handler.post(new Runnable() {
			@Override
			public void run() {
				// Closes the progress dialog before the info dialog appears.
				removeDialog(TRACK_INFO_ERROR_DIALOG);
				String lineSeparator = System.getProperty("line.separator");
				String trackMetadata;
				// Metadata is compared by reference with the shared empty instance. Null or that
				// instance gives just the item title and no stream section.
				if (null != metadata && metadata != TrackMetadata2.empty()) {
					StringBuilder sb = new StringBuilder();
					// With a song title, the item title and the song title are separated by a
					// blank line. For example, "Station" and "Song" give "Station", two line
					// separators, then "Song".
					if (metadata.getSongTitle().length() > 0) {
						sb.append(item.title);
						sb.append(lineSeparator).append(lineSeparator);
						sb.append(metadata.getSongTitle());
					}
					else
						sb.append(item.title);
					trackInfoTitle = sb.toString();
					sb = new StringBuilder();
					// Any non-zero online value selects the online status string.
					sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
					sb.append(lineSeparator);
					sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
					sb.append(lineSeparator);
					sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
					sb.append(lineSeparator);
					sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
					sb.append(lineSeparator);
					sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
					trackMetadata = sb.toString();
				} else {
					trackInfoTitle = item.title;
					trackMetadata = "";
				}
				trackInfoShoutcast = trackMetadata;
				// Artist, album and year are cleared so values from a previously shown track do
				// not remain.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// Leads to onPrepareDialog for TRACK_INFO_DIALOG, which reads the fields set
				// above.
				showDialog(TRACK_INFO_DIALOG);
				// The analytics label depends on whether this uri is the one remembered as bad,
				// which a null metadata result sets just before this method is called.
				Analytics.logEvent("Audio", "Show Track Info", isNotLastBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}
	/**
	 * Dialog ids for showDialog and onCreateDialog; the second is built as an indeterminate
	 * progress dialog that is shown while track info is fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_ERROR_DIALOG = 3;
	/*package*/ int selectedIndex = -1;
	/**
	 * Pending sound type and track position carried across the permission prompts; -1 in both
	 * means no request is pending. The outcome handlers reset them.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Sets the chosen sound once storage write permission is held. type is 1, 2 or 3 (ringtone,
	 * notification, alarm) and doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set. When permission is missing, the
	 * pending fields stay set for that callback. When it is already granted, the sound is set at
	 * once and the fields are cleared.
	 */
	private void setSoundWithPermission(final int type, int position) {
		permissionRequestCode = type;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// With a rationale due, the request waits for the user to confirm, and declining
				// or cancelling drops the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored request code, which equals type on this path.
								ActivityCompat.requestPermissions(Audio73934.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission has already been granted
			switch(type) {
				// Maps each type to its RingtoneManager constant; any other type sets nothing but
				// still clears the pending state.
				case 1: startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: startSetRingtoneService(position, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	/**
	 * Asks the user to allow modifying system settings by opening the platform's write-settings
	 * screen for this package. Returning from it reaches onActivityResult with
	 * REQ_CODE_WRITE_SETTINGS, which re-checks and continues with setSoundWithPermission using the
	 * pending fields stored here.
	 */
	private void requestWriteSettingsPermission (int type, int position) {
		permissionRequestCode = type;
		pendingTrackIndex = position;
		// Prompt user
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.dradatec.karamna"));
							startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	/**
	 * Both buttons share one listener, which tells them apart by its which argument; dismissing
	 * without a button goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Before API 23 (M) there is no runtime check for writing system settings, so it reports true.
	 */
	private boolean canWriteSystemSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) : true;
	}
	/**
	 * A missing telephony manager is treated as having phone service. A reported type of
	 * PHONE_TYPE_NONE counts as no phone, which hides and blocks the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	private int controlsBackgroundColor;
	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}
	@Override
	public final void onTrackClicked(int index) {
		// Negative positions are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getString(R.string.Audio73934_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio73934");
	}
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * @param index Zero-based index into this activity's playlist
	 */
	private void playTrack (int index) {
		// The local playlist's index is set first, so the playlist given to the service below
		// already points at the chosen track.
		if (null != playlist) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// The item is looked up through the adapter; no adapter, or a null item from it, means
		// nothing is played.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		if (null != adapter) {
			item = adapter.getItem(index);
		}
		if (null == item) return;
		// Without a service reference nothing starts, because the play action name comes from the
		// service instance.
		if (null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// The explicit intent targets the service's runtime class, and startService keeps the
			// service running independently of the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes setTrackTitle look it up again.
			titleView = null;
			// With no binding yet, one is requested and onServiceConnected refreshes the UI;
			// otherwise the UI is refreshed now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
	
		}
	}
	/**
	 * Puts the current playlist into the manager's static slot and asks it to write the shared
	 * playlist file; the PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylistState () {
		final Intent intent = new Intent("com.dradatec.karamna.Audio73934.PlaylistManager.action.SAVE", null, this, Audio73934_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio73934_playlist.json");
		Audio73934_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * When true, setupPlaylistView plays track 0 if the service is stopped or paused on another
	 * playlist, and onServiceConnected plays track 0 without that check.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity retains state for a configuration change and cleared in onPause.
	 */
	private boolean configChanging;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQ_CODE_WRITE_SETTINGS: {
				// resultCode is not consulted; the current permission state decides.
				if (canWriteSystemSettings()) {
					// Continues the pending request, which then goes on to the storage permission
					// step.
					if (REQ_CODE_NONE != permissionRequestCode &&
							-1 != pendingTrackIndex) {
						setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
					}
				} else {
					// Still don't have permission
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default: break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected final boolean isAdAllowed() {
		return adConfig.isAllowed(this, "none");
	}
	@Override
	protected final void initContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * Attaches the playlist to the list, creating the adapter on first use and swapping its
	 * playlist afterwards, then restores the saved scroll position. With both a playlist and a
	 * service, it also carries out a requested auto-play, but only when the service is stopped or
	 * paused on a different playlist, so playback already running is not interrupted. For example,
	 * with autoPlayTrack 3 and the service playing another playlist, nothing plays and
	 * autoPlayTrack becomes -1.
	 */
	private void setupPlaylistView() {
		if (null == playlistView) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73934));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (null != adapter)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		if (null == playlist || null == audioService) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					((audioService.isPaused()) && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			// The request is consumed whether or not it played.
			autoPlayTrack = -1;
		}
		else if (autoPlayPending) { // Always start at item 0
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
					((audioService.isPaused()) && !samePlaylist)) {
				playTrack(0);
			}
		} else
			return;
		autoPlayPending = false;
	}
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * Keys in the activity's own preferences written by saveListState; restoreListScroll reads
	 * back LIST_INDEX.
	 */
	private static final String PLAYLIST_STATE = "playerState";
	private static final String CURRENT_TRACK_NUMBER = "currentTrack";
	private static final String LIST_INDEX = "listIndex";

	/**
	 * Context menu group ids. The three set-sound values, 1 to 3, also serve as the type passed to
	 * setSoundWithPermission and as the permission request code.
	 */
	private static final int REQ_CODE_NONE = -1;
	private static final int REQ_CODE_SHOW_TRACK_INFO = 6;
	private static final int REQ_CODE_SET_RINGTONE = 1;
	private static final int REQ_CODE_SET_NOTIFICATION = 2;
	private static final int REQ_CODE_SET_ALARM = 3;
	private static final int REQ_CODE_SHARE = 4;
	/**
	 * Request code for the write-settings screen, distinct from the permission codes so
	 * onActivityResult can recognise it.
	 */
	private static final int REQ_CODE_WRITE_SETTINGS = 50;
	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
	 * preferences, which hold the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Checks the conditions for setting a sound in order: mounted external storage, a playlist, a
	 * valid item, an item that is not a live stream and, for a ringtone, phone service. The first
	 * failing check shows a long toast and returns. If all pass, SetRingtoneService is started
	 * with the item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService (int position, int type) {
		if (isExternalStorageMounted()) {
			// Use files in external storage
		} else {
			// getSoundTypeName throws for any type other than the three RingtoneManager constants,
			// so type must be one of them.
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (null == playlist) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (null == item) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}
	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName (int type) {
		int resId = -1;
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}
	@Override
	protected final String getAnalyticsCategory() {
		return "Audio";
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (-1 == position) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Only records the track and shows the progress dialog; onPrepareDialog starts the
			// fetch for pendingTrack.
			case REQ_CODE_SHOW_TRACK_INFO: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						pendingTrack = audioItem;
						showDialog(TRACK_INFO_ERROR_DIALOG);
					}
				}
			}
			break;
			case REQ_CODE_SET_RINGTONE: {
				// The write-settings check comes first; once that is granted,
				// setSoundWithPermission handles the storage permission.
				if (ringtoneMenuEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(groupId, position);
					} else {
						requestWriteSettingsPermission(groupId, position);
					}
				}
			}
			break;
			case REQ_CODE_SET_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(groupId, position);
					} else {
						requestWriteSettingsPermission(groupId, position);
					}
				}
				break;
			case REQ_CODE_SET_ALARM:
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(groupId, position);
					} else {
						requestWriteSettingsPermission(groupId, position);
					}
				}
				break;
			case REQ_CODE_SHARE: {
				if (shareContextEnabled) {
					// error holds a string resource id, or -1 for none. On success, a plain-text
					// send intent carries the description, and an empty description falls back to
					// the listening_to text with the resource title.
					int error = -1;
					String message = "";
					Intent sendIntent = null;
					if (null != playlist) {
						AudioItem audioItem = playlist.getItem(position);
						if (null != audioItem) {
							message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ResourceHelper.getTitle(this, selectedIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else
							error = R.string.error_could_not_get_selected_item;
					} else {
						error = R.string.error_no_playlist;
					}
					if (error != -1)
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					if (null != sendIntent)
						startActivity(sendIntent);
				}
			}
			break;
			default: {
				Intent intent;
				// Groups 11 to 19 act on the track at the given position directly.
				switch (groupId) {
					// Both groups start the track at the given position.
					case 14:
					case 15:
						playTrack(position);
						getEventName();
						getString(R.string.Audio73934_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio73934");
						break;
					// Pause and stop apply only when the position is the current track of the
					// playlist the service is using; otherwise the entry does nothing.
					case 16:
						if (null != audioService && null != playlist
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, Audio73934.this, audioService.getClass());
							startService(intent);
						}
						break;
					case 17:
						if (null != audioService && null != playlist
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, Audio73934.this, audioService.getClass());
							startService(intent);
						}
						break;
					// Resets saved progress to 0. For the current track of the active playlist,
					// the player is also moved to the start. For any other track, only the cache
					// progress is reset, and only when the cache service is bound. The list is
					// redrawn if anything changed.
					case 18:
						if (null != audioService && null != playlist) {
							boolean updateAdapter = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (null != audioCacheService) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
								}
								updateAdapter = true;
							} else if (null != audioCacheService) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								updateAdapter = true;
							}
							if (updateAdapter) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (null != adapter)
									adapter.notifyDataSetChanged();
							}
						}
						break;
					// Downloads without auto-play, through the bound cache service or, when it is
					// unbound, by starting it with a DOWNLOAD intent. Live streams and items that
					// are not downloadable are skipped.
					case 12: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (null != audioCacheService) {
									audioCacheService.downloadFile(audioItem.uri, false);
								} else {
									intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
					// Downloads and then plays. A play intent for AudioService with the track
					// index, playlist id, manager prefix and title is wrapped in a PendingIntent
					// and handed to the download request, together with a PendingIntent that
					// reloads the playlist file.
					case 11: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next, because PendingIntents that differ only in
								// their extras would otherwise match each other.
								int requestCode = RequestCodes.next();
								Playlist playlist_ = playlist;
								String trackTitle = audioItem.title;
								intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
								intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
								if (null != playlist_) {
									intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist_.id);
								}
								intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73934_PlaylistManager.getActionPrefix());
								if (null != trackTitle && !trackTitle.isEmpty()) {
									intent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
								}
								Intent playlistLoadIntent = Audio73934_PlaylistManager.createLoadIntent(this, "Audio73934_playlist.json");
								intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
								PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
								if (null != playIntent) {
									if (null != audioCacheService) {
										audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
									} else {
										intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
										intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", playIntent);
										startService(intent);
									}
									getEventName();
									getString(R.string.Audio73934_activity_title);
									Analytics.logEvent("Audio", "Play", "Audio73934");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
					// Cancelling needs the bound cache service; without it the entry does nothing.
					case 13:
						if (playlist != null && null != audioCacheService) {
							AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					// Deletes the cached file, directly or through a DELETE intent when the cache
					// service is not bound.
					case 19: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (null != audioItem) {
								if (null != audioCacheService) {
									audioCacheService.deleteFile(audioItem.uri);
								} else {
									intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}
					}
					break;
					default:
						return super.onContextItemSelected(item);
				}
			}
		}
		return true;
	}
	/**
	 * Scrolls to the first position saved by saveListState, or to the top when none was saved.
	 */
	private void restoreListScroll() {
		int firstVisiblePosition = 0;
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (null != state) {
			firstVisiblePosition = state.getInt(LIST_INDEX, 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}
	/**
	 * Stores the first fully visible list position, with NO_POSITION saved as 0, plus the
	 * playlist's playback state name and current index. commit writes synchronously, so the values
	 * are stored before the method returns.
	 */
	private void saveListState() {
		if (null == layoutManager) {
			return;
		}
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisiblePosition == RecyclerView.NO_POSITION) {
			firstVisiblePosition = 0;
		}
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (null != state) {
			SharedPreferences.Editor editor = state.edit();
			if (null != editor) {
				editor.putInt(LIST_INDEX, firstVisiblePosition);
				if (null != playlist) {
					editor.putString(PLAYLIST_STATE, playlist.playbackState.name());
					editor.putInt(CURRENT_TRACK_NUMBER, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Reads the saved shuffle mode, defaulting to SEQUENTIAL. A stored name that is not a
	 * ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode () {
		SharedPreferences state = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (null != state) {
			shuffleMode = Playlist.ShuffleMode.valueOf(state.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	/**
	 * Reads the saved repeat mode, defaulting to OFF. A stored name that is not a RepeatMode
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode readSavedRepeatMode () {
		SharedPreferences state = getAudioPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (null != state) {
			repeatMode = Playlist.RepeatMode.valueOf(state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
	 * icon, saves the mode and shows the optional message. Turning shuffle on reshuffles the local
	 * playlist. The service's playlist is reshuffled only when there is no local playlist or it is
	 * not isEqualTo the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (null != playlist) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (null != audioService)
			audioServicePlaylist = audioService.getPlaylist();
		if (null != audioServicePlaylist) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(null == playlist || !audioServicePlaylist.isEqualTo(playlist)))
				audioServicePlaylist.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences state = getAudioPreferences();
		if (null != state) {
			SharedPreferences.Editor editor = state.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// A null or empty message, as passed from the options menu, shows no toast.
		if (null != message &&  message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * SHUFFLE keeps whatever drawable is set and tints it with the active colour; every other mode
	 * sets the plain shuffle drawable and tints it inactive.
	 */
	private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != shuffleIcon) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}

	}
	/**
	 * ONE_TRACK sets the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
	 * with the active colour. OFF and any other mode use the plain drawable tinted inactive.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatIcon) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Applies the repeat mode to the service and the local playlist, updates the icon, saves the
	 * mode and shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences state = getAudioPreferences();
		if (null != state) {
			SharedPreferences.Editor editor = state.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (null != message &&  message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get
			// AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder exposes the service through a reference, read once here.
			audioService = (AudioService)binder.serviceReference.get();
			// The binding is marked live before the UI refresh, which reads the service.
			serviceBound = true;
			updatePlaybackUi();
			// A paused player resumes the time blink, which onStop turned off.
			if (null != audioService && isCurrentPlaylistActive()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (null != blinker) {
						blinker.start();
					}
				}
			}
			if (null != playlist && null != audioService) {
				Playlist lastPlaylist = audioService.getPlaylist();
				// Computed before the service playlist may be replaced below, so it compares the
				// service against the playlist it held before this connection.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(lastPlaylist));
				// An empty service takes the local playlist. A service already holding this same
				// playlist keeps its own copy, which the activity and the adapter then adopt, so
				// both share its index and state. A service on a different playlist is left alone.
				if (null == lastPlaylist || lastPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(lastPlaylist)) { // Use AudioService's version
						playlist = lastPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (null != adapter)
							adapter.setPlaylist(lastPlaylist);
					}
				}
				// Auto-play requested before the bind completed is carried out here, under the same
				// guard as setupPlaylistView, and both flags are cleared so setupPlaylistView does
				// not start it a second time.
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
			// Icons are refreshed last, after the local playlist may have been replaced.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected (ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

	};
	/**
	 * On connect it selects the cache file "audio_cache.dat" and then calls mergeAndDeleteFile for
	 * this activity's cache file name, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get
			// AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio73934_cache.dat");
		}

		@Override
		public final void onServiceDisconnected (ComponentName className)
		{
			cacheBound = false;
			// Losing the connection also drops the playlist loader reference.
			playlistLoader = null;
		}
	};
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}
	/**
	 * Called by the timer to toggle the current time label between visible and invisible, so it
	 * blinks while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run ()
		{
			if (null != currentTimeView) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Stops the blink and forces the label visible, so stopping between toggles does not leave it
	 * hidden. Does nothing while the label has not been looked up.
	 */
	private void stopBlinker() {
		if (null != blinker && null != currentTimeView) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Updates the seek bar and time label from the service and posts itself again after 1000 ms
	 * through the seek bar while the service reports playing. Updates therefore stop on their own
	 * once playback stops or the service reference is gone. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run ()
		{
			if (null == audioService)
				return;
			if (null != seekBar) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	private boolean blinkVisible;
	private SeekBar seekBar;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * A single toast reused by showToast, so a new message replaces the text of the one already on
	 * screen.
	 */
	private Toast toast = null;
	/**
	 * Created along with the activity, so posted work runs on the thread that created it;
	 * showTrackInfo and the info error paths post here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rebuilds the player controls from the service. When this playlist is active, the seek bar is
	 * enabled, sized to the track duration, positioned and given a listener, and the progress
	 * updater is started if playing. Otherwise the bar, buttons, times and title are reset to the
	 * no-track state. The seek bar is looked up on each call because onStop drops it.
	 */
	private void updatePlaybackUi () {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != audioService && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, no
					// status is set, or the status reads no_track, so a status such as an error
					// message stays.
					if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					String currentPosition;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentPosition = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						currentPosition = "0:00";
					}
					setCurrentTimeText(currentPosition);
					String totalTime;
					int duration = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					if (duration != -1)
						totalTime = TimeFormatter.format(duration);
					else
						totalTime = "0:00";
					setTotalTimeText(totalTime);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && null != audioService) {
							// Seeking reaches the player only when this playlist is the one
							// playing; the time label follows the thumb either way.
							if (isCurrentPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch (SeekBar seekBar)
					{
					}
					@Override
					public final void onStopTrackingTouch (SeekBar seekBar)
					{
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinker();
				// The list is redrawn too, so its rows reflect the inactive state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Finds the label once and caches it; if the layout lacks it, the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView)
			currentTimeView.setText(text);
	}
	private void setTotalTimeText(String text) {
		if (null == totalTimeView) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView)
			totalTimeView.setText(text);
	}
	/**
	 * Builds "title (album, artist, year)", leaving out missing parts. For example, title "Song",
	 * no album, artist "Band" and year "1999" give "Song (Band, 1999)". A shareable uri is
	 * appended after a space. With no title, the uri alone is used. A null item, or one
	 * with neither, yields an empty string.
	 */
	private String describeTrack (AudioItem item) {
		String trackTitle = "";
		if (null != item) {
			if (null != item.title && item.title.length() > 0) {
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;
				boolean haveAlbum = null != itemAlbum && itemAlbum.length() > 0;
				boolean haveArtist = null != itemArtist && itemArtist.length() > 0;
				boolean haveYear = null != itemYear && itemYear.length() > 0;
				trackTitle = item.title;
				if (haveAlbum || haveArtist || haveYear) {
					trackTitle += " (";
					if (haveAlbum) {
						trackTitle += itemAlbum;
						if (haveArtist) {
							trackTitle += ", " + itemArtist;
						}
						if (haveYear) {
							trackTitle += ", " + itemYear;
						}
					} else {
						if (haveArtist) {
							trackTitle += itemArtist;
							if (haveYear) {
								trackTitle += ", " + itemYear;
							}
						} else if (haveYear) {
							trackTitle += itemYear;
						}
					}
					trackTitle += ")";
				}
				if (item.isUrlVisible()) {
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.uri;
				}
			} else if (null != item.uri && item.uri.length() > 0) {
				trackTitle = item.uri;
			}
		}
		// Non-empty results are wrapped in the listening_to string; an empty one stays empty so
		// callers can substitute their own fallback.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}
	/**
	 * True only when a service reference exists, a playlist is loaded and the service holds the
	 * same playlist. It gates seeking, previous and next, and every broadcast handled by
	 * AudioServiceReceiver.
	 */
	private boolean isCurrentPlaylistActive () {
		return (null != audioService) && (null != playlist) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	private void setTrackTitle (String text) {
		// statusText is updated even when no title view is found, so later comparisons with
		// no_track still see the intended text.
		statusText = text;
		if (null == titleView) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != titleView)
			titleView.setText(text);
	}
	private void showToast (String message) {
		// Null or empty messages are ignored.
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	// Shows the pause button while this playlist is playing, the play button otherwise
	private void updatePlayButtons (boolean playing) {
		boolean thisAudioPlaylist = playing && isCurrentPlaylistActive();
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton) {
			if (thisAudioPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (thisAudioPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Track to auto-play, taken from the AutoPlayTrack intent extra only on a fresh start; -1
	 * means none. It is consumed by setupPlaylistView or onServiceConnected, whichever first sees
	 * both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQ_CODE_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQ_CODE_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQ_CODE_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Listens for SetRingtoneService results; success needs no action, and an error shows the
	 * message extra as a long toast.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio73934.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}
	/** Broadcast receiver to update UI */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Mirrors AudioService broadcasts in the controls, but only for the playlist this activity
	 * shows; broadcasts about another playlist are dropped.
	 */
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistActive()) {
				// Ignore all broadcasts regarding a playlist that is not the current playlist
				return;
			}
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch(playbackState) {
					// Stopped resets the bar and time, shows the play button and clears the title
					// unless it already reads no_track.
					case Stopped:
						if (null == seekBar) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (null != seekBar)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlinker();
						if (null != statusText) {
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing text and the pause button, with
					// the position at 0.
					case Preparing:
						if (null != audioService)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinker();
						if (null != seekBar)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Playing runs a full refresh, which also restarts the progress updater.
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinker();
						break;
					// Paused shows the play button and starts blinking the current time.
					case Paused:
						updatePlayButtons(false);
						if (null != blinker)
							blinker.start();
						break;
					default:
						break;
				}
				// Every state change redraws the list rows.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (null != adapter)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates need the seek bar found by updatePlaybackUi; before that they
				// are dropped.
				if (null != seekBar) {
					int seekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. With the player stopped, any other text is blanked
				// unless no_track is already shown; for example, a stopped player showing a title
				// turns the new text into an empty title.
				if (null == nowPlayingText || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);	
				} else if (null != audioService && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (null != statusText) {
						if (!statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (null != message) {
					setTrackTitle(message);
				}
			}
		}
	}
	/**
	 * Receives the playlist manager's replies. LOADED and EXPANDED install the manager's current
	 * playlist with the saved modes, sync it into the service and refresh the list and icons.
	 * NOT_LOADED starts an expansion, and an expansion error only ends the refresh progress.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			boolean showData = false;
			String action = intent.getAction();
			if ("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the
				// previously shown playlist.
				showData = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio73934_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The saved shuffle and repeat modes override whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist, now carrying the saved modes, is written back at once.
					savePlaylistState();
					if (showData) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (null != audioService && isCurrentPlaylistActive()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (null != blinker) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				showData = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio73934_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (showData) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Ends the progress even when no playlist came back.
				endRefreshProgress();
			} else if ("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorStatus = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (null != errorStatus) {
					// valueOf throws if the STATUS extra names no PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch(status) {
						case ERROR_EXPANDING:
							endRefreshProgress();
						break;
						default: break;
					}
				}
			}
		}
	}
	// Hands the loaded playlist to the AudioService, keeping the service's current track selected
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Without a service or without a loaded playlist, nothing happens.
		if (null != audioService && null != loadedPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.clearCache();
				// Callers have already set playlist to loadedPlaylist, so this compares the
				// service's list with the loaded one. An equal list skips the index search. A
				// service list that is not the same playlist stays with the service, and the
				// method returns without handing anything over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's current index is trusted only if, in the loaded list, it points
					// at the item the service is actually playing. Otherwise the item is looked up in the
					// loaded list, first by item and then by uri. If both fail, -1 leaves the
					// loaded list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (-1 == index || !loadedPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(loadedPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = loadedPlaylist.indexOf(currentItem);
							if (-1 == index) {
								index = loadedPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// For example, the service index is 5, but loaded item 5 is another track and
					// the playing item sits at 2, so the loaded index becomes 2.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's playback state.
				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist receives the loaded one directly.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the path the
	 * service resolves.
	 */
	private boolean isCachedFilePresent(String path) {
		return null != audioCacheService && null != path && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick (DialogInterface dialog_, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case TRACK_INFO_ERROR_DIALOG: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Without a running task, the cancel leaves pendingTrack as it is.
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(TRACK_INFO_ERROR_DIALOG);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
			default:
				dialog = super.onCreateDialog (id);
				break;
		}
		return dialog;
	}

	/**
	 * Tints for the control icons and labels. applyThemeColors sets activeColor when it can derive
	 * one and always sets inactiveColor.
	 */
	private int inactiveColor = -536870913;
	private int activeColor = -536870913;

	/**
	 * Derives the active and inactive tints and paints them onto the controls. A toolColor of -1
	 * means take the toolbar theme's primary text colour; without a toolbar theme attribute,
	 * activeColor keeps its previous value. The inactive tint is the theme's secondary text colour
	 * for that active colour, or the active colour itself without a toolbar theme. Shuffle and
	 * repeat start inactive, and their update methods re-tint them by mode.
	 */
	private void applyThemeColors(int toolColor) {
		if (-1 == toolColor) {
			int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
				activeColor = toolColor;
			}
		} else
			activeColor = toolColor;
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (null != playIcon) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (null != pauseIcon) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (null != trackTitle) {
			trackTitle.setTextColor(activeColor);
		}
		TextView trackTime = (TextView) findViewById(R.id.time_current);
		if (null != trackTime) {
			trackTime.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (null != prevIcon) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (null != nextIcon) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != shuffleIcon) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatIcon) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTotal = (TextView) findViewById(R.id.time_total);
		if (null != trackTotal) {
			trackTotal.setTextColor(activeColor);
		}
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio73934_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	/**
	 * Holds whether bindService reported the cache binding as made; cleared together with the
	 * reference in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Set on connect and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;
	/** Set when a bind to the AudioService has been requested */
	private boolean bindRequested = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Switches for the track context menu and the share menu; the set-sound entries are on and
	 * sharing is off.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareContextEnabled = false;
	private boolean shareMenuEnabled = false;
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio73934_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout already has.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (null == inflatedView) {
				stub.setVisibility(View.GONE);
			}
		}
		if (null == playButton) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
			playButton.setOnClickListener(this);
		if (null == pauseButton) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (null != prevButton)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (null != nextButton)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != repeatButton)
			repeatButton.setOnClickListener(this);

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the list that adapter changes do not alter its own size.
		playlistView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Restores the state written by onSaveInstanceState, under the same keys.
		if (null != bundle) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrack = bundle.getParcelable("GettingTrackInfo");
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (null != statusText)
				setTrackTitle(statusText);
			refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Auto-play is taken from the intent only on a fresh start, so recreating the activity
		// does not request it again.
		if (null == bundle && null != intent) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play from track 0 is off at creation; only autoPlayTrack can request playback from
		// here.
		autoPlayPending = false;
		if (!Audio73934_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio73934_track_types, R.array.Audio73934_track_files);
			if (playlistExpandable) {
				refreshAvailable = playlistExpandable;
				// The maximum age is 0 when a track info dialog was showing or being fetched, and
				// one day otherwise.
				loadPlaylist((showingTrackInfo || null != pendingTrack) ? 0L : 86400000L);
			} else { // Simple, just use only the ListView
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio73934/playlist_37";
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio73934_track_files, R.array.Audio73934_track_titles, R.array.Audio73934_track_descriptions, R.array.Audio73934_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				// The non-expandable playlist is built synchronously and shown at once, without
				// the manager.
				playlist = loaded.build();
				setupPlaylistView();
			}
		} else {
			// The playlist is loading
			if (null == bundle) {
				// A restored bundle already carries these flags; a fresh start computes them.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio73934_track_types, R.array.Audio73934_track_files);
				refreshAvailable = playlistExpandable;
			}
			// Resumes the refresh progress for an expansion that is still running.
			if (Audio73934_PlaylistManager.isExpanding(this)) {
				beginRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adLayout);

		Display keyDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != keyDisplay) {
			displayRotation = keyDisplay.getRotation();
		}
		// -1 asks applyThemeColors to derive the colours from the toolbar theme.
		applyThemeColors(-1);
	}
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != item) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				beginRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}
	@Override
	public void onDestroy() {
		// Cancels a running info fetch and drops the service reference, which onStop leaves in
		// place.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Items that set handled return true; the rest, including the shuffle items and the repeat
		// items without a playlist, return the superclass result.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (null != audioService) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.refresh: {
					// The scroll position is saved first, before the expanded playlist replaces
					// the list.
					handled = true;
					/* Save the current track position */
					saveListState();
					expandPlaylist();
					getEventName();
					getString(R.string.Audio73934_activity_title);
					Analytics.logEvent("Audio", "Refresh", "Audio73934");
					Analytics.logEvent("Audio", "Refresh", null);
				}
				break;
			case R.id.share: {
				// The share text prefers the service's now-playing text plus a visible uri, then
				// the description of the local current track, then the listening_to text with the
				// resource title. For example, now-playing "Song" with a visible uri gives the
				// listening_to text, a space, then the uri.
				String message = "";
				if (null != audioService && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (null != audioItem && audioItem.isUrlVisible()) {
						if (message.length() > 0)
							message += " ";
						message += audioItem.uri;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
				if (0 == message.length()) {
					message = getString(R.string.listening_to, ResourceHelper.getTitle(this, selectedIndex));
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(i);
				handled = true;
			}
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View view) {
		if (null == view) return;
		Intent intent;
		switch (view.getId()) {
			case R.id.play:
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(), null, Audio73934.this, audioService.getClass());
					intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getString(R.string.Audio73934_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio73934");
				}
				break;
			case R.id.pause:
				if (null != audioService) {
					intent = new Intent(audioService.getPauseAction(), null, Audio73934.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (null != audioService) {
					intent = new Intent(audioService.getStopAction(), null, Audio73934.this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isCurrentPlaylistActive())
					startService(new Intent(audioService.getPreviousAction(), null, Audio73934.this, audioService.getClass()));
				else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
					if (null != playlistAdapter)
						playlistAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isCurrentPlaylistActive())
					startService(new Intent(audioService.getNextAction(), null, Audio73934.this, audioService.getClass()));
				else if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
					if (null != playlistAdapter)
						playlistAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle: {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the resolved current
				// mode.
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist.ShuffleMode newShuffleMode;
				String message;
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newShuffleMode, message);
			}
			break;
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// with its own toast.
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
			break;
			default:
				break;
		}
	}
	@Override
	public void onResume ()
	{
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position, playback state and current track each time the activity leaves
		// the foreground.
		saveListState();
		configChanging = false;
	}
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// trackInfoView exists only after onCreateDialog has built the info dialog.
			if (showingTrackInfo && null != trackInfoView) {
				TextView text;
				View heading;
				View line;
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != titleText) {
					titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				// Remove empty fields
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (null != heading)
						heading.setVisibility(View.VISIBLE);
					if (null != line)
						line.setVisibility(View.VISIBLE);
					if (null != text) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != heading)
						heading.setVisibility(View.GONE);
					if (null != line)
						line.setVisibility(View.GONE);
					if (null != text)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (null != heading)
						heading.setVisibility(View.VISIBLE);
					if (null != line)
						line.setVisibility(View.VISIBLE);
					if (null != text) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != heading)
						heading.setVisibility(View.GONE);
					if (null != line)
						line.setVisibility(View.GONE);
					if (null != text)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (null != heading)
						heading.setVisibility(View.VISIBLE);
					if (null != line)
						line.setVisibility(View.VISIBLE);
					if (null != text) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != heading)
						heading.setVisibility(View.GONE);
					if (null != line)
						line.setVisibility(View.GONE);
					if (null != text)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if (null != heading)
						heading.setVisibility(View.VISIBLE);
					if (null != line)
						line.setVisibility(View.VISIBLE);
					if (null != text) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != heading)
						heading.setVisibility(View.GONE);
					if (null != line)
						line.setVisibility(View.GONE);
					if (null != text)
						text.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (null != heading)
						heading.setVisibility(View.VISIBLE);
					if (null != line)
						line.setVisibility(View.VISIBLE);
					if (null != text) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) { // Scroll to previous position, if known
							// The scroll is posted so it runs after the dialog's views are laid
							// out, restoring the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (null != heading)
						heading.setVisibility(View.GONE);
					if (null != line)
						line.setVisibility(View.GONE);
					if (null != text)
						text.setVisibility(View.GONE);
				}
			}
		}
		else if (id == TRACK_INFO_ERROR_DIALOG) {
			final AudioItem track = pendingTrack;
			if (null != track) {
				if (track.type.isLiveStream()) {
					if (isNotLastBadHtml(track.uri)) {
						pendingTrack = track;
						HtmlFetchTask.Listener fetchListener = new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 metadata) {
								if (null == metadata) {
									// Remembering the uri makes the next request for it show the
									// item without metadata instead of fetching again.
									lastBadHtml = track.uri;
								}
								showTrackInfo(track, metadata);
							}
						};
						HtmlFetchTask pageFetcher = new HtmlFetchTask(fetchListener);
						trackInfoTask = pageFetcher;
						pageFetcher.execute(track.uri);
						return;
					}
					// A uri that gave no metadata last time skips the fetch.
					showTrackInfo(track, TrackMetadata2.empty());
					return;
				}
				pendingTrack = track;
				TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(String title, String album, String artist, String year) {
						trackInfoTask = null;
						pendingTrack = null;
						// An empty fetched title falls back to the item title.
						trackInfoTitle = (null != title && title.length() > 0) ? title : track.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// The progress dialog is removed rather than dismissed, so it is built
						// fresh the next time.
						removeDialog(TRACK_INFO_ERROR_DIALOG);
						showDialog(TRACK_INFO_DIALOG);
					}
				};
				if (track.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetTask;
					try {
						String trackUrl = track.uri;
						String playlistAudioFolder = (null != playlist) ? playlist.folder : null;
						// A non-empty playlist folder is prefixed, so folder "audio" and uri
						// "track.mp3" open "audio/track.mp3" from the assets.
						if (null != playlistAudioFolder && !"".equals(playlistAudioFolder))
							trackUrl = playlistAudioFolder + "/" + trackUrl;
						assetTask.execute(getAssets().openFd(trackUrl));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (null != handler) handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_ERROR_DIALOG);
								Toast.makeText(Audio73934.this, R.string.error_using_embedded_media7, Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(track.uri);
				return;
			}
			// With no pending track, the progress dialog is removed and an error toast shown.
			if (null != handler) handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_ERROR_DIALOG);
					Toast.makeText(Audio73934.this, R.string.error_unable_to_display_track_info, Toast.LENGTH_SHORT).show();
				}
			});
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SubMenu submenu;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (null != item) {
			submenu = item.getSubMenu();
			if (null != submenu) {
				item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (null != item) {
			submenu = item.getSubMenu();
			if (null != submenu) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(repeatId);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(REQ_CODE_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(REQ_CODE_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(REQ_CODE_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(REQ_CODE_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled) {
				menu.add(REQ_CODE_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (null != pendingTrack) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/** Binds to the AudioService and registers for notifications from the AudioService, SetRingtoneService and PlaylistManager. */
	@Override
	public void onStart() {

		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The cache binding is attempted once per start, and the flag holds bindService's result.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to AudioService
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcast manager only when not already
		// present; onStop unregisters it and sets it to null.
		if (null == audioReceiver) {
			IntentFilter audioFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver)
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
		}
		if (null == ringtoneReceiver) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (null == playlistReceiver) {
			IntentFilter playlistFilter = new IntentFilter("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dradatec.karamna.Audio73934.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		// Runs with whatever service reference is held from earlier; onServiceConnected refreshes
		// again once bound.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio73934_PlaylistManager.isSaving(this))
				savePlaylistState();
		}
		if (null != cacheTask) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The blink starts again when the service reconnects while paused.
		stopBlinker();

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		// Also unbinds when a bind was requested but not yet connected, since bindService was
		// already called.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (null != audioReceiver) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (null != ringtoneReceiver) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		endRefreshProgress();
	}

	// Brings the cache state of the playlist's items in line with the files and the player
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are scanned; it must be set before execute and
		 * is read from the background thread.
		 */
		Audio73934 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = StorageUtils.isExternalStorageAvailable();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used as the
					// current item, and the samePlaylist tests below exclude the current-track
					// updates.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each pass, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped player leaves the current track's state
										// unchanged.
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setState(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isInCache(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only for a run that was not cancelled, changed something, and
			// still has a list view.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
