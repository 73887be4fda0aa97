/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * setting and track info for those episodes. The playlist comes either straight from resource
 * arrays or from a playlist manager service, which hands it back through a static pending slot and
 * announces it by local broadcast. onStart starts and binds the audio cache service, binds the
 * audio service, and registers four broadcast receivers. onStop undoes all of that. The
 * `playlist`, `audioService` and `audioCacheService` fields are shared by the service callbacks,
 * the receivers, the dialogs and the CacheSyncTask, which reads them from a background thread.
 * Most actions go to AudioService as intents via startService, not as direct calls.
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

import com.dradatec.karamna.CacheItem.CacheState;
import com.dradatec.karamna.Playlist.AdvanceReason;
import com.dradatec.karamna.Playlist.PlaylistSource;
import com.dradatec.karamna.Playlist.RepeatMode;
import com.dradatec.karamna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter reports row taps to onTrackClicked and long presses to onCreateTrackContextMenu on
 * this activity. The play, pause, stop, previous, next, shuffle and repeat buttons report to
 * onClick.
 */
public class Podcast15981 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener, ActivityCallbacks.ColorListener, ActivityCallbacks.PlaybackErrorListener {
    
    /**
     * All four receivers are registered in onStart and unregistered in onStop through this
     * manager, so they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * onStart overwrites this from PodcastPreferences.getDefaultPlayMode, so STREAM holds only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static and never changed here. While true, onCreateTrackContextMenu may offer the download
     * entries (groups 11 and 12).
     */
    private static boolean downloadEnabled = true;
    /**
     * Static, so every instance of this screen asks the same policy object in isAdAllowed.
     */
    private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();
    
    // Playlist.
    private Playlist playlist;
    /**
     * Stays -1 unless set from outside. It is passed to ResourceHelper.getTitle when share text
     * has nothing better to use.
     */
    int sourceId = -1;
    
    // Async.
    private final Handler handler = new Handler();
    private PlaylistLoader adapterTask;
    /**
     * Holds the most recently started CacheSyncTask. Each new start replaces the reference without
     * cancelling the older task, and onStop cancels only the one held here.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Context menu.
    private int themeBackgroundColor;
    /**
     * Ringtone kind waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 for none. It
     * doubles as the permission request code, so onRequestPermissionsResult can switch on the code
     * it gets back.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position waiting for the permission, or -1. Every cancel, deny or finish path
     * resets both pending fields together.
     */
    private int pendingItemId = -1;

    // Refresh action state.
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so showRefreshAction can only
     * defer its progress in startProgressWhenReady.
     */
    private boolean needRefreshAction;
    
    // UI.
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. onSaveInstanceState captures it from the live view,
     * onCreate restores it, and onPrepareDialog applies it. showTrackInfo resets it to 0 for each
     * new item.
     */
    int trackInfoScrollY;
    
    private int positionCache = -536870913;
    private int positionCacheSaved = -536870913;
    
    // Instance restore parameters.
    private String statusText;
    
    /**
     * Read once from the default display in onCreate.
     */
    private int displayRotation = -1;	
    
    /**
     * Set when the audio service binds and cleared in onDestroy. Nearly every path null-checks it
     * because the bind is asynchronous.
     */
    private AudioService audioService;
    
    /**
     * Each receiver field doubles as a registered flag: onStart registers only while it is null,
     * and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Looked up in onCreate. Many handlers call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState and restoreScrollPosition to record and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the inflated menu keeps the refresh item. show/hideRefreshAction expand
     * or collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Sends a SAVE request for the playlist file to the playlist manager service, which writes it
     * in the background and broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist() {
    	// Save the playlist.
        Intent playlistIntent = new Intent("com.dradatec.karamna.Podcast15981.PlaylistManager.action.SAVE", null, this, Podcast15981_PlaylistManager.class);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Podcast15981_playlist.json");
        // The playlist goes through the manager's static pending slot rather than the intent. It
        // must be set before startService, because the service reads the slot when it handles
        // SAVE.
        Podcast15981_PlaylistManager.setPendingPlaylist(playlist);
        startService(playlistIntent);
    }
    
    /**
     * Set once the audio service connection is live. onStop clears it together with serviceBinding
     * after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop. It stops onStart from binding a second time
     * while a connection is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Runs when the audio service binds. It decides whose playlist wins, starts a cache sync, then
     * plays any track that was requested before the service was ready.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
    		// Get the service.
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	// If the binder's reference yields null, the flag is still set, but everything below
        	// is skipped because audioService is null.
        	serviceBound = true;
        	
        	if (playlist != null && audioService != null) {
	        	// If the playlist being displayed is the same as the current playlist, then use it.
	        	Playlist current = audioService.getPlaylist();
	        	// When the service has no playlist or an empty one, it takes the displayed
	        	// playlist. Auto-play is turned on and the player type is set to 2.
	        	if (current == null || current.size() == 0) {
	        		// None, set it.
	        		audioService.setPlaylist(playlist);
	        		audioService.playerType = 2;
	        		audioService.setAutoPlay(true);
	        	} else {
	            	// When the service already plays this same list, the activity adopts the
	            	// service's instance instead. That way the rows show the service's current
	            	// index and playback state, not the stale copy loaded from file.
	            	if (playlist.isSamePlaylist(current)) {
	            		// Replace our playlist with the current, which has updated
	            		// state and requested position.
	            		playlist = current;
	            		
	            		audioService.playerType = 2;
	            		audioService.setAutoPlay(true);
	
	            		// Reset recycler view adapter.
	            		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	                    // The adapter may not exist yet if the playlist arrived before
	                    // setupAdapter ran. In that case setupAdapter later picks up the adopted
	                    // playlist.
	                    if (adapter != null) {
	                    	adapter.setPlaylist(playlist);
	                    }
	            	}
	        	}
	        	
	        	// Sync the audio cache state.
	            cacheSyncTask = new CacheSyncTask();
	            if (cacheSyncTask != null) {
	            	cacheSyncTask.execute();
	            }
	            
	            // Check whether to automatically play first track or specified track.
	            if (autoPlayTrack >= 0) {
	            	// A pending request is consumed as it plays: both the index and
	            	// playFirstOnLoad are cleared, so setupAdapter cannot replay it. Example:
	            	// launched with AutoPlayTrack=3, track 3 starts once here and autoPlayTrack
	            	// returns to -1.
	            	playTrack(autoPlayTrack);
	            	autoPlayTrack = -1;
	            	playFirstOnLoad = false;
	            } else if (playFirstOnLoad) {
	            	playTrack(0);
	            	playFirstOnLoad = false;
	            }
        	}
            
            // Redraw options menu.
            supportInvalidateOptionsMenu();
        }
    	
        // Clears only the bound flag. The audioService reference stays until onDestroy, so later
        // calls may still reach the old instance.
        @Override
        public void onServiceDisconnected(ComponentName arg0) { 
        	serviceBound = false;
        }
    };
    
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, or -1 when none. Whichever of
     * onServiceConnected and setupAdapter runs first with both a playlist and a service consumes
     * it.
     */
    private int autoPlayTrack = -1;
    
    // Other state.	
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once the playlist and the service are both ready. Every consumer
     * resets it to false.
     */
    private boolean playFirstOnLoad;
    
