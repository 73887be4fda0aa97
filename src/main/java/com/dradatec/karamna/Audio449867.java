/*
 * Runs an audio playlist screen: it shows the tracks in a list with play, pause, seek, shuffle and
 * repeat controls, and forwards playback commands to a bound AudioService and download commands to
 * a bound AudioCacheService. The playlist is built from resource arrays directly or is loaded,
 * expanded and saved through the playlist manager service, which reports back by local broadcast.
 * The manager hands the list over through its static current-playlist slot, and the activity then
 * pushes it to the playback service with syncServicePlaylist. Service bindings and the three
 * broadcast receivers are set up in onStart and torn down in onStop, so the screen follows the
 * service only while it is started. Ringtone, notification and alarm requests go through a
 * write-settings step and then a storage-permission step, with the pending request carried in two
 * fields between callbacks.
 */
package com.dradatec.karamna;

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

public class Audio449867 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
	 * null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * True only between onServiceConnected and either onServiceDisconnected or onStop; onStart
	 * binds again only when this and serviceBindRequested are both false.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;

	private SeekBar seekBar;
	/**
	 * Toggled by each titleBlinker tick; when true, the next tick makes the current-time view
	 * visible again.
	 */
	private boolean titleBlinkState = false;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown by the adapter. It is replaced by the service's own instance in
	 * onServiceConnected when both describe the same playlist, and by the manager's result on the
	 * loaded and expanded broadcasts.
	 */
	private Playlist playlist;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private String statusText;
	private View trackInfoView;
	
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Saved in onSaveInstanceState from the dialog's scroll view and applied by a posted scrollTo
	 * in onPrepareDialog, so the description scroll position survives recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info the progress dialog is fetching. A non-null value restored in onCreate
	 * counts as a dialog being shown, and it is cleared by showTrackInfo, by cancelling the
	 * progress dialog and in onDestroy.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Uri of the last live stream whose status fetch gave no metadata; isNewBadHtml compares
	 * against it so the same uri is not fetched again. Declared volatile so a write from another
	 * thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it, onPrepareDialog
	 * fills the dialog only while it is set, and the late tag update reshows the dialog only while
	 * it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Created with the activity, so posted runnables run on the main looper after the current
	 * message finishes.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh-progress request made before the menu existed; onCreateOptionsMenu replays
	 * it through startRefreshProgress, and it is saved across recreation.
	 */
	private boolean refreshProgressActive;
	/**
	 * Set from Playlist.isExpandable over the type and file arrays. When true the playlist goes
	 * through the manager service and is saved on stop and reloaded on restart; when false it is
	 * built inline in onCreate.
	 */
	private boolean playlistExpandable;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Reset to false in onCreate. When still true at service connection or in refreshAdapter,
	 * track 0 is played and the flag is cleared.
	 */
	private boolean autoPlayPending;
	private boolean inBackground;

	/**
	 * Passed to ResourceHelper.getTitle to form the fallback share text when no track text can be
	 * built.
	 */
	int appNameId = -1;

	/**
	 * Holds request code 1, 2 or 3, matching the ringtone, notification and alarm context-menu
	 * groups; -1 means nothing pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist index of the track to use; -1 means nothing pending. It is cleared
	 * together with pendingPermissionRequest.
	 */
	private int pendingPermissionType = -1;
	private int listBackgroundColor;
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Each tick flips the current-time view between visible and invisible. It is started when the
	 * service is paused on this playlist and stopped by startTitleBlink, which also leaves the
	 * view visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkState = !titleBlinkState;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text, then reposts itself after 1000
	 * ms only while the service is playing, so the loop ends on its own after a pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareActionVisible = false;

	private static boolean sFirstLaunch = true;

	/**
	 * Shared by every instance; isAdAllowed asks it whether ads may show on this screen.
	 */
	private static AndromoActivity.AdPolicy sActivityConfig = new AndromoActivity.AdPolicy();

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
	 * It is consumed and reset to -1 by whichever of onServiceConnected or refreshAdapter first
	 * sees both the playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created once by showToast and reused, so rapid mode toggles update one toast's text instead
	 * of stacking new toasts.
	 */
	private Toast toast = null;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes from the binder's serviceReference; the null checks that follow
			// cover a reference that yields nothing.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceConnected = true;
			// Runs before the playlist hand-over below, so it compares the service against the
			// activity's playlist as it stood before connection.
			refreshPlaybackUi();

			if (audioService != null) {
				// A service paused on this playlist gets the blinking time display, the same as
				// after a Paused broadcast.
				if (isServiceTrackActive()) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// AutoPlayTrack plays only on a stopped service or one paused on another list.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// A non-empty service list on the same playlist is adopted, so the activity and
				// the service share one instance with one current index. A non-empty list for
				// another playlist is left alone, and a null or empty one receives ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Every playlist hand-over in this class also resets startPosition to 0;
						// here autoplay is switched off as well.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
                        
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist yet, so hand it ours.
					audioService.setPlaylist(playlist);

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// The autoplay track is cleared even when playing is not allowed, so it is never
				// retried later. Example: service playing another playlist, so it is neither
				// stopped nor paused; nothing plays and the index becomes -1.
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

			// Indicators are refreshed because the mode getters can fall back to the service once
			// it is bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceConnected = false;
		}
	};

	private boolean cacheBound;
	/**
	 * Bound in onStart with cacheBound taken from bindService's result, and unbound in onStop.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// On each connection the cache service is pointed at the shared cache file, and
			// mergeAndDeleteFile is called with this screen's own cache file name.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio449867_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingRequest = null;
		}
	};

	private PlaylistLoader pendingRequest;

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and so returns false.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Go into the refreshing state.
	 */
	private void startRefreshProgress() {
		// The flag stays true only when the menu item does not exist yet; onCreateOptionsMenu then
		// calls this again once the item is found.
		refreshProgressActive = true;

		if (refreshMenuItem != null) {
			refreshProgressActive = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Stop the refresh operation UI.
	 */
	private void stopRefreshProgress() {
		// Collapses the action view when the item exists; the flag is cleared in both cases.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshProgressActive = false;
	}

	private void refreshPlaybackUi() {
		// Looked up on every call because onStop clears the cached reference.
		seekBar = ((SeekBar) findViewById(R.id.seekbar));

		if (seekBar == null) return;

		// With no service, or a service on another playlist, the display is reset to a stopped "no
		// track" state and the time display stops blinking.
		if (audioService == null || !isServiceTrackActive()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			// The seek bar range is the track duration, so progress values and seek targets use
			// the same units as the service positions.
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when it is unset or shows the no-track text, so an error
			// or status message set by a broadcast stays visible.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				String text = TimeFormatter.format(seekPosition);
				setCurrentTimeText(text);
			}
			else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int totalTime = audioService.getDuration();
			if (totalTime != -1) {
				String text = TimeFormatter.format(totalTime);
				setTotalTimeText(text);
			}
			else {
				setTotalTimeText("0:00");
			}

			// Starts the once-a-second progress loop.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			seekBar.setProgress(0);
		}
		
		// A fresh listener is attached on each refresh, replacing the previous one.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic setProgress calls from the progress loop also reach this callback
				// with fromUser false, so only user drags seek.
				if (fromUser) {
					if (audioService == null) {
						return;
					}

					// Seeks only when the service plays this playlist; the time text follows the
					// drag either way.
					if (isServiceTrackActive()) {
						audioService.seekTo(progress);
					}

					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	private void savePlaylist() {
		// The intent names only the file; the playlist is passed through the manager's static
		// current-playlist slot, which must be filled before the service starts.
		Intent intent = new Intent("com.dradatec.karamna.Audio449867.PlaylistManager.action.SAVE", null, this, Audio449867_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio449867_playlist.json");

		Audio449867_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Stops the blinking and shows the current time.
	 */
	private void startTitleBlink() {
		// Called on play, preparing, stop and no-track states, so the current time ends up visible
		// whenever playback is not paused.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// maxAgeMillis is passed to the manager unchanged: onCreate uses 0 when a dialog is being
		// restored and one day otherwise, and onRestart uses one day.
		Intent intent = new Intent("com.dradatec.karamna.Audio449867.PlaylistManager.action.LOAD", null, this, Audio449867_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio449867_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds share text. Example: title "Song", album "A", no artist, year "2001" gives "Song (A,
	 * 2001)". A shareable URI is then appended after a space. Without a title, the URI alone is
	 * used. A non-empty result is passed through R.string.listening_to, otherwise "" is returned.
	 */
	private String buildTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				trackText = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Each present part after the first gets a ", " separator. Example: only artist
				// "B" present gives "Song (B)"; artist "B" and year "2001" give "Song (B, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					trackText += " (";

					if (hasAlbum) {
						trackText += album;
						if (hasArtist) {
							trackText += ", " + artist;
						}
						if (hasYear) {
							trackText += ", " + year;
						}
					}
					else if (hasArtist) {
						trackText += artist;
						if (hasYear) {
							trackText += ", " + year;
						}
					}
					else if (hasYear) {
						trackText += year;
					}

					trackText += ")";
				}

				// The uri is appended only when isUrlVisible allows it; a track without a title
				// uses its uri whatever that setting is.
				if (item.isUrlVisible()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.uri;
				}
			}
			else {
				String fromUri = item.uri;
				if (fromUri != null && fromUri.length() > 0) {
					trackText = item.uri;
				}
			}
		}

		return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
	}
	
	/**
	 * Reconciles cache entries for the playlist's items with the files on disk and with the
	 * playback service's state, off the main thread. It returns whether any entry changed so that
	 * onPostExecute redraws the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio449867 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// With caching disabled fileExists stays false, so every entry flagged as
				// downloaded loses that flag and every DOWNLOADED entry is reset to NONE.
				boolean enableCache = CachePreferences.isCacheEnabled();
				boolean enableBackgroundDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another playlist, the empty item is used so no entry
					// in this list matches the service's current track.
					boolean usingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem serviceTrack = usingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;
						boolean matchesService = item.isSameAs(serviceTrack);

						if (activity.audioCacheService.isInCache(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							// A download flag whose file no longer exists is cleared; an existing
							// file leaves the entry as it is.
							if (cacheItem.downloaded) {
								// Drop the download flag if the downloaded file is gone
								boolean fileExists = false;
								if (enableCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}

								if (!fileExists) {
									activity.audioCacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// If the downloaded file is now gone, remove the reference; 
								// otherwise, mark it as downloaded.
								boolean fileExists = false;
								if (enableCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}

								if (fileExists) {
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else {
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// The state comes from the cacheItem read at the start of this
							// iteration.
							CacheItem.CacheState state = cacheItem.state;

							// Queued entries resume only with background download enabled and only
							// for downloadable, non-live items.
							if (enableBackgroundDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									// Resume download
									activity.audioCacheService.downloadFile(item.uri, false);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on anything other than the service's
								// current track on this playlist is stale and becomes STOPPED.
								if (!usingPlaylist || !matchesService) {
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);

									changed = true;
								}
							}
						}

						// The matching item mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, and no change while stopped.
						if (usingPlaylist && matchesService) {
							// Mirror the service state on the current item
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);

								changed = true;
							}
						}
					}
				}
				else {
					// The service is not running, so no cached items are playing or paused.
					int count = activity.playlist.size();
					// Same file checks as above, but nothing is resumed and play states are not
					// corrected; each continue skips the change flag when the entry needs no
					// update.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}

						String fromUri = item.uri;

						if (activity.audioCacheService.isInCache(fromUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

							if (cacheItem.downloaded) {
								// Drop the download flag if the downloaded file is gone
								boolean fileExists = false;
								if (enableCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}

								if (fileExists) {
									continue;
								}

								activity.audioCacheService.setDownloaded(fromUri, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// If the downloaded file is now gone, remove the reference; 
								// otherwise, mark it as downloaded.
								boolean fileExists = false;
								if (enableCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
								}

								if (fileExists) {
									activity.audioCacheService.setDownloaded(fromUri, true);
								}
								else {
									activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								}
							}
							else {
								continue;
							}

							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task leaves the list as it is.
			if (isCancelled()) {
				return;
			}

			if (changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Receives the playback service's local broadcasts; all are ignored unless the service is
	 * playing this playlist, so another screen's playback does not touch this UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isServiceTrackActive()) {
				return;
			}

			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dradatec.karamna.extra.STATE");

				// The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
				// any other value and for null.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// The pause button appears as soon as preparation starts, and progress
					// restarts from zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						startTitleBlink();

						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// A full refresh reads the new duration and position and restarts the
						// progress loop.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						startTitleBlink();
						break;

					case Paused:
						// Paused shows the play button and starts the blinking time display.
						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							titleBlinker.start();
						}

						break;

					case Stopped:
						// The cached seek bar may have been cleared, so it is looked up again
						// before being reset.
						if (seekBar == null) seekBar = ((SeekBar) findViewById(R.id.seekbar));
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						startTitleBlink();

						// The title is blanked unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// The list is redrawn after every state change so row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			}
			else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// Empty or null text shows the no-track string. Non-empty text while stopped
				// blanks the title instead, unless it already shows no-track. Example: stopped,
				// title "Song" and new text "Song B" give "".
				boolean isClearing = text == null || text.length() == 0;
				if (isClearing) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				// The message replaces the title and stays there, since refreshPlaybackUi
				// overwrites only an unset or no-track title.
				String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Only the error action has visible effect: its message is shown in a long toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
				Toast.makeText(Audio449867.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Receives the playlist manager's results; the loaded and expanded playlists are read from the
	 * manager's static slot rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. With a service bound, a null service
				// playlist also counts as the same.
				boolean sameAsService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					sameAsService = false;
				}

				// The current modes, which come from the stored preferences first, are copied onto
				// the loaded list so the file cannot change the user's choice.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loaded = Audio449867_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// syncServicePlaylist keeps the service's current track selected; the second
					// hand-over below follows when the service was on this playlist.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back at once through the manager.
					savePlaylist();

					if (sameAsService) {
						// The service was showing this playlist, so hand it the freshly loaded one.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// A full refresh runs here because the service may now report this playlist as
					// its own.
					refreshPlaybackUi();

					// Blink the time display if the service is paused on this playlist.
					if (audioService != null) {
						if (isServiceTrackActive()) {
							AudioService.PlaybackState state = audioService.getPlaybackState();
							if (state == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
			}
			else if ("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored playlist to load, it is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded playlist, without the save, since expandPlaylist
				// asks the manager to save after expanding, and without a playback refresh.
				boolean sameAsService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					sameAsService = false;
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist loaded = Audio449867_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameAsService) {
						// The service was showing this playlist, so hand it the freshly expanded one.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Refresh progress ends even when the manager's slot yields no playlist.
				stopRefreshProgress();
			}
			else if ("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect here, ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands a new playlist to the service, keeping the service's current track selected where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null) {
				Playlist.clearCache();
				// This compares the service list with the playlist field; the receivers assign the
				// new list to that field first, so the two are the same there. A service list for
				// another playlist is left untouched by the early return.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Find the track the service is playing in the new playlist.
					int currentIndex = serviceList.getCurrentIndex();
					// The service's stored index is trusted only if the new list's item at that index
					// is the item the service is playing. Otherwise the index is searched for
					// again in the new list. If no match is found it stays -1 and the new list's
					// current index is left untouched.
					if (currentIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							// Match by item first, then by file path.
							currentIndex = newPlaylist.indexOf(serviceItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(serviceItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					// Example: the service plays the track stored at index 3, which sits at index
					// 5 in the new list; getItem(3) does not match, indexOf finds 5, and the new
					// list's current index becomes 5.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The service's state is copied only when it already holds a list; a service with
				// no list receives the new one without it.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * SHUFFLE only recolors the button with the accent color and keeps its current drawable; every
	 * other mode resets the drawable and uses the secondary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Both the activity's list and the service's list get the new mode. Shuffling reorders the
	 * local list each time, while the service list is shuffled only when its order differs;
	 * SEQUENTIAL does not restore any order here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Only reshuffle the service's list if it doesn't already
				// have the same order as this playlist.
				boolean reshuffle = true;
				if (playlist != null && serviceList.hasSameOrder(playlist)) {
					reshuffle = false;
				}

				if (reshuffle) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Store the value for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat icon in the secondary color; ONE_TRACK and
	 * ALL_TRACKS use the accent color with their own icons.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service receives the mode through its setter while the playlist field is set directly;
	 * REPEAT_MODE is then stored for getRepeatMode to read first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Store the value for next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; the cancel
	 * listener covers dismissal by back or outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();

		dialog.show();
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only while the service plays this playlist; exactly one of the
		// two buttons stays visible.
		boolean showPause = isPlaying && isServiceTrackActive();
		
		if (playButton == null) playButton = ((ImageButton) findViewById(R.id.play));
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) pauseButton = ((ImageButton) findViewById(R.id.pause));
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isNewBadHtml(String html) {
		// True for a non-null uri that differs from the last failed one; a null uri gives false.
		if (html != null && !html.equals(lastBadHtml)) {
			return true;
		}
		else {
			return false;
		}
	}

	private void requestStoragePermission(int ringtonePermissionRequest, int position) {
		// The request is recorded before any prompt so onRequestPermissionsResult can finish it
		// with the stored track index.
		pendingPermissionRequest = ringtonePermissionRequest;
		pendingPermissionType = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio449867.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancelled - remove the pending permission flag.
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelled - remove the pending permission flag.
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
					}
				});
				
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtonePermissionRequest);
			}
		}
		else {
			// Already has permission to write to external storage
			switch (ringtonePermissionRequest) {
			case 1:
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}

	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult continues to the storage step when the permission was granted.
	 */
	private void requestWriteSettingsPermission(final int ringtonePermissionRequest, final int position) {
		pendingPermissionRequest = ringtonePermissionRequest;
		pendingPermissionType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.dradatec.karamna"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Cancelled - remove the pending permission flag.
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelled - remove the pending permission flag.
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		});
	}
	
	private boolean canWriteSettings() {
		// Before Marshmallow, writing system settings needs no runtime grant, so this reports
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = ((TextView) findViewById(R.id.time_total));
		if (totalTimeView != null) totalTimeView.setText(text);
	}
	
	@Override
	protected final void applyThemeColor(int color, int secondaryColor) {
		// -1 leaves the background as it is; the secondary color is passed to applyThemeColors
		// unchanged, where -1 means the toolbar theme decides.
		if (color != -1) {
			listBackgroundColor = color;

			// Update the player background
			LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerLayout != null) {
				playerLayout.setBackgroundColor(listBackgroundColor);
			}
		}
		
		applyThemeColors(secondaryColor);
	}
	
	private void applyThemeColors(int color) {
		// The accent comes from the argument, or for -1 from the toolbar theme's primary text
		// color; if the theme attribute is unset, the previous accent stays.
		if (color == -1) {
			int themeRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				this.accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
			}
		}
		else {
			this.accentColor = color;
		}
		
		// The secondary color defaults to the accent and is replaced by the toolbar theme's
		// secondary text color when that theme is set.
		this.secondaryColor = accentColor;
		
		int themeRes = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), accentColor);
		}
		
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Both mode indicators are tinted with the secondary color whatever the mode is, so the
		// indicator updates must run afterwards to show an active mode.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
	}
	
	/**
	 * id is a playlist index. Storage must be mounted, the index valid and the track not a live
	 * stream, and a ringtone needs a phone-capable device. The item, folder and type then go to
	 * SetRingtoneService, and any error comes back through SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int id, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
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
			// Callers pass only the three RingtoneManager types used here; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = ((TextView) findViewById(R.id.time_current));
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			// The current index is set before the adapter lookup, so an index with no adapter item
			// still moves the cursor but plays nothing.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem autoPlayItem = adapter != null ? adapter.getItem(position) : null;
		if (autoPlayItem == null) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// The index travels in the intent, while the service already holds this playlist from
			// the line above.
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Cleared so setTrackTitle finds the view again.
			trackTitleView = null;
			// Without a live connection the start intent is bound too, and the refresh happens in
			// onServiceConnected; otherwise the UI refreshes at once.
			if (!serviceConnected) {
				serviceBindRequested = true;
				bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	private void setTrackTitle(String text) {
		// Recorded even when the view is missing; the value is saved in instance state and
		// compared with the no-track text elsewhere.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		Analytics.logEvent("Audio", "Play", "Audio449867");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final boolean isAdAllowed() {
		return sActivityConfig.isAllowed(this, "none");
	}
	
	@Override
	protected final String getAnalyticsCategory() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio449867_activity_title);
	}
	
	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void initContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 50 returns from the write-settings screen; when granted and a request is still
		// pending, the flow continues with storage permission, otherwise the pending request is
		// dropped.
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	public void onClick(View v) {
		if (v == null) return;

		switch (v.getId()) {
		case R.id.play:
			if (audioService == null) {
				break;
			}

			// Play hands the playlist to the service and starts from its current index, or from 0
			// with no playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			startService(startIntent);

			Analytics.logEvent("Audio", "Play", "Audio449867");
			break;

		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
			
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.prev:
			// While the service plays this playlist, previous and next go to the service;
			// otherwise only the local cursor moves and the list redraws, without playing.
			if (isServiceTrackActive()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			if (isServiceTrackActive()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.indicator_shuffle:
			// The shuffle button toggles between the two modes and confirms each change with a
			// toast.
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode) {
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
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the track index and the group id the action;
		// onCreateTrackContextMenu adds groups 1, 2, 3, 4 and 6 this way.
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			switch (groupId) {
			case 1:    //ringtone
				if (ringtoneEnabled) {
					// Ringtone types need the write-settings grant first, and the storage step
					// follows in both paths.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:    //notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:    //alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4:    //share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String trackText = buildTrackText(item);
							// An empty track text falls back to the app title in the same
							// "listening to" form.
							if (trackText.length() == 0) {
								trackText = getString(R.string.listening_to, ResourceHelper.getTitle(this, appNameId));
							}
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
							startActivity(shareIntent);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 6:    //track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						gettingTrackItem = item;
						// Shows the progress dialog; onPrepareDialog then starts the fetch for
						// gettingTrackItem.
						showDialog(3);
					}
				}
				break;

			case 11: {    //download and play
				if (playlist == null) {
					break;
				}

				AudioItem item = playlist.getItem(index);
				if (item == null) {
					break;
				}

				if (item.isDownloadable() && !item.type.isLiveStream()) {
					// Two separate RequestCodes.next values keep the play and reload
					// PendingIntents from replacing each other, since a PendingIntent's identity
					// includes its request code.
					int requestCode = RequestCodes.next();

					Playlist currentPlaylist = playlist;
					String title = item.title;

					// The play intent carries the track index, the playlist id, the manager prefix
					// and the title, plus a PendingIntent that reloads this playlist file, so
					// playback can start after the download finishes.
					Intent startIntent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
					startIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
					startIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						startIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					startIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio449867_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						startIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
					}

					Intent loadIntent = Audio449867_PlaylistManager.createLoadIntent(this, "Audio449867_playlist.json");
					startIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
					if (autoPlayIntent != null) {
						// A bound cache service starts the download directly; otherwise it is
						// started with a DOWNLOAD intent carrying the same autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
						}
						else {
							// Start the cache service to download in the background
							Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}

						Analytics.logEvent("Audio", "Play", "Audio449867");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case 12: {    //cache for later play
				if (playlist == null) {
					break;
				}

				AudioItem item = playlist.getItem(index);
				if (item == null) {
					break;
				}

				if (item.isDownloadable() && !item.type.isLiveStream()) {
					// Downloads without autoplay, either through a start intent or the bound
					// service.
					if (audioCacheService == null) {
						Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
						intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
						startService(intent);
					}
					else {
						audioCacheService.downloadFile(item.uri, false);
					}
				}
				break;
			}

			case 13: {    //stop download
				// Cancelling needs a bound cache service; otherwise the selection does nothing.
				if (playlist == null || audioCacheService == null) {
					break;
				}

				AudioItem item = playlist.getItem(index);
				if (item != null) {
					audioCacheService.cancelDownload(item.uri);
				}
				break;
			}

			case 14:
			case 15:
				playTrackAt(index);
				
				Analytics.logEvent("Audio", "Play", "Audio449867");
				break;

			case 16:    //pause
				if (audioService != null && playlist != null) {
					boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Acts only when the row is the current track of the playlist the service
					// plays.
					if (usingPlaylist && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case 17:    //stop
				if (audioService != null && playlist != null) {
					boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (usingPlaylist && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case 18:    //rewind to start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean usingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For the playing track the service seeks to 0 and its saved progress is
					// reset; for any other row only the saved progress is reset, which needs the
					// cache service. The list redraws when something changed.
					if (usingPlaylist && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							String fromUri = playlist.getUri(index);
							audioCacheService.setProgress(fromUri, 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						String fromUri = playlist.getUri(index);
						audioCacheService.setProgress(fromUri, 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: {    //delete download
				if (playlist == null) {
					break;
				}

				AudioItem item = playlist.getItem(index);
				if (item != null) {
					// Deletion goes through a DELETE start intent when the cache service is not
					// bound.
					if (audioCacheService == null) {
						// Delete the file through the service
						Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradatec.karamna.extra.FROM_URI", item.uri);
						startService(intent);
					}
					else {
						audioCacheService.deleteFile(item.uri);
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(menuItem);
			}

			return true;
		}

		// A menu item with id -1 goes straight to the superclass.
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio449867_activity_title);

		// Add the music controls layout to the view.
		ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicViewStub != null) {
			musicViewStub.setLayoutResource(R.layout.music_controls);
			musicViewStub.setInflatedId(View.NO_ID);
			View stubView = musicViewStub.inflate();
			if (stubView == null) {
				musicViewStub.setVisibility(View.GONE);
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

		// The list view must exist in the layout; setHasFixedSize is called on it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean isShowingDialog = false;

		if (savedInstanceState != null) {
			// A restored state counts as showing a dialog when the info dialog was open or an info
			// fetch was running.
			isShowingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = isShowingDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				isShowingDialog = true;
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

			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get any pending track to auto play
		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so recreation does not replay the track.
		if (savedInstanceState == null && intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// autoPlayPending always starts false, so only the intent extra can trigger autoplay from
		// here.
		autoPlayPending = false;

		// Load or build the playlist unless the playlist manager is already busy with it.
		if (!Audio449867_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio449867_track_types, R.array.Audio449867_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 0;
				
				// 0 is passed when a dialog is being restored; otherwise one day, 24 × 60 × 60 ×
				// 1000 = 86400000 ms.
				if (showingTrackInfo || isShowingDialog) {
					maxAgeMillis = 0;
				}
				else {
					maxAgeMillis = 86400000;	// 1 day
				}

				loadPlaylist(maxAgeMillis);
			}
			else {
				// A fixed playlist is built directly from the four resource arrays, using the same
				// id that expandPlaylist sets.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio449867/playlist_88";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio449867_track_files, R.array.Audio449867_track_titles, R.array.Audio449867_track_descriptions, R.array.Audio449867_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}
		else {
			// Just set the appropriate refresh flags.
			if (savedInstanceState == null) {
				// With the manager already busy, its broadcast delivers the playlist later; only a
				// fresh start recomputes the refresh flags, since restored values came from saved
				// state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio449867_track_types, R.array.Audio449867_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio449867_PlaylistManager.isExpanding(this)) {
				// An expansion in progress shows the refresh spinner.
				startRefreshProgress();
			}
		}

		// Fix volume slider.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));


		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Runs last, after the controls are inflated, so every control view can be tinted.
		applyThemeColors(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		AlertDialog.Builder builder;
		
		switch (id) {
		
		// The info dialog's layout is kept in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach its fields.
		case 2:    // Track info dialog
			// Build the info UI
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			builder = new AlertDialog.Builder(this);
			
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			dialog = builder.create();
			break;
			
		case 3:    // Getting track info progress dialog
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				// Cancelling stops the fetch and removes the dialog only while a task is set;
				// showTrackInfo clears the task first, so cancelling after results arrive does
				// nothing.
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action is kept only when shareActionVisible is set and is then forced into the
		// action bar.
		if (shareActionVisible) {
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

		// The refresh item exists only for expandable playlists, and a pending progress request is
		// replayed once it is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// The info fetch is cancelled and the service reference dropped; bindings were already
		// released in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackItem = null;
		audioService = null;

		if (titleBlinker != null) {
			titleBlinker.stop();
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		Intent intent;

		switch (item.getItemId()) {
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.share:
			Intent shareIntent = null;

			// Share text is built from the service's now-playing text plus the track uri when
			// allowed, or else from the current playlist item, or else from the app title.
			String trackText = "";
			if (audioService != null && audioService.hasTrack()) {
				// Try to use the service track title
				String serviceTrackText = audioService.getNowPlayingText();
				if (serviceTrackText != null && serviceTrackText.length() > 0 && !serviceTrackText.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, serviceTrackText);
				}
				
				AudioItem serviceAudioItem = audioService.getCurrentItem();
				if (serviceAudioItem != null && serviceAudioItem.isUrlVisible()) {
					// Add the URL to the title
					if (trackText.length() > 0) {
						trackText += " ";
					}
					
					trackText += serviceAudioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackText = buildTrackText(playlist.getCurrentItem());
			}

			if (trackText.length() == 0) {
				trackText = getString(R.string.listening_to, ResourceHelper.getTitle(this, appNameId));
			}

			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);

			startActivity(shareIntent);

			handled = true;
			break;

		// Shuffle selections return false so the superclass also receives the item.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// Repeat selections count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// The scroll position is saved before expanding so refreshAdapter can restore it on the
		// new list.
		case R.id.refresh:
			// Initiate the refresh. 
			saveListPosition();
			
			expandPlaylist();
			
			Analytics.logEvent("Audio", "Refresh", "Audio449867");
            
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;

		default:
			handled = false;
			break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onPause() {        
		super.onPause();

        // Saves the list position together with the playlist's state and current index on every
        // pause.
        saveListPosition();

		inBackground = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:    // Track info dialog
			// The info dialog is filled only while it is marked as showing and its layout exists;
			// every optional section is hidden when its text is empty.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}

			TextView tv;
			String text;
			View headingView, lineView;
			boolean visible;

			tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			text = trackInfoTitle;
			// An empty title falls back to the no-title string.
			if (text == null || text.length() == 0) {
				text = getString(R.string.track_has_no_title);
			}
			if (tv != null) {
				tv.setText(text);
			}

			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			text = trackInfoArtist;
			visible = text != null && text.length() > 0;
			if (visible) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(text);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			text = trackInfoAlbum;
			visible = text != null && text.length() > 0;
			if (visible) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(text);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			text = trackInfoYear;
			visible = text != null && text.length() > 0;
			if (visible) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(text);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			text = trackInfoShoutcast;
			visible = text != null && text.length() > 0;
			if (visible) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(text);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			text = trackInfoDescription;
			visible = text != null && text.length() > 0;
			if (visible) {	
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (tv != null) {
					tv.setText(text);
					tv.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog lays out its text.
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
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (tv != null) tv.setVisibility(View.GONE);
			}
			break;

		case 3: {    // Getting track info
			final AudioItem item = gettingTrackItem;
			// Without an item, removing the dialog and the error toast are posted so they run
			// after this prepare call.
			if (item == null) {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Audio449867.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			}

			if (item.type.isLiveStream()) {
				// A live stream's status page is fetched only when its uri differs from the last
				// failed one; a repeat of the failed uri goes straight to empty metadata.
				if (isNewBadHtml(item.uri)) {
					// Fetch the stream server's 7.html status page
					gettingTrackItem = item;
					HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
						@Override
						public void onMetadataLoaded(TrackMetadata2 metadata) {
							// An empty or null result records the uri so the next request skips
							// the fetch.
							if (metadata == null || metadata == TrackMetadata2.empty()) {
								lastBadHtml = item.uri;
							}
							showTrackInfo(item, metadata);
						}
					});
					trackInfoTask = task;
					task.execute(new String[] {item.uri});
					break;
				}

				showTrackInfo(item, TrackMetadata2.empty());
				break;
			}

			gettingTrackItem = item;
			TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
				@Override
				public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
					// The callback first shows the dialog with blank tags, then a second posted
					// runnable fills in the loaded ones.
					showTrackInfo(item, TrackMetadata2.empty());
					// Posted after showTrackInfo's own post, so the loaded tags replace its blanks
					// and the open dialog is prepared again.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (title != null && title.length() > 0) {
								trackInfoTitle = title;
							}
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							if (showingTrackInfo) {
								showDialog(2);
							}
						}
					});
				}
			};

			// Tags come from an AssetInfoTask for bundled assets and a RemoteInfoTask for anything
			// else; both report through the same callback.
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(callback);
				trackInfoTask = task;
				try {
					String filename = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty
					// folder uses the uri alone.
					String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

					AssetFileDescriptor afd = getAssets().openFd(assetPath);
					task.execute(new AssetFileDescriptor[] {afd});
				} catch (IOException e) {
					e.printStackTrace();

					trackInfoTask = null;
					gettingTrackItem = null;

					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio449867.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}

			// Read the track info from the remote file.
			RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
			trackInfoTask = remoteTask;
			remoteTask.execute(new String[] {item.uri});
			break;
		}

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item matching the current shuffle mode, then the one for the repeat
		// mode, with OFF as default.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu submenu = shuffleModeItem.getSubMenu();
			if (submenu != null) {
				MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		int itemId = R.id.repeat_mode_off;
		
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();
			if (submenu != null) {
				switch (getRepeatMode()) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					break;
				}

				MenuItem item = submenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 continue the ringtone flow with the stored track index when the first
		// result is a grant; the pending request is cleared whatever the result.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: an EXPANDED status expands again, a SAVED status
		// reloads the saved file with a one-day max age, and other states do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio449867_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		inBackground = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys match those read in onCreate.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it shows; otherwise the last
		// stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

        // Read on each start; the intents sent from this class use player type 0 regardless.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with the START action creates the playback service if needed;
		// serviceBindRequested blocks a second bind before the connection callback arrives.
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start and unregistered in onStop, so broadcasts
		// reach this screen only while it is started.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio449867.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the controls up to date at once, before any connection callback or broadcast.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

        // Persist the playlist so it can be restored from disk next time.
        if (playlistExpandable) {
            if (!Audio449867_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind still in progress, and both flags reset so onStart binds
		// again.
		if (serviceConnected || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Updates the list for a new or reloaded playlist.
	 */  
	private void refreshAdapter() {
		// Makes or updates the adapter, restores the scroll position, then runs the same autoplay
		// rules as onServiceConnected when both the playlist and the service exist.
		if (recyclerView == null) {
			return;
		}

		// Create a new adapter if necessary
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio449867));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Now start playing at the correct track if requested.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaybackServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackServicePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				
				// The autoplay track is consumed even when the service state blocks playback.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isPlaybackServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlaybackServicePlaylist)) {
					playTrackAt(0);
				}
			}
			else {
				// Nothing to do, so return
				return;
			}
			
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// Mode preferences live in a shared file, while list position uses getPreferences, the
		// activity's own file named after its class.
		return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
	}

	/*
	 * Gets the user's current shuffle mode.  
	 * This will be the loaded preference, if available, or otherwise the 
	 * current setting for the Playlist or AudioService, or otherwise the default value.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// loadSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and
		// service fallbacks are used only if getPrefs returns null.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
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
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			// An unknown stored name makes Enum.valueOf throw; with nothing stored the result is
			// OFF.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		return repeatMode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		return shuffleMode;
	}

	private void restoreListPosition() {
		int index = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// Scrolls to the stored first row, or to row 0 when none is stored.
			index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		int index = 0;

		if (layoutManager != null) {
			// The first fully visible row is stored, with NO_POSITION mapped to 0; the playlist's
			// state name and current index are stored alongside.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}

	private boolean isServiceTrackActive() {
		// The common gate for service-driven UI: a bound service whose playlist is the same as
		// this screen's.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.dradatec.karamna.Audio449867.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio449867_PlaylistManager.class);

		// The manager is seeded with an expander-built playlist carrying the id and the current
		// modes; the intent passes the resource array ids and asks for a save after expanding. The
		// result arrives as PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio449867/playlist_88";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio449867_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449867_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449867_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449867_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449867_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio449867_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshProgress();
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int id) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(id)) {
			return;
		}

		AudioItem item = playlist.getItem(id);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, id, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// Ringtone is offered only on phone-capable devices; the other entries depend only on
		// their enabled flags.
		if (ringtoneEnabled && isPhoneCapable()) {
			menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationEnabled) {
			menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmEnabled) {
			menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareEnabled) {
			menu.add(4, id, 0, R.string.audio_context_menu_share);
		}
	}
	
	private boolean isPhoneCapable() {
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Clears the task and item fields first, so that cancelling dialog 3 later does nothing. The
	 * UI work is posted to the main handler. Artist, album and year are cleared, so those
	 * sections stay hidden unless track info loaded for a file fills them in afterwards.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 tm) {
		trackInfoTask = null;
		gettingTrackItem = null;
		
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String lineBreak = System.getProperty("line.separator");

					String shoutcast = "";

					// With metadata the song title follows the item title after two line breaks.
					// Example: item "Radio" and song "News" give "Radio", a blank line, then
					// "News". The status text lists online state, current and unique listeners,
					// peak, maximum and bitrate.
					if (tm != null && tm != TrackMetadata2.empty()) {
						String songTitle = tm.getSongTitle();
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title + lineBreak + lineBreak + tm.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						shoutcast += getString(tm.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak;
						shoutcast += getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners) + lineBreak;
						shoutcast += getString(R.string.metadata_peak_listeners, tm.peakListeners) + lineBreak;
						shoutcast += getString(R.string.metadata_max_listeners, tm.maxListeners) + lineBreak;
						shoutcast += getString(R.string.metadata_bitrate, tm.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// A failed fetch has already set lastBadHtml to this uri, so isNewBadHtml
					// returns false and the "Invalid 7.html" label is logged.
					String eventLabel = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logEvent("Audio", "Show Track Info", eventLabel);
				}
			});
		}
	}

	private void showToast(final String message) {
		// Empty or null messages show nothing; otherwise the one shared toast gets the new text
		// and is shown.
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

}
