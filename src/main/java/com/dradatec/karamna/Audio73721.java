/*
 * Runs a playlist screen for audio tracks: it builds or loads the track list, shows it in a
 * RecyclerView, and binds to an audio playback service and an audio cache service to play, pause,
 * seek, download and cache tracks. Playback changes reach the screen through local broadcasts
 * handled by AudioServiceReceiver and through the service connection callbacks. Both mostly funnel
 * into refreshPlayerState, which redraws the seek bar, time labels, title and play/pause buttons.
 * Loading, saving and expanding the playlist happen in a separate playlist manager service, whose
 * results come back as broadcasts to PlaylistManagerReceiver; that receiver swaps in the new
 * playlist and hands it to the playback service. Shuffle and repeat modes are persisted in shared
 * preferences and win over the values held by the playlist or the service. Service bindings and
 * receivers are set up in onStart and torn down in onStop, and a track info dialog plus a two-step
 * permission flow for setting ringtones run alongside.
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
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so the adapter reports positions straight back into playTrack and the
 * context-menu handlers.
 */
public class Audio73721 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

	/**
	 * One ad policy object shared by every instance of this screen; isAdAllowed asks it with the
	 * argument "none".
	 */
	private static AndromoActivity.AdPolicy sLegacyHelper = new AndromoActivity.AdPolicy();

	/**
	 * Ids for the two managed dialogs. onCreateDialog builds them, onPrepareDialog fills them each
	 * time they are shown, and showTrackInfo swaps the progress dialog for the info dialog.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Context-menu group for the "track info" entry. Groups 1 to 4 are taken by ringtone,
	 * notification, alarm and share, so this value has to stay distinct from those and from the
	 * other groups handled in onContextItemSelected.
	 */
	private final static int GROUP_CONTEXT_MENU = 6;
	
	/**
	 * Background color last applied to the music controls; applyThemeColor only updates it when it
	 * gets a color other than -1.
	 */
	private int mLayoutColor;
	/**
	 * Mirror of the text last passed to setTrackTitle. refreshPlayerState and the broadcast
	 * handlers compare it with the no_track string to decide whether a real title is showing, and
	 * it is saved across recreation.
	 */
	private String mStatusText;

	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist is expandable
	 * and saved in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when refresh progress should show but the menu item does not exist yet;
	 * onCreateOptionsMenu checks it and starts the progress once the item is found.
	 */
	private boolean refreshProgressPending;
	private MenuItem refreshMenuItem;
	
	/**
	 * Polls the service once a second to move the seek bar and the current-time label. A position
	 * of -1 means the service has no position to report, so the label reads 0:00.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int seekPos = audioService.getCurrentPosition();
			if (seekPos != -1) {
				seekBar.setProgress(seekPos);
				setTimeCurrent(TimeFormatter.format(seekPos));
			} else {
				seekBar.setProgress(seekPos);
				setTimeCurrent("0:00");
			}
			// Reschedules itself only while playing, so the loop ends on its own after a pause or
			// stop; refreshPlayerState posts it again when playback resumes.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
		
	/**
	 * Read-only mounts report a different state string, so only a fully writable mount counts;
	 * setAsSound needs this to write the sound file.
	 */
	private static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}
	
	/**
	 * Expanding the refresh item's action view shows the busy indicator. If the menu has not been
	 * created yet the request is remembered in refreshProgressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void updateRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		refreshProgressPending = refreshMenuItem == null;
	}
	
	/**
	 * Collapses the busy indicator and drops any deferred request, so a menu created later does
	 * not start it again.
	 */
	private void stopRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}
	
	/**
	 * Looked up again on every refreshPlayerState and cleared in onStop, so after a restart it
	 * always points at the current layout.
	 */
	private SeekBar seekBar;
	
	/**
	 * Rebuilds the player controls from the service. With no service, or when the service holds a
	 * different playlist, the controls are reset to an idle "no track" state. Otherwise the seek
	 * bar range is taken from the track duration, position and total time are filled in, polling
	 * restarts if playing, and a seek listener is installed. onStart, the service connection,
	 * playTrack and the Playing broadcast all call it.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isCurrentPlaylistActive()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTimeCurrent();
			// Rebinds every row so the list drops any state from a playlist that is no longer
			// active; recyclerView is assigned in onCreate before any call can reach here.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		else {
			seekBar.setEnabled(true);
		}
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// A title is only filled in when none is showing or the placeholder is showing, so
			// text that came from a now-playing or error broadcast is not overwritten by the
			// service's default text.
			if (trackTitleView == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			String timeText;
			final int seekPos = audioService.getCurrentPosition();
			// -1 is the service's "no position" value; the bar goes to 0 instead of taking it.
			if (seekPos != -1) {
				seekBar.setProgress(seekPos);
				timeText = TimeFormatter.format(seekPos);
			} else {
				seekBar.setProgress(0);
				timeText = "0:00";
			}
			setTimeCurrent(timeText);
			final int seekMax = audioService.getDuration();
			// The duration uses the same -1 convention, so an unknown length, such as a live
			// stream, shows a total of 0:00.
			if (seekMax != -1) {
				timeText = TimeFormatter.format(seekMax);
			} else {
				timeText = "0:00";
			} 
			setTimeTotal(timeText);
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}
		// Only drags by the user act on playback; setProgress calls from the poller and broadcasts
		// arrive with fromUser false and are ignored. The service only seeks when this screen's
		// playlist is the active one, but the time label follows the thumb whenever a service is
		// bound.
		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistActive()) {
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormatter.format(progress));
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
		);
		// Pause is shown only when the service is playing and the playlist is active;
		// updatePlayPauseButtons applies the second check itself.
		updatePlayPauseButtons(audioService.isPlaying());
	}
	
	
	/**
	 * File name the playlist manager uses for load, save and expand; every request from this
	 * screen passes the same name.
	 */
	private final static String PLAYLIST_NAME = "Audio73721_playlist.json";
	
	/**
	 * The playlist object itself travels through a static setter on the manager class and is set
	 * before the service starts; the intent only carries the action and the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dradatec.karamna.Audio73721.PlaylistManager.action.SAVE", null, this, Audio73721_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Audio73721_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * True while the track info dialog is meant to be open. Both dialog buttons clear it, and it
	 * is saved so the content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Stays at -1 here and is only passed to ResourceHelper.getTitle as the fallback title when a
	 * share has no description.
	 */
	int pendingTrackIndex = -1;
	/**
	 * Scroll offset of the info dialog's text. It is captured in onSaveInstanceState and reapplied
	 * in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is saved as a Parcelable so the progress dialog can
	 * restart the fetch after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. The progress dialog's cancel handler and onDestroy cancel it; the
	 * completion paths clear it.
	 */
	TrackInfoTask pendingInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch returned null. isNewBadHtml compares
	 * against it so the same URL is not fetched again. It is volatile because the fetch callback
	 * writes it and it may run off the main thread.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	
	/**
	 * Stops the pause blink and forces the time label visible, because the blinker can stop it
	 * while it is in the invisible phase.
	 */
	private void showTimeCurrent() {
		if (titleBlinker == null || timeCurrentView == null) {
			return;
		}
		titleBlinker.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds the share text. The title comes first, followed by any of artist, album and year in
	 * parentheses, separated by commas. For example, title "Song", artist "A" and album "B" with
	 * no year gives "Song (A, B)". The URI is appended when the item allows it. With no title the
	 * URI alone is used. An empty result lets callers substitute their own fallback instead of the
	 * listening_to wrapper.
	 */
	private String describeItem(AudioItem item) {
		String trackDesc = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				trackDesc = item.title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				final boolean haveAnyMetadata = hasArtist || hasAlbum || hasYear;
				if (haveAnyMetadata) {
					trackDesc = item.title + " (";
					if (hasArtist) {
						trackDesc += artist;
						if (hasAlbum) {
							trackDesc += ", " + album;
						}
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasAlbum) {
						trackDesc += album;
						if (hasYear) {
							trackDesc += ", " + year;
						}
					} else if (hasYear) {
						trackDesc += year;
					}
					trackDesc += ")";
				}
				// trackDesc already holds the non-empty title here, so the separating space is
				// always added before the URI.
				if (item.isUrlVisible()) {
					if (trackDesc.length() > 0) {
						trackDesc += " ";
					} 
					trackDesc += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackDesc = item.uri;
			}
		}
		return trackDesc.length() > 0 ? getString(R.string.listening_to, trackDesc) : "";
	}
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
	 * refreshList or the service connection runs once both the playlist and the service exist
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Whether the playlist comes from the manager service (load, expand, save) rather than being
	 * built directly from resources. It decides whether onStop saves, onRestart reloads, and the
	 * refresh item appears.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks the manager to read the saved playlist file and passes dataAgeMS as the maximum age.
	 * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long dataAgeMS) {
		final Intent intent = new Intent("com.dradatec.karamna.Audio73721.PlaylistManager.action.LOAD", null, this, Audio73721_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", dataAgeMS);
		startService(intent);
	}
	
	private boolean retainedInstance;

	/**
	 * Clears the pending fetch state at once, then on the main thread swaps the progress dialog
	 * for the info dialog. It fills the trackInfo fields that onPrepareDialog reads. Stream
	 * metadata only counts when it is non-null and not the same object as TrackMetadata2.empty().
	 * When it counts, a non-empty song title is added under the item title after a blank line, and
	 * a status, listener, peak, max and bitrate summary is built one line each. Artist, album and
	 * year are blanked because this path has no file tags.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 shoutcastMetadata) {
		pendingInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			// Posted because callers include fetch callbacks, and dialog calls must run on the
			// main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					final String separator = System.getProperty("line.separator");
					String shoutcastInfo;
					if (shoutcastMetadata != null && shoutcastMetadata != TrackMetadata2.empty()) {
						if (shoutcastMetadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + shoutcastMetadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						shoutcastInfo = getString(shoutcastMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
						shoutcastInfo += getString(R.string.metadata_current_listeners, shoutcastMetadata.currentListeners, shoutcastMetadata.uniqueListeners) + separator;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, shoutcastMetadata.peakListeners) + separator;
						shoutcastInfo += getString(R.string.metadata_max_listeners, shoutcastMetadata.maxListeners) + separator;
						shoutcastInfo += getString(R.string.metadata_bitrate, shoutcastMetadata.bitrate);
					} else {
						shoutcastInfo = "";
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					final String eventName = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logEvent("Audio", "Show Track Info", eventName);
				}
			});
		}
	}
	
	/**
	 * Tints the shuffle button: primary color for SHUFFLE and the secondary color otherwise.
	 * SHUFFLE keeps whatever drawable is already set, while the other cases reset it to the plain
	 * shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon == null) {
			return;
		}
		int color = secondaryColor;
		switch(shuffleMode) {
		case SHUFFLE:
			color = primaryColor;
			break;
		case SEQUENTIAL:
			shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = secondaryColor;
			break;
		default:
			shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, reshuffling on
	 * SHUFFLE. The service copy is only reshuffled when servicePlaylist.hasSameOrder(playlist) is
	 * false, which leaves it alone when it already matches the freshly shuffled local list, for
	 * example when both fields hold the same object. The mode is then stored under PLAYLIST_MODE
	 * and a toast shows when a message is given; the options-menu path passes null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String justChangedMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (!(playlist != null && servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = "PLAYLIST_MODE";
				String value = shuffleMode.name();
				editor.putString(key, value);
				// commit writes synchronously, so the value is on disk before the method returns
				// and getShuffleMode reads it straight back.
				editor.commit();
			}
		}
		if (justChangedMsg != null && justChangedMsg.length() > 0) {
			showToast(justChangedMsg);
		}
		
	}
	
	/**
	 * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
	 * ALL_TRACKS are tinted with the primary color and OFF with the secondary color. The tint
	 * applied after the switch is the one that stays visible.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon == null) {
			return;
		}
		int color = secondaryColor;
		switch(repeatMode) {
		case ALL_TRACKS:
			repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
			color = primaryColor;
			break;
		case ONE_TRACK:
			repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = primaryColor;
			break;
		case OFF:
			repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = secondaryColor;
			break;
		default:
			repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * The service gets the mode through its setter, while the playlist field is set directly. The
	 * mode is persisted under REPEAT_MODE so getRepeatMode returns it on the next read.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String justChangedMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = "REPEAT_MODE";
				String value = repeatMode.name();
				editor.putString(key, value);
				editor.commit();
			}
		}
		if (justChangedMsg != null && justChangedMsg.length() > 0) {
			showToast(justChangedMsg);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument
	 * (BUTTON_POSITIVE versus anything else). Dismissing by back or an outside tap goes to the
	 * separate cancel listener, so callers must reset state in both places.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog alert = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create();
		alert.show();
	}
	
	/**
	 * Keeps exactly one of play and pause visible. Pause appears only when playing and the service
	 * holds this screen's playlist, so a different playlist playing in the service still shows
	 * play here. The button views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean showPause = playing && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise it checks
	 * the file at the path the cache service builds for that name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	private int pendingPermissionGroup = -1;
	private int pendingPermissionType = -1;
	
	/**
	 * The gate for most controls and broadcasts: true only when a service is bound, a playlist is
	 * loaded, and playlist.isSamePlaylist accepts the service's playlist.
	 */
	private boolean isCurrentPlaylistActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the track is
	 * played and a Play analytics event is logged.
	 */
	@Override
	public final void onTrackClicked(int pos) {
		if (pos < 0) {
			return;
		}
		playTrack(pos);
		getLogEventName();
		getString(R.string.Audio73721_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio73721");
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * main thread; fetch callbacks use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Flipped on every blinker tick so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean titleBlinkVisible = false;
	
	private final BlinkTimer titleBlinker = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView == null) {
						return;
					}
					timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					titleBlinkVisible = !titleBlinkVisible;
				}
			});
	
	/**
	 * Started when playback is paused; showTimeCurrent stops it and makes the label visible again.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * This screen's playlist. It is replaced by the service's instance when the service connection
	 * finds the same playlist, and by the manager's copy on load or expand.
	 */
	private Playlist playlist;
	
	/**
	 * Views are cached lazily; trackTitleView and seekBar are cleared in onStop or playTrack to
	 * force a fresh lookup.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private PlaylistAdapter cacheObserver;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Display rotation recorded in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	
	/**
	 * Requests that track 0 start once the playlist and the service are both ready; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * One Toast is reused so quick repeated toggles replace the message instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Ignores null or empty messages; otherwise sets the text on the shared toast and shows it
	 * again.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void setTimeTotal(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * Used on the Stopped broadcast: the bar goes to 0 and the label to 0:00, while the total
	 * label keeps its value.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * Cancelled and dropped in onStop so a background pass does not outlive the bindings it reads.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Reconciles cache records with the playlist on a background thread and returns a Boolean
	 * saying whether any record changed. The activity field must be assigned before execute,
	 * because doInBackground dereferences it straight away. With the playback service bound, it
	 * also marks the current track as playing, streaming or paused and downgrades stale playing
	 * states. Without the service it only fixes the downloaded flags.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio73721 activity;

		@Override
		protected final Object doInBackground(Object[] ignore) {
			boolean itemChanged = false;
			if (activity.playlist == null || activity.audioCacheService == null) {
				return itemChanged;
			}
			// When caching is disabled this is false, so every fileExists below is false and every
			// "downloaded" record is cleared.
			final boolean cleanUpGhosts = CachePreferences.isCacheEnabled();
			final boolean autoCache = CachePreferences.isAutoDownloadEnabled();
			if (activity.audioService != null) {
				final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// For an inactive playlist the current item is the empty sentinel, so
				// isCurrentItem is only trusted together with isCurrentPlaylist.
				final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize; i++) {
					// Checked per item so the cancel(true) from onStop ends the loop early.
					if (isCancelled()) {
						break;
					}
					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					final String filePath = item.uri;
					final boolean isCurrentItem = item.isSameAs(currentItem);
					if (activity.audioCacheService.isInCache(filePath)) {
						final CacheItem cacheItem;
						cacheItem = activity.audioCacheService.getCacheItem(filePath);
						// A record flagged downloaded whose file is gone, or whose check was
						// skipped, loses the flag.
						if (cacheItem.downloaded) {
							final boolean fileExists = cleanUpGhosts && activity.cachedFileExists(cacheItem.fileName);
							if (!fileExists) {
								activity.audioCacheService.setDownloaded(filePath, false);
								itemChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							final boolean fileExists = cleanUpGhosts && activity.cachedFileExists(cacheItem.fileName);
							if (fileExists) {
								activity.audioCacheService.setDownloaded(filePath, true);
							} else {
								activity.audioCacheService.setState(filePath, CacheItem.CacheState.NONE);
							}
							itemChanged = true;
						}
						final CacheItem.CacheState cacheState = cacheItem.state;
						// With auto-download on, queued items start downloading unless they are
						// live streams or not downloadable. A PLAYING or STREAMING record that is
						// not the service's current item is set to STOPPED.
						if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.downloadFile(item.uri, false);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
							if (!isCurrentPlaylist || isCurrentItem == false) {
								activity.audioCacheService.setState(filePath, CacheItem.CacheState.STOPPED);
								itemChanged = true;
							}
						}
					}
					// The current item's record follows the service: streaming or playing while
					// playing, paused while paused. When the service is stopped the record is left
					// as it is.
					if (isCurrentPlaylist && isCurrentItem) {
						CacheItem.CacheState streamState;
						if (activity.audioService.isPlaying()) {
							streamState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
						} else if (activity.audioService.isPaused()) {
							streamState = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}
						activity.audioCacheService.setState(filePath, streamState);
						itemChanged = true;
					}
				}
			} else {
				final int playlistSize = activity.playlist.size();
				for (int i = 0; i < playlistSize; i++) {
					if (isCancelled()) {
						break;
					}
					final AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					final String filePath = item.uri;
					if (activity.audioCacheService.isInCache(filePath)) {
						final CacheItem cacheItem;
						cacheItem = activity.audioCacheService.getCacheItem(filePath);
						if (cacheItem.downloaded) {
							final boolean fileExists = cleanUpGhosts && activity.cachedFileExists(cacheItem.fileName);
							if (!fileExists) {
								activity.audioCacheService.setDownloaded(filePath, false);
								itemChanged = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							final boolean fileExists = cleanUpGhosts && activity.cachedFileExists(cacheItem.fileName);
							if (fileExists) {
								activity.audioCacheService.setDownloaded(filePath, true);
							} else {
								activity.audioCacheService.setState(filePath, CacheItem.CacheState.NONE);
							}
							itemChanged = true;
						}
					}
				}
			}
			return itemChanged;
		}
		
		/**
		 * Only redraws when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			final Boolean itemChanged = (Boolean) result;
			if (!isCancelled()) {
				if (itemChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	/**
	 * Placeholder colors until applyThemeColors runs at the end of onCreate.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound is set by the connection callbacks. bindRequested marks a bind that is still in
	 * flight, so onStart does not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * On connect it keeps the cache service, selects the "audio_cache.dat" file and passes this
	 * screen's "Audio73721_cache.dat" to mergeAndDeleteFile. On disconnect it only clears the flag
	 * and the observer, and audioCacheService stays set.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio73721_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
	/**
	 * Set from bindService's return value in onStart and again on connect; onStop only unbinds
	 * when it is true.
	 */
	private boolean cacheBound;
	/**
	 * Feature switches: they control which context-menu entries onCreateTrackContextMenu adds and
	 * whether onContextItemSelected honors them. showShareAction separately puts a share button in
	 * the toolbar.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	
	/**
	 * The stored preference wins. getString falls back to OFF, so loadRepeatMode only returns null
	 * when getPrefs gives null, and only then are the playlist's or service's modes consulted. A
	 * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			repeatMode = playlist != null ? playlist.repeatMode :
				(audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode: stored preference (default SEQUENTIAL), then playlist,
	 * then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			shuffleMode = playlist != null ? playlist.shuffleMode : 
				(audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}
	
	private AudioService audioService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Named, private preferences for the shuffle and repeat modes. They are separate from the
	 * getPreferences file that holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			String key = "REPEAT_MODE";
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String name = prefs.getString(key, defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			String key = "PLAYLIST_MODE";
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String name = prefs.getString(key, defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}
	
	private AudioCacheService audioCacheService;
	
	/**
	 * Reads "listIndex" from this activity's own preferences, defaulting to row 0, and scrolls the
	 * list there.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, with NO_POSITION (-1, for example on an empty list)
	 * turned into 0, plus the playlist's playback state name and current index. onPause and the
	 * refresh action call it.
	 */
	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) {
			position = 0;
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Before API 23 the write-settings permission is granted at install, so only newer versions
	 * ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= 23) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}
	
	/**
	 * A missing TelephonyManager counts as capable. PHONE_TYPE_NONE means the device has no voice
	 * radio, so ringtone options are hidden and refused.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Request code 50 comes from requestWriteSettingsPermission. The result code is ignored and
	 * canWriteSettings is checked again instead. If writing is now allowed, the flow goes on to
	 * the storage-permission step with the saved group and index; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionGroup != -1 && pendingPermissionType != -1) {
					requestRingtonePermission(pendingPermissionGroup, pendingPermissionType);
				}
			} else {
				pendingPermissionGroup = -1;
				pendingPermissionType = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * First step of the sound-setting flow. The group and track index are stored as pending, then
	 * the user is asked to open the system write-settings screen for this package, and
	 * onActivityResult picks up from there. Declining or cancelling clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int group, final int type) {
		pendingPermissionGroup = group;
		pendingPermissionType = type;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dradatec.karamna"));
                            startActivityForResult(intent, 50);
							break;
							
						default:
							pendingPermissionGroup = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionGroup = -1;
						pendingPermissionType = -1;
					}
				}
				);
		
	}
	/**
	 * Second step. Storage permission is requested with the group number as the request code, so
	 * onRequestPermissionsResult can tell ringtone, notification and alarm apart. When the
	 * permission is already granted, the sound is set at once: group 1 ringtone, 2 notification, 3
	 * alarm, and any other group does nothing. For example, group 2 with index 5 calls
	 * setAsSound(5, TYPE_NOTIFICATION).
	 */
	private void requestRingtonePermission(final int group, final int type) {
		pendingPermissionGroup = group;
		pendingPermissionType = type;
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog only appears when the platform says the user should see it,
			// typically after an earlier denial; otherwise the system prompt opens directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
					                 ActivityCompat.requestPermissions(Audio73721.this,
					                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                         pendingPermissionGroup);
									break;
								
									default:
										pendingPermissionGroup = -1;
										pendingPermissionType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionGroup = -1;
								pendingPermissionType = -1;
							}
						}
						);
			} else {
                 ActivityCompat.requestPermissions(this,
                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                         group);
			}
		} else {
			switch (group) {
			case 1:
				setAsSound(type, RingtoneManager.TYPE_RINGTONE);
				break;
			
			case 2:
				setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
				break;
		
			case 3:
				setAsSound(type, RingtoneManager.TYPE_ALARM);
				break;
		
			}
			pendingPermissionGroup = -1;
			pendingPermissionType = -1;
		}
	}
	
	/**
	 * Request codes 1 to 3 are the groups chosen in requestRingtonePermission, and the track index
	 * comes from pendingPermissionType. An empty grantResults, as after an interrupted request,
	 * counts as denied. Pending values are cleared for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
			}
			break;
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		
		}
		pendingPermissionGroup = -1;
		pendingPermissionType = -1;
	}
	
	/**
	 * Each menu entry's item id is the track position set in onCreateTrackContextMenu, and the
	 * group id picks the action. Id -1 and unknown groups go to the superclass, and handled groups
	 * return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch(item.getGroupId()) {
		case 14:
		case 15:
			// play the selected track
			playTrack(index);
			getLogEventName();
			getString(R.string.Audio73721_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio73721");
			break;
			
		// Starts a download without playback. Without a bound cache service the request goes by
		// intent to a freshly started AudioCacheService. Live streams and non-downloadable items
		// are skipped.
		case 12:
			// download without playing
			if (playlist != null) {
				final AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
					if (audioCacheService == null) {
						final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradatec.karamna.extra.FROM_URI", playlistItem.uri);
						intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.downloadFile(playlistItem.uri, false);
					}
				}
			}
			break;
			
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13:
			// cancel a running download
			if (playlist != null && audioCacheService != null) {
				final AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					audioCacheService.cancelDownload(playlistItem.uri);
				}
			}
			break;

		// Downloads and then plays. A PLAY intent for AudioService is wrapped in a PendingIntent
		// so the cache service can start playback when the download ends. It carries the track
		// index, playlist id, manager prefix, title, and a second PendingIntent that reloads the
		// saved playlist file.
		case 11:
			// download, then play when finished
			if (playlist != null) {
				final AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from RequestCodes.next().
					// PendingIntents that differ only in extras would otherwise be merged into one
					// and share stale extras.
					final int notificationId = RequestCodes.next();
					final Playlist currentPlaylist = playlist;
					final String title = playlistItem.title;
					final Intent player = new Intent("com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class);
					player.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
					player.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						player.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					player.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio73721_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						player.putExtra("com.dradatec.karamna.extra.TITLE", title);
					}
					final Intent loadIntent = Audio73721_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
					player.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					final PendingIntent autoPlayIntent = PendingIntent.getService(this, notificationId, player, 0);
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(playlistItem.uri, false, true, autoPlayIntent);
						} else {
							final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", playlistItem.uri);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getLogEventName();
						getString(R.string.Audio73721_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio73721");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Pausing, stopping and resetting only act on the service's current track of this
		// playlist, so a context action on another row cannot interrupt unrelated playback.
		case 16:
			// pause the current track
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		// Resets the resume point. For the current track the service seeks to 0 and the cached
		// progress is zeroed; for any other track only the cached progress is zeroed, which needs
		// the cache service. The list redraws when anything changed.
		case 18:
			// reset the play position
			if (audioService != null && playlist != null) {
				boolean redraw = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
					redraw = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						redraw = true;
					}
				}
				if (redraw) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		// Deletes the cached copy, through the bound service or by starting AudioCacheService with
		// a DELETE intent.
		case 19:
			// delete the cached file
			if (playlist != null) {
				final AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					if (audioCacheService == null) {
						final Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradatec.karamna.extra.FROM_URI", playlistItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCachedFile(playlistItem.uri);
					}
				}
			}
			break;
			
		case 17:
			// stop the current track
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		// Only records the item and shows the progress dialog; onPrepareDialog for that dialog
		// starts the actual fetch.
		case GROUP_CONTEXT_MENU:
			if (playlist != null) {
				final AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					pendingItem = playlistItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
			
		// Sound groups go through write-settings first when that is not allowed yet, then through
		// storage permission; both steps carry the group and index along.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, index);
				} else {
					requestWriteSettingsPermission(1, index);
				}
			}
			break;
			
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, index);
				} else {
					requestWriteSettingsPermission(2, index);
				}
			}
			break;
			
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, index);
				} else {
					requestWriteSettingsPermission(3, index);
				}
			}
			break;
			
		// Shares a plain-text description of the chosen track. When describeItem gives nothing,
		// the fallback title from ResourceHelper is used; a missing playlist or item shows an
		// error toast instead.
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					final AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						String description = describeItem(playlistItem);
						if (description.length() == 0) {
							description = getString(R.string.listening_to, ResourceHelper.getTitle(this, pendingTrackIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * A background of -1 keeps the current controls background; the text color goes to
	 * applyThemeColors, where -1 means "derive from the toolbar theme".
	 */
	@Override
	protected final void applyThemeColor(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			mLayoutColor = backgroundColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(mLayoutColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	@Override
	protected final boolean isDrawerEnabled() {
		return false;
	}
	
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected final String getAnalyticsCategory() {
		return "Audio";
	}
	
	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio73721_activity_title);
	}
	
	/**
	 * Computes the primary and secondary tints and applies them to the controls. With -1 the
	 * primary color comes from the toolbar theme's primary text color, and if the theme attribute
	 * is missing the previous primaryColor stays. The secondary color is derived from the theme
	 * with primary as input, or equals primary without a theme. updateModeIndicators later
	 * re-tints shuffle and repeat according to their modes.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int attrId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attrId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int attrId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attrId), primaryColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		final ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Checks in order: writable external storage, a loaded playlist, a valid index, not a live
	 * stream, and a voice-capable device for the ringtone type. The first failure shows a toast
	 * and stops. Otherwise the item, the playlist folder and the sound type go to
	 * SetRingtoneService, and its outcome comes back through SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		// Only the ringtone type needs a phone radio; for example, on a Wi-Fi-only device the
		// notification type still passes because ringtoneType differs from TYPE_RINGTONE.
		if (!(isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
	
	/**
	 * Success is silent; only the ERROR action shows the message the service sent.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
					Toast.makeText(Audio73721.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * mStatusText is updated even when the view is missing, so saved state and later placeholder
	 * checks see the latest text.
	 */
	private void setTrackTitle(String title) {
		mStatusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Moves the playlist's current index first, then takes the item from the adapter and stops
	 * quietly if there is none or no service is bound. The service gets this playlist, a start
	 * position of 0 and autoplay off before the PLAY intent is sent. Clearing trackTitleView
	 * forces a fresh lookup. If the connection is not up yet, binding is requested and
	 * onServiceConnected refreshes the controls; otherwise they refresh now.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
		startService(intent);
		trackTitleView = null;
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerState();
		}
	}
	
	/**
	 * On connect it stores the service, refreshes the controls and resumes the blink if paused on
	 * this playlist. It then reconciles playlists: a service without tracks receives this screen's
	 * playlist, while a service already holding the same playlist keeps it and this screen adopts
	 * its instance, so index and state are shared and the adapter shows it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection () {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerState();
			if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The launch request is honored only when the service is stopped, or paused on
				// another playlist, so playing audio is never interrupted. For example, paused
				// elsewhere with autoPlayTrack 3 calls playTrack(3). The request is consumed
				// either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					// Here track 0 starts without checking the service state; refreshList makes
					// that check before honoring the same flag.
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateModeIndicators();
		}

		// Only the flag is cleared; audioService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Callers pass only the three RingtoneManager types; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	
	/**
	 * Replaced in onStart by the default play mode from PodcastPreferences.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private static String getLogEventName() {
		// Lowercases the category and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_" + "event";
	}
	
	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A shell playlist
	 * is built with the same id used in onCreate, the current modes and this class as owner, and
	 * handed over through the static setter. The EXPAND intent names the files, titles,
	 * descriptions and types arrays and asks for a save afterwards. The busy indicator stays until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {
		final Intent intent;
		intent = new Intent("com.dradatec.karamna.Audio73721.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio73721_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio73721/playlist_27";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio73721_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio73721_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio73721_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio73721_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio73721_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}
	
	/**
	 * Creates the adapter the first time, passing this activity as both its click and context-menu
	 * listener, and afterwards only swaps its playlist. The scroll position is restored after the
	 * data is in place.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio73721));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// Either the playlist or the service may arrive first, so this path and onServiceConnected
		// both consume the auto-play request; whichever runs second finds both present. Playback
		// only starts when the service is stopped or paused on a different playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist()); 
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreTheSame)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playlistsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist()); 
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreTheSame)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	
	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void transferToService(Playlist newPlaylist) {
		// Without a service playlist the new one is handed over directly. When the service's
		// playlist isEqualTo the screen's, the index mapping is skipped. When it is a different
		// playlist altogether, the method returns and the service keeps its own. Either way the
		// new playlist takes the service's playback state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearCache();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentItemIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if, in newPlaylist, it points at the
					// item the service is actually playing. Otherwise the item is looked up in
					// newPlaylist, first as an item and then by URI.
					if (currentItemIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
						// For example, if the service's index 4 now holds a different track after
						// a reorder and the playing item is found at 7, index 7 becomes current.
						// If neither lookup finds it, -1 fails isValidIndex and the current index
						// stays as it was.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentItemIndex = newPlaylist.indexOf(currentItem);
							if (currentItemIndex == -1) {
								currentItemIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentItemIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentItemIndex)) {
						newPlaylist.setCurrentIndex(currentItemIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	@Override
	protected final boolean isAdAllowed() {
		// Ads follow the shared static policy; no per-instance state is involved.
		final boolean legacyAdManagerEnabled = sLegacyHelper.isAllowed(this, "none");
		return legacyAdManagerEnabled;
	}
	
	@Override
	protected final void initContentView() {
		// audio_main holds the music_controls stub, the recycler and the ad container that
		// onCreate and loadContentAd look up.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Dispatches on the view id. Play hands this playlist to the service and starts at the
	 * playlist's current index, or 0 without a playlist; unlike playTrack it neither binds nor
	 * changes autoplay. Prev and next go through the service when this playlist is active, so the
	 * service moves the track and broadcasts the change. Otherwise they only move the local index
	 * and redraw the list, and nothing plays.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", startIndex);
				intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				startService(intent);
				getLogEventName();
				getString(R.string.Audio73721_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio73721");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistActive()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistActive()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode in a
			// toast.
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
			}
		}
	}
	
	/**
	 * Each entry uses the track position as its item id so onContextItemSelected can recover the
	 * track. Invalid positions add nothing. The ringtone entry also needs a voice-capable device,
	 * so it never appears where setAsSound would refuse it.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		final AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_CONTEXT_MENU, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed && isPhoneCapable()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, and the
	 * recycler exists before any path reaches refreshList. Saved state is restored before the
	 * playlist decision because it changes the load age. The launch extra is read only on a fresh
	 * start, so recreation after a rotation does not start the auto-play track again.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio73721_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from the music_controls layout instead of
			// taking one from the stub.
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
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
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}
		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView itself, so it can skip relaying itself out on
		// adapter updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean needGetTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			Bundle b = savedInstanceState;
			// A visible info dialog or an unfinished fetch both need the playlist early, which the
			// zero load age below asks for.
			needGetTrackInfo = showingTrackInfo || (pendingItem != null);
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
			mStatusText = b.getString("StatusText");
			if (mStatusText != null) {
				setTrackTitle(mStatusText);
			}
			refreshProgressPending = b.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		} else {
			needGetTrackInfo = false;
		}
		
		final Intent intent = getIntent();
		if (savedInstanceState == null && intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// When the manager is already busy, for example after recreation mid-load, no second
		// request is sent; its broadcast is still received because onStart registers the receiver.
		if (!Audio73721_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio73721_track_types, R.array.Audio73721_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A maximum age of 0 is used while a track info dialog must be restored, and 24 ×
				// 3,600,000 = 86,400,000 ms (one day) otherwise.
				final long pageLoadInterval = showingTrackInfo || needGetTrackInfo ? 0 : (long) (24 * 3600000);
				loadPlaylist(pageLoadInterval);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays, with
				// the persisted modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio73721/playlist_27";
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio73721_track_files, R.array.Audio73721_track_titles, R.array.Audio73721_track_descriptions, R.array.Audio73721_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = this.getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment sets both the expandable flag and the refresh-item flag
				// from one check, but only on a fresh start; after recreation both were restored
				// from the bundle.
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio73721_track_types, R.array.Audio73721_track_files);
			}
			if (Audio73721_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}
	
	/**
	 * The info dialog's view is inflated once and kept in trackInfoView so onPrepareDialog can
	 * fill it; OK and cancel both clear showingTrackInfo. The progress dialog's cancel stops the
	 * fetch and removes itself, so the next request builds a fresh dialog, but only while a fetch
	 * task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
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
				})
				.create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingInfoTask != null) {
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingItem = null;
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
	 * Share is promoted to an always-visible action with an icon when enabled and removed
	 * otherwise. The refresh item is kept only for expandable playlists and becomes the target of
	 * the refresh progress; a deferred progress request is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * A running info fetch is cancelled with interruption, and the service reference is dropped
	 * before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (pendingInfoTask != null) {
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position before expanding so refreshList can return to the same
	 * row. The shuffle items leave returnValue false, so the superclass also sees them. Repeat
	 * items need a loaded playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		final int id = item.getItemId();
		if (id == R.id.refresh) {
			saveScrollPosition();
			expandPlaylist();
			getLogEventName();
			getString(R.string.Audio73721_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio73721");
			Analytics.logEvent("Audio", "Refresh", null);
			returnValue = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			returnValue = true;
		} else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
			setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_single || id == R.id.repeat_mode_all || id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : (id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF), null);
				returnValue = true;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			returnValue = true;
		} else if (id == R.id.share) {
			String description = "";
			if (audioService != null && audioService.hasTrack()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, title);
				}
				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrlVisible()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeItem(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(R.string.listening_to, ResourceHelper.getTitle(this, pendingTrackIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			returnValue = true;
		}
		return returnValue || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the list position for rotation and for refreshes that rebuild the adapter.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainedInstance = false;
	}
	
	/**
	 * Runs each time a managed dialog is shown, including when the framework re-shows it after
	 * recreation. For the info dialog, each section's heading, separator and text are shown only
	 * when the matching field is non-empty. For the progress dialog it starts the fetch, so with
	 * pendingItem restored from the bundle an interrupted fetch begins again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) { 
				final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
				final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistSeparator != null) {
						artistSeparator.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumSeparator = trackInfoView.findViewById(R.id.album_line);
				final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumSeparator != null) {
						albumSeparator.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearSeparator = trackInfoView.findViewById(R.id.year_line);
				final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearSeparator != null) {
						yearSeparator.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastSeparator != null) {
						shoutcastSeparator.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
				final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						// Posted so the scroll happens after layout, once the description's height
						// is known.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionSeparator != null) {
						descriptionSeparator.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) { 
				if (item.type.isLiveStream()) {
					// Live streams fetch stream metadata unless this URI already failed
					// (lastBadHtml), in which case the dialog opens at once without metadata. A
					// null result records the URI so the next request skips the network.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						final HtmlFetchTask task = new HtmlFetchTask(new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 metadata) {
								if (metadata == null) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						});
						pendingInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata2.empty());
					return;
				}
				pendingItem = item;
				// File tags arrive here, possibly off the main thread, so the pending state is
				// cleared first and the dialog work is posted. A missing title falls back to the
				// playlist item's title, and the stream section is blanked.
				final TrackInfoTask.Listener loader = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
						pendingInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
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
					final AssetInfoTask task = new AssetInfoTask(loader);
					pendingInfoTask = task;
					try {
						final String sourceUri = item.uri;
						final String prefix = (playlist != null) ? playlist.folder : null;
						// The playlist folder prefixes asset paths: folder "audio" with URI
						// "a.mp3" opens "audio/a.mp3", while a null or empty folder uses the URI
						// alone.
						final String assetPath = prefix != null && !"".equals(prefix) ? prefix + "/" + sourceUri : sourceUri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, TrackMetadata2.empty());
								}
							});
						}
						return;
					}
				}
				// Anything that is neither a live stream nor an asset is read remotely from its
				// URI.
				final RemoteInfoTask task = new RemoteInfoTask(loader);
				pendingInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// No item to describe: the progress dialog is removed, an error toast is shown, and
			// the failure is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio73721.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
			Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	/**
	 * True for any non-null URI other than the one that last failed, and false for null.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * mark again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Checks the submenu entry that matches each current mode, so the radio group opens on the
	 * right choice; unknown repeat modes check "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			final SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			final SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				final MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Coming back to an expandable playlist reads the manager's last status. EXPANDED triggers a
	 * new expansion from the resources, SAVED reloads the file when it is at most a day old, and
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Audio73721_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600000);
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

	/**
	 * The dialog's scroll offset is read from the live view only while it is showing; otherwise no
	 * offset is saved and the restore defaults to 0. The trackInfo fields are always saved so a
	 * restored dialog has content.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", mStatusText);
	}

	/**
	 * The cache bind result is stored directly, so a failed bind leaves cacheBound false.
	 * bindRequested guards the player bind so repeated starts during a pending connection do not
	 * bind twice. Receivers are registered only if not already present, and onStop unregisters and
	 * clears them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getDefaultPlayMode(this);

		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// The service is usually not connected yet, so this first shows the idle state;
		// onServiceConnected refreshes again once it is.
		refreshPlayerState();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The service connection starts the blink again after the next bind if playback is paused.
		showTimeCurrent();
		
		// An expandable playlist is saved on the way out, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio73721_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinds even when the bind is still pending, then resets both flags so the next onStart
		// binds fresh.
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
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Views may be rebuilt before the next start, so cached references are dropped and looked
		// up again.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAction();
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist, so another
	 * screen's playback never touches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (!isCurrentPlaylistActive()) {
				return;
			}
			
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				final String stateStr = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw, so the service must
				// always send a PlaybackState name.
				final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
				switch(newState) {
					// Preparing shows the pause button early and zeroes the position; Playing does
					// a full refresh, which also restarts position polling.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeCurrent();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Playing:
						refreshPlayerState();
						updatePlayPauseButtons(true);
						showTimeCurrent();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					// On stop a real title is blanked, while the no_track placeholder is left in
					// place.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						showTimeCurrent();
						if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The value goes straight to the seek bar and the formatter, so it must use
					// the same unit as the duration set as the bar's maximum.
					int progressSeconds = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progressSeconds);
					setTimeCurrent(TimeFormatter.format(progressSeconds));
				}
			} else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. While stopped, a non-placeholder title is
				// blanked instead, matching the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);                 
				}
			}
		}
	}

	/**
	 * Handles the manager's results. Loaded and expanded playlists replace the screen's playlist;
	 * a missing saved file falls back to expansion; only an ERROR_EXPANDING error stops the busy
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated against the old playlist before it is replaced: true when the service
				// has no playlist or holds this one, so the new copy should be handed to it.
				final boolean currentPlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist is fetched from the manager's static holder, not from the
				// intent. The persisted modes are reapplied because the file's values may differ.
				final Playlist item = Audio73721_PlaylistManager.getCurrentPlaylist();
				if (item != null) {
					playlist = item;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					transferToService(playlist);
					refreshList();
					updateModeIndicators();
					// The playlist is written back after loading, and the controls refresh; a
					// paused service resumes the blink.
					savePlaylist();
					if (currentPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerState();
					if (audioService != null && isCurrentPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as a load, but without saving again, since the expand request
				// already asked the manager to save, and with the busy indicator stopped
				// afterwards.
				final boolean currentPlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist item = Audio73721_PlaylistManager.getCurrentPlaylist();
				if (item != null) {
					playlist = item;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					transferToService(playlist);
					refreshList();
					updateModeIndicators();
					if (currentPlaylistActive) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAction();
			} else if ("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist has been saved to disk.
				// Nothing to do here.
			} else if ("com.dradatec.karamna.Audio73721.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is a PlaylistStatus name; an unknown name makes valueOf throw. Only
				// ERROR_EXPANDING has a visible effect.
				final String statusText = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}

}
