/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, rewind,
 * stop, download, cancel, delete and share it. onStart binds a playback service and a cache
 * service and registers three local broadcast receivers; onStop undoes all of it, and most methods
 * check the service fields for null before use. The receivers match each broadcast to the shown
 * episode by comparing its URI with getCurrentFileUri, then update the status text, seek bar,
 * download bar and menu items. The shown episode is trackIndex within playlist; showTrack sets it
 * and refreshes the whole screen. Seek positions are stored per URI in the cache service so a
 * later play can resume from them.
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
 * Screen for a single episode; the overridden hooks supply the title, ad policy, drawer, theme
 * colors, analytics category and layout to the base activity, while the rest drives playback and
 * caching.
 */
public class Podcast23899_Episode extends AndromoActivity {

	/**
	 * Toggled on every blink tick; its value decides whether that tick shows or hides the current
	 * time text.
	 */
	private boolean blinkVisible;
	/**
	 * Last header color passed to applyThemeColor; it is only replaced when a color other than -1
	 * arrives.
	 */
	private int headerColor;

	
	/** FileDownloaderReceiver registers for FileDownloader broadcasts. */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Each branch first requires the broadcast's source URI to equal the shown episode's URI,
		 * so progress, cancellation or errors of other downloads never touch this screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Progress broadcasts carry bytes so far and the total; a missing extra reads as 0.
			if ("com.dradatec.karamna.FileDownloader.broadcast.PROGRESS".equals( action )) {
				String fromUri = intent.getStringExtra( "com.dradatec.karamna.extra.FROM_URI" );
				// The length check matters because getCurrentFileUri returns an empty string when
				// no item is shown; without it an empty source URI would match.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() )) {
					long progressBytes = intent.getLongExtra( "com.dradatec.karamna.extra.PROGRESS_BYTES", 0L );
					long totalBytes = intent.getLongExtra( "com.dradatec.karamna.extra.TOTAL_BYTES", 0L );

					// With a known total the status reads as bytes of total and the bar is
					// updated; a total of 0 or less shows only the bytes so far and leaves the bar
					// as it was.
					if (totalBytes > 0L) {						
						setStatusMessage( TimeFormatter.formatByteProgress( context, progressBytes, totalBytes, context.getString( R.string.downloading_x_of_y_bytesize  ) ) );
						
						// ProgressBar takes int values, so both counts go through the same
						// toProgressValue call to keep max and progress on one scale.
						int intProgressBytes = TimeFormatter.toProgressValue( progressBytes );
						int intTotalBytes = TimeFormatter.toProgressValue( totalBytes );
						
						// The bar is looked up once and kept; onStop does not clear this field,
						// unlike seekBar and statusText.
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
						}

						if (downloadProgress != null) {
							downloadProgress.setMax( intTotalBytes );
							downloadProgress.setProgress( intProgressBytes );
							// The bar hides itself once converted progress reaches the total, e.g.
							// max 500 and progress 500 gives GONE, and shows while progress is
							// below it.
							downloadProgress.setVisibility( intProgressBytes < intTotalBytes ? View.VISIBLE : View.GONE );
						}
					}
					else {
						// Without a usable total only the running byte count is formatted.
						setStatusMessage( TimeFormatter.formatByteCount( context, progressBytes, context.getString( R.string.downloading_x_bytesize ) ) );
					}					
					
