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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The PlaylistAdapter calls back into onTrackClicked and onCreateTrackContextMenu for each row,
 * while View.OnClickListener receives the transport buttons (play, pause, stop, prev, next,
 * shuffle and repeat indicators) through onClick.
 */
public class Podcast23899 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemContextMenuListener,
	ActivityCallbacks.ColorListener,
	ActivityCallbacks.PlaybackErrorListener
{
	/**
	 * Last text passed to showTrackTitle; it is saved as "StatusText" and shown again in onCreate,
	 * so an error message from the audio service survives recreation of the activity.
	 */
	private String statusText;
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Static, so it is shared by every instance of this activity; when false,
	 * onCreateTrackContextMenu leaves out the Download and Download and Play items but still
	 * offers Cancel and Stream.
	 */
	private static boolean downloadMenuEnabled = true;
	
	/**
	 * Inflated only in onCreateDialog for dialog 2 and filled each time in onPrepareDialog; it
	 * stays null until that dialog is first created, which is why both onPrepareDialog and
	 * onSaveInstanceState check it.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what dialog 2 displays; showTrackInfo fills them, and
	 * onSaveInstanceState and onCreate carry them across recreation so onPrepareDialog can refill
	 * the dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info dialog 3 is fetching; set from context group 6, cleared when showTrackInfo
	 * runs, on cancel, on asset error and in onDestroy, and saved as "GettingTrackInfo" while
	 * non-null.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * A uri equal to this value makes isNewTrackHtml return false, so dialog 3 skips the HTML
	 * fetch for that live stream and shows empty metadata instead; volatile so a write made on
	 * another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	
	/**
	 * Set when a refresh spinner is wanted before the refresh menu item exists;
	 * onCreateOptionsMenu calls startRefresh again once refreshItem is found, and the flag is
	 * saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for playlists
	 * that can be expanded.
	 */
	private boolean needsRefresh;
	private boolean playlistExpandable;
	private MenuItem refreshItem;

	/**
	 * The audio service is reached directly through this reference once bound; serviceBinding is
	 * raised before bindService and serviceBound when the connection arrives, so onStart binds at
	 * most once and onStop unbinds whenever either is set.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" launch extra, with -1 meaning none; it and
	 * autoPlayPending are consumed once, by the audio connection or by setupAdapter, whichever
	 * finds both a playlist and a service first.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	
	/**
	 * Same bind bookkeeping as for the audio service: cacheBindRequested guards against a second
	 * bind while connecting, and onStop clears both flags together with cacheService.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private boolean retainingInstance; 
	/**
	 * Static policy object shared by all instances; isAdAllowed asks it with the key "none".
	 */
	private static AdPolicy adPolicy = new AdPolicy(); 
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private int themeBackgroundColor;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Resource source id for this activity, resolved in onCreate while still -1; it supplies the
	 * title used in the generic share text.
	 */
	int sourceId = -1;
	private int lastRotation = -1;
	
	private Playlist playlist;
	private PlaylistLoader loadTask;
	private CacheSyncTask cacheSyncTask;
	
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	
	private boolean shareMenuEnabled = false;
	private boolean shareMenuVisible = false;
	
	private Toast toast = null;
	
	/**
	 * The pending ringtone request: the code is 1, 2 or 3 for ringtone, notification or alarm and
	 * the item id is the track index, with -1 in both meaning no request; every path that finishes
	 * or abandons the request resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;
	private int pendingFlagsA = -536870913;
	private int pendingFlagsB = -536870913;
	
	/**
	 * Runs once write-settings access is known to be granted: if storage write permission is also
	 * held it sets the sound at once, otherwise it asks for that permission, first through a
	 * rationale dialog when the system advises one, and onRequestPermissionsResult completes the
	 * request under the same code.
	 */
	private void requestRingtoneSet(int requestCode, int id)
	{
		// Set the request data
		pendingRequestCode = requestCode;
		pendingItemId = id;
		
		// Check if we have permission to write to external storage
		final int result = ContextCompat.checkSelfPermission(Podcast23899.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Both the rationale path and the direct request keep the pending data, because
		// onRequestPermissionsResult reads pendingItemId when the answer arrives.
		boolean granted = (result == PackageManager.PERMISSION_GRANTED);
		if (!granted)
		{
			// Should we show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					Podcast23899.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show confirm dialog
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Any button other than positive falls into the negative case, so every
						// non-OK answer drops the pending request.
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Ask for permission
							ActivityCompat.requestPermissions(
									Podcast23899.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						default:
							// Fall through
						case DialogInterface.BUTTON_NEGATIVE:
							// Clear the request data
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear the request data
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
			}
			else
			{
				// Ask for permission
				ActivityCompat.requestPermissions(
						Podcast23899.this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// Set the ringtone
			switch (requestCode)
			{
			// Code 1 selects the phone ringtone, 2 the notification sound and 3 the alarm sound;
			// the same mapping appears in onRequestPermissionsResult and in the context menu
			// groups 1 to 3.
			case 1: // RINGTONE
				setTrackAsSound(id, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2: // NOTIFICATION
				setTrackAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3: // ALARM
				setTrackAsSound(id, RingtoneManager.TYPE_ALARM);
				break;				
			}
			
			// Clear the request data
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}
	
	/**
	 * On Android 6.0 (API 23) and later, writing system settings needs a grant the user gives in a
	 * settings screen, so Settings.System.canWrite is asked; on older releases the manifest
	 * permission is enough and this returns true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}
	
	/**
	 * Stores the pending request, then asks the user; OK opens the system screen for granting
	 * write-settings access to this package with request code 50, and onActivityResult resumes the
	 * request when the user comes back.
	 */
	private void requestWriteSettingsPermission(int requestCode, int id)
	{
		// Set the request data
		pendingRequestCode = requestCode;
		pendingItemId = id;
		
		// Show confirm dialog
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Ask for permission
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The data uri names this app's package so the settings screen opens directly
					// on its toggle.
					intent.setData(Uri.parse("package:com.dradatec.karamna"));
					startActivityForResult(intent, 50);
					break;
					
				default:
					// Fall through
				case DialogInterface.BUTTON_NEGATIVE:
					// Clear the request data
					pendingRequestCode = -1;
					pendingItemId = -1;
					
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Clear the request data
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}
	
	/**
	 * Both buttons share okListener, so that listener must switch on the button it receives;
	 * cancelListener covers dismissal by back press or touching outside, which calls neither
	 * button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Create the confirm dialog
		final AlertDialog dialog =
				new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create();
		
		// Show it
		dialog.show();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * True only when the audio service is bound, a playlist is loaded and the service holds the
	 * same playlist; transport buttons and every audio broadcast are gated on it.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null)
				&& (playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Moves the playlist cursor to index, then, when the adapter has that item and the service is
	 * bound, hands the playlist to the service and starts it with its play action and TRACK_INDEX,
	 * adding SEEK_TO when the cache service has saved progress for the uri. Without an item or a
	 * service nothing is sent, although the playlist cursor has already moved.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// Set the current index
			playlist.setCurrentIndex(index);
		}
		
		// Get the item to play
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			// Player type 2 is the same value this activity sends in every PLAYER_TYPE extra and
			// sets on the service throughout.
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", index);
			
			// Check if we have a cache
			if (cacheService != null)
			{
				// Resume from the saved position, if there is one
				String uri = item.uri;
				int position = cacheService.getProgress(uri); 
				// A negative progress means no saved position is sent; 0 is accepted, so a rewound
				// track still carries SEEK_TO 0.
				if (position >= 0)
				{
					intent.putExtra(
							"com.dradatec.karamna.extra.SEEK_TO",
							position);
				}
			}
			
			// Send intent
			startService(intent);
			
			// Forget the bound title view
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist is loaded, the index is valid,
	 * the track is not a live stream, and, for a ringtone only, that the device has a phone; each
	 * failure shows a toast and stops. On success SetRingtoneService gets the item, the playlist
	 * folder and the sound type, and its answer arrives at SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int id, int type)
	{
		// Check if external storage is available for the write
		if (isStorageMounted())
		{
			// Get the item to set as sound
			if (playlist != null)
			{
				final AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (item != null)
				{
					// Check if this is a stream
					if (item.type.isLiveStream())
					{
						// Display alert
						Toast.makeText(Podcast23899.this, getString(
								R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG)
							.show();
						
						// Abort here
						return;
					}
					
					// If it's a phone call, check if a phone is available
					if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						// Display alert
						Toast.makeText(Podcast23899.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
							.show();
						
						// Abort here
						return;
					}
					
					// Set the ringtone
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else
				{
					// Display error
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Display error
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// External storage not available
			Toast.makeText(Podcast23899.this, getString(
					R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG)
				.show();
		}
	}
	
	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value; every caller in this file passes one of those three constants.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;
		
		switch (type)
		{
		default:
			// Invalid type (exception)
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
			
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		}
		
		return getString(nameId);
	}
	
	/**
	 * Returns "podcast_event", the lower-cased category followed by "_event".
	 */
	private static String buildEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	
	/**
	 * When the refresh item exists its action view is expanded at once and the flag cleared;
	 * otherwise refreshAnimating stays true so onCreateOptionsMenu can start the spinner once the
	 * menu is built.
	 */
	private void startRefresh()
	{
		refreshAnimating = true;
		
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		}
	}
	
	/**
	 * Collapses the action view if the item exists and always clears the flag, so a spinner
	 * requested before the menu existed is not started later.
	 */
	private void stopRefresh()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		
		refreshAnimating = false;
	}
	
	/**
	 * -1 means no colour, and foregroundColor is not used.
	 */
	@Override
	protected final void applyThemeColor(int backgroundColor, int foregroundColor)
	{
		// Keep the background colour
		if (backgroundColor != -1)
		{
			themeBackgroundColor = backgroundColor;
		}
	}
	
	/**
	 * False when no cache service is bound; otherwise true for any state other than queued,
	 * downloading, downloaded or playing, for example NONE, STOPPED or STREAMING.
	 */
	private boolean canDownload(String uri)
	{
		CacheItem.CacheState state;
		return (cacheService != null)
				&& ((state = cacheService.getState(uri)) != CacheItem.CacheState.QUEUED)
				&& (state != CacheItem.CacheState.DOWNLOADING)
				&& (state != CacheItem.CacheState.DOWNLOADED)
				&& (state != CacheItem.CacheState.PLAYING);
	}
	
	/**
	 * True only with a bound cache service reporting DOWNLOADING for this uri; it decides whether
	 * Cancel Download is offered.
	 */
	private boolean isDownloading(String uri)
	{
		return (cacheService != null)
				&& (cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING);
	}
	
	/**
	 * Fills a track's context menu, with the group id naming the action and the item id holding
	 * the track index for onContextItemSelected. A remote, downloadable track not yet downloaded
	 * gets download, cancel, stream and transport items from the cache state; any other track gets
	 * play, pause, stop, rewind and delete from the playlist's playback state. Without a cache
	 * service only the title and, if enabled, Share are added.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		// Add menu items if the index is valid
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			// Set the title
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Add menu items for downloading and streaming
			if (cacheService != null)
			{
				// The first branch covers tracks that could still be fetched: downloadable, not a
				// FILE track, and not already downloaded.
				if ((item != null) && item.isDownloadable()
						&& item.type != AudioItem.TrackType.FILE && !cacheService.isDownloaded(item.uri))
				{
					// Check download enabled
					if (downloadMenuEnabled)
					{
						// Download and Play is offered only when the track is not already
						// streaming; a streaming track can still be queued with plain Download.
						final boolean canDownload = canDownload(item.uri);
						if (canDownload)
						{
							// Check download and play enabled
							if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING)
							{
								menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, index, 0, R.string.audio_context_menu_download);
						}
					}

					// Add cancel option if downloading
					if (isDownloading(item.uri))
					{
						menu.add(13, index, 0,
							R.string.audio_context_menu_cancel_download);
					}
					
					// Add Stream option if not streaming, downloading, downloaded or playing
					CacheItem.CacheState streamState;
					// Stream appears unless the track is streaming, downloading, downloaded or
					// playing, so a queued, paused or stopped track can still be streamed.
					if ((cacheService != null)
							&& ((streamState = cacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING)
							&& (streamState != CacheItem.CacheState.DOWNLOADING)
							&& (streamState != CacheItem.CacheState.DOWNLOADED)
							&& (streamState != CacheItem.CacheState.PLAYING))
					{
						menu.add(14, index, 0, R.string.audio_context_menu_stream);
					}
					
					// Add playback controls if this is the current track
					final boolean alreadyPlaying = (audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (alreadyPlaying && audioService.isPlaying())
					{
						menu.add(16, index, 0, R.string.audio_context_menu_pause);
					}
					// Stop needs the current track to be playing or paused, and Rewind
					// additionally a position above 0.
					if (alreadyPlaying && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getCurrentPosition() > 0))
						{
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						// For a track that is not current, Rewind shows only when the cache has
						// saved progress above 0, so the track's resume point can be reset.
						if (cacheService.getProgress(item.uri) > 0) // streaming
						{
							// Add rewind option
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					// Add menu items to control playback (already downloaded/local)
					final boolean alreadyPlaying = (audioService != null)
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// The playlist's playbackState is what attachPlaylist copies from the service,
					// so this branch reads the state kept on the playlist rather than asking the
					// service.
					final AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this exact track is current and Playing; a paused
					// current track therefore gets both Play and Pause-free options.
					if (!alreadyPlaying || (state != AudioService.PlaybackState.Playing))
					{
						// Add menu item to play
						menu.add(15, index, 0, R.string.audio_context_menu_play);
					}
					
					if (alreadyPlaying)
					{
						// Add pause option
						if ((state == AudioService.PlaybackState.Playing)
								|| (state == AudioService.PlaybackState.Preparing))
						{
							menu.add(16, index, 0, R.string.audio_context_menu_pause);
						}
						
						// Add stop option
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, index, 0, R.string.audio_context_menu_stop);
						}
						
						// Add rewind option
						if ((audioService != null) && (audioService.getCurrentPosition() > 0))
						{
							menu.add(18, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						// Add rewind option
						menu.add(18, index, 0, R.string.audio_context_menu_rewind);
					}
					
					// Add delete option
					if ((item != null) && (cacheService.isDownloaded(item.uri)))
					{
						menu.add(19, index, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			// Add sharing options
			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected final String getAnalyticsCategory()
	{
		return "Podcast";
	}
	
	@Override
	protected final boolean isDrawerEnabled()
	{
		return false;
	}
	
	/**
	 * Defers the ad decision to the shared AdPolicy with the key "none".
	 */
	@Override
	protected final boolean isAdAllowed()
	{
		return adPolicy.isAllowed(this, "none");
	}
	
	@Override
	protected final void initContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Podcast23899_activity_title);
	}
	
	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative ids are ignored. The playlist is passed to the episode screen through the manager's
	 * static slot rather than in the intent, with only TRACK_INDEX as an extra, and the start is
	 * deferred through AdManager.showInterstitial with a StartActivityAction callback.
	 */
	@Override
	public final void onTrackClicked(int id)
	{
		// Validate ID
		if (id < 0)
		{
			return;
		}
		
		// Start activity
		Intent intent = new Intent(this, Podcast23899_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", id);
		Podcast23899_PlaylistManager.setLoadedPlaylist(playlist);
			
		StartActivityAction callback = new StartActivityAction(this, intent);
		AdManager.showInterstitial(this, callback);
	}
	
	/**
	 * Adds the banner to the content ad layout after the superclass has loaded its ad.
	 */
	@Override
	public final void loadContentAd()
	{
		super.loadContentAd();
		
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	//
	// Activity callbacks
	//
	
	private final Handler handler = new Handler();
	
	/**
	 * Sets up the list, restores the saved track info and refresh state, then obtains the
	 * playlist: if the manager is already loading or expanding it waits for the broadcast, if the
	 * playlist can be expanded it requests a load, and otherwise it builds the playlist from
	 * resources and attaches the adapter at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set Andromo title
		setActivityTitle(R.string.Podcast23899_activity_title);
			
		//
		// Recycler view
		//
		
		// Find the RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// Create a LayoutManager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		//
		// Other stuff
		//
		
		if (sourceId == -1)
		{
			// Resolved only while still -1, keyed by this class's name.
			sourceId = ResourceHelper.getSourceId(this, getClass().getName());
		}
		
		// Set when the track info dialog is being restored
		boolean hasDownloads = false;
		
		// Restore activity state
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasDownloads = showingTrackInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			if ((gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null)
			{
				hasDownloads = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Replays the saved status text into the title view.
				showTrackTitle(statusText);
			}
			
			// These flags are restored here because the options menu is built later and reads
			// refreshAnimating and needsRefresh when it is.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent data = getIntent();
		if (data != null)
		{
			// -1 when the launch intent has no "AutoPlayTrack" extra, meaning no track is played
			// automatically.
			autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
			data.getBooleanExtra("fromNotification", false);
		}
		
		// Load the playlist
		autoPlayPending = false;
		
		// A load or expansion already under way will broadcast its result, so no second request is
		// sent; on a fresh start the expandable flag is still computed so the refresh item is
		// kept.
		if (Podcast23899_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23899_track_types, R.array.Podcast23899_track_files);
				needsRefresh = playlistExpandable;
			}
			
			// Check if the playlist manager is expanding
			if (Podcast23899_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}
		else
		{
			// An expandable playlist is requested from the manager, whose result arrives in
			// PlaylistManagerReceiver; until then playlist stays null and no adapter exists.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast23899_track_types, R.array.Podcast23899_track_files);
			if (playlistExpandable)
			{
				// Set the flag
				needsRefresh = true;
				
				// Load it automatically
				requestPlaylistLoad(!showingTrackInfo && !hasDownloads ? 86400000L : 0L);
			}
			else
			{
				// Create the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The id "Podcast23899/podcast_playlist_8" and the modes set below are the same
				// ones expandPlaylist uses for its shell playlist.
				expander.id = "Podcast23899/podcast_playlist_8";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Podcast23899_track_files, R.array.Podcast23899_track_titles,
						R.array.Podcast23899_track_descriptions, R.array.Podcast23899_track_types);
				resourceExpander.source = Playlist.PlaylistSource.MANUAL;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = "com.dradatec.karamna.Podcast23899_Episode";
				playlist = resourceExpander.build();

				// Create the list adapter
				setupAdapter();
			}
		}
				
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Remember the current rotation
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The display can be null, in which case lastRotation stays -1.
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Runs off the UI thread and reconciles the cache service's per-uri states with the files on
	 * disk and with what the audio service is playing. It returns a Boolean telling onPostExecute
	 * whether anything changed. The playlist and cache service references are copied once, so a
	 * swap or onStop clearing the cache service during the loop does not affect this run.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Returns true when any cache state was changed. A downloaded entry whose file is not
		 * found is marked not downloaded; an entry in DOWNLOADED state without the flag gets the
		 * flag if its file exists or is reset to NONE, and counts as changed either way. The file
		 * counts as found only when autoDownload is true and fileName is non-empty, so with
		 * autoDownload false every downloaded entry is cleared.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Initialize things
			int count;
			Playlist playlist = Podcast23899.this.playlist;
			AudioCacheService cacheService = Podcast23899.this.cacheService;
			boolean changed = false;
			
			if ((playlist != null) && (cacheService != null))
			{
				final boolean autoDownload = CachePreferences.isCacheEnabled();
				final boolean autoDelete = CachePreferences.isAutoDownloadEnabled();
				
				if (audioService != null)
				{
					// Get the current track item
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// comparison item; isCurrentItem is only acted on together with
					// playingPlaylist.
					AudioItem item = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					
					// Go through all the items and make sure the ones in
					// the cache are set correctly
					count = playlist.size();
					// isCancelled is tested on every pass, so onStop's cancel(true) ends the loop
					// early.
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem currentItem = playlist.getItem(i);
						if (currentItem == null)
						{
							continue;
						}
						
						String uri = currentItem.uri;
						boolean isCurrentItem = currentItem.isSameAs(item);
						
						// Check if the item is in the cache
						if (cacheService.isInCache(uri))
						{
							// Get the item
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.downloaded)
							{
								// Now check if the filename is valid
								boolean validFile = autoDownload
										&& (cacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
								if (!validFile)
								{
									// Update state
									cacheService.setDownloaded(uri, false);
									
									// Set flag
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Now check if the filename is valid
								boolean validFile = autoDownload
										&& (cacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
								if (validFile)
								{
									// Update state
									cacheService.setDownloaded(uri, true);
								}
								else
								{
									// Reset state
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								
								// Set flag
								changed = true;
							}
							
							// The state is read from the cacheItem fetched at the start of this
							// pass.
							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED entry starts downloading when autoDelete is true, but only
							// if the track is downloadable and not a live stream; this does not
							// mark the pass as changed.
							if (autoDelete && (state == CacheItem.CacheState.QUEUED))
							{
								if (currentItem.isDownloadable() && !currentItem.type.isLiveStream())
								{
									cacheService.downloadFile(currentItem.uri, false);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING)
										|| (state == CacheItem.CacheState.STREAMING))
							{
								if (!playingPlaylist || !isCurrentItem)
								{
									cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									
									// Set flag
									changed = true;
								}
							}
						}
						
						// Check if the current item is playing
						if (playingPlaylist && isCurrentItem)
						{
							// Update state
							if (audioService.isPlaying())
							{
								// Check whether we're currently streaming or playing a local file
								if (audioService.isStreaming())
								{
									cacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									cacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
							}
							else if (audioService.isPaused()) // paused
							{
								cacheService.setState(uri, CacheItem.CacheState.PAUSED);
							}
							else
							{
								// Do nothing
								continue;
							}
							
							// Set flag
							changed = true;
						}
					}
				}
				else
				{
					// Go through all the items and make sure the ones in
					// the cache are set correctly
					count = playlist.size();
					// Without a bound audio service only the file checks run; play states are left
					// as they are.
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						// Get the item
						AudioItem currentItem = playlist.getItem(i);
						if (currentItem == null)
						{
							continue;
						}
						
						String uri = currentItem.uri;
						
						// Check if the item is in the cache
						if (cacheService.isInCache(uri))
						{
							boolean validFile;
							
							// Get the item
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.downloaded)
							{
								// Now check if the filename is valid
								validFile = autoDownload
										&& (cacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
								if (!validFile)
								{
									// Update state
									cacheService.setDownloaded(uri, false);
									
									// Set flag
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Now check if the filename is valid
								validFile = autoDownload
										&& (cacheService != null)
										&& (cacheItem.fileName != null)
										&& (cacheItem.fileName.length() > 0)
										&& (new File(cacheService.getFilePath(cacheItem.fileName)).exists());
								if (validFile)
								{
									// Update state
									cacheService.setDownloaded(uri, true);
								}
								else
								{
									// Reset state
									cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								
								// Set flag
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// With no playlist or no cache service nothing is checked and the result is false.
				if (playlist != null)
				{
					// No cache service
					if (cacheService == null)
					{
						// Nothing to do here...
					}
				}
			}
			
			// Return the result
			return changed;
		}
		
		@Override
		protected final void onCancelled()
		{
			// Nothing to do here...
		}
		
		/**
		 * No redraw happens for a cancelled task or when nothing changed; otherwise the adapter is
		 * told to rebind all rows to the new cache states.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			// Check if the task was cancelled
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				// Notify the data set changed
				RecyclerView.Adapter adapter;
				if ((recyclerView != null) && ((adapter = recyclerView.getAdapter()) != null))
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Each call starts a new task and keeps only the latest in cacheSyncTask, which is the one
	 * onStop cancels.
	 */
	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.execute(new Void[0]);
		}
	}
	
	/**
	 * Creates the adapter on first use with the current playlist and cache service, which may
	 * still be null, or hands both to the existing adapter; then restores the scroll position and
	 * handles autoplay. Autoplay runs only when the service is bound and either preparing or
	 * paused on a different playlist; for example, autoPlayTrack 3 with the service paused on
	 * another playlist plays track 3. The request is consumed whether or not it played.
	 */
	private void setupAdapter()
	{
		// Check the recycler
		if (recyclerView == null)
		{
			return;
		}
		
		// Create and attach the list adapter
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
					R.layout.podcast_list_row_podcast23899));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCacheService(cacheService);
				}
			}
		}
		
		// Restore the saved list position
		restoreScrollPosition();
		
		// Check for autoplay - either now, or when audio service connects
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				// Get flag
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playNow = audioService.isPreparing() || (audioService.isPaused() && !playing);
				
				// Play the track now
				if (playNow)
				{
					playTrackAt(autoPlayTrack);
				}
				
				// Clear the flags
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				// Get flag
				boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playNow = audioService.isPreparing() || (audioService.isPaused() && !playing);
				
				// Play the track now
				if (playNow)
				{
					playTrackAt(0);
				}
				
				// Clear the flag
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Supplies the shuffle mode for new playlists and for the shuffle indicator; mode starts as
	 * SEQUENTIAL, and the fallback chain below is reached only when mode is null.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			// Get the shuffle mode
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, in this activity's
	 * private preferences together with the playlist's playback state name and current index;
	 * commit writes synchronously before returning.
	 */
	private void saveListPosition()
	{
		int first;
		
		if (layoutManager != null)
		{
			// Get the first complete item
			if ((first = layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION)
			{
				first = 0;
			}
			
			// Save the active position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// Get the editor
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", first);
					
					// Save the playlist state
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// Commit the changes
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Scrolls to the row saved by saveListPosition, defaulting to 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		// Get the saved position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Get the saved list index
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Request code 50 is the one requestWriteSettingsPermission starts the settings screen with;
	 * on return with access granted the pending request continues into requestRingtoneSet, which
	 * then checks storage permission. Denial drops the pending request. Every result still reaches
	 * the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// Check if the permission was granted
			if (canWriteSettings())
			{
				// Get the request details
				if ((pendingRequestCode != -1) && (pendingItemId != -1))
				{
					// Create the request
					requestRingtoneSet(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				// Clear the request data
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		
		// Pass to super class
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the transport buttons by view id. Play hands the playlist to the service and
	 * plays its current index, or 0 without a playlist. Prev and Next go to the service only when
	 * it plays this playlist; otherwise they just move the playlist cursor and redraw, so the next
	 * play starts from there.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		
		// Get the resource ID
		int id = v.getId();
		
		// Handle it
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
				startService(intent);
				
				buildEventName();
				getString(R.string.Podcast23899_activity_title);
				Analytics.logEvent("Podcast", "Play", "Podcast23899");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
			// example, from OFF it sets ONE_TRACK and flashes the repeating-current-song message.
			// With no playlist it starts from OFF.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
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
	
	/**
	 * The item id is the track index given to menu.add and the group id the action; an id of -1 or
	 * an unknown group goes to the superclass. Every handled group returns true even when its
	 * checks leave it doing nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get the item id
		int id = item.getItemId();
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		// Start an intent for the item
		Intent intent = null;
		
		// Handle it
		AudioItem audioItem;
		final int groupId = item.getGroupId();
		switch (groupId)
		{
		// Group 6 remembers the track and shows dialog 3, whose onPrepareDialog starts the
		// matching metadata fetch.
		case 6:
			// Show the track info
			if (playlist != null)
			{
				audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					gettingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
			
		// Groups 1 to 3 run only when their menu flag is enabled, and go through the
		// write-settings screen first when that access is missing.
		case 1:
			// Set the current item as the ringtone
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtoneSet(1, id);
				}
				else
				{
					requestWriteSettingsPermission(1, id);
				}
			}
			break;
			
		case 2:
			// Set the current item as the notification sound
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtoneSet(2, id);
				}
				else
				{
					requestWriteSettingsPermission(2, id);
				}
			}
			break;
			
		case 3:
			// Set the current item as the alarm sound
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					requestRingtoneSet(3, id);
				}
				else
				{
					requestWriteSettingsPermission(3, id);
				}
			}
			break;
			
		// Shares plain text built by buildNowPlayingText through an ACTION_SEND chooser; a missing
		// playlist or item shows a toast and starts nothing.
		case 4:
			// Share the playlist item
			if (shareMenuEnabled)
			{
				// Share the item
				if (playlist != null)
				{
					// Get the item
					audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						// Build the text
						String text = buildNowPlayingText(audioItem);
						if (text.length() == 0)
						{
							text = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
						}
						
						// Send the text
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						// Show error
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Show error
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				// Start share activity
				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
			
		// Download and Play: the cache service receives a PendingIntent that plays this index once
		// the file is ready; when the cache service is not bound, the same request is sent as a
		// DOWNLOAD intent that starts it. A null PendingIntent shows an error toast instead.
		case 11:
			// Download and play the track
			if (playlist != null)
			{
				// Send an intent to the cache service
				audioItem = playlist.getItem(id);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					// Create the pending intent
					int requestCode = RequestCodes.next();
					PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist,
							id, audioItem.title, requestCode);
					if (pendingIntent != null)
					{
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
						else
						{
							intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						
						// Track the play
						buildEventName();
						getString(R.string.Podcast23899_activity_title);
						Analytics.logEvent("Podcast", "Play", "Podcast23899");
					}
					else
					{
						// Show alert
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
			
		// Plain download: a direct queue call when bound, otherwise a DOWNLOAD intent with
		// AUTOPLAY false; live streams and non-downloadable tracks are ignored.
		case 12:
			// Send an intent to the cache service
			if (playlist != null)
			{
				audioItem = playlist.getItem(id);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
				{
					if (cacheService == null)
					{
						intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
						startService(intent);
					}
					else
					{
						// Add to queue
						cacheService.downloadFile(audioItem.uri, false);
					}
				}
			}
			break;
			
		case 13:
			// Cancel the download
			if ((playlist != null) && (cacheService != null))
			{
				audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			
		// Stream and Play share this path; playTrackAt lets the service decide between the network
		// and a cached file.
		case 14:
			// Fall through
		case 15:
			// Stream the selected track
			playTrackAt(id);
			
			// Track the play
			buildEventName();
			getString(R.string.Podcast23899_activity_title);
			Analytics.logEvent("Podcast", "Play", "Podcast23899");
			break;
			
		// Delete goes straight to the bound cache service or, when not bound, through a DELETE
		// intent; the DELETED broadcast later shows a toast.
		case 19:
			if (playlist != null)
			{
				// Send an intent to the cache service
				audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					if (cacheService == null)
					{
						intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
					else
					{
						// Delete file
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;
			
		// Pause and Stop act only when the service is on this playlist with its cursor at this
		// index, matching the condition under which the menu offered them.
		case 16:
			// Pause the track
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id))
			{
				// Send intent
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
			
		case 17:
			// Stop the track
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(id))
			{
				// Send intent
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			break;
			
		// Rewind seeks the live player to 0 when this track is current, and resets the cache's
		// saved progress to 0 in either case, so the next playTrackAt sends SEEK_TO 0; the list is
		// redrawn when anything was reset.
		case 18:
			// Rewind the track
			if ((audioService != null) && (playlist != null))
			{
				boolean redraw = false;
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id);
				if (alreadyPlaying) // Already playing
				{
					// Send intent
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(id), 0);
					}
					
					// Signal redraw
					redraw = true;
				}
				else
				{
					// Not currently playing
					if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(id), 0);
						
						// Flag redraw
						redraw = true;
					}
				}
				
				// Do redraw
				if (redraw)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		default:
			return super.onContextItemSelected(item);
		}
		
		// We're done here
		return true;
	}
	
	/**
	 * Dialog 2 is refilled from the trackInfo fields each time it is shown, while dialog 3 starts
	 * the fetch that later calls showTrackInfo. In dialog 2, artist, album, year, stream details
	 * and description each show their heading, divider and text only when the text is non-empty,
	 * and hide all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		final TextView titleText;
		final View artistHeading, artistLine;
		final TextView artistText;
		final View albumHeading, albumLine;
		final TextView albumText;
		final View yearHeading, yearLine;
		final TextView yearText;
		final View shoutcastHeading, shoutcastLine;
		final TextView shoutcastText;
		final View descriptionHeading, descriptionLine;
		final TextView descriptionText;
		
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) // Showing track info (keep this updated)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or null title shows the track-has-no-title text instead.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Scroll to old position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
							        scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) // Getting track info
		{
			// The task started here is stored in trackInfoTask so the progress dialog's cancel
			// listener can stop it.
			final AudioItem trackItem = gettingTrackItem;
			if (trackItem != null)
			{
				// Check whether this is a live stream
				if (trackItem.type.isLiveStream())
				{
					String uri = trackItem.uri;
					final boolean isNewTrackHtml = isNewTrackHtml(uri);
					if (isNewTrackHtml)
					{
						// Start the new task
						gettingTrackItem = trackItem;
						TrackInfoLoadListener listener = new TrackInfoLoadListener(
								Podcast23899.this, trackItem);
						HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{ uri });
					}
					else
					{
						// Show track info
						showTrackInfo(trackItem, TrackMetadata2.empty());
					}
				}
				else
				{
					// Start new task
					gettingTrackItem = trackItem;
					MetadataLoadListener listener = new MetadataLoadListener(
							Podcast23899.this, trackItem);
					
					if (trackItem.isAsset()) // asset
					{
						// Now fetch its metadata
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							// Get the uri
							String uri = trackItem.uri;
							
							// Open the asset
							String assetPath = (playlist.folder == null)
									|| "".equals(playlist.folder)
									? uri : playlist.folder + "/" + uri;
							assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						}
						catch (IOException e)
						{
							// Disable the task
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							
							// Show error
							if (handler != null)
							{
								handler.post(new AssetErrorFallback(Podcast23899.this, trackItem));
							}
						}
					}
					else // Remote
					{
						// Now fetch its metadata
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{ trackItem.uri });
					}
				}
			}
			else
			{
				// Show error
				if (handler != null)
				{
					handler.post(new TrackInfoErrorToast(Podcast23899.this));
				}
				Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	/**
	 * Dialog 2 is the track info dialog built around trackInfoView; both OK and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
	 * task and removes the dialog, so the next showDialog(3) creates a new one and runs
	 * onPrepareDialog again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		default:
			return super.onCreateDialog(id);
			
		case 2:
			// Create the view
			trackInfoView = LayoutInflater.from(Podcast23899.this).inflate(R.layout.audio_track_info, null);
			
			// Create the dialog
			return new AlertDialog.Builder(Podcast23899.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			
		case 3:
			ProgressDialog dialog = new ProgressDialog(Podcast23899.this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// User cancelled; halt the task
					if (trackInfoTask != null)
					{
						// Cancel the task
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						
						// Remove the dialog
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
	}
	
	/**
	 * The share item is shown always as an action when shareMenuVisible, and removed otherwise;
	 * the refresh item is kept and remembered only when needsRefresh, and a spinner requested
	 * earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Create the options menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// Add share menu item
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Start refresh
		if (needsRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating)
			{
				startRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Add ad options
		return super.createOptionsMenu(inflater, menu);
	}
	
	/**
	 * Cancels an unfinished track info fetch and drops the service reference; unbinding has
	 * already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel the track info task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		
		// Delete items
		audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Repeat items need a loaded playlist, and shuffle items are passed to the superclass. Go to
	 * Current Track opens the episode screen only when the service plays this playlist and has a
	 * current index. Share builds "listening to" text from the service, from the playlist's
	 * current track, or from the activity title. Refresh saves the list position and expands the
	 * playlist. Any intent set by a case is started after the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle it
		Intent intent = null;
		String text;
		
		switch (item.getItemId())
		{
		default:
			return super.onOptionsItemSelected(item);

		case R.id.repeat_mode_all:
			if (playlist == null)
			{
				return super.onOptionsItemSelected(item);
			}
			
			// Set the repeat mode
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			break;
			
		case R.id.repeat_mode_single:
			if (playlist == null)
			{
				return super.onOptionsItemSelected(item);
			}
			
			// Set the repeat mode
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			break;
			
		case R.id.repeat_mode_off:
			if (playlist == null)
			{
				return super.onOptionsItemSelected(item);
			}
			
			// Set the repeat mode
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			break;
			
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			return super.onOptionsItemSelected(item);
		}
			
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			return super.onOptionsItemSelected(item);
		}
			
		case R.id.goto_current_track:
			if ((playlist != null) && (audioService != null))
			{
				// Do we have a current track?
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				// For example, with the service on this playlist at index 2, the episode screen
				// opens with TRACK_INDEX 2; an index of -1 shows the no-current-track toast and
				// starts nothing.
				if (alreadyPlaying && (currentIndex != -1))
				{
					// Set the index
					intent = new Intent(this, Podcast23899_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);
					Podcast23899_PlaylistManager.setLoadedPlaylist(playlist);
				}
				else
				{
					// Show message
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					break;
				}
			}
			else
			{
				// Clear intent
				intent = null;
				
				// Show message
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
			
		case R.id.share:
			// Check if the audio service has a track
			text = "";
			if ((audioService != null) && audioService.hasTrack())
			{
				// Append the current title
				String title = audioService.getNowPlayingText();
				// A now-playing text equal to the no-track string is treated as no title, so only
				// the uri is shared.
				if ((title != null) && (title.length() > 0)
						&& !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}
				
				// Append the current URI
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					
					String uri = currentItem.uri;
					text += uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			// Fall back to the generic text if we didn't get a track 
			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
			
		case R.id.refresh:
			// Reload the playlist
			saveListPosition();
			expandPlaylist();
			
			// Track the request
			buildEventName();
			getString(R.string.Podcast23899_activity_title);
			Analytics.logEvent("Podcast", "Refresh", "Podcast23899");
			Analytics.logEvent("Podcast", "Refresh", null);
			
			// We're done
			break;
			
		case R.id.preferences:
			// Display settings activity
			intent = new Intent(this, PodcastPreferences.class);
			break;
		}
		
		// Start the activity
		if (intent != null)
		{
			startActivity(intent);
		}
		
		// We're done
		return true;
	}
	
	/**
	 * Go to Current Track is visible under the same condition its handler checks: the service is
	 * on this playlist and the playlist has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only show "go to current track" when there is one
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			boolean visible = false;
			if ((playlist != null) && (audioService != null))
			{
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (alreadyPlaying && (currentIndex != -1))
				{
					visible = true;
				}
			}
			item.setVisible(visible);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Codes 1 to 3 match those sent by requestRingtoneSet; an empty grantResults array, as
	 * returned for an interrupted request, counts as denied. The pending request is cleared after
	 * every result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1: // RINGTONE
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case 2: // NOTIFICATION
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case 3: // ALARM
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Clear the request data
		pendingRequestCode = -1;
		pendingItemId = -1;
	}
	
	/**
	 * Stores an empty shell playlist with this screen's id, modes and owner in the manager's
	 * static slot, then sends EXPAND with the resource ids of the track arrays, the JSON file name
	 * and SAVE_AFTER_EXPANDING true; the result arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, which stops the spinner started here.
	 */
	private void expandPlaylist()
	{
		// Create the playlist
		Intent intent = new Intent("com.dradatec.karamna.Podcast23899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast23899_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast23899/podcast_playlist_8";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.dradatec.karamna.Podcast23899_Episode";
		
		// Set the intent contents
		Podcast23899_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast23899_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast23899_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast23899_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast23899_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Podcast23899_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		// Start the intent
		startService(intent);
		
		// Show refresh
		startRefresh();
	}
	
	/**
	 * The list position is saved on every pause, so setupAdapter can restore it after the playlist
	 * is rebuilt.
	 */
	@Override
	public void onPause()
	{
		// Call super method
		super.onPause();
		
		// Save the list position
		saveListPosition();
		
		// Not retaining the instance
		retainingInstance = false;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Keys mirror those read in onCreate. The dialog's scroll offset is read live only while
	 * dialog 2 is showing; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Call super method
		super.onSaveInstanceState(outState);
		
		// Save track info
		if (gettingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		
		// Save other variables
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Call super method
        super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Tell the activity to retain the view
		retainingInstance = true;
		
		// Call super method
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Binds the audio service with a START intent (binding alone creates it; the startService
	 * calls elsewhere keep it running), starts and binds the cache service so it keeps running
	 * after onStop unbinds it, and registers each local receiver that onStop has not left
	 * registered.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Determine the current streaming mode
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind the service
		if (!serviceBound && !serviceBinding)
		{
			// Register an intent to do the binding
			serviceBinding = true;
			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// Bind the cache service
		if (!cacheBound && !cacheBindRequested)
		{
			// Register an intent to do the binding
			cacheBindRequested = true;
			Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && (cacheService != null))
		{
			// Trigger a cache merge
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast23899_cache.dat");
		}
		
		// Register audio cache receiver
		if (cacheReceiver == null)
		{
			// Each receiver is created and registered only while its field is null; onStop
			// unregisters and nulls all four, so each start registers them once.
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.dradatec.karamna.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}
		
		// Register audio service receiver
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		// Register set ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		// Register playlist manager receiver
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}
	
	/**
	 * For an expandable playlist, the manager's stored status decides the reload: EXPANDED expands
	 * again, and SAVED requests a load with a max age of 24 * 60 * 60 * 1000 = 86,400,000 ms, one
	 * day.
	 */
	@Override
	protected void onRestart()
	{
		// Call super method
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			// Check if the playlist was expanded or saved
			PlaylistStatus status = Podcast23899_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// Expand the playlist
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Load the playlist
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}
	
	/**
	 * Tear-down mirrors onStart: save an expandable playlist unless the manager is already saving
	 * or expanding, cancel the cache sync, unbind audio, detach the cache from the adapter, ask
	 * for the cache to be saved before the cache service reference is dropped, unregister
	 * receivers, forget views and stop the spinner.
	 */
	@Override
	public void onStop()
	{
		// Call super method
		super.onStop();
		
		// Save the playlist
		if (playlistExpandable && !Podcast23899_PlaylistManager.isSavingOrExpanding(this))
		{
			requestPlaylistSave();
		}
		
		// Halt listeners
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind the service
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// Unset the loader
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheService((PlaylistLoader)null);
		}
		
		// Unbind the cache
		AudioCacheService.requestSaveCache(this, cacheService);
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}
		
		// Unregister broadcast receivers
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Get rid of the bound title
		titleView = null;
		seekBar = null;
		
		// Stop the refresh icon
		stopRefresh();
	}
	
	/**
	 * Applies the mode to the service and the playlist, persists its name under "REPEAT_MODE" in
	 * the "com.dradatec.karamna.SoundBoardActivity" preferences, and, for non-empty text, reuses
	 * one Toast so quick taps replace the message instead of queuing several.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			// Set the mode
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
		// Persist the value
		SharedPreferences preferences = getSharedPreferences("com.dradatec.karamna.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			// Get the editor
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Save the mode
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Flash an alert
		if ((toastText != null) && (toastText.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	
	/**
	 * Hands newPlaylist to the service, keeping the service's place in it. If the service holds a
	 * playlist not equal to this.playlist, a different playlist id makes it return without handing
	 * over anything. Otherwise the service's index is kept when that slot still holds its current
	 * item, or the item is looked up by object and then by uri; for example, index -1 with the
	 * current uri at position 2 of the new list sets cursor 2. The service's playback state is
	 * then copied onto the new list.
	 */
	private void attachPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist playlistInService = audioService.getPlaylist();
			if (playlistInService != null)
			{
				Playlist.clearCache();
				if (!playlistInService.isEqualTo((Object)playlist))
				{
					if (!playlistInService.isSamePlaylist(newPlaylist))
					{
						return;
					}
					
					// Find the track the service is on in the new playlist
					int index = playlistInService.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSameTrack(playlistInService.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	/**
	 * Asks the manager to load "Podcast23899_playlist.json", passing maxAge in milliseconds
	 * (86400000 or 0 in this file); the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		// Create the playlist
		Intent intent = new Intent("com.dradatec.karamna.Podcast23899.PlaylistManager.action.LOAD", null, this, Podcast23899_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Podcast23899_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		// Start the intent
		startService(intent);
	}
	
	/**
	 * The playlist to save travels through the manager's static slot, which is filled before the
	 * SAVE intent is sent.
	 */
	private void requestPlaylistSave()
	{
		// Create the playlist
		Intent intent = new Intent("com.dradatec.karamna.Podcast23899.PlaylistManager.action.SAVE", null, this, Podcast23899_PlaylistManager.class);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Podcast23899_playlist.json");
		Podcast23899_PlaylistManager.setLoadedPlaylist(playlist);
		
		// Start the intent
		startService(intent);
	}
	
	//
	// Playlist Manager Receiver
	//
	
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist with repeat
		 * forced to OFF and shuffle from getPlaybackOrder, attach it to the service and rebuild
		 * the adapter; only a load saves it back, and only an expansion stops the spinner.
		 * PLAYLIST_NOT_LOADED falls back to expanding, and ERROR stops the spinner for
		 * ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			
			// Handle it
			action = intent.getAction();
			if ("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) // reloaded
			{
				// Get the state
				boolean playlistChanged = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Get parameters
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist playlistInBundle = Podcast23899_PlaylistManager.getLoadedPlaylist();
				if (playlistInBundle != null)
				{
					// Apply the settings
					playlist = playlistInBundle;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					setupAdapter();
					
					// Now save the playlist
					requestPlaylistSave();
					
					// Now connect the playlist to the service
					if (playlistChanged)
					{
						// Notify the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					// Invalidate the panel, so the refresh icon is updated
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) // expanded
			{
				// Get the state
				boolean playlistChanged = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				
				// Get parameters
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist playlistInBundle = Podcast23899_PlaylistManager.getLoadedPlaylist();
				if (playlistInBundle != null)
				{
					// Apply the settings
					playlist = playlistInBundle;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					setupAdapter();
					
					// Now connect the playlist to the service
					if (playlistChanged)
					{
						// Notify the service
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					// Invalidate the panel, so the refresh icon is updated
					supportInvalidateOptionsMenu();
				}
				
				// Stop the refresh icon
				stopRefresh();
			}
			else if ("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) // saved
			{
				// Do nothing
			}
			else if ("com.dradatec.karamna.Podcast23899.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the status from the playlist manager
				String statusString = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Get the status
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
						// Stop the refresh icon
						stopRefresh();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	//
	// Set Ringtone Receiver
	//
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone results are received and ignored, so registering this receiver triggers no
		 * visible action.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			
			// Handle it
			action = intent.getAction();
			if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) // set ringtone
			{
				// Do nothing
			}
			else if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) // error
			{
				// Do nothing
			}
		}
	}
	
	//
	// Audio Cache Service Receiver
	//
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * STATUS_CHANGE redraws the list; DELETED shows a toast when the deleted uri belongs to
		 * this playlist; LOADED for either "audio_cache.dat" or "Podcast23899_cache.dat" runs a
		 * cache sync and redraws; ERROR shows a non-empty message as a toast.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			
			// Handle it
			action = intent.getAction();
			if ("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE".equals(action)) // status change
			{
				// Redraw the list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED".equals(action) // downloaded
					|| "com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) // already in cache
			{
				// Get parameters
				String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
				{
					// Look up the item
					playlist.indexOf(fromUri);
				}
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.DELETED".equals(action)) // Deleted cached file
			{
				// Get parameters
				String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
				{
					// Check if the file was in the playlist
					int index = playlist.indexOf(fromUri);
					if (index != -1)
					{
						// Notify the user that the file was deleted
						Toast.makeText(Podcast23899.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.LOADED".equals(action)) // Loaded
			{
				// Trigger an existing-tracks check
				String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				// Only the shared cache file and this screen's own cache file, the two named in
				// the merge, trigger a sync.
				if ((filename != null)
						&& (filename.equals("audio_cache.dat")
								|| filename.equals("Podcast23899_cache.dat")))
				{
					startCacheSync();
					
					// Redraw the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.CANCELLED".equals(action)) // cancelled
			{
				// Do nothing
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.ERROR".equals(action)) // error
			{
				// Get the error message
				String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0))
				{
					// Show the message
					Toast.makeText(Podcast23899.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	//
	// Audio Service Receiver
	//
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every audio broadcast is dropped unless the service plays this playlist. STATE_CHANGED
		 * redraws the list, POSITION_CHANGED moves the seek bar and time text when a seek bar
		 * exists, and ERROR shows the message through showTrackTitle, which also keeps it for
		 * recreation.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action;
			int position;
			
			// Handle it
			action = intent.getAction();
			
			// Only handle events for this playlist
			if (!isPlaylistPlaying())
			{
				return;
			}
			
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position change
				if (seekBar != null)
				{
					// Get the position
					position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.format(position));
					}
				}
			}
			else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				
			}
			else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.dradatec.karamna.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (message != null)
				{
					showTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * False for a null uri or for the uri recorded in lastBadHtml, which sends dialog 3 straight
	 * to empty metadata.
	 */
	private boolean isNewTrackHtml(String uri)
	{
		return (uri != null) && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Clears the fetch state at once, then posts the rest to the handler: it removes the progress
	 * dialog, fills the trackInfo fields and shows dialog 2. With metadata the title becomes the
	 * track title, two line breaks and the song title, and the stream details list status,
	 * listeners, peak, maximum and bitrate on separate lines; artist, album and year are always
	 * emptied, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		// Cancel the task
		trackInfoTask = null;
		gettingTrackItem = null;
		
		// Remove dialog
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Remove the dialog
					removeDialog(3);
					
					// Get the line separator
					String lineBreak = System.getProperty("line.separator");
					
					// Fetch title and stream details
					if ((metadata == null) || (metadata == TrackMetadata2.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						trackInfoTitle = (metadata.getSongTitle().length() > 0)
								? item.title + lineBreak + lineBreak + metadata.getSongTitle() : item.title;
						trackInfoShoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineBreak
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ lineBreak
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ lineBreak
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ lineBreak
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// Show dialog
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.logEvent("Podcast", "Show Track Info",
							isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * Builds "title (artist, album, date) uri" and wraps it in the listening-to string; for
	 * example, title "Ep 1", artist "A", album "B" and no date give "Ep 1 (A, B) u" for uri "u".
	 * An empty title leaves just the uri, and with neither the listening-to string wraps empty
	 * text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		
		if (item != null)
		{
			String title = item.title;
			String uri = item.uri;
			if ((title != null) && (title.length() > 0))
			{
				String subTitle;
				
				// Get the subtitle fields
				subTitle = null;
				String artist = item.artist;
				String album = item.album;
				String year = item.date;
				final boolean showArtist = (artist != null) && (artist.length() > 0);
				final boolean showAlbum = (album != null) && (album.length() > 0);
				final boolean showYear = (year != null) && (year.length() > 0);
				
				// Build the full title
				if (showArtist || showAlbum || showYear)
				{
					// Append the title
					subTitle = title + " (";
					
					// Append the subtitle
					if (showArtist)
					{
						// Append the artist
						subTitle += artist;
			
						// Append the album
						if (showAlbum)
						{
							subTitle += ", " + album;
						}
						
						// Append the year
						if (showYear)
						{
							// The date is parsed and formatted as an abbreviated date for the
							// current locale.
							Date date = DateParser.parse(year);
							subTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (showAlbum)
					{
						subTitle += album;
						
						// Append the year
						if (showYear)
						{
							Date date = DateParser.parse(year);
							subTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (showYear)
					{
						Date date = DateParser.parse(year);
						subTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					// Add the closing parenthesis
					subTitle += ")";
				}
				
				if ((subTitle != null) && (subTitle.length() > 0))
				{
					title = subTitle;
				}
				
				// Check if there was a title
				if (title.length() > 0)
				{
					title += " ";
				}
				
				text = title + uri;
			}
			else if ((uri != null) && (uri.length() > 0))
			{
				text = item.uri;
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Wraps the play intent as a service PendingIntent with no flags under the caller's request
	 * code, which must differ per use so an earlier token with other extras is not returned.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist,
			int trackIndex, String title, int requestCode)
	{
		Intent intent;
		
		// Create the play intent
		intent = buildPlayIntent(context, playlist, trackIndex, title);
		
		// Set up the pending intent 
		return PendingIntent.getService(context, requestCode, intent, 0);
	}
	
	/**
	 * Builds a PLAY intent for the audio service with the track index, player type 2, the playlist
	 * id when a playlist exists, the manager's action prefix and a non-empty title, and attaches a
	 * second service PendingIntent for the manager's load intent on "Podcast23899_playlist.json",
	 * under its own fresh request code.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist,
			int trackIndex, String title)
	{
		// Create an intent to play the item
		Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
				context, AudioService.class);
		intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
		if (playlist != null)
		{
			intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast23899_PlaylistManager.getActionPrefix());
		
		// Specify a title
		if ((title != null) && !title.isEmpty())
		{
			intent.putExtra("com.dradatec.karamna.extra.TITLE", title);
		}
		
		// Create a pending intent to load the playlist
		Intent loadIntent = Podcast23899_PlaylistManager
				.createLoadIntent(context, "Podcast23899_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		
		// Put the pending intent in the service intent
		intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		
		// Return the intent
		return intent;
	}
	
	/**
	 * Copies the service position to the seek bar and time text, showing "0:00" when the position
	 * is -1, and reposts itself through progressUpdater every 1000 ms while the service is
	 * playing; it stops once playback stops, the service is gone or the seek bar is cleared.
	 */
	final class CurrentTimeUpdater implements Runnable
	{
		@Override
		public void run()
		{
			// Get the current progress
			if (audioService != null)
			{
				// Check if we have a seek bar
				if (seekBar != null)
				{
					// Get the song position
					int currentPosition = audioService.getCurrentPosition();
					
					if (currentPosition != -1)
					{
						// Set the position on the progress bar
						seekBar.setProgress(currentPosition);
						
						if (currentTimeView == null)
						{
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.format(currentPosition));
						}
					}
					else
					{
						// Set the position on the progress bar
						seekBar.setProgress(currentPosition);
						
						if (currentTimeView == null)
						{
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}
					
					// Check if we're playing, and keep updating if so
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	}
	
	/**
	 * The text is stored before the view is touched, so it is kept for onSaveInstanceState even
	 * when no title view is found.
	 */
	private void showTrackTitle(String title)
	{
		statusText = title;
		
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}
	
	/**
	 * The binder exposes the service through serviceReference, whose get() may give null, and that
	 * case is checked. When the service already holds a non-empty copy of this playlist, that
	 * instance is adopted so both share one cursor and state; when it holds none or an empty one,
	 * this playlist is pushed to it; a different non-empty playlist is left alone. Then a cache
	 * sync runs and a pending autoplay plays, from autoPlayTrack or from track 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder)
		{
			// Get the bound audio service
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist playlistInService = audioService.getPlaylist();
				if ((playlistInService != null) && (playlistInService.size() != 0))
				{
					if (playlist.isSamePlaylist(playlistInService))
					{
						// Attach the playlist
						playlist = playlistInService;
						
						// Tell the audio service to activate itself
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						
						// Update the view adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playlistInService);
						}
					}
				}
				else
				{
					// Let the audio service know about the new playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				
				// Sync the cache states
				startCacheSync();
				
				// Check if we have auto play pending
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// Refresh the options menu
			supportInvalidateOptionsMenu();
		}
		
		// Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Set the params
			serviceBound = false;
		}
	};
	
	/**
	 * Makes "audio_cache.dat" the current cache file and merges "Podcast23899_cache.dat" into it,
	 * gives the adapter the service so rows show download states, and starts a sync that
	 * reconciles those states with disk and the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName component, IBinder binder)
		{
			// Get the bound cache service
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Podcast23899_cache.dat");
			
			// Tell the service if the playlists match
			if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setAutoPlay(true);
			}
			
			// Update the UI
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService(cacheService);
			}
			
			// Start the cache sync task
			startCacheSync();
		}
		
		// The adapter loses its cache service so rows stop reading a service that has gone.
		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Set the params
			cacheBound = false;
			loadTask = null;
			
			// Update the UI
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheService((PlaylistLoader)null);
			}
		}
	};
	
	/**
	 * Each run toggles the time text between visible and invisible and then flips the flag; the
	 * flag starts false, so the first run hides the text.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Toggle visibility
				if (titleBlinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				// Toggle the flag
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private boolean titleBlinkVisible = false;
	
	/**
	 * One shared instance, so CurrentTimeUpdater reposts this same runnable each second.
	 */
	private Runnable progressUpdater = new CurrentTimeUpdater();
}
