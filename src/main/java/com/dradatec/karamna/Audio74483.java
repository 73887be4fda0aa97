/*
 * An Android activity that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with seek, play/pause, prev/next, shuffle and repeat controls. onStart binds the
 * audio and cache services and registers local broadcast receivers. Service callbacks and
 * broadcasts from the audio service and the playlist manager service then update the shared
 * playlist, seek bar, time labels and title. The playlist is either built at once from resource
 * arrays or, when expandable, loaded, expanded and saved by the playlist manager, which hands
 * results back through a static loaded-playlist slot plus a broadcast. Context-menu actions cover
 * ringtones (after write-settings and storage permission steps), track-info dialogs fed by
 * background tasks, and cached downloads. onStop unbinds and unregisters everything, so service
 * fields may be null or stale at any time.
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
 * Audio player for the Audio Activity in the Audio module.
 */
public class Audio74483 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener,
	ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener
{	
	private static boolean showPlaylistHint = true;
	
	/**
	 * Static, so one policy object is shared by every instance of this activity; isAdAllowed
	 * consults it with the key "none".
	 */
	private static AndromoActivity.AdPolicy adHelper = new AndromoActivity.AdPolicy();
	
	private LocalBroadcastManager localBroadcastManager;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Index handed to ResourceHelper.getTitle to build the fallback share text when no track text
	 * exists; nothing in this class changes it from -1.
	 */
	int defaultIndex = -1;
	/**
	 * The context-menu code and track index of a ringtone request, held across the write-settings
	 * screen, the rationale dialog and the permission popup. -1 in both means nothing is pending,
	 * and every path that finishes or abandons a request resets both to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestTrack = -1;
	
	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still hold
	 * the service this activity has unbound from; every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private Playlist playlist;
	private PlaylistLoader infoDialogTask;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state and compared with the
	 * no-track string to decide whether the service's now-playing text may overwrite the title.
	 */
	private String statusText;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * normalColor tints the transport buttons and time labels, and activeColor tints the shuffle
	 * and repeat indicators; applyThemeColors recomputes both from the toolbar theme or a given
	 * tint.
	 */
	private int controlsBackgroundColor;
	private int normalColor = 0xdfffffff;
	private int activeColor = 0xdfffffff;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private Toast toast = null;
	
	private boolean retainingConfig;
	/**
	 * bindRequested is set as soon as bindService is called, before onServiceConnected sets
	 * serviceBound. onStart checks both so it never binds twice while a connection is pending, and
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Found in onCreateOptionsMenu only while needRefreshAction is set, and null otherwise;
	 * stopRefreshProgress uses the null case to defer its work through progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Fixed switches in this class that decide which context-menu entries are added and honoured;
	 * shareAllowed is false, so the share entry is never added, and shareVisible false removes the
	 * share action from the options menu.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = false;
	private boolean shareVisible = false;
	/**
	 * True when the resource arrays call for asynchronous expansion by the playlist manager. It
	 * turns on the refresh action, the reload in onRestart and the save in onStop, and it is kept
	 * in instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a refresh-progress request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private boolean autoPlayPending;
	
	/**
	 * Built during construction on the main thread, so runnables posted from task callbacks run on
	 * the UI thread, where dialogs may be removed and shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. Whichever
	 * of onServiceConnected or refreshPlaylistView first has both a playlist and a service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * State of the track-info dialog, kept in fields so onPrepareDialog can fill the dialog and
	 * onSaveInstanceState can carry it across activity recreation.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info is being fetched. A non-null value in saved state means a fetch was running,
	 * which makes onCreate treat track info as being restored.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch returned null; isNewBadHtml uses it to skip
	 * a second fetch for that uri. It is volatile, so a write made from a task callback is seen by
	 * other threads.
	 */
	volatile String lastBadInfoHtml;
	boolean showingTrackInfo;
	
	/**
	 * Manages the AudioService connection
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The binder exposes the service through serviceReference, whose get() may yield null;
			// the code below checks audioService before each use.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			// The controls are refreshed first so they show the service's state before the
			// playlist is reconciled.
			refreshPlayerUi();
			
			// A service paused on this activity's playlist restarts the blinking current-time
			// label, which onStop had stopped.
			if(audioService != null && isCurrentPlaylistPlaying() && 
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if(blinkTask != null)
					blinkTask.start();
			}
			
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Auto-play may only start when the service is stopped, or paused on a different
				// playlist, so reconnecting never replaces a track the service is playing, nor
				// restarts this playlist while it is paused.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Service has empty queue, assign to it our queue.
					audioService.setPlaylist(playlist);
					// startPosition 0 with auto-play off makes the handed-over playlist queued
					// only, not started.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist))
				{
					// Our queue is the service queue.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					// The service's Playlist instance is adopted above so both sides share one
					// object, and the adapter is pointed at it so rows reflect the service's
					// current index.
					PlaylistAdapter adapter = 
						(PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// An AutoPlayTrack index wins over autoPlayPending. Both are cleared even when
				// auto-play was not allowed, so a later reconnection does not retry the request.
				if(autoPlayTrack >= 0)
				{
					if(autoPlayAllowed)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// The indicators are refreshed from the saved preferences, falling back to the
			// playlist or the service only when no preferences are available.
			updateShuffleIndicator(
				getShuffleMode());
			updateRepeatIndicator(
				getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName arg0) 
		{
			// Only serviceBound is cleared; audioService keeps its reference, and bindRequested
			// stays set, so onStart does not issue a new bind.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) 
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			
			// audio_cache.dat becomes the cache service's current file, and the per-activity
			// Audio74483_cache.dat is passed to mergeAndDeleteFile; this runs on every cache
			// connection.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio74483_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) 
		{
			cacheServiceBound = false;
			// The cache-bound flag is cleared here as well as in onStop, so onStart binds again
			// after the service goes away.
			infoDialogTask = null;
		}
	};
	
	/**
	 * Each tick toggles the current-time label between visible and invisible while playback is
	 * paused; showCurrentTime stops the timer and leaves the label visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() 
	{
		@Override
		public final void run() 
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Starts false, so the first blink tick hides the label and the next one shows it again.
	 */
	private boolean timeVisible = false;
	
	/**
	 * Reschedules itself every second only while the service reports playing, so the chain ends by
	 * itself on pause or stop; refreshPlayerUi starts a new chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run() 
		{
			if(audioService == null || seekBar == null)
				return;
			
			int currentPosition = audioService.getCurrentPosition();
			// -1 means the service has no position. The seek bar still receives -1, while the
			// label shows 0:00.
			if(currentPosition != -1)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	@Override 
	protected final String getAnalyticsCategory() 
	{ 
		return "Audio"; 
	}
	
	@Override 
	protected final boolean isDrawerEnabled() 
	{ 
		return false;
	}
	
	@Override 
	protected final void initContentView() 
	{ 
		setContentView(R.layout.audio_main); 
	}
	
	@Override 
	protected final String getActivityTitle() 
	{ 
		return getString(R.string.Audio74483_activity_title); 
	}
	
	@Override 
	public final String[] getActivityClasses() 
	{ 
		return getResources().getStringArray(R.array.activity_000_classes); 
	}
	
	@Override
	protected final boolean isAdAllowed()
	{
		// The base class decides ad display through this hook; the static policy answers for the
		// key "none".
		return adHelper.isAllowed(this, "none");
	}
	
	@Override
	public final void loadContentAd()
	{
		// The banner is placed into contentAdLayout after the base class has loaded its content
		// ad.
		super.loadContentAd();
		AdManager.showBanner(this, 
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Only MEDIA_MOUNTED counts. A read-only mount (MEDIA_MOUNTED_READ_ONLY) is reported as not
	 * mounted, which makes startSetRingtone refuse.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Expands the refresh item's action view to show progress. If the menu is not created yet,
	 * progressWhenReady is set so onCreateOptionsMenu calls this again once the item exists.
	 */
	private void stopRefreshProgress()
	{
		progressWhenReady = refreshMenuItem == null;
		if(!progressWhenReady)
			MenuItemCompat.expandActionView(refreshMenuItem);
	}
	
	/**
	 * Collapses the refresh action view and clears any deferred request. It runs when expansion
	 * finishes or fails, and in onStop.
	 */
	private void startRefreshProgress()
	{
		progressWhenReady = false;
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	
	/**
	 * Looks the seek bar up on every call, so it works after onStop discards view references. The
	 * controls reset to an empty state unless the service holds this activity's playlist.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar == null)
			return;
		
		if(audioService == null || !isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			
			showPlayPauseButtons(false);
			
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			showCurrentTime();
			
			// The rows are redrawn so they no longer reflect the service's state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
		else
		{
			seekBar.setEnabled(true);
			
			if(audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				
				// onStop and playTrack null trackTitleView, so the next refresh always takes the
				// service's now-playing text. Otherwise the title is replaced only when it is
				// unset or the no-track text, which keeps an error message shown earlier.
				if(trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track)))
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				
				int currentPosition = audioService.getCurrentPosition();
				if(currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				// getDuration returns -1 when unknown, which is shown as 0:00; the seek bar
				// maximum was already set from the same call.
				int totalTime = audioService.getDuration();
				if(totalTime != -1)
					setTotalTimeText(TimeFormatter.format(totalTime));
				else
					setTotalTimeText("0:00");
				
				// Starts the once-a-second progress updater while playing.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}
			

			// Only user drags seek, and only when the service holds this playlist; otherwise the
			// time label still follows the thumb, but playback is untouched.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(
					SeekBar seekBar, int progress, boolean fromUser) 
				{
					if(fromUser && audioService != null)
					{
						if(isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) { }

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) { }
			});
			
			// The pause button appears only while the service is playing this playlist.
			showPlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The playlist is placed in the manager's static loaded-playlist slot before SAVE starts, so
	 * the service finds it when handling the intent. Completion arrives as PLAYLIST_SAVED, which
	 * this activity ignores.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.dradatec.karamna.Audio74483.PlaylistManager.action.SAVE", 
			null, this, Audio74483_PlaylistManager.class);
		intent.putExtra(
			"com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74483_playlist.json");
		Audio74483_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	private void showCurrentTime() 
	{
		// Does nothing when the time view has not been looked up yet, since setCurrentTimeText
		// caches it lazily.
		if(blinkTask == null || currentTimeView == null)
			return;
		
		blinkTask.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", empty album and year
	 * "1999" give "Song (A, 1999)", and a web URL is then appended after a space. With no title
	 * the uri is used alone, and with neither the result is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String track = "";
		if(audioItem != null)
		{
			String title = audioItem.title;
			if(title != null && title.length() > 0)
			{
				track = title;
				
	        	String artist = audioItem.artist;
	        	String album = audioItem.album;
	        	String year = audioItem.year;
	
	        	boolean hasArtist = artist != null && artist.length() > 0;
	        	boolean hasAlbum = album != null && album.length() > 0;
	        	boolean hasYear = year != null && year.length() > 0;
	        	
	        	if(hasArtist || hasAlbum || hasYear)
	        	{
	        		track += " (";
	        		
	        		if(hasArtist)
	        		{
	        			track += artist;
	        			if(hasAlbum)
	        				track += ", " + album;
	        			if(hasYear)
	        				track += ", " + year;
	        		}
	        		else if(hasAlbum)
	        		{
	        			track += album;
	        			if(hasYear)
	        				track += ", " + year;
	        		}
	        		else if(hasYear)
	    				track += year;
	        		
	        		track += ")";
	        	}
	        	
		        // Only titled items reach this step, so a remote item with a title gets its uri
		        // appended; an untitled item already uses the uri as its whole text.
		        if(audioItem.isRemote())
	        	{
		        	if(track.length() > 0)
		        		track += " ";
	        		track += audioItem.uri;
	        	}
			}
			else if(audioItem.uri != null && audioItem.uri.length() > 0)
			{
				track = audioItem.uri;
			}
		}
		
    	// Example: track text "Song (A, 1999)" is wrapped by R.string.listening_to. An empty track
    	// gives an empty string, which callers replace with a default title.
    	String nowPlaying = track.length() > 0 ? getString(R.string.listening_to, track) : "";
    	return nowPlaying;
	}
	
	/**
	 * maxAge goes out as MAX_AGE_MILLISECS. The manager answers with PLAYLIST_LOADED, which
	 * installs the list, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
			"com.dradatec.karamna.Audio74483.PlaylistManager.action.LOAD", 
			null, this, Audio74483_PlaylistManager.class);
		intent.putExtra(
			"com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74483_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
	{
		// The in-progress markers are cleared at once, so a later save no longer reports a running
		// fetch. The dialog work is posted to the UI thread because this can be called from a task
		// callback.
		infoTask = null;
		trackInfoItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run() 
				{
					// The progress dialog is removed, not just dismissed, so the next showDialog
					// rebuilds it and runs onPrepareDialog, which starts a fresh fetch.
					Audio74483.this.removeDialog(CONTEXT_MENU_TRACKINFO);
					
					String extendedInfo = "";
					
					// Metadata is compared with the empty() marker by reference. Null or the
					// marker gives a plain title with no statistics. Example: song title "X" on
					// item "Radio" gives "Radio", two line separators, then "X".
					if(metadata != null && metadata != TrackMetadata2.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle().length() > 0 ? 
							item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : 
							item.title;
						
						// Any non-zero online value reads as online.
						String status = metadata.online != 0 ? 
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline);
						extendedInfo = 
							status +
						 lineSeparator + 
						getString(R.string.metadata_current_listeners, 
							metadata.currentListeners, metadata.uniqueListeners) +
						 lineSeparator +  
						getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
						 lineSeparator +  
						getString(R.string.metadata_max_listeners, metadata.maxListeners) +
						 lineSeparator +  
						getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = extendedInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(CONTEXT_MENU_TRACKINFO_DIALOG);

					// The label depends on whether the uri still differs from lastBadInfoHtml; the
					// fetch callback sets that field to this uri just before calling here when the
					// result was null.
					Analytics.logEvent(
						Audio74483.this.getAnalyticsCategory(), 
						"Show Track Info", 
						isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL and any other mode reset the shuffle drawable and use activeColor, while SHUFFLE
	 * keeps the current drawable and uses normalColor. It returns quietly when the controls layout
	 * has no indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator == null)
			return;
		
		switch(shuffle)
		{
		case SEQUENTIAL:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			break;
		default: 
			shuffleIndicator.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_shuffle_black_24dp));
			shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	
	/**
	 * The mode goes onto both the local and the service playlists. The local list is shuffled
	 * whenever SHUFFLE is set. The service list is reshuffled only when there is no local list, or
	 * hasSameOrder reports its order differs from the local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
	{
		Playlist servicePlaylist = null;
		if(playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if(shuffle == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if(audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffle;
			if(shuffle == Playlist.ShuffleMode.SHUFFLE && 
				(playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(shuffle);
		
		// Save preference
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// Stored by enum name under PLAYLIST_MODE. getSavedShuffleMode parses it back with
				// valueOf, so renaming a ShuffleMode constant makes a stored value fail to parse.
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView repeatIndicator = 
			(ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator == null)
			return;
		
		switch(repeat)
		{
		case OFF:
			repeatIndicator.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatIndicator.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_repeat_one_black_24dp));
			repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(
				ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
			repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatIndicator.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	
	/**
	 * The service receives the mode through setRepeatMode rather than through a field on its
	 * playlist, and the local playlist gets the field set directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeat);
		
		if(playlist != null)
			playlist.repeatMode = repeat;
		
		updateRepeatIndicator(repeat);
		
		// Save preference
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// Stored by enum name under REPEAT_MODE; getSavedRepeatMode parses it back with
				// valueOf.
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * One listener receives both OK and Cancel, telling them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, 
		DialogInterface.OnClickListener listener, 
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
	    .setMessage(message)
	    .setPositiveButton(android.R.string.ok, listener)
	    .setNegativeButton(android.R.string.cancel, listener)
	    .setOnCancelListener(cancelListener)
	    .create()
	    .show();
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this activity's playlist, and the buttons are looked up lazily.
	 */
	private void showPlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistPlaying();
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}
	
	private boolean isCachedFileAvailable(String fileName)
	{
		// False when the cache service is not bound or the name is null or empty. Otherwise it
		// checks whether a file exists at the path the cache service gives for the name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	// Hands the given playlist to the service, keeping the service's current track selected
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if(audioService == null || newPlaylist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null)
		{
			Playlist.clearCache();
			// When the service already holds a list equal to this activity's, index matching is
			// skipped and only the playback state is copied. A service list that is not the same
			// playlist as the new one makes the method return before anything is handed over.
			if(!servicePlaylist.isEqualTo(playlist))
			{
				if(!servicePlaylist.isSamePlaylist(newPlaylist))
					return;
				
				// The service's index is trusted only if, in the new list, it points at the
				// service's current item. Otherwise that item is searched for in the new list, first as an item,
				// then by uri.
				int currentIndex = servicePlaylist.getCurrentIndex();
				if(currentIndex == -1 || 
					!newPlaylist.isValidIndex(currentIndex) || !AudioItem.isSameTrack(newPlaylist.getItem(currentIndex), 
						audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if(current != null)
					{
						currentIndex = newPlaylist.indexOf(current);
						if(currentIndex == -1)
							currentIndex = newPlaylist.indexOf(current.uri);
					}
					else
						currentIndex = -1;
				}
				// Example: the service is at index 3 on item X, and the new list has X at 5. Index
				// 3 fails isSameTrack, indexOf(X) gives 5, and 5 becomes current. If X is missing
				// both ways, -1 fails isValidIndex and the new list keeps its own index.
				if(newPlaylist.isValidIndex(currentIndex))
					newPlaylist.setCurrentIndex(currentIndex);
			}
			// The service's playback state is copied into the new list before it replaces the
			// service's list.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v == null)
			return;
		
		int id = v.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				// Play always replaces the service's playlist with this one. It then starts the
				// play action at the playlist's current index, or 0 when there is no playlist;
				// without a connected service the tap does nothing.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", 
					(playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				startService(intent);

				Analytics.logEvent("Audio", "Play", "Audio74483");
			}
        }
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(
					audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(
					audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			// When the service is on another playlist, prev and next only move this playlist's
			// cursor and redraw the rows, without starting playback.
			if(isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(
					audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(
					audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences
			// first.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming each new
			// mode.
			Playlist.RepeatMode repeat = getRepeatMode();
			switch(repeat)
			{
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
			default:
				break;
			}
		}
	}
	
	/**
	 * One Toast is reused, so rapid mode changes replace the message instead of queueing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if(message == null || message.length() == 0)
			return;
		
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setActivityTitle(R.string.Audio74483_activity_title);

		// The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
		// from its own layout, which applyThemeColor later looks up.
		ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if(controlsView != null)
		{
			controlsView.setLayoutResource(R.layout.music_controls);
			controlsView.setInflatedId(View.NO_ID);
			if(controlsView.inflate() == null)
				controlsView.setVisibility(View.GONE);
		}
		
		// All transport and mode buttons route their clicks to onClick; the buttons are looked up
		// only if not cached yet.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
        if(pauseButton == null)
        	pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        	pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        	prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = 
			(ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
			shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = 
			(ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain R.id.recycler; it is dereferenced here without a null check, and
		// later code relies on it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// True when the info dialog was showing, or a fetch was running, at save time; either case
		// makes the playlist load below use a max age of 0.
		boolean restoringTrackInfo;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadInfoHtml = savedInstanceState.getString(
				"LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable(
				"GettingTrackInfo");
			if(trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(
				"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
				"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
				"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
				"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			trackInfoScrollY = 
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved title is shown right away, before the service connects, and
			// refreshPlayerUi later decides whether to replace it.
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;
		
		// Launch extras are read only on first creation, so a recreated activity does not
		// auto-play again.
		Intent intent = getIntent();
		if(savedInstanceState == null && intent != null)
		{
			autoPlayTrack = intent.getIntExtra(
				"AutoPlayTrack", -1);
			intent.getBooleanExtra(
				"fromNotification", false);
		}
		
		autoPlayPending = false;
		// When the manager is idle, the code chooses between asynchronous expansion and building
		// the list in place. When it is busy, only the flags are recomputed on a fresh start, and
		// refresh progress is shown while it expands.
		if(!Audio74483_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Audio74483_track_types,
				R.array.Audio74483_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a fresh start passes 86400000 ms, one day, as the max age; while the
				// info dialog is showing or being restored it passes 0.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays, with
				// the saved shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio74483/playlist_55";
				Playlist.PlaylistExpander tracks = expander.withResources(this, 
	        		R.array.Audio74483_track_files, 
	        		R.array.Audio74483_track_titles, 
	        		R.array.Audio74483_track_descriptions, 
	        		R.array.Audio74483_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio74483_track_types, 
					R.array.Audio74483_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio74483_PlaylistManager.isExpanding(this))
				stopRefreshProgress();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showBanner(this, 
			(LinearLayout)findViewById(R.id.contentAdLayout));
		
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        	displayRotation = display.getRotation();
		// -1 makes applyThemeColors derive the control tint from the toolbar theme.
		applyThemeColors(-1);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Seeds the manager's loaded-playlist slot with a playlist built only from id, source, modes
	 * and owner, then starts EXPAND with the four resource array ids. The manager is asked to save
	 * after expanding and answers with PLAYLIST_EXPANDED or an ERROR status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.dradatec.karamna.Audio74483.PlaylistManager.action.EXPAND", 
			null, getApplicationContext(), Audio74483_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio74483/playlist_55";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio74483_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Audio74483_track_files);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Audio74483_track_titles);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Audio74483_track_descriptions);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Audio74483_track_types);
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", 
			"Audio74483_playlist.json");
		intent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Refresh progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// startRefreshProgress.
		stopRefreshProgress();
	}
	     
	/**
	 * Creates the adapter on the first call and reuses it afterward, then restores the scroll
	 * position. A pending auto-play runs here under the same stopped, or paused-on-another-list,
	 * rule as onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
			return;
		
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_audio74483));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		restoreScrollPosition();

		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean queuesMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !queuesMatch))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				boolean queuesMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !queuesMatch))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// A named preferences file shared by every activity that uses this name, unlike
		// getPreferences, which savePlayerState uses for per-activity scroll state.
		return getSharedPreferences("com.dradatec.karamna.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * getSavedRepeatMode supplies OFF as its default, so it returns null only when getPrefs does;
	 * the playlist, service and OFF fallbacks apply only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Try to get the user's preferences
		Playlist.RepeatMode repeat = getSavedRepeatMode();
		
		// Finally fall back to defaults
		if(repeat == null)
		{
			if(playlist != null) // Playlist set
				repeat = playlist.repeatMode;
			else if(audioService != null) // From the service
				repeat = audioService.getRepeatMode();
			else // From the defaults
				repeat = Playlist.RepeatMode.OFF;
		}
		
		return repeat;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Try to get the user's preferences
		Playlist.ShuffleMode shuffle = getSavedShuffleMode();
		
		// Finally fall back to defaults
		if(shuffle == null)
		{
			if(playlist != null) // Playlist set
				shuffle = playlist.shuffleMode;
			else if(audioService != null) // From the service
				shuffle = audioService.getShuffleMode();
			else // From the defaults
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffle;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
		// constant name.
		return prefs != null 
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) 
			: null;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// Same scheme as the repeat mode: SEQUENTIAL is the default name, and valueOf throws for
		// an unknown stored name.
		return prefs != null 
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) 
			: null;
	}
	
	private void restoreScrollPosition()
	{
		// Reads the activity-private preferences that savePlayerState writes; with nothing saved
		// it scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), plus the
	 * playlist's playback state name and current index.
	 */
	private void savePlayerState()
	{
		if(layoutManager == null)
			return;
		
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(listIndex == RecyclerView.NO_POSITION)
			listIndex = 0;
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putInt("listIndex", listIndex);
				
				if(playlist != null)
				{
					editor.putString(
						"playerState", 
						playlist.playbackState.name());
					editor.putInt(
						"currentTrack", 
						playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	@Override 
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{ 
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// The fetch item is saved only while a fetch is running, so onCreate sees it as a sign of
		// an interrupted fetch.
		if(trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read from the live view only while it is showing;
		// otherwise no offset is saved, and onCreate reads 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
			
		if (!cacheServiceBound)
		{
			// The bindService result is stored directly, so onStop unbinds whenever the bind was
			// accepted, even before the connection callback has run.
			cacheServiceBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// bindRequested blocks a second bind while the first connection is still pending.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent(
				"com.dradatec.karamna.audio.action.START",
				null, Audio74483.this, AudioService.class);
			intent.putExtra(
				"com.dradatec.karamna.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		
		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them. The null check pairs with onStop, which unregisters each one and
		// nulls it.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.dradatec.karamna.broadcast.STATE_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			filter.addAction("com.dradatec.karamna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Refreshes the controls from whatever service reference is held; the real state arrives
		// in onServiceConnected.
		refreshPlayerUi();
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
		
		// Scroll position and playback state are saved on every pause, so restoreScrollPosition
		// finds them after the activity returns.
		savePlayerState();
		
		retainingConfig = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Returning after onStop, an expandable list is re-expanded when the manager's status is
		// EXPANDED, and reloaded with a one-day max age when it is SAVED; other statuses leave it
		// as is.
		if(playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus status = Audio74483_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	@Override
	public void onStop() 
	{
		super.onStop();
		
		// The playlist is saved only when the manager does not report saving or expanding.
		if(playlistExpandable && !Audio74483_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// The blink starts again when the service reconnects while paused.
		showCurrentTime();

		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// Unbinds when a bind was requested, even if the connection never arrived, and resets both
		// flags so onStart binds again.
		if(serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Discard UI references
		trackTitleView = null;
		seekBar = null;
		
		// Any shown refresh progress is collapsed, since the expansion broadcast can no longer
		// reach this activity once its receiver is unregistered.
		startRefreshProgress();
	}
	
	@Override 
	public void onDestroy() 
	{
		// A running info task is cancelled so its callback does not post dialog work for a
		// destroyed activity.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the system write-settings screen: if the permission is now granted, the stored
		// ringtone request continues at the storage-permission step; otherwise it is dropped.
		if(requestCode == REQUEST_CODE_WRITE_SETTTINGS_PERMISSION)
		{
			if(canWriteSettings())
			{
				if(pendingRequestType != -1 && pendingRequestTrack != -1)
					ensureStoragePermission(pendingRequestType, pendingRequestTrack);
			}
			else
			{
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the context-menu code, so it selects the ringtone type. An empty
		// grantResults array, as on a cancelled request, starts nothing, and the pending pair is
		// cleared afterwards for every code, including those passed to the base class.
		switch(requestCode)
		{
		case CONTEXT_MENU_SETRINGTONE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		case CONTEXT_MENU_SETNOTIFICATIONSOUND:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case CONTEXT_MENU_SETALARMSOUND:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}
	
	/**
	 * Ids for showDialog: 2 builds the filled info dialog, and 3 builds the progress dialog whose
	 * prepare step starts the fetch.
	 */
	final static int CONTEXT_MENU_TRACKINFO_DIALOG = 2;
	final static int CONTEXT_MENU_TRACKINFO = 3;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id)
		{
		case CONTEXT_MENU_TRACKINFO_DIALOG:
			// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach its
			// children; OK and back both clear showingTrackInfo.
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);
			final AlertDialog infoDialog = new AlertDialog.Builder(this)
	    		.setTitle(R.string.track_info_dialog_title)
	    		.setView(trackInfoView)
	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	    		{
					@Override
					public final void onClick(DialogInterface dialog, int which) 
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
	    		{
					@Override
					public final void onCancel(DialogInterface dialog) 
					{
						showingTrackInfo = false;
					}
				})
				.create();
			dialog = infoDialog;
			break;
		case CONTEXT_MENU_TRACKINFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the task and removes the dialog, so the next showDialog builds a
			// fresh one and starts a new fetch.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog) 
				{
					if(infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;
						removeDialog(CONTEXT_MENU_TRACKINFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		case CONTEXT_MENU_TRACKINFO_DIALOG:
		{
			// Each of the five rows, with its heading and divider line, is shown only when its
			// text is non-empty; otherwise all three views are set to GONE.
			if(!showingTrackInfo || trackInfoView == null)
				break;
			
			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(title != null)
			{
				String titleString = getString(R.string.track_has_no_title);
				if(trackInfoTitle != null && trackInfoTitle.length() > 0)
					titleString = trackInfoTitle;
				title.setText(titleString);
			}
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistRow = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if(artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if(artistRow != null)
					artistRow.setVisibility(View.VISIBLE);
				if(artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if(artistRow != null)
					artistRow.setVisibility(View.GONE);
				if(artistText != null)
					artistText.setVisibility(View.GONE);
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumRow = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if(albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if(albumRow != null)
					albumRow.setVisibility(View.VISIBLE);
				if(albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if(albumRow != null)
					albumRow.setVisibility(View.GONE);
				if(albumText != null)
					albumText.setVisibility(View.GONE);
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearRow = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if(yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if(yearRow != null)
					yearRow.setVisibility(View.VISIBLE);
				if(yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if(yearRow != null)
					yearRow.setVisibility(View.GONE);
				if(yearText != null)
					yearText.setVisibility(View.GONE);
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastRow = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if(shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if(shoutcastRow != null)
					shoutcastRow.setVisibility(View.VISIBLE);
				if(shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if(shoutcastRow != null)
					shoutcastRow.setVisibility(View.GONE);
				if(shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionRow = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if(descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if(descriptionRow != null)
					descriptionRow.setVisibility(View.VISIBLE);
				if(descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scrollView != null)
					{
						// The scroll is posted so it runs after layout gives the scroll view its
						// content height; it happens only when there is a description.
						scrollView.post(new Runnable()
						{
							@Override
						    public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
						    }
						});
					}
				}
			}
			else
			{
				if(descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if(descriptionRow != null)
					descriptionRow.setVisibility(View.GONE);
				if(descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
			break;
		}
		// Showing this dialog is what starts the fetch: each showDialog call runs this prepare
		// step, which reads trackInfoItem and starts a task for it.
		case CONTEXT_MENU_TRACKINFO:
		{
			final AudioItem item = trackInfoItem;
			if(item == null)
			{
				// The posted runnable removes the progress dialog after this prepare step
				// finishes, since it cannot be removed while it is being prepared.
				if(handler != null)
				{
					handler.post(new Runnable() 
					{
						@Override
						public final void run() 
						{
							removeDialog(CONTEXT_MENU_TRACKINFO);
							Toast.makeText(Audio74483.this, 
								R.string.error_could_not_get_selected_item, 
								Toast.LENGTH_LONG).show();
						}
					});
				}
				Analytics.logEvent(
					"Audio", "Show Track Info", "Error (AudioItem null)");
				break;
			}
			
			if(item.type.isLiveStream())
			{
				// A live stream is fetched only when its uri is not the one whose last fetch
				// returned null; otherwise the dialog opens at once with the empty marker and no
				// statistics.
				if(isNewBadHtml(item.uri))
				{
					this.trackInfoItem = item;
					HtmlFetchTask.Listener callback = 
						new HtmlFetchTask.Listener() 
					{
						@Override
						public final void onMetadataLoaded(TrackMetadata2 metadata) 
						{
							// A null result records this uri, so the next request for it skips the
							// network fetch.
							if(metadata == null)
								lastBadInfoHtml = item.uri;
							showTrackInfo(item, metadata);
						}
					};
					HtmlFetchTask task = new HtmlFetchTask(callback);
					infoTask = task;
					task.execute(item.uri);
				}
				else
					showTrackInfo(item, TrackMetadata2.empty());
			}
			else
			{
				this.trackInfoItem = item;
				TrackInfoTask.Listener callback = 
					new TrackInfoTask.Listener() 
				{
					@Override
					public final void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) 
					{
						infoTask = null;
						trackInfoItem = null;
						if(Audio74483.this.handler != null)
						{
							Audio74483.this.handler.post(new Runnable()
							{
								@Override
								public final void run() 
								{
									Audio74483.this.removeDialog(CONTEXT_MENU_TRACKINFO);
									// An all-null result means nothing was read, so the item's own
									// title is used and the artist, album and year rows stay
									// hidden.
									if(title == null && album == null && artist == null && year == null)
									{
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
									}
									else
									{
										trackInfoTitle = title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
									}
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(CONTEXT_MENU_TRACKINFO_DIALOG);
								}
							});
						}
					}
				};
				if(item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try 
					{
						// Build the asset path of the track
						String track = item.uri;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String assetDir = (playlist != null) ? playlist.folder : null;
						String path = 
							(assetDir == null || "".equals(assetDir)) ? 
							track : assetDir + "/" + track;
						
						task.execute(getAssets().openFd(path));
					} 
					catch(IOException e) 
					{
						// A missing or unopenable asset clears the fetch state and replaces the
						// progress dialog with an error toast.
						e.printStackTrace();
						
						infoTask = null;
						trackInfoItem = null;
						if(handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run() 
								{
									removeDialog(CONTEXT_MENU_TRACKINFO);
									Toast.makeText(Audio74483.this, 
										R.string.error_could_not_get_selected_item, 
										Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				}
				else
				{
					// Remote files go through RemoteInfoTask, which receives the uri and reports
					// through the same listener.
					RemoteInfoTask task = new RemoteInfoTask(callback);
					infoTask = task;
					task.execute(item.uri);
				}
			}

			break;
		}
		}
	}
	
	private boolean isNewBadHtml(String url)
	{
		// True for any non-null url except the last one whose metadata fetch came back null.
		return url != null && !url.equals(lastBadInfoHtml);
	}
	
	private void ensureStoragePermission(int requestCode, int index)
	{
		// The request is recorded first, because the rationale dialog and the permission popup
		// both finish asynchronously and read the pending pair later.
		pendingRequestType = requestCode;
		pendingRequestTrack = index;
		if (ContextCompat.checkSelfPermission(
			this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
			!= PackageManager.PERMISSION_GRANTED) 
		{
			// The popup uses the context-menu code as its request code, which
			// onRequestPermissionsResult maps back to a ringtone type.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showConfirmDialog(getString(
					R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() 
				{
				    @Override
				    public final void onClick(DialogInterface dialog, int which) 
				    {
				    	switch(which)
				    	{
				    	case DialogInterface.BUTTON_POSITIVE:
							// Show permission request popup
							ActivityCompat.requestPermissions(
								Audio74483.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingRequestType);
				    		break;
				    	case DialogInterface.BUTTON_NEGATIVE:
				    	default:
				    		pendingRequestType = -1;
				    		pendingRequestTrack = -1;
				    	    break;
				    	}
				    }
				},
				new DialogInterface.OnCancelListener() 
				{
				    @Override
				    public final void onCancel(DialogInterface dialog) 
				    {
				    	pendingRequestType = -1;
				    	pendingRequestTrack = -1;
				    }
				});
			}
			else
			{
				// Show permission request popup
				ActivityCompat.requestPermissions(
					this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else 
		{
			// With the permission already held, the job starts at once and the pending pair is
			// cleared.
			switch(requestCode)
			{
			case CONTEXT_MENU_SETRINGTONE:
				startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_SETNOTIFICATIONSOUND:
				startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_SETALARMSOUND:
				startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}	    	
	}

	private void ensureWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestType = requestCode;
		pendingRequestTrack = index;
		
		// On OK the system write-settings screen opens for this package, and the answer comes back
		// in onActivityResult under REQUEST_CODE_WRITE_SETTTINGS_PERMISSION; Cancel or back drops
		// the pending request.
		showConfirmDialog(getString(
			R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() 
		{
		    @Override
		    public final void onClick(DialogInterface dialog, int which) 
		    {
	    	switch(which)
	    	{
	    	case DialogInterface.BUTTON_POSITIVE:
	    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.dradatec.karamna"));
				startActivityForResult(intent, REQUEST_CODE_WRITE_SETTTINGS_PERMISSION);
	    		break;
	    	case DialogInterface.BUTTON_NEGATIVE:
	    	default:
	    		pendingRequestType = -1;
	    		pendingRequestTrack = -1;
	    	    break;
	    	}
		    }
		},
		new DialogInterface.OnCancelListener() 
		{
		    @Override
		    public final void onCancel(DialogInterface dialog) 
		    {
		    	pendingRequestType = -1;
		    	pendingRequestTrack = -1;
		    }
		});
	}

	private static final int REQUEST_CODE_WRITE_SETTTINGS_PERMISSION = 50;
	
	/**
	 * Context-menu group ids. Each menu item's id carries the track index, so
	 * onContextItemSelected reads the track from getItemId and the action from getGroupId.
	 */
	private static final int CONTEXT_MENU_GETINFO = 6;
	private static final int CONTEXT_MENU_SETRINGTONE = 1;
	private static final int CONTEXT_MENU_SETNOTIFICATIONSOUND = 2;
	private static final int CONTEXT_MENU_SETALARMSOUND = 3;
	private static final int CONTEXT_MENU_SHARETRACK = 4;
	
	private static final int CONTEXT_MENU_CACHE = 11;
	private static final int CONTEXT_MENU_CACHE_SILENT = 12;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;
	private static final int CONTEXT_MENU_CANCEL = 13;
	private static final int CONTEXT_MENU_AUTOPLAY = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int track)
	{
		// An invalid track index adds no entries at all. The ringtone entry also requires
		// telephony, which hasTelephony assumes when no TelephonyManager is available.
		if(playlist == null || !playlist.isValidIndex(track))
			return;
		
		AudioItem item = playlist.getItem(track);
		
		if(item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GETINFO, track, 
				0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if(ringtoneAllowed && hasTelephony())
		{
			menu.add(CONTEXT_MENU_SETRINGTONE, track, 
				0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed)
		{
			menu.add(CONTEXT_MENU_SETNOTIFICATIONSOUND, track, 
				0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed)
		{
			menu.add(CONTEXT_MENU_SETALARMSOUND, track, 
				0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed)
		{
			menu.add(CONTEXT_MENU_SHARETRACK, track, 
				0, R.string.audio_context_menu_share);
		}
	}
	
	@Override 
	public boolean onContextItemSelected(MenuItem item) 
	{	
		boolean result;
		final int index = item.getItemId();
		// An item id of -1 means no track index is attached, so the base class handles it.
		if(index != -1)
		{
			int groupId = item.getGroupId();
			Intent intent = null;
			switch(groupId)
			{
			case CONTEXT_MENU_GETINFO:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						trackInfoItem = audioItem;
						// Showing the progress dialog starts the fetch in onPrepareDialog, using
						// trackInfoItem set here.
						showDialog(CONTEXT_MENU_TRACKINFO);
					}
				}
				break;
			case CONTEXT_MENU_SETRINGTONE:
				if(ringtoneAllowed)
				{
					// Write-settings permission comes first (always true before API 23), and
					// storage permission second; each step resumes the next through the pending
					// pair.
					if(canWriteSettings())
						ensureStoragePermission(groupId, index);
					else
						ensureWriteSettingsPermission(groupId, index);
				}
				break;
			case CONTEXT_MENU_SETNOTIFICATIONSOUND:
				if(notificationAllowed)
				{
					if(canWriteSettings())
						ensureStoragePermission(groupId, index);
					else
						ensureWriteSettingsPermission(groupId, index);
				}
				break;
			case CONTEXT_MENU_SETALARMSOUND:
				if(alarmAllowed)
				{
					if(canWriteSettings())
						ensureStoragePermission(groupId, index);
					else
						ensureWriteSettingsPermission(groupId, index);
				}
				break;
			case CONTEXT_MENU_SHARETRACK:
			{
				if(shareAllowed)
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null)
						{
				        	// An empty share text falls back to R.string.listening_to wrapped
				        	// around the title at defaultIndex.
				        	String nowPlaying = buildNowPlayingText(audioItem);
				        	if(nowPlaying.length() == 0)
				        		nowPlaying = getString(R.string.listening_to,
				        			ResourceHelper.getTitle(this, defaultIndex));
				        	
				        	intent = new Intent(Intent.ACTION_SEND);
				        	
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
								Toast.LENGTH_LONG).show();	
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();	
					}
		    		
		    		if(intent != null)
		    			startActivity(intent);    
				}
				break;
			}
			case CONTEXT_MENU_CACHE:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && 
						!audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own RequestCodes.next() value, so the system
						// does not merge it with another PendingIntent whose intent differs only
						// in extras.
						int autoplayRequestCode = RequestCodes.next();
						Intent autoplayIntent = new Intent(
							"com.dradatec.karamna.audio.action.PLAY", 
							null, this, AudioService.class);
						autoplayIntent.putExtra(
							"com.dradatec.karamna.extra.TRACK_INDEX", index);
						autoplayIntent.putExtra(
							"com.dradatec.karamna.extra.PLAYER_TYPE", 0);
						if(playlist != null)
							autoplayIntent.putExtra(
								"com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
						autoplayIntent.putExtra(
							"com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", 
							Audio74483_PlaylistManager.getPrefix());
						String title = audioItem.title;
						if(title != null && !title.isEmpty())
							autoplayIntent.putExtra("com.dradatec.karamna.extra.TITLE", title);
						
						// The auto-play intent carries a second PendingIntent that reloads the
						// saved playlist file, along with the playlist id and manager prefix, so
						// the service can find the list again once the download finishes.
						Intent loadIntent = Audio74483_PlaylistManager.createLoadIntent(
							this, "Audio74483_playlist.json");
						autoplayIntent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayPendingIntent = PendingIntent.getService(
							this, autoplayRequestCode, autoplayIntent, 0);
						
						if(autoplayPendingIntent != null)
						{
							// The download starts on the bound cache service directly, or through
							// a DOWNLOAD intent when the service is not bound.
							if(audioCacheService != null)
								audioCacheService.startDownload(audioItem.uri, false, 
									true, autoplayPendingIntent);
							else
							{
								Intent cacheIntent = new Intent(
									"com.dradatec.karamna.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
									"com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra(
									"com.dradatec.karamna.extra.AUTOPLAY", true);
								cacheIntent.putExtra(
									"com.dradatec.karamna.extra.AUTOPLAY_INTENT", 
									autoplayPendingIntent);
								startService(cacheIntent);	    
							}
							
							Analytics.logEvent("Audio", "Play", "Audio74483");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_CACHE_SILENT:
			{
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null && audioItem.isDownloadable() && 
						!audioItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							// Same download as above, but without an auto-play intent, so nothing
							// plays when it finishes.
							audioCacheService.downloadFile(audioItem.uri, false);
						}
						else
						{
							intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", 
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_CANCEL:
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_AUTOPLAY:
			case CONTEXT_MENU_PLAY:
				playTrack(index);
				Analytics.logEvent("Audio", "Play", "Audio74483");
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the selected row is the current track of the
				// playlist the service holds.
				if(audioService != null && playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_STOP:
				if(audioService != null && playlist != null && 
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case CONTEXT_MENU_RESET:
				if(audioService != null && playlist != null)
				{
					// The current track is rewound in the service, and its saved cache progress is
					// zeroed when the cache service is bound; for any other row only the cache
					// progress is zeroed.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(index), 0);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(index), 0);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_CACHE_DELETE:
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", 
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
			result = super.onContextItemSelected(item);
		return result;	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// shareVisible is false in this class, so the share action is removed from the menu.
		if(shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is replayed here.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady)
				stopRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.createOptionsMenu(menuInflater, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if(subMenu != null)
			{
				// The checked submenu items follow the saved modes, so the menu agrees with the
				// indicators each time it opens.
				MenuItem checkedItem = subMenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL 
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if(subMenu != null)
			{
				int checkedId = R.id.repeat_mode_off;
				switch(getRepeatMode())
				{
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if(checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch(item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Scroll and playback state are saved before the list is re-expanded from its
			// resources.
			savePlayerState();
			expandPlaylist();
			Analytics.logEvent("Audio", "Refresh", "Audio74483");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
			break;
		// The repeat items are handled only with a playlist loaded; otherwise they go to the base
		// class.
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
				handled = false;
			break;
		case R.id.share:
		{
			String nowPlaying = "";
			// The service's now-playing text is preferred, with a remote item's uri appended;
			// otherwise the text is built from this playlist's current item.
			if(audioService != null && audioService.hasTrack())
			{
				String text = audioService.getNowPlayingText();
				if(text != null && text.length() > 0 
					&& !text.equals(getString(R.string.no_track)))
					nowPlaying = getString(R.string.listening_to, text);
				
				AudioItem current = audioService.getCurrentItem();
				if(current != null && current.isRemote())
				{
					if(nowPlaying.length() > 0)
						nowPlaying = nowPlaying + " ";
					nowPlaying = nowPlaying + current.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			String shareText = nowPlaying.length() == 0 
				? getString(R.string.listening_to, ResourceHelper.getTitle(this, defaultIndex)) 
				: nowPlaying;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		// The shuffle items report unhandled after setting the mode, so the base class also sees
		// them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(String text)
	{
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	private void setTrackTitle(String title)
	{
		// The text is always stored in statusText, even when the view is missing, so it survives
		// into saved state.
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	private void playTrack(int i)
	{
		// The index is set on this playlist before the adapter is asked for the item, so the
		// adapter must hold this playlist. Without a found item or a connected service nothing
		// further happens.
		if(playlist != null)
			playlist.setCurrentIndex(i);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = adapter != null ? adapter.getItem(i) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, 
				Audio74483.this, audioService.getClass());
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", i);
			startService(intent);
			
			// Clearing the cached title view makes the next refreshPlayerUi take the service's
			// now-playing text.
			trackTitleView = null;
			// When not bound, the play intent itself is used to bind, and onServiceConnected
			// refreshes the UI; otherwise the UI refreshes right away.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}
	
	private void applyThemeColors(int color)
	{
		// -1 means derive normalColor from the toolbar theme's primary text colour; when the theme
		// attribute is 0, normalColor keeps its previous value.
		if(color == -1)
		{
			// Derive the control tint from the toolbar theme
	        int theme = ThemeUtils.getThemeAttrResId(
				this, R.attr.toolbar_theme);
	        if(theme != 0)
	        {
	        	normalColor = ThemeUtils.getPrimaryTextColor(
	        		ThemeUtils.createThemedContext(this, theme));
	        }
		}
		else
			normalColor = color;
		
		// activeColor defaults to normalColor and is replaced by the theme's secondary text
		// colour, which receives normalColor as its fallback argument.
		activeColor = normalColor;
        int theme = ThemeUtils.getThemeAttrResId(
			this, R.attr.toolbar_theme);
        if(theme != 0)
        {
        	activeColor = ThemeUtils.getSecondaryTextColor(
        		ThemeUtils.createThemedContext(this, theme), normalColor);
        }
		
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
			playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setTextColor(normalColor);

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null)
			currentTime.setTextColor(normalColor);

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if(prevButton != null)
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if(nextButton != null)
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null)
			shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null)
			repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null)
			totalTime.setTextColor(normalColor);
	}
    
	@Override
    protected final void applyThemeColor(int backgroundColor, int tintColor)
    {
		// A background of -1 leaves the controls background as it is. The tint is passed on to
		// applyThemeColors, where -1 means it is derived from the theme.
		if(backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = 
            	(LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            	musicControls.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColors(tintColor);
	}

	/**
	 * Play indicated track in list
	 */
	@Override
	public final void onTrackClicked(int i)
	{
		// Negative positions, such as a row that is no longer bound, are ignored.
		if(i < 0)
			return;
		
		playTrack(i);
		Analytics.logEvent("Audio", "Play", "Audio74483");
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime write-settings permission, so this is always true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? Settings.System.canWrite(this)
			: true;
	}

	private boolean hasTelephony()
	{
    	TelephonyManager tm = 
    		(TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
    	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
    	// none.
    	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The checks run in order: storage mounted, playlist present, valid item, not a live stream,
	 * and telephony for the ringtone type. Each failure shows its own toast, and the result of a
	 * started job arrives as RINGTONE_SET or ERROR at SetRingtoneReceiver.
	 */
	private void startSetRingtone(int index, int ringtoneType) 
	{
		if(!isExternalStorageMounted()) 
		{
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(ringtoneType)), 
				Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) 
				? playlist.getItem(index) 
				: null;
			if(item != null)
			{
				if(!item.type.isLiveStream())
				{
					if(!hasTelephony() && ringtoneType == 
						RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi, 
							Toast.LENGTH_LONG).show();
						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", 
						ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, 
							getRingtoneTypeName(ringtoneType)), 
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
					Toast.LENGTH_LONG).show();	
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, 
				Toast.LENGTH_LONG).show();	
		}
	}

	private String getRingtoneTypeName(int type)
	{
		int nameId = 0;
		switch (type) 
		{
		case RingtoneManager.TYPE_RINGTONE:
			nameId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			nameId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types have names; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}
	
	/**
	 * Walks the playlist off the UI thread, reconciling each cache entry with the files on disk
	 * and the service's state. It returns whether any entry changed, so onPostExecute redraws the
	 * rows. The activity field must be set before execute, and the loop stops early once
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio74483 activity;
		
        @Override
        protected final Object doInBackground(Object... params) 
        {
        	boolean changed = false;
        	
        	if(activity.playlist != null && activity.audioCacheService != null)
    		{
        		boolean offline = CachePreferences.isCacheEnabled();
        		boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
        		
        		if(activity.audioService != null)
    			{
        			boolean current = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
        			AudioItem currItem = current 
        				? activity.audioService.getCurrentItem() 
        				: AudioItem.empty();
        			int n = activity.playlist.size();
        			for( int i=0; i < n && !isCancelled(); i++)
        			{
    		            AudioItem audioItem = activity.playlist.getItem(i);
    		            if(audioItem == null)
    		            	continue;
    		            
    		            String filename = audioItem.uri;
    		            boolean currentItem = audioItem.isSameAs(currItem);
    		            
    		            if(activity.audioCacheService.isInCache(filename))
    		            {
    		            	CacheItem item = activity.audioCacheService
    		            		.getCacheItem(filename);
    		            	if(item.downloaded)
    		            	{
        		            	// A downloaded flag survives only with the cache enabled and the
        		            	// file present; for example, with the cache disabled the flag is
        		            	// cleared even if the file exists.
        		            	if(!(offline && activity.isCachedFileAvailable(item.fileName)))
        		            	{
        		            		activity.audioCacheService.setDownloaded(filename, false);
        		            		changed = true;
        		            	}
    		            	}
    		            	else if(item.state == CacheItem.CacheState.DOWNLOADED)
    		            	{
    		            		if(offline && activity.isCachedFileAvailable(item.fileName))
    		            		{
    		            			activity.audioCacheService.setDownloaded(filename, true);
    		            		}
    		            		else
    		            		{
    		            			activity.audioCacheService.setState(filename, 
    		            				CacheItem.CacheState.NONE);
    		            		}
    		            		changed = true;
    		            	}
    		            	CacheItem.CacheState oldState = item.state;
    		            	// A queued entry is restarted only when auto-download is enabled and
    		            	// the item is a downloadable, non-live track.
    		            	if(downloadAllowed && oldState == CacheItem.CacheState.QUEUED)
    		            	{
    		            		// Restart a queued item
    		            		if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
    		            		{
    		            			activity.audioCacheService.downloadFile(
    		            				audioItem.uri, false);
    		            		}
    		            	}
    		            	else if(oldState == CacheItem.CacheState.PLAYING || 
    		            		oldState == CacheItem.CacheState.STREAMING)
    		            	{
    		            		// A PLAYING or STREAMING mark on anything other than the service's
    		            		// current item becomes STOPPED.
    		            		if(!current || !currentItem)
    		            		{
        		            		activity.audioCacheService.setState(filename, 
        		            			CacheItem.CacheState.STOPPED);
        		            		changed = true;
    		            		}
    		            	}
    		            }
    		            if(current && currentItem)
 		            	{
 		            		CacheItem.CacheState newState;
                            // The current item takes its state from the service; a stopped service
                            // leaves the entry as it is.
                            if(activity.audioService.isPlaying())
                            	newState = activity.audioService.isStreaming() 
                            		? CacheItem.CacheState.STREAMING 
                                    : CacheItem.CacheState.PLAYING;
                            else if(activity.audioService.isPaused())
                            	newState = CacheItem.CacheState.PAUSED;
                            else
                            	continue;
                            
                           	activity.audioCacheService.setState(filename, newState);
                           	changed = true;
 		            	}
        			}
    			}
    			else
        		{
        			// Without a service only the downloaded-file checks run, and playback marks
        			// are left untouched.
        			int n = activity.playlist.size();
        			for( int i=0; i < n && !isCancelled(); i++)
        			{
    		            AudioItem audioItem = activity.playlist.getItem(i);
    		            if(audioItem == null)
    		            	continue;
    		            
    		            String filename = audioItem.uri;
    		            
    		            if(activity.audioCacheService.isInCache(filename))
    		            {
    		            	CacheItem item = activity.audioCacheService
    		            		.getCacheItem(filename);
    		            	if(item.downloaded)
    		            	{
        		            	if(!(offline && activity.isCachedFileAvailable(item.fileName)))
        		            	{
        		            		activity.audioCacheService.setDownloaded(filename, false);
        		            		changed = true;
        		            	}
    		            	}
    		            	else if(item.state == CacheItem.CacheState.DOWNLOADED)
    		            	{
    		            		if(offline && activity.isCachedFileAvailable(item.fileName))
    		            		{
    		            			activity.audioCacheService.setDownloaded(filename, true);
    		            		}
    		            		else
    		            		{
    		            			activity.audioCacheService.setState(filename, 
    		            				CacheItem.CacheState.NONE);
    		            		}
    		            		changed = true;
    		            	}
    		            }
        			}
        		}
    		}
            else if(activity.playlist != null)
            {
            	AudioCacheService audioCacheService = activity.audioCacheService;
            }
        	
        	return changed;
        } 
        
        @Override
        protected final void onCancelled() 
        {
        }
        
        @Override
        protected final void onPostExecute(Object result) 
        {
        	boolean changed = (Boolean)result;
    		// The rows are redrawn only when something changed and the task was not cancelled.
    		if(!isCancelled() && changed && activity.recyclerView != null)
    		{
	    		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	    		if(adapter != null)
	    			adapter.notifyDataSetChanged();
    		}
        }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(final Context context, final Intent intent) 
	    {
	    }
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(final Context context, final Intent intent) 
	    {
	    	String action = intent.getAction();
	    	
	    	// Broadcasts about another playlist are ignored entirely.
	    	if(!isCurrentPlaylistPlaying())
	    		return;
	    	
	    	if("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action))
	    	{
                String stateName = intent.getStringExtra("com.dradatec.karamna.extra.STATE");
	    		intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
	            // The state extra must name a PlaybackState constant, since valueOf throws for a
	            // null or unknown name.
	            switch(AudioService.PlaybackState.valueOf(stateName)) 
	    		{
	    		case Preparing:
	    			if(audioService != null)
	    				setTrackTitle(audioService.getNowPlayingText());
	    			showPlayPauseButtons(true);
					showCurrentTime();
	                if(seekBar != null)
	                	seekBar.setProgress(0);
                	setCurrentTimeText("0:00");
		    		break;
                case Stopped:
                	if(seekBar == null)
                		seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if(seekBar != null)
                    	seekBar.setProgress(0);
                	setCurrentTimeText("0:00");
					showPlayPauseButtons(false);
					showCurrentTime();
	                // On stop the title is blanked unless it already shows the no-track text.
	                if(statusText != null && !statusText.equals(getString(R.string.no_track)))
	                	setTrackTitle("");
	                break;
	    		case Playing:
                	refreshPlayerUi();
					showPlayPauseButtons(true);
					showCurrentTime();
					break;
                case Paused:
					showPlayPauseButtons(false);
					// The label blinks while paused until the next state change calls
					// showCurrentTime.
					if(blinkTask != null)
						blinkTask.start();
					break;
	            default:
	    			break;
	    		}
	            // Every state change redraws the rows so they show the new state.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if(adapter != null)
	            	adapter.notifyDataSetChanged();
	    	}
	    	else if("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action))
			{
                if(seekBar == null)
                	return;

                // A missing position extra reads as 0.
                int position = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
			}
	    	else if("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	            String nowPlaying = intent.getStringExtra(
            		"com.dradatec.karamna.extra.NOW_PLAYING_TEXT");
	            // Empty text shows the no-track string, while new text that arrives after the
	            // service has stopped blanks a title that is already set.
	            if(nowPlaying == null || nowPlaying.length() == 0)
	            	nowPlaying = getString(R.string.no_track);
	            else
	            {	
	            	if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
	            		statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
	            }
            	setTrackTitle(nowPlaying);
	    	}
	    	else if("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    		// Nothing to update on a track change
	    	}
	    	else if("com.dradatec.karamna.broadcast.ERROR".equals(action))
	    	{
	    		// The error message replaces the title until the next now-playing text or state
	    		// change.
	    		String error = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
	    		if(error != null)
	    			setTrackTitle(error);
	    	}
	    }
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(final Context context, final Intent intent) 
	    {
	    	String action = intent.getAction();
	    	
	    	// A successful result is not shown; an error is shown in a toast
	    	if("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action))
	    	{
	    	}
	    	else if("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
	    	{
	    		// The message comes from the service's error extra.
	    		Toast.makeText(Audio74483.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
	    	}
	    }
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
	    @Override
	    public void onReceive(final Context context, final Intent intent) 
	    {
	    	String action = intent.getAction();
	    	
	    	if("com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    	{
	    		// Computed before the playlist field is replaced, so it tells whether the service
	    		// held the old list or none at all.
	    		boolean sameQueue = audioService != null && 
	    			(audioService.getPlaylist() == null || 
	    			audioService.getPlaylist().isSamePlaylist(playlist));
            	// The modes are read before the swap, so any fallback uses the previous playlist
            	// rather than the loaded one.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist loadedPlaylist = Audio74483_PlaylistManager.getLoadedPlaylist();
	    		if(loadedPlaylist != null)
	    		{
		    		playlist = loadedPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		updateServicePlaylist(playlist);
		    		
		    		refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// The loaded list is written back through the manager after it has been
					// installed.
					savePlaylist();
	    			
                	if(sameQueue)
                	{
                		audioService.setPlaylist(playlist);
                		audioService.startPosition = 0;
                	}
	                
	                refreshPlayerUi();

					if(audioService != null && isCurrentPlaylistPlaying() && 
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if(blinkTask != null)
							blinkTask.start();
					}
	    		}
	    	}
	    	else if("com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    	{
	    		// A failed load falls back to building the list from resources.
	    		expandPlaylist();
	    	}
	    	else if("com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    	{
	    		// Same installation as a load, except that the manager already saved the list
	    		// after expanding, so nothing is saved here.
	    		boolean sameQueue = audioService != null && 
	    			(audioService.getPlaylist() == null || 
	    			audioService.getPlaylist().isSamePlaylist(playlist));
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist loadedPlaylist = Audio74483_PlaylistManager.getLoadedPlaylist();
	    		if(loadedPlaylist != null)
	    		{
		    		playlist = loadedPlaylist;
		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		updateServicePlaylist(playlist);
		    		
		    		refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	                
                	if(sameQueue)
                	{
                		audioService.setPlaylist(playlist);
                		audioService.startPosition = 0;
                	}
	    		}
	    		
	    		// Refresh progress ends whether or not a playlist arrived.
	    		startRefreshProgress();
	    	}
	    	else if("com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	    	{
	    		// Nothing to do once the playlist is saved
	    	}
	    	else if("com.dradatec.karamna.Audio74483.PlaylistManager.broadcast.ERROR".equals(action))
	    	{
	    		String statusStr = intent
	    			.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
	    		
	    		if(statusStr != null)
	    		{
	    			// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
	    			// stops the refresh progress.
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
	    			switch(status)
	    			{
	    			case ERROR_EXPANDING:
		    			startRefreshProgress();
	    				break;
	    			default:
	    				break;
	    			}
	    		}
	    	}
	    }
	}
}