					updateCacheMenuItems();	// download progress updated, so update the menu items
				}
			}
			else if ("com.dradatec.karamna.FileDownloader.broadcast.CANCELLED".equals( action )) {
				String fromUri = intent.getStringExtra( "com.dradatec.karamna.extra.FROM_URI" );				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() )) {
					// A cancelled download shows the CANCELLED label and hides the bar, which the
					// progress branch would otherwise leave showing.
					setStatusText( CacheItem.CacheState.CANCELLED );
					hideDownloadProgress();

					updateCacheMenuItems();	// download cancelled, so update the menu items
				}
			}
			else if ("com.dradatec.karamna.FileDownloader.broadcast.ERROR".equals( action )) {
				String fromUri = intent.getStringExtra( "com.dradatec.karamna.extra.FROM_URI" );				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() )) {
					String errorMessage = intent.getStringExtra( "com.dradatec.karamna.extra.ERROR_MESSAGE" );
					// A non-empty message from the downloader is shown inside the error_message
					// template; a missing or empty one falls back to the generic ERROR label.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
					} else {
						setStatusText( CacheItem.CacheState.ERROR );
					}
					hideDownloadProgress();
					
					updateCacheMenuItems();	// download error, so update the menu items
				}
			}
		}
	}

	
	/***
	 *** AudioServiceReceiver registers for AudioService broadcasts.
	 ***/
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Keeps the controls in step with the playback service: STATE_CHANGED drives buttons,
		 * blinking and status, POSITION_CHANGED moves the bar and saves the position, and
		 * TRACK_CHANGED can switch the shown episode.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals( action )) {
				String state = intent.getStringExtra( "com.dradatec.karamna.extra.STATE" );
				int playerType = intent.getIntExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 0 );
				AudioItem currentItem = intent.getParcelableExtra( "com.dradatec.karamna.extra.CURRENT_ITEM" );


				// A state change applies to this screen only when all five checks pass: player
				// type 2, a loaded playlist, its current index equal to the shown track, an item
				// in the broadcast, and that item the same as the playlist's current one. Example:
				// the service plays index 3 while index 5 is shown, so the bar resets to 0:00, the
				// play button shows and blinking stops.
				if (playerType != 2
						|| playlist == null
						|| currentItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !currentItem.isSameAs( playlist.getCurrentItem() )
						) {
					resetProgress();
					updatePlayPauseButtons( false );
					stopTimeBlink();
				}
				else {
					// valueOf needs the STATE extra to be the exact name of a PlaybackState
					// constant; any other string, or a missing one, throws.
					updatePlaybackState( AudioService.PlaybackState.valueOf( state ) );

					// Only the Playing state refreshes the goto menu item.
					if (AudioService.PlaybackState.valueOf( state ) == AudioService.PlaybackState.Playing) {
						// update 'Goto current track' menu item (there may not have been a current track playing until now)
						updateGotoMenuItem();
					}
				}
			}
			else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals( action )) {
				String fileUri = intent.getStringExtra( "com.dradatec.karamna.extra.FILE" );
				// isCurrentFile rejects null and empty URIs, so position broadcasts for other
				// files leave the bar alone.
				if (isCurrentFile( fileUri )) {	// position changed, so update UI it
					int seekPosition = intent.getIntExtra( "com.dradatec.karamna.extra.SEEK_POSITION", 0 );
	
					// getSeekBar finds the bar again when onStop has cleared the field; with no
					// bar the position is still saved below.
					if (getSeekBar() != null) {								
						seekBar.setProgress( seekPosition );
						setCurrentTimeText( TimeFormatter.format( seekPosition ) );
					}					
					
					// Every position broadcast for the shown file is written to the cache while it
					// is bound; restoreSavedProgress and refreshPlaybackUi read it back later.
					if (audioCacheService != null) {
						// store progress so we can continue playback from cache later
						audioCacheService.setProgress( fileUri, seekPosition );
					}
				}				
			}
			else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
				// nothing to update for now playing text
			}
			else if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals( action )) {
				// This local shadows the field of the same name, which is reached through
				// Podcast23899_Episode.this; a missing extra gives -1.
				int trackIndex = intent.getIntExtra( "com.dradatec.karamna.extra.TRACK_INDEX", -1 );
				// The screen follows a track change only when the index differs and this
				// activity's playlist is the one loaded in the service; track changes in another
				// playlist are ignored.
				if (trackIndex != Podcast23899_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack( trackIndex );
				}
			}
			else if ("com.dradatec.karamna.broadcast.ERROR".equals( action )) {
				// Playback error broadcasts are not matched by URI, so the ERROR label appears for
				// any error while the service is bound.
				if (audioService != null) {
					setStatusText( CacheItem.CacheState.ERROR );
				}
			}
		}
	}

	/** AudioCacheServiceReceiver registers for AudioCacheService broadcasts. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Mirrors the cache service's view of the shown episode in the status text and in the
		 * download, cancel and delete menu items.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradatec.karamna.AudioCache.broadcast.LOADED".equals( action )) {
				String filename = intent.getStringExtra( "com.dradatec.karamna.extra.FILENAME" );
				if (filename != null) {
					// Only these two file names count; they are the files passed to setCurrentFile
					// and mergeAndDeleteFile when the cache service connects or onStart finds it
					// already bound.
					if (filename.equals( "audio_cache.dat" ) || filename.equals( "Podcast23899_cache.dat" )) {
						// cache data loaded, so update the menu items
						updateCacheMenuItems();
					}
				}
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADING".equals( action )) {
				String fromUri = intent.getStringExtra( "com.dradatec.karamna.extra.FROM_URI" );
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() )) {
					updateCacheMenuItems();	// download started, so update the menu items
				}
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED".equals( action )
					|| "com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ))
			{
				// A finished download and a file that was already cached are handled alike.
				String fromUri = intent.getStringExtra( "com.dradatec.karamna.extra.FROM_URI" );
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() )) {
					// The download bar is hidden first, then menus and status switch to the
					// downloaded state.
					hideDownloadProgress();
					updateCacheMenuItems();			// download completed, so update the menu items
					
					setStatusText( CacheItem.CacheState.DOWNLOADED );
					// saveProgressAndStatus stores the player position together with DOWNLOADED
					// when the service is playing this URI, and only the state otherwise.
					saveProgressAndStatus( fromUri, CacheItem.CacheState.DOWNLOADED );
				}				
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.DELETED".equals( action )) {
				String fromUri = intent.getStringExtra( "com.dradatec.karamna.extra.FROM_URI" );
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() )) {
					// restore status text to the player status after being DELETED
					setStatusMessage( context.getString( R.string.status_deleted ) );

					// The deleted message stays for 4.5 seconds, then the runnable puts back a
					// status that reflects the player: playing, paused, or else the cache state of
					// the shown URI.
					if (handler != null) {
						handler.postDelayed( new Runnable() {
							@Override
							public void run() {
								// The runnable runs later on the main thread, so either service
								// may have been unbound by onStop in between; each is checked
								// again before use.
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText( CacheItem.CacheState.PLAYING );
									}
									else if (audioService.isPaused()) {
										setStatusText( CacheItem.CacheState.PAUSED );
									}
									else {
										if (audioCacheService != null) {
											CacheItem.CacheState status = audioCacheService.getState( getCurrentFileUri() );
											setStatusText( status );
										}
									}
								}
								else {
									if (audioCacheService != null) {
										CacheItem.CacheState status = audioCacheService.getState( getCurrentFileUri() );
										setStatusText( status );
									}									
								}

								updateCacheMenuItems();	// download removed, so update the menu items
							}
						}, 4500L );		// show status change for a few seconds before clearing it
					}

					// The toast appears at once, independently of the delayed status restore.
					Toast.makeText( Podcast23899_Episode.this, context.getString( R.string.downloaded_file_deleted ), Toast.LENGTH_LONG ).show();
				}
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.CANCELLED".equals( action )) {
				// A cancel from the cache service updates only the status label and the menus.
				String fromUri = intent.getStringExtra( "com.dradatec.karamna.extra.FROM_URI" ); 				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() )) {
					setStatusText( CacheItem.CacheState.CANCELLED );
					updateCacheMenuItems();	// download cancelled, so update the menu items
				}
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.ERROR".equals( action )) {
				// Same message rule as the downloader's error branch: a non-empty message goes
				// into the error template, otherwise the ERROR label is shown.
				String fromUri = intent.getStringExtra( "com.dradatec.karamna.extra.FROM_URI" ); 				
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals( getCurrentFileUri() )) {
					String errorMessage = intent.getStringExtra( "com.dradatec.karamna.extra.ERROR_MESSAGE" );
					
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage( context.getString( R.string.error_message, errorMessage ) );
					} else {
						setStatusText( CacheItem.CacheState.ERROR );
					}

					updateCacheMenuItems();	// download error, so update the menu items
				}
			}
			else if ("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE".equals( action )) {
				// STATUS_CHANGE names the episode with the FILE extra rather than FROM_URI.
				String updatedFileUri = intent.getStringExtra( "com.dradatec.karamna.extra.FILE" );
				if (updatedFileUri != null && updatedFileUri.length() > 0 && updatedFileUri.equals( getCurrentFileUri() )) {
					String statusString = intent.getStringExtra( "com.dradatec.karamna.extra.STATUS" );
					if (statusString != null) {
						// The STATUS extra must be the name of a CacheState constant or valueOf
						// throws; a missing extra is skipped.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf( statusString );
						setStatusText( status );
						updateCacheMenuItems();	// status changed, so update the menu items
					}
				}
			}
		}
	}

	
	/*** Setup audio service access ***/
	private boolean serviceConnected;
	/**
	 * Set when bindService is called and cleared only in onStop; together with serviceConnected it
	 * keeps onStart from binding twice.
	 */
	private boolean bindRequested;
	/**
	 * Null until the binder hands over a live service, and again after a disconnect or onStop.
	 */
	private AudioService audioService;
	/**
	 * Binds this screen to the playback service; on connect it syncs the UI, reconciles playlists
	 * and restarts the paused-time blink.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bindRequested stays true, so onStart issues no second bind; the binding itself is
			// released in onStop.
			serviceConnected = false;
			audioService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {			
			// The binder holds the service through serviceReference. If that reference is already gone,
			// return without marking the connection as made.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) return;
			
			// serviceConnected becomes true only here, after a live service was obtained.
			serviceConnected = true;
			
			// Syncs the seek bar, times and play/pause buttons with the service before the
			// playlists are reconciled.
			refreshPlaybackUi();			
			
			if (playlist != null) {
				Playlist curPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is simply replaced by this screen's
				// playlist and player type.
				if (curPlaylist == null || curPlaylist.size() == 0) {
					// no playlist was set yet, so do this first
					audioService.setPlaylist( playlist );
					// 2 is the same value every intent from this activity puts in PLAYER_TYPE, and
					// the state receiver ignores broadcasts with any other type.
					audioService.playerType = 2;
				}
				else {
					// For the same playlist the service's instance is adopted, so current index
					// and playback state come from the object the service is actually using.
					if (playlist.isSamePlaylist( curPlaylist )) {
						// same playlist, so update our view of it
						playlist = curPlaylist;
					}
					else {
						// not the same playlist, so replace current playlist (unless it is playing)
						AudioService.PlaybackState state = curPlaylist.playbackState;
						// A different playlist replaces the service's only when that one is idle;
						// while it is preparing, playing or paused it keeps running untouched.
						if (state != AudioService.PlaybackState.Preparing
								&& state != AudioService.PlaybackState.Playing
								&& state != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist( playlist );
							audioService.playerType = 2;												
						}
					}
				}

				// update menu state since service enabled is known now
				supportInvalidateOptionsMenu();

				// blink the time when this track is the paused one
				if (audioService != null)
				{
					// Blinking starts only when the shown track is the current index, the service
					// is paused, and the paused item is this playlist's current item.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
							{
								if (currentItem.isSameAs( audioService.getCurrentItem() ) ) {
									startTimeBlink();
								}
							}
						}
					}
				}
						
			} else {
				// check if audioService has a playlist, then get it and display it
				Playlist curPlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the activity adopts a non-empty service playlist
				// of player type 2 whose owner name equals this class name or appears within it,
				// e.g. this class name minus its _Episode suffix, and shows that playlist's
				// current track.
				if (curPlaylist != null && curPlaylist.size() > 0 && audioService.playerType == 2) {
					String thisClassName = getClass().getName();
					if (thisClassName.equals(curPlaylist.ownerClassName) || thisClassName.contains(curPlaylist.ownerClassName)) {
						playlist = curPlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}
	};


	/** Setup cache service access. */
	private AudioCacheService audioCacheService;
	/**
	 * Set when the cache service is started and bound in onStart; cleared only in onStop.
	 */
	private boolean cacheBindRequested;
	/**
	 * True from connect until disconnect or onStop.
	 */
	private boolean cacheBound;
	/**
	 * Binds to the cache service, which holds download state and saved positions per URI.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service comes through a reference held by the binder, as for the playback
			// service, and may be null when that reference is gone.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The cache files are loaded before the state lookups below, so refreshCacheStatus and
			// restoreSavedProgress see stored items.
			if (audioCacheService != null) {
				// ensure the cache files are loaded, so we can find downloaded files				
				audioCacheService.setCurrentFile( "audio_cache.dat" );
				audioCacheService.mergeAndDeleteFile( "Podcast23899_cache.dat" );

			    if (playlist != null) {
			        AudioItem item = playlist.getItem( trackIndex );
			        // The status text shows the item's cache state, and its saved position is
			        // restored unless the service is on this exact track, in which case the live
			        // position from refreshPlaybackUi stands.
			        if (item != null) {
			            // looks for the cache item to find how it displays
			            refreshCacheStatus( item.uri );

			            // if the audio service is not playing or item is not current playing one
			            if (audioService == null || (!playlist.isSamePlaylist(audioService.getPlaylist()) || !(audioService.getPlaylist().getCurrentIndex() == trackIndex))) {
			                // then restore the last saved progress, this enables user to resume playback at stored point
							restoreSavedProgress( item.uri );
			            }
			        }

			        // Menu items depend on the cache service, so they are brought up to date now
			        // that it is bound.
			        updateCacheMenuItems();
				}
			}
		}
	};

	
	/** The receivers for AudioService and AudioCacheService broadcasts. */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
	 * null field means not registered.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	
	/** The local broadcast manager for service broadcasts. */
	private LocalBroadcastManager localBroadcastManager;

	
	/** The current & last loaded playlist. */
	private Playlist playlist;


	/** The menu item references. */
	private MenuItem gotoCurrentItem;
	/**
	 * Filled in onCreateOptionsMenu and null until the options menu exists; every use checks for
	 * null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	
	/**  The view references. */
	private SeekBar seekBar;
	/**
	 * Views are found by id on first use; seekBar and statusText are cleared in onStop and found
	 * again afterwards.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;	
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	
	
	/**
	 * Plays the shown episode with the player type read from preferences in onStart, then records
	 * a play event.
	 */
	final class PlayClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			// The field playerType is the preference value; the context menu's stream entry
			// overrides it.
			playEpisode( playerType );
			
			// Track analytics event for user play selection
			getString( R.string.Podcast23899_activity_title );
			Analytics.logEvent( "Podcast Episode", "Play", "Podcast23899" );			
		}
	};
	

	/**
	 * Pauses only when the service holds this playlist on the shown track.
	 */
	final class PauseClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	};

	
	/** Click handlers for the play and pause controls. */
	private PlayClickListener playClickListener = new PlayClickListener();	
	private PauseClickListener pauseClickListener = new PauseClickListener();


	/** The player type to play with on this activity. */
	private PlayerType playerType = PlayerType.STREAM;

	
	/** Blinks the current time text while playback is paused. */
	private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {

		// Each tick applies blinkVisible and then flips it, so the time text alternates between
		// shown and hidden.
		@Override
		public void run() {
			// do action for current cycle 
			if (currentTimeText != null) {
				currentTimeText.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
				blinkVisible = !blinkVisible;
			}
		}
	} );


	
	/**
	 * Shows exactly one of play and pause, and gives the whole buttons area the matching listener,
	 * so tapping it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// update the play & pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play );
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if (buttonsView == null) {
			buttonsView = findViewById( R.id.buttons );
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener( playing ? pauseClickListener : playClickListener );
		}

		if (playButton != null) playButton.setVisibility( playing ? View.GONE : View.VISIBLE );
		if (pauseButton != null) pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
	}
	

	/**
	 * True when the playlist's current index is the shown track, whether or not the service uses
	 * this playlist.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex; 
	}
	
	
	/**
	 * True when bound and the service holds this activity's playlist, as judged by isSamePlaylist.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist()));
	}
	
	
	/**
	 * Compares with the shown episode's URI; null and empty input never match, even when no
	 * episode is shown.
	 */
	private boolean isCurrentFile(String uri) {
		String curUri = getCurrentFileUri();
		return (uri != null && uri.length() > 0 && uri.equals( curUri ));
	}
	
	
	/**
	 * Seek bar position in milliseconds, or 0 without a bar; playEpisode sends it as the start
	 * position.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	
	/**
	 * Stricter than isCurrentTrack: it also needs a bound service holding this playlist with the
	 * shown track as current. It does not look at the playback state, only at which track is
	 * current.
	 */
	private boolean isCurrentTrackPlaying() {
		if (audioService!=null) {
			if (playlist!=null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					return audioService.getPlaylist().getCurrentIndex()==trackIndex;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Moves the bar and time text to the position stored for the URI; a stored 0 or less, or an
	 * unbound cache service, leaves both as they are.
	 */
	private void restoreSavedProgress(String uri) {
		// restore progress stored for this item in the cache
		if (audioCacheService != null) {
			int savedProgress = audioCacheService.getProgress( uri );
			if (savedProgress > 0) {		// only if there is progress stored

				if (getSeekBar() != null) {
					seekBar.setProgress( savedProgress );
					setCurrentTimeText( TimeFormatter.format( savedProgress ) );
				}
			}
		}
	}
	
	
	/**
	 Refreshes the UI to reflect the state of the audio service configuration and current cache item.
	 */
	private void refreshPlaybackUi() {

		// Always finds the seek bar again, then does nothing more unless both the bar and the
		// playback service are present; onServiceConnected calls it again once the bind completes.
		seekBar = (SeekBar) findViewById( R.id.seekbar );

		if (seekBar != null && audioService != null) {
			boolean isCurrentPlaylist = (playlist!=null) && playlist.isSamePlaylist( audioService.getPlaylist() );
			boolean isPlayingTrack = isCurrentPlaylist && audioService.getPlaylist().getCurrentIndex()==trackIndex;
			
			// hasTrack plus a current index equal to the shown track mean the service has this
			// episode loaded, so its duration and position drive the bar.
			if (audioService.hasTrack() && isPlayingTrack) {
				// this track is the one loaded in the audio service
				seekBar.setMax( audioService.getDuration() );

				int currentMs = audioService.getCurrentPosition();

				// A position of 0 or less is shown as 0:00.
				if (currentMs > 0) {
					seekBar.setProgress( currentMs );
					setCurrentTimeText( TimeFormatter.format( currentMs ) );
				} else {
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
				}

				int durationMs = audioService.getDuration();
				// An unknown duration of 0 or less shows as 0:00 total.
				setTotalTimeText( durationMs>0 ? TimeFormatter.format( durationMs ) : "0:00" );
				
				// keep syncing progress every second while playing
				if (audioService.isPlaying()) {
					// Starts the once-a-second progressUpdater chain; every call posts another
					// run.
					seekBar.postDelayed( progressUpdater, 1000L );
				}
			} else {
				// show the saved progress of the selected item
				AudioItem item = (playlist != null) ? playlist.getItem( trackIndex ) : null;
				
				// Otherwise the bar shows the saved cache position for the shown item, or 0:00
				// when none is stored.
				if (audioCacheService != null && item != null) {
					int savedProgress = audioCacheService.getProgress( item.uri );
					
					if (savedProgress > 0) {
						seekBar.setProgress( savedProgress );
						setCurrentTimeText( TimeFormatter.format( savedProgress ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}							
				}
				else {
					// Without the cache service or an item the bar goes to 0 while the time text
					// is left as it was.
					seekBar.setProgress( 0 );
				}
			}

			// A new listener replaces any earlier one on each call.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) { /* don't care */ }

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) { /* don't care */ }

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act; setProgress calls from broadcasts and the updater also
					// fire this callback and are skipped here.
					if (fromUser) {
						if (audioService != null) {
							// The service seeks only when it is on the shown track; otherwise only
							// the text and the saved position move, and that position becomes
							// SEEK_TO on the next play. Without a bound service a drag changes
							// nothing else.
							boolean isPlayingTrack = (playlist!=null)
												&& ( playlist.isSamePlaylist(audioService.getPlaylist()) )
												&& ( audioService.getPlaylist().getCurrentIndex() == trackIndex );

							if (isPlayingTrack) {
								// seek to this position
								audioService.seekTo( progress );
							}

							setCurrentTimeText( TimeFormatter.format( progress ) );
							
							if (audioCacheService!=null) {
								// track this item position, so we can continue play from where it's left off
								audioCacheService.setProgress( getCurrentFileUri(), progress );
							}							
						}
					}
				}
			});
			
			// Pause shows only when the service is playing and is on the shown track.
			boolean playing = audioService.isPlaying() && isPlayingTrack;
			updatePlayPauseButtons( playing );
		}
	}

	
	/**
	 * Returns bar and time text to zero without touching the service or the saved position.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}

		if (seekBar != null) {
			seekBar.setProgress( 0 );
		}

		setCurrentTimeText( "0:00" );
	}
	
	
	/**
	 Shows the cache status of the current file in the status text.
	 */
	private void setStatusText( CacheItem.CacheState status ) {
		if (statusText == null) {
			statusText = (TextView) findViewById( R.id.status_text );
		}
		
		if (statusText != null) {
			// STOPPED and READY blank the status line; every other state shows its label.
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText( "" );
			}
			else {
				statusText.setText( status.getLabel( this ) );
			}
		}
	}
	
	
	/**
	 Shows a message in the status text.
	 */
	private void setStatusMessage(String message) {
		// Free text such as byte counts, error messages and the buffering notice.
		if (statusText == null) {
			statusText = (TextView) findViewById( R.id.status_text );
		}
		
		if (statusText != null) {
			statusText.setText(message);
		}		
	}
	
	
	/**
	 Returns true if the item with the URI argument may be downloaded.
	 */
	private boolean isDownloadable(String uri) {
		// False while unbound. Otherwise any state except queued, downloading, downloaded or
		// playing allows a download, e.g. NONE, CANCELLED or ERROR.
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getState( uri );
			result = status != CacheItem.CacheState.QUEUED 
					&& status != CacheItem.CacheState.DOWNLOADING 
					&& status != CacheItem.CacheState.DOWNLOADED 
					&& status != CacheItem.CacheState.PLAYING; 
		}
		return result;
	}
	
	
	/**
	 Returns true if the item with the URI argument is in the process of being downloaded.
	 */
	private boolean isDownloading(String uri) {
		// True only for DOWNLOADING, so a QUEUED item does not count.
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getState( uri );
			result = (status == CacheItem.CacheState.DOWNLOADING);
		}
		return result;
	}

	
	/** Returns true if the item with the URI argument is queued or downloading. */
	private boolean isQueuedOrDownloading(String uri) {
		// Used for the context menu's cancel entry and in onPrepareOptionsMenu, so a queued
		// download can also be cancelled there.
		boolean result = false;
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getState( uri );
			result = (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING);
		}
		return result;
	}


	private void startTimeBlink() {
		if (blinkTimer != null) blinkTimer.start();
	}
	
	
	/**
	 * Stops blinking only once the time view has been found, then forces it visible so a stop
	 * never leaves it hidden mid-blink.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null) {
			if (currentTimeText != null) {
				blinkTimer.stop();
				currentTimeText.setVisibility( View.VISIBLE );
			}
		}
	}

	
	/**
	 * An item whose id the menu already has is not added again.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int menuItemId, int titleId)
	{
		if (menu.findItem( menuItemId ) == null) {
			menu.add(Menu.NONE, menuItemId, Menu.NONE, titleId);
		}		
	}
	
	
	/** Posts delayed status updates. */
	private final Handler handler = new Handler();

	
	@Override
	public void onBackPressed() {
		// finish runs before the default back handling.
		finish();
		super.onBackPressed();
	}

	
	/**
	 * URI of the item at trackIndex, or an empty string when there is no playlist or no item
	 * there; receivers compare against it and cache calls are keyed by it.
	 */
	private String getCurrentFileUri() {
		String itemUriString = "";
		AudioItem item = (playlist != null) ? playlist.getItem( trackIndex ) : null;
		if (item != null) {
			itemUriString = item.uri;
		} 
		return itemUriString;
	}
	
	
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById( R.id.download_progress );
		}
		
		if (downloadProgress != null) {
			downloadProgress.setVisibility( View.GONE );
		}				
	}
	
	
	/**
	 * NONE while the cache service is unbound, otherwise the service's state for the URI.
	 */
	private CacheItem.CacheState getDownloadStatus(String uri) {
		CacheItem.CacheState result = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			result = audioCacheService.getState( uri );
		}
		return result;
	}
	
	
	/** Accent color applied to the playback controls. */
	private int accentColor = 0xDFFFFFFF;
		
	/**
	 * Finds the view on first use and sets the text only if it exists; setTotalTimeText works the
	 * same way.
	 */
	private void setCurrentTimeText( String timeText ) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById( R.id.time_current );
		}
		
		if (currentTimeText != null) {
			currentTimeText.setText( timeText );
		}		
	}
	
	private void setTotalTimeText( String timeText ) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById( R.id.time_total );
		}
		
		if (totalTimeText != null) {
			totalTimeText.setText( timeText );
		}		
	}
	
	/**
	 * Finds the bar again when the field is null, as after onStop; it can still return null when
	 * the layout has no seek bar.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		return seekBar;
	}
	
	
	/** The podcast id and the index of the shown track. */
	int podcastId = -1;
	/**
	 * -1 until showTrack finds an item; saved under Track in the instance state and read back in
	 * onCreate.
	 */
	private int trackIndex = -1;

	
	/** Whether the share menu item is shown. */
	private boolean shareEnabled = false;
	
	
	/** Updates the seek bar every second while the current track plays. */
	private Runnable progressUpdater = new Runnable() {
 		
		// Runs on the seek bar's queue. It reposts itself only while the service is playing, so a
		// pause gives one last update and stops the chain, as do unbinding or onStop clearing
		// seekBar.
		@Override
 		public void run() {
 			
	 		// update seek bar if item is current and is started & active	 		
			if (seekBar != null && audioService!=null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isCurrentPlaylist = (playlist!=null) && playlist.isSamePlaylist( audioService.getPlaylist() );
					boolean isPlayingTrack = isCurrentPlaylist && audioService.getPlaylist().getCurrentIndex()==trackIndex;
					
					// Only the shown track moves the bar; another track playing still keeps the
					// chain running.
					if (isPlayingTrack) {
						int progress = audioService.getCurrentPosition();
						if (progress > 0) {
							seekBar.setProgress( progress );
							setCurrentTimeText( TimeFormatter.format( progress ) );
						} else {
							seekBar.setProgress( 0 );
							setCurrentTimeText( "0:00" );
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};
	
	
	@Override
	protected final String getActivityTitle() {
		return getString( R.string.Podcast23899_activity_title );
	}

	@Override
	protected final boolean isAdAllowed() {
		// Asks the shared static policy with the placement name none.
		return adPolicy.isAllowed( this, "none" );
	}

	/** Ad policy for this activity. */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
	

	/** Whether downloads are offered. */
	private static boolean downloadsEnabled = true;		
	
	
	@Override
	protected final boolean isDrawerEnabled() {
		return true;
	}

	
	/***
	 Applies colors to the header & other UI; -1 means the color is not set.
	 */
	@Override
	protected final void applyThemeColor(int headerColor, int accentColor) {
		// -1 skips the header color; otherwise the same color goes to the controls strip and the
		// episode header.
		if (headerColor != -1) {
			this.headerColor = headerColor;
			
			LinearLayout gradientLayout = (LinearLayout) findViewById( R.id.music_controls );
			if (gradientLayout != null) {
				gradientLayout.setBackgroundColor( this.headerColor );
			}
			
			gradientLayout = (LinearLayout) findViewById( R.id.episode_header );
			if (gradientLayout != null) {
				gradientLayout.setBackgroundColor( this.headerColor );
			}
		}

		// The accent is applied even when the header color is skipped.
		applyAccentColor( accentColor );
	}

	/** Applies the accent color to the activity specific controls, -1 takes it from the toolbar theme. */
	private void applyAccentColor(int color) {
		
		// With -1 the accent comes from the primary text color of the toolbar theme; when the
		// theme attribute is missing the earlier accent value stays.
		if (color == -1) {
			int resId = ThemeUtils.getThemeAttrResId( this, R.attr.toolbar_theme );
			if (resId != 0) {
				Context themeContext = ThemeUtils.createThemedContext( this, resId );
				int textColor = ThemeUtils.getPrimaryTextColor( themeContext );
				// Both the parameter and the field get the theme color; the controls below read
				// the field.
				color = accentColor = textColor;
			}
		} else {
			accentColor = color;
		}
		
		// Tints play and pause icons and colors the current time, status, total time, track and
		// date texts.
		ImageView playSign = (ImageView) findViewById( R.id.play );
		if (playSign != null) {
			playSign.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pauseSign = (ImageView) findViewById( R.id.pause );
		if (pauseSign != null) {
			pauseSign.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView textView = (TextView) findViewById( R.id.time_current );
		if (textView != null) {
			textView.setTextColor( accentColor );
		}

		textView = (TextView) findViewById( R.id.status_text );
		if (textView != null) {
			textView.setTextColor( accentColor );
		}

		textView = (TextView) findViewById( R.id.time_total );
		if (textView != null) {
			textView.setTextColor( accentColor );
		}

		textView = (TextView) findViewById( R.id.track_text );
		if (textView != null) {
			textView.setTextColor( accentColor );
		}
		
		textView = (TextView) findViewById( R.id.date_text );
		if (textView != null) {
			textView.setTextColor( accentColor );
		}		
	}

	
	@Override
	protected final String getAnalyticsCategory() {
		return "Podcast Episode";
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();

		// After the base class loads its content ad, the banner is shown in the content ad layout,
		// as onCreate also does.
		LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.showBanner(this, adLayout);
	}
	
	@Override
	protected final void initContentView() {
		setContentView( R.layout.audio_episode_main );
	}
	
	/**
	 * Sets up controls, listeners and context menus; binding, receivers and playlist loading are
	 * left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// do common app stuff first, then we load layout after
		super.onCreate(savedInstanceState);
		
		// Obtain the local broadcast manager for service broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		
		// show the action bar and title
		setActivityTitle( R.string.Podcast23899_activity_title );
		
		// inflate the playback controls
		ViewStub musicViewStub = (ViewStub) findViewById( R.id.music_controls );
		if (musicViewStub != null) {
			musicViewStub.setLayoutResource( R.layout.episode_controls );
			// NO_ID keeps the id from the inflated layout instead of replacing it with the stub's.
			musicViewStub.setInflatedId( ViewStub.NO_ID ); 
			View playButtonsView = musicViewStub.inflate();
			if (playButtonsView==null) musicViewStub.setVisibility( View.GONE );
		}
		
		// assign button handlers
		if (playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setOnClickListener( playClickListener );
			// Long pressing play, pause or the buttons area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu( playButton );
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( pauseClickListener );
			registerForContextMenu( pauseButton );
		}

		if (buttonsView == null) {
			buttonsView = findViewById( R.id.buttons );
		}
		if (buttonsView != null) {
			registerForContextMenu( buttonsView );
		}
	       
		// Resolved once per instance; it feeds the analytics category in showTrack.
		if (podcastId==-1) {
			podcastId = ResourceHelper.getSourceId( this, "com.dradatec.karamna.Podcast23899" );
		}
		
		// Only the index matters here; onStart loads the playlist and shows this index because it
		// is no longer -1.
		if (savedInstanceState != null) {
			// preserve any relevant state
			trackIndex = savedInstanceState.getInt( "Track" );
			if (playlist != null && trackIndex != -1) {
				showTrack( trackIndex );
			}
		}
				
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra( "TRACK_INDEX", -1 );

				playlist = Podcast23899_PlaylistManager.getLoadedPlaylist();

				showTrack( track );
			}			
		}

		LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
		AdManager.showBanner(this, adLayout);
		
		// Allows adjusting media stream volume with hardware controls at any moment.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
				
		// -1 takes the accent from the toolbar theme.
		applyAccentColor( -1 );
	}

	
	/**
	 * Builds the episode menu each time it opens; ids 11 to 19 match the cases in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
	{
	    super.onCreateContextMenu(menu, v, menuInfo);

	    if (menu==null) return;
	    
	    menu.setHeaderTitle( R.string.audio_context_menu_title );
	
	    // Without the cache service or a playlist the menu has only its header.
	    if (audioCacheService == null || playlist == null) return;
	    
	    boolean enableDownloadAndPlay = false;
	    boolean enableDownload = false;
	    boolean enableCancel = false;
	    boolean enablePlay = false;
	    boolean enableStream = false;
	    boolean enablePause = false;
	    boolean enableStop = false;
	    boolean enableRewind = false;
	    boolean enableDelete = false;

	    AudioItem item = playlist.getItem( trackIndex );
	    // Remote episodes not yet downloaded get download, cancel and stream choices; local or
	    // downloaded episodes take the else branch with play.
	    if (item != null && item.isRemote() && !audioCacheService.isDownloaded(getCurrentFileUri())) {
	    	if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
	    		enableDownloadAndPlay = true;
	    		enableDownload = true;
	    	}
	    	
	    	if (isQueuedOrDownloading(getCurrentFileUri())) {
	    		enableCancel = true;
	    	}
	    	
	    	// Stream is offered unless the episode is already streaming, downloading, downloaded,
	    	// playing or paused.
	    	CacheItem.CacheState streamStatus = audioCacheService.getState( getCurrentFileUri() );
	    	enableStream = streamStatus != CacheItem.CacheState.STREAMING
	    			&& streamStatus != CacheItem.CacheState.DOWNLOADING
	    			&& streamStatus != CacheItem.CacheState.DOWNLOADED
	    			&& streamStatus != CacheItem.CacheState.PLAYING
	    			&& streamStatus != CacheItem.CacheState.PAUSED;
	    	
	    	// isCurrentTrackPlaying is true only with a bound service, so the isPlaying and
	    	// isPaused calls after its && never run on a null service.
	    	if (isCurrentTrackPlaying() && audioService.isPlaying()) {
	    		enablePause = true;
	    	}
	    	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
	    		enableStop = true;
	    	}
	    } else {
	    	// With no service isCurrentTrackPlaying is false, so the || stops before reaching the
	    	// service and play is enabled.
	    	if (audioService==null) {
		    	if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
		    		enablePlay = true;
		    	}
	    	} else {
		    	if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
		    		enablePlay = true;
		    	}
		    	if (isCurrentTrackPlaying() && audioService.isPlaying()) {
		    		enablePause = true;
		    	}
		    	if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
		    		enableStop = true;
		    	}
	    	}
	    }
	    
    	// Rewind needs a seek position above 0, live or restored.
    	if (seekBar!=null && seekBar.getProgress() > 0) {
    		enableRewind = true;
    	}
    	
	    // Delete is offered for any downloaded episode, whichever branch ran above.
	    if (audioCacheService.isDownloaded(getCurrentFileUri())) {
			enableDelete = true;	    		
	    }	    

    	if (enableDownloadAndPlay) {
    		addMenuItemIfAbsent( menu, 11, R.string.audio_context_menu_download_and_play );
    	}

    	if (enableDownload) {
    		addMenuItemIfAbsent( menu, 12, R.string.audio_context_menu_download );
    	}

    	if (enableCancel) {
    		addMenuItemIfAbsent( menu, 13, R.string.audio_context_menu_cancel_download );
    	}

    	// Stream takes precedence: play is added only when stream is not.
    	if (enableStream) {
    		addMenuItemIfAbsent( menu, 14, R.string.audio_context_menu_stream );
    	}
    	else if (enablePlay) {
    		addMenuItemIfAbsent( menu, 15, R.string.audio_context_menu_play );
    	}

    	if (enablePause) {
    		addMenuItemIfAbsent( menu, 16, R.string.audio_context_menu_pause );
    	}

    	if (enableStop) {
    		addMenuItemIfAbsent( menu, 17, R.string.audio_context_menu_stop );
    	}
    	
    	if (enableRewind) {
    		addMenuItemIfAbsent( menu, 18, R.string.audio_context_menu_rewind );
    	}

    	if (enableDelete) {
    		addMenuItemIfAbsent( menu, 19, R.string.audio_context_menu_delete );
    	}
	}

	/**
	 * The play cases 11, 14 and 15 leave the switch and log a play event; the other known ids
	 * return true at once, and unknown ids go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		
		case 18 :	// rewind
			// Rewind works only while the service holds this playlist. It saves 0 for the
			// playlist's current item, which may differ from the shown one, and resets the bar
			// only when the shown track is current.
			if (isPlaylistActive()) {
				audioService.seekTo( 0 );
				
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setProgress( currentItem.uri, 0 );
					}
				}
		        if (getSeekBar() != null && isCurrentTrackPlaying()) {								
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
		        }
			}
			return true;

		case 16 :	// pause
			if (isCurrentTrackPlaying()) {
				pausePlayback();
			}
			return true;

		// Stop goes to the service as a STOP intent, and only while it holds this playlist.
		case 17 :	// stop
			if (isPlaylistActive()) {
				startService( new Intent( "com.dradatec.karamna.audio.action.STOP", null, this.getApplicationContext(), AudioService.class ) );				
			}
			return true;

		// Bound: delete directly; unbound: send a DELETE intent carrying the URI to the cache
		// service.
		case 19 : {	// delete
					if (audioCacheService != null) {
						audioCacheService.deleteCachedFile( getCurrentFileUri() );
					}
					else {
						intent = new Intent( "com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );						
						intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri() );
						startService( intent );						
					}
				}
				return true;

		case 11 : {	// download and play
			AudioItem audioItem = (playlist != null) ? playlist.getItem( trackIndex ) : null;
			// No item at trackIndex returns without a download and without the play event.
			if (audioItem == null) {
				return true;
			}

			// the pending intent starts playback once the download is done
			int requestCode = RequestCodes.next();			
			// Each pending intent gets a request code from RequestCodes.next.
			PendingIntent pendingIntent = Podcast23899.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);

			// Bound: startDownload with the pending intent; unbound: a DOWNLOAD intent with
			// AUTOPLAY true and the pending intent as extras.
			if (audioCacheService != null) {
				audioCacheService.startDownload( getCurrentFileUri(), false, true, pendingIntent );
			}
			else {
				intent = new Intent( "com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
				intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri() );
				intent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY", true );
				intent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent );
				startService( intent );
			}
		} break;

		// Cancel has no intent fallback; while unbound it does nothing.
		case 13 : {	// cancel download
			if (audioCacheService != null) {
				audioCacheService.cancelDownload( getCurrentFileUri() );
			}
		}
		return true;

		// Plain download: downloadFile with false when bound, or a DOWNLOAD intent with AUTOPLAY
		// false.
		case 12 : {	// download
				if (audioCacheService != null) {
					audioCacheService.downloadFile( getCurrentFileUri(), false );
				}
				else {
					intent = new Intent( "com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri() );
					intent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY", false );
					startService( intent );
				}
			}
			return true;

		// Stream forces PlayerType.STREAM whatever the preference; 15 uses the preference read in
		// onStart.
		case 14 :	// stream
			playEpisode( PlayerType.STREAM );
			break;

		case 15 :	// play
			playEpisode( playerType );
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Track analytics event for user play selection
		getString( R.string.Podcast23899_activity_title );
		// Play event for the cases that broke out of the switch.
		Analytics.logEvent( "Podcast Episode", "Play", "Podcast23899" );
		return true;
	}

	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState( savedInstanceState );		
	}

	/** Saves the shown track index, it is passed to onCreate as well. */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState( savedInstanceState );

		// onCreate reads this key back into trackIndex.
		savedInstanceState.putInt( "Track", trackIndex );
	}

	/**
	 * Handles a new episode request while this activity already exists.
	 */
	@Override
	public void onNewIntent( Intent intent) {
		if (intent != null)
		{
			// update current instance to this intent, so we can extract any new things we might need
			// as we work, e.g., different track
			this.setIntent( intent );
			
			// The playlist is replaced only when the manager has one loaded; otherwise the current
			// one stays.
			Playlist newPlaylist = Podcast23899_PlaylistManager.getLoadedPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int track = intent.getIntExtra( "TRACK_INDEX", -1 );
			// A missing TRACK_INDEX leaves the shown track unchanged.
			if (track != -1) {
				showTrack( track );
			}
		}
	}
	
	
	/**
	 * Order matters: the playlist and track are shown first, then services are bound and receivers
	 * registered, and finally the UI is synced with any service already connected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Takes the playlist the manager has loaded when none is held yet.
		if (playlist == null) {
			playlist = Podcast23899_PlaylistManager.getLoadedPlaylist();
		}

		if (playlist != null) {
			// A known index, from saved state or an earlier start, wins over the intent's
			// TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack( trackIndex );
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra( "TRACK_INDEX", -1 );
					if (track != -1) {
						showTrack( track );
					}
				}
			}
		}

		// The preferred play mode is read on every start, so a changed preference applies on
		// return.
		playerType = PodcastPreferences.getDefaultPlayMode( this );	// get default playback mode now	
		
		Intent intent;

		// Both flags are checked so a bind still pending from an earlier call is not repeated.
		// onStop unbinds and clears them.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;

			// The playback service is only bound here, with BIND_AUTO_CREATE creating it if
			// needed; startAndBindAudioService starts it when playback begins.
			intent = new Intent( "com.dradatec.karamna.audio.action.START", null, getApplicationContext(), AudioService.class );
			intent.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}		
		
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			
			// The cache service is both started and bound, so it stays started after onStop
			// unbinds.
			intent = new Intent( "com.dradatec.karamna.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService( intent );
			bindService( intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if (cacheBound && audioCacheService!=null) {
			// ensure the cache files are loaded, so we can find downloaded files
			audioCacheService.setCurrentFile( "audio_cache.dat" );
			audioCacheService.mergeAndDeleteFile( "Podcast23899_cache.dat" );
		}
		
		// Receivers register only when their field is null; onStop unregisters and nulls them, so
		// each start registers each receiver once.
		if (audioServiceReceiver == null) {
			// setup for filtering receiver to just our action, for audio service broadcasts
			IntentFilter audioFilter = new IntentFilter( "com.dradatec.karamna.broadcast.STATE_CHANGED" );
			audioFilter.addAction( "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED" );
	        audioFilter.addAction( "com.dradatec.karamna.broadcast.POSITION_CHANGED" );
			audioFilter.addAction( "com.dradatec.karamna.broadcast.TRACK_CHANGED" );
			audioFilter.addAction( "com.dradatec.karamna.broadcast.ERROR" );
			audioFilter.addCategory( Intent.CATEGORY_DEFAULT );
	 
			audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	localBroadcastManager.registerReceiver( audioServiceReceiver, audioFilter );
	        }
		}

		// Of these actions, FileDownloaderReceiver acts on PROGRESS, CANCELLED and ERROR.
		if (fileDownloaderReceiver == null) {
			// setup for filtering receiver to just our action, for file downloader broadcasts
			IntentFilter downloadFilter = new IntentFilter( "com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADED" );
			downloadFilter.addAction( "com.dradatec.karamna.FileDownloader.broadcast.PROGRESS" );
			downloadFilter.addAction( "com.dradatec.karamna.FileDownloader.broadcast.CANCELLED" );
			downloadFilter.addAction( "com.dradatec.karamna.FileDownloader.broadcast.ERROR" );
			downloadFilter.addCategory( Intent.CATEGORY_DEFAULT );

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver( fileDownloaderReceiver, downloadFilter );
			}
		}
		
		// All eight cache actions have a branch in AudioCacheServiceReceiver.
		if (audioCacheReceiver==null) {
			// setup for filtering receiver to just our action, for audio cache service broadcasts
			IntentFilter cacheFilter = new IntentFilter( "com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED" );			
			cacheFilter.addAction( "com.dradatec.karamna.AudioCache.broadcast.LOADED" );
			cacheFilter.addAction( "com.dradatec.karamna.AudioCache.broadcast.DOWNLOADING" );
			cacheFilter.addAction( "com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE" );
			cacheFilter.addAction( "com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE" );
			cacheFilter.addAction( "com.dradatec.karamna.AudioCache.broadcast.DELETED" );
			cacheFilter.addAction( "com.dradatec.karamna.AudioCache.broadcast.CANCELLED" );
			cacheFilter.addAction( "com.dradatec.karamna.AudioCache.broadcast.ERROR" );
			cacheFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver( audioCacheReceiver, cacheFilter );
			}
		}
		
		// we sync our local vars for this player from audio service state
		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: requests a cache save, releases both bindings, unregisters the three
	 * receivers and drops two view references.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The save is requested while audioCacheService still holds the bound instance, before it
		// is nulled below.
		AudioCacheService.requestSaveCache(this, audioCacheService);

		// A bind still pending counts too, so an unanswered bind is also released.
		if (serviceConnected || bindRequested) {
			unbindService( audioConnection );

			serviceConnected = false;
			bindRequested = false;

			audioService = null;			
		}

		if (cacheBound || cacheBindRequested) {
			unbindService( audioCacheConnection );

			cacheBound = false;
			cacheBindRequested = false;

			audioCacheService = null;			
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );		        	 
			audioServiceReceiver = null;
	    }

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver( fileDownloaderReceiver );		        	 
			fileDownloaderReceiver = null;
	    }

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver( audioCacheReceiver );		        	 
			audioCacheReceiver = null;
	    }
		
		// Clearing these makes getSeekBar, setStatusText and refreshPlaybackUi look them up again
		// after the next start.
		if (statusText != null)	statusText = null;
		if (seekBar != null) seekBar = null;
	}


	/**
	 * Changes an item only where its visibility differs from the computed one and invalidates once
	 * if anything changed, which makes onPrepareOptionsMenu recompute them. Without the cache
	 * service or a playlist all three are hidden.
	 */
	private void updateCacheMenuItems() {
		boolean updateMenus = false;
		
		if (audioCacheService != null && playlist != null) {
			String curUri = getCurrentFileUri();			

			AudioItem item = playlist.getItem( trackIndex );
			// canCache means a remote item not yet downloaded; only such items may show download
			// or cancel.
			boolean canCache = (item != null && item.isRemote() && !audioCacheService.isDownloaded( curUri ));

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean downloadable = canCache && isDownloadable( curUri );				
				if (isVisible != downloadable) {
					downloadItem.setVisible( downloadable );
					updateMenus = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();				
				boolean downloading = canCache && isDownloading( curUri );				
				if (isVisible != downloading) {
					cancelDownloadItem.setVisible( downloading );
					updateMenus = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				// Delete shows for a remote item that is downloaded.
				boolean downloaded = item != null && item.isRemote() && audioCacheService.isDownloaded( getCurrentFileUri() );				
				if (isVisible != downloaded) {
					deleteItem.setVisible( downloaded );
					updateMenus = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible( false );
				updateMenus = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible( false );
				updateMenus = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible( false );
				updateMenus = true;
			}
		}

		if (updateMenus) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Shows goto when bound, a track is shown, the service holds this playlist and its current
	 * index is another track; e.g. showing index 2 while index 4 is current makes it visible.
	 */
	private void updateGotoMenuItem() {
		if (gotoCurrentItem != null) {
			boolean wasVisible = gotoCurrentItem.isVisible();
			boolean visible = (audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack());			
			if (wasVisible != visible) {
				gotoCurrentItem.setVisible( visible );
				
				supportInvalidateOptionsMenu();
			}				
		}
	}
	

	/**
	 * Returns the cache status of the URI, or the fallback when the cache knows none.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uriString, CacheItem.CacheState fallback) {
		// Example: cache state NONE with fallback PLAYING yields PLAYING, while DOWNLOADED is
		// returned as is even during playback.
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getState(uriString);
		}
		if (status == CacheItem.CacheState.NONE) {
			status = fallback;
		}
		return status;
	}

	/** Updates the UI for a playback state broadcast by the audio service. */
	private void updatePlaybackState(AudioService.PlaybackState state) {
		// Maps a broadcast state to the UI: Playing refreshes the bar, Paused blinks the time,
		// Stopped resets to 0:00 and Preparing may show buffering; any other state only sets the
		// buttons.
		updatePlayPauseButtons( state == AudioService.PlaybackState.Playing );

		if (state == AudioService.PlaybackState.Playing) {
			refreshPlaybackUi();
			stopTimeBlink();
			setStatusText( resolveCacheStatus( getCurrentFileUri(), CacheItem.CacheState.PLAYING ) );
		}
		else if (state == AudioService.PlaybackState.Paused) {
			startTimeBlink();
			setStatusText( CacheItem.CacheState.PAUSED );
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopTimeBlink();
			setStatusText( resolveCacheStatus( getCurrentFileUri(), CacheItem.CacheState.STOPPED ) );
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			stopTimeBlink();

			// show 'Buffering...' if it's not from cache
			if (playlist != null) {
				// Buffering is shown only for a remote item the cache does not hold.
				AudioItem currentItem = playlist.getItem( trackIndex );
				if (currentItem != null && currentItem.isRemote()
						&& (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)))
				{
					setStatusMessage( getString( R.string.buffering ) );
				}
			}
		}
	}

	/**
	 * Same mapping as updatePlaybackState but reads the state from the bound service, with the
	 * buttons following isPlaying; it does nothing while unbound.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			updatePlayPauseButtons( audioService.isPlaying() );
				
			AudioService.PlaybackState serviceState = audioService.getPlaybackState();
			if (serviceState == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				stopTimeBlink();
				setStatusText( resolveCacheStatus( getCurrentFileUri(), CacheItem.CacheState.PLAYING ) );
			}
			else if (serviceState == AudioService.PlaybackState.Paused) {
				startTimeBlink();
				setStatusText( CacheItem.CacheState.PAUSED );
			}
			else if (serviceState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopTimeBlink();
				setStatusText( resolveCacheStatus( getCurrentFileUri(), CacheItem.CacheState.STOPPED ) );
			}
			else if (serviceState == AudioService.PlaybackState.Preparing) {
				stopTimeBlink();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem( trackIndex );
					if (currentItem != null && currentItem.isRemote()
							&& (audioCacheService == null || !audioCacheService.isDownloaded(currentItem.uri)))
					{
						setStatusMessage( getString( R.string.buffering ) );
					}
				}
			}
		}
	}

	/** Stores the current progress and the status for the URI in the cache. */
	private void saveProgressAndStatus(String uri, CacheItem.CacheState status) {
		// Nothing is stored without a URI, a bound cache service and a playlist.
		if (uri != null && audioCacheService != null && playlist != null) {
			int position;
			// The live position counts only when the service's current item has this exact URI.
			if (audioService != null && audioService.getCurrentItem() != null
					&& uri.equals( audioService.getCurrentItem().uri )) {
				position = audioService.getCurrentPosition();
			} else {
				// -1 marks "no position known" (no service, or it plays another file), so only
				// the status is stored.
				position = -1;
			}
			if (position != -1) {
				audioCacheService.setProgressWithState( uri, position, status );
				return;
			}
			audioCacheService.setState( uri, status );
		}
	}

	/**
	 * Records PAUSED in the cache for the shown URI, then sends a PAUSE intent; nothing happens
	 * unless the service holds this playlist on the shown track.
	 */
	private void pausePlayback() {
		if (isCurrentTrackPlaying()) {
			// record pause state in the cache
			if (audioCacheService != null) {
				audioCacheService.setState( getCurrentFileUri(), CacheItem.CacheState.PAUSED );
			}
			startService( new Intent( "com.dradatec.karamna.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class ) );
		}
	}

	/**
	 * Plays the shown episode, choosing in order: a local file or asset plays directly; live
	 * streams and other non-remote items do nothing; remote items need the cache service, then
	 * play from cache if downloaded, stream when the mode is STREAM, or otherwise go to
	 * downloadFile with true. Each play path sends the seek position as SEEK_TO and stores it as
	 * saved progress.
	 */
	private void playEpisode( PlayerType playerType ) {
		// No playlist or an invalid index: nothing happens.
		if (playlist == null || !playlist.isValidIndex( trackIndex )) {
			return;
		}

		// When bound, the service takes this playlist with autoplay on before any PLAY intent;
		// when unbound the intent alone carries the track index.
		if (audioService != null) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 2;
			audioService.setAutoPlay( true );
		}

		AudioItem item = playlist.getItem( trackIndex );
		if (item == null) {
			return;
		}

		if (item.type == AudioItem.TrackType.FILE || item.isAsset()) {
			// local items play directly
			Intent intent = new Intent( "com.dradatec.karamna.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
			intent.putExtra( "com.dradatec.karamna.extra.TRACK_INDEX", trackIndex );
			intent.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 2 );
			int seekPosition = getSeekPosition();
			intent.putExtra( "com.dradatec.karamna.extra.SEEK_TO", seekPosition );
			if (audioCacheService != null) {
				audioCacheService.setProgress( item.uri, seekPosition );
			}
			// Status shows PLAYING at once, before the service's own broadcasts.
			setStatusText( CacheItem.CacheState.PLAYING );
			startAndBindAudioService( intent );
			return;
		}

		if (item.type.isLiveStream() || !item.isRemote()) {
			return;
		}

		// Remote items cannot be resolved without the cache service, so a toast explains and
		// nothing plays.
		if (audioCacheService == null) {
			Toast.makeText( this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG ).show();
			return;
		}

		if (audioCacheService.isDownloaded( item.uri )) {
			// play from cache
			Intent intent = new Intent( "com.dradatec.karamna.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
			intent.putExtra( "com.dradatec.karamna.extra.TRACK_INDEX", trackIndex );
			intent.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 2 );
			int seekPosition = getSeekPosition();
			intent.putExtra( "com.dradatec.karamna.extra.SEEK_TO", seekPosition );
			audioCacheService.setProgress( item.uri, seekPosition );
			// Label is STREAMING only if the service's current item is this file and reports
			// streaming; otherwise PLAYING.
			setStatusText( audioService != null && audioService.getCurrentItem() != null && isCurrentFile( audioService.getCurrentItem().uri ) && audioService.isStreaming()
					? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );
			startAndBindAudioService( intent );
			return;
		}

		if (playerType == PlayerType.STREAM) {
			Intent intent = new Intent( "com.dradatec.karamna.audio.action.PLAY", null, getApplicationContext(), AudioService.class );
			intent.putExtra( "com.dradatec.karamna.extra.TRACK_INDEX", trackIndex );
			intent.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 2 );
			int seekPosition = getSeekPosition();
			intent.putExtra( "com.dradatec.karamna.extra.SEEK_TO", seekPosition );
			audioCacheService.setProgress( item.uri, seekPosition );
			// The opposite default: PLAYING only when the service already has this file and is not
			// streaming it, STREAMING otherwise.
			setStatusText( audioService != null && audioService.getCurrentItem() != null && isCurrentFile( audioService.getCurrentItem().uri ) && !audioService.isStreaming()
					? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING );
			startAndBindAudioService( intent );
			return;
		}

		// In download mode a non-downloadable state, such as QUEUED or DOWNLOADING, does nothing.
		if (isDownloadable( item.uri )) {
			// download first, then play
			String uri = item.uri;
			if (uri != null && uri.length() > 0) {
				// Download needs external storage; the seek position is saved first, and a false
				// result from downloadFile shows a toast.
				if (StorageUtils.isExternalStorageAvailable()) {
					audioCacheService.setProgress( item.uri, getSeekPosition() );
					if (!audioCacheService.downloadFile( uri, true )) {
						Toast.makeText( this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG ).show();
					}
					return;
				}
				Toast.makeText( this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG ).show();
			}
		}
	}


	/**
	 * The status text follows the cache state; while unbound it is left untouched.
	 */
	private void refreshCacheStatus(String uriString) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getState( uriString ));
		}
	}

	/**
	 * Starting before binding keeps the service running after onStop unbinds. When already
	 * connected the UI refreshes now; otherwise onServiceConnected does it.
	 */
	private void startAndBindAudioService( Intent intent ) {
		startService( intent );

		if (!serviceConnected) {
			bindRequested = true;
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}
		else {
			refreshPlaybackUi();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
	}
	
    /**
     * Options menu counterpart of onContextItemSelected; rewind, stop, download, cancel and delete
     * work the same, while goto, preferences and share exist only here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
		case R.id.rewind :						
			if (isPlaylistActive()) {
				audioService.seekTo( 0 );

			    if (audioCacheService != null && playlist != null) {
			        final AudioItem currentItem = playlist.getCurrentItem();
			        if (currentItem != null) {
			            audioCacheService.setProgress( currentItem.uri, 0 );
			        }
			    }
			    
		        if (getSeekBar() != null && isCurrentTrackPlaying()) {								
					seekBar.setProgress( 0 );
					setCurrentTimeText( "0:00" );
		        }
			}
			return true;
			
		case R.id.stop :						
			if (isPlaylistActive()) {
				startService( new Intent( "com.dradatec.karamna.audio.action.STOP", null, this.getApplicationContext(), AudioService.class ) );				
			}
			return true;
			
		// Goto shows the playlist's current track, or a toast when it has none (-1) or there is no
		// playlist.
		case R.id.goto_current_track:
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
					return true;
				} else {
					Toast.makeText( Podcast23899_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
					return true;
				}
			} else {
				Toast.makeText( Podcast23899_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				return true;
			}


		case R.id.preferences:
			intent = new Intent( Podcast23899_Episode.this, PodcastPreferences.class );
			startActivity(intent);
		
			return true;

		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.downloadFile( getCurrentFileUri(), false );
			}
			else {
				// not bound to the cache service, so ask it via an intent
				intent = new Intent( "com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri() );
				intent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY", false );
				startService( intent );				
			}
			return true;

		case R.id.cancel_download :
			if (audioCacheService != null) {
				audioCacheService.cancelDownload( getCurrentFileUri() );
			}
			return true;
			
		case R.id.delete :
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile( getCurrentFileUri() );
			}
			else {
				intent = new Intent( "com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );						
				intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", getCurrentFileUri() );
				startService( intent );						
			}
			return true;

		// Share text is the title, then artist, album and date in parentheses when present, then
		// the URI; e.g. artist A, no album, date D gives T (A, D) U. Without a playlist the
		// activity title is used, and the result is wrapped in the listening_to string.
		case R.id.share:

			String shareText = getTitle().toString();
			if (playlist != null) {
				String title = "";
				AudioItem audioItem = playlist.getItem( trackIndex );
				if (audioItem!=null) {
					title = audioItem.title;
					
					String artistName = audioItem.artist;
					String albumName = audioItem.album;
					String dateString = audioItem.date;
					
					boolean hasArtistName = (artistName != null && artistName.length() > 0 );
					boolean hasAlbumName = (albumName != null && albumName.length() > 0 );
					boolean hasDate = (dateString != null && dateString.length() > 0 );
					
					if (hasArtistName || hasAlbumName || hasDate) {
						title += " (";						
						if (hasArtistName) {
							title += artistName;

							if (hasAlbumName) {
								title += ", " + albumName;
							}
							
							if (hasDate) {
								// A date DateParser cannot read is left out while the surrounding
								// text stays.
								Date date = DateParser.parse( dateString );
								if (date != null) {
									title += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
								}
							}
						}
						else if (hasAlbumName) {
							title += albumName;

							if (hasDate) {
								Date date = DateParser.parse( dateString );
								if (date != null) {
									title += ", " + DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
								}
							}							
						}						
						else if (hasDate) {
							Date date = DateParser.parse( dateString );
							if (date != null) {
								title += DateUtils.formatDateTime( this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
							}
						}
						title += ")";
					}						
					// The URI always follows a space, e.g. T U when there is no artist, album or
					// date.
					title += " ";

					title += audioItem.uri;
				}
				shareText = title;
			}
	        
			intent = new Intent( Intent.ACTION_SEND );
	        intent.setType( "text/plain" );
	        intent.putExtra( Intent.EXTRA_TEXT, getString( R.string.listening_to, shareText ) );
	        startActivity(intent);
			return true;
		}
        
        return super.onOptionsItemSelected(item);
    }

 
    
	/**
	 * Keeps the goto, download, cancel and delete items so later state changes can toggle them;
	 * share is removed while shareEnabled is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    gotoCurrentItem = menu.findItem( R.id.goto_current_track );
	    
	    // the actions this activity supports with downloads, etc. 
	    downloadItem = menu.findItem( R.id.download );
	    cancelDownloadItem = menu.findItem( R.id.cancel_download );
	    deleteItem = menu.findItem( R.id.delete );

	    if (shareEnabled) {
	    	MenuItem shareItem = menu.findItem( R.id.share );
	    	if (shareItem != null) {
	    		shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				
				if (shareItem != null) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
	    	}
		}
		else {
			menu.removeItem( R.id.share );
		}
	    
	    // The superclass finishes the menu with the same inflater.
	    return super.createOptionsMenu(inflater, menu);
	}

	
	/**
	 * Unlike updateCacheMenuItems, this sets each item's visibility outright on every prepare and
	 * also respects downloadsEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {		
		if (gotoCurrentItem !=null) {
			if (playlist != null && audioService != null) {
				boolean enable = playlist.isSamePlaylist(audioService.getPlaylist()); 
				if (enable) {
					int currentIndex = playlist.getCurrentIndex();
					// Example: current index 4 with track 2 shown enables goto; -1 or 2 hides it.
					enable = (currentIndex != -1 && currentIndex != trackIndex);
					gotoCurrentItem.setVisible( enable );
				}			
				else {
					gotoCurrentItem.setVisible( false );
				}
			}
			else {
				gotoCurrentItem.setVisible( false );
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String curUri = getCurrentFileUri();
			
			AudioItem item = playlist.getItem( trackIndex );
			boolean canCache = (item != null && item.isRemote() && !audioCacheService.isDownloaded( curUri ));

			if (downloadItem != null) {
				boolean downloadable = canCache && isDownloadable( curUri );				
				downloadItem.setVisible( downloadable );
			}

			if (cancelDownloadItem != null) {
				// Cancel here also covers a queued download, not only a running one.
				boolean downloading = canCache && isQueuedOrDownloading( curUri );				
				cancelDownloadItem.setVisible( downloading );
			}

			if (deleteItem != null) {
				boolean downloaded = item != null && item.isRemote() && audioCacheService.isDownloaded( getCurrentFileUri() );				
				deleteItem.setVisible( downloaded );
			}
		}
		else {
			if (downloadItem != null) downloadItem.setVisible( false );
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible( false );
			if (deleteItem != null) deleteItem.setVisible( false );
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	
	/** Show the track information. */
	private void showTrack(int trackIndex)
	{
	  	// Sets trackIndex, fills title, track number, date and description, refreshes cache status
	  	// and saved position, scales the bar to the duration, then syncs menus and playback state.
	  	// The parameter shadows the field, and an index with no item changes nothing.
	  	if (playlist != null) {
	        AudioItem audioItem = playlist.getItem( trackIndex );
			
			if (audioItem != null) {
				// record the current track index 
				this.trackIndex = trackIndex;

				String title = audioItem.title;
				String description = audioItem.description;

	            String dateString = "";
				// A parsed date shows relative to now in minute steps with abbreviations; an
				// unparsable one shows as given; an empty one hides the field.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date date = DateParser.parse( audioItem.date );
					
					Date now = new Date();
					
					if (date != null) {
						int flags = DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH;
						dateString = DateUtils.getRelativeTimeSpanString( date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, flags ).toString();
					}
					else {
						dateString = audioItem.date;
					}
				}

		        String artistName = null;
		        boolean hasArtistName = (artistName != null && artistName.length() > 0);
					
		        TextView titleText = (TextView) findViewById( R.id.title_text );
				if (titleText != null) {
					titleText.setText( title );
				}

				// track text shows the number in relation to the items in the playlist
				TextView trackText = (TextView) findViewById( R.id.track_text );
				if (this.trackIndex != -1 && playlist != null) {
					// Numbers are 1-based: index 0 in a 12-item playlist reads as 1 of 12.
					String trackTextString = getString( R.string.x_of_y, this.trackIndex + 1, playlist.size() );
					if (trackText != null) {
						trackText.setText( trackTextString );
						trackText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if (trackText != null) {
						trackText.setVisibility( View.GONE );
					}
				}
			
				TextView dateText = (TextView) findViewById(R.id.date_text);
						
				if (dateString != null && dateString.length() > 0) {
					if (dateText != null) {
						dateText.setText(dateString);
						dateText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if (dateText != null) {
						dateText.setVisibility( View.GONE );
					}
				}
					
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description text.
					if (description == null) {
						description = getString( R.string.no_description );
					}
					descriptionText.setText( description );
				}

		        TextView artistHeader = (TextView) findViewById( R.id.artist_heading );

				View divider = findViewById( R.id.artist_line );
				
				TextView artistField = (TextView) findViewById( R.id.artist_text );
				
				if (hasArtistName) {				
					if (artistHeader != null) {
						artistHeader.setVisibility( View.VISIBLE );
					}
					
					if (divider != null) {
						divider.setVisibility( View.VISIBLE );
					}
					
					if (artistField != null) {
						artistField.setText( "" );
						artistField.setVisibility( View.VISIBLE );
					}
				}
				else {				
					if (artistHeader != null) {
						artistHeader.setVisibility( View.GONE );
					}
					
					if (divider != null) {
						divider.setVisibility( View.GONE );
					}

					if (artistField != null) {
						artistField.setVisibility( View.GONE );
					}
				}
				
				// refresh cache item status UI to track download
				refreshCacheStatus( audioItem.uri );
				
				// The download bar is hidden unless this episode is downloading, so a bar left
				// from another episode disappears.
				CacheItem.CacheState currentDownloadStatus = getDownloadStatus( audioItem.uri );
				if (currentDownloadStatus != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}
								
				// A saved cache position, if any, replaces the bar position before the duration is
				// applied.
				restoreSavedProgress( audioItem.uri );
				
				// set the seek bar length and the total run time for this item
				int durationSec = audioItem.duration;
				// Durations are in seconds and scaled to the bar's milliseconds: 1800 s gives a
				// max of 1800000. A duration of 0 or less keeps the earlier max and total time.
				if (durationSec > 0) 
				{
					setTotalTimeText( TimeFormatter.formatSeconds( durationSec ) );								
					if (getSeekBar() != null)	{
						seekBar.setMax( durationSec * 1000 );
					}						
				}				

				updateGotoMenuItem();				
				updateCacheMenuItems();
				// Runs last, so buttons and status reflect the service once trackIndex and the
				// cache status are in place.
				syncPlaybackState();
				
				// Track analytics event for user selection of track in list view
				{
					getString( R.string.Podcast23899_activity_title );
					// The category names the podcast by its resolved title, and the episode title
					// is the label.
					Analytics.logEvent( "Podcast (" + ResourceHelper.getTitle( this, podcastId ) + ")", "Show Track", title );
				}			
			}
		}
	}
}
