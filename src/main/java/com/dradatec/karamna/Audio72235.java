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

import com.dradatec.karamna.AudioService.PlaybackState;
import com.dradatec.karamna.CacheItem.CacheState;
import com.dradatec.karamna.Playlist.AdvanceReason;
import com.dradatec.karamna.Playlist.PlaylistSource;
import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through onClick, and row clicks and row context menus
 * from PlaylistAdapter through onTrackClicked and onCreateTrackContextMenu; the chosen context
 * action comes back through onContextItemSelected.
 */
public class Audio72235 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
	private static boolean initialized = true;
    /**
     * Shared by every instance; isAdAllowed asks it with the key "none".
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
	/**
	 * Keys for the instance state bundle: onSaveInstanceState writes them and onCreate reads them
	 * back, so the track info dialog, the refresh progress and the title text survive recreation.
	 */
	static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String INSTANCE_LAST_BAD_7_HTML = "LastBad7Html";
	static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
	static final String INSTANCE_NEED_REFRESH = "NeedRefreshAction";
	static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	static final String INSTANCE_STATUS_TEXT = "StatusText";
	static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String INSTANCE_TRACK_INFO_SHOUTCAST= "TrackInfoShoutcast";
	static final String INSTANCE_TRACK_INFO_DESCRIPTION= "TrackInfoDescription";
	/**
	 * Shuffle and repeat modes are stored by enum name in the SHARED_PREFS_NAME file through
	 * getPrefs; getShuffleMode and getRepeatMode read them back with valueOf, so a renamed enum
	 * constant would no longer match stored values.
	 */
	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These three keys go to the activity's own getPreferences file, which is separate from the
     * SHARED_PREFS_NAME file used for the modes.
     */
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * File name passed to the playlist manager for save, load and expand requests.
     */
    static final String FILENAME_PLAYLIST = "Audio72235_playlist.json";
    /**
     * On connect the cache service is pointed at FILENAME_CACHE, and the entries in
     * FILENAME_URI_CACHE are merged into it before that file is deleted.
     */
    static final String FILENAME_CACHE = "audio_cache.dat";
    static final String FILENAME_URI_CACHE = "Audio72235_cache.dat";
    static final String SHARED_PREFS_NAME = "com.dradatec.karamna.AudioActivity";
    /**
     * Id given to every playlist this activity builds, whether from resources or through
     * expandPlaylist.
     */
    static final String PLAYLIST_ID = "Audio72235/playlist_13";
    /**
     * Passed to ResourceHelper.getTitle when share text has to fall back to a title.
     */
    int selectedIndex = -1;
    /**
     * Remember a set-as-sound request across permission dialogs and the settings screen; -1 in
     * either means nothing is pending, and each path that ends the request resets both.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Set in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both are overwritten by applyThemeColors; activeColor tints the buttons, texts and on-state
     * indicators, inactiveColor the off-state indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set only on connect. bindRequested stops a second bindService while a bind
     * is pending. onStop clears both when bound or when a bind is pending.
     */
    private boolean serviceBound = false;
	private boolean bindRequested = false;
    /**
     * Each flag gates both the context menu entry and its handler in onContextItemSelected, so
     * with contextShareAllowed false the share entry is neither added nor acted on.
     */
    private boolean contextRingtoneAllowed = true;
    private boolean contextNotificationAllowed = true;
    private boolean contextAlarmAllowed = true;
    private boolean contextShareAllowed = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
	/**
	 * Connection to AudioService, bound in onStart and in playTrack and released in onStop.
	 */
	private ServiceConnection playlistServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName className, IBinder serviceBinder ) {
			// The service comes from a reference held by the binder, so it may be null; the steps
			// below check audioService before use.
			final ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Controls are refreshed first so the seek bar, times and buttons match the service
			// before the playlist is reconciled below.
			updatePlayerControls();

			// A service already paused on this playlist restarts the blinking time display, the
			// same way the Paused broadcast does.
			if( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused ) {
				if( titleBlinker != null ) titleBlinker.start();
			}

            if( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // AutoPlayTrack plays only on a stopped service or one paused on another list.
                boolean autoPlayAllowed = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist( servicePlaylist ));
                // An empty service gets this activity's list. When both hold the same playlist,
                // the activity adopts the service's instance instead, so the service's current
                // index and state are shown, and the adapter is switched to it. A service playing
                // a different list is left alone.
                if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                } else if( playlist.isSamePlaylist( servicePlaylist ) ) {
                    // From here on playlist and the service's playlist are the same object, so
                    // later index changes through either are seen by both.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }

                // AutoPlayTrack comes from the launching intent and is cleared whether or not it
                // plays, so it fires at most once. Example: launched with AutoPlayTrack 2 while
                // the service is stopped, track 2 plays; if the service is playing another list,
                // nothing plays and the request is still dropped.
                if( autoPlayTrack >= 0 ) {
                    if( autoPlayAllowed ) {
                        playTrack( autoPlayTrack );
                    }
                    autoPlayTrack = -1;
                    playFirstTrackOnLoad = false;
                } else if( playFirstTrackOnLoad ) {
                    playTrack( 0 );
                    playFirstTrackOnLoad = false;
                }
            }

			// Indicators are refreshed now because getShuffleMode and getRepeatMode can fall back
			// to the service's values once it is connected.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName arg0 ) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    /**
     * True when Playlist.isExpandable says the resource arrays need expanding; such playlists come
     * from the playlist manager service, are saved to FILENAME_PLAYLIST in onStop and get a
     * refresh menu item.
     */
    private boolean playlistExpandable;

    /**
     * Cleared in onCreate, and consumed by the service connection and by refreshPlaylistView.
     */
    private boolean playFirstTrackOnLoad;
    private boolean showShareAction = false;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved across
     * recreation.
     */
    private boolean needsRefreshAction;
    /**
     * Records a progress request made before the options menu existed; onCreateOptionsMenu starts
     * the progress once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private boolean isPaused;
    private View trackInfoView;
    /**
     * The track info dialog is built from these fields rather than from the item, so it can be
     * rebuilt after recreation; all are saved in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being fetched; set before the progress dialog is shown and cleared
     * when the fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose metadata fetch returned null; it is written from the fetch
     * listener, and onPrepareDialog skips fetching that uri again and shows empty metadata at
     * once.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    private PlaylistLoader pendingRequest;

    /**
     * Only the MEDIA_MOUNTED state counts; other states, read-only mounts included, give false.
     */
    private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals( state ) ) {
			return true;
		}
		return false;
	}

	/**
	 * Starts the refresh progress in the action bar. Before the options menu exists there is no
	 * refreshMenuItem, so the request is kept in startProgressWhenReady and replayed by
	 * onCreateOptionsMenu.
	 */
	private void toggleRefreshProgress() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.expandActionView( refreshMenuItem );
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

    /**
     * Also clears the deferred request, so a menu created later does not start progress that has
     * already ended.
     */
    private void stopRefreshProgress() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        startProgressWhenReady = false;
    }

    /**
     * Views below are looked up lazily with findViewById and cached; onStop drops titleView and
     * seekBar so they are found again after a restart.
     */
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Redraws the player area from the service. With the service on this playlist, the seek bar is
	 * enabled and takes its range and position from the service; otherwise everything is reset to
	 * 0:00 with the no_track title. Nothing happens when the layout has no seek bar.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if( seekBar != null ) {
			if( audioService != null && isPlayingThisPlaylist() ) {
				seekBar.setEnabled( true );

				if( audioService.hasTrack() ) {
					final int duration = audioService.getDuration();
					seekBar.setMax( duration );

					// The service's title only replaces the shown one when no title view is cached
					// yet or the status is missing or still no_track, so an error or blank title
					// set by a broadcast is kept.
					if( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) ) {
						String title = audioService.getNowPlayingText();
						setTrackTitle( title );
					}

					// A position of -1 from the service is shown as 0:00 with the bar at 0;
					// otherwise, for example, a position value of 65000 is passed through
					// TimeFormatter.format for the text.
					int currentPosition = audioService.getCurrentPosition();
					if( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						String timeText = TimeFormatter.format( currentPosition );
						setCurrentTimeText( timeText );
					} else {
						seekBar.setProgress( 0 );
						String timeText = "0:00";
						setCurrentTimeText( timeText );
					}

					int totalDuration = audioService.getDuration();
					if( totalDuration != -1 ) {
						String timeText = TimeFormatter.format( totalDuration );
						setTotalTimeText( timeText );
					} else {
						String timeText = "0:00";
						setTotalTimeText( timeText );
					}

					// Starts the once-a-second progressUpdater, which keeps rescheduling itself
					// while the service plays.
					if( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				} else {
					seekBar.setProgress( 0 );
				}

				// The listener is replaced on each call. A drag seeks the service only when it is
				// on this playlist, while the time text follows the thumb either way; changes made
				// by code are ignored through fromUser.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						if( fromUser && audioService != null ) {
                            if( isPlayingThisPlaylist() ) {
                                audioService.seekTo( progress );
                            }
							String timeText = TimeFormatter.format( progress );
							setCurrentTimeText( timeText );
						}
					}

					@Override
					public final void onStartTrackingTouch( SeekBar seekBar ) {
					}

					@Override
					public final void onStopTrackingTouch( SeekBar seekBar ) {
					}
				} );

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons( isPlaying );
			} else {
				// Not playing this list: the bar cannot be dragged and the buttons show play.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );

				updatePlayPauseButtons( false );

				String timeText = "0:00";
				setCurrentTimeText( timeText );
				setTotalTimeText( timeText );

				// Setting no_track here also lets later calls accept the service's title, because
				// the check above compares statusText with no_track.
				setTrackTitle( getString( R.string.no_track ) );
				showStatusText();

				// Rows are redrawn so they follow the service state that was just read.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Set when the cache service connects; cache actions use it directly when present and fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( ComponentName className, IBinder serviceBinder ) {
			final ServiceBinder binder = (ServiceBinder) serviceBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// The cache service is pointed at the shared cache file, and the entries in this
			// activity's own cache file are merged into it before that file is deleted.
			audioCacheService.setCurrentFile( FILENAME_CACHE );
			audioCacheService.mergeAndDeleteFile( FILENAME_URI_CACHE );
		}

		@Override
		public final void onServiceDisconnected( ComponentName arg0 ) {
			cacheServiceBound = false;
			// pendingRequest is cleared along with the flag.
			pendingRequest = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Asks the playlist manager to write the playlist to FILENAME_PLAYLIST. The list itself
	 * travels through the static setSharedPlaylist, not the intent, so it has to be set before
	 * startService; the PLAYLIST_SAVED broadcast is ignored.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent( "com.dradatec.karamna.Audio72235.PlaylistManager.action.SAVE", null, this, Audio72235_PlaylistManager.class );
        intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST );
		Audio72235_PlaylistManager.setSharedPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Stops the blinking and makes the time visible again, since the blinker may have left it
	 * INVISIBLE.
	 */
	private void showStatusText() {
		if( titleBlinker != null && currentTimeView != null ) {
			titleBlinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

    /**
     * Builds "title (album, artist, year)" keeping only the non-empty parts, then wraps it in
     * R.string.listening_to. Example: title "Song", no album, artist "A", year "1999" gives "Song
     * (A, 1999)"; only a year gives "Song (1999)"; no title gives the uri alone. When the item's
     * url is visible it is appended after a space.
     */
    private String buildNowPlayingText( AudioItem item ) {
        String text = "";
        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                StringBuilder builder;
                if( hasAlbum || hasArtist || hasYear ) {
                    text = title + " (";
                    if( hasAlbum ) {
                        text += album;
                        if( hasArtist ) {
                            text += ", " + artist;
                        }
                        if( hasYear ) {
                            builder = new StringBuilder();
                            builder.append( text ).append( ", " ).append( year );
                            text = builder.toString();
                        }
                    } else if( hasArtist ) {
                        text += artist;
                        if( hasYear ) {
                            builder = new StringBuilder();
                            builder.append( text ).append( ", " ).append( year );
                            text = builder.toString();
                        }
                    } else /* has year */ {
                        // Reached only with a year alone, so no comma is written before it.
                        builder = new StringBuilder();
                        builder.append( text ).append( year );
                        text = builder.toString();
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if( item.isUrlVisible() ) {
                    if( text.length() > 0 ) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title the text is the uri, or stays empty when the uri is missing too.
                String url = item.uri;
                if( url != null && url.length() > 0 ) {
                    text = item.uri;
                }
            }
        }
        // Wrapped in R.string.listening_to; an empty text gives "", so callers use their fallback.
        return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
    }

    /**
     * Mirror serviceBound and bindRequested for the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested = false;

    /**
     * A bgColor of -1 keeps the current background; the foreground goes to applyThemeColors, where
     * -1 means the toolbar theme's text color.
     */
    @Override
    protected final void applyThemeColor( int bgColor, int fgColor ) {
        if( bgColor != -1 ) {
            themeBackgroundColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
            if( controls != null ) {
                controls.setBackgroundColor( themeBackgroundColor );
            }
        }
        applyThemeColors( fgColor );
    }

    /**
     * Last background color applied to the music controls.
     */
    private int themeBackgroundColor;
    // toggles the current time view on each tick so it blinks while paused
    private BlinkTimer titleBlinker = new BlinkTimer( new Runnable() {
		@Override
		public final void run() {
			// titleVisible starts false, so the first tick after start hides the time and each
			// later tick flips it.
			if( currentTimeView != null ) {
				if( titleVisible ) {
					currentTimeView.setVisibility( View.VISIBLE );
				} else {
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				titleVisible = !titleVisible;
			}
		}
	} );

	// refreshes the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The chain stops once the service stops playing or onStop has cleared seekBar;
			// updatePlayerControls and the Playing broadcast start it again.
			if( audioService != null && seekBar != null ) {
				int currentPosition = audioService.getCurrentPosition();
				if( currentPosition != -1 ) {
					seekBar.setProgress( currentPosition );
					setCurrentTimeText( TimeFormatter.format( currentPosition ) );
				} else {
					seekBar.setProgress( currentPosition );
					setCurrentTimeText( "0:00" );
				}
				// Rescheduling from inside run keeps one post pending per second while playing.
				if( audioService.isPlaying() ) {
					seekBar.postDelayed( progressUpdater, 1000L );
				}
			}
		}
	};

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator( ShuffleMode mode ) {
		final ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( indicator != null ) {
			switch( mode ) {
				case SHUFFLE:
					indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Applies the mode to this activity's list first, reshuffling it when turned on, then to the
	 * service's list, then saves it and shows the toast. Because getSavedShuffleMode falls back to
	 * SEQUENTIAL when nothing is stored, the saved preference rather than the playlist field is
	 * what getShuffleMode reports from then on.
	 */
	private void setShuffleMode( ShuffleMode mode, String toast ) {
		if( playlist != null ) {
			playlist.shuffleMode = mode;
			if( mode == ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		Playlist destination = null;
		if( audioService != null ) {
			destination = audioService.getPlaylist();
		}
		// Running after this activity's list has been shuffled lets hasSameOrder compare against
		// its new order.
		if( destination != null ) {
			destination.shuffleMode = mode;
			// the service's copy is only reshuffled if it doesn't hold the same items as ours
			if( mode == ShuffleMode.SHUFFLE && (playlist != null ? !destination.hasSameOrder( playlist ) : true) ) {
				destination.shuffle();
			}
		}

		// The indicator reflects the requested mode even when neither playlist exists.
		updateShuffleIndicator( mode );

		// commit writes synchronously, so the new mode is in the preferences before any later
		// getShuffleMode call.
		SharedPreferences settings = getPrefs();
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString( PREF_PLAYLIST_MODE, mode.name() );
				editor.commit();
			}
		}

		if( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator( RepeatMode mode ) {
		final ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
		if( indicator != null ) {
			switch( mode ) {
				case OFF:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( ThemeUtils.getThemeAttrColor( this, R.attr.colorPrimary ) );
					indicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
					break;
				default:
					indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * The service is told first, then this activity's list; the mode is saved by name and, as with
	 * shuffle, the saved value is what getRepeatMode reports afterwards.
	 */
	private void setRepeatMode( RepeatMode mode, String toast ) {
		if( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
		updateRepeatIndicator( mode );

		SharedPreferences settings = getPrefs();
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString( PREF_REPEAT_MODE, mode.name() );
				editor.commit();
			}
		}

		if( toast != null && toast.length() > 0 ) {
			showToast( toast );
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast( String text ) {
		if( text != null && text.length() > 0 ) {
			if( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}

	/**
	 * Sets item itemIndex as a sound once storage write permission is held. The request is kept in
	 * the pending fields; with permission missing, either a rationale dialog or the system request
	 * starts, and the system answer arrives in onRequestPermissionsResult using ringtoneType as
	 * its request code. ringtoneType is 1, 2 or 3 as sent by the context menu handlers.
	 */
	private void setAsSoundWithPermission( int ringtoneType, int itemIndex ) {
		pendingSoundType = ringtoneType;
		pendingItemIndex = itemIndex;
		// Callers check write-settings access first, so this step follows that one.
		int permissionCheck = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
		if( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
			// The rationale dialog's OK button asks for the permission with pendingSoundType as
			// request code; cancel, back and any other button drop the pending request.
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				String message = getString( R.string.file_save_permission_request );
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( DialogInterface dialog, int which ) {
						switch( which ) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions( Audio72235.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingSoundType );
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingSoundType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog ) {
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog( message, listener, cancelListener );
			} else {
				// No rationale needed: the system dialog is shown directly and the pending fields
				// stay set until onRequestPermissionsResult.
				ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
			}
		} else {
			// Menu type 3 is passed on as 4, the value getSoundTypeName accepts for the alarm
			// sound; types 1 and 2 pass through unchanged, and any other type does nothing.
			switch( ringtoneType ) {
				case 1:
					setItemAsSound( itemIndex, 1 );
					break;
				case 2:
					setItemAsSound( itemIndex, 2 );
					break;
				case 3:
					setItemAsSound( itemIndex, 4 );
					break;
				default:
					break;
            }
			// The request is complete here, so the pending fields are reset.
			pendingSoundType = -1;
			pendingItemIndex = -1;
		}
	}

    private final Handler handler = new Handler();
	private boolean titleVisible = false;
	private int displayRotation = -1;

	/**
	 * Asks the user to allow writing system settings. OK opens the system screen for this package
	 * with request code 50, and onActivityResult resumes the pending request if access was then
	 * granted; cancel or back drops it.
	 */
	private void requestWriteSettingsPermission( final int ringtoneType, final int itemIndex ) {
		pendingSoundType = ringtoneType;
		pendingItemIndex = itemIndex;
		String message = getString( R.string.write_settings_permission_request );
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick( DialogInterface dialog, int which ) {
				switch( which ) {
					case Dialog.BUTTON_POSITIVE:
						// The package URI makes the settings screen open on this app's entry.
						Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.dradatec.karamna" ) );
						startActivityForResult( intent, 50 );
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingSoundType = -1;
						pendingItemIndex = -1;
						break;
					default:
						pendingSoundType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel( DialogInterface dialog ) {
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		};
		showConfirmDialog( message, listener, cancelListener );
	}

	/**
	 * Mirrors AudioService broadcasts into the player area. Every broadcast is ignored while the
	 * service holds another playlist, so a different list playing elsewhere never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
			final boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
			if( !isPlayingThisPlaylist ) {
				return;
			}

			if( "com.dradatec.karamna.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateName = intent.getStringExtra( "com.dradatec.karamna.extra.STATE" );
				intent.getIntExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 0 );

				// The STATE extra must be a PlaybackState name, because valueOf throws on null or
				// an unknown name.
				switch( PlaybackState.valueOf( stateName ) ) {
					// While preparing, the pause button is shown, the title comes from the service
					// and the position is reset to 0:00.
					case Preparing:
						if( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}
						updatePlayPauseButtons( true );
						showStatusText();
						if( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;
					// The seek bar may not be cached yet, so it is looked up here. The title is
					// blanked unless it already shows no_track.
					case Stopped:
						if( seekBar == null ) {
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						updatePlayPauseButtons( false );
						showStatusText();
						if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;
					// A full refresh reads the duration and position and restarts progressUpdater.
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons( true );
						showStatusText();
						break;
					// Blinking the time marks the paused state; showStatusText stops it on the
					// next state change.
					case Paused:
						updatePlayPauseButtons( false );
						if( titleBlinker != null ) {
							titleBlinker.start();
						}
                        break;
                    default:
					    break;
				}

				// Rows are redrawn after every state change so they follow the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if( "com.dradatec.karamna.broadcast.POSITION_CHANGED".equals( action ) ) {
				// Without a cached seek bar the new position is dropped, including its time text.
				if( seekBar != null ) {
					int newPosition = intent.getIntExtra( "com.dradatec.karamna.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( newPosition );
					String timeText = TimeFormatter.format( newPosition );
					setCurrentTimeText( timeText );
				}
			} else if( "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String nowPlaying = intent.getStringExtra( "com.dradatec.karamna.extra.NOW_PLAYING_TEXT" );
				// An empty text shows no_track. A non-empty text is replaced by a blank when the
				// service is stopped and the title is already something other than no_track, which
				// keeps the title cleared after a stop.
				if( nowPlaying == null || nowPlaying.length() == 0 ) {
					nowPlaying = getString( R.string.no_track );
				} else {
					if( audioService != null ) {
						if( audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle( nowPlaying );
			} else if( "com.dradatec.karamna.broadcast.TRACK_CHANGED".equals( action ) ) {
			} else if( "com.dradatec.karamna.broadcast.ERROR".equals( action ) ) {
				// An error message replaces the track title; a missing message changes nothing.
				String errorMessage = intent.getStringExtra( "com.dradatec.karamna.extra.ERROR_MESSAGE" );
				if( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
        }
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded lists are read from the
	 * manager's static shared playlist, take over this activity's current modes, and are handed to
	 * the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
		public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // old one: true when the service exists and holds no list or the same playlist.
                boolean applyToService = true;
                if( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist )) ) {
                    applyToService = false;
                }

                // Modes are read before the swap so the new list keeps the user's current shuffle
                // and repeat settings.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // A null shared playlist leaves everything unchanged.
                Playlist newPlaylist = Audio72235_PlaylistManager.getSharedPlaylist();
                if( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylistToService keeps the service's current track when it is on the
                    // same playlist; the later setPlaylist call repeats the hand-over when
                    // applyToService allows it.
                    applyPlaylistToService( playlist );

                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    savePlaylistFile();

                    // Needs audioService non-null, which applyToService being true guarantees.
                    if( applyToService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();

                    if( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused ) {
                        if( titleBlinker != null ) titleBlinker.start();
                    }
                }
            } else if( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // A saved list that could not be loaded is rebuilt by expanding from the resource
                // arrays.
                expandPlaylist();
            } else if( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same steps as a load, except that no save is requested here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean applyToService = true;
                if( audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist( playlist )) ) {
                    applyToService = false;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio72235_PlaylistManager.getSharedPlaylist();
                if( newPlaylist != null ) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService( playlist );

                    refreshPlaylistView();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if( applyToService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                // Progress stops even when no playlist arrived.
                stopRefreshProgress();
            } else if( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusText = intent.getStringExtra( "com.dradatec.karamna.PlaylistManager.extra.STATUS" );
                if( statusText != null ) {
                    // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING has an
                    // effect, ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusText );
                    switch( status ) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
		public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            // Success needs no action; an error message is shown in a long toast.
            if( "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if( "com.dradatec.karamna.SetRingtoneService.ERROR".equals( action ) ) {
                Toast.makeText( Audio72235.this, intent.getStringExtra( "com.dradatec.karamna.extra.ERROR_MESSAGE" ), Toast.LENGTH_LONG ).show();
            }
        }
	}

	// hands the new playlist to the service, keeping the service's current track if it is the same playlist
	private void applyPlaylistToService( Playlist newPlaylist ) {
		// A service with no playlist simply receives the new one. Otherwise a list that differs
		// from the service's is passed on only when it is the same playlist, with the current
		// index and playback state carried over.
		if( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null ) {
				Playlist.clearCache();
				if( !servicePlaylist.isEqualTo( (Object) playlist ) ) {
					if( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						// The service is on another playlist, so it is left untouched.
						return;
					}
					// The service's index is kept only if it points, in the new list, at the track the
					// service is playing. Otherwise the playing item is looked up in the new list, first
					// by item and then by url. No playing item gives -1.
					int index = servicePlaylist.getCurrentIndex();
					if( index == -1 || !AudioItem.isSameTrack( newPlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem item = audioService.getCurrentItem();
						if( item != null ) {
							index = newPlaylist.indexOf( item );
							if( index == -1 ) {
								index = newPlaylist.indexOf( item.uri );
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// as it was.
					if( newPlaylist.isValidIndex( index ) ) {
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The new list copies the service's state so the rows and the service agree.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	/**
	 * Builds the row context menu. Each entry uses its group id to pick the action and the row
	 * position as item id, which onContextItemSelected reads back; nothing is added for a position
	 * outside the playlist.
	 */
	@Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int position ) {
        // A null item still gets the sound entries, under a generic header and without the track
        // info entry.
        if( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem item = playlist.getItem( position );
            if( item != null ) {
                menu.setHeaderTitle( item.title );
				menu.add( CONTEXT_MENU_GROUP_METADATA, position, 0, R.string.audio_context_menu_track_info );
            } else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

			// The ringtone entry needs telephony as judged by hasTelephony.
			if( this.contextRingtoneAllowed && hasTelephony() ) {
				menu.add( CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
			}
			if( this.contextNotificationAllowed ) {
				menu.add( CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if( this.contextAlarmAllowed ) {
				menu.add( CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if( this.contextShareAllowed ) {
				menu.add( CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share );
			}
		}
    }

    @Override
    protected final boolean isDrawerEnabled() {
		return false;
	}

    /**
     * True for a non-null uri that differs from the last failed one. Example: after stream A
     * fails, A gives false and B gives true; once B fails too, A gives true again, since only one
     * failure is remembered.
     */
    private boolean isNewBadHtml( String bad7Html ) {
        return bad7Html != null && !bad7Html.equals( lastBadHtml );
    }

	/**
	 * The cache service turns the stored file name into a full path; without the service, or with
	 * an empty name, the answer is false.
	 */
	private boolean isCachedFilePresent( String filePath ) {
		return audioCacheService != null && filePath != null && filePath.length() > 0 && new File( audioCacheService.getFilePath( filePath ) ).exists();
	}

	/**
	 * The same listener serves both buttons and tells them apart by which; back or a touch outside
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		new AlertDialog.Builder( this ).setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller reports playing and the
	 * service is on this playlist, so a service playing another list still shows play here.
	 */
	private void updatePlayPauseButtons( boolean isPlaying ) {
		boolean isServicePlaying = isPlaying && isPlayingThisPlaylist();

		if( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null ) {
			if( isServicePlaying ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			if( isServicePlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Lazily finds and caches the total time view; nothing happens when the layout lacks it.
	 */
	private void setTotalTimeText( String text ) {
		if( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if( totalTimeView != null ) {
			totalTimeView.setText( text );
		}
	}

	private void setCurrentTimeText( String text ) {
		if( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}

	/**
	 * Recolors the controls. A color of -1 takes the toolbar theme's primary text color; if no
	 * toolbar theme is set, activeColor keeps its previous value. inactiveColor is then derived
	 * from the theme's secondary text color, or equals activeColor without a theme.
	 */
	private void applyThemeColors( int color ) {
		// -1 means: take the foreground color from the toolbar theme
		if( color == -1 ) {
			int toolbarTheme = ThemeUtils.getThemeAttrResId( this, R.attr.toolbar_theme );
			if( toolbarTheme != 0 ) {
				color = ThemeUtils.getPrimaryTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ) );
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// inactiveColor starts equal to activeColor and is replaced only when a toolbar theme
		// exists.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getThemeAttrResId( this, R.attr.toolbar_theme );
		if( toolbarTheme != 0 ) {
			inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ), activeColor );
		}

		// Every lookup is null-checked, so a layout without any of these views still works.
		ImageView play = (ImageView) findViewById( R.id.play );
		if( play != null ) {
			play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView pause = (ImageView) findViewById( R.id.pause );
		if( pause != null ) {
			pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		TextView titleView = (TextView) findViewById( R.id.track_title );
		if( titleView != null ) {
			titleView.setTextColor( activeColor );
		}

		TextView timeView = (TextView) findViewById( R.id.time_current );
		if( timeView != null ) {
			timeView.setTextColor( activeColor );
		}

		ImageView prev = (ImageView) findViewById( R.id.prev );
		if( prev != null ) {
			prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView next = (ImageView) findViewById( R.id.next );
		if( next != null ) {
			next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		// The indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator later tint
		// an active mode with activeColor.
		ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
		if( shuffle != null ) {
			shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
		if( repeat != null ) {
			repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}
		
		TextView totalView = (TextView) findViewById( R.id.time_total );
		if( totalView != null ) {
			totalView.setTextColor( activeColor );
		}
	}

	/**
	 * Hands item itemIndex to SetRingtoneService with the playlist folder and the sound type (1, 2
	 * or 4). External storage, a playlist and an item are required, live streams are refused, and
	 * type 1 needs telephony; each refusal shows a long toast, and the service reports back
	 * through SetRingtoneReceiver.
	 */
	private void setItemAsSound( int itemIndex, int ringtoneType ) {
		if( isExternalStorageMounted() ) {
			AudioItem item = null;
			if( playlist != null ) {
				if( playlist.isValidIndex( itemIndex ) ) {
					item = playlist.getItem( itemIndex );
				}
				if( item != null ) {
					// getSoundTypeName puts the sound's name into the message and throws for types
					// other than 1, 2 or 4.
					if( item.type.isLiveStream() ) {
						String message = getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
						return;
					}
					if( !hasTelephony() && ringtoneType == 1 ) {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						return;
					}
					// The item goes in as a parcelable extra together with the folder its file is
					// resolved against.
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra( "com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", item );
					intent.putExtra( "com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
					startService( intent );
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			String message = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Context menu group ids; the group picks the action in onContextItemSelected and the item id
	 * holds the row position.
	 */
	static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	static final int CONTEXT_MENU_GROUP_ALARM = 3;
	static final int CONTEXT_MENU_GROUP_SHARE = 4;
	static final int CONTEXT_MENU_GROUP_METADATA = 6;
	static final int CONTEXT_MENU_GROUP_PLAY = 14;
	static final int CONTEXT_MENU_GROUP_PLAY_2 = 15;
	static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	static final int CONTEXT_MENU_GROUP_STOP = 17;
	static final int CONTEXT_MENU_GROUP_RESTART = 18;
	static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;
	static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
	static final int CONTEXT_MENU_GROUP_DOWNLOAD_2 = 12;
	static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;

	/**
	 * Stores the text in statusText, which other methods compare with no_track to decide whether a
	 * new title may replace it, and which is saved across recreation.
	 */
	private void setTrackTitle( String text ) {
		this.statusText = text;
		if( titleView == null ) {
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if( titleView != null ) {
			titleView.setText( text );
		}
	}

	/**
	 * Moves this list's current index to position, hands the whole list to the service and sends
	 * its play action with TRACK_INDEX. Without an item from the adapter or without a service,
	 * only the index moves.
	 */
	private void playTrack( int position ) {
		if( playlist != null ) {
			playlist.setCurrentIndex( position );
		}
		// The item is taken from the adapter rather than the playlist, so a missing adapter means
		// nothing plays.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if( playlistAdapter != null ) {
			item = playlistAdapter.getItem( position );
		}

		// Autoplay is switched off before the explicit play request, so the service does not start
		// a track on its own as well.
		if( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoPlay( false );

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.dradatec.karamna.extra.TRACK_INDEX", position );
			startService( intent );
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// If the service is not bound yet, it is bound with the same intent and the connection
			// callback refreshes the controls; otherwise they are refreshed now.
			if( !serviceBound ) {
				bindRequested = true;
				bindService( intent, playlistServiceConnection, Context.BIND_AUTO_CREATE );
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Negative positions are ignored; any other position plays and logs a Play event.
	 */
	@Override
	public final void onTrackClicked( int position ) {
        if( position < 0 ) {
            return;
        }
		playTrack( position );
		getEventName();
		getString( R.string.Audio72235_activity_title );
		Analytics.logEvent( "Audio", "Play", "Audio72235" );
	}

    @Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected final String getAnalyticsCategory() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString( R.string.Audio72235_activity_title );
	}

	/**
	 * Asks the shared AdPolicy with the key "none".
	 */
	@Override
	protected final boolean isAdAllowed() {
		return adPolicy.isAllowed( this, "none" );
	}

	@Override
	protected final void initContentView() {
		setContentView( R.layout.audio_main );
	}

	@Override
	public final void loadContentAd() {
		super.loadContentAd();
		AdManager.showBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Request code 50 is the one used by requestWriteSettingsPermission. If writing settings is
	 * now allowed and a request is pending, setAsSoundWithPermission continues with the storage
	 * permission step; if not, the request is dropped. super always runs.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent intent ) {
		switch( requestCode ) {
			case 50:
				if( canWriteSystemSettings() ) {
					if( pendingSoundType != -1 && pendingItemIndex != -1 ) {
						setAsSoundWithPermission( pendingSoundType, pendingItemIndex );
					}
				} else {
					pendingSoundType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		
		super.onActivityResult( requestCode, resultCode, intent );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
	public void onClick( View view ) {
		if( view != null ) {
			int id = view.getId();
			if( id == R.id.play ) {
				if( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					// Plays the list's current index, or 0 when there is no playlist; the list is
					// handed to the service first so the index refers to it.
					intent.putExtra( "com.dradatec.karamna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 0 );
					startService( intent );
					getEventName();
					getString( R.string.Audio72235_activity_title );
					Analytics.logEvent( "Audio", "Play", "Audio72235" );
				}
			} else if( id == R.id.pause ) {
				if( audioService != null ) {
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			} else if( id == R.id.stop ) {
				if( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			} else if( id == R.id.prev ) {
				// With the service on this list, previous and next are sent to it; otherwise only
				// this activity's current index moves and the rows are redrawn, and nothing plays.
				if( isPlayingThisPlaylist() ) {
					Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
					startService( intent );
				} else {
					if( playlist != null ) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if( id == R.id.next ) {
				if( isPlayingThisPlaylist() ) {
					Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
					startService( intent );
				} else {
					if( playlist != null ) {
						playlist.advance( AdvanceReason.MANUAL );
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			} else if( id == R.id.indicator_shuffle ) {
				// SEQUENTIAL turns shuffle on and any other mode turns it off.
				if( getShuffleMode() == ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setShuffleMode( ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			} else if( id == R.id.indicator_repeat ) {
				// Each press moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch( repeatMode ) {
					case OFF:
						setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;
					case ONE_TRACK:
						setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;
					case ALL_TRACKS:
						setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Item id -1 is not a row action and goes to super. Otherwise the id is the row position and
	 * the group picks the action; handled groups return true and unknown groups go to super.
	 */
	@Override
	public boolean onContextItemSelected( final MenuItem item ) {
		final int id = item.getItemId();
		if( id == -1 ) {
			return super.onContextItemSelected( item );
		} else {
			switch( item.getGroupId() ) {
				// Download, then play when done: builds a play intent aimed at AudioService
				// carrying the track index, playlist id, manager prefix, title and a PendingIntent
				// that reloads the saved playlist, wraps it in a PendingIntent, and passes that to
				// the cache service's download. Live streams and items that are not downloadable
				// are skipped.
				case CONTEXT_MENU_GROUP_DOWNLOAD:
					if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( id );
                        if( audioItem != null ) {
                            if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                                // Each PendingIntent gets its own RequestCodes.next() value;
                                // extras do not count when Android matches PendingIntents, so a
                                // reused code with the same action could hand back an earlier one
                                // carrying another track's extras.
                                int requestCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                // The play intent names the playlist by id and carries a load
                                // intent, so the service can obtain the list from the saved file
                                // when the download ends.
                                final Intent playIntent = new Intent( "com.dradatec.karamna.audio.action.PLAY", null, this, AudioService.class );
                                playIntent.putExtra( "com.dradatec.karamna.extra.TRACK_INDEX", id );
                                playIntent.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 0 );
                                if( playlist != null ) {
                                    playIntent.putExtra( "com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id );
                                }
                                playIntent.putExtra( "com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Audio72235_PlaylistManager.getActionPrefix() );
                                if( title != null ) {
                                    if( !title.isEmpty() ) {
                                        playIntent.putExtra( "com.dradatec.karamna.extra.TITLE", title );
                                    }
                                }
                                // The load intent reads FILENAME_PLAYLIST, the file
                                // savePlaylistFile and expandPlaylist write.
                                Intent loadIntent = Audio72235_PlaylistManager.createLoadIntent( this, FILENAME_PLAYLIST );
                                PendingIntent playlistIntent = PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 );
                                playIntent.putExtra( "com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", playlistIntent );
                                // A null PendingIntent means the download is not started and a
                                // long toast reports it.
                                PendingIntent pendingAutoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                                if( pendingAutoplayIntent == null ) {
                                    Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                } else {
                                    // With the cache service bound, the download is started
                                    // directly with forced caching; otherwise the service is
                                    // started with an intent whose AUTOPLAY extra is true.
                                    if( audioCacheService != null ) {
                                        String sourceUri = audioItem.uri;
                                        boolean playAfterCaching = false;
                                        boolean forceCaching = true;
                                        audioCacheService.startDownload( sourceUri, playAfterCaching, forceCaching, pendingAutoplayIntent );
                                    } else {
                                        Intent downloadIntent = new Intent( "com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                        downloadIntent.putExtra( "com.dradatec.karamna.extra.FROM_URI", audioItem.uri );
                                        downloadIntent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY", true );
                                        downloadIntent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingAutoplayIntent );
                                        startService( downloadIntent );
                                    }
                                    getEventName();
                                    getString( R.string.Audio72235_activity_title );
                                    Analytics.logEvent( "Audio", "Play", "Audio72235" );
                                }
                            }
                        }
                    }
					break;
				case CONTEXT_MENU_GROUP_PLAY:
				case CONTEXT_MENU_GROUP_PLAY_2:
					playTrack( id );
					getEventName();
					getString( R.string.Audio72235_activity_title );
					Analytics.logEvent( "Audio", "Play", "Audio72235" );
					break;
				// Plain download without playing afterwards; the same item checks as above apply.
				case CONTEXT_MENU_GROUP_DOWNLOAD_2:
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem( id );
						if( audioItem != null ) {
							if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
								if( audioCacheService != null ) {
									audioCacheService.downloadFile( audioItem.uri, false );
								} else {
	                            	Intent intent = new Intent( "com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
	    							intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", audioItem.uri );
	    							intent.putExtra( "com.dradatec.karamna.extra.AUTOPLAY", false );
	    							startService( intent );
								}
							}
						}
					}
					break;
				// Removes the cached copy through the bound service, or through a DELETE intent
				// when it is not bound.
				case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem( id );
						if( audioItem != null ) {
							if( audioCacheService != null ) {
								audioCacheService.deleteCachedFile( audioItem.uri );
							} else {
	                        	Intent intent = new Intent( "com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
	    						intent.putExtra( "com.dradatec.karamna.extra.FROM_URI", audioItem.uri );
	    						startService( intent );
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
					if( playlist != null && audioCacheService != null ) {
						AudioItem audioItem = playlist.getItem( id );
						if( audioItem != null ) {
							audioCacheService.cancelDownload( audioItem.uri );
						}
					}
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// actual fetch.
				case CONTEXT_MENU_GROUP_METADATA:
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem( id );
						if( audioItem != null ) {
							gettingTrackInfoItem = audioItem;
							showDialog( DIALOG_GETTING_TRACK_INFO );
						}
					}
					break;
				// Pause and stop act only when the service holds this playlist and the chosen row
				// is its current track.
				case CONTEXT_MENU_GROUP_PAUSE:
					if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) ) {
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) ) {
						audioService.startPosition = 0;
						audioService.setAutoPlay( false );
						Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
						startService( intent );
					}
					break;
				// For the service's current track this seeks to 0 and resets the cached progress;
				// for any other row it only resets the cached progress, which needs the cache
				// service. Rows are redrawn only when something changed.
				case CONTEXT_MENU_GROUP_RESTART:
					if( audioService != null && playlist != null ) {
						boolean changed = false;
						if( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) ) {
							audioService.startPosition = 0;
							audioService.setAutoPlay( false );
							audioService.seekTo( 0 );
							if( audioCacheService != null ) {
								audioCacheService.setProgress( playlist.getUri( id ), 0 );
							}
							changed = true;
						} else {
							// Without the cache service nothing changes for a track that is not
							// current.
							if( audioCacheService != null ) {
								audioCacheService.setProgress( playlist.getUri( id ), 0 );
								changed = true;
							}
						}
						if( changed ) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// The three sound groups share one path: write-settings access first, then storage
				// permission in setAsSoundWithPermission, with types 1, 2 and 3.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if( contextRingtoneAllowed ) {
						if( canWriteSystemSettings() ) {
							setAsSoundWithPermission( 1, id );
						} else {
							requestWriteSettingsPermission( 1, id );
						}
					}
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if( contextNotificationAllowed ) {
						if( canWriteSystemSettings() ) {
							setAsSoundWithPermission( 2, id );
						} else {
							requestWriteSettingsPermission( 2, id );
						}
					}
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					if( contextAlarmAllowed ) {
						if( canWriteSystemSettings() ) {
							setAsSoundWithPermission( 3, id );
						} else {
							requestWriteSettingsPermission( 3, id );
						}
					}
					break;
				// Sends the row's now-playing text as plain text; an empty text falls back to the
				// listening_to string with the title from ResourceHelper.
				case CONTEXT_MENU_GROUP_SHARE:
					if( contextShareAllowed ) {
						Intent shareIntent = null;
						if( playlist != null ) {
							AudioItem audioItem = playlist.getItem( id );
							if( audioItem != null ) {
								String nowPlaying = buildNowPlayingText( audioItem );
								if( nowPlaying.length() == 0 ) {
									nowPlaying = getString( R.string.listening_to, ResourceHelper.getTitle( this, selectedIndex ) );
								}
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, nowPlaying );
							} else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						} else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if( shareIntent != null ) {
							startActivity( shareIntent );
						}
					}
					break;
				// Unknown groups return super's answer instead of true.
				default:
					return super.onContextItemSelected( item );
			}
		}
		
		return true;
	}

	/**
	 * Inflates the music controls, wires the buttons, sets up the list, restores saved state,
	 * reads the autoplay request on a fresh start and then obtains the playlist. Service binding
	 * waits for onStart.
	 */
	@Override
	public void onCreate( final Bundle load ) {
		super.onCreate( load );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setActivityTitle( R.string.Audio72235_activity_title );
		// The stub is inflated at once, and is hidden only if inflation gives no view.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId( View.NO_ID );
			View view = stub.inflate();
			if( view == null ) {
				stub.setVisibility( View.GONE );
			}
		}

		// Buttons are only hooked up when present, so a layout without some of them still works.
		if( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null ) {
			playButton.setOnClickListener( this );
		}

		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}

		ImageButton prev = (ImageButton) findViewById( R.id.prev );
		if( prev != null ) {
			prev.setOnClickListener( this );
		}

		ImageButton next = (ImageButton) findViewById( R.id.next );
		if( next != null ) {
			next.setOnClickListener( this );
		}

		ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( shuffle != null ) {
			shuffle.setOnClickListener( this );
		}

		ImageButton repeat = (ImageButton) findViewById( R.id.indicator_repeat );
		if( repeat != null ) {
			repeat.setOnClickListener( this );
		}

		// The recycler view is used without a null check, so the layout must contain it.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );

		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

        // needSaveFromLoad marks a restore where the info dialog was showing or a fetch was in
        // progress.
        boolean needSaveFromLoad = false;
        if( load != null ) {
            showingTrackInfo = load.getBoolean( INSTANCE_SHOWING_TRACK_INFO );
            needSaveFromLoad = showingTrackInfo;
            lastBadHtml = load.getString( INSTANCE_LAST_BAD_7_HTML );
            gettingTrackInfoItem = (AudioItem) load.getParcelable( INSTANCE_GETTING_TRACK_INFO );
            if( gettingTrackInfoItem != null ) {
                needSaveFromLoad = true;
            }
            trackInfoTitle = load.getString( INSTANCE_TRACK_INFO_TITLE );
            trackInfoAlbum = load.getString( INSTANCE_TRACK_INFO_ALBUM );
            trackInfoArtist = load.getString( INSTANCE_TRACK_INFO_ARTIST );
            trackInfoYear = load.getString( INSTANCE_TRACK_INFO_YEAR );
            trackInfoShoutcast = load.getString( INSTANCE_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = load.getString( INSTANCE_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = load.getInt( INSTANCE_TRACK_INFO_SCROLL_Y, 0 );
            // A restored title is shown right away; the service may still replace it when it
            // connects.
            statusText = load.getString( INSTANCE_STATUS_TEXT );
            if( statusText != null ) {
                setTrackTitle( statusText );
            }
            startProgressWhenReady = load.getBoolean( INSTANCE_START_PROGRESS );
            needsRefreshAction = load.getBoolean( INSTANCE_NEED_REFRESH );
            playlistExpandable = load.getBoolean( INSTANCE_PLAYLIST_EXPANDABLE );
        }

        // Only a fresh start reads AutoPlayTrack, so recreating the activity does not replay the
        // request.
        Intent intent = getIntent();
        if( load == null && intent != null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Reset on every create; no path in this activity sets it back to true.
        playFirstTrackOnLoad = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the list; on a fresh start the expandable flags are recomputed,
        // and an expansion in progress shows refresh progress.
        if( !Audio72235_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio72235_track_types, R.array.Audio72235_track_files );
            if( playlistExpandable ) {
                needsRefreshAction = true;
                // a saved playlist up to one day old is accepted unless track info is being restored
                long maxAgeMillis = !showingTrackInfo && !needSaveFromLoad ? 86400000L : 0L;
                loadPlaylistFile( maxAgeMillis );
            } else {
                // load up from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.withResources( this, R.array.Audio72235_track_files, R.array.Audio72235_track_titles, R.array.Audio72235_track_descriptions, R.array.Audio72235_track_types );
                resourceExpander.source = PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The owner class name records which activity built the list.
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if( load == null ) {
                needsRefreshAction = Playlist.isExpandable( this, R.array.Audio72235_track_types, R.array.Audio72235_track_files );
                playlistExpandable = needsRefreshAction;
            }
            if( Audio72235_PlaylistManager.isExpanding( this ) ) {
                toggleRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdManager.showBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		Display defaultDisplay = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if( defaultDisplay != null ) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 takes the foreground color from the toolbar theme.
		applyThemeColors( -1 );
	}

	/**
	 * The saved preference decides; the playlist, the service and finally OFF are used only when
	 * getSavedRepeatMode returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if( repeatMode == null ) {
            if( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
	}

	/**
	 * Gives OFF when nothing is stored, so null is returned only without a preferences object.
	 */
	private RepeatMode getSavedRepeatMode() {
		SharedPreferences settings = getPrefs();

		if( settings != null ) {
			return RepeatMode.valueOf( settings.getString( PREF_REPEAT_MODE, RepeatMode.OFF.name() ) );
		}
		
		return null;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getSavedShuffleMode();
		if( shuffleMode == null ) {
            if( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private ShuffleMode getSavedShuffleMode() {
		SharedPreferences settings = getPrefs();

		if( settings != null ) {
			return ShuffleMode.valueOf( settings.getString( PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name() ) );
		}
		
		return null;
	}

	/**
	 * Builds the managed dialogs. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog to fill; the progress dialog's cancel stops the fetch and removes the dialog
	 * so the next showDialog builds and prepares it afresh.
	 */
	@Override
	protected Dialog onCreateDialog( int dialogId ) {
		int okButton = android.R.string.ok;
        Dialog dialog;

        switch( dialogId ) {
			// OK and cancel both clear showingTrackInfo, so the dialog is not shown again after
			// recreation.
			case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				int titleId = R.string.track_info_dialog_title;
                dialog = new AlertDialog.Builder( this )
                        .setTitle( titleId )
                        .setView( trackInfoView )
                        .setPositiveButton( okButton, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick( DialogInterface dialogInterface, int button ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel( DialogInterface dialogInterface ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling only acts while a task exists; trackInfoTask is set in
				// onPrepareDialog.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialogInterface ) {
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
					}
				} );
                break;
            default:
                dialog = super.onCreateDialog( dialogId );
				break;
		}
		return dialog;
	}

    /**
     * The share item is removed unless showShareAction is set. The refresh item is kept only for
     * expandable playlists, and a progress request recorded before the menu existed is started
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The second null check and setShowAsAction repeat the outer ones; the icon is set only
        // here.
        if( showShareAction ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // Keeping refreshMenuItem is what lets toggleRefreshProgress expand the action view
        // instead of deferring.
        if( needsRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if( startProgressWhenReady ) {
                toggleRefreshProgress();
			}
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
		}
		
        // Finishing goes through the base class's createOptionsMenu with the inflater.
        return super.createOptionsMenu( inflater, menu );
	}

	/**
	 * Cancels a running info fetch, drops the service reference and stops the blinker before the
	 * base class tears down.
	 */
	@Override
	public void onDestroy() {
        if( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

		this.audioService = null;
		if( titleBlinker != null ) {
			titleBlinker.stop();
		}

		super.onDestroy();
	}

	/**
	 * Items that change shuffle or repeat end with result false and reach super too; the repeat
	 * items do nothing without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = true;
		
		switch( item.getItemId() ) {
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				break;
			// With a service track, the text wraps the service's title in listening_to unless it
			// is no_track, plus the item's url when visible; otherwise it is built from the list's
			// current item. An empty result falls back to the ResourceHelper title.
			case R.id.share:
				String nowPlaying = "";
				if( audioService != null && audioService.hasTrack() ) {
					String title = audioService.getNowPlayingText();
					if( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
						nowPlaying = getString( R.string.listening_to, title );
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if( currentItem != null ) {
						if( currentItem.isUrlVisible() ) {
							if( nowPlaying.length() > 0 ) {
								nowPlaying += " ";
							}
							nowPlaying += currentItem.uri;
						}
					}
				} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					// Without a service track, the list's current item is used when its index is
					// not -1.
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText( currentItem );
				}
				if( nowPlaying.length() == 0 ) {
					nowPlaying = getString( R.string.listening_to, ResourceHelper.getTitle( this, selectedIndex ) );
				}
				Intent i = new Intent( Intent.ACTION_SEND );
				i.setType( "text/plain" );
				i.putExtra( Intent.EXTRA_TEXT, nowPlaying );
				startActivity( i );
				break;
			case R.id.stop:
				if( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;
			// Shuffle items report false so the base class also sees the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode( ShuffleMode.SEQUENTIAL, null );
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( ShuffleMode.SHUFFLE, null );
				result = false;
				break;
			case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode( RepeatMode.OFF, null );
                } else {
                    result = false;
                }
				break;
			case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode( RepeatMode.ONE_TRACK, null );
                } else {
                    result = false;
                }
				break;
			case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode( RepeatMode.ALL_TRACKS, null );
                } else {
                    result = false;
                }
				break;
			// The list position is saved before expanding so restoreListPosition can scroll back
			// when the new list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getString( R.string.Audio72235_activity_title );
				Analytics.logEvent( "Audio", "Refresh", "Audio72235" );
				Analytics.logEvent( "Audio", "Refresh", null );
				break;
			default:
				result = false;
		}
		
		// true ends handling here; false passes the item on to super.
		return result ? true : super.onOptionsItemSelected( item );
	}

	/**
	 * The first fully visible row and the playback details are saved each time the activity
	 * pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		isPaused = false;
	}

	/**
	 * Fills a managed dialog right before each showing: the info dialog from the trackInfo fields,
	 * and the progress dialog by starting the fetch for gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog ) {
		super.onPrepareDialog( dialogId, dialog );
		switch( dialogId ) {
			case DIALOG_SHOW_TRACK_INFO:
				// Without a showing flag or an inflated view the dialog keeps whatever it showed
				// before.
				if( showingTrackInfo && trackInfoView != null ) {
                    String titleText = getString( R.string.track_has_no_title );
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleText = trackInfoTitle;
					}
                    TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if( titleTextView != null ) {
                        titleTextView.setText( titleText );
					}

                    TextView textView;
                    View line;
                    View heading;
					
                    // Each optional section, artist, album, year, stream statistics and
                    // description, shows its heading, line and text only when its value is
                    // non-empty and hides all three otherwise.
                    heading = trackInfoView.findViewById( R.id.artist_heading );
                    line = trackInfoView.findViewById( R.id.artist_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoArtist );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.album_text );
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoAlbum );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.year_text );
					if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoYear );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoShoutcast );
                            textView.setVisibility( View.VISIBLE );
                        }
                    } else {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }

                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    textView = (TextView) trackInfoView.findViewById( R.id.description_text );
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.VISIBLE );
                        }
                        if( textView != null ) {
                            textView.setText( trackInfoDescription );
                            textView.setVisibility( View.VISIBLE );

                            // The scroll is posted so it runs after layout, when the description
                            // has its height and the saved offset can apply.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if( scrollView != null ) {
                                scrollView.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    } else {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE );
                        }
                        if( line != null ) {
                            line.setVisibility( View.GONE );
                        }
                        if( textView != null ) {
                            textView.setVisibility( View.GONE );
                        }
                    }
                }
                break;
            // Starts the information fetch for the recorded item; every path ends by removing the
            // progress dialog, either directly or through showTrackInfo or the listener.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackInfoItem = gettingTrackInfoItem;
                if( trackInfoItem != null ) {
                    // Live streams fetch stream metadata, unless this uri is the last one that
                    // failed, which shows empty metadata at once.
                    if( trackInfoItem.type.isLiveStream() ) {
                        // A null result records the uri in lastBadHtml, so the next request for it
                        // skips the fetch.
                        if( isNewBadHtml( trackInfoItem.uri ) ) {
                            gettingTrackInfoItem = trackInfoItem;
                            final HtmlFetchTask.Listener htmlListener = new HtmlFetchTask.Listener() {
                                @Override
                                public void onMetadataLoaded( TrackMetadata2 metadata ) {
                                    if( metadata == null ) {
                                        lastBadHtml = trackInfoItem.uri;
                                    }
                                    showTrackInfo( trackInfoItem, metadata );
                                }
                            };
                            HtmlFetchTask htmlTask = new HtmlFetchTask( htmlListener );
                            trackInfoTask = htmlTask;
                            htmlTask.execute( new String[] { trackInfoItem.uri } );
                        } else {
                            // Empty metadata gives the item's own title and description without
                            // statistics.
                            showTrackInfo( trackInfoItem, TrackMetadata2.empty() );
                        }
                    } else {
                        // Other items read title, album, artist and year tags: assets through
                        // AssetInfoTask, anything else through RemoteInfoTask with the uri.
                        gettingTrackInfoItem = trackInfoItem;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded( final String title, final String album, final String artist, final String year ) {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                // The listener posts to handler so the dialog work runs on the
                                // main thread whichever thread delivers the result.
                                if( handler != null ) {
                                    handler.post( new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                                            // An empty tag title falls back to the item's title;
                                            // the description always comes from the item.
                                            trackInfoTitle = title != null && title.length() > 0 ? title : trackInfoItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackInfoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog( DIALOG_SHOW_TRACK_INFO );
                                        }
                                    } );
                                }
                            }
                        };
                        if( trackInfoItem.isAsset() ) {
                            AssetInfoTask assetTask = new AssetInfoTask( listener );
                            trackInfoTask = assetTask;
                            try {
                                // Example: folder "tracks" and uri "one.mp3" open the asset
                                // "tracks/one.mp3"; a null or empty folder opens the uri as given.
                                String sourceUri = trackInfoItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if( folder != null && !"".equals( folder ) ) {
                                    sourceUri = folder + "/" + sourceUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd( sourceUri );
                                assetTask.execute( new AssetFileDescriptor[] { afd } );
                            } catch( IOException e ) {
                                // An asset that cannot be opened shows the item's own details
                                // instead of leaving the progress dialog up.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if( handler != null ) {
                                    handler.post( new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo( trackInfoItem, TrackMetadata2.empty() );
                                        }
                                    } );
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask( listener );
                            trackInfoTask = remoteTask;
                            remoteTask.execute( new String[] { trackInfoItem.uri } );
                        }
                    }
                } else {
                    // No recorded item, as when a fetch was cancelled before recreation, only
                    // dismisses the progress dialog and logs the error.
                    if( handler != null ) {
                        handler.post( new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        } );
                    }
                    Analytics.logEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the fetch state and, on the main thread, replaces the progress dialog with the info
     * dialog. Stream metadata adds the song title under the item's title and a block of listener
     * and bitrate lines; artist, album and year are always blank for these items.
     */
    private void showTrackInfo( final AudioItem trackInfoItem, final TrackMetadata2 info ) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public final void run() {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                    // Metadata is compared by reference with TrackMetadata2.empty(), so the empty
                    // value and null both give the plain title with no statistics.
                    if( info != null && info != TrackMetadata2.empty() ) {
                        String separator = System.getProperty( "line.separator" );
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title gives "Radio" alone.
                        if( info.getSongTitle().length() > 0 ) {
                            trackInfoTitle = trackInfoItem.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = trackInfoItem.title;
                        }
                        String statusString;
                        // Any non-zero online value counts as online.
                        if( info.online != 0 ) {
                            statusString = getString( R.string.metadata_status_online );
                        } else {
                            statusString = getString( R.string.metadata_status_offline );
                        }
                        trackInfoShoutcast = statusString + separator + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + separator + getString( R.string.metadata_peak_listeners, info.peakListeners ) + separator + getString( R.string.metadata_max_listeners, info.maxListeners ) + separator + getString( R.string.metadata_bitrate, info.bitrate );
                    } else {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_SHOW_TRACK_INFO );
                    String label = isNewBadHtml( trackInfoItem.uri ) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent( "Audio", "Show Track Info", label );
                }
            } );
        }
    }

    /**
     * Checks the submenu entry that matches the current modes each time the menu opens.
     */
    @Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
        if( shuffleModeItem != null ) {
            final SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if( shuffleSubmenu != null ) {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeId = R.id.shuffle_mode_on;
                // Any mode other than SEQUENTIAL checks the on entry.
                switch( shuffleMode ) {
                    case SEQUENTIAL:
                        shuffleModeId = R.id.shuffle_mode_off;
                        break;
                    default:
                        break;
				}
                MenuItem shuffleModeOption = shuffleSubmenu.findItem( shuffleModeId );
                if( shuffleModeOption != null ) {
                    shuffleModeOption.setChecked( true );
				}
			}
		}
		
        MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
        if( repeatModeItem != null ) {
            final SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if( repeatModeSubmenu != null ) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                // OFF and unknown repeat modes keep the off entry checked.
                switch( repeatMode ) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
				}
                MenuItem repeatModeOption = repeatModeSubmenu.findItem( repeatModeId );
                if( repeatModeOption != null ) {
                    repeatModeOption.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed by setAsSoundWithPermission; a grant
	 * continues with setItemAsSound, where 3 becomes 4, and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		switch( requestCode ) {
			case 1:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setItemAsSound( pendingItemIndex, 1 );
				}
				break;
			case 2:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setItemAsSound( pendingItemIndex, 2 );
				}
				break;
			case 3:
				if( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setItemAsSound( pendingItemIndex, 4 );
				}
				break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

        // Cleared for every request code, so a finished or refused request never lingers.
        pendingSoundType = -1;
        pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists react: the manager's last status decides whether to expand again
	 * (EXPANDED) or load the saved file up to a day old (SAVED); other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if( playlistExpandable ) {
            AdManager.refresh();

            PlaylistStatus status = Audio72235_PlaylistManager.readStatus( this );
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( status == PlaylistStatus.SAVED ) {
                loadPlaylistFile( 86400000L );
            }
        }
	}

	@Override
	protected void onRestoreInstanceState( Bundle save ) {
		super.onRestoreInstanceState( save );
	}

	/**
	 * Track requested by the launching intent; -1 means none.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		isPaused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info and refresh state; the scroll offset is read from the live dialog view
	 * only while the dialog is showing, and otherwise the last known offset stays in the field.
	 */
	@Override
	public void onSaveInstanceState( Bundle save ) {
		super.onSaveInstanceState( save );
        if( gettingTrackInfoItem != null ) {
            save.putParcelable( INSTANCE_GETTING_TRACK_INFO, gettingTrackInfoItem );
        }
        save.putString( INSTANCE_LAST_BAD_7_HTML, lastBadHtml );
        save.putBoolean( INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo );
        if( showingTrackInfo && trackInfoView != null ) {
            View scroller = trackInfoView.findViewById( R.id.scrollview );
            if( scroller != null ) {
                trackInfoScrollY = scroller.getScrollY();
                save.putInt( INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY );
            }
        }
        save.putString( INSTANCE_TRACK_INFO_TITLE, trackInfoTitle );
        save.putString( INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum );
        save.putString( INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist );
        save.putString( INSTANCE_TRACK_INFO_YEAR, trackInfoYear );
        save.putString( INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        save.putString( INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription );
        save.putBoolean( INSTANCE_START_PROGRESS, startProgressWhenReady );
        save.putBoolean( INSTANCE_NEED_REFRESH, needsRefreshAction );
        save.putBoolean( INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable );
        save.putString( INSTANCE_STATUS_TEXT, statusText );
	}

    private String statusText;

    /**
     * Binds the audio service unless bound or already requested, binds the cache service,
     * registers the three receivers and refreshes the controls. Receivers are created only when
     * null and onStop nulls them, so each start and stop pair registers and unregisters once.
     */
    @Override
	public void onStart() {
        super.onStart();

        // The preferred player type is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode( this );

		// bindRequested keeps a second bind from being issued while the first is still pending.
		if( !serviceBound && !bindRequested ) {
			bindRequested = true;
			Intent i = new Intent( "com.dradatec.karamna.audio.action.START", null, this, AudioService.class );
			i.putExtra( "com.dradatec.karamna.extra.PLAYER_TYPE", 0 );
			bindService( i, playlistServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// Only cacheServiceBound is checked here, unlike the audio service, which also checks the
		// requested flag.
		if( !cacheServiceBound ) {
			cacheBindRequested = true;
			bindService( new Intent( "com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class ), cacheServiceConnection, Context.BIND_AUTO_CREATE );
		}

		// Receivers go through LocalBroadcastManager, so they hear only broadcasts sent inside
		// this app's process.
		if( audioServiceReceiver == null ) {
            IntentFilter audioFilter = new IntentFilter( "com.dradatec.karamna.broadcast.STATE_CHANGED" );
            audioFilter.addAction( "com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "com.dradatec.karamna.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "com.dradatec.karamna.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "com.dradatec.karamna.broadcast.ERROR" );
            audioFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, audioFilter );
			}
		}

		if( setRingtoneReceiver == null ) {
            IntentFilter ringtoneFilter = new IntentFilter( "com.dradatec.karamna.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.dradatec.karamna.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver( setRingtoneReceiver, ringtoneFilter );
			}
		}

		if( playlistManagerReceiver == null ) {
            IntentFilter playlistFilter = new IntentFilter( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistFilter.addAction( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistFilter.addAction( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistFilter.addAction( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistFilter.addAction( "com.dradatec.karamna.Audio72235.PlaylistManager.broadcast.ERROR" );
            playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, playlistFilter );
			}
		}

		// Controls reflect whatever is known now; the service connection refreshes them again once
		// bound.
		updatePlayerControls();
	}

	/**
	 * Undoes onStart in reverse: saves the playlist, cancels the cache sync, unbinds both
	 * services, unregisters the receivers, drops cached views and ends refresh progress.
	 */
	@Override
	public void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding, since that work
        // writes the file itself.
        if( playlistExpandable && !Audio72235_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylistFile();
		}

		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinding also covers a bind that is still pending, so the connection is released even
		// before it completes.
		if( serviceBound || bindRequested ) {
			unbindService( playlistServiceConnection );
			serviceBound = false;
			bindRequested = false;
		}
		if( cacheServiceBound || cacheBindRequested ) {
			unbindService( cacheServiceConnection );
			cacheServiceBound = false;
			cacheBindRequested = false;
		}
		if( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// The cached views are dropped so the next start finds them again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist
	 * also its playback state name and current index, in the activity's own preferences.
	 */
	private void saveListPosition() {
		if( this.layoutManager != null ) {
			int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if( firstPosition == RecyclerView.NO_POSITION ) {
                firstPosition = 0;
            }
			// getPreferences is this activity's private file, separate from the SHARED_PREFS_NAME
			// file that holds the modes.
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
                    editor.putInt( PREF_LIST_INDEX, firstPosition );
                    if( playlist != null ) {
                        editor.putString( PREF_PLAYER_STATE, playlist.playbackState.name() );
                        editor.putInt( PREF_CURRENT_TRACK, playlist.getCurrentIndex() );
                    }
                    editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved first row, or to the top when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if( prefs != null ) {
            int index = prefs.getInt( PREF_LIST_INDEX, 0 );
			if( this.layoutManager != null ) {
                this.layoutManager.scrollToPosition( index );
            }
		}
	}

    /**
     * This is the test used by most controls. The service must exist and hold a playlist that
     * isSamePlaylist this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows playlist in the list, creating the adapter the first time and swapping the list
	 * afterwards, restores the scroll position and then runs a pending autoplay request against
	 * the service.
	 */
	private void refreshPlaylistView() {
        if( recyclerView == null ) {
            return;
        }

		// One adapter is kept for the activity's lifetime; later lists only replace its data.
		if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio72235 ) );
        } else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( playlistAdapter != null ) {
                playlistAdapter.setPlaylist( playlist );
            }
        }

        restoreListPosition();

        if( playlist != null && audioService != null ) {
            // The autoplay track plays when the service is preparing, stopped, or paused on
            // another playlist, and the request is cleared either way.
            if( autoPlayTrack >= 0 ) {
                boolean playlistChanged = !playlist.isSamePlaylist( audioService.getPlaylist() );
                if( audioService.isPreparing() || audioService.isStopped() || (audioService.isPaused() && playlistChanged) ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay track, the first track plays only when playFirstTrackOnLoad
                // is set and the service is preparing or paused on another list.
                if( !playFirstTrackOnLoad ) {
                    return;
                }
                boolean playlistChanged = !playlist.isSamePlaylist( audioService.getPlaylist() );
                if( audioService.isPreparing() || (audioService.isPaused() && playlistChanged) ) {
                    playTrack( 0 );
                }
            }
            playFirstTrackOnLoad = false;
        }
    }

	/**
	 * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Before Android M there is no write-settings permission, so the answer is always true.
	 */
	private boolean canWriteSystemSettings() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        } else {
			return true;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it to
     * FILENAME_PLAYLIST. The expander only carries the id, source, modes and owner; the manager
     * expands it from the array ids in the extras and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
		Intent intent = new Intent( "com.dradatec.karamna.Audio72235.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio72235_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.id = PLAYLIST_ID;
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The local variable is the request for the manager; the activity's playlist field stays
        // as it is until the result arrives.
        Playlist playlist = expander.build();
		Audio72235_PlaylistManager.setSharedPlaylist( playlist );
        intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72235_track_files );
        intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72235_track_titles );
        intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72235_track_descriptions );
        intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72235_track_types );
        intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST );
		intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		// Progress runs until the expanded broadcast or an ERROR_EXPANDING status stops it.
		toggleRefreshProgress();
    }

	/**
	 * Asks the manager to read FILENAME_PLAYLIST, passing maxAgeMillis for it to judge the file's
	 * age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile( long maxAgeMillis ) {
		Intent intent = new Intent( "com.dradatec.karamna.Audio72235.PlaylistManager.action.LOAD", null, this, Audio72235_PlaylistManager.class );
        intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST );
        intent.putExtra( "com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
	}

	/**
	 * Maps a sound type to its display name; only 1, 2 and 4 are valid, which is why the alarm's
	 * menu type 3 is turned into 4 before reaching here.
	 */
	private String getSoundTypeName( int ringtoneType ) {
		int resource;
		switch( ringtoneType ) {
			case 1:
				resource = R.string.ringtone;
				break;
			case 2:
				resource = R.string.notification_sound;
				break;
			case 4:
				resource = R.string.alarm_sound;
				break;
			// Example: type 3 throws IllegalArgumentException with the message "Invalid type: 3".
			default:
				throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( ringtoneType ) ) );
		}
		return getString( resource );
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

    /**
     * Background pass that brings the cache service's per-uri states into line with the files on
     * disk and with what the service is playing, then redraws the rows when anything changed.
     * activity is used without a null check, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio72235 activity;

        /**
         * Returns true when any cache state was changed; cancellation stops the loops between
         * items.
         */
        @Override
        protected final Object doInBackground( Object[] params ) {
	        boolean dataChanged = false;
			if( activity.playlist != null && activity.audioCacheService != null ) {
				// autoSave holds whether caching is enabled and autoDelete whether auto download
				// is enabled, as CachePreferences reports them.
				boolean autoSave = CachePreferences.isCacheEnabled();
				boolean autoDelete = CachePreferences.isAutoDownloadEnabled();
				if( activity.audioService != null ) {
					// Playback states are applied only for the service's current item, and only
					// when the service holds this playlist; otherwise AudioItem.empty() is
					// compared.
					boolean svcPlaylistIsCurrent = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
		            AudioItem svcItem = svcPlaylistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
		            int count = activity.playlist.size();
		            for( int i = 0; i < count && !isCancelled(); i++ ) {
		                AudioItem item = activity.playlist.getItem( i );
		                if( item != null ) {
		                    String uri = item.uri;
		                    boolean isSameItem = item.isSameAs( svcItem );
		                    if( activity.audioCacheService.isInCache( uri ) ) {
		                        CacheItem foundItem = activity.audioCacheService.getCacheItem( uri );
		                        // A pinned entry is marked not downloaded unless caching is
		                        // enabled and its file exists.
		                        if( foundItem.pinned ) {
		                            if( !(autoSave && activity.isCachedFilePresent( foundItem.fileName )) ) {
		                                activity.audioCacheService.setDownloaded( uri, false );
		                                dataChanged = true;
		                            }
		                        } else if( foundItem.state == CacheState.DOWNLOADED ) {
		                            // An unpinned DOWNLOADED entry is marked downloaded when its
		                            // file exists with caching enabled, and reset to NONE
		                            // otherwise.
		                            if( autoSave && activity.isCachedFilePresent( foundItem.fileName ) ) {
		                                activity.audioCacheService.setDownloaded( uri, true );
		                            } else {
		                                activity.audioCacheService.setState( uri, CacheState.NONE );
		                            }
		                            dataChanged = true;
		                        }
		                        CacheState state = foundItem.state;
		                        // A QUEUED entry starts its download when autoDelete is set and
		                        // the item can be downloaded; entries still marked playing or
		                        // streaming that are not the service's current item become
		                        // STOPPED.
		                        if( autoDelete && state == CacheState.QUEUED ) {
		                            if( item.isDownloadable() && !item.type.isLiveStream() ) {
		                                activity.audioCacheService.downloadFile( item.uri, false );
		                            }
		                        } else if( (state == CacheState.PLAYING || state == CacheState.STREAMING) && (!svcPlaylistIsCurrent || !isSameItem) ) {
		                            // This catches entries left in a playing state after the
		                            // service moved to another track or list.
		                            activity.audioCacheService.setState( uri, CacheState.STOPPED );
		                            dataChanged = true;
		                        }
		                    }
		                    // The current item takes STREAMING or PLAYING while the service plays
		                    // and PAUSED while it is paused; in any other state it is left as is.
		                    if( svcPlaylistIsCurrent && isSameItem ) {
		                        CacheState nextState;
		                        if( activity.audioService.isPlaying() ) {
		                            nextState = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
		                        } else if( activity.audioService.isPaused() ) {
		                            nextState = CacheState.PAUSED;
		                        } else {
		                            continue;
		                        }
		                        activity.audioCacheService.setState( uri, nextState );
		                        dataChanged = true;
		                    }
		                }
		            }
				} else {
					// Without a service only the file checks run, with the same rules as above and
					// no playback states.
					int count = activity.playlist.size();
		            for( int i = 0; i < count && !isCancelled(); i++ ) {
		                AudioItem item = activity.playlist.getItem( i );
		                if( item != null ) {
		                    String uri = item.uri;
		                    if( activity.audioCacheService.isInCache( uri ) ) {
		                        CacheItem foundItem = activity.audioCacheService.getCacheItem( uri );
		                        // A pinned entry whose file is present with caching enabled is
		                        // skipped and counts as no change.
		                        if( foundItem.pinned ) {
		                            if( autoSave && activity.isCachedFilePresent( foundItem.fileName ) ) {
		                                continue;
		                            }
		                            activity.audioCacheService.setDownloaded( uri, false );
		                        } else {
		                            // Unpinned entries in any state other than DOWNLOADED are
		                            // skipped.
		                            if( foundItem.state != CacheState.DOWNLOADED ) {
		                                continue;
		                            }
		                            if( autoSave && activity.isCachedFilePresent( foundItem.fileName ) ) {
		                                activity.audioCacheService.setDownloaded( uri, true );
		                            } else {
		                                activity.audioCacheService.setState( uri, CacheState.NONE );
		                            }
		                        }
		                        dataChanged = true;
		                    }
		                }
		            }
				}
			}
	        return dataChanged;
	    }

	    @Override
	    protected final void onCancelled() {
	    }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute( Object result ) {
            Boolean dataChanged = (Boolean) result;
            if( !isCancelled() && dataChanged && activity.recyclerView != null ) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