    /**
     * Wraps the play intent as a service PendingIntent with flags 0. Callers pass a fresh
     * RequestCodes.next() value, so separate tracks get separate PendingIntents instead of one
     * matching and replacing another.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String trackTitle, int requestCode) {
    	return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, position, trackTitle), 0);
    }
    
    /**
     * Builds the PLAY intent for AudioService: the track index, player type 2, the playlist id
     * when there is a playlist, and the manager prefix. A title is added only when non-empty. It
     * also carries a PendingIntent for the manager's LOAD of the saved playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String trackTitle) {
    	Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null, context, AudioService.class);
    	intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);
    	intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
    	if (playlist != null) {
    		intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", playlist.id);
    	}
    	intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX", Podcast15981_PlaylistManager.getPrefix());
    	if (trackTitle != null && !trackTitle.isEmpty()) {
    		intent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
    	}
    	
    	// Also have an intent that will load a saved playlist if one exists.
        Intent loadIntent = Podcast15981_PlaylistManager.getLoadIntent(context, "Podcast15981_playlist.json");
    	// Each call takes a new request code, so every play intent gets its own load
    	// PendingIntent.
    	PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    	intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
    	
    	return intent;
    }
    
    /**
     * Builds the "listening to" share text. The title comes first, then a parenthesised list of
     * whichever of artist, album and formatted date exist, then the URI after a space. Example:
     * title "T", album "B", year present, no artist gives "T (B, <date>) <uri>". With no title,
     * the text is just the URI, or empty when there is none.
     */
    private String describeItem(AudioItem audioItem) {
    	// Share text is based on information we have at hand.
        String info = "";
        // A null item leaves info empty. The result is still wrapped in the listening_to string.
        if (audioItem != null) {
        	String title = audioItem.title;
        	if (title != null && title.length() > 0) {
        		String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
        	    boolean hasArtist = artist != null && artist.length() > 0;
        	    boolean hasAlbum = album != null && album.length() > 0;
        	    boolean hasYear = year != null && year.length() > 0;
        	    String described = title;
        	    // The brackets appear only when at least one of the three extras is present. The
        	    // ", " separators go only between parts that exist, so a year alone gives "T
        	    // (<date>)".
        	    if (hasArtist || hasAlbum || hasYear) {
	                    	described = title + " (";
	                    	if (hasArtist) {
	                    		described += artist;
	                    		if (hasAlbum) described += ", " + album;
	                    		if (hasYear) {
			                        // The year string is parsed by DateParser and shown as a short
			                        // date. getTime is called on the parse result without a null
			                        // check.
			                        Date date = DateParser.parse(year);
			                        described += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			                    }
	                    	} else if (hasAlbum) {
	                    		described += album;
	                    		if (hasYear) {
			                        Date date = DateParser.parse(year);
			                        described += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			                    }
	                    	} else if (hasYear) {
		                        Date date = DateParser.parse(year);
		                        described += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		                    }
	                    	described += ")";
                    }
                    // The URI is appended even when null; Java string concatenation then writes
                    // "null".
                    info = (described.length() > 0 ? described + " " : described) + audioItem.uri;
            } else {
            	// With no title, the text falls back to the bare URI, and only when the URI is
            	// non-empty.
            	String uri = audioItem.uri;
            	if (uri != null && uri.length() > 0) {
            		info = audioItem.uri;
            	}
            }
        }
        return getString(R.string.listening_to, info);
    }
    
    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if it is within
     * maxAge milliseconds old. The answer comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
    	// Load any saved playlist.
        Intent playlistIntent = new Intent("com.dradatec.karamna.Podcast15981.PlaylistManager.action.LOAD", null, this, Podcast15981_PlaylistManager.class);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Podcast15981_playlist.json");
        // Callers pass 86400000 (one day) or 0.
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }
    
    /**
     * Applies the repeat mode to both the service and the displayed playlist, and saves it in
     * shared preferences. When info is non-empty, it shows info as a short toast.
     */
    private void setRepeatMode(RepeatMode mode, String info) {
    	// Set the repeat mode. If playing, then the service should
    	// reflect the change. If not playing, then the playlist should.
    	// Set them both to cover all cases.
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	
    	// Store in preferences.
    	SharedPreferences prefs = getSharedPreferences("com.dradatec.karamna.SoundBoardActivity", Context.MODE_PRIVATE);
        // The mode is saved as its enum name under "REPEAT_MODE", and commit writes it
        // synchronously before the method continues.
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        
        // Show an informative message.
        if (info != null && info.length() > 0 && info != null && info.length() > 0) {
	        // One Toast instance is kept and reused, so quick repeated taps replace the visible
	        // text instead of queuing several toasts.
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(info);
	            toast.show();
	        }
        }
    }
    
    private Toast toast = null;
	
	/**
	 * The same click listener serves both buttons and tells them apart by the `which` argument.
	 * Dismissing with back or outside taps goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
	    .setPositiveButton(android.R.string.ok, onClickListener)
	    .setNegativeButton(android.R.string.cancel, onClickListener)
	    .setOnCancelListener(onCancelListener)
	    .create()
	    .show();
	}
	
	/**
	 * The track* strings are filled by showTrackInfo, copied into dialog 2 by onPrepareDialog, and
	 * saved and restored with the instance state so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means the progress dialog is up or about to start
	 * a fetch. onCreate treats a restored non-null value as "was showing track info".
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI of the last stream whose metadata fetch returned null, or null after a success. It is
	 * volatile because the fetch callbacks write it and UI-thread code reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is open. Both its OK and cancel handlers reset it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * True only for a non-null URI that differs from the last failed fetch. Example: lastBadHtml
	 * "u1" and uri "u1" gives false, so onPrepareDialog shows empty info without fetching again.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
    
	/**
	 * These flags start false. onCreateTrackContextMenu and onContextItemSelected both check them,
	 * so while false their menu groups are neither offered nor acted on.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    
    /**
     * Completes a set-as-ringtone request once storage write permission is settled. If already
     * granted, it maps type 1, 2 or 3 to the RingtoneManager type and calls setAsRingtone at once.
     * Otherwise it asks for the permission, after an explanation dialog when the system says one
     * is due, and the result comes back to onRequestPermissionsResult.
     */
    private void requestRingtonePermission(final int type, final int itemId) {
    	// Saved first because the dialog callbacks and onRequestPermissionsResult read these
    	// fields, not the method parameters.
    	pendingPermissionType = type;
    	pendingItemId = itemId;
    
    	int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
        		// Must display permission explanation to user.
    		    showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
    		      @Override
    		      public void onClick(DialogInterface dialog, int which) {
    		        switch (which){
    		          case DialogInterface.BUTTON_POSITIVE:
    		            // The pending type is the request code, so the result handler can tell
    		            // which ringtone kind to set.
    		            ActivityCompat.requestPermissions(Podcast15981.this, 
    		        		new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
    		        		pendingPermissionType);
    		            break;
    		          case DialogInterface.BUTTON_NEGATIVE:
    		          default:
    		        	  // Refusing the explanation drops the request entirely; a later attempt
    		        	  // starts over.
    		        	  pendingPermissionType = -1;
    		        	  pendingItemId = -1;
    		            break;
    		      }
    		    }}, new DialogInterface.OnCancelListener() {
    		        @Override
    		        public void onCancel(DialogInterface dialog) {
    		        	pendingPermissionType = -1;
		        		pendingItemId = -1;
    		        }
    		    });
            } else {
            	// No explanation needed; can just request permission.
            	ActivityCompat.requestPermissions(this, 
        		        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
        		        type);
            }
		} else {
			// Permission already granted, so set it now.
			switch (type) {
				// Unknown types do nothing here, but the pending fields are still cleared below.
				case 1: setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE); break;
		    	case 2: setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
		    	case 3: setAsRingtone(itemId, RingtoneManager.TYPE_ALARM); break;
		    	default: break;
			}
			
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
    }
    
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Shows a status or error text in the title view and keeps it in statusText for
     * onSaveInstanceState. The view is looked up lazily; playTrack and onStop clear the cached
     * reference so the next call looks it up again.
     */
    private void showTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
    }
    
    // Toggles the visibility of the current time view on each run.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible holds the state to apply on this run, then flips. Starting from false,
            // the first run hides the time and the next run shows it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Runs before requestRingtonePermission on API 23+ when the app may not write system settings.
     * It explains why, then opens the system screen for granting it. onActivityResult with code 50
     * resumes the request.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {
    	pendingPermissionType = type;
		pendingItemId = itemId;

		// Must display permission explanation to user.
    	showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		          case DialogInterface.BUTTON_POSITIVE:
		        	// Display the screen that lets the user grant write settings.
		        	Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		            // The settings screen opens for the package named in this URI; the name is
		            // fixed in the string.
		            grantIntent.setData(Uri.parse("package:com.dradatec.karamna"));
		            // Request code 50 is the one onActivityResult checks.
		            startActivityForResult(grantIntent, 50);
		            break;
		          case DialogInterface.BUTTON_NEGATIVE:
		          default:
		        	  pendingPermissionType = -1;
		        	  pendingItemId = -1;
		            break;
		      }
		    }}, new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		        	pendingPermissionType = -1;
		    		pendingItemId = -1;
		        }
		    });
    }
    
    /**
     * Starts playback of one row. It moves the playlist's current index, hands the playlist to the
     * service, and sends the service's play action with the index and any saved progress. It binds
     * first if needed. Nothing is sent when the adapter has no item at that index or the service
     * is not bound yet, though the index move has already happened.
     */
    private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	// recyclerView is dereferenced without a check, so this must not run before onCreate has
    	// looked up the view.
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	AudioItem audioItem = adapter !=  null ? adapter.getItem(index) : null;
    	if (audioItem != null && audioService != null) {
    		int trackIndex = index;
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setAutoPlay(true);
    		
    		// Start playback mode.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service is told the index twice: once through setPlaylist after setCurrentIndex,
            // and once as this extra.
            intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
            
            // Resume from the saved progress if there is one.
            AudioCacheService cacheService = audioCacheService;
            if (cacheService != null) {
            	// Resume point kept by the cache service for this URI. Only values >= 0 become
            	// SEEK_TO. Example: progress 0 seeks to the start, and -1 sends no seek.
            	int progress = cacheService.getProgress(audioItem.uri);
            	if (progress >= 0) {
            		intent.putExtra("com.dradatec.karamna.extra.SEEK_TO", progress);
            	}
            }
            
            // startService keeps the service running past unbinding. The intent is also used for
            // the bind below.
            startService(intent);
            // Dropped so the next showTrackTitle looks the view up again.
            trackTitleView = null;
            
            // If not bound, need to bind now.
            if (!serviceBound) {
            	// The same intent is reused for binding. onServiceConnected then runs again with
            	// the playlist that was just set.
            	serviceBinding = true;
            	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
    	}
    }
	
	/**
	 * Validates and then delegates to SetRingtoneService, checking in this order: storage mounted,
	 * playlist present, valid item, not a live stream, and a phone radio for the ringtone kind.
	 * Each failure shows a toast and stops. The item, its folder and the RingtoneManager type go
	 * to the service as extras.
	 */
	private void setAsRingtone(int itemId, int type) {
		// Make sure external storage is mounted.
		if (isStorageMounted()) {
			// Getting the selected item and folder.
			AudioItem audioItem = null;
		    // folder is the playlist-wide folder, not per item. The service gets it alongside the
		    // item to locate the file.
		    String folder = null;
		    if (playlist != null) {
		    	if (playlist.isValidIndex(itemId)) {
		    		audioItem = playlist.getItem(itemId);
		    	}
		    	if (audioItem != null) {
		    		folder = playlist.folder;
		    	} else {
			    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
			    	return;
		    	}
		    } else {
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
		    	return;
		    }
			
			// Show informational message if this cannot be done.
			if (audioItem.type.isLiveStream()) {
				// getRingtoneTypeName throws for any type other than the three RingtoneManager
				// kinds. Callers here pass only those three.
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			
			// Only TYPE_RINGTONE needs a phone radio. Notification and alarm sounds pass this
			// check on devices without one.
			if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Start service to set ringtone.
	    	Intent intent = new Intent(this, SetRingtoneService.class);
	    	// AudioItem travels as a Parcelable extra.
	    	intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
	    	intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", folder);
	    	intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", type);
	    	startService(intent);
		} else {
	        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	   }
	}
    
    /**
     * Maps a RingtoneManager type to its localized name for messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
    	int resId;
    	switch (type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    	}
    	
    	return getString(resId);
	}
    
    /**
     * Gives "podcast_event": the lowercased category plus a suffix.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }
    
	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards. A skeleton playlist carrying id, source, order, repeat mode and owner goes
	 * through the pending slot, and the array resource ids go in the intent. The result arrives as
	 * PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING, and both hide the refresh
	 * progress started here.
	 */
	private void expandPlaylist() {
    	// Expand the playlist.
        Intent playlistIntent = new Intent("com.dradatec.karamna.Podcast15981.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast15981_PlaylistManager.class);
        
        // The application context is used for the builder, so the request does not hold this
        // activity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id as the non-expandable build in onCreate.
		expander.id = "Podcast15981/podcast_playlist_46";
		expander.source = PlaylistSource.MANUAL;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = "com.dradatec.karamna.Podcast15981_Episode";
		
        // Must be set before startService, so the manager finds the skeleton when it handles
        // EXPAND.
        Podcast15981_PlaylistManager.setPendingPlaylist(expander.build());
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15981_track_files);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15981_track_titles);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15981_track_descriptions);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15981_track_types);
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Podcast15981_playlist.json");
        // The manager saves the expanded list, so a later loadPlaylist or onRestart can load it
        // instead of expanding again.
        playlistIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        
        // If the menu is not built yet, this only records startProgressWhenReady, and
        // onCreateOptionsMenu replays it.
        showRefreshAction();
    }
    
    /**
     * Creates the adapter on first call, passing this activity as its click and context-menu
     * listener along with the current cache service, possibly null. Later calls re-point it at the
     * current playlist and cache. It then restores the scroll row and plays any pending auto-play
     * track.
     */
    private void setupAdapter() {
    	if (recyclerView == null) {
			return;
		}
		
    	// The cache service may still be null at creation time. audioCacheConnection sets it on
    	// the adapter once bound.
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15981));
    	} else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    			if (audioCacheService != null) {
    				adapter.setCacheService(audioCacheService);
    			}
    		}
    	}
    	
    	// Scroll restore runs after the adapter has the new list, so the saved row index refers to
    	// the rows now shown.
    	restoreScrollPosition();
    	
    	// A pending auto-play starts only if the service is preparing, or paused on another
    	// playlist. In every other case the request is consumed without playing, so a service
    	// already playing keeps its track. Example: autoPlayTrack 2 with the service paused on
    	// another list plays row 2.
    	if (playlist != null && audioService != null) {
	    	if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {	        		
	                playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstOnLoad = false;
			} else if (playFirstOnLoad) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {	        		
	                playTrack(0);
				}				
				playFirstOnLoad = false;
			}
    	}
    }
	
	/**
	 * Supplies the order for the playlist builders and for both playlist-manager broadcast
	 * handlers, which copy it onto every newly received playlist.
	 */
	private ShuffleMode getPlaylistOrder() {
    	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    	if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		} else if (audioService != null) {
    			shuffleMode = audioService.getShuffleMode();
    		} else {
    			shuffleMode = ShuffleMode.SEQUENTIAL; // Default
    		}
    	}
    	
    	return shuffleMode;
    }
	
	/**
	 * Reads "listIndex" from this activity's private preferences, default 0, as written by
	 * saveListState.
	 */
	private void restoreScrollPosition() {	
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
        	int index = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(index);
        	}
        }
    }
	
	/**
	 * Records the first fully visible row (0 when none is), plus the playlist's playback state
	 * name and current index. It commits synchronously. Called from onPause and before a refresh.
	 */
	private void saveListState() {
    	if (layoutManager != null){
    		// Returns -1 when no row is completely visible, for example when one tall row fills
    		// the screen.
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (index == -1) { // None completely visible.
    			index = 0;
    		}
    		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                	prefsEditor.putInt("listIndex", index);
                	if (playlist != null) {
                		prefsEditor.putString("playerState", playlist.playbackState.name());
                		prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                	}
                    prefsEditor.commit();
                }
            }
    	}
    }
	
	/**
	 * True when the service holds this same playlist, whether or not audio is actually playing.
	 * prev/next and AudioServiceReceiver use it to decide whether events concern this screen.
	 */
	private boolean isPlaylistPlaying()  {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
    
	/**
	 * Settings.System.canWrite exists from API 23. Earlier versions grant settings writes at
	 * install.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true; // Pre Marshmallow, have full permission already.
		}
	}
	
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE is reported as not a
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and fails this
	 * check.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view to show progress. Without a menu it records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Collapses the progress view and clears any deferred request, so a later menu build does not
	 * show it again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;	
	}
	
	// Applies the current playlist position to a newly loaded playlist and hands it to the service.
	private void syncPlaylistPosition(Playlist newPlaylist) {
		// Handles three cases: the service has no playlist (it just takes the new one), the
		// service list equals the displayed one (only the playback state is copied), or both are
		// the same playlist in different instances (the current index is carried across). A
		// service playing a different playlist makes the method return before setPlaylist, leaving
		// the service untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// Playlist.clearCache runs before the comparisons below. It acts only when the
				// service already has a playlist.
				Playlist.clearCache();
				if (!current.isEqualTo(playlist)) {
					// Different playlist: the service keeps its own list and the new one is not
					// handed over.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only while its item is still the track
					// actually playing. Otherwise the new list is searched for that track, first
					// by item and then by URI. Example: the service is on URI U at index 4, the
					// new list has U at 5, so index becomes 5.
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The copied playback state lets the rows show playing or paused right after a
				// reload.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Player type 2 is set after setPlaylist, as everywhere else in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
    @Override
    protected void applyThemeColor(int backgroundColor, int foregroundColor) {
        // -1 means no background color was given; the previous theme color is kept.
        if (backgroundColor != -1) {
        	themeBackgroundColor = backgroundColor;
        }
    }
    
    /**
     * Builds the long-press menu for one row. The item id is the row position and the group id is
     * the action code: 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause,
     * 17 stop, 18 rewind, 19 delete, 4 share. onContextItemSelected decodes these pairs, so both
     * methods must change together.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	// Invalid positions or a missing playlist give an empty menu with no header.
    	if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem audioItem = playlist.getItem(position);
    		if (audioItem != null) {
    			menu.setHeaderTitle(audioItem.title);
    		} else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		// Without a bound cache service only the header and share are possible, since every
    		// entry below depends on cache state.
    		if (audioCacheService != null) {
    			boolean isCurrent = true;
    			// This branch is for a remote, downloadable item not yet downloaded, where the
    			// menu offers download and stream actions. The else branch covers assets,
    			// non-downloadable items and finished downloads, and uses plain playback controls.
    			if (audioItem != null && audioItem.isDownloadable() && !audioItem.isAsset() && !audioCacheService.isDownloaded(audioItem.uri)) {
    				if (downloadEnabled) {
    					CacheState state;
    					// Download is offered only when the item is not queued, downloading,
    					// downloaded or playing. Download-and-play is also hidden while the item
    					// is streaming.
    					boolean canDownload = audioCacheService != null && (state = audioCacheService.getState(audioItem.uri)) != CacheState.QUEUED && state != CacheState.DOWNLOADING
    							&& state != CacheState.DOWNLOADED && state != CacheState.PLAYING;
    					if (canDownload) {
    						if (audioCacheService.getState(audioItem.uri) != CacheState.STREAMING) {
    							menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
    						}
    						menu.add(12, position, 0, R.string.audio_context_menu_download);
    					}
    				}
    				if (audioCacheService != null && audioCacheService.getState(audioItem.uri) == CacheState.DOWNLOADING) {
    					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
    				}
    				CacheState streamState;
    				// Streaming is offered under the same rule, except that QUEUED items may
    				// stream and STREAMING ones may not.
    				boolean canStream = audioCacheService != null && (streamState = audioCacheService.getState(audioItem.uri)) != CacheState.STREAMING && streamState != CacheState.DOWNLOADING
    						&& streamState != CacheState.DOWNLOADED && streamState != CacheState.PLAYING;
    				if (canStream) {
    					menu.add(14, position, 0, R.string.audio_context_menu_stream);
    				}
    				// A row is current only when the service holds this playlist and the row is
    				// the playlist's current index.
    				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
    					isCurrent = false;
    				}
    				// Here the service's live state decides pause and stop. The other branch uses
    				// playlist.playbackState.
    				if (isCurrent && audioService.isPlaying()) {
    					menu.add(16, position, 0, R.string.audio_context_menu_pause);
    				}
    				if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
    					menu.add(17, position, 0, R.string.audio_context_menu_stop);
    					if (audioService != null && audioService.getCurrentPosition() > 0) {
    						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    					}
    				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
    					// Non-current rows still get rewind when the cache has saved progress
    					// above 0 for them.
    					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    				}
    			} else {
    				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
    					isCurrent = false;
    				}
    				// For assets and downloaded files, state comes from the playlist copy, which
    				// onServiceConnected and syncPlaylistPosition keep in line with the service.
    				AudioService.PlaybackState state = playlist.playbackState;
    				// Play is offered on any non-current row, and on the current row unless it is
    				// already playing.
    				if (!isCurrent || state != AudioService.PlaybackState.Playing) {
    					menu.add(15, position, 0, R.string.audio_context_menu_play);
    				}
    				if (isCurrent) {
    					if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
    						menu.add(16, position, 0, R.string.audio_context_menu_pause);
    					}
    					if (state != AudioService.PlaybackState.Stopped) {
    						menu.add(17, position, 0, R.string.audio_context_menu_stop);
    					}
    					if (audioService != null && audioService.getCurrentPosition() > 0) {
    						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    					}
    				} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
    					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
    				}
    				// Delete only removes a cached download, so it appears only when the cache
    				// reports the URI as downloaded.
    				if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
    					menu.add(19, position, 0, R.string.audio_context_menu_delete);
    				}
    			}
    		}
    		if (shareEnabled) {
    			menu.add(4, position, 0, R.string.audio_context_menu_share);
    		}
    	}
    }
    
    @Override
    protected boolean isDrawerEnabled() {
        return false;
    }

    /**
     * Opens the episode screen for the tapped row. CLEAR_TOP reuses an existing episode screen in
     * the task. The launch waits for any interstitial ad, through StartActivityAction.
     */
    @Override
    public void onTrackClicked(int position) {
    	// Negative positions, such as the adapter's no-position value, are ignored.
    	if (position < 0) {
    		return;
    	}
    	
    	Intent intent = new Intent(this, Podcast15981_Episode.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	intent.putExtra("TRACK_INDEX", position);
    	
    	// Pass the playlist on to the episode screen.
    	Podcast15981_PlaylistManager.setPendingPlaylist(playlist);

    	// The playlist was placed in the pending slot above, before the launch is scheduled, so
    	// the episode screen finds it on creation.
    	AdManager.showInterstitial(this, new StartActivityAction(this, intent));
    }  
    
    // Standard activity stuff.
  	@Override
    public String[] getActivityClasses() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
  	
  	@Override
	protected String getAnalyticsCategory() {
		return "Podcast";
	}
	
  	@Override
    protected String getActivityTitle() {
		return getString(R.string.Podcast15981_activity_title);
	}

    @Override
    protected boolean isAdAllowed() {
        return adPolicy.isAllowed(this, "none");
    }
    
    @Override
    protected void initContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void loadContentAd() {
    	super.loadContentAd();
    	
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Request code 50 returns from the write-settings screen. If the permission is now granted,
     * the pending request re-enters requestRingtonePermission to settle storage permission. If
     * not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {			
			if (canWriteSettings()) {
				// Now have write permission. Can complete the pending operation.
				if (pendingPermissionType != -1 && pendingItemId != -1) {
					// Both pending values must still be set. A request cleared elsewhere in the
					// meantime is not resumed.
					requestRingtonePermission(pendingPermissionType, pendingItemId);
				}
			} else {
				// Not granted. Don't proceed.
				pendingPermissionType = -1;
	        	pendingItemId = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    }
    
    /**
     * Handles the transport and mode buttons. Play, pause and stop go straight to the service when
     * bound. Previous and next go to the service only when it holds this playlist; otherwise they
     * just move the playlist's own index and redraw the rows. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                	audioService.setPlaylist(playlist);
                	audioService.playerType = 2;	
                	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                	// With no current track the index stays -1, and the service receives it as is.
                	int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0; // could be -1.
                	intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", trackIndex);
                	intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
                	startService(intent);
                	
                	eventName();
                	getString(R.string.Podcast15981_activity_title);
                	Analytics.logEvent("Podcast", "Play", "Podcast15981");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                	startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(intent);
                }
            } else if (id == R.id.prev) {
            	if (isPlaylistPlaying()) {
            		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
    	        	startService(intent);
            	} else if (playlist != null) {
            		// With the service elsewhere, only the displayed list's current row changes;
            		// nothing starts playing.
            		playlist.previous();
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
            	}
            } else if (id == R.id.next) {
            	if (isPlaylistPlaying()) {
            		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        			startService(intent);
            	} else if (playlist != null) {
            		// AdvanceReason.MANUAL is passed to Playlist.advance.
            		playlist.advance(AdvanceReason.MANUAL);
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		if (adapter != null) {
            			adapter.notifyDataSetChanged();
            		}
            	} else {
                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
                }
            } else if (id == R.id.indicator_shuffle) {
            	ShuffleMode mode = getPlaylistOrder();
            	if (mode == ShuffleMode.SEQUENTIAL) {
            		mode = ShuffleMode.SHUFFLE;
            		String info = getString(R.string.audio_shuffle_is_on);
            	} else {
            		mode = ShuffleMode.SEQUENTIAL;
            		String info = getString(R.string.audio_shuffle_is_off);
            	}
            } else if (id == R.id.indicator_repeat) {
            	// With no playlist the cycle starts from OFF, and the next tap selects ONE_TRACK.
            	RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            	switch (mode) {
			        case OFF: setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
			        case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
			        case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
			        default: break;
            	}
            }
        }
    }
    
    /**
     * Decodes the row position from the item id and the action from the group id, as
     * onCreateTrackContextMenu assigned them. An id of -1 and any unknown group go to the
     * superclass. Every handled group returns true, even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	int position = item.getItemId();
    	if (position == -1) {
            return super.onContextItemSelected(item);
        }
    	int groupId = item.getGroupId();
    	
        switch (groupId) {
            // Groups 1 to 3 settle the write-settings permission first on API 23+, then the
            // storage permission, and finally call setAsRingtone with the matching kind.
            case 1: // Ringtone.
            	if (ringtoneEnabled) {
           			if (canWriteSettings()) {
           				requestRingtonePermission(1, position);
           			} else {
           				requestWriteSettingsPermission(1, position);
           			}
	    	    }
                break;
            case 2: // Notification.
            	if (notificationEnabled) {
	    	    	if (canWriteSettings()) {
           				requestRingtonePermission(2, position);
           			} else {
           				requestWriteSettingsPermission(2, position);
           			}
	    	    }
                break;
            case 3: // Alarm.
            	if (alarmEnabled) {
            		if (canWriteSettings()) {
           				requestRingtonePermission(3, position);
           			} else {
           				requestWriteSettingsPermission(3, position);
           			}
                }
	    	    break;
             // Share builds its text with describeItem and falls back to the source title. The
             // chooser is started only when an item was found.
             case 4: // Share.
            	if (shareEnabled) {
            		String info = "";
            		Intent intent = null;
            		if (playlist != null) {
        		    	AudioItem audioItem = playlist.getItem(position);
	    		        if (audioItem != null) {
	    		        	// Share text is based on information we have at hand.
		    		    	info = describeItem(audioItem);
		    		        // describeItem wraps its result in listening_to, so this fallback runs
		    		        // only if that formatted string itself comes out empty.
		    		        if (info.length() == 0) {
		    		        	info = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
		    		        }
		    					
		    				intent = new Intent(Intent.ACTION_SEND);
		    				intent.setType("text/plain");
		    				intent.putExtra(Intent.EXTRA_TEXT, info);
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
            // Queues a download that should start playback when it completes. The PendingIntent
            // built here is the play command the cache service fires after the download. Live
            // streams and non-downloadable items are skipped without a message.
            case 11: // Download and Play.
            	if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(position);
			    	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
			    		// A fresh request code per download keeps autoplay intents for different
			    		// tracks from replacing each other.
			    		int requestCode = RequestCodes.next();
				    	PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
				    	if (autoplayIntent != null) {
				    		if (audioCacheService != null) {
				    			// When bound, the cache service is called directly. The arguments
				    			// are passed as false and true, followed by the autoplay intent.
				    			audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
				    		} else {
					    		// When unbound, the same request goes as a DOWNLOAD intent with
					    		// the URI, autoplay flag and intent as extras. The application
					    		// context is used so the request does not depend on this activity.
					    		Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        		intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
				        		intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
				        		intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", autoplayIntent);
				        		startService(intent);
				        	}
				    		
				    		eventName();
				    		getString(R.string.Podcast15981_activity_title);
				    		Analytics.logEvent("Podcast", "Play", "Podcast15981");
				    	} else {
				    		// Reached only when the PendingIntent comes back null.
				    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); 
				    	}
			    	}
			    }
            	break;
            case 12: // Download.
            	if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(position);
			    	if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				    	if (audioCacheService != null) {
			    			// Plain download with no autoplay; the second argument is false, as in
			    			// the queued-download path of CacheSyncTask.
			    			audioCacheService.downloadFile(audioItem.uri, false);
			    		} else {
				    		Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
					    	startService(intent);
			    		}
			        }
			    }
            	break;
            // Cancelling needs a bound cache service; there is no intent fallback for it.
            case 13: // Cancel download.
            	if (playlist != null && audioCacheService != null) {
			    	AudioItem audioItem = playlist.getItem(position);
			    	if (audioItem != null) {
				    	audioCacheService.cancelDownload(audioItem.uri);
			        }
			    }
            	break;
            // Stream and play share playTrack. Whether the item streams or plays from cache is
            // left to the service.
            case 14: // Stream.
            	// Fall through.
            case 15: // Play.
            	playTrack(position);
            	
            	eventName();
            	getString(R.string.Podcast15981_activity_title);
            	Analytics.logEvent("Podcast", "Play", "Podcast15981");
            	break;
            case 16: // Pause.
            	// Pause and stop act only on the current row of the playlist the service holds,
            	// matching the rows where the menu offered them.
            	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            		audioService.playerType = 2;
        			audioService.setAutoPlay(true);
            		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
            	}
            	break;
            case 17: // Stop.
            	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            		audioService.playerType = 2;
        			audioService.setAutoPlay(true);
            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
            	}
            	break;
            // Rewind on the current row seeks the service to 0 and clears saved progress. On any
            // other row only the saved progress is cleared, so the next playTrack starts from the
            // beginning. A redraw follows so the row's progress indicator updates.
            case 18: // Rewind.
            	if (audioService != null && playlist != null) {
            		boolean updateOnScreenProgress = false;
            		
            		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            			audioService.playerType = 2;
            			audioService.setAutoPlay(true);
            			
            			// The service seeks first, so audio restarts even when no cache service is
            			// bound to record progress.
            			audioService.seekTo(0);
            			
            			if (audioCacheService != null) {
			            	String uri = playlist.getUri(position);
            				audioCacheService.setProgress(uri, 0);
			            }
            			
            			updateOnScreenProgress = true;
            		} else if (audioCacheService != null) {
		            	String uri = playlist.getUri(position);
	            		audioCacheService.setProgress(uri, 0);
	            		updateOnScreenProgress = true;
		            }
            		
        			if (updateOnScreenProgress) {
        				// Update the on-screen progress indicator.
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.notifyDataSetChanged();
                		}
            		}
            	}
            	break;
            // Deletes the cached download, directly when bound or via a DELETE intent. The cache's
            // DELETED broadcast then shows a toast in AudioCacheServiceReceiver.
            case 19: // Delete.
            	if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(position);
			    	if (audioItem != null) {
			    		if (audioCacheService != null) {
			    			audioCacheService.deleteCachedFile(audioItem.uri);
			    		} else {
				    		Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
					    	startService(intent);
			    		}
			        }
			    }
            	break;
            // Track info: the item is stored, then dialog 3 opens. onPrepareDialog picks up
            // trackInfoItem and starts the fetch.
            case 6: {
            	// Track info.
			    if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(position);
			    	if (audioItem != null) {
			    		trackInfoItem = audioItem;
			    		showDialog(3);
			    	}
            	}
            	break;
            }
            default: 
                return super.onContextItemSelected(item);
        }
        
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, and reads the auto-play request.
     * It then gets the playlist one of three ways: loads a saved one from the manager (expandable
     * and not yet loaded), builds one directly from resources (not expandable), or leaves it to
     * the manager's broadcasts (already loaded).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Podcast15981_activity_title);        
        // The layout was set by initContentView during super.onCreate, so the recycler view can be
        // found here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        boolean fromTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {        	
        	fromTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = fromTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	// A saved in-progress item means a fetch was interrupted by recreation. It counts as
        	// showing track info, which widens the playlist age accepted below.
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		fromTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	// Default 0 keeps the top of the text when no offset was saved.
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		showTrackTitle(statusText);
        	}
        	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null) {
        	// -1 when the launching intent gave no track.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        // Always false on create, so only an explicit track index triggers auto-play from here.
        playFirstOnLoad = false;
        
        if (!Podcast15981_PlaylistManager.hasLoaded(this)) {
        	// Need to load playlist. Load any saved playlist and schedule expansion.
        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15981_track_types, R.array.Podcast15981_track_files); 
            // Expandable playlists go through the manager: load the saved file first, and on
            // PLAYLIST_NOT_LOADED expand from resources.
            if (playlistExpandable) {
            	// While track info is shown, accept any saved playlist; otherwise only one less than a day old.
            	needRefreshAction = true;
            	// 86400000 ms is one day. For example, a list saved 25 hours ago is rejected and
            	// the playlist is expanded again.
            	loadPlaylist(!showingTrackInfo && !fromTrackInfo ? 86400000L : 0L);
            } else {
            	// Non-expandable.
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        		// Same id as expandPlaylist, so both paths build playlists with the same identity.
        		expander.id = "Podcast15981/podcast_playlist_46";
        		// withResources returns the builder to continue with, so the result is reassigned.
        		expander = expander.withResources(this, R.array.Podcast15981_track_files, R.array.Podcast15981_track_titles, R.array.Podcast15981_track_descriptions, R.array.Podcast15981_track_types);
        		expander.source = PlaylistSource.MANUAL;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = "com.dradatec.karamna.Podcast15981_Episode";
        		playlist = expander.build();
        		
            	// The playlist exists here already, so the adapter is built now instead of waiting
            	// for a broadcast.
            	setupAdapter();
            }
        } else {
        	// On recreation, expandability and refresh state come from the saved bundle instead of
        	// being recomputed.
        	if (savedInstanceState == null) {
            	// Fresh load. Are we expandable?
        		playlistExpandable = Playlist.isExpandable(this, R.array.Podcast15981_track_types, R.array.Podcast15981_track_files);
        		// The refresh item is shown only for expandable playlists.
        		needRefreshAction = playlistExpandable;
            }
            
            // An expansion still running from before resumes its progress display.
            if (Podcast15981_PlaylistManager.isExpanding(this)) {
				// Already expanding. Show that.
				showRefreshAction();
			}
        }
        
        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Get the rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();        
        // A null display leaves displayRotation at -1.
        if (display != null) {
        	displayRotation = display.getRotation();
        }
    }
    
    /**
     * Dialog 2 shows track info. Its inflated view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach the fields and the scroll view. Dialog 3 is an indeterminate
     * progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
    	Dialog dialog;
    	switch (id) {
            case 2: {
	        	LayoutInflater inflater = LayoutInflater.from(this);
	        	// Built once per dialog instance. onPrepareDialog refills the same view on each
	        	// showing.
	        	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);	        
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
	        		.setTitle(R.string.track_info_dialog_title)
	        		.setView(trackInfoView)
	    	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	            @Override
	    	            public void onClick(DialogInterface dialog, int whichButton) {
	    	            	// Clearing the flag stops onSaveInstanceState from saving a scroll
	    	            	// position for a dialog that is closed.
	    	            	showingTrackInfo = false;
	    	            }
	    	        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    	            @Override
	    	            public void onCancel(DialogInterface dialog) {
	    	            	showingTrackInfo = false;
	    	        	}
	    	        });
	        	dialog = builder.create();
	        	break;
	        }
            
            case 3: {
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		dialog = progressDialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	        	progressDialog.setIndeterminate(true);
	        	// Cancelling the progress dialog cancels the fetch and drops the item. Without a
	        	// running task, the handler does nothing.
	        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        		@Override
	                public void onCancel(DialogInterface dialog) {
                		if (infoTask != null) {
                			infoTask.cancel(true);
	        	    		infoTask = null;
	        	    		
	    	    	    	trackInfoItem = null;
	    	    	    	
	    	    	    	// Removing the dialog means the next showDialog(3) creates it again,
	    	    	    	// and onPrepareDialog starts a new fetch.
	    	    	    	removeDialog(3);
                		}
	            	}
	            });
		    	break;
	        }
            
            default: 
            	// Other dialog ids are left to the superclass.
            	dialog = super.onCreateDialog(id);
            	break;
    	}
    	
    	return dialog;
    }
    
    /**
     * Inflates the menu, then prunes it. Share is removed unless shareMenuVisible is true. Refresh
     * is kept only when needRefreshAction is true, and its reference is saved for the progress
     * display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        // The item gets always-visible placement and the share icon.
        if (shareMenuVisible) {
        	MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	}
        	if (item != null) {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	item.setIcon(R.drawable.ic_share_black_24dp);
    		}
        } else {
        	menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
    		// The refresh item is captured before replaying a deferred progress request, since
    		// showRefreshAction needs it.
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		// Show refresh progress if it was requested before the menu existed.
        	if (startProgressWhenReady) {
        		showRefreshAction();
        	}
        } else {
        	refreshMenuItem = null;
        	// With no refresh item the reference is cleared, so show/hideRefreshAction cannot
        	// touch a stale item.
        	menu.removeItem(R.id.refresh);
        }        
        
        // super.createOptionsMenu gets the inflater and the pruned menu.
        return super.createOptionsMenu(inflater, menu);
    }
    
    /**
     * Cancels any track info fetch and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
    	// Stop any in-progress track info task.
    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	
    	trackInfoItem = null;
    	
    	audioService = null;
    	
    	super.onDestroy();
    }


    /**
     * Handles options menu items. Handled items return true. Items that leave retval false fall
     * through to the superclass, including both shuffle items and repeat items while there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean retval = true;
        switch (id) {
        	// Opens the episode screen for the service's current track. The condition is the same
        	// one onPrepareOptionsMenu uses to show this item, and a toast is shown otherwise.
        	case R.id.goto_current_track: {
        		if (playlist != null && audioService != null) {
        			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        			int currentIndex = playlist.getCurrentIndex();
        			if (isSamePlaylist && currentIndex != -1) {
        				Intent intent = new Intent(this, Podcast15981_Episode.class);
        		    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		    	intent.putExtra("TRACK_INDEX", currentIndex);
        		    	
        		    	// Pass the playlist on to the episode screen.
        		    	Podcast15981_PlaylistManager.setPendingPlaylist(playlist);
        		    	
        				startActivity(intent);
        				break;
        	    	}
        		}
        		// Reached only when the inner break did not run, meaning there is no current track
        		// in the service's playlist.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
        		break;
        	}
        	
        	case R.id.refresh: {
            	// The scroll row is saved before expansion, so setupAdapter can restore it when
            	// PLAYLIST_EXPANDED rebuilds the list.
            	saveListState();
            	expandPlaylist();
            	
            	eventName();
            	getString(R.string.Podcast15981_activity_title);
            	Analytics.logEvent("Podcast", "Refresh", "Podcast15981");
            	Analytics.logEvent("Podcast", "Refresh", null);
            	break;
            }
        	
            case R.id.stop: {
                if (audioService != null) {
                	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                	startService(intent);
                }
            	break;
            }
            
            // Share text comes from the service's now-playing text plus the current URI when a
            // track is loaded. Otherwise it is built by describeItem from the playlist's current
            // item.
            case R.id.share: {
            	String info = "";
            	// Share text is based on information we have at hand. 
		        if (audioService != null && audioService.hasTrack()) {
		        	// The no_track text counts as no title, so the text is not "listening to" plus
		        	// that placeholder.
		        	String title = audioService.getNowPlayingText();
		        	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		        		info = getString(R.string.listening_to, title);
		        	}
		        	AudioItem currentItem = audioService.getCurrentItem();
			        if (currentItem != null) {
	        			if (info.length() > 0) {
	        				info += " ";
	        			}
	        			info += currentItem.uri;
	        		}
			    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
			    	AudioItem currentItem = playlist.getCurrentItem();
			    	info = describeItem(currentItem);
				}
	        	
	        	// Falls back to the text for sourceId, which this class never assigns.
	        	if (info.length() == 0) {
		        	info = getString(R.string.listening_to, ResourceHelper.getTitle(this, sourceId));
		        }
		    	
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, info);
				
				startActivity(intent);
				break;
          	}
            
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
    	    	break;
            }
            
        	// The shuffle items return false and go to the superclass without changing any mode.
        	case R.id.shuffle_mode_on: {
        		ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        		retval = false;
        		break;
        	}
        	
            case R.id.shuffle_mode_off: {
            	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            	retval = false;
        		break;
            }
            
            // The repeat items pass null info, so no toast appears, unlike the repeat button in
            // onClick.
            case R.id.repeat_mode_single: {
            	if (playlist != null) {
            		RepeatMode mode = RepeatMode.ONE_TRACK;
                	setRepeatMode(mode, null);
            	} else {
            		retval = false;
            	}
        		break;
            }
            
            case R.id.repeat_mode_all: {
            	if (playlist != null) {
            		RepeatMode mode = RepeatMode.ALL_TRACKS;
            		setRepeatMode(mode, null);
            	} else {
            		retval = false;
            	}
        		break;
            }
            
            case R.id.repeat_mode_off: {
            	if (playlist != null) {
            		RepeatMode mode = RepeatMode.OFF;
            		setRepeatMode(mode, null);
            	} else {
            		retval = false;
            	}
        		break;
            }

            default: {
            	retval = false;
    	    	break;
            }
        }
        
        // A false retval defers to the superclass, which may handle items this switch does not
        // know.
        if (retval) {
        	return retval;
        } else {
        	return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the scroll position and playlist state each time the screen loses focus, and clears
     * retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        
        // Save scroll position.
    	saveListState();
    	
        retainingInstance = false;
    }
    
    /**
     * Receives the result of a track info fetch and shows dialog 2 with it. It may be called from
     * a task callback, so the task references are cleared at once and all view work is posted to
     * the UI handler. Empty or null data gives just the item title. Real data adds the song title
     * and the stream status lines.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackData) {
		// Update task variables back on UI thread.
    	infoTask = null;
		// Cleared before the post so onSaveInstanceState does not save an item whose fetch has
		// already ended.
		trackInfoItem = null;
	    if (handler != null) {
	    	// The dialog calls below must run on the UI thread; handler was created on it with the
	    	// activity.
	    	handler.post(new Runnable() {
	    		@Override
	            public void run() {
	    	    	removeDialog(3);
	    	    	
	    	    	// Empty data is detected by identity with TrackMetadata2.empty(), the same instance
	    	    	// the error path passes.
	    	    	if (trackData == null || trackData == TrackMetadata2.empty()) {
	    	    		// The title comes from the playlist item; the status section is blanked so
	    	    		// onPrepareDialog hides it.
	    	    		trackInfoTitle = audioItem.title;
	    	    		trackInfoShoutcast = "";
	    	    	} else {
	    		    	String lineBreak = System.getProperty("line.separator");
	    		    	
	    		    	// Set information from 7.html.
	    		    	TrackMetadata2 data = trackData;
	    		    	// The song title goes under the item title after two line breaks. Example:
	    		    	// item "T" with song "S" shows "T", a blank line, then "S".
	    		    	trackInfoTitle = data.getSongTitle().length() > 0 ? audioItem.title + lineBreak + lineBreak + data.getSongTitle() : audioItem.title;
	    		    	// Status lines: online or offline (online nonzero means online), current
	    		    	// and unique listeners, peak listeners, maximum listeners, and bitrate,
	    		    	// one per line.
	    		    	trackInfoShoutcast = 
	    		    		(data.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineBreak 
	    		    	    + getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + lineBreak 
	    		    	    + getString(R.string.metadata_peak_listeners, data.peakListeners) + lineBreak 
	    		    	    + getString(R.string.metadata_max_listeners, data.maxListeners) + lineBreak 
	    		    	    + getString(R.string.metadata_bitrate, data.bitrate);
	    	    	}
	    	    	
	    	    	// Artist, album and year are always blanked, so those sections stay hidden in
	    	    	// dialog 2.
	    	    	trackInfoArtist = "";
	    	    	trackInfoAlbum = "";
	    	    	trackInfoYear= "";
	    	    	
	    	    	trackInfoDescription = audioItem.description;
	    	    	
	    	    	trackInfoScrollY = 0;
	            	// Set before showDialog so onPrepareDialog fills the view.
	            	showingTrackInfo = true;
	            	showDialog(2);
	            	
	            	// The label depends on lastBadHtml as the fetch callback left it. Example: a
	            	// null result for URI U sets lastBadHtml to U, so isNewBadHtml(U) is false and
	            	// the label is "Invalid 7.html".
	            	Analytics.logEvent("Podcast", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
	            }
	        });
	    }
    }
    
    /**
     * For dialog 2, copies the track info fields into the view. Each of the artist, album, year,
     * status and description sections is shown only when its text is non-empty, together with its
     * heading and divider. For dialog 3, starts the fetch that suits the item: a metadata fetch
     * for live streams, an embedded-tag read for assets, or a remote tag read for other files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	if (id == 2) {
    		// Without showingTrackInfo the view keeps its previous contents.
    		if (showingTrackInfo && trackInfoView != null) {
        		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        		if (textView != null) {
            		textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        		}
        		
        		View heading = trackInfoView.findViewById(R.id.artist_heading);
        		View line = trackInfoView.findViewById(R.id.artist_line);
        		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        		// A section's heading, divider and text toggle together: VISIBLE when filled, GONE
        		// when empty, so hidden sections take no space.
        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (textView != null) {
        				textView.setText(trackInfoArtist);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (textView != null) textView.setVisibility(View.GONE);
        		}
        		
        		heading = trackInfoView.findViewById(R.id.album_heading);
        		line = trackInfoView.findViewById(R.id.album_line);
        		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (textView != null) {
        				textView.setText(trackInfoAlbum);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (textView != null) textView.setVisibility(View.GONE);
        		}
        		
        		heading = trackInfoView.findViewById(R.id.year_heading);
        		line = trackInfoView.findViewById(R.id.year_line);
        		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (textView != null) {
        				textView.setText(trackInfoYear);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (textView != null) textView.setVisibility(View.GONE);
        		}
        		
        		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        		line = trackInfoView.findViewById(R.id.shoutcast_line);
        		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (textView != null) {
        				textView.setText(trackInfoShoutcast);
        				textView.setVisibility(View.VISIBLE);
        			}
        		} else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (textView != null) textView.setVisibility(View.GONE);
        		}
        		
        		heading = trackInfoView.findViewById(R.id.description_heading);
        		line = trackInfoView.findViewById(R.id.description_line);
        		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        			if (heading != null) heading.setVisibility(View.VISIBLE);
        			if (line != null) line.setVisibility(View.VISIBLE);
        			if (textView != null) {
        				textView.setText(trackInfoDescription);
        				textView.setVisibility(View.VISIBLE);
        				
        				// Restore the saved scroll position.
        				ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        				// Only the description section restores the scroll offset, since it holds
        				// the long text.
        				if (scrollView != null) {
        					final ScrollView sv = scrollView;
        					// Posting defers scrollTo until after this prepare step returns,
        					// instead of applying it to the view now.
        					scrollView.post(new Runnable() {
        						@Override
        						public void run() {
        							sv.scrollTo(0, trackInfoScrollY);					
        						}
        					});
        				}
        			}
        		} else {
        			if (heading != null) heading.setVisibility(View.GONE);
        			if (line != null) line.setVisibility(View.GONE);
        			if (textView != null) textView.setVisibility(View.GONE);
        		}
        	}
    	} else if (id == 3) {
			// A null item skips every fetch and goes to the error toast at the end.
			if (trackInfoItem != null) {
				AudioItem audioItem = trackInfoItem;
				
				// Live streams have no file tags, so their info comes from the stream metadata
				// fetch instead.
				if (audioItem.type.isLiveStream()) {
		    		String uri = audioItem.uri;
		    		// A stream whose last fetch failed is not fetched again. It shows the bare
		    		// title through showTrackInfo with empty data.
		    		if (isNewBadHtml(uri)) {
			    		// Set information from 7.html.
			    		trackInfoItem = audioItem;
			        	
			    		HtmlFetchTask.Listener listener = new HtmlFetchTask.Listener() {
							@Override
							public void onMetadataLoaded(TrackMetadata2 trackData) {
								// A null result records this URI as failed; any other result
								// clears the record.
								if (trackData != null) {
									lastBadHtml = null;
								} else {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, trackData);
							}
							
							// Not called: HtmlFetchTask reports a failure as null metadata.
							public void onError(AudioItem audioItem, String error) {
								showTrackInfo(audioItem, TrackMetadata2.empty());
							}
						};
						
						// Get the information, display and exit.
		    	        HtmlFetchTask task = new HtmlFetchTask(listener);
		    	        // The reference is stored before execute, so the progress dialog's cancel
		    	        // handler can stop the task.
		    	        infoTask = task; // Ensure we have reference, in case it completes.    	        
		    	        task.execute(new String[] { uri });
	    	            return;
		    		}
		    		
		    		// Repeat request for the same failed stream: empty data is passed straight to
		    		// showTrackInfo.
		    		showTrackInfo(audioItem, TrackMetadata2.empty());
		    		return;
	    		}
				
    			// Files and assets share this listener. Whatever tags arrive, the dialog gets
    			// empty data, so only the title and description appear.
    			trackInfoItem = audioItem;
		    	
	    		TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfoLoaded(String title, String album, String artist, String year) {
						// Any non-null tag clears the failed-stream record, so the next stream
						// request fetches again.
						if (title != null || album != null || artist != null || year != null) {
							lastBadHtml = null;
						}
						// The dialog shows no tags, and a file has no 7.html status.
						showTrackInfo(audioItem, TrackMetadata2.empty());
					}
					
					// Not called: the info tasks report a failure as empty tags.
					public void onError(AudioItem audioItem, String error) {
						// Update task variables back on UI thread.
			    		infoTask = null;
			    		trackInfoItem = null;
				        if (handler != null) {
				        	handler.post(new Runnable() {
				        		@Override
			                    public void run() {
			            	    	removeDialog(3);
				            	    Toast.makeText(Podcast15981.this, R.string.error_could_not_get_track_info, Toast.LENGTH_SHORT).show();
			                    }
			                });
				        }
					}
				};
    			
				// Asset files are read from the APK.
	    		if (audioItem.isAsset()) {
	    			// Assets are read through an AssetFileDescriptor opened here on the UI thread;
	    			// only the tag reading runs in the task.
	    			AssetInfoTask assetTask = new AssetInfoTask(listener);
	    	        infoTask = assetTask; // Ensure we have reference, in case it completes.
	    	        try {
	        			String path = audioItem.uri;
	        			// The playlist-wide folder prefixes the asset name. Example: folder "a"
	        			// and URI "b.mp3" open "a/b.mp3"; an empty folder opens "b.mp3".
	        			String folder = playlist.folder;
	        			if (folder != null && !"".equals(folder)) {
	        				path = folder + "/" + path;
	        			}
	    
	    	        	// openFd throws IOException when the asset is missing or cannot be opened
	    	        	// by descriptor. The catch below then closes the progress dialog and shows
	    	        	// an error toast.
	    	        	AssetFileDescriptor assetFd = getAssets().openFd(path);
	    	            assetTask.execute(new AssetFileDescriptor[] { assetFd });
	    	            return;
	    	        } catch (IOException e) {
	    	        	// Same cleanup as an error callback: drop the task and item, then post
	    	        	// removal of dialog 3 and a toast.
	    	        	e.printStackTrace();
	    	    		
	    	        	// Update task variables back on UI thread.
	    	    		infoTask = null;
	    	    		trackInfoItem = null;
	    		        if (handler != null) {
	    		        	handler.post(new Runnable() {
	    		        		@Override
	    	                    public void run() {
	    	            	    	removeDialog(3);
	    	            	    	Toast.makeText(Podcast15981.this, R.string.error_could_not_get_track_info, Toast.LENGTH_SHORT).show();
	    	                    }
	    	                });
	    		        }
	    	    		return;
	    	        }
	    		}
	    		
		    	// An online file, but not a Shoutcast stream so there is no 7.html.
    			RemoteInfoTask task = new RemoteInfoTask(listener);
    	        // Remote files are read from their URI by RemoteInfoTask.
    	        infoTask = task; // Ensure we have reference, in case it completes.    	        
    	        task.execute(new String[] { audioItem.uri });
	            return;
			}
			
			// Update task variables back on UI thread.
            if (handler != null) {
            	// No item to fetch: the progress dialog is removed and an error shown, posted like
            	// the other paths.
            	handler.post(new Runnable() {
            		@Override
                    public void run() {
            	    	removeDialog(3);
	            	    Toast.makeText(Podcast15981.this, R.string.error_could_not_get_track_info, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            
			// The error is also logged to Analytics as a Show Track Info event.
			Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
    	}
    }
    
    /**
     * Shows "go to current track" only when the service holds this playlist and it has a current
     * index, the same test onOptionsItemSelected repeats.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null) {
    		boolean showItem = false;
    		if (playlist != null && audioService != null) {
    			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentIndex = playlist.getCurrentIndex();
    			if (isSamePlaylist && currentIndex != -1) {
    				showItem = true;
    			}
    		}
    		item.setVisible(showItem);
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
	/**
	 * Finishes a ringtone request after the storage permission dialog. Request codes 1 to 3 are
	 * the pending types from requestRingtonePermission. A denied or cancelled request (empty
	 * results) sets nothing. The pending state is cleared afterwards whatever the code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	// The position comes from pendingItemId, since the permission result carries
	            	// none.
	            	setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }

	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }

	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }

	        // Other codes belong to the superclass, but the pending ringtone state below is
	        // cleared for them too.
	        default: {
	        	// Let any superclass do the work.
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	        }
		}
		
		// Clear any pending action.
		pendingPermissionType = -1;
    	pendingItemId = -1;
	}
	
	/**
	 * When the user returns to an expandable playlist, the ad is refreshed and the playlist
	 * brought up to date from the manager's status: EXPANDED triggers a fresh expansion, and SAVED
	 * reloads the saved file if it is under a day old.
	 */
	@Override
    protected void onRestart() {
    	super.onRestart();
    	
    	if (playlistExpandable) {
			AdManager.refresh();
			
			// Other statuses leave the displayed playlist as it is.
			PlaylistStatus status = Podcast15981_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance = false;
    
    /**
     * Marks that the activity is being recreated for a configuration change, then returns the
     * superclass value.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the track info item and fields, the failed-stream URI, the
     * dialog flag and scroll offset, the refresh flags, expandability and status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Remember track info state.
    	if (trackInfoItem != null) {
    		// Written only while a fetch is pending. onCreate treats its presence as "was showing
    		// track info".
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is showing. Otherwise the
    	// last value is not saved.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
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
    	
    	// Remember refresh action state.
    	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    	
    	// Remember main activity state.
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	// Saved so a recreated screen keeps the refresh item without recomputing expandability.
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	// Remember instance variables that cannot be restored otherwise.
    	outState.putString("StatusText", statusText);
    }
    
    /**
     * Set when the cache service connection arrives. onStart uses it to rerun the preload instead
     * of binding again.
     */
    private boolean audioCacheBound;
    /**
     * Set before startService and bindService, so a second onStart during connection neither
     * starts nor binds again. onStop clears it.
     */
    private boolean audioCacheStarted;
    /**
     * Bound cache service, or null when unbound. The adapter, the context menu and CacheSyncTask
     * all read it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Registered in onStart and removed in onStop, with its null state as the registered flag.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Reacts to cache broadcasts. A status change redraws the rows. A deletion toasts when the URI
     * is in this playlist. Loading either cache file resyncs and redraws. An error shows its
     * message as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Download.
    		if ("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			// View will show any change.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A status change may affect any row, so the whole list is redrawn.
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
                return;
    		}
    		
    		// Finished or already-cached downloads are looked up in the playlist, but the result
    		// is not used.
    		if ("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    		String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOf(fromUri);
				}
				return;
			}
    		
    		// Delete.
    		if ("com.dradatec.karamna.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					// Only URIs in the displayed playlist produce a toast.
					int pos = playlist.indexOf(fromUri);
					if (pos != -1) {
						Toast.makeText(Podcast15981.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
    		
    		if ("com.dradatec.karamna.AudioCache.broadcast.LOADED".equals(action)) {
    			// Update if any of the possible files loaded.
    			String fileName = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
                // These are the two file names set up when the cache binds: the shared cache file
                // and this screen's older file, which gets merged into it.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast15981_cache.dat"))) {
	                // The previous sync task is not cancelled; both may run, and the field keeps
	                // only the newer one.
	                cacheSyncTask = new CacheSyncTask();
	                if (cacheSyncTask != null) {
	                    cacheSyncTask.execute();
	                }
	                
	                // Refresh adapter.
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                	adapter.notifyDataSetChanged();
	                }
                }
                return;
    		}
    		
    		if ("com.dradatec.karamna.AudioCache.broadcast.CANCELLED".equals(action)) {
    			return;
    		}
    		
    		// The error message goes to a toast only when non-empty.
    		if ("com.dradatec.karamna.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast15981.this, errorMessage, Toast.LENGTH_LONG).show();
				}
				return;
			}
    	}
    }
    
    /**
     * Reacts to audio service broadcasts, but only while the service holds this playlist. A state
     * change redraws the rows. A position change moves the seek bar and time text. An error shows
     * its message in the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		// Ensure this update is for the displayed playlist.
			if (!isPlaylistPlaying()) {
				// This filter runs before every action, so errors from another playlist are not
				// shown here either.
				return;
			}
    		
    		// The state and player-type extras are read, but only the redraw acts on this event.
    		if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action)) {
    			intent.getStringExtra("com.dradatec.karamna.extra.STATE");
        		intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
                
                // Refresh the list.
        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
                
                return;
    		}
    		
    		if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action)) {
    	    	if (progressBar != null) {
    	    		// Default 0 when the extra is missing. The time text comes from TimeFormatter.
    	    		int pos = intent.getIntExtra("com.dradatec.karamna.extra.SEEK_POSITION", 0);
    	    		progressBar.setProgress(pos);
    	    		String timeText = TimeFormatter.format(pos);
    	    		if (currentTimeView == null) {
    	    			currentTimeView = (TextView) findViewById(R.id.time_current);
    	    		}
    	    		
    	    		if (currentTimeView != null) {
	    	            currentTimeView.setText(timeText);
    	    		}
    	    	}
    	    	
    	    	return;
    		}
    		
    		if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			return;
    		}
    		
    		if ("com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)) {
    			return;
    		}
    		
    		if ("com.dradatec.karamna.broadcast.ERROR".equals(action)) {
    			String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// The error replaces the track title and is also saved as statusText for
					// recreation.
					showTrackTitle(errorMessage);
				}
    		}
    	}
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		// Ringtone.
    		if ("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			return;
    		}
    		
    		if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action)) {
    			return;
			}
    	}
    }
    
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED both take the new playlist from
     * the pending slot, reset its modes, align it with the service, and rebuild the adapter;
     * LOADED also saves it again. NOT_LOADED starts an expansion. An expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	RepeatMode repeatMode;
	    	ShuffleMode shuffleMode;
	    	
	    	String action = intent.getAction();
	    	
	    	// Load.
	    	if ("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	    		// Worked out before `playlist` is replaced, so it compares against the list shown
	    		// until now. It is true when the service has no playlist or holds this one, and
	    		// false when the service is not bound.
	    		boolean isPlaying = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
	    		repeatMode = RepeatMode.OFF;
	    		shuffleMode = getPlaylistOrder();
	    	
		        // Null when the manager left no playlist. Nothing changes then, but EXPANDED still
		        // hides the progress.
		        Playlist newPlaylist = Podcast15981_PlaylistManager.takePendingPlaylist();
	        	if (newPlaylist != null) {
	        		playlist = newPlaylist;
	        		
        			// Repeat is always reset to OFF on reload, and shuffle comes from
        			// getPlaylistOrder. Saved modes are not kept here.
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			
        			// Get the playlist's position.
        			syncPlaylistPosition(playlist);

        			// The adapter step also runs any pending auto-play, now that a playlist
        			// exists.
        			setupAdapter();
					
					// Save the updated playlist.
					savePlaylist();
        			
        			// Update the service if there is one.
        			if (isPlaying) {
        				// Gives the service the new instance even when syncPlaylistPosition
        				// already did, so it ends on the same object shown in the list.
        				audioService.setPlaylist(playlist);
                		audioService.playerType = 2;
        			}
        			
        			// Apply changes to action bar.
        			supportInvalidateOptionsMenu();
    			}
	    		return;
	    	}
	    	
	    	// Loading failed or the file was too old, so the playlist is built again from
	    	// resources.
	    	if ("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	    		// Could not load playlist. Expand.
	    		expandPlaylist();
	    		return;
	    	}
	    	
	    	// Expand.
	    	if ("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	    		// Same check as the LOADED branch, made before the playlist is replaced.
	    		boolean isPlaying = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
	    		repeatMode = RepeatMode.OFF;
	    		shuffleMode = getPlaylistOrder();
	    		
	        	Playlist newPlaylist = Podcast15981_PlaylistManager.takePendingPlaylist();
	        	if (newPlaylist != null) {
	        		playlist = newPlaylist;
	        		
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			
	    			// Get the playlist's position.
        			syncPlaylistPosition(playlist);

    		    	setupAdapter();
        			
        			// Update the service if there is one.
        			if (isPlaying) {
        				audioService.setPlaylist(playlist);
                		audioService.playerType = 2;
        			}
        			
        			// Apply changes to action bar.
        			supportInvalidateOptionsMenu();
    			}
        		
	        	// Runs even when no playlist came back, so the progress never stays stuck.
	        	hideRefreshAction();
	        	return;
	    	}
	    	
	    	// Save.
	    	if ("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    		return;
	    	}
	    	
	    	// Error.
	    	if ("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		// Status arrives as an enum name. PlaylistStatus.valueOf throws
	    		// IllegalArgumentException for any name it does not define.
	    		String statusText = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
	    		if (statusText != null) {
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
	    			switch (status) {
		    			// Only expansion errors change the screen, by stopping the refresh
		    			// progress; other statuses are ignored.
		    			case ERROR_EXPANDING:
		    				hideRefreshAction();
		    				break;
		    			default:
		    				break;
	    			}
	    		}
	    		
	    		return;
	    	}
	    }
	}
    
    /**
     * Cleared in onStop. The position receiver and progressUpdater skip their work while it is
     * null.
     */
    private SeekBar progressBar;
    
	/**
	 * Updates the seek bar and time text from the service's position. It reschedules itself 1000
	 * ms later while audio is playing and stops once playback is not.
	 */
	private Runnable progressUpdater = new Runnable() {
    	@Override
        public void run() {
    		if (audioService == null) {
    			return;
    		}
    		
    		if (progressBar == null) {
    			return;
    		}
    		
    		// -1 is the service's no-position value. The seek bar gets -1 and the time reads
    		// "0:00".
    		int pos = audioService.getCurrentPosition();
    		
    		// A position of -1 from the service is shown as zero.
    		if (pos != -1) {
	    		progressBar.setProgress(pos);
	    		String timeText = TimeFormatter.format(pos);
	    		if (currentTimeView == null) {
	    			currentTimeView = (TextView) findViewById(R.id.time_current);
	    		}	    		
	    		if (currentTimeView != null){
		            currentTimeView.setText(timeText);
	    		}
    		} else {
	    		progressBar.setProgress(pos);
	    		if (currentTimeView == null) {
	    			currentTimeView = (TextView) findViewById(R.id.time_current);
	    		}
	    		if (currentTimeView != null){
		            currentTimeView.setText("0:00");
	    		}
    		}
    		
    		// Only playing keeps the loop alive. A pause or stop ends it, so it has to be posted
    		// again to resume.
    		if (audioService.isPlaying()) {
	            progressBar.postDelayed(progressUpdater, 1000L);
    		}
        }
    };

	/**
	 * Reconciles the cache records for every playlist item with the files on disk and with the
	 * service's playback state, in the background. It returns true when it changed anything, and
	 * the UI thread then redraws the rows. It reads the activity's playlist and service fields
	 * from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		public CacheSyncTask() {
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Skipped after cancellation, for example when onStop cancelled the task.
			if (!isCancelled() && result && recyclerView != null) {
				// Refresh adapter.
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
			}
		}

		/**
		 * Two passes share the file checks. With the service bound, it also fixes playing and
		 * streaming states and starts queued downloads. Without it, only the download flags are
		 * reconciled.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean refresh = false;
			// Captured once, so the loop keeps using one instance even if onStop clears the field
			// meanwhile.
			final AudioCacheService audioCacheService = Podcast15981.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// fileExists is only computed when autoClean is on. With it off, fileExists is
				// false, so every downloaded entry is marked not downloaded and every DOWNLOADED
				// state is reset to NONE.
				boolean autoClean = CachePreferences.isCacheEnabled();
		        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
		        
		        if (audioService != null) {
		        	boolean isSamePlaylist =
		        		playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, no track is current. AudioItem.empty()
					// makes every isSameAs test below fail.
					AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// Checking isCancelled on each pass lets onStop end the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							// isSameAs against the service's current item marks the one row being
							// played.
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);
							
							// URIs the cache has never seen are skipped by the file checks but
							// still get play-state updates below.
							if (audioCacheService.isInCache(uri)) {
				            	CacheItem cacheItem = audioCacheService.getCacheItem(uri);
				            	
				            	// A downloaded flag with no file behind it is cleared, so the menu
				            	// offers the download again.
				            	if (cacheItem.downloaded) {  
				            		boolean fileExists = autoClean && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
				    				if (!fileExists) {
				    					// Ensure it's non-downloadable if file not found.
				                		audioCacheService.setDownloaded(uri, false);
				                		refresh = true;
				    				}
				            	} else if (cacheItem.state == CacheState.DOWNLOADED) {
				            		// The DOWNLOADED state is confirmed against the file. It
				            		// either sets the downloaded flag or drops the state to NONE,
				            		// and marks a refresh either way.
				            		boolean fileExists = autoClean && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
				    				if (fileExists) {
				    					// Ensure is downloaded if the file exists.
				    					audioCacheService.setDownloaded(uri, true);
				    				} else {
				    					// No longer valid.
				    					audioCacheService.setState(uri, CacheState.NONE);
				    				}
				    				refresh = true;
				            	}
				            	
				            	CacheState state = cacheItem.state;
				            	
				            	// Queued items start downloading only when auto-download is on,
				            	// and never for live streams or non-downloadable items.
				            	if (autoDownload && state == CacheState.QUEUED) {
				            		// Start downloading anything queued.
				            		if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				            			audioCacheService.downloadFile(audioItem.uri, false);
				            		}
				            	} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
					    			// A row still marked playing or streaming that is no longer
					    			// the current track drops to STOPPED.
					    			audioCacheService.setState(uri, CacheState.STOPPED);
					    			refresh = true;
						    	}
				            }
				            
							// Get play information.
							if (isSamePlaylist && isCurrentTrack) {
								// The current track takes its state from the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. Other service states
								// leave it unchanged.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setState(uri, CacheState.STREAMING);
									} else {
										audioCacheService.setState(uri, CacheState.PLAYING);
									}
									refresh = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setState(uri, CacheState.PAUSED);
									refresh = true;
								}
							}
						}
					}
		        } else {
		        	// Without a service there is no current track, so only the file checks run.
		        	int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							
							if (audioCacheService.isInCache(uri)) {
				            	CacheItem cacheItem = audioCacheService.getCacheItem(uri);
				            	
				            	if (cacheItem.downloaded) {  
				            		boolean fileExists = autoClean && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
				    				if (!fileExists) {
				    					// Ensure it's non-downloadable if file not found.
				                		audioCacheService.setDownloaded(uri, false);
				                		refresh = true;
				    				}
				            	} else if (cacheItem.state == CacheState.DOWNLOADED) { 
				            		boolean fileExists = autoClean && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ? new File(audioCacheService.getFilePath(cacheItem.fileName)).exists() : false;
				    				if (fileExists) {
				    					// Ensure is downloaded if the file exists.
				    					audioCacheService.setDownloaded(uri, true);
				    				} else {
				    					// No longer valid.
				    					audioCacheService.setState(uri, CacheState.NONE);
				    				}
				    				refresh = true;
				            	}
							}
						}
					}
		        }
			} else if (playlist != null) {
				AudioCacheService cacheService = audioCacheService;
			}
			
			return refresh;
		}
	}
	
    /**
     * Connects this screen each time it becomes visible. It reads the default play mode, binds the
     * audio service, starts and binds the cache service (or reruns its preload if already bound),
     * and registers the four receivers. onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // The preference value lands in the activity field. The intents below still send player
        // type 2.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind to the audio service; onServiceConnected follows.
        if (!serviceBound && !serviceBinding) {
        	// Marked before bindService, so another onStart before the connection arrives does not
        	// bind twice.
        	serviceBinding = true;
        	Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // startService keeps the cache service alive beyond this binding; BIND_IMPORTANT raises
        // its priority while bound.
        if (!audioCacheBound && !audioCacheStarted) {
        	audioCacheStarted = true;
        	Intent cacheServiceIntent = new Intent("com.dradatec.karamna.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
        	startService(cacheServiceIntent);
        	// The application context starts the service, but the bind goes through this activity,
        	// so onStop unbinds it from the same context.
        	bindService(cacheServiceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
        	// Already bound. Redo the pre-load and merge to ensure is up-to-date.
		    // Pre-load database file.
        	audioCacheService.setCurrentFile("audio_cache.dat");
        	// Merge any legacy file and delete it.
        	audioCacheService.mergeAndDeleteFile("Podcast15981_cache.dat");
        }
    	
    	// Register for broadcasts.
        if (cacheReceiver == null) {
        	// Each filter lists exactly the actions its receiver checks. A new action needs both a
        	// filter entry and a handler.
        	IntentFilter filter = new IntentFilter("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.dradatec.karamna.AudioCache.broadcast.DELETED");
        	filter.addAction("com.dradatec.karamna.AudioCache.broadcast.LOADED");
        	filter.addAction("com.dradatec.karamna.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.dradatec.karamna.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        
        // The audio filter covers state, now-playing text, position, track change and error.
        if (audioReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dradatec.karamna.broadcast.STATE_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
            filter.addAction("com.dradatec.karamna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        // The ringtone receiver listens for the result and error actions of SetRingtoneService.
        if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null) {
	        	broadcastManager.registerReceiver(ringtoneReceiver, filter);
	        }
        }
        
        // The playlist filter covers every manager result the receiver handles.
        if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dradatec.karamna.Podcast15981.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
	        	broadcastManager.registerReceiver(playlistReceiver, filter);
	        }
        }
    }

    /**
     * Tears down what onStart set up. It saves an expandable playlist the manager has not saved
     * yet, cancels the cache sync, unbinds the audio service, detaches the cache from the adapter,
     * requests a cache save and unbinds the cache, then unregisters all receivers and drops cached
     * views and the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // Save the current playlist.
        if (playlistExpandable && !Podcast15981_PlaylistManager.isSaved(this)) {
        	// The manager's saved flag avoids writing the file again when nothing changed since
        	// the last save.
        	savePlaylist();
        }
        
        // If the cache sync task is running, stop it.
        if (cacheSyncTask != null) {
        	// Cancelling sets the task's cancelled flag, which its loop checks on each item.
        	cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        
        // Unbind from service.
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, so no connection callback arrives
            // after the screen stops.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        // Detach the cache from the adapter and save the cache.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is detached first, so rows drawn after this do not use a service that is
        // about to be unbound.
        if (adapter != null) {
        	adapter.setCacheService((PlaylistLoader) null);
        }
        
        // The save request gets the service reference before it is cleared below.
        AudioCacheService.requestSaveCache(this, audioCacheService);
        // Unbinding only stops the binding; the service started in onStart keeps running until it
        // stops itself.
        if (audioCacheBound || audioCacheStarted) {
        	unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        
        // Unregister for broadcasts.
        if (cacheReceiver != null) {
        	// Unregistered here so no broadcast reaches a stopped screen, and reset to null so
        	// onStart registers again.
        	broadcastManager.unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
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
        
        // Cached views are dropped and looked up again after restart.
        trackTitleView = null;
        progressBar = null;
        // Any refresh progress is collapsed, along with any deferred request.
        hideRefreshAction();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
	
	/**
	 * Runs when the cache service binds. It loads the shared cache file and merges this screen's
	 * older file into it, re-enables auto-play if the service holds this playlist, gives the
	 * adapter the cache, and starts a sync.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
    		// Get the service.
    		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	// The flag is set before the calls below, so onStart's already-bound branch can run on
        	// later starts.
        	audioCacheBound = true;
        	
	        // Pre-load database file.
        	audioCacheService.setCurrentFile("audio_cache.dat");
        	// Merge any legacy file and delete it.
        	audioCacheService.mergeAndDeleteFile("Podcast15981_cache.dat");
	        
	        // Auto-play is turned back on only when the audio service holds this same playlist.
	        if (audioService != null && playlist != null) {
        		if (playlist.isSamePlaylist(audioService.getPlaylist())) {
	        		audioService.setAutoPlay(true);
	        	}
            }
	        
	        // Reset recycler view adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            // Rows now draw cache state, such as downloaded or progress, from this service.
            if (adapter != null) {
            	adapter.setCacheService(audioCacheService);
            }
            
            // The sync starts after the adapter has the cache, so its redraw shows the corrected
            // states.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }
    	
        // Runs when the cache service process ends unexpectedly, not on a normal unbind.
        @Override
        public void onServiceDisconnected(ComponentName arg0) { 
        	// Only the bound flag is reset. audioCacheStarted stays set, so onStart does not bind
        	// again until onStop clears both.
        	audioCacheBound = false;
        	// The adapter stops using the lost cache service, so rows no longer query it.
        	adapterTask = null;

        	// Reset recycler view adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCacheService((PlaylistLoader) null);
            }
        }
    };
}
