/*
 * Shows a list of audio tracks with a control bar (play, pause, previous, next, shuffle, repeat,
 * seek bar and times), and drives playback through a bound AudioService and downloads through a
 * bound AudioCacheService. When the playlist is not expandable it is built directly from resource
 * arrays. Otherwise Audio74383_PlaylistManager loads, expands and saves it through service
 * intents, and the results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop saves, unbinds and unregisters them.
 * Per-track menu actions set a ringtone, notification or alarm sound through a chain of
 * write-settings and storage-permission steps that ends in SetRingtoneService. Track info is
 * fetched behind progress dialog 3, then shown in dialog 2 from trackInfo fields that survive
 * recreation through the saved-state bundle.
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

public class Audio74383 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ItemContextMenuListener,
			ActivityCallbacks.ColorListener,
			ActivityCallbacks.PlaybackErrorListener
{
	private static boolean firstRun = true;

	private int barColor;

	/**
	 * Static, so every instance of this activity shares one policy; isAdAllowed asks it with the
	 * key "none".
	 */
	private static AndromoActivity.AdPolicy adPolicy = new AndromoActivity.AdPolicy();

	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so it stays null
	 * until the first bind completes; every use checks for null first.
	 */
	private AudioService audioService;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and comparing it with the
	 * no_track string decides whether refreshPlayerState and the receivers may overwrite the
	 * title.
	 */
	private String statusText;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Refresh action from the options menu. It is null before the menu exists and whenever
	 * needRefreshAction is false, which is why expandRefreshAction may have to defer through
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu reads
	 * it and expands the action then. It is saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for an expandable playlist; when false, onCreateOptionsMenu removes the refresh
	 * item altogether.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should be showing. onPrepareDialog fills the dialog only when it is set,
	 * and onCreate uses it to load the playlist with a zero max age instead of one day.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader pendingCacheItem;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 in the shown code. ResourceHelper.getTitle receives it when share text comes out
	 * empty.
	 */
	int selectedIndex = -1;
	/**
	 * Sound type chosen from the menu (1 ringtone, 2 notification, 3 alarm) and the track
	 * position. Both travel across the system write-settings screen and the permission prompt, and
	 * -1 in either means no request is pending. Every outcome resets both to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneItem = -1;

	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState reads it live from the dialog,
	 * and onPrepareDialog restores it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means progress dialog 3 is in flight. It is saved
	 * as a parcelable, so after recreation onCreate knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch. It is kept so that cancelling the progress dialog, or onDestroy, can call
	 * cancel(true) on it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose status page fetch failed. isNewBadHtml compares against it
	 * so the same failing URL is not fetched again, and it is saved across recreation.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or service connection plays track 0; onCreate resets it to
	 * false.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause, which is the span
	 * of a configuration change.
	 */
	private boolean configChanging;
	/**
	 * Defaults used until applyThemeColors derives both colors from the toolbar theme or from the
	 * color given by applyThemeColor.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceStarting is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds if either is set, so one
	 * pending bind is never doubled.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Result of bindService for the cache service; it guards the unbind in onStop.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on groups 1 to 4.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = false;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareAvailable = false;
	/**
	 * Next visibility for the blinking current-time view; the blink runnable flips it on each run.
	 */
	private boolean timeVisible = false;

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread
	 * after the current callback returns. Dialog removal and showing rely on that deferral.
	 */
	private final Handler handler = new Handler();
	/**
	 * Overwritten in every onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int lastRotation = -1;
	/**
	 * One Toast is reused by showToast, so a quick run of messages replaces the text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;
	/**
	 * Track index from the launch intent extra "AutoPlayTrack", read only on a fresh launch; -1
	 * means none. refreshList or onServiceConnected consumes it once, whichever sees a bound
	 * service and a playlist first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Managed dialogs: id 2 is the track-info dialog and id 3 the indeterminate "getting track
	 * info" progress. Content is not set here; onPrepareDialog fills it each time showDialog runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{

			// Track info dialog
			case 2:

				// Kept in a field so onPrepareDialog and onSaveInstanceState can find its child
				// views later.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// Both the OK button and cancelling clear showingTrackInfo, so
						// onSaveInstanceState does not store the dialog as open.
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

				break;

			// "Getting track info" progress dialog
			case 3:

				final ProgressDialog progressDialog;

				progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress stops the fetch and forgets the pending item.
				// removeDialog discards the managed dialog, so it is not kept for reuse or
				// restored.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;

				break;

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}

		}
		return dialog;
	}

	/**
	 * For id 2 it copies the trackInfo fields into the dialog, and for id 3 it starts the fetch
	 * whose result later shows dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// The framework may prepare dialog 2 when restoring it after recreation. Without
				// the flag, the fields are left as they are.
				if (!showingTrackInfo)
					return;
				if (trackInfoView == null)
					return;
				final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					String text;
					// A null or empty title shows the track_has_no_title text instead of a blank
					// heading.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
						text = getString(R.string.track_has_no_title);
					else
						text = trackInfoTitle;
					title.setText(text);
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section (artist, album, year, stream status, description) follows the same
				// rule: null or empty hides its heading, divider and text, and any other value
				// shows all three.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView
					.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)trackInfoView
							.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							final ScrollView sv = scrollView;
							// Posted so the scroll runs after the dialog lays out the new
							// description; scrolling before layout would use the old content
							// height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				break;
			}
			case 3:
			{
				final AudioItem item = pendingItem;
				if (item == null)
				{
					// Removal is posted so it happens after this prepare call returns, not while
					// the framework is still preparing dialog 3.
					if (handler != null)
					{
						handler.post(new Runnable()
						{

							@Override
							public void run()
							{
								removeDialog(3);
							}

						});
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				// Live streams fetch a status page instead of reading tags. A URL that already
				// failed goes straight to showTrackInfo with empty metadata, and so does a null
				// URL, since isNewBadHtml returns false for it.
				if (item.type.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;

						HtmlFetchTask infoLoader = new HtmlFetchTask(new HtmlFetchTask.Listener()
						{
							@Override
							public void onMetadataLoaded(TrackMetadata2 trackData)
							{
								// HtmlFetchTask gives null when the page could not be had.
								if (trackData == null)
								{
									onError();
									return;
								}
								showTrackInfo(item, trackData);
							}

							public void onError()
							{
								// Remembering the URL makes the next request for this stream skip
								// the fetch, and showTrackInfo then logs it as invalid.
								lastBadHtml = item.uri;
								showTrackInfo(item, TrackMetadata2.empty());
							}
						});
						// Stored so cancelling the progress dialog or onDestroy can stop it.
						trackInfoTask = infoLoader;
						infoLoader.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackMetadata2.empty());
					}
					break;
				}
				// Files and other non-stream items read their tags; both task types report through
				// this one callback.
				pendingItem = item;
				TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year)
					{
						showTrackInfo(item, TrackMetadata2.empty());
						// Runs after the runnable posted by showTrackInfo and refills the dialog
						// with the loaded tags.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// The loaded title replaces the item title only when non-empty.
								// Album, artist and year are replaced even when null, and null
								// hides their sections. The second showDialog(2) reruns
								// onPrepareDialog with the new values.
								if (title != null && title.length() > 0)
									trackInfoTitle = title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								showDialog(2);
							}
						});
					}

					public void onError()
					{
						showTrackInfo(item, TrackMetadata2.empty());
					}
				};

				// Assets are read through a file descriptor. Every other item goes to
				// RemoteInfoTask by URL.
				if (item.isAsset())
				{
					AssetInfoTask assetTrackInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetTrackInfoTask;

					try
					{
						// A non-empty playlist folder is prefixed to the asset path: folder "a"
						// and uri "b.mp3" open "a/b.mp3".
						String fileName = item.uri;

						String folder = (playlist != null) ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							fileName = folder + "/" + fileName;

						// If the asset cannot be opened, the task never runs, so the catch clears
						// the fetch state and removes the progress itself.
						AssetFileDescriptor afd = getAssets().openFd(fileName);
						assetTrackInfoTask.execute(afd);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{

								@Override
								public void run()
								{
									removeDialog(3);
								}

							});
						}

					}
				}
				else
				{
					// Any item that is not an asset is fetched by its URI.
					RemoteInfoTask task = new RemoteInfoTask(callback);
					trackInfoTask = task;
					task.execute(item.uri);
				}
				break;
			}
		}
	}

	// True unless the URL is the one whose 7.html last failed.
	private boolean isNewBadHtml(String url)
	{
		// A null URL gives false as well as the remembered failing URL.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String fileName)
	{
		// True only when the cache service is bound, the name is non-empty and a file exists at
		// the path the service builds for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsPermission.
		switch (requestCode)
		{
			// Returned from the "modify system settings" screen
			case 50:
				// With the permission now granted, the flow continues to the storage-permission
				// step with the saved type and position. Without it, the pending request is
				// dropped.
				if (canWriteSettings())
				{
					// Either value may already have been reset to -1 by a dialog outcome, and then
					// nothing further is asked.
					if (pendingRingtoneType != -1 && pendingRingtoneItem != -1)
						requestStoragePermission(pendingRingtoneType, pendingRingtoneItem);
				}
				else
				{
					pendingRingtoneType = -1;
					pendingRingtoneItem = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		// Request codes 1 to 3 are the sound types that requestStoragePermission used as codes;
		// each maps to its RingtoneManager type. An empty grantResults, as when the request is
		// interrupted, counts as denied.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSystemSound(pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
				break;
			default:
				// Pass any other requests along...
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset after every result, including codes handed to super, so no stale ringtone request
		// survives.
		pendingRingtoneType = -1;
		pendingRingtoneItem = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position, because onCreateTrackContextMenu adds each entry
		// with the position as its id. The group id picks the action.
		int id = item.getItemId();
		if (id == -1)
			return super.onContextItemSelected(item);
		int menuGroup = item.getGroupId();
		int soundType = -1;
		switch (menuGroup)
		{
			// Ringtone
			case 1:
				// Ringtone, notification and alarm all go through write-settings permission first;
				// only once that is held do they move on to the storage-permission check.
				if (contextRingtoneEnabled)
				{
					soundType = 1;
					if (canWriteSettings())
						requestStoragePermission(soundType, id);
					else
						requestWriteSettingsPermission(soundType, id);
				}
				return true;
			// Notification sound
			case 2:
				if (contextNotificationEnabled)
				{
					soundType = 2;
					if (canWriteSettings())
						requestStoragePermission(soundType, id);
					else
						requestWriteSettingsPermission(soundType, id);
				}
				return true;
			// Alarm sound
			case 3:
				if (contextAlarmEnabled)
				{
					soundType = 3;
					if (canWriteSettings())
						requestStoragePermission(soundType, id);
					else
						requestWriteSettingsPermission(soundType, id);
				}
				return true;
			// Share
			case 4:
				if (contextShareEnabled)
				{
					Intent sendIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							// An empty result from buildNowPlayingText falls back to a
							// listening_to text built from selectedIndex.
							String now = buildNowPlayingText(audioItem);
							if (now.length() == 0)
								now = getString(R.string.listening_to,
									ResourceHelper.getTitle(this, selectedIndex));
							sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
								.putExtra(Intent.EXTRA_TEXT, now);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				return true;
			// Track info
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Download and play when ready
			case 11:

				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					// Download and play: only downloadable items that are not live streams
					// qualify. A PLAY intent for AudioService with the track, playlist and title
					// is wrapped in a PendingIntent and handed to the cache service as the
					// autoplay intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{

						// PendingIntents differing only in extras would be treated as the same
						// intent, so each gets a fresh request code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						AudioItem itemToCache = audioItem;
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;

						Intent intent = new Intent("com.dradatec.karamna.audio.action.PLAY", null,
							Audio74383.this, AudioService.class);
						intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", id);
						intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null)
						{

							intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_MANAGER_PREFIX",
							Audio74383_PlaylistManager.getActionPrefix());

						if (trackTitle != null && !trackTitle.isEmpty())
						{
							intent.putExtra("com.dradatec.karamna.extra.TITLE", trackTitle);
						}

						// A second PendingIntent starts the manager's load of the saved playlist
						// file, and it travels inside the play intent to AudioService.
						Intent loadIntent = Audio74383_PlaylistManager.newLoadIntent(this,
							"Audio74383_playlist.json");
						intent.putExtra("com.dradatec.karamna.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						final PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, intent, 0);

						if (pendingIntent != null)
						{
							// When the cache service is bound it is called directly; otherwise the
							// same request is sent as a DOWNLOAD intent that starts the service.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(itemToCache.uri, false, true,
									pendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", itemToCache.uri);
								downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getEventName();
							getString(R.string.Audio74383_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio74383");
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
								.show();
						}
					}
				}
				return true;
			// Download
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable())
					{
						// Live streams cannot be downloaded, so the request is ignored for them.
						if (!audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri, false);
							}
							else
							{
								Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;
			// Cancel download
			case 13:
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				return true;
			// Play
			case 14:
			// Groups 14 and 15 both start the track through playTrack and log the same event.
			case 15:
				playTrack(id);
				getEventName();
				getString(R.string.Audio74383_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio74383");
				return true;
			// Pause
			case 16:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only when this playlist is the service's and the chosen
					// track is its current one; for any other track they do nothing. Start
					// position and autoplay are reset first.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio74383.this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			// Stop
			case 17:
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
							Audio74383.this, audioService.getClass());
						startService(intent);
					}
				}
				return true;
			// Rewind to the start
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean handled = false;

					// For the current track the player seeks to 0 and the saved progress is
					// cleared. For any other track only the saved progress in the cache service is
					// cleared, and that needs the cache service to be bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}

						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(id), 0);

						handled = true;
					}

					// The list is redrawn only when something was reset, since rows may show saved
					// progress.
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			// Remove download
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						// Like download, removal goes directly to a bound cache service or through
						// a DELETE intent that starts it.
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.dradatec.karamna.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dradatec.karamna.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Each entry uses the action as its group and the position as its id, which
	 * onContextItemSelected decodes. Track info needs a non-null item. The ringtone entry also
	 * needs a device with phone service, and nothing is added for an invalid position.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (contextRingtoneEnabled && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (contextNotificationEnabled)
			{
				menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (contextAlarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (contextShareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClicked(int position)
	{
		// Negative positions, such as a click on a row no longer in the adapter, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getString(R.string.Audio74383_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio74383");
	}

	/**
	 * Moves the playlist's current index, then starts the service with a play intent for that
	 * index. The service must already be bound and the adapter must have an item there, or only
	 * the index changes.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX", position);

			// Starting as well as binding keeps the service running after this activity unbinds in
			// onStop.
			startService(intent);

			// Clearing the cached view makes refreshPlayerState treat the title as unset and
			// reload it from the service.
			trackTitleView = null;

			// While not bound, binding with the play intent brings a connection whose
			// onServiceConnected refreshes the controls; when bound, the refresh happens now.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerState();
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getAnalyticsCategory()
	{
		return "Audio";
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		Intent intent;

		int id = v.getId();
		// Play resends the playlist and asks for its current index, or 0 with no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dradatec.karamna.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio74383_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio74383");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, previous and next go to it. Otherwise only the
			// local playlist's current index moves and the list is redrawn, with no playback
			// started.
			if (isCurrentPlaylistPlaying())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
			// the new state.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected final boolean isDrawerEnabled()
	{
		return false;
	}

	@Override
	protected final boolean isAdAllowed()
	{
		return adPolicy.isAllowed(this, "none");
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio74383_activity_title);
	}

	@Override
	public final void loadContentAd()
	{
		super.loadContentAd();

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void applyThemeColor(int bgColor, int fgColor)
	{
		// A background of -1 leaves the bar color unchanged. The foreground goes on to
		// applyThemeColors, where -1 means the color comes from the toolbar theme.
		if (bgColor != -1)
		{
			barColor = bgColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(barColor);
		}
		applyThemeColors(fgColor);
	}

	@Override
	protected final void initContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio74383_activity_title);

		// The music controls start as a ViewStub and are inflated here; an inflate that returns
		// null hides the stub.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// Specify an id for the inflated views, so they aren't the
			// same as the ViewStub.
			viewStub.setInflatedId(View.NO_ID);

			View controls = viewStub.inflate();
			if (controls == null)
				viewStub.setVisibility(View.GONE);
		}

		// The buttons are looked up only if not cached yet, and each is wired only when the layout
		// has it.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the saved state held a pending item, meaning a track-info fetch was
		// interrupted by recreation.
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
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
				// The restored status text is put back into the title bar before any service is
				// bound.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh launch, so a rotation does not start the
		// track again.
		if (savedInstanceState == null && intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not already working, an expandable playlist is requested from its
		// saved file with a max age of 86400000 ms (24 hours). While track info is showing or
		// being fetched, a max age of 0 is passed instead. A fixed playlist is built from the
		// resource arrays and shown at once.
		if (!Audio74383_PlaylistManager.isLoading(this))
		{

			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio74383_track_types,
				R.array.Audio74383_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				requestPlaylist(!showingTrackInfo && !gettingTrackInfo
					? (86400000L)
					: (0L));
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio74383/playlist_33";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(
					this,
					R.array.Audio74383_track_files,
					R.array.Audio74383_track_titles,
					R.array.Audio74383_track_descriptions,
					R.array.Audio74383_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				// The built playlist carries the saved shuffle and repeat modes, a fixed id and
				// this class name as owner.
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is already loading, expandability is recomputed only on a fresh
			// start; after recreation it came from the bundle. An expansion in progress shows the
			// refresh progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio74383_track_types,
					R.array.Audio74383_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio74383_PlaylistManager.isExpanding(this))
				expandRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyThemeColors take the colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The playlist reaches the manager through its static setPlaylist slot, and the SAVE intent
	 * only names the file.
	 */
	private void savePlaylist()
	{
		// Save the modified playlist
		Intent saveIntent = new Intent("com.dradatec.karamna.Audio74383.PlaylistManager.action.SAVE", null,
			this, Audio74383_PlaylistManager.class);
		saveIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74383_playlist.json");
		Audio74383_PlaylistManager.setPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
	 * PlaylistManagerReceiver handles.
	 */
	private void requestPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.dradatec.karamna.Audio74383.PlaylistManager.action.LOAD", null,
			this, Audio74383_PlaylistManager.class);
		loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74383_playlist.json");
		loadIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void expandRefreshAction()
	{
		// Before the options menu exists, the request is only recorded, and onCreateOptionsMenu
		// expands the action later.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void collapseRefreshAction()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id, modes and owner, and passes the
	 * resource array ids it fills from. The result is saved to the same file and reported as
	 * PLAYLIST_EXPANDED or ERROR. Progress is shown until then.
	 */
	private void requestPlaylistExpand()
	{
		Intent expandIntent = new Intent("com.dradatec.karamna.Audio74383.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio74383_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio74383/playlist_33";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio74383_PlaylistManager.setPlaylist(builder.build());
		expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio74383_track_files);
		expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio74383_track_titles);
		expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio74383_track_descriptions);
		expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio74383_track_types);
		expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "Audio74383_playlist.json");
		expandIntent.putExtra("com.dradatec.karamna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		expandRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later swaps its playlist, then returns to the saved
	 * scroll position.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio74383));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Pending autoplay is consumed only with a bound service and a playlist. It plays only
		// when the service is stopped, or paused on a different playlist; a service paused on this
		// playlist keeps its paused track.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);

				// Cleared whether or not it played, so the launch request is acted on at most
				// once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(0);

				autoPlayPending = false;
			}
		}

	}

	/**
	 * This shared file holds shuffle and repeat modes; the per-activity preferences from
	 * getPreferences hold the list position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.dradatec.karamna.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved mode is null only when getPrefs returns null, because getSavedShuffleMode
	 * otherwise defaults to SEQUENTIAL. The playlist, service and SEQUENTIAL fallbacks apply only
	 * then. getRepeatMode follows the same order.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String shuffleModeName = preferences.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			String repeatModeName = preferences.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Reads the index stored by saveListPosition; 0, the top, when none was saved.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void updateModeIndicators()
	{
		applyShuffleIndicator(getShuffleMode());
		applyRepeatIndicator(getRepeatMode());
	}

	private void applyThemeColors(int color)
	{
		// -1 takes the active color from the toolbar theme's primary text color; any other value
		// is used as given. Without a toolbar theme attribute, the current color stays.
		if (color == -1)
		{
			final int themeId = ThemeUtils.getThemeAttrResId(this,
				R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = color;
		}

		// The inactive color starts equal to the active one and becomes the theme's secondary text
		// color when a toolbar theme exists.
		inactiveColor = activeColor;
		final int themeId = ThemeUtils.getThemeAttrResId(this,
			R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId),
				activeColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);

		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setTextColor(activeColor);

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start in the inactive color; applyShuffleIndicator and
		// applyRepeatIndicator recolor them by mode.
		if (shuffleImage != null)
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setTextColor(activeColor);
	}

	@Override
	public void onDestroy()
	{
		// Only the fetch is stopped here and the service reference dropped; unbinding already
		// happened in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is stored only when a fetch is running, so onCreate can tell from its
		// presence that one was interrupted.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last value stays in the field but is not written.
		if (showingTrackInfo && trackInfoView != null)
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving on every pause lets restoreListPosition return to the same row after recreation
		// or a playlist reload.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called only when the activity is being recreated for a configuration change; onPause
		// resets the flag afterwards.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True when the service holds this playlist, as judged by isSamePlaylist, whether or not audio
	 * is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		if (audioService == null)
			return false;

		if (playlist == null)
			return false;

		return playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void saveListPosition()
	{
		if (layoutManager == null)
			return;

		// Takes the first fully visible row. NO_POSITION, for example when no row is fully
		// visible, is stored as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION)
			index = 0;

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					// The playback state name and current track go to the same per-activity
					// preferences as the list index.
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the current shuffle mode, and below it the one
		// that matches the repeat mode; missing menu items are skipped.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				item = subMenu.findItem(shuffleItemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(repeatItemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react on restart. After an expansion the playlist is expanded
		// again, after a save it is reloaded with a 24-hour max age, and other statuses do
		// nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio74383_PlaylistManager
				.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				requestPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The default play mode is read again on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!cacheBound)
		{
			// The cache service is bound with a START action; cacheBound keeps the result so
			// onStop unbinds only what was bound.
			cacheBound = bindService(new Intent("com.dradatec.karamna.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// serviceStarting blocks a second bind while one from playTrack or an earlier start is
		// still pending.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent = new Intent("com.dradatec.karamna.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when absent. onStop unregisters them and nulls them, so each
		// start registers fresh ones with the local broadcast manager.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter(
				"com.dradatec.karamna.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dradatec.karamna.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.dradatec.karamna.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dradatec.karamna.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter(
				"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter
				.addAction("com.dradatec.karamna.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter(
				"com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver,
					playlistManagerFilter);
		}

		// Runs with whatever service reference is held now; onServiceConnected refreshes again
		// once the binding completes.
		refreshPlayerState();
	}

	/**
	 * The seek bar is looked up again on every call, and without one nothing is updated. With no
	 * service, or a service on another playlist, the controls reset to "no track" and 0:00.
	 */
	private void refreshPlayerState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null || !isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			setPlayPauseVisible(false);

			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			showTrackTitle();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// The title is taken from the service only when unset or still showing no_track, so a
			// stopped state's blank or an error message is not overwritten.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());

			int progress = audioService.getCurrentPosition();
			// -1 from the service means no position is known and shows 0:00; duration is treated
			// the same way.
			if (progress == -1)
			{
				seekBar.setProgress(0);
				setTimeCurrent("0:00");
			}
			else
			{
				seekBar.setProgress(progress);
				setTimeCurrent(TimeFormatter.format(progress));
			}

			int duration = audioService.getDuration();
			if (duration == -1)
			{
				setTimeTotal("0:00");
			}
			else
			{
				setTimeTotal(TimeFormatter.format(duration));
			}

			if (audioService.isPlaying())
			{
				// Starts the one-second progress polling; progressUpdater keeps rescheduling
				// itself while playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// The listener is installed again on every refresh. A user drag seeks only when the
		// service holds this playlist, but the time label follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					if (audioService != null)
					{
						if (isCurrentPlaylistPlaying())
							audioService.seekTo(progress);
						setTimeCurrent(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		setPlayPauseVisible(audioService.isPlaying());
	}

	private void setPlayPauseVisible(boolean playing)
	{
		// Exactly one of play and pause is visible; pause shows only when playing and this
		// playlist is the service's.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audio74383_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The blink starts again when the service reconnects while paused.
		showTrackTitle();

		// Both bindings and all three receivers are released here, so the service callbacks and
		// broadcasts reach this activity only between onStart and onStop.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped, so a later refresh looks them up again; a null seek bar also
		// ends progress polling.
		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item stays only when shareAvailable is true; the refresh item stays only when
		// needRefreshAction is true, and any deferred progress is applied once it exists.
		if (shareAvailable)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				expandRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String shareText = "";
		
		boolean handled = false;
		
		// Shuffle entries leave handled false, so super.onOptionsItemSelected also sees them; the
		// repeat entries count as handled only with a playlist.
		final int itemId = item.getItemId();
		if (itemId == R.id.goto_current_track)
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if (itemId == R.id.refresh)
		{
			// The list position is saved first, so after expansion replaces the list,
			// restoreListPosition returns to the same row.
			saveListPosition();
			requestPlaylistExpand();
			getEventName();
			getString(R.string.Audio74383_activity_title);
			Analytics.logEvent("Audio", "Refresh", "Audio74383");
			Analytics.logEvent("Audio", "Refresh", null);
			handled = true;
		}
		else if (itemId == R.id.share)
		{
			AudioItem newItem;
			// With a loaded track the text is listening_to plus the service's now-playing text,
			// unless that is empty or no_track, followed by the URL when the item allows it.
			// Without one, the playlist's current item builds the text, and an empty result falls
			// back to the title from selectedIndex.
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, trackTitle);
				newItem = audioService.getCurrentItem();
				if (newItem != null && newItem.isUrlVisible())
				{
					if (shareText.length() > 0)
						shareText = shareText + " ";
					shareText = shareText + newItem.uri;
				}
			}
			else
			{
				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					newItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(newItem);
				}
			}
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to,
					ResourceHelper.getTitle(this, selectedIndex));
			Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;

		}
		else if (itemId == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

		}
		else if (itemId == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (itemId == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (itemId == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (itemId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, Audio74383.this,
					audioService.getClass());
				startService(intent);
			}
			handled = true;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Both time setters find their view once and reuse it; with no view in the layout the text is
	 * dropped.
	 */
	private void setTimeCurrent(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTimeTotal(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view is missing, so the text still goes into the
		// saved state.
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	// Stops the blinking of the current time and leaves it visible.
	private void showTrackTitle()
	{
		// Only acts once the current-time view has been cached; the view is made visible so the
		// blink never stops on a hidden state.
		if (delayedToggle != null && timeCurrentView != null)
		{
			delayedToggle.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startTimeBlink()
	{
		if (delayedToggle != null)
			delayedToggle.start();
	}

	/**
	 * Each run of the timer flips the current-time view between visible and invisible;
	 * startTimeBlink runs it while paused.
	 */
	private BlinkTimer delayedToggle = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView == null)
				return;
			timeCurrentView.setVisibility(timeVisible ? View.VISIBLE
				: View.INVISIBLE);
			timeVisible = !timeVisible;
		}
	});

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service, read through serviceReference.
			audioService = (AudioService)((ServiceBinder)service).serviceReference
				.get();

			serviceBound = true;

			refreshPlayerState();

			// A service already paused on this playlist restarts the time blink.
			if (audioService != null && isCurrentPlaylistPlaying()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Autoplay permission is judged on what the service held before it is handed this
				// playlist: stopped, or paused on a different playlist.
				boolean autoPlayAllowed = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
				// An empty service gets this activity's playlist. When it already holds the same
				// playlist, the activity and adapter switch to the service's instance, so index
				// and state changes are shared. A different playlist in the service is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// The service has no playlist yet, so give it the one created by the activity
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// The service already has this playlist, so use the service's instance
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
							.getAdapter();
						// Inform the recycler view that the playlist has been
						// updated...
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				if (autoPlayTrack >= 0)
				{
					if (autoPlayAllowed)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Pending autoplay plays track 0 here without the stopped-or-paused check that
					// a launch track gets.
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference
				.get();

			cacheBound = true;

			// Every connection selects the shared cache file and merges the per-activity file into
			// it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteFile("Audio74383_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The pending item is dropped when the cache service goes away.
			pendingCacheItem = null;
		}
	};

	/**
	 * Title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", then a space and
	 * the URL if it can be shared. With no title the URL alone is used, and a null item gives an
	 * empty track name. A non-empty result goes into the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				trackTitle = title;

				// Details go in brackets only when at least one exists, in the order artist,
				// album, year, separated by ", ".
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle = trackTitle + " (";
					if (hasArtist)
					{
						trackTitle = trackTitle + artist;
						if (hasAlbum)
							trackTitle = trackTitle + ", " + album;
						if (hasYear)
							trackTitle = trackTitle + ", " + year;
					}
					else if (hasAlbum)
					{
						trackTitle = trackTitle + album;
						if (hasYear)
							trackTitle = trackTitle + ", " + year;
					}
					else if (hasYear)
					{
						trackTitle = trackTitle + year;
					}
					trackTitle = trackTitle + ")";
				}

				if (item.isUrlVisible())
				{
					if (trackTitle.length() > 0)
						trackTitle = trackTitle + " ";
					trackTitle = trackTitle + item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					trackTitle = item.uri;
				}
			}
		}

		// Empty stays empty, so callers can tell there was nothing and choose their own fallback
		// text.
		return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
	}

	/**
	 * Handles playback broadcasts from AudioService. All of them are ignored unless the service
	 * holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String trackTitle;
			int position;

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.dradatec.karamna.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent
					.getStringExtra("com.dradatec.karamna.extra.STATE");
				intent.getIntExtra("com.dradatec.karamna.extra.PLAYER_TYPE", 0);

				// The state extra must be the name of a PlaybackState constant. Preparing and
				// Playing show pause, Stopped resets the bar and blanks a real title, and Paused
				// shows play and blinks the time.
				switch (AudioService.PlaybackState.valueOf(playbackState))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						setPlayPauseVisible(true);
						showTrackTitle();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrent("0:00");
						setPlayPauseVisible(false);
						showTrackTitle();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						refreshPlayerState();
						setPlayPauseVisible(true);
						showTrackTitle();
						break;
					case Paused:
						setPlayPauseVisible(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// Every state change redraws the list, since rows reflect playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
			else if ("com.dradatec.karamna.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates apply only while a seek bar is cached, which is between
				// refreshPlayerState and onStop.
				if (seekBar != null)
				{
					position = intent.getIntExtra(
						"com.dradatec.karamna.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.dradatec.karamna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				trackTitle = intent
					.getStringExtra("com.dradatec.karamna.extra.NOW_PLAYING_TEXT");

				// An empty text shows no_track. While stopped, a real title becomes blank, but an
				// existing no_track title stays.
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						// If currently stopped, pretend that the title is
						// empty
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							trackTitle = "";
					}
				}

				setTrackTitle(trackTitle);
			}
			else if (!"com.dradatec.karamna.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dradatec.karamna.broadcast.ERROR".equals(action))
			{
				// Errors replace the title with their message; TRACK_CHANGED broadcasts change
				// nothing here.
				String message = intent
					.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// A successful set shows nothing; an ERROR broadcast shows its message in a long
			// toast.
			if (!"com.dradatec.karamna.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				if ("com.dradatec.karamna.SetRingtoneService.ERROR".equals(action))
					Toast.makeText(Audio74383.this, intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Handles the playlist manager's results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Judged before the playlist is replaced: the service is updated only when bound
				// and holding either no playlist or the same one.
				boolean updateService = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio74383_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					// The saved shuffle and repeat modes override whatever the loaded playlist
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded playlist is saved back at once, and refreshPlayerState and the
					// blink then match the service's state.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerState();
					if (audioService != null && isCurrentPlaylistPlaying()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
				return;
			}
			if ("com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is built again from the resource arrays.
				requestPlaylistExpand();
				return;
			}
			// Same as a load, except that no save follows, because the expand request asked the
			// manager to save after expanding, and the refresh progress is collapsed.
			if ("com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio74383_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				collapseRefreshAction();
				return;
			}
			// Only an ERROR whose status is ERROR_EXPANDING collapses the progress; PLAYLIST_SAVED
			// and other statuses are ignored.
			if (!"com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dradatec.karamna.Audio74383.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							collapseRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.clearCache();
				// Both callers assign the field before calling, so playlist and newPlaylist are
				// the same object here. When the service's playlist already equals it, the index
				// step is skipped.
				if (!servicePlaylist.isEqualTo((Object)playlist))
				{
					// A playlist with a different identity is not handed to the service.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept while, in the new playlist, it points at the
					// service's current item. Otherwise the item is looked up in the new playlist by item, then by
					// URL, and -1 leaves the index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					// If the service's index 3 still holds the service's current track in the new
					// list, 3 is kept. If that track moved to 5, indexOf by item, then by URI,
					// finds 5.
					if (index == -1
						|| !newPlaylist.isValidIndex(index) || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Runs even when the service had no playlist, so a bound service always ends up with
			// the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public void run()
		{
			// Stops polling when the service reference or seek bar is gone, as after onStop.
			if (audioService == null)
				return;

			if (seekBar == null)
				return;

			int progress = audioService.getCurrentPosition();
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				setTimeCurrent(TimeFormatter.format(progress));
			}
			else
			{
				// -1 means no known position; the bar gets -1 and the label shows 0:00.
				seekBar.setProgress(progress);
				setTimeCurrent("0:00");
			}

			// Reschedules only while playing, so polling ends on pause or stop and
			// refreshPlayerState starts it again.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}

	};

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
		// devices without a phone radio, gives false.
		return (telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private boolean canWriteSettings()
	{
		// Writing system settings needs a runtime grant only from Android M on; earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		
		return true;
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system screen for this
	 * package with request code 50, which onActivityResult continues; Cancel, back or any other
	 * button drops the request.
	 */
	private void requestWriteSettingsPermission(int soundType, int position)
	{
		this.pendingRingtoneType = soundType;
		this.pendingRingtoneItem = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dradatec.karamna"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRingtoneType = -1;
						pendingRingtoneItem = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingRingtoneItem = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			listener, cancelListener);
	}

	/**
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
	 * codes 1 to 3 back. With storage permission already held the sound is set at once; otherwise
	 * a rationale dialog or the system prompt comes first.
	 */
	private void requestStoragePermission(final int soundType, int position)
	{
		this.pendingRingtoneType = soundType;
		this.pendingRingtoneItem = position;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field rather than soundType; both hold the same value
								// unless another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(Audio74383.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingRingtoneItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingRingtoneItem = -1;
					}
				};
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					soundType);
			}
		}
		else
		{
			switch (soundType)
			{
				case 1:
					setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
					
					break;
				case 2:
					setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
					
					break;
				case 3:
					setSystemSound(position, RingtoneManager.TYPE_ALARM);
					
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingRingtoneItem = -1;
		}
	}

	/**
	 * Requires mounted external storage, a playlist, a valid position and an item that is not a
	 * live stream. A ringtone also needs phone service. The item, the playlist folder and the type
	 * go to SetRingtoneService, whose result arrives through SetRingtoneReceiver.
	 */
	private void setSystemSound(int position, int soundType)
	{
		if (isExternalStorageMounted())
		{
			AudioItem audioItem = null;
			if (playlist != null)
			{
				audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								soundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					
					if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.dradatec.karamna.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					soundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String soundTypeName(int type)
	{
		int name = 0;
		// Only the three RingtoneManager types have names, and any other throws; setSystemSound
		// passes only those three.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				name = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException(
					"Invalid type: " + type);
		}

		return getString(name);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		Playlist servicePlaylist;

		// Turning shuffle on reshuffles the local playlist; turning it off only changes the mode,
		// leaving the current order as it is.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's playlist is shuffled only when hasSameOrder says it does not already
			// match the local order, so a shared instance is not shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
		}
		applyShuffleIndicator(shuffleMode);
		// Save preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				// The mode is persisted so getShuffleMode returns it on later starts; menu
				// selections pass no toast text.
				prefsEditor.putString("PLAYLIST_MODE",
					shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void applyShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			// SHUFFLE takes the active color and SEQUENTIAL the inactive one with the plain
			// shuffle icon.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode goes to the service, the local playlist, the indicator and the shared
		// preferences, in that order; menu selections pass no toast text.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		applyRepeatIndicator(repeatMode);
		// Save preference
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE",
					repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void applyRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			int color;
			// ONE_TRACK switches to the repeat-one icon; OFF gets the inactive color and the other
			// modes the active one.
			switch (repeatMode)
			{
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showConfirmDialog(final String message,
		final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the button code it receives.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// The Toast is created once and reused; later messages only change its text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with playback, on a background thread.
	 * It returns true when any record changed so onPostExecute redraws the list, and checks
	 * isCancelled before each item.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio74383 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updated = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CachePreferences
					.isCacheEnabled();
				boolean autoDownloadEnabled = CachePreferences
					.isAutoDownloadEnabled();
				String url;
				int i;
				int count;
				AudioItem audioItem;
				CacheItem cachedItem;
				CacheItem.CacheState queueState;

				// With the service bound, each item gets its downloaded flag corrected, is
				// auto-downloaded when queued and allowed, has a stale PLAYING or STREAMING state
				// set to STOPPED, and, if current, is marked STREAMING, PLAYING or PAUSED.
				if (activity.audioService != null)
				{
					boolean currentPlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (currentPlaylistIsPlaying)
						? activity.audioService.getCurrentItem() : AudioItem.empty();

					count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							url = audioItem.uri;

							boolean currentItemMatchesPosition = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.isInCache(url))
							{
								cachedItem = activity.audioCacheService.getCacheItem(url);
								// A downloaded flag survives only when caching is on and the file
								// exists. A DOWNLOADED state without the flag is promoted to
								// downloaded when the file exists, and otherwise reset to NONE.
								if (cachedItem.downloaded)
								{
									if (!(cacheEnabled && activity.cachedFileExists(cachedItem.fileName)))
									{
										activity.audioCacheService.setDownloaded(url, false);
										updated = true;
									}
								}
								else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								queueState = cachedItem.state;
								if (autoDownloadEnabled && queueState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(audioItem.uri, false);
									}
								}
								else if ((queueState == CacheItem.CacheState.PLAYING
									|| queueState == CacheItem.CacheState.STREAMING)
									&& (!currentPlaylistIsPlaying || !currentItemMatchesPosition))
								{
									activity.audioCacheService.setState(url,
										CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// Check the audio service state...
							if (currentPlaylistIsPlaying && currentItemMatchesPosition)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(
											url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setState(
											url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(
										url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				// audioService == null
				{
					count = activity.playlist.size();
					for (i = 0; i < count && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							url = audioItem.uri;

							if (activity.audioCacheService.isInCache(url))
							{
								cachedItem = activity.audioCacheService.getCacheItem(url);
								if (cachedItem.downloaded)
								{
									if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								}
								else
								{
									if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.cachedFileExists(cachedItem.fileName))
									{
										activity.audioCacheService.setDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return updated;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			// The list is redrawn only when the task finished uncancelled and reported a change.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Clears the fetch state at once, then posts the work that removes the progress, builds the
	 * dialog fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata2 trackData)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					removeDialog(3);

					// Identity comparison, so only the exact object returned by empty() counts as
					// no data.
					if (trackData != null && trackData != TrackMetadata2.empty())
					{
						String spacer = System.getProperty("line.separator");
						// With a song title "X" from the stream, the item title "Song" becomes
						// "Song", a blank line, then "X".
						trackInfoTitle = (trackData.getSongTitle().length() > 0)
							? item.title + spacer + spacer + trackData.getSongTitle()
							: item.title;
						// Stream status lines: online or offline, current and unique listeners,
						// peak, maximum and bitrate, one per line.
						trackInfoShoutcast = "" + getString(
							trackData.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
							+ spacer + getString(
							R.string.metadata_current_listeners,
							Integer.valueOf(trackData.currentListeners),
							Integer.valueOf(trackData.uniqueListeners)) + spacer
							+ getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackData.peakListeners)) + spacer
							+ getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackData.maxListeners)) + spacer
							+ getString(R.string.metadata_bitrate,
							Integer.valueOf(trackData.bitrate));
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked for every item; the tag callback's second
					// post refills them afterwards.
					trackInfoArtist = "";

					trackInfoAlbum = "";

					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// Logged after the fetch outcome, so a URL just marked by onError logs as
					// invalid.
					Analytics.logEvent(
						"Audio",
						"Show Track Info",
						(isNewBadHtml(item.uri)) ? "Valid 7.html"
							: "Invalid 7.html");
				}

			});
		}
	}

	private static boolean isExternalStorageMounted()
	{
		// Only a fully mounted state counts; read-only or any other state fails.
		return "mounted".equals(Environment.getExternalStorageState());
	}
}
