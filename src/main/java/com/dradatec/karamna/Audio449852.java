/*
 * Plays a playlist of audio tracks in a RecyclerView through a bound AudioService, and lets the
 * user set a track as ringtone, notification or alarm sound, share it, view its track info and
 * manage cached downloads. The playlist is either built at once from resource arrays or, when it
 * is expandable, loaded and expanded by Audio449852_PlaylistManager, which reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services
 * and registers three receivers, and onStop unbinds and unregisters them. Playback changes reach
 * the screen as AudioServiceReceiver broadcasts, which drive the seek bar, title, time and
 * play/pause buttons. Shuffle and repeat modes are kept in shared preferences and take precedence
 * over the values held by the playlist or the service.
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
import android.content.res.AssetManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as item-click and context-menu listener
 * for PlaylistAdapter; refreshRecycler passes this activity to the adapter constructor three times
 * for those roles.
 */
public class Audio449852 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {

	/**
	 * Managed dialog id; onCreateDialog builds the info view once, and onPrepareDialog fills it
	 * from the trackInfo fields each time showDialog is called.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	
	/**
	 * Managed dialog id for the spinner shown while track info loads; preparing it is what starts
	 * the info task, so each showDialog(DIALOG_WAIT) launches a fetch for pendingTrackItem.
	 */
	private static final int DIALOG_WAIT = 3;
	
	private static boolean sInitialized = true;

	/**
	 * Shared by all instances of the activity; isAdAllowed asks it with the label "none".
	 */
	private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();

	/**
	 * Last colour other than -1 passed to applyThemeColor, painted as the background of the
	 * music_controls layout.
	 */
	private int controlsColor;

	/**
	 * True when the playlist comes from Audio449852_PlaylistManager (load or expand) rather than
	 * being built directly from the resource arrays; it is saved across recreation and decides
	 * whether onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	
	/**
	 * True while we are waiting for an AudioService object
	 * so that the playlist can start playing.
	 */
	private boolean autoPlayPending;
	
	/** True if we are retaining our instance. */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	/**
	 * Besides laying out rows, used by saveListState and restoreListPosition to store and restore
	 * the first visible row under the "listIndex" preference.
	 */
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Reference to the "refresh" menu item.
	 * 
	 * onCreateOptionsMenu sets this to null if the menu item is not present.
	 */
	private MenuItem refreshItem;
	
	/** True if the refresh progress should start once the menu item is ready. */
	private boolean progressWhenReady;
	
	/** Set to true if we may need to refresh the playlist. */
	private boolean needRefresh;
	
	/**
	 * Taken from the binder's serviceReference in onServiceConnected, so it can still be null
	 * after a connection if that reference is empty; onDestroy clears it.
	 */
	private AudioService audioService;
	
	private AudioCacheService cacheService;
	
	/**
	 * onStart stores bindService's return value here, so it becomes true as soon as binding is
	 * requested, before the connection arrives; onStop unbinds only when it is set.
	 */
	private boolean cacheBound;

	private CacheItem pendingCacheItem;

	/**
	 * The activity's own playlist; onServiceConnected may swap in the service's instance when both
	 * describe the same list, and PlaylistManagerReceiver replaces it with a loaded or expanded
	 * one.
	 */
	private Playlist playlist;
	
	/** True if we're displaying track info in a dialog */
	boolean showingTrackInfo;
	
	/** Track title */
	String trackInfoTitle;
	
	/** Track album */
	String trackInfoAlbum;
	
	/** Track artist */
	String trackInfoArtist;
	
	/** Track year */
	String trackInfoYear;
	
	/** SHOUTcast data */
	String trackInfoShoutcast;
	
	/** Track description */
	String trackInfoDescription;
	
	/** Scroll Y position of the track info view. */
	int trackInfoScrollY;
	
	/** The item we are getting info for; null if not waiting for track info. */
	AudioItem pendingTrackItem;
	
	/** The task we are using to get track info. */
	TrackInfoTask trackInfoTask;
	
	/** The last URL whose 7.html could not be used. */
	volatile String lastBadHtml;
	
	/** View for showing track info in DIALOG_TRACK_INFO. */
	private View trackInfoView;

	int selectedIndex = -1;

    /** Request code and track index pending a permission request. */
    private int pendingRequestCode = -1;
    /**
     * Both fields are -1 when nothing is pending and are reset together; the code is the
     * context-menu group 1, 2 or 3, which also serves as the permission request code so
     * onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private int pendingTrackIndex = -1;
    
    /**
     * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * Reused by showToast so a new message replaces the text of the toast already on screen
     * instead of queueing another one.
     */
    private Toast toast = null;
    
    /**
     * Holds this default until applyThemeColors runs; it tints play, pause, prev and next, the
     * title and both time texts, and active mode indicators.
     */
    private int primaryColor = 0xdfffffff;
    
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors first
     * sets it equal to primaryColor and then asks the toolbar theme for a secondary colour.
     */
    private int secondaryColor = 0xdfffffff;

	/** True if the service is bound. */
	private boolean serviceBound = false;

	/** True if we started binding. */
	private boolean bindingStarted = false;

	/**
	 * These flags gate both adding the matching context-menu entries and acting on them in
	 * onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	
	private boolean notificationMenuEnabled = true;
	
	private boolean alarmMenuEnabled = true;

	/** True if the Share item appears in the context menu. */
	private boolean shareMenuEnabled = false;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareInActionBar = false;

	/**
	 * Flipped on each titleBlinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/** Shared Handler. */
	private final Handler handler = new Handler();

	/** Status text */
	private String statusText;
	
	/** Display rotation when activity was created. */
	private int displayRotation = -1;
	
	/** Index of track to auto-play. */
	private int autoPlayIndex = -1;
	
	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private CacheSyncTask cacheTask;
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference rather than the service itself, so get() may yield
			// null; every later step here checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;
			
			// We might have been called before the user interface was ready.  Update it now.
			refreshPlaybackUi();
			
