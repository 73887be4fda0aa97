/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, stream, download,
 * cancel or delete it. onStart binds an audio playback service and an audio cache service and
 * registers three local broadcast receivers, and onStop undoes all of them. Broadcasts about
 * playback state, position and track, download progress and cache events all update the seek bar,
 * the play/pause buttons, the status text and the menu items. Shared state is the playlist, the
 * shown trackIndex and the two service references. Most playback updates first check that the
 * service holds the same playlist and that its current index equals trackIndex.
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

import com.dradatec.karamna.AudioService.PlaybackState;
import com.dradatec.karamna.CacheItem.CacheState;

import java.util.Date;

public class Podcast15981_Episode extends AndromoActivity {

    /**
     * Static, so it is shared by every instance. It gates the download, cancel and delete items in
     * onPrepareOptionsMenu and the download entries of the context menu.
     */
    private static boolean canDownload = true;
    /**
     * Static policy object that isAdAllowed asks, passing the fixed policy "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    /**
     * Set when bindService is called for the audio service, before the connection arrives. It
     * stops onStart from binding a second time and lets onStop unbind even if onServiceConnected
     * never ran.
     */
    private boolean serviceBindRequested;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * True once the cache connection has arrived, even if the service reference it yielded was
     * null.
     */
    private boolean cacheServiceBound;
	/**
	 * Set when the cache service is started and bound. Together with cacheServiceBound it keeps
	 * onStart from binding twice and tells onStop to unbind.
	 */
	private boolean cacheStartRequested;
	private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Flipped on each blink tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible;
	private int accentColor;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
	private MenuItem goToCurrentMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem cancelDownloadMenuItem;
	private MenuItem deleteMenuItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
    private boolean audioServiceConnected;
    /**
     * -1 means not yet resolved. onCreate looks it up from the fixed source name, and loadTrack
     * uses it to title its analytics event.
     */
    int sourceId = -1;
    /**
     * Index into the playlist of the episode on screen, or -1 while none is loaded. Only loadTrack
     * changes it, and only after the playlist has an item at that index. It is saved under the
     * bundle key "Track".
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Used by the play button and the Play context item. onStart replaces the STREAM default with
     * the preferred mode, and playCurrentTrack downloads rather than streams when this is not
     * STREAM.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Created with the activity and used to post the delayed status reset that follows a deleted
     * download.
     */
    private final Handler handler = new Handler();
    /**
     * Fallback tint for the play, pause and time views. applyThemeColor replaces it with the given
     * color, or with the toolbar theme's primary text color when it is passed -1.
     */
    private int themeColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Runs when the audio service binds. It decides whether to hand this activity's playlist to
     * the service, or to adopt the one the service already plays.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder only carries a reference. If that reference yields null, the connection
            // is not marked as made and none of the setup below runs.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
				return;
			}
            audioServiceConnected = true;
			updateSeekBarAndControls();
            // When this activity has a playlist, it becomes the service's playlist if the service
            // has none, has an empty one, or has a different one that is not Preparing, Playing or
            // Paused. If the service holds the same playlist, the service's instance is adopted so
            // that both share one current index and playback state. Example: the service is
            // Playing another podcast's list, so doStart stays false and that playback goes on.
            if (playlist != null) {
                boolean doStart = false;
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null) {
                    doStart = true;
                }
                else if (currentPlaylist.size() == 0) {
                    doStart = true;
                }
                else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    }
                    else {
                        // Don't replace a current playlist, unless it has not started playing
                        if ((currentPlaylist.playbackState == PlaybackState.Preparing)
                                || (currentPlaylist.playbackState == PlaybackState.Playing)
                                || (currentPlaylist.playbackState == PlaybackState.Paused)) {
                        }
                        else {
                            doStart = true;
                        }
                    }
                }
                if (doStart) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 tags the playlist as owned by this episode player. The state
                    // receiver and the no-playlist branch below accept only that type.
                    audioService.playerType = 2;
                }
				// The go-to-current item depends on the service being bound, so the menu is
				// rebuilt now.
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// If the current track is paused, show it as paused
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                if (currentItem.isSameAs(audioService.getCurrentItem())) {
                                    startTimeBlink();
                                }
                            }
						}
					}
				}
            }
            else {
                // With no playlist of its own yet, the activity adopts the service's playlist only
                // if it is non-empty, tagged with player type 2, and its owner name equals or is
                // contained in this class's runtime name. The service's current track is then
                // shown.
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() > 0)) {
                    if (audioService.playerType == 2) {
                        String thisClassName = Podcast15981_Episode.this.getClass().getName();
                        if ((thisClassName.equals(currentPlaylist.ownerClassName)) || (thisClassName.contains(currentPlaylist.ownerClassName))) {
                            // Already playing a playlist - for same activity
                            playlist = currentPlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
		}

        @Override
		public final void onServiceDisconnected(ComponentName arg0) {
            // serviceBindRequested is left set, so onStart does not bind again. onStop still
            // unbinds and clears it.
            audioServiceConnected = false;
            audioService = null;
		}
	};

    /**
     * Runs when the cache service binds. It points the cache at the shared file "audio_cache.dat",
     * folds this podcast's own cache file into it, and then shows the shown track's cache status,
     * saved position and menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast15981_cache.dat");
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);
                        // The saved position is drawn on the seek bar only when the service is not
                        // on this very track. Otherwise it would overwrite the live position that
                        // the service's broadcasts keep up to date.
                        boolean restoreProgress = true;
                        if (audioService != null) {
                            Playlist currentPlaylist = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(currentPlaylist)) {
                                if (audioService.getPlaylist().getCurrentIndex() == trackIndex) {
                                    // The currently playing track will be updated or reset when audio service state changes
                                    restoreProgress = false;
                                }
                            }
                        }
                        if (restoreProgress) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

	/**
	 * Each tick toggles the visibility of the current-time text. It does nothing until that view
	 * has been looked up. startTimeBlink and stopTimeBlink start and stop the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Blinking, to show the playback position while pausing
			if (currentTimeText != null) {
				currentTimeText.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar from the service and posts itself again every 1000 ms while the
	 * service is playing. It stops as soon as the service pauses or stops. Positions are
	 * milliseconds, matching the seek bar maximum that loadTrack sets from the duration in seconds
	 * times 1000.
	 */
	private Runnable seekUpdater = new Runnable() {
    	@Override
    	public final void run() {
    		if ((seekBar != null) && (audioService != null)) {
    			if (audioService.isPlaying() || audioService.isPaused()) {
					// The bar is written only when the service plays this playlist at this
					// trackIndex. While the service plays another track, the updater keeps
					// rescheduling but leaves this bar as it is.
					boolean playingThis = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) && (audioService.getPlaylist().getCurrentIndex() == trackIndex);
					if (playingThis) {
						int position = audioService.getCurrentPosition();
						// A position of 0 or less shows as 0 and "0:00" rather than being
						// formatted.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
    		}
    	}
    };

    /**
     * Click handler for the play button and, while not playing, for the whole buttons container.
     * It plays the shown track in the preferred playMode and logs a play event.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
            playCurrentTrack(playMode);

			// AUDIO: Play
			getString(R.string.Podcast15981_activity_title);
			Analytics.logEvent("Podcast Episode", "Play", "Podcast15981");
		}
    }

    /**
     * Click handler for the pause button and, while playing, for the buttons container.
     */
    final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View v)
        {
			pausePlayback();
        }
    }

	/**
	 * Looks up the views on first use. It shows exactly one of play or pause and points the
	 * container's click at the opposite action. Example: playing=true hides play, shows pause, and
	 * makes a tap on the container pause playback.
	 */
	private void updatePlayPauseButtons(boolean playing) {
    	if (playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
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
     * Returns the cache service's state for the URI. When that state is NONE, or the cache service
     * is not bound, it returns preferredState instead. Example: a local file the cache does not
     * know reports NONE, so a Playing service shows the PLAYING label.
     */
    private CacheState resolveCacheState(String fileUri, CacheState preferredState) {
        CacheState result;
        if (audioCacheService != null) {
            result = audioCacheService.getState(fileUri);
        }
        else {
            result = CacheState.NONE;
        }

        if (result == CacheState.NONE) {
            result = preferredState;
        }
        return result;
    }

    /**
     * Pulls the state from the bound service rather than from a broadcast. loadTrack uses it so a
     * freshly shown track reflects what the service is doing. It returns without changes when the
     * service is not bound.
     */
    private void syncPlaybackState() {
        if (audioService == null) {
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());
        PlaybackState playbackState = audioService.getPlaybackState();

        // Update status text
        CacheState cacheState;
        // Playing refreshes duration and position from the service, stops the blink and takes its
        // label from the cache, falling back to PLAYING.
        if (playbackState == PlaybackState.Playing) {
            updateSeekBarAndControls();
            // stopTimeBlink stops the blink timer and shows the time text, while startTimeBlink
            // on pause starts it.
            stopTimeBlink();
            cacheState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
        }
        else if (playbackState == PlaybackState.Paused) {
            startTimeBlink();
            cacheState = CacheState.PAUSED;
        }
        else if (playbackState == PlaybackState.Stopped) {
            resetSeekBar();
            stopTimeBlink();
            cacheState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
        }
        else if (playbackState == PlaybackState.Preparing) {
            stopTimeBlink();
            if (playlist == null) {
                return;
            }
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isRemote()) {
                    if ((audioCacheService == null) || !audioCacheService.isDownloaded(currentItem.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                    // Else the status will be set by the cache service receiver
                }
            }
            return;
        }
        else {
            return;
        }

        setStatusLabel(cacheState);
    }

    /**
     * Same mapping as syncPlaybackState, but driven by a STATE_CHANGED broadcast. The receiver
     * calls it only after checking that the broadcast concerns this track, so the service is not
     * queried here.
     */
    private void updatePlaybackState(PlaybackState state) {
        updatePlayPauseButtons(state == PlaybackState.Playing);
        CacheState cacheState;
        if (state == PlaybackState.Playing) {
            updateSeekBarAndControls();
            stopTimeBlink();
            cacheState = resolveCacheState(getCurrentFileUri(), CacheState.PLAYING);
        }
        else if (state == PlaybackState.Paused) {
            startTimeBlink();
            cacheState = CacheState.PAUSED;
        }
        else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopTimeBlink();
            cacheState = resolveCacheState(getCurrentFileUri(), CacheState.STOPPED);
        }
        else {
            if (state == PlaybackState.Preparing) {
                stopTimeBlink();
                if (playlist != null) {
                    AudioItem playlistCurrentItem = playlist.getItem(trackIndex);
                    if (playlistCurrentItem != null && playlistCurrentItem.isRemote()
                            && ((audioCacheService == null) || !audioCacheService.isDownloaded(playlistCurrentItem.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
            return;
        }
        setStatusLabel(cacheState);
    }

    /**
     * Looks up the bar on first use. The bar is visible only while progress is below max. Example:
     * 50 of 100 shows it, and 100 of 100 hides it, so a finished download hides its own bar.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 stands for no audio service, or one that plays another file. Only then is the status
     * stored without a position.
     */
    private void saveCacheState(String fileUri, CacheState cacheState) {
        if ((fileUri != null) && (audioCacheService != null) && (playlist != null)) {
            // The position is read only when the service's current item has this exact URI.
            // Example: while the service plays another episode, progress is -1 and only the state
            // is stored, so the position saved for fileUri stays untouched.
            int progress = (audioService != null) && (audioService.getCurrentItem() != null)
                    && fileUri.equals(audioService.getCurrentItem().uri) ? audioService.getCurrentPosition() : -1;
            if (progress != -1) {
                audioCacheService.setProgressWithState(fileUri, progress, cacheState);
                return;
            }
            audioCacheService.setState(fileUri, cacheState);
        }
    }

    /**
     * Listens on the local broadcast manager for the audio service's state, position, now-playing
     * text, track and error broadcasts. Each one is applied only when it concerns this activity's
     * playlist or file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String serviceState = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				int playerType = intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.dradatec.karamna.extra.CURRENT_ITEM");
                // The state is applied only for player type 2 when this playlist's current index
                // is the shown track and the broadcast item matches its current item. Any other
                // state broadcast means something else owns playback, so the view drops to idle:
                // bar at 0, play button, no blink.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex)
                	&& currentItem.isSameAs(playlist.getCurrentItem())) {
                    // PlaybackState.valueOf throws if the extra is missing or is not an exact
                    // constant name.
                    updatePlaybackState(PlaybackState.valueOf(serviceState));

					if (PlaybackState.valueOf(serviceState) == PlaybackState.Playing) {
						// When playback starts, the go-to-current item is recomputed, since the
						// playing track may now differ from the one shown.
						updateGoToCurrentItem();
					}
				} else {
                    resetSeekBar();
					updatePlayPauseButtons(false);
					stopTimeBlink();
				}
            }
            else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts about the shown file move the bar and time text and also
                // store the position in the cache, so reopening the episode resumes from there.
                String fileUri = intent.getStringExtra("com.dradatec.karamna.extra.FILE");
                if (isCurrentFile(fileUri)) {
                    int seekPosition = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeText);
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUri, seekPosition);
                    }
                }
            }
			else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update
			}
			else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
                // The activity follows the service to its new track only while the service plays
                // this playlist. A broadcast equal to the shown index is ignored.
                int newTrackIndex = intent.getIntExtra("com.dradatec.karamna.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
                    loadTrack(newTrackIndex);
                }
            }
			else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
                // A playback error is shown only while the audio service is bound.
                if (Podcast15981_Episode.this.audioService != null) {
					setStatusLabel(CacheState.ERROR);
				}
			}
        }
    }

    /**
     * Follows the file downloader's progress, cancel and error broadcasts for the shown episode's
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradatec.karamna.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fromUri != null) {
                    // getCurrentFileUri returns "" when no track is loaded, and the length check
                    // keeps an empty URI from matching that.
                    if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                        long progressBytes = intent.getLongExtra("com.dradatec.karamna.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dradatec.karamna.extra.TOTAL_BYTES", 0);

                        // With a known total, both the "x of y" text and the progress bar are
                        // shown. Both byte counts pass through TimeFormatter.toProgressValue
                        // before reaching the int-based ProgressBar. With a total of 0 or none,
                        // only the downloaded byte count is shown and the bar is left as it is.
                        if (totalBytes > 0) {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            showDownloadProgress(TimeFormatter.toProgressValue(progressBytes),
                                    TimeFormatter.toProgressValue(totalBytes));
                        }
                        else {
                            setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.dradatec.karamna.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                        setStatusLabel(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.dradatec.karamna.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                        // A non-empty error text from the broadcast is shown inside the
                        // error_message string. Otherwise the generic ERROR label is used.
                        String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusLabel(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Follows the cache service's load, download, delete, cancel, error and status broadcasts.
     * Apart from LOADED, which is matched by cache file name, each is acted on only when its URI
     * is the shown episode's.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dradatec.karamna.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				if (fileName != null) {
					// Only the shared cache file or this podcast's own cache file affects this
					// screen's menu items.
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15981_cache.dat")) {
						updateMenuItems();
					}
				}
			}
            else if ("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                // Downloaded and already-in-cache are handled alike. The bar is hidden, the menus
                // are refreshed, and DOWNLOADED is stored, with the play position if the service
                // is on this file.
                String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusLabel(CacheState.DOWNLOADED);
                        saveCacheState(fromUri, CacheState.DOWNLOADED);
                    }
                }
            }
			else if ("com.dradatec.karamna.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                        // The deletion message is shown and then replaced after 4500 ms. A toast
                        // also reports the deletion.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    // Reset the status text
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusLabel(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusLabel(CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatusLabel(audioCacheService.getState(getCurrentFileUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatusLabel(audioCacheService.getState(getCurrentFileUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast15981_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.dradatec.karamna.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                        setStatusLabel(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.dradatec.karamna.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
                if (fromUri != null) {
                    if ((fromUri.length() > 0) && fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        }
                        else {
                            setStatusLabel(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
            else if ("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries a cache state name. CacheState.valueOf throws if the name
                // is not an exact constant.
                String file = intent.getStringExtra("com.dradatec.karamna.extra.FILE");
                if (file != null) {
                    if ((file.length() > 0) && file.equals(getCurrentFileUri())) {
                        String status = intent.getStringExtra("com.dradatec.karamna.extra.STATUS");
                        if (status != null) {
                            CacheState cacheState = CacheState.valueOf(status);
                            setStatusLabel(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

	/**
	 * Shows the go-to-current item only when the service is bound, a track is shown, the service
	 * plays this playlist, and the playlist's current index differs from the shown track. The menu
	 * is invalidated only when visibility actually flips. onPrepareOptionsMenu recomputes this
	 * when the menu is rebuilt.
	 */
	private void updateGoToCurrentItem() {
		if (this.goToCurrentMenuItem != null) {
			boolean wasVisible = this.goToCurrentMenuItem.isVisible();
			boolean visible = (audioService != null) && (trackIndex != -1) && isPlayingThisPlaylist() && !isCurrentTrack();

			if (wasVisible != visible) {
				goToCurrentMenuItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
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
	 * Acts only when the service is on this exact track. PAUSED is written to the cache before the
	 * PAUSE intent is sent, so the stored state is set even before the service reports back.
	 */
	private void pausePlayback() {
		if ((audioService != null) && (playlist != null)) {
			boolean playingThis = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
						&& (audioService.getPlaylist().getCurrentIndex() == trackIndex);
            if (playingThis) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentFileUri(), CacheState.PAUSED);
                }

                Intent serviceIntent = new Intent("com.dradatec.karamna.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(serviceIntent);
            }
		}
	}

	/**
	 * Hands the playlist to a bound service with autoplay, then chooses a path for the item. A
	 * file or asset plays at once. A live stream or non-remote item does nothing. Without the
	 * cache service a toast appears. A downloaded item plays from cache. STREAM mode streams. Any
	 * other mode starts a download when one is allowed.
	 */
	private void playCurrentTrack(PlayerType playerType) {
		if (playlist == null) {
			return;
		}
		// An index outside the playlist, including the -1 of no loaded track, makes the call do
		// nothing.
		if (!playlist.isValidIndex(trackIndex)) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

        AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null) {
			return;
		}

        if (currentItem.type == AudioItem.TrackType.FILE || currentItem.isAsset()) {
            Intent serviceIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);

            // The current bar value is sent as the start point and also saved in the cache.
            // Example: a bar at 30000 resumes 30 seconds in.
            int seekPosition = getSeekPosition();
            serviceIntent.putExtra("com.dradatec.karamna.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setProgress(currentItem.uri, seekPosition);
            }
            setStatusLabel(CacheState.PLAYING);

            startAndBindAudioService(serviceIntent);
            return;
        }

        // Only online files that are not live streams are handled below
        if (currentItem.type.isLiveStream() || !currentItem.isRemote()) {
            return;
        }

		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isDownloaded(currentItem.uri)) {
			// Already downloaded, play the cached file
            Intent serviceIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            serviceIntent.putExtra("com.dradatec.karamna.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(currentItem.uri, seekPosition);

            // The label reads STREAMING if the service is already streaming this very file,
            // otherwise PLAYING.
            boolean streaming = (audioService != null) && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && audioService.isStreaming();
            setStatusLabel(streaming ? CacheState.STREAMING : CacheState.PLAYING);

            startAndBindAudioService(serviceIntent);
			return;
		}

		if (playerType == PlayerType.STREAM) {
            Intent serviceIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();
            serviceIntent.putExtra("com.dradatec.karamna.extra.SEEK_TO", seekPosition);
            audioCacheService.setProgress(currentItem.uri, seekPosition);

            // The reverse of the cached case: PLAYING if the service already plays this file
            // without streaming, otherwise STREAMING.
            boolean playing = (audioService != null) && audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().uri)
                    && !audioService.isStreaming();
            setStatusLabel(playing ? CacheState.PLAYING : CacheState.STREAMING);

            startAndBindAudioService(serviceIntent);
			return;
		}

		// Reached only when the mode is not STREAM and the file is not downloaded.
		// isDownloadAllowed refuses files that are queued, downloading, downloaded or playing, so
		// a second tap does not start a second download.
		if (isDownloadAllowed(currentItem.uri)) {
			// Start downloading
			String fromUri = currentItem.uri;
			if (fromUri != null) {
				if (fromUri.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        audioCacheService.setProgress(currentItem.uri, getSeekPosition());

                        // The second argument is true here, while the plain Download menu entries
                        // pass false together with AUTOPLAY false. A refused start is reported
                        // with a toast.
                        boolean started = audioCacheService.downloadFile(fromUri, true);
						if (!started) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						return;
					}
					else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
    }

    /**
     * startService runs first so the service is started, not only bound. A bind is made only when
     * not yet connected. Otherwise no connection callback will come, so the seek bar is refreshed
     * here.
     */
    private void startAndBindAudioService(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceConnected) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBarAndControls();
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Each URI matcher above
     * therefore needs a non-empty URI.
     */
    private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
    }

    /**
     * Looks up the view on first use. STOPPED and READY clear the text, and every other state
     * shows its label.
     */
    private void setStatusLabel(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((cacheState != CacheState.STOPPED) && (cacheState != CacheState.READY)) {
                statusText.setText(cacheState.getLabel(this));
            }
            else {
                statusText.setText("");
            }
        }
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
	 * NONE when the cache service is not bound.
	 */
	private CacheState getCacheState(String fileUri) {
		if (audioCacheService != null) {
			return audioCacheService.getState(fileUri);
		}
        return CacheState.NONE;
	}

    /**
     * Nothing changes when the cache service is not bound.
     */
    private void refreshCacheStatus(String fileUri) {
        if (audioCacheService != null) {
            CacheState cacheState = audioCacheService.getState(fileUri);
            setStatusLabel(cacheState);
        }
    }

    /**
     * Only positive saved positions are drawn. A position of 0 or none leaves the bar and time
     * text as they are.
     */
    private void restoreProgress(String fileUri) {
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(fileUri);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeText);
                }
            }
        }
    }

	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

    /**
     * Looks the seek bar up on first use and keeps it until onStop clears it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
    }

    /**
     * 0 when the seek bar cannot be found. playCurrentTrack then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    /**
     * False for null or empty URIs, even though getCurrentFileUri can return "".
     */
    private boolean isCurrentFile(String fileUri) {
        return (fileUri != null) && ((fileUri.length() > 0) && fileUri.equals(getCurrentFileUri()));
    }

    /**
     * Adds the entry only if the menu has no item with that id, so an entry added more than once
     * shows once.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int menuId, int titleId) {
		MenuItem item = menu.findItem(menuId);
		if (item == null) {
			menu.add(0, menuId, 0, titleId);
		}
	}

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
		return (audioService != null) && ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

    /**
     * Also requires the service's current index to be the shown track.
     */
    private boolean isPlayingCurrentTrack() {
		return (audioService != null) && (playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist()))
				&& (audioService.getPlaylist().getCurrentIndex() == trackIndex));
    }

    /**
     * Uses the activity's playlist only. Once onServiceConnected has adopted the service's
     * instance, this is the service's current index too.
     */
    private boolean isCurrentTrack() {
		return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * The cancel entries of the options and context menus use this check. updateMenuItems uses
     * isDownloading, which leaves out QUEUED.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
    	if (audioCacheService == null) {
			return false;
		}

		CacheState cacheState = audioCacheService.getState(fileUri);
    	return ((cacheState == CacheState.QUEUED) || (cacheState == CacheState.DOWNLOADING));
    }

	private boolean isDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}

		return (audioCacheService.getState(fileUri) == CacheState.DOWNLOADING);
	}

	/**
	 * Without the cache service no download is allowed. Example: a NONE, ERROR or CANCELLED file
	 * may be downloaded, while a DOWNLOADED one may not.
	 */
	private boolean isDownloadAllowed(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}

		CacheState cacheState = audioCacheService.getState(fileUri);

		if (cacheState == CacheState.QUEUED) {
			return false;
		}

		if (cacheState == CacheState.DOWNLOADING) {
			return false;
		}

		if (cacheState == CacheState.DOWNLOADED) {
			return false;
		}

		if (cacheState == CacheState.PLAYING) {
			return false;
		}

		return true;
	}

    /**
     * Looks up the bar on first use and shows position 0 and "0:00".
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up afresh on each call and does nothing until both the bar and the audio
     * service exist. While the service has a track and is on this one, duration and position come
     * from the service and the updater is started. Otherwise the position saved in the cache is
     * shown.
     */
    private void updateSeekBarAndControls() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
    	if ((seekBar != null) && (audioService != null)) {
    		boolean playingThis = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                    && (audioService.getPlaylist().getCurrentIndex() == trackIndex);
			if (audioService.hasTrack() && playingThis) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					String seekTime = TimeFormatter.format(seekPosition);
					setCurrentTime(seekTime);
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// A duration of 0 or less is shown as "0:00".
				int duration = audioService.getDuration();
				String durationTime;
				if (duration > 0) {
					durationTime = TimeFormatter.format(duration);
				}
				else {
					durationTime = "0:00";
				}
				setTotalTime(durationTime);

				boolean playing = audioService.isPlaying();
				if (playing) {
					// While playing, the once-per-second updater takes over position updates from
					// here.
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
        	else {
                // Not on this track: the saved position is shown, or 0 without the cache service
                // or an item. In that last case the time text is left unchanged.
                AudioItem currentItem = null;
                if (playlist != null) {
                    currentItem = playlist.getItem(trackIndex);
                }
        		if ((audioCacheService != null) && (currentItem != null)) {
                    int seekPosition = audioCacheService.getProgress(currentItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormatter.format(seekPosition);
        				setCurrentTime(timeText);
        			}
        			else {
        				seekBar.setProgress(0);
        				setCurrentTime("0:00");
        			}
        		}
        		else {
        			seekBar.setProgress(0);
        		}
        	}

			// The listener is installed again on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStopTrackingTouch(SeekBar arg0) {
				}

				@Override
				public final void onStartTrackingTouch(SeekBar arg0) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags count. A drag seeks the service only if it is on this track,
					// but it always updates the time text and the saved position. A later play
					// therefore starts from where the bar was dragged, through getSeekPosition.
					if (fromUser)
					{
						if (audioService != null)
						{
                            boolean playingThis = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())))
                                    && (audioService.getPlaylist().getCurrentIndex() == trackIndex);
                            if (playingThis) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
							setCurrentTime(timeText);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileUri(), progress);
                            }
						}
					}
				}
			});

			// Reuses the playingThis computed above, so the pause button shows only when this
			// track is the one playing.
			boolean playing = audioService.isPlaying() && playingThis;
			updatePlayPauseButtons(playing);
		}
    }

    /**
     * Builds the controls and wires the play, pause and container views to click handlers and to
     * the context menu. It also resolves sourceId, restores the saved track index, shows the
     * banner and applies the theme tint. Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast15981_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID, the inflated root keeps the id from its own layout rather than
			// the stub's.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (sourceId == -1) {
            sourceId = ResourceHelper.getSourceId(this, "com.dradatec.karamna.Podcast15981");
        }

        // The track index saved under "Track" is read back. onStart fetches the playlist and loads
        // this index.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast15981_PlaylistManager.getPlaylist();
                    loadTrack(trackIndex);
                }
            }
        }

		// Show the ad
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyThemeColor to take the tint from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the playlist and shows the saved track or the one named by the TRACK_INDEX extra. It
     * reads the play mode, binds both services, registers the receivers and refreshes the seek
     * bar. Connection callbacks arrive later, so the code must cope with null services here.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast15981_PlaylistManager.getPlaylist();
        }
        if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
			else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed. It is
        // started only when playback is requested in startAndBindAudioService.
        if (!audioServiceConnected && !serviceBindRequested) {
            // Bind to Service
            serviceBindRequested = true;
			Intent startIntent = new Intent("com.dradatec.karamna.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started and bound with BIND_IMPORTANT. If it is already bound, it
        // is just pointed at the shared cache file again, as its connection callback would do.
        if (!cacheServiceBound && !cacheStartRequested) {
            // Bind to AudioCacheService
            cacheStartRequested = true;

            Intent startIntent = new Intent("com.dradatec.karamna.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);

            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDeleteFile("Podcast15981_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dradatec.karamna.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dradatec.karamna.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dradatec.karamna.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.LOADED");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.dradatec.karamna.AudioCache.broadcast.DELETED");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.dradatec.karamna.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Does nothing until the audio service is bound. onServiceConnected calls it again then.
        updateSeekBarAndControls();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only trackIndex is saved. The playlist is fetched again from Podcast15981_PlaylistManager.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the instance variables to the Bundle
        super.onSaveInstanceState(savedInstanceState);

        // Save the trackIndex to the Bundle
		savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Asks for the cache to be saved while the cache service reference is still set. It then
     * unbinds both services, even if a bind is still pending, unregisters the three receivers and
     * forgets the status and seek views so they are looked up again.
     */
    @Override
    public void onStop() {
		super.onStop();

        AudioCacheService.requestSaveCache(this, audioCacheService);

        if (audioServiceConnected || serviceBindRequested) {
            unbindService(audioConnection);
            audioServiceConnected = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

        statusText = null;
        seekBar = null;
    }

	/**
	 * Shows the item at newTrackIndex. If there is no playlist or no such item, nothing changes,
	 * trackIndex included. It fills the text views, cache status, saved position and duration,
	 * then refreshes the menus and the playback state.
	 */
	private void loadTrack(int newTrackIndex) {
		if (playlist == null) {
			return;
		}

		AudioItem currentAudioItem = playlist.getItem(newTrackIndex);
		if (currentAudioItem == null) {
			return;
		}

        this.trackIndex = newTrackIndex;

		String title = currentAudioItem.title;
        String description = currentAudioItem.description;
		String artist = "";

		String date = "";
		// A parsable date is shown relative to now at minute resolution and with abbreviations. A
		// date that cannot be parsed is shown as its raw text.
		if ((currentAudioItem.date != null) && (currentAudioItem.date.length() > 0)) {
			Date currentItemDate = DateParser.parse(currentAudioItem.date);
			Date currentDate = new Date();
			if (currentItemDate != null) {
				date = DateUtils.getRelativeTimeSpanString(currentItemDate.getTime(),
						currentDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = currentAudioItem.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

        TextView trackText = (TextView) findViewById(R.id.track_text);
		if ((trackIndex != -1) && (playlist != null)) {
			// The index is shown 1-based. Example: trackIndex 2 in a 10-item playlist passes 3 and
			// 10 to the x_of_y string.
			String trackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (trackText != null) {
				trackText.setText(trackString);
                trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0)) {
			if (dateText != null) {
				dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

		TextView descriptionText = (TextView) findViewById(R.id.description_text);

        if (descriptionText != null) {
            // A null description shows the no_description text. An empty one is shown as empty.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionText.setText(description);
        }

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistDivider = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistDivider != null) {
				artistDivider.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistDivider != null) {
				artistDivider.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

        refreshCacheStatus(currentAudioItem.uri);
        CacheState cacheState = getCacheState(currentAudioItem.uri);
        // The download bar stays visible only while this file is downloading.
        if (cacheState != CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }
        restoreProgress(currentAudioItem.uri);

		// The duration is in seconds, while the seek bar works in milliseconds. Example: 1800 s
		// gives total time from formatSeconds(1800) and a bar maximum of 1800000. A duration of 0
		// leaves both as they were.
		if (currentAudioItem.duration > 0) {
			String durationString = TimeFormatter.formatSeconds(currentAudioItem.duration);
			setTotalTime(durationString);
			if (getSeekBar() != null) {
				seekBar.setMax(currentAudioItem.duration * 1000);
			}
		}

		updateGoToCurrentItem();

		updateMenuItems();
        syncPlaybackState();

		// AUDIO: Show Info
		getString(R.string.Podcast15981_activity_title);
		// The analytics category is built from the title that sourceId resolves to.
		Analytics.logEvent("Podcast (" + ResourceHelper.getTitle(this, sourceId) + ")", "Show Track", title);
    }

    /**
     * Keeps the four menu items in fields so that updateMenuItems and updateGoToCurrentItem can
     * change their visibility later. The share item is kept and pinned to the action bar only when
     * shareEnabled is set.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		this.goToCurrentMenuItem = menu.findItem(R.id.goto_current_track);
		this.downloadMenuItem = menu.findItem(R.id.download);
		this.cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		this.deleteMenuItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The base class's createOptionsMenu gives the result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Items that build an activity intent break out of the switch and reach startActivity at the
     * end. Service actions start the service and return straight away, so their intents are never
     * passed to startActivity.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
		switch (item.getItemId()) {
            case R.id.preferences:
				intent = new Intent(Podcast15981_Episode.this, PodcastPreferences.class);
                break;
			// The shared text is the track title plus any of artist, album and parsed date in
			// brackets, then the file URI. Example: artist "A", no album and a parsable date give
			// "Title (A, date) uri". With no playlist, the activity title is shared.
			case R.id.share: {
				String trackTitle = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem currentAudioItem = playlist.getItem(trackIndex);
					if (currentAudioItem != null) {
						trackTitle = currentAudioItem.title;
						String artist = currentAudioItem.artist;
						String album = currentAudioItem.album;
						String date = currentAudioItem.date;

						// Show additional information if there is any
						boolean haveArtist = (artist != null) && (artist.length() > 0);
						boolean haveAlbum = (album != null) && (album.length() > 0);
						boolean haveDate = (date != null) && (date.length() > 0);

						if (haveArtist || haveAlbum || haveDate) {
							trackTitle += " (";

							if (haveArtist) {
								trackTitle += artist;
								if (haveAlbum) {
									trackTitle += ", " + album;
								}
								if (haveDate) {
									Date originalDate = DateParser.parse(date);
									if (originalDate != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, originalDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum) {
								trackTitle += album;
								if (haveDate) {
									Date originalDate = DateParser.parse(date);
									if (originalDate != null) {
										trackTitle += ", " + DateUtils.formatDateTime(this, originalDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveDate) {
								Date originalDate = DateParser.parse(date);
								if (originalDate != null) {
									trackTitle += DateUtils.formatDateTime(this, originalDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackTitle += ")";
						}

						trackTitle += " ";
						trackTitle += currentAudioItem.uri;
					}
					// With a playlist but no item at trackIndex, this sets an empty title.
					title = trackTitle;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			}
			// A bound cache service downloads directly. Otherwise a DOWNLOAD intent starts the
			// service with the URI and autoplay off.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				}
				else {
					intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                    startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else {
					intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			// Seeks the service to 0 and clears the saved position of the playlist's current item,
			// which may differ from the shown track. The bar is reset only when the shown track is
			// the playing one.
			case R.id.rewind:
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			// STOP is sent only while the service plays this playlist.
			case R.id.stop:
				if (isPlayingThisPlaylist()) {
					intent = new Intent("com.dradatec.karamna.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Shows the playlist's current track. A toast tells the user when there is no current
			// track or no playlist.
			case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        loadTrack(currentTrackIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                }
                else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	/**
	 * Sets the item visibility again each time the menu is prepared. Go-to-current needs the
	 * service on this playlist with a current track other than the shown one. Download, cancel and
	 * delete need canDownload, the cache service and a remote item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (this.goToCurrentMenuItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				this.goToCurrentMenuItem.setVisible(playingThis && (currentTrackIndex != -1)
						&& (currentTrackIndex != trackIndex));
			}
			else {
				this.goToCurrentMenuItem.setVisible(false);
			}
		}

		if (canDownload && (audioCacheService != null) && (playlist != null)) {
			String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canCache = false;
            if (currentItem != null) {
                // Only remote items that are not yet downloaded can be cached.
                canCache = currentItem.isRemote() && !audioCacheService.isDownloaded(fileUri);
            }
			if (this.downloadMenuItem != null) {
				downloadMenuItem.setVisible(canCache && isDownloadAllowed(fileUri));
			}
			if (this.cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(canCache && isQueuedOrDownloading(fileUri));
			}
			if (this.deleteMenuItem != null) {
				// Delete is offered only for a remote item whose file is downloaded.
				deleteMenuItem.setVisible((currentItem != null) && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri()));
			}
		}
		else {
			if (this.downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (this.cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (this.deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the long-press menu from the cache and playback state. Ids 11 to 19 are the ones
	 * onContextItemSelected handles, and nothing is added until the cache service is bound and a
	 * playlist is present.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null) {
			if (playlist != null) {
                // This local shadows the static field, which is therefore read through the class
                // name just below.
                boolean canDownload = false;
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    canDownload = currentItem.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri());
                }
				if (canDownload) {
					if (Podcast15981_Episode.canDownload && isDownloadAllowed(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentFileUri())) {
						addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					CacheState fileCacheState = audioCacheService != null ?
							audioCacheService.getState(getCurrentFileUri()) : CacheState.NONE;
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					if ((fileCacheState != CacheState.STREAMING) &&
							(fileCacheState != CacheState.DOWNLOADING) &&
							(fileCacheState != CacheState.DOWNLOADED) &&
							(fileCacheState != CacheState.PLAYING) &&
							(fileCacheState != CacheState.PAUSED)) {
						addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService == null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}

                // Rewind is offered only when the bar is past 0.
                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered for any downloaded file, whatever branch was taken above.
                if (audioCacheService.isDownloaded(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Dispatches the context ids. Play, Stream and a started Download-and-play break out to log a
	 * play event. Every other item returns right after acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PlayerType playerType;
		Intent intent = null;
		switch (item.getItemId()) {
			case 15: // Play
				// Play uses the preferred mode, so it may download. Stream forces STREAM.
				playerType = playMode;
				playCurrentTrack(playerType);
				break;
			case 14: // Stream
				playerType = PlayerType.STREAM;
				playCurrentTrack(playerType);
				break;
			case 16: // Pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			case 17: // Stop
				if (isPlayingThisPlaylist()) {
					intent = new Intent("com.dradatec.karamna.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18: // Rewind
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }

					if (getSeekBar() != null) {
						if (isPlayingCurrentTrack()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case 11: // Download and play
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent from being merged with an
                        // earlier one for another track. On completion the cache service receives
                        // it to start playback.
                        int clickRequestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast15981.createPlayPendingIntent(this,
                                playlist, trackIndex, currentItem.title, clickRequestCode);
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, autoplayIntent);
                        }
                        else {
                            intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
                            intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
				// With no playlist or item, nothing is downloaded and nothing is logged.
				return true;
			case 12: // Download
				if (audioCacheService != null) {
					audioCacheService.downloadFile(getCurrentFileUri(), false);
				}
				else {
					intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
                    startService(intent);
				}
				return true;
			case 13: // Cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case 19: // Delete
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else {
					intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			default:
		        return super.onContextItemSelected(item);
		}

		// AUDIO: Play/Stream
        getString(R.string.Podcast15981_activity_title);
        Analytics.logEvent("Podcast Episode", "Play", "Podcast15981");
		return true;
	}

	/**
	 * Replaces the stored intent so that a later onStart reads the new TRACK_INDEX. The playlist
	 * is replaced only when the manager returns one, and the track is loaded when the extra is
	 * present.
	 */
	@Override
    public void onNewIntent(Intent newIntent) {
    	if (newIntent != null) {
			setIntent(newIntent);
			Playlist newPlaylist = Podcast15981_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
		}
    }

    @Override
    protected final String getAnalyticsCategory() {
        return "Podcast Episode";
    }

    @Override
    protected final String getActivityTitle() {
		return getString(R.string.Podcast15981_activity_title);
	}

    @Override
	protected final boolean isAdAllowed() {
        // The fixed policy name "none" is passed to the shared ad policy.
        final String policy = "none";
        return adPolicy.isAllowed(this, policy);
    }

    @Override
    protected final boolean isDrawerEnabled() {
        return true;
    }

    /**
     * An accent of -1 leaves the backgrounds of the controls and header as they are. The theme
     * color is always passed on to the single-argument version.
     */
    @Override
    protected final void applyThemeColor(int accentColor, int themeColor) {
        if (accentColor != -1) {
            this.accentColor = accentColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.accentColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.accentColor);
            }
        }

        applyThemeColor(themeColor);
    }

    /**
     * A themeColor of -1 takes the primary text color of the toolbar theme. If that theme
     * attribute resolves to 0, the field keeps its earlier value. The chosen color then tints the
     * play and pause icons and every time, status, track and date text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.themeColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.themeColor);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(this.themeColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.themeColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.themeColor);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public final void loadContentAd() {
        super.loadContentAd();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	// Starts blinking the current time text, while paused
	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	// Ends the blinking and shows the current time text
	private void stopTimeBlink() {
		// The timer is stopped only when the time view has been looked up, because making that
		// view visible again is part of stopping.
		if (blinkTimer != null) {
			if (currentTimeText != null) {
				blinkTimer.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility and invalidates the menu only if one of
	 * them changed. Cancel here depends on DOWNLOADING alone. With no cache service or no
	 * playlist, all three are hidden.
	 */
	private void updateMenuItems() {
        boolean menuItemChanged = false;
		if ((audioCacheService != null) && (playlist != null)) {
			String fileUri = getCurrentFileUri();

			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean canCache = (currentItem != null) && (currentItem.isRemote()) && !audioCacheService.isDownloaded(fileUri);
			if (this.downloadMenuItem != null) {
                boolean isVisible = this.downloadMenuItem.isVisible();
                boolean willBeVisible = canCache && isDownloadAllowed(fileUri);
                if (isVisible != willBeVisible) {
                    menuItemChanged = true;
    				this.downloadMenuItem.setVisible(willBeVisible);
                }
			}
			if (this.cancelDownloadMenuItem != null) {
                boolean isVisible = this.cancelDownloadMenuItem.isVisible();
                boolean willBeVisible = canCache && isDownloading(fileUri);
                if (isVisible != willBeVisible) {
                    menuItemChanged = true;
    				this.cancelDownloadMenuItem.setVisible(willBeVisible);
                }
			}
			if (this.deleteMenuItem != null) {
                boolean isVisible = this.deleteMenuItem.isVisible();
                boolean willBeVisible = (currentItem != null) && currentItem.isRemote() && audioCacheService.isDownloaded(getCurrentFileUri());
                // Delete counts as a change only if the earlier items did not already mark one.
                if (!menuItemChanged) {
                    menuItemChanged = isVisible != willBeVisible;
                }
                if (isVisible != willBeVisible) {
                    this.deleteMenuItem.setVisible(willBeVisible);
                }
			}
		}
		else {
			if (this.downloadMenuItem != null) {
                boolean isVisible = this.downloadMenuItem.isVisible();
                if (isVisible) {
                    menuItemChanged = true;
                    this.downloadMenuItem.setVisible(false);
                }
			}
			if (this.cancelDownloadMenuItem != null) {
                boolean isVisible = this.cancelDownloadMenuItem.isVisible();
                if (isVisible) {
                    menuItemChanged = true;
                    this.cancelDownloadMenuItem.setVisible(false);
                }
			}
			if (this.deleteMenuItem != null) {
                boolean isVisible = this.deleteMenuItem.isVisible();
                if (!menuItemChanged) {
                    menuItemChanged = isVisible != false;
                }
                if (isVisible) {
                    this.deleteMenuItem.setVisible(false);
                }
			}
		}
        if (menuItemChanged) {
            supportInvalidateOptionsMenu();
        }
	}

}
