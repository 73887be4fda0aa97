/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * delete and share it. In onStart it binds to the audio playback service and the audio cache
 * service and registers three local broadcast receivers, and in onStop it unbinds and unregisters
 * them, so the service fields are null outside that span and every helper checks them. The shared
 * state is the activity's playlist, the shown trackIndex and the two service references. Most
 * decisions compare this playlist with the service's and the service's current index with
 * trackIndex: when they match, the live player drives the seek bar and buttons, otherwise progress
 * stored in the cache service does. Views are looked up lazily with findViewById and cached in
 * fields that onStop partly clears.
 */
package com.dradatec.karamna;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity showing a single podcast episode with playback and download controls.
 */
public class Podcast16850_Episode extends AndromoActivity {

	/**
	 * Static, so one value is shared by every instance. Nothing in this class assigns it, and it
	 * gates the download entries in both the context menu and the options menu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by all instances; isAdAllowed asks it with the fixed key "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

	//
	//---------- Inner classes -----------------------------
	//

	private final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays with the player type read from preferences in onStart, so a mode changed in the
		 * preferences screen applies after the activity restarts.
		 */
		@Override public final void onClick(View v) {
			playEpisode(playerType);
			getString(R.string.Podcast16850_activity_title);
			// Log a tracker entry.
			Analytics.logEvent("Podcast Episode", "Play", "Podcast16850");
		}
	}

	/**
	 * Routed through pausePlayback, which sends a pause only when the service is positioned on the
	 * shown track of this same playlist; otherwise a tap does nothing.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override public final void onClick(View v) {
			pausePlayback();
		}
	}

	//---------- Instance members --------------------------

	// Configuration.
	int podcastId = -1;

	// Playlist.
	private Playlist playlist;
	/**
	 * -1 means no track shown yet. showTrack sets it only when the playlist has an item at the
	 * requested index. onSaveInstanceState stores it under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * Nothing in this class sets it true, so onCreateOptionsMenu always takes the branch that
	 * removes the share item.
	 */
	private boolean showShareItem = false;

	// Metadata.
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created when the activity is constructed and used to post the delayed status restore after a
	 * cache DELETED broadcast.
	 */
	private final Handler handler = new Handler();

	// Other.
	private int accentColor = 0xDfffffff;
	/**
	 * Both listeners are kept as fields so updatePlayButtons can swap the buttons area's click
	 * listener between them without allocating new ones.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	//
	// Audio service.
	//---------------------------------------------

	// Connections.
	private AudioService audioService;
	/**
	 * Becomes true only after onServiceConnected gets a non-null service. onServiceDisconnected
	 * and onStop clear it.
	 */
	private boolean audioServiceConnected;
	/**
	 * Set before bindService so a repeated onStart does not bind twice while a connection is
	 * pending. Only onStop clears it, and startPlayerService sets it again.
	 */
	private boolean serviceBindRequested;
	/**
	 * Obtained in onCreate, which Android runs before onStart, so the register and unregister
	 * calls always have it.
	 */
	private LocalBroadcastManager broadcastManager;

	// Broadcast receivers.
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A non-null receiver field means it is currently registered. onStart registers only when the
	 * field is null and onStop unregisters and nulls it, so each receiver is registered at most
	 * once at a time.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Reconciles this activity's playlist with the one held by the playback service as soon as the
	 * bind completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through a reference whose get() can return null. In
			// that case the method returns at once and the connection stays marked as not
			// connected.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			if (audioService == null) {
				return;
			}

			audioServiceConnected = true;

			// Now that the service is known, the seek bar, time texts and play/pause buttons can
			// reflect the live player.
			updateSeekBar();

			if (playlist != null) {

				// Use the playlist maintained by the audio service, if one is loaded, because we
				// need to keep in sync with it.
				Playlist svcPlaylist = audioService.getPlaylist();
				// An empty or absent service playlist is replaced by ours, tagged with player type
				// value 2, the same value every play intent in this class sends.
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// No playlist is loaded in the audio service, so use our own.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					// Use the service's copy of the same playlist.
					playlist = svcPlaylist;
				} else {
					// Play our track only if no other track is playing.
					if (svcPlaylist.playbackState != AudioService.PlaybackState.Preparing
							&& svcPlaylist.playbackState != AudioService.PlaybackState.Playing
							&& svcPlaylist.playbackState != AudioService.PlaybackState.Paused) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Rebuilds the options menu so onPrepareOptionsMenu recomputes the
				// go-to-current-track item against the service just connected.
				supportInvalidateOptionsMenu();

				// If the requested track is the current one and it is paused, handle the pause here.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						// Stops the time text blinking only when the service is paused on exactly
						// this item; blinking for playing and stopped states is started elsewhere.
						stopBlinking();
					}
				}
			} else {

				// We don't yet have our own copy of the current playlist.
				Playlist currentPlaylist = audioService.getPlaylist();
				// With no playlist of our own, the service's playlist is adopted only if it is
				// non-empty, was set with player type 2, and was set by this activity class or by
				// one whose name is contained in it.
				if (currentPlaylist != null && currentPlaylist.size() > 0
						&& audioService.playerType == 2) {
					String thisClassName = Podcast16850_Episode.this.getClass().getName();
					// For example, an owner name equal to this class name without its "_Episode"
					// suffix passes the contains test, as does the full class name itself.
					if (thisClassName.equals(currentPlaylist.ownerClassName)
							|| thisClassName.contains(currentPlaylist.ownerClassName)) {
						playlist = currentPlaylist;

						// Opens the activity on whatever track the service is currently positioned
						// at.
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Called when the connection with the service is lost.
			audioServiceConnected = false;
			// serviceBindRequested is left set, so onStart will not bind again until onStop has
			// unbound and cleared it.
			audioService = null;
		}
	};

	//
	//---------- Audio cache service -----------------------
	//

	private boolean cacheServiceConnected;
	private boolean cacheServiceBindRequested;

	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Restores the cache file state and then refreshes status, progress and menu items for the
	 * shown track once the cache service is bound.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

			// Set before the null check, so this flag is true even when the reference yields no
			// service. onStart then skips binding, and its reload branch also needs
			// audioCacheService non-null.
			cacheServiceConnected = true;

			if (audioCacheService != null) {

				// Restore the cache state.
				audioCacheService.setCurrentFile("audio_cache.dat");
				// The same two calls run in this order in onStart when the cache service is
				// already connected.
				audioCacheService.mergeAndDeleteFile("Podcast16850_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// Cached progress is applied only when the service is not playing this
						// track; for the playing track the live position from updateSeekBar and
						// progressUpdater wins.
						boolean isCurrentTrack = audioService != null
							&& (playlist.isSamePlaylist(audioService.getPlaylist()))
								&& audioService.getPlaylist().getCurrentIndex() == trackIndex;
						if (!isCurrentTrack) {
							updateProgressFromCache(item.uri);
						}
					}

					// The download, cancel and delete items depend on cache state, which only now
					// became available.
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Called when the connection with the service is lost.
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	//
	//---------- Menu items --------------------------------
	//

	// Options menu.
	private MenuItem gotoCurrentTrack;
	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists. updateMenuItems,
	 * updateGotoItem and onPrepareOptionsMenu toggle them and null-check each.
	 */
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;

	//
	// Activity components.
	//---------------------------------------------

	// Layout views.
	private TextView timeCurrentText;
	private TextView timeTotalText;
	/**
	 * Cleared in onStop and found again lazily by getSeekBar, updateSeekBar or resetSeekBar.
	 */
	private SeekBar seekBar;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton, pauseButton;
	private View buttonsView;

	// Colors.
	private int headerColor;

	//---------- Blinker -----------------------------------

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time text. blinkVisible starts false, so the first tick hides
			// it.
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible;

	//
	// Seek bar updater.
	//---------------------------------------------

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Update the progress based on the audio service.
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {

				// Get the current position from the audio service, if it's for the current track.
				boolean isCurrentTrack =
						playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.getPlaylist().getCurrentIndex() == trackIndex;
				// The position is shown only for the shown track; while another track plays the
				// runnable keeps rescheduling without touching the bar.
				if (isCurrentTrack) {
					int position = audioService.getCurrentPosition();
					// Positions use the same units as the seek bar maximum (item duration times
					// 1000 in showTrack). Zero or negative shows "0:00".
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Update every second while playing.
				if (audioService.isPlaying()) {
					// Posting to the seek bar ties the loop to that view. Once onStop clears
					// seekBar, the next run fails the null check and the loop ends.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	//
	// Overridden Activity methods.
	//---------------------------------------------

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// The saved track index is read in onCreate rather than here.
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the selected track index.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Stores -1 when no track has been shown, and onCreate restores exactly that value.
		super.onSaveInstanceState(outState);

		// Save the state.
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base activity's onCreate runs first so the content view exists before the stub and
		// buttons are looked up.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setActivityTitle(R.string.Podcast16850_activity_title);

		// Inflate the episode controls.
		ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Validate and initialize the play button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu makes a long press on the play button open the menu
			// built in onCreateContextMenu; the pause button and buttons area below get the same
			// treatment.
			registerForContextMenu(playButton);
		}

		// Validate and initialize the pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// Validate and initialize the buttons view.
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// The -1 default triggers a lookup by source name. The id is used only for the analytics
		// title in showTrack.
		if (this.podcastId == -1) {
			this.podcastId = ResourceHelper.getSourceId(this, "com.dradatec.karamna.Podcast16850");
		}

		// Initialize from the starting state.
		if (savedInstanceState != null) {

			// Restore the bundle data.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// If no track has been selected, then look for an intent having the requested track.
		if (playlist != null && trackIndex == -1) {

			final Intent intent = getIntent();
			if (intent != null) {
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// Set the current playlist.
				playlist = Podcast16850_PlaylistManager.getCurrentPlaylist();

				showTrack(trackIndex);
			}
		}

		// Autoload ads, which will be shown if so configured.
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Set volume control stream to music.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 is the sentinel that makes applyThemeColor derive the accent from the toolbar theme
		// instead of taking an explicit color.
		applyThemeColor(-0x1);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Handles a new intent for an activity already running: the playlist is replaced only if the
	 * playlist manager has one, and a track is shown only if the intent carries TRACK_INDEX.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// Save the intent for later.
			setIntent(intent);

			// Get the playlist, if provided.
			Playlist newPlaylist = Podcast16850_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}

			// Get the track index, if provided, and if so, show it.
			int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrack != -1) {
				showTrack(newTrack);
			}
		}
	}

	/**
	 * Runs the setup in order: load the playlist, show a track, read the play mode, bind both
	 * services, register the receivers, then refresh the seek bar.
	 */
	@Override
	public void onStart() {

		super.onStart();

		// Lookup the playlist, if it hasn't already been saved.
		if (playlist == null) {
			playlist = Podcast16850_PlaylistManager.getCurrentPlaylist();
		}

		// Show the selected track, or the one requested by the intent.
		if (playlist != null) {

			int currentTrack;
			// The in-memory index, whether restored or already shown, takes priority over the
			// intent's TRACK_INDEX. The intent is consulted only when it is -1.
			if (this.trackIndex != -1) {
				// Go to the currently selected track.
				currentTrack = this.trackIndex;
				showTrack(currentTrack);
			} else {

				// Try to get a track index from the intent.
				final Intent intent = getIntent();
				if (intent != null) {
					currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (currentTrack != -1) {
						showTrack(currentTrack);
					}
				}
			}
		}

		// Re-read on every start so a mode changed in the preferences screen takes effect when
		// returning here.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Initiate a service connection if one is not already active.
		if (!audioServiceConnected && !serviceBindRequested) {
			serviceBindRequested = true;

			// The audio service is bound, not started, here. BIND_AUTO_CREATE creates it if
			// needed, and the intent carries the START action and player type 2.
			final Intent intent = new Intent("com.dradatec.karamna.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);

			// Bind the service so that control commands can be sent.
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Initiate a cache service connection if one is not already active.
		if (!cacheServiceConnected && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;

			// Start the cache service.
			final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises the bound service's priority.
			startService(intent);

			// Bind the service.
			bindService(intent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected && audioCacheService != null) {

			// Service is already connected.  Reload the cache state.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Podcast16850_cache.dat");
		}

		// Create an intent filter for the audio service broadcasts and register a receiver for
		// these broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter(
					"com.dradatec.karamna.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
			// Adding the default category to the filter lets broadcasts that carry that category
			// still match.
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registered with the local broadcast manager, so only broadcasts sent within this
				// app's process reach it.
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter(
					"com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.dradatec.karamna.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.dradatec.karamna.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.dradatec.karamna.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, downloaderFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
			}
		}

		// Start updating the seekbar.
		updateSeekBar();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onStop() {

		super.onStop();

		// Write to the disk file, if necessary.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// Unbind service connections.
		if (audioServiceConnected || serviceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceConnected || cacheServiceBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceConnected = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		// Unregister service broadcast listeners.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clear component references.
		statusText = null;
		// Dropping the seek bar reference also ends any pending progressUpdater loop, which checks
		// this field.
		seekBar = null;
	}

	//
	// Event handling.
	//---------------------------------------------

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}

		// Set the context menu header.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// When the track cannot be downloaded, because it is not downloadable or is already
			// downloaded, only play, pause and stop choices are offered. Otherwise
			// download-oriented choices come first.
			boolean canDownload =
					item != null && item.isDownloadable() &&
							!audioCacheService.isDownloaded(getCurrentUrl());
			if (!canDownload) {
				// Show Play unless the current track is playing.
				if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					// Play is offered unless the shown track is the service's current one and
					// playing. Pause requires it to be playing, and stop requires it to be playing
					// or paused.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() &&
							(audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			} else {
				// Both download entries need downloads enabled and a cache state other than
				// queued, downloading, downloaded or playing; for example CANCELLED or ERROR still
				// offers them.
				if (downloadsEnabled && isDownloadable(getCurrentUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String url = getCurrentUrl();

				// Streaming is offered unless the cache already reports streaming, downloading,
				// downloaded, playing or paused for this URL.
				boolean canStream = audioCacheService != null;
				if (canStream) {
					CacheItem.CacheState state = audioCacheService.getState(url);
					if (state == CacheItem.CacheState.STREAMING ||
							state == CacheItem.CacheState.DOWNLOADING ||
							state == CacheItem.CacheState.DOWNLOADED ||
							state == CacheItem.CacheState.PLAYING ||
							state == CacheItem.CacheState.PAUSED) {
						canStream = false;
					}
				}
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				boolean isCurrentTrack = isPlayingCurrentTrack();
				if (isCurrentTrack && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only once the seek bar has moved past 0.
			if (seekBar != null) {
				int progress = seekBar.getProgress();
				if (progress > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}
			// Delete appears whenever the shown URL is already in the cache, in either branch.
			if (audioCacheService.isDownloaded(getCurrentUrl())) {
				// Show the delete item.
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds the item only if its id is not already in the menu, so overlapping conditions can never
	 * produce duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
		}
	}


	/**
	 * Ids 12, 13 and 16 to 19 return at once. Ids 14 and 15 break out of the switch and fall
	 * through to the analytics "Play" event, as does 11 when an item exists; 11 without a playlist
	 * or item returns without logging.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:			// play after download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {

						// Queue the download.
						final int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast16850.createPlayPendingIntent(this,
								playlist, trackIndex, audioItem.title, requestCode);

						// When bound, the download is requested directly. Otherwise a DOWNLOAD
						// intent carries the URL, AUTOPLAY true and the PendingIntent to run after
						// it completes.
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentUrl(), false, true,
									pendingIntent);
						} else {
							final Intent intent =
									new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;

			case 12:			// download without playing
				if (audioCacheService != null) {
					// When unbound, the DOWNLOAD intent instead carries AUTOPLAY false and no
					// PendingIntent.
					audioCacheService.downloadFile(getCurrentUrl(), false);
				} else {
					// Queue the download.
					final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case 13:			// cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;

			case 14:			// stream
				playEpisode(PlayerType.STREAM);
				break;

			case 15:			// play
				playEpisode(playerType);
				break;

			case 16:				// pause
				// Ignored unless the service is positioned on the shown track.
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;

			case 17:			// stop
				// Stop is sent whenever the service holds this playlist, even if it is positioned
				// on a different track than the one shown.
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent("com.dradatec.karamna.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case 18:				// rewind
				if (isPlaylistPlaying()) {
					// Rewind to the beginning.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					// Rewind in the UI, if viewing the current playing track.
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				return true;

			case 19:			// delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}

		getString(R.string.Podcast16850_activity_title);
		// Log a tracker entry.
		Analytics.logEvent("Podcast Episode", "Play", "Podcast16850");
		return true;
	}

	@Override
	public void onBackPressed() {

		// Close the activity
		this.finish();

		super.onBackPressed();
	}

	/**
	 * Inflates the episode menu and keeps references to the items whose visibility is toggled
	 * later, outside the menu callbacks.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Create the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Find the menu items.
		gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share entry is shown as an action with an icon only when showShareItem is set, and
		// is removed otherwise.
		if (showShareItem) {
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

		// The result comes from the base activity's createOptionsMenu with the same inflater and
		// menu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Shown only when the service holds this playlist and its current index differs from the
		// shown one; for example, current 4 while viewing 2 shows it, and viewing 4 hides it.
		if (gotoCurrentTrack != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrack.setVisible(isCurrent && currentIndex != -1 &&
						currentIndex != trackIndex);
			} else {
				gotoCurrentTrack.setVisible(false);
			}
		}

		// All three download items stay hidden unless downloads are enabled, the cache service is
		// bound and a playlist is loaded.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {

			String url = getCurrentUrl();

			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownload =
					audioItem != null && audioItem.isDownloadable() &&
							!audioCacheService.isDownloaded(url);

			if (downloadItem != null) {
				downloadItem.setVisible(canDownload && isDownloadable(url));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(url));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUrl()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stop, rewind, download, cancel and delete behave like their context-menu counterparts.
	 * Unknown ids go to the base activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.stop:
				if (isPlaylistPlaying()) {
					final Intent intent = new Intent("com.dradatec.karamna.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.rewind:
				if (isPlaylistPlaying()) {
					// Rewind to the beginning.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					// Rewind in the UI, if viewing the current playing track.
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;

			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUrl());
				}

				return true;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentUrl(), false);
				} else {
					// Queue the download.
					final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUrl());
				} else {
					final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}

				return true;

			// Jumps to the playlist's current index. A toast explains when there is none or no
			// playlist is loaded.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						showTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;

			// Builds "title (artist, album, date) uri" from whichever parts exist. With a playlist
			// loaded, shareTitle is replaced by this text, and it stays empty if no item exists at
			// trackIndex.
			case R.id.share: {
				String trackTitle = "";
				String shareTitle = getTitle().toString();

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artists = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;

						boolean hasArtists = artists != null && artists.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						// Example: title "Ep 5", artist "Ann", no album and a parseable date give
						// "Ep 5 (Ann, <short date>) " followed by the URI. A date that fails to
						// parse is simply left out.
						if (hasArtists || hasAlbum || hasDate) {
							title = title + " (";

							if (hasArtists) {
								title = title + artists;

								if (hasAlbum) {
									title = title + ", " + album;
								}
								if (hasDate) {
									Date actualDate = DateParser.parse(date);
									if (actualDate != null) {
										title = title + ", " +
												DateUtils.formatDateTime(this, actualDate.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else {
								if (hasAlbum) {
									title = title + album;

									if (hasDate) {
										Date actualDate = DateParser.parse(date);
										if (actualDate != null) {
											title = title + ", " +
													DateUtils.formatDateTime(this, actualDate.getTime(),
															DateUtils.FORMAT_SHOW_DATE
																	| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
							}

							// The date alone, when there is neither artist nor album.
							if (hasDate && !hasArtists && !hasAlbum) {
								Date actualDate = DateParser.parse(date);
								if (actualDate != null) {
									title = title +
											DateUtils.formatDateTime(this, actualDate.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
								}
							}

							title = title + ")";
						}

						title += " ";

						String url = audioItem.uri;
						trackTitle = title + url;
					}
					shareTitle = trackTitle;
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is formatted through the listening_to string, and ACTION_SEND with
				// text/plain lets the user choose the receiving app.
				String shareText = getString(R.string.listening_to, shareTitle);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
			}
			return true;

			// The new default play mode chosen there is read in onStart when the user returns.
			case R.id.preferences:
				Intent intent =
						new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//
	// Internal methods - other.
	//---------------------------------------------

	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String title = item.title;
				String description = item.description;

				// Show the date relative to now, or as given if it can't be parsed.
				String dateString = "";
				if (item.date != null && item.date.length() > 0) {
					Date date = DateParser.parse(item.date);
					Date now = new Date();
					if (date != null) {
						// Parseable dates are shown relative to now with minute resolution and
						// abbreviated units. Unparseable text is shown as given, and an empty date
						// hides the view.
						dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)
								.toString();
					} else {
						dateString = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(title);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The index is zero-based, so the second of ten tracks (index 1) displays via
					// x_of_y with 2 and 10.
					String trackString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1),
							Integer.valueOf(playlist.size()));
					if (trackView != null) {
						trackView.setText(trackString);
						trackView.setVisibility(View.VISIBLE);
					}
				} else if (trackView != null) {
					trackView.setVisibility(View.GONE);
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateString);
						dateView.setVisibility(View.VISIBLE);
					}
				} else if (dateView != null) {
					dateView.setVisibility(View.GONE);
				}

				TextView descriptionView = (TextView) findViewById(R.id.description_text);
				if (descriptionView != null) {
					// A null description shows the placeholder string; an empty one is shown as
					// empty.
					descriptionView.setText(description == null
							? getString(R.string.no_description)
							: description);
				}

				// No artist is configured, so the artist views stay hidden.
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The download bar is hidden unless the cache reports DOWNLOADING, so switching
				// tracks does not leave another track's bar showing.
				updateCacheStatus(item.uri);
				if (getCacheState(item.uri) != CacheItem.CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}
				updateProgressFromCache(item.uri);

				// Duration is in seconds, and the seek bar works in thousandths: 754 s gives a
				// maximum of 754000 and a total time formatted from 754 seconds.
				if (item.duration > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Menu items and playback controls are refreshed after trackIndex changes, because
				// they all compare against it.
				updateGotoItem();
				updateMenuItems();
				updatePlaybackState();

				getString(R.string.Podcast16850_activity_title);
				// Log a tracker entry.
				Analytics.logEvent("Podcast (" + ResourceHelper.getTitle(this, podcastId) + ")",
						"Show Track", title);
			}
		}
	}

	/**
	 * True when the service holds this playlist and is positioned on the shown track, whether
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null &&
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				audioService.getPlaylist().getCurrentIndex() == trackIndex;
	}

	/**
	 * Null or empty URIs never match. Otherwise it compares with the shown track's URI.
	 */
	private boolean isCurrentFile(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUrl());
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Callers guard against empty
	 * URIs before comparing with it.
	 */
	private String getCurrentUrl() {
		String currentUrl = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				currentUrl = audioItem.uri;
			}
		}
		return currentUrl;
	}

	/**
	 * Always looks the seek bar up again. Without a bound service it returns before attaching the
	 * change listener or updating the buttons.
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isCurrentTrack = playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.getPlaylist().getCurrentIndex() == trackIndex;

		// Update the seek bar from the service, if the service is loaded.
		if (!audioService.hasTrack() || !isCurrentTrack) {

			AudioItem currentAudioItem = playlist != null
					? playlist.getItem(trackIndex)
					: null;

			// The service is not loaded for this track, so use the cache state.
			if (audioCacheService != null && currentAudioItem != null) {
				int position = audioCacheService.getProgress(currentAudioItem.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				// With no cache data only the bar is zeroed; the current-time text keeps its
				// previous value.
				seekBar.setProgress(0);
			}
		} else {

			//
			// The service is loaded and relates to the current track.
			//

			// Set the maximum.
			seekBar.setMax(audioService.getDuration());

			// Get the current position.
			int servicePosition = audioService.getCurrentPosition();
			if (servicePosition > 0) {
				seekBar.setProgress(servicePosition);
				setCurrentTimeText(TimeFormatter.format(servicePosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			// Update the total duration from the audio service.
			int serviceDuration = audioService.getDuration();
			setTotalTimeText(serviceDuration > 0
					? TimeFormatter.format(serviceDuration)
					: "0:00");

			// Keep the seek bar updated while playing.
			if (audioService.isPlaying()) {
				// Starts the progressUpdater loop, which keeps reposting itself while playback
				// continues.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}

		// A new listener replaces any earlier one on each call.
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener());

		// The pause button shows only when the service is playing and on the shown track.
		updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
	}

	/**
	 * Reacts only to user drags. It seeks the player only for the shown track, but always stores
	 * the position in the cache so a later play starts there through getSeekPosition.
	 */
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			if (fromUser && audioService != null) {

				// Set the position within the audio service, if it's for the current track.
				boolean isCurrentTrack =
						playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
								audioService.getPlaylist().getCurrentIndex() == trackIndex;
				if (isCurrentTrack) {

					// Seek to the new position in the audio service.
					audioService.seekTo(progress);
				}

				// Update the time per the progress.
				setCurrentTimeText(TimeFormatter.format(progress));

				if (audioCacheService != null) {
					audioCacheService.setProgress(getCurrentUrl(), progress);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Maps the service state onto the buttons, blinker, seek bar and status text. The buttons
	 * follow the service's playing flag without checking which track it is on.
	 */
	private void updatePlaybackState() {

		if (audioService != null) {

			// Update the state of the start and stop buttons.
			updatePlayButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();

			if (state == AudioService.PlaybackState.Playing) {

				// Update the seekbar.
				updateSeekBar();

				startBlinking();

				// Show that we're playing.
				CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
				setStatusText(cacheState);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();

				// Show that we're pausing.
				CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
				setStatusText(cacheState);
			} else if (state == AudioService.PlaybackState.Stopped) {

				// Reset the seekbar.
				resetSeekBar();

				startBlinking();

				// Show that we're stopped.
				CacheItem.CacheState cacheState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
				setStatusText(cacheState);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();

				// The buffering message is shown only for a downloadable item that is not yet in
				// the cache, since a downloaded file plays locally.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() &&
							(audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void updateCacheStatus(String uri) {

		if (audioCacheService != null) {
			CacheItem.CacheState state = audioCacheService.getState(uri);
			setStatusText(state);
		}
	}

	/**
	 * NONE when the cache service is not bound.
	 */
	private CacheItem.CacheState getCacheState(String uri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(uri);
		}
		return CacheItem.CacheState.NONE;
	}

	/**
	 * STOPPED and READY blank the status. Every other state shows its own label.
	 */
	private void setStatusText(CacheItem.CacheState state) {

		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * Only a stored position above 0 is applied. A zero or missing position leaves the seek bar as
	 * it is.
	 */
	private void updateProgressFromCache(String uri) {

		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(uri);
			if (position > 0) {

				// Show the cached position.
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
		}
	}

	/**
	 * False when unbound. For any state other than queued, downloading, downloaded or playing it
	 * is true; for example CANCELLED gives true and DOWNLOADED gives false.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.QUEUED
				|| state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Unlike isQueuedOrDownloading, a merely queued URL returns false.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheItem.CacheState state = audioCacheService.getState(uri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	/**
	 * Only checks that the service holds this playlist; the playback state and current index are
	 * not considered.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares against this activity's own playlist object, which after adoption in
	 * onServiceConnected is the service's instance.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Changes visibility and rebuilds the menu only when the computed value differs from the
	 * current one.
	 */
	private void updateGotoItem() {
		if (gotoCurrentTrack != null) {

			boolean visible = gotoCurrentTrack.isVisible();
			boolean newVisible =
					audioService != null && trackIndex != -1 && isPlaylistPlaying() &&
							!isCurrentTrack();
			if (visible != newVisible) {
				gotoCurrentTrack.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Called on every download progress broadcast, so it rebuilds the options menu only when some
	 * item's visibility actually changed.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				invalidate = true;
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		} else {
			String url = getCurrentUrl();

			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload =
					item != null && item.isDownloadable() &&
							!audioCacheService.isDownloaded(url);

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean newVisible = canDownload && isDownloadable(url);
				if (visible != newVisible) {
					invalidate = true;
					downloadItem.setVisible(newVisible);
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean newVisible = canDownload && isDownloading(url);
				if (visible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean newVisible = audioCacheService.isDownloaded(getCurrentUrl());
				if (visible != newVisible) {
					deleteItem.setVisible(newVisible);
					invalidate = true;
				}
			}
		}

		if (invalidate) {
			this.supportInvalidateOptionsMenu();
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * The bar stays visible while progress is below max: 50 of 100 shows it, and 100 of 100 hides
	 * it.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	//
	// Playlist updates.
	//---------------------------------------------

	private void playEpisode(PlayerType playerType) {

		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {

				if (!audioItem.isRemote()) {

					// Since the item is available locally, play it.
					final Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);

					// Pass the seek position along with the play request.
					int position = getSeekPosition();
					intent.putExtra("com.dradatec.karamna.extra.SEEK_TO", position);
					if (audioCacheService != null) {
						audioCacheService.setProgress(audioItem.uri, position);
					}

					setStatusText(CacheItem.CacheState.PLAYING);
					startPlayerService(intent);
					return;
				}

				// Skip if it's not compatible with the specified player type.
				if (audioItem.type.isLiveStream() || !audioItem.isDownloadable()) {
					return;
				}

				if (audioCacheService != null) {
					if (audioCacheService.isDownloaded(audioItem.uri)) {

						// The file has already been downloaded, so play it.
						final Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);

						// Pass the seek position along with the play request.
						int position = getSeekPosition();
						intent.putExtra("com.dradatec.karamna.extra.SEEK_TO", position);
						audioCacheService.setProgress(audioItem.uri, position);

						// STREAMING is shown only when the service is already on this file and
						// streaming it; otherwise PLAYING.
						setStatusText(audioService != null &&
								audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								audioService.isStreaming()
								? CacheItem.CacheState.STREAMING
								: CacheItem.CacheState.PLAYING);
						startPlayerService(intent);
					} else if (playerType == PlayerType.STREAM) {

						// File is not downloaded, but the player type is for streaming, so
						// stream it.
						final Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
						intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);

						// Pass the seek position along with the play request.
						int position = getSeekPosition();
						intent.putExtra("com.dradatec.karamna.extra.SEEK_TO", position);
						audioCacheService.setProgress(audioItem.uri, position);

						// The reverse of the downloaded case: PLAYING only if the service is on
						// this file and not streaming, otherwise STREAMING.
						CacheItem.CacheState cacheState = audioService != null &&
								audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri) &&
								!audioService.isStreaming()
								? CacheItem.CacheState.PLAYING
								: CacheItem.CacheState.STREAMING;
						setStatusText(cacheState);
						startPlayerService(intent);
					} else {

						//
						// File is not downloaded, and player type is for downloading.
						//

						if (isDownloadable(audioItem.uri)) {

							// The item is downloadable, so download it.
							String fromUri = audioItem.uri;
							if (fromUri != null && fromUri.length() > 0) {

								// Ensure external storage is available.
								if (StorageUtils.isExternalStorageAvailable()) {

									// Set the progress.
									audioCacheService.setProgress(audioItem.uri,
											getSeekPosition());

									// The item must be downloaded.
									boolean queued = audioCacheService.downloadFile(fromUri, true);
									// A false result from downloadFile is reported to the user in
									// a toast.
									if (!queued) {
										Toast.makeText(this,
												R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				} else {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG
					).show();
				}
			}
		}
	}

	/**
	 * Starts the service so it keeps running, then binds if not yet connected so
	 * onServiceConnected can refresh the seek bar. When already bound it refreshes immediately.
	 */
	private void startPlayerService(Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * For example, cache state DOWNLOADED is returned as is, while NONE or an unbound cache
	 * returns the fallback.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback) {
		CacheItem.CacheState cacheState;
		if (audioCacheService != null) {
			cacheState = audioCacheService.getState(uri);
		} else {
			cacheState = CacheItem.CacheState.NONE;
		}
		if (cacheState == CacheItem.CacheState.NONE) {
			cacheState = fallback;
		}
		return cacheState;
	}

	/**
	 * Marks the cache entry PAUSED before sending the PAUSE action, so the status reads PAUSED
	 * even before the service's state broadcast arrives.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(
				audioService.getPlaylist()) && audioService.getPlaylist().getCurrentIndex() == trackIndex) {

			// Indicate paused status.
			if (audioCacheService != null) {
				audioCacheService.setState(getCurrentUrl(), CacheItem.CacheState.PAUSED);
			}

			// Pause the playlist.
			final Intent intent = new Intent("com.dradatec.karamna.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Returns 0 when no seek bar view can be found.
	 */
	private int getSeekPosition() {
		int position;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		} else {
			position = 0;
		}
		return position;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	//
	// Playback state updaters.
	//---------------------------------------------

	/**
	 * Updates the visibility of the play and pause buttons.
	 *
	 * @param playing true if playing, false if stopped or paused.
	 */
	private void updatePlayButtons(boolean playing) {

		// Looked up lazily because the service callbacks and receivers can call this before or
		// after onCreate's lookups.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			// Tapping anywhere on the buttons area toggles: it pauses while playing and plays
			// otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Receives the playback service's broadcasts and updates the UI only for events that concern
	 * the shown track or this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				// A missing player type reads as 0, which never equals 2 and so takes the reset
				// branch below.
				int playerType = intent.getIntExtra(
						"com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent.getParcelableExtra(
						"com.dradatec.karamna.extra.CURRENT_ITEM");

				// Acts only when the broadcast's item is the playlist's current item and that is
				// the shown track. For example, playing track 3 while viewing track 5 takes the
				// reset branch.
				if (playerType == 2 && playlist != null && currentItem != null &&
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem())) {

					// Enum valueOf throws for a null or unknown state name, so the broadcast must
					// carry a valid PlaybackState name.
					boolean isPlaying =
							AudioService.PlaybackState.valueOf(stateName) ==
									AudioService.PlaybackState.Playing;

					// Update the state of the start and stop buttons.
					updatePlayButtons(isPlaying);

					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

					if (state == AudioService.PlaybackState.Playing) {

						// Update the seekbar.
						updateSeekBar();

						startBlinking();

						// Show that we're playing.
						CacheItem.CacheState cacheState =
								resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
						setStatusText(cacheState);
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();

						// Show that we're pausing.
						CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
						setStatusText(cacheState);
					} else if (state == AudioService.PlaybackState.Stopped) {

						// Reset the seekbar.
						resetSeekBar();

						startBlinking();

						// Show that we're stopped.
						CacheItem.CacheState cacheState =
								resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
						setStatusText(cacheState);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();

						// A downloaded track needs no buffering message.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() &&
									(audioCacheService == null ||
											!audioCacheService.isDownloaded(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The go-to-current-track item is refreshed only when playback starts.
					if (AudioService.PlaybackState.valueOf(stateName) ==
							AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// Reset the seekbar.
					resetSeekBar();

					// Update the play and stop buttons.
					updatePlayButtons(false);

					startBlinking();
				}
			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FILE");
				// Only position updates for the shown file are applied, and they are mirrored into
				// the cache so the position survives leaving the track.
				if (isCurrentFile(uri)) {

					// Set the new position from the broadcast.
					final int position =
							intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);

					// If the seek bar is presently visible, update it.
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}

					// Set the position in the cache service, if in use.
					if (audioCacheService != null) {
						audioCacheService.setProgress(uri, position);
					}
				}
			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
				// A default of -1 is returned when the index extra is absent. The view follows the
				// service to a new index only while it holds this playlist.
				int index = intent.getIntExtra("com.dradatec.karamna.extra.TRACK_INDEX", -1);
				if (index != trackIndex && isPlaylistPlaying()) {
					showTrack(index);
				}
			} else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the playback service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	private void startBlinking() {
		// Does nothing until the time text has been looked up, and starts with the text visible.
		if (blinker != null && timeCurrentText != null) {
			blinker.start();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	//
	//---------- File downloader receiver ------------------
	//

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					long progressBytes = intent.getLongExtra("com.dradatec.karamna.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.dradatec.karamna.extra.TOTAL_BYTES", 0L);
					// With a known total, for example 5 MB of 10 MB, both the text and the bar
					// update. With total 0 only the byte count is shown and the bar is left alone.
					if (totalBytes > 0L) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						showDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
								TimeFormatter.toProgressValue(totalBytes));
					} else {
						setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.dradatec.karamna.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					setStatusText(CacheItem.CacheState.CANCELLED);

					// Hide the progress bar.
					hideDownloadProgress();

					// Menu items may need to be updated now that the download is cancelled.
					updateMenuItems();
				}
			} else if ("com.dradatec.karamna.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					// Hide the progress bar.
					hideDownloadProgress();

					// Menu items might need to be updated now that the download has failed.
					updateMenuItems();
				}
			}
		}
	}

	//
	//---------- Audio cache service receiver --------------
	//

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A cache file load matters only for the shared file or this podcast's own file named
			// in the connection callback.
			if ("com.dradatec.karamna.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast16850_cache.dat"))) {

					updateMenuItems();
				}
			} else if ("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					// Update the menu.
					updateMenuItems();
				}
			} else if ("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUrl())) {

					// Hide the progress bar.
					hideDownloadProgress();

					// Update menu items.
					updateMenuItems();

					setStatusText(CacheItem.CacheState.DOWNLOADED);

					// Keeps the player's position with the new DOWNLOADED state when the service
					// is on this file. -1 means it is not, and then only the state is set.
					if (audioCacheService != null && playlist != null) {

						// Get the current playback position of the audio player, if it's active.
						int progress =
								audioService != null && audioService.getCurrentItem() != null
										&& isCurrentFile(audioService.getCurrentItem().uri)
										? audioService.getCurrentPosition() : -1;
						if (progress != -1) {
							audioCacheService.setProgressWithState(fromUri, progress,
									CacheItem.CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.dradatec.karamna.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 &&
						fromUri.equals(getCurrentUrl())) {

					setStatusMessage(context.getString(R.string.status_deleted));

					if (handler != null) {
						// The "deleted" message stays for 4500 ms, then the status is recomputed
						// from the player or cache. After onStop both services are null and only
						// the menu is refreshed.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										CacheItem.CacheState cacheState =
												audioCacheService.getState(getCurrentUrl());
										setStatusText(cacheState);
									}
								} else if (audioCacheService != null) {
									CacheItem.CacheState cacheState =
											audioCacheService.getState(getCurrentUrl());
									setStatusText(cacheState);
								}

								updateMenuItems();
							}
						}, 4500L);
					}

					Toast.makeText(Podcast16850_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.dradatec.karamna.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					setStatusText(CacheItem.CacheState.CANCELLED);

					// Menu items might need to be updated now that the download is cancelled.
					updateMenuItems();
				}
			} else if ("com.dradatec.karamna.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						setStatusText(CacheItem.CacheState.ERROR);
					}

					// Menu items might need to be updated now that the download has failed.
					updateMenuItems();
				}
			} else if ("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATUS");
					if (stateName != null) {
						// valueOf throws for a name that is not a CacheState constant.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(stateName);
						setStatusText(state);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * -1 means derive the color from the toolbar theme's primary text color. If that theme
	 * attribute does not resolve, accentColor keeps its previous value. The color then tints play
	 * and pause with SRC_IN and recolors the time, status, track and date texts.
	 */
	private void applyThemeColor(int color) {

		if (color == -0x1) {
			int themeResId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * A toolbar color of -1 leaves both header backgrounds untouched. The button color is always
	 * passed on to the single-argument overload.
	 */
	@Override
	protected final void applyThemeColor(int toolbarColor, int buttonColor) {

		if (toolbarColor != -0x1) {
			headerColor = toolbarColor;

			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(headerColor);
			}

			layout = (LinearLayout) this.findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(headerColor);
			}
		}

		applyThemeColor(buttonColor);
	}

	@Override
	public final String[] getActivityClasses() {
		// The class list comes from an array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return true;
	}

	@Override
	protected final String getAnalyticsCategory() {
		return "Podcast Episode";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Podcast16850_activity_title);
	}

	@Override
	protected final boolean isAdAllowed() {
		// Delegates to the shared static ad policy with the key "none".
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final void initContentView() {
		// onCreate expects the music_controls stub in this layout; without it the controls are
		// never inflated and the button lookups come back null.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();

		// Reloads the banner into the same container onCreate used.
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