			// Resume the blinking time display when the service is paused on this activity's
			// playlist, since the pause broadcast may have arrived while unbound.
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startTitleBlink();
				}
			}

			// Reconciles the two playlists: a service with no or an empty playlist receives ours;
			// a service holding the same list keeps its instance, which the activity and adapter
			// then adopt so the highlighted row and state match the service; a service playing a
			// different list is left untouched.
			if (Audio449852.this.playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				// AutoPlayTrack plays only on a stopped service or one paused on another list.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !Audio449852.this.playlist.isSamePlaylist(playlist));
				
				if (playlist == null || playlist.size() == 0) {
					// If the service doesn't have a playlist, copy our
					// playlist to the AudioService.
					audioService.setPlaylist(Audio449852.this.playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// The service has the playlist, so use it.
					if (Audio449852.this.playlist.isSamePlaylist(playlist)) {
						Audio449852.this.playlist = playlist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}

				// Auto-play is consumed once whether or not it runs. It runs only if the service
				// is stopped, or paused on another list; for example AutoPlayTrack 3 with the
				// service paused on this same list is dropped so the paused position is not lost.
				if (autoPlayIndex >= 0) {
					if (autoPlayAllowed) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Called last because the effective modes fall back to the service's values when no
			// preference object is available.
			updateModeIndicators();
	    }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
	    }
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Each connection makes the cache service use "audio_cache.dat" as its current file
			// and hands it "Audio449852_cache.dat" through mergeAndDeleteFile.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Audio449852_cache.dat");
	    }

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheItem = null;
	    }
	};
	
	/**
	 * Timer that blinks the current time.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The view is looked up lazily by setCurrentTime, so until the first time update there
			// is nothing to blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so the loop
			// ends on pause or stop and refreshPlaybackUi restarts it; a position of -1 is shown
			// as "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getCurrentPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setCurrentTime(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * False for a null URL; true when the URL differs from the last stream whose fetched metadata
	 * came back null or empty, which lets DIALOG_WAIT skip refetching a stream already known to
	 * fail.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return html != null && ! html.equals(lastBadHtml);
	}

	/**
	 * setItemAsSound refuses to proceed and shows a toast when external storage is not mounted.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Moves the playlist cursor first, then resolves the item through the adapter; an unknown
	 * index or missing adapter returns without playing. Starting the service before binding keeps
	 * it running after the activity unbinds. With no connected service only the cursor moves.
	 */
	private void playTrack(int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedAudioItem = adapter != null ? adapter.getItem(index) : null;
		if (selectedAudioItem == null) {
			return;
		}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playerIntent = new Intent(
					audioService.getPlayAction(), 
					null, 
					this, 
					audioService.getClass());
			playerIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
			startService(playerIntent);
			
			// Clearing the cached title view makes refreshPlaybackUi's title check pass, so the
			// new track's now-playing text replaces an older status such as an error message.
			titleView = null;
			// bindingStarted records the pending bind so onStart does not bind a second time
			// before onServiceConnected sets serviceBound.
			if (! serviceBound) {
				bindingStarted = true;
				bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		    } else {
		    	refreshPlaybackUi();
		    }
		}
	}
	
	/**
	 * Checks run in order: storage mounted, playlist present, index valid with an item, not a live
	 * stream, and telephony for ringtones; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int index, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds pass on any device, and hasTelephony treats a missing
						// TelephonyManager as having telephony.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent setRingtoneIntent = new Intent(
									this,
									SetRingtoneService.class);

							setRingtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							setRingtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", 
									playlist.folder);
							setRingtoneIntent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its localized name for toasts; any other type throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String getSoundTypeName(int type) {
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

	/**
	 * First stage when the app may not write system settings: remembers the request, asks for
	 * confirmation, and on OK opens the system write-settings screen for this package with request
	 * code 50, which onActivityResult picks up to continue with the storage stage.
	 */
	private void requestWriteSettingsAndSet(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// showConfirmDialog uses this listener for both buttons, so anything other
						// than the positive button abandons the request.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeSettingsIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.dradatec.karamna"));
							startActivityForResult(writeSettingsIntent, 50);
							break;
							
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Second stage: with WRITE_EXTERNAL_STORAGE already granted it sets the sound at once and
	 * clears the pending values; otherwise it requests the permission, after a rationale dialog if
	 * the system asks for one, and onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermissionAndSet(int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
	        // Should we show an explanation?
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field at click time; it still holds the type stored above
							// because only a cancel or negative press clears it.
							ActivityCompat.requestPermissions(Audio449852.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
							
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
	            };

	            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
	            };
	            
	            showConfirmDialog(getString(R.string.file_save_permission_request),
	            		listener, cancelListener);
	        } else { 
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	                    type);
	        }
		} else {
			// Request types 1, 2 and 3 map to ringtone, notification and alarm; any other value
			// sets nothing but still clears the pending request.
			switch (type) {
			case 1:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same listener receives both OK and Cancel presses, while dismissing the dialog by back
	 * or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {

		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The request codes are the sound types from requestStoragePermissionAndSet; an empty
	 * grantResults array means the request was interrupted and nothing is set. The pending values
	 * are cleared for every code, including those passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        
	        case 2:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        
	        case 3:
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;

	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	    }
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll row. If the service is already connected it also runs any pending auto-play
	 * with the same rule as onServiceConnected; otherwise onServiceConnected handles it when the
	 * connection arrives.
	 */
	private void refreshRecycler() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio449852));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsCurrent)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else {
				// Neither an auto-play index nor a pending auto-play: nothing to start, so return
				// before touching autoPlayPending.
				if (! autoPlayPending) {
					return;
				}
				boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! playlistIsCurrent)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * From Android M the user must grant write-settings access separately; on older versions
	 * holding the manifest permission is enough, so true is returned.
	 */
	private boolean canWriteSystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A colour of -1 leaves the controls background as it was; the toolbar colour goes on to
	 * applyThemeColors, where -1 means take it from the theme.
	 */
	@Override
	protected final void applyThemeColor(int color, int toolbarColor) {
		if (color != -1) {
			controlsColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		
		applyThemeColors(toolbarColor);
	}

	/**
	 * Each entry uses the group id as the action code and the row position as the item id, which
	 * onContextItemSelected decodes; the track-info entry is only offered when the row has an
	 * item, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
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
	protected final boolean isDrawerEnabled() {
		return false;
	}

	/**
	 * Negative positions, such as -1 from a row no longer in the adapter, are ignored.
	 */
	@Override
	public final void onTrackClicked(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventPrefix();
		getString(R.string.Audio449852_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio449852");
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
		return getString(R.string.Audio449852_activity_title);
	}

	@Override
	protected final boolean isAdAllowed() {
		return adHelper.isAllowed(this, "none");
	}

	@Override
	protected final void initContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet; the grant
	 * is judged by checking canWriteSystemSettings again rather than by resultCode, and only a
	 * complete pending request moves on to the storage stage.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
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

	/**
	 * Dispatches on the button id. Play hands our playlist to the service and plays its current
	 * index, or 0 with no playlist. Prev and next go to the service only when it holds our
	 * playlist; otherwise they just move our cursor and redraw the list. Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playerIntent = new Intent(
							audioService.getPlayAction(), 
							null, 
							this, 
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playerIntent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
					playerIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
					startService(playerIntent);

					getEventPrefix();
					getString(R.string.Audio449852_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio449852");
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent playerIntent = new Intent(
							audioService.getPauseAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(playerIntent);
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent playerIntent = new Intent(
							audioService.getStopAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(playerIntent);
				}
				
			} else if (viewId == R.id.prev) {
				// isPlaylistPlaying is true only with a non-null audioService, so the service
				// calls in this branch are guarded.
				if (isPlaylistPlaying()) {
					Intent playerIntent = new Intent(
							audioService.getPreviousAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(playerIntent);
					
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				
			} else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent playerIntent = new Intent(
							audioService.getNextAction(), 
							null, 
							this, 
							audioService.getClass());
					startService(playerIntent);
					
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.indicator_shuffle) {
				if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateTrackContextMenu and the group id selects the
	 * action; an id of -1 or an unknown group falls through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		int groupId = item.getGroupId();

		if (itemId != -1) {
			switch (groupId) {
			// Only stores the item and shows the wait dialog; onPrepareDialog for DIALOG_WAIT
			// starts the actual fetch.
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(DIALOG_WAIT);
					}
				}
				handled = true;
				break;
				
			// When settings are already writable the flow skips straight to the storage-permission
			// stage; otherwise the write-settings stage runs first and continues from
			// onActivityResult.
			case 1: // ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermissionAndSet(1, itemId);
					} else {
						requestWriteSettingsAndSet(1, itemId);
					}
				}
				handled = true;
				break;
				
			case 2: // notification sound
				if (notificationMenuEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermissionAndSet(2, itemId);
					} else {
						requestWriteSettingsAndSet(2, itemId);
					}
				}
				handled = true;
				break;
				
			case 3: // alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSystemSettings()) {
						requestStoragePermissionAndSet(3, itemId);
					} else {
						requestWriteSettingsAndSet(3, itemId);
					}
				}
				handled = true;
				break;
				
			// Falls back to "listening to" with the resource title when describeNowPlaying returns
			// an empty string.
			case 4: { // share
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							String textToShare = describeNowPlaying(audioItem);
							if (textToShare.length() == 0) {
								textToShare = getString(R.string.listening_to, 
												ResourceHelper.getTitle(this, selectedIndex));
							}
			
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			}
				
			case 14: // play
			case 15:
				playTrack(itemId);
				handled = true;
				
				getEventPrefix();
				getString(R.string.Audio449852_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio449852");
				break;
				
			// Pause and stop act only when this row is the current track of the playlist the
			// service holds, so choosing them on another row does nothing.
			case 16: // pause
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getPauseAction(), 
								null, 
								this, 
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
				
			case 17: // stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(
								audioService.getStopAction(), 
								null, 
								this, 
								audioService.getClass());
						startService(intent);
					}
				}
				handled = true;
				break;
				
			// On the track the service is playing this seeks to 0 and clears the cached progress;
			// on any other row only the cached progress is cleared, which needs a bound cache
			// service. The list is redrawn only when something was reset.
			case 18: // restart
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						restarted = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							restarted = true;
						}
					}
					
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
				
			// Only remote, non-live items can be downloaded; without a bound cache service the
			// request is sent as a DOWNLOAD intent that starts the service instead of a direct
			// call.
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote()
							&& ! audioItem.type.isLiveStream()) {
						
						if (cacheService == null) {
							Intent intent = new Intent(
									"com.dradatec.karamna.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.dradatec.karamna.extra.FROM_URI",
									audioItem.uri);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
							startService(intent);
							
						} else {
							cacheService.downloadFile(audioItem.uri, false);
						}
					}
				}
				handled = true;
				break;
				
			// Cancelling needs a bound cache service; when it is not bound the request is dropped.
			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
				
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						
						if (cacheService == null) {
							Intent intent = new Intent(
									"com.dradatec.karamna.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

							intent.putExtra("com.dradatec.karamna.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
							
						} else {
							cacheService.deleteFile(audioItem.uri);
						}
					}
				}
				handled = true;
				break;
				
			// Builds a PLAY intent for AudioService carrying the track, playlist id, manager
			// prefix and title, plus a PendingIntent that loads the saved playlist file, then
			// gives it to the cache service to fire when the download completes.
			case 11: { // download, then play when done
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId); 
					if (audioItem != null && audioItem.isRemote()
							&& ! audioItem.type.isLiveStream()) {
						
						// Fresh request codes keep each PendingIntent separate; the system reuses
						// a PendingIntent whose intent matches and whose request code is the same,
						// and extras are not part of that match.
						int requestCode = RequestCodes.next();
						final String title = audioItem.title;
							
						Intent intent = new Intent(
								"com.dradatec.karamna.audio.action.PLAY", 
								null, 
								this, 
								AudioService.class);
						intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID",
									playlist.id);
						}
						intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
								Audio449852_PlaylistManager.getActionPrefix());

						if (title != null && ! title.isEmpty()) {
							intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
						}

						Intent loadIntent = Audio449852_PlaylistManager.createLoadIntent(
								this, "Audio449852_playlist.json");
						PendingIntent loadPlaylist = 
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
						
						PendingIntent nextIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (nextIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, nextIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.dradatec.karamna.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT",
										nextIntent);
								startService(downloadIntent);
							}

							getEventPrefix();
							getString(R.string.Audio449852_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio449852");

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
						}
					}
				}
				handled = true;
				break;
			}
			}
		}
		
		if (! handled) {
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
	 * is set up before refreshRecycler can run, and saved state is restored before deciding how to
	 * load the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio449852_activity_title);
		
		ViewStub stubControls = (ViewStub)findViewById(R.id.music_controls);
		if (stubControls != null) {
			stubControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id set in the music_controls layout.
			// applyThemeColor looks the controls up as R.id.music_controls.
			stubControls.setInflatedId(ViewStub.NO_ID);
			View controlsView = stubControls.inflate();
			if (controlsView == null) {
				stubControls.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needPlaylistInfo = false;
		// Restores the fields onSaveInstanceState wrote; a pending track-info item means the
		// dialog flow needs a fresh playlist.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needPlaylistInfo = true;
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
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The launch intent's auto-play index is read only on a fresh start, so recreation after
		// rotation does not start the track again.
		if (savedInstanceState == null && intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested from the saved file, while
		// a static one is built here from the resource arrays. When the manager is busy, its
		// broadcast will deliver the playlist later; a fresh start recomputes expandability, and a
		// recreated activity keeps its saved value.
		if (! Audio449852_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio449852_track_types,
					R.array.Audio449852_track_files);
			
			if (playlistExpandable) {
				needRefresh = true;
				// Track info in progress or on screen forces a max age of 0 ms; otherwise a saved
				// file up to 86400000 ms (24 hours) old is acceptable.
				requestPlaylistLoad(showingTrackInfo || needPlaylistInfo ? 0L : 86400000L);
				
			} else {
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				
				// The same id that expandPlaylist gives to the playlist it expands.
				playlistBuilder.id = "Audio449852/playlist_87";
				
				playlistBuilder = playlistBuilder.withResources(this,
						R.array.Audio449852_track_files,
						R.array.Audio449852_track_titles,
						R.array.Audio449852_track_descriptions,
						R.array.Audio449852_track_types);

				// A static list is always expanded.
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getEffectiveShuffleMode();
				playlistBuilder.repeatMode = getEffectiveRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();

				playlist = playlistBuilder.build();

				refreshRecycler();
			}
			
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio449852_track_types,
						R.array.Audio449852_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio449852_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors derive the primary colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Both the OK button and cancel clear showingTrackInfo so onSaveInstanceState stops recording
	 * the info dialog as open. Cancelling the wait dialog stops the running task and removes the
	 * dialog, so the next showDialog builds and prepares it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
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

		case DIALOG_WAIT:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;

						removeDialog(DIALOG_WAIT);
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
	 * The share item stays only when shareInActionBar is set, and the refresh item only when
	 * needRefresh is set; refreshItem is kept so the spinner can run on it, and a spinner
	 * requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Cancelling the info task here keeps its listener from posting a dialog to an activity that
	 * is going away.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}

		super.onDestroy();
	}

	/**
	 * Refresh saves the list position and starts an expansion. Share prefers the service's
	 * now-playing text (ignoring the no_track placeholder) plus a visible URL, then our playlist's
	 * current item, then the resource title. The shuffle cases leave handled false, so super also
	 * receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			saveListState();

			expandPlaylist();

			getEventPrefix();
			getString(R.string.Audio449852_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio449852");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null) {
				Intent playerIntent = new Intent(
						audioService.getStopAction(), 
						null, 
						this, 
						audioService.getClass());
				startService(playerIntent);
			}
			handled = true;
        	break;
        	
		case R.id.share: {
			// Get "Listening to..." text
			String textToShare = "";
			
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& ! trackTitle.equals(getString(R.string.no_track))) {
					textToShare = getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isUrlVisible()) {
					if (textToShare.length() > 0) {
						textToShare += " ";
					}
					textToShare += audioItem.uri;
				}
				
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Whether or not it's actually started, we can figure out what should be
				// playing from our playlist.
				textToShare = describeNowPlaying(playlist.getCurrentItem());
			}
			
			if (textToShare.length() == 0) {
				textToShare = getString(R.string.listening_to, 
									ResourceHelper.getTitle(this, selectedIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		
		return handled ? handled : super.onOptionsItemSelected(item);
	}

	/**
	 * The list position and playback state are written on every pause so a later
	 * restoreListPosition finds them.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * For artist, album, year, stream data and description the heading, rule and text are shown
	 * together when the value is non-empty and hidden together otherwise; the title falls back to
	 * track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 
										? trackInfoTitle 
										: getString(R.string.track_has_no_title));
					}
					
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View ruleBelow = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					ruleBelow = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					ruleBelow = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					ruleBelow = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					ruleBelow = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Posted so the scroll happens after the new description text is laid
							// out; trackInfoScrollY comes from saved state or is reset to 0 by
							// showTrackInfo.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (ruleBelow != null) {
							ruleBelow.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		
		// Chooses the fetch by item: a live stream uses HtmlFetchTask unless its URL failed last
		// time, an asset uses AssetInfoTask on a file descriptor, and anything else uses
		// RemoteInfoTask. With no pending item the info dialog is shown with whatever fields are
		// already held.
		case DIALOG_WAIT:
			if (pendingTrackItem != null) {
				final AudioItem audioItem = pendingTrackItem;
				
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastBad(audioItem.uri)) {
						pendingTrackItem = audioItem;
						HtmlFetchTask.Listener listener = 
								new HtmlFetchTask.Listener() {
	
							@Override
							public void onMetadataLoaded(TrackMetadata2 trackData) {
								// A null or empty result marks this stream URL as bad, so the next
								// request for it skips the fetch and shows plain info.
								if (trackData == null || trackData == TrackMetadata2.empty()) {
									lastBadHtml = audioItem.uri;
								}
								// Identity check: results for a request that was cancelled or
								// replaced by another item no longer match pendingTrackItem and
								// are dropped.
								if (pendingTrackItem != null 
										&& pendingTrackItem == audioItem) {
									
									showTrackInfo(audioItem, trackData);
								}
							}
						};
						
						// The local shadows the field; storing it in the field lets the wait
						// dialog's cancel listener and onDestroy cancel it.
						HtmlFetchTask trackInfoTask = new HtmlFetchTask(listener);
						this.trackInfoTask = trackInfoTask;
						trackInfoTask.execute(new String[] { audioItem.uri });
						
					} else {
						showTrackInfo(audioItem, TrackMetadata2.empty());
					}
	
				} else {
					pendingTrackItem = audioItem;
					TrackInfoTask.Listener listener = 
							new TrackInfoTask.Listener() {

						@Override
						public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
							if (pendingTrackItem != null 
									&& pendingTrackItem == audioItem) {
								
								showTrackInfo(audioItem, TrackMetadata2.empty());
								// Posted after showTrackInfo's own post, so the loaded tags
								// replace its blanks and the open dialog is prepared again.
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (title != null && title.length() > 0) {
											trackInfoTitle = title;
										}
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										if (showingTrackInfo) {
											showDialog(DIALOG_TRACK_INFO);
										}
									}
								});
							}
						}
					};

					if (audioItem.isAsset()) {
						AssetInfoTask trackInfoTask = new AssetInfoTask(listener);
						this.trackInfoTask = trackInfoTask;
						
						AssetFileDescriptor afd = null;
						try {
							AssetManager assetManager = getAssets();
							// Asset paths are relative to the playlist folder: folder "audio" and
							// uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens the uri
							// as given.
							String assetPath = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && ! "".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							afd = assetManager.openFd(assetPath);
							
							trackInfoTask.execute(new AssetFileDescriptor[] {afd});
							
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_WAIT);
										showTrackInfo(audioItem, TrackMetadata2.empty());
									}
								});
							}
						}
						
					} else {
						RemoteInfoTask htmlTask = new RemoteInfoTask(listener);
						this.trackInfoTask = htmlTask;
						htmlTask.execute(new String[] { audioItem.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_WAIT);
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes so the menu
	 * reflects preferences even before a playlist exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = true;
		
		MenuItem shuffleItem = menu
				.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleSubItem = shuffleSubMenu.findItem(
						getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
								? R.id.shuffle_mode_off 
								: R.id.shuffle_mode_on);
				if (shuffleSubItem != null) {
					shuffleSubItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu
				.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				
				switch (repeatMode) {
				case OFF:
					repeatItemId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				}
				
				MenuItem repeatSubItem = repeatSubMenu.findItem(repeatItemId);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}
		
		return prepared
				? super.onPrepareOptionsMenu(menu) : false;
	}
	
	/**
	 * Only expandable playlists are refreshed here: an EXPANDED status starts a new expansion, a
	 * SAVED status requests the file with a 86400000 ms age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio449852_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys here must match those read in onCreate; the scroll offset is written only while the
	 * info dialog is open and its view exists, so otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START action and player type 0 unless a bind is already in
	 * flight, binds the cache service, and registers each receiver once; onStop clears them so the
	 * next start registers again. refreshPlaybackUi at the end shows disabled controls until the
	 * connection arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		
		if (! serviceBound && ! bindingStarted) {
			bindingStarted = true;
			Intent playerIntent = new Intent(
					"com.dradatec.karamna.audio.action.START", 
					null, 
					this, 
					AudioService.class);
			playerIntent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.ERROR");
		    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
		
	}
	

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
	 * cache syncing, unbinds both services, unregisters the receivers and drops the cached title
	 * and seek-bar views so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (! Audio449852_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds even when the connection never arrived, because bindService was already called
		// once bindingStarted is set.
		if (serviceBound || bindingStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files
	 * and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the playlist and both services
		 * through it.
		 */
		Audio449852 activity;
		
		/**
		 * For each cached item, a pinned item whose file is missing, or with caching off, loses
		 * its downloaded flag, and an unpinned DOWNLOADED item is confirmed or reset to NONE. With
		 * the service connected, queued remote items start downloading in auto-download mode,
		 * other tracks marked playing become STOPPED, and the service's current track gets
		 * STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			boolean updated = false;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean saveCachedFiles = CachePreferences.isCacheEnabled();
				boolean syncMode = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With the service on another playlist the empty item stands in as current, so
					// no row here is treated as the current track.
					AudioItem currentItem = playlistIsCurrent
							? activity.audioService.getCurrentItem() 
							: AudioItem.empty();
	
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);
							
							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								
								if (cacheItem.pinned) {
									boolean cachedFileExists = saveCachedFiles
											&& isCachedFile(activity, cacheItem.fileName);
									if (! cachedFileExists) {
										activity.cacheService.setDownloaded(url, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cachedFileExists = saveCachedFiles 
												&& isCachedFile(activity, cacheItem.fileName);
										if (cachedFileExists) {
											activity.cacheService.setDownloaded(url, true);
										} else {
											activity.cacheService.setState(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								if (syncMode && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && ! item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING 
										|| state == CacheItem.CacheState.STREAMING) {
									
									if (! playlistIsCurrent || ! isCurrentTrack) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							
							if (playlistIsCurrent && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
					
				} else {
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							
							if (activity.cacheService.isInCache(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);

								if (cacheItem.pinned) {
									boolean cachedFileExists = saveCachedFiles 
											&& isCachedFile(activity, cacheItem.fileName);
									if (! cachedFileExists) {
										activity.cacheService.setDownloaded(url, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean cachedFileExists = saveCachedFiles 
												&& isCachedFile(activity, cacheItem.fileName);
										if (cachedFileExists) {
											activity.cacheService.setDownloaded(url, true);
										} else {
											activity.cacheService.setState(url, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null ){
				AudioCacheService cacheService = activity.cacheService;
			}
		
			// Reports whether any state was changed, so onPostExecute can skip redrawing when
			// nothing moved.
			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws the list only when the task finished uncancelled and changed something.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			if (! isCancelled()) {
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
	}

	/**
	 * False without a bound cache service or for a null or empty name; otherwise the cache service
	 * resolves the file path and the file's existence decides.
	 */
	private static boolean isCachedFile(Audio449852 activity, String cachedFile) {
		boolean exists = false;
		if (activity.cacheService != null) {
			if (cachedFile != null && cachedFile.length() > 0) {
				String cachePath = activity.cacheService.getFilePath(cachedFile);
				File file = new File(cachePath);
				exists = file.exists();
			}
		}
		return exists;
	}
	
	/**
	 * Ignores every broadcast unless the service holds this activity's playlist, so another list's
	 * playback cannot change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (! isPlaylistPlaying()) {
	        	return;
	        }
	
	        if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState constant name; a null or unknown value
				// makes valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
	        	
    			switch (playbackState) {
    			case Playing:
    				refreshPlaybackUi();
                	updatePlayPauseButtons(true);
                	stopTitleBlink();
    				break;
    				
    			case Stopped:
    				resetProgress();
                	updatePlayPauseButtons(false);
                	stopTitleBlink();
                	
        			// A Stopped state blanks the title unless it already shows the no_track text,
        			// which is left as it is.
        			if (statusText != null
        					&& ! statusText.equals(getString(R.string.no_track))) {
        				setTrackTitle("");
        			}
        			break;
				
    			case Paused:
            		updatePlayPauseButtons(false);
            		startTitleBlink();
    				break;

    			// Preparing shows the new track's text and resets progress to 0 and "0:00" before
    			// a position is known.
    			case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
	            	stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

    			default:
    				break;
    			}
    			
				// Redrawn after every state change so the rows can show the new state of the
				// current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

	        } else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
	        		int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(position);
	        		setCurrentTime(TimeFormatter.format(position));
	        	}
	            
	        } else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while stopped, new text is blanked
				// unless the status already reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
        			if (statusText != null
        					&& ! statusText.equals(getString(R.string.no_track))) {
        				title = "";
        			}
				}
				setTrackTitle(title);
				
	        } else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
	        	
	        } else if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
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
	 * Success is silent; only the ERROR action shows the service's message in a toast.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (! "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        	if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
	        		Toast.makeText(Audio449852.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"),
	        				Toast.LENGTH_LONG).show();
	        	}
	        }
		}
	
	}
	
	/**
	 * LOADED and EXPANDED adopt the manager's playlist with the effective modes, keep the
	 * service's position and redraw; LOADED also saves the list and refreshes the playback UI.
	 * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	
	        if ("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before the activity's playlist is replaced, so it compares the service
	        	// against the old list; a service with no playlist counts as current.
	        	boolean playlistIsCurrent = audioService != null
	        			&& (audioService.getPlaylist() == null
	        					|| audioService.getPlaylist().isSamePlaylist(playlist));
	        	Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
	        	
	        	Playlist loadedPlaylist = Audio449852_PlaylistManager.getCurrentPlaylist();
	        	if (loadedPlaylist != null) {
	        		Audio449852.this.playlist = loadedPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	
	        		retainPlaybackPosition(playlist);
	        		refreshRecycler();
	        		
	        		updateModeIndicators();

	        		// Make sure the loaded playlist doesn't get lost when the activity stops.
	        		savePlaylist();

	        		if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
	        		}
	
					refreshPlaybackUi();
		        	if (audioService != null && isPlaylistPlaying()
		        			&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		        		startTitleBlink();
	        		}
	        	}
	        	
	        } else if ("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A file that could not be loaded, for example a stale one, is rebuilt by
				// expanding, and expandPlaylist asks for it to be saved afterwards.
				expandPlaylist();
	        } else if ("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean playlistIsCurrent = audioService != null
	        			&& (audioService.getPlaylist() == null
	        					|| audioService.getPlaylist().isSamePlaylist(playlist));
	        	Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
	        	Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
	        	
	        	Playlist loadedPlaylist = Audio449852_PlaylistManager.getCurrentPlaylist();
	        	if (loadedPlaylist != null) {
	        		Audio449852.this.playlist = loadedPlaylist;
	        		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;
	
	        		retainPlaybackPosition(playlist);
	        		refreshRecycler();
	        		
	        		updateModeIndicators();

	        		if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
	        		}
	        	}
				stopRefreshSpinner();
	
	        } else if ("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        	
	        } else if ("com.dradatec.karamna.Audio449852.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must be a PlaylistStatus name; an unknown value makes
					// valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
						
					default:
						break;
					}
				}
	        	
	        }
		}
	
	}

	/**
	 * Retains the playing location when the playlist changes
	 * and hands the new playlist to the AudioService.
	 */
	private void retainPlaybackPosition(Playlist newPlaylist) {
		// When the service holds a playlist that is not equal to ours but is the same list as the
		// new one, the new list's index is moved to the item the service is playing: for example,
		// a track at index 5 in the service that now sits at index 7 puts the cursor at 7. The
		// service always receives the new list.
		if (audioService != null && newPlaylist != null) {
			Playlist backgroundPlaylist = audioService.getPlaylist();
			if (backgroundPlaylist != null) {
				Playlist.clearCache();
				if (! backgroundPlaylist.isEqualTo((Object) playlist)) {
					if (! backgroundPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = backgroundPlaylist.getCurrentIndex();
					// The service playlist's own index is kept only while it points, in the new list,
					// at the item the service is playing. Otherwise the item is searched in the new list,
					// first as an item and then by URL.
					if (currentIndex == -1 || ! AudioItem.isSameTrack(newPlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * The saved preference wins and defaults to OFF when the key is absent, so the playlist and
	 * service fallbacks apply only when no preferences object is available.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}


	/**
	 * Same precedence as getEffectiveRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}


	/**
	 * The empty playlist shell with its id and modes reaches the manager through the static
	 * setCurrentPlaylist, while the resource ids and file name travel in the intent; the spinner
	 * runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.dradatec.karamna.Audio449852.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Audio449852_PlaylistManager.class);
		
		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.id = "Audio449852/playlist_87";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getEffectiveShuffleMode();
		playlistBuilder.repeatMode = getEffectiveRepeatMode();
		playlistBuilder.ownerClassName = getClass().getName();

		Playlist playlistToExpand = playlistBuilder.build(); 
		Audio449852_PlaylistManager.setCurrentPlaylist(playlistToExpand);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio449852_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio449852_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio449852_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio449852_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio449852_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		startRefreshSpinner();
	}

	
	/**
	 * The playlist itself is handed over through the manager's static field and not in the intent,
	 * so it has to be set before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.dradatec.karamna.Audio449852.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio449852_PlaylistManager.class);
		
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio449852_playlist.json");
		Audio449852_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	
	/**
	 * The age limit in milliseconds travels as an extra; PlaylistManagerReceiver handles the
	 * LOADED or NOT_LOADED broadcast that follows.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dradatec.karamna.Audio449852.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Audio449852_PlaylistManager.class);

		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio449852_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}
	
	/**
	 * Lower-casing "Audio" and appending the suffix gives "audio_event".
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Null or empty messages are ignored; the single Toast is created lazily with empty text and
	 * then reused.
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
	
	private void startTitleBlink() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}
	
	/**
	 * Does nothing until the time view is known; otherwise it also forces the view visible so a
	 * stop mid-blink does not leave the time hidden.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Defaults to row 0 when no position has been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListState() {
		// Save the first visible row and the playlist state
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example with an empty list, so row 0 is stored
			// instead.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) { 
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// Besides the row, the playlist's state name and current index are written;
					// commit writes synchronously before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only when playing is true and the service
	 * holds our playlist, play in every other case; for example playing on another playlist still
	 * shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playButtonVisible;
		
		if (playing && isPlaylistPlaying()) {
			playButtonVisible = true;
		} else {
			playButtonVisible = false;
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (! playButtonVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playButtonVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looked up lazily by the setters and refreshPlaybackUi and cleared in onStop or playTrack to
	 * force a new lookup.
	 */
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is kept even when the view is missing, so onSaveInstanceState can save it and
	 * onCreate can restore it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}


	/**
	 * With the service on our playlist the seek bar is enabled and set from duration and position,
	 * the progress loop starts if playing, and user drags seek the service. Otherwise everything
	 * resets to "0:00" and no_track and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (audioService != null && isPlaylistPlaying()) {
	        	seekBar.setEnabled(true);
	
	            if (audioService.hasTrack()) {
	        		seekBar.setMax(audioService.getDuration());

	        		// Do not override statusText when something else is shown
	        		if (titleView == null || statusText == null
	        				|| statusText.equals(getString(R.string.no_track))) {

	        			setTrackTitle(audioService.getNowPlayingText());
	        		}
	        		int trackPosition = audioService.getCurrentPosition();
	        		if (trackPosition != -1) {
	        			seekBar.setProgress(trackPosition);
	        			setCurrentTime(TimeFormatter.format(trackPosition));
	        		} else {
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	        		}
		        	int duration = audioService.getDuration();
	        		// A duration of -1 means unknown and is shown as "0:00".
	        		setTotalTime(duration != -1 ?
	        					 TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
	        			// start timer
	        			seekBar.postDelayed(progressUpdater, 1000);
	        		}
	        	} else {
	        		seekBar.setProgress(0);
	        	}
	            
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only while the service holds our playlist;
						// progress set by code must not feed back into a seek.
						if (fromUser) {
							if (Audio449852.this.audioService != null) {
								if (isPlaylistPlaying()) {
									Audio449852.this.audioService.seekTo(progress);
								}
								
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});   
	            
	            updatePlayPauseButtons(audioService.isPlaying());
        	} else {
        		seekBar.setEnabled(false);
        		seekBar.setProgress(0);
        		
        		updatePlayPauseButtons(false);

        		setCurrentTime("0:00");
        		setTotalTime("0:00");
        		setTrackTitle(getString(R.string.no_track));
        		stopTitleBlink();
        		
		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if (adapter != null) {
		        	adapter.notifyDataSetChanged();
		        }
        	}
        }
	}

	/**
	 * If the menu item does not exist yet the request is remembered, and onCreateOptionsMenu
	 * starts the spinner once it finds the item.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * With -1 the primary colour comes from the toolbar theme, keeping the default when no theme
	 * attribute exists; otherwise the given colour is used. The secondary colour starts equal to
	 * the primary and is replaced by the theme's secondary colour when the theme is found.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				Context toolbarThemeContext = ThemeUtils.createThemedContext(this, themeId);
				primaryColor = ThemeUtils.getPrimaryTextColor(toolbarThemeContext);
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context toolbarThemeContext = ThemeUtils.createThemedContext(this, themeId);
			secondaryColor = ThemeUtils.getSecondaryTextColor(toolbarThemeContext, primaryColor);
		}

		ImageView imageButton = (ImageView)findViewById(R.id.play);
		if (imageButton != null) {
		    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageButton = (ImageView)findViewById(R.id.pause);
		if (imageButton != null) {
		    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
		    titleTextView.setTextColor(primaryColor);
		}

		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null) {
		    timeTextView.setTextColor(primaryColor);
		}

		imageButton = (ImageView)findViewById(R.id.prev);
		if (imageButton != null) {
		    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageButton = (ImageView)findViewById(R.id.next);
		if (imageButton != null) {
		    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
		    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
		    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		timeTextView = (TextView)findViewById(R.id.time_total);
		if (timeTextView != null) {
		    timeTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * True only when both exist and the service holds the same playlist as the activity; it does
	 * not tell whether audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null 
				&& playlist != null 
				? playlist.isSamePlaylist(audioService.getPlaylist()) 
				: false;
	}

	/**
	 * Describes the given item.
	 * @return "Listening to ..." followed by the description of the item.
	 * @param item 
	 */
	private String describeNowPlaying(AudioItem item) {
		String itemDescription = "";

		// For example, title "Intro" with album "Live" and artist "Band" gives "Intro (Live,
		// Band)". A title-less item gives its URL alone, and radio items add their URL after the
		// title. A non-empty result is wrapped in listening_to, otherwise "" is returned.
		if (item != null) {
			String title = item.title;
			String url;
			
			if (title == null || title.length() == 0) {
				url = item.uri;
			
				if (url != null && url.length() > 0) {
					itemDescription = item.uri;
				}
			} else {
				itemDescription = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean needSeparator = false;
				boolean has_album = album != null && album.length() > 0;
				boolean has_artist = artist != null && artist.length() > 0;
				boolean has_year = year != null && year.length() > 0;

				if (has_album || has_artist || has_year) {
					itemDescription += " (";
					if (has_album) {
						itemDescription += album;
						needSeparator = true;
					}
					if (has_artist) {
						if (needSeparator) {
							itemDescription += ", ";
						}
						itemDescription += artist;
						needSeparator = true;
					}
					if (has_year) {
						if (needSeparator) {
							itemDescription += ", ";
						}
						itemDescription += year;
					}
					itemDescription += ")";
				}
				
				if (item.isUrlVisible()) {
					if (itemDescription.length() > 0) {
						itemDescription += " ";
					}
					itemDescription += item.uri;
				}
			}
		}

		return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
	}


	/**
	 * Defaults to SEQUENTIAL when nothing is stored; a stored name that matches no constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		
		return shuffleMode;
	}


	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPlayerPreferences();
		
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		
		return repeatMode;
	}

	/**
	 * A named preferences file, unlike the activity-private getPreferences file that holds the
	 * list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Shuffles our list, then the service's list as well unless hasSameOrder says it already
	 * matches ours; the mode is persisted and the indicator updated even with no playlist at all.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage) {
		
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = audioService != null
				? audioService.getPlaylist() : null;
		
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newShuffleMode;
			
			if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? ! audioServicePlaylist.hasSameOrder(playlist) : true)) {
				// Shuffle list from service, not playlist in activity
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newShuffleMode);
		
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newShuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable in the primary colour; SEQUENTIAL and any other mode
	 * reset the icon and use the secondary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int colorId;
			
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorId = secondaryColor;
				break;
				
			case SHUFFLE:
				colorId = primaryColor;
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				colorId = secondaryColor;
				break;
			}
			indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary colour, ONE_TRACK the repeat-one icon in the
	 * primary colour, and ALL_TRACKS the repeat icon in the primary colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int imageResourceId = R.drawable.ic_repeat_black_24dp;
			int colorId = secondaryColor;
			
			switch (repeatMode) {
			case OFF:
				imageResourceId = R.drawable.ic_repeat_black_24dp;
				break;
				
			case ONE_TRACK:
				imageResourceId = R.drawable.ic_repeat_one_black_24dp;
				colorId = primaryColor;
				break;
				
			case ALL_TRACKS:
				imageResourceId = R.drawable.ic_repeat_black_24dp;
				indicator.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
				colorId = primaryColor;
				break;
			}
			
			indicator.setImageDrawable(getResources().getDrawable(imageResourceId));
			indicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is updated first so the current playback picks up the mode, then our playlist,
	 * the indicator and the stored preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		
		updateRepeatIndicator(newRepeatMode);
		
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Fills in the track info fields and shows the track info dialog.
	 * 
	 * @param item
	 * @param trackData
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData) {
		
		// Cleared at once, so any later task callback fails its pendingTrackItem check and is
		// dropped.
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WAIT);
					
					// With stream metadata the title becomes the item title, a blank line and the
					// song title, for example "Radio One", blank line, "Song A"; the stream text
					// lists online status, listeners, peak, maximum and bitrate on separate lines.
					if (trackData != null && trackData != TrackMetadata2.empty()) {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = trackData.getSongTitle().length() > 0
								? item.title + newLine
								   	+ newLine
								   	+ trackData.getSongTitle()
								: item.title;
						trackInfoShoutcast = getString(trackData.online != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline) 
								+ newLine
								+ getString(R.string.metadata_current_listeners,
										trackData.currentListeners,
										trackData.uniqueListeners)
								+ newLine
								+ getString(R.string.metadata_peak_listeners,
										trackData.peakListeners)
								+ newLine
								+ getString(R.string.metadata_max_listeners,
										trackData.maxListeners)
								+ newLine
								+ getString(R.string.metadata_bitrate,
										trackData.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are blank here, so the dialog hides those sections
					// unless track info loaded for a file fills them in afterwards.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// The label records whether this item's URL is the one last marked bad.
					Analytics.logEvent("Audio", "Show Track Info", 
							isDifferentFromLastBad(item.uri) 
								? "Valid 7.html"
								: "Invalid 7.html");
				}
			});
		}
	}

	
	/**
	 * Treats a missing TelephonyManager as having telephony, so only a device that reports
	 * PHONE_TYPE_NONE is refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

}
