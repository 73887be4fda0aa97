/*
 * Runs an Android service that owns the current AudioCacheMap, a map of audio items keyed by URI
 * and tied to a cache filename, and hands the slow work to other services: AudioCacheLoader reads
 * a file, AudioCacheSaver writes one, FileDownloader fetches audio and AudioCacheUpdater records
 * downloads into a file that is not current. Four inner receivers, registered on the local
 * broadcast manager in onCreate, take those services' results, update the current map and the
 * shared state, and re-send them as AudioCache broadcasts. A static registry of maps by filename
 * is how loaded, saved and merged maps are found again by name. Unsaved changes are found by
 * comparing lastChangeTime with lastSaveTime, and the same file is not requested twice while its
 * save or load is pending. A counter of foreground holds keeps one download notification up while
 * tracked downloads run, and a save is triggered when the last one ends.
 */
package com.dradatec.karamna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Built once by getNotificationBuilder and reused, so progress updates change the same
	 * notification instead of building a new one each time.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of outstanding foreground holds; it never goes below zero because every decrement
	 * clamps it back to zero.
	 */
	private int foregroundCount;
	/**
	 * URIs whose downloads this service is tracking; set to null rather than left empty when none
	 * remain, so isDownloading checks for null first.
	 */
	private Set<String> downloadingUris;
	/**
	 * Initial capacity for each AudioCacheMap this service creates, exposed to the package through
	 * getDefaultCapacity.
	 */
	private static final int default_capacity = 1024;
	static int getDefaultCapacity() {
		return default_capacity;
	}

	/**
	 * Wall-clock milliseconds of the last map change (set by statusListener and after loads) and
	 * of the last confirmed save; a save is due only while the change time is later.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the file a load was last requested for; startLoading skips a second request for it
	 * until a loader result clears it to empty.
	 */
	private String loadingFilename;
	private CacheStatusListener externalListener;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the file being saved; startSaving refuses a second save of the same name, and the
	 * saver receiver ignores results for any other name.
	 */
	private String savingFilename;
	/**
	 * Static, so it outlives a single service instance and is shared by all code in the process;
	 * created lazily by registerCache, so findCache has to allow for null.
	 */
	private static Map<String, AudioCacheMap> cachesByName;
	/**
	 * Name the current map belongs to; empty until setCurrentFile picks one, and plain LOADED
	 * results are applied only when they match it.
	 */
	private String currentFilename = "";
	/**
	 * Name of a load to start after the running save settles; the saver receiver starts it and
	 * startLoading clears it.
	 */
	private String pendingFilename = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private void showForegroundNotification(Notification notification) {
		// Every call raises the count by one. Each DOWNLOADED, CANCELLED or ERROR event for a
		// tracked download lowers it, as does a request that starts no download, and the
		// notification is removed only when the count reaches zero. Overlapping downloads
		// therefore share one foreground notification.
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Gives back one hold taken by showForegroundNotification; when none remain it saves pending
	 * changes and removes the notification, since true asks stopForeground to remove it.
	 */
	private void releaseForeground() {
		--foregroundCount;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Saves through a live instance when one is given; otherwise starts the service with
	 * SAVE_CACHE and ONLY_IF_CHANGED, and because no FILENAME extra is sent, onStartCommand saves
	 * under currentFilename and skips the save when nothing changed.
	 */
	static void requestSaveCache(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent saveIntent = new Intent("com.dradatec.karamna.AudioCache.action.SAVE_CACHE", null,
					context.getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.dradatec.karamna.extra.ONLY_IF_CHANGED", true);
			context.startService(saveIntent);
		}
	}

	/**
	 * Ignores empty names, a null map and a second save of a name already in progress. The map is
	 * registered under the name before the saver starts, because the saver is given only the
	 * filename and the registry is where a map is found by name; savingFilename stays set until
	 * the saver receiver sees SAVED, CANCELLED or ERROR for it.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if ((filename != null) && (filename.length() > 0) &&
				(cache != null) && !filename.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, cache);
			saverIntent.putExtra("com.dradatec.karamna.extra.FILENAME", filename);
			savingFilename = filename;
			// ContextCompat uses startForegroundService on Android O and later and plain
			// startService before that.
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * Passing a null map removes the name, which keeps nulls out of the ConcurrentHashMap, since
	 * it accepts neither null keys nor null values; null or empty names are ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if ((filename != null) && (filename.length() > 0)) {
			if (cachesByName == null) {
				cachesByName = new ConcurrentHashMap<>();
			}
			if (cachesByName != null) {
				if (cache != null) {
					cachesByName.put(filename, cache);
				} else {
					cachesByName.remove(filename);
				}
			}
		}
	}

	/**
	 * Makes the map for filename current. If the registry has none, a fresh empty map becomes
	 * current, optionally seeded with the old entries, is registered, and a load from storage
	 * starts; the LOADED result later calls back here with replaceMap true. If a map is
	 * registered, this service's listeners are attached and, with replaceMap, the replaced map's
	 * entries are merged in first, so items gathered before the switch are kept.
	 */
	private void selectCacheFile(String filename, boolean replaceMap) {
		AudioCacheMap newCache = findCache(filename);
		if (newCache == null) {
			// Kept so its entries can be merged into the new map when replaceMap is set.
			AudioCacheMap oldCache = currentCache;
			currentCache = new AudioCacheMap(default_capacity, deleteListener);
			if (replaceMap && (oldCache != null)) {
				currentCache.mergeFrom(oldCache);
			}
			currentCache.statusListener = statusListener;
			registerCache(filename, currentCache);
			// not in memory yet: read it from storage
			startLoading(filename);
		} else {
			// Reattached on each selection so status and delete events from this map reach this
			// service's broadcasts.
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if (replaceMap) {
				// A map is never merged into itself; that is the case when the registered map
				// already is the current one.
				if ((currentCache != null) && (newCache != currentCache)) {
					newCache.mergeFrom(currentCache);
				}
			}
			currentCache = newCache;
		}
		currentFilename = filename;
	}

	/**
	 * Reads the flag markNotFound left in the private AudioCacheService preferences under
	 * notfound_ plus the filename; null or empty names count as not marked.
	 */
	private static boolean isMarkedNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				return settings.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	/**
	 * Records a file as not to be merged again; apply writes to disk in the background, while the
	 * in-memory value is visible to isMarkedNotFound at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the registry exists, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap findCache(String filename) {
		AudioCacheMap cache = null;
		if ((filename != null) && (filename.length() > 0) && (cachesByName != null)) {
			cache = cachesByName.get(filename);
		}
		return cache;
	}

	/**
	 * Saves the current map under the current name; setCurrentFile calls this before switching so
	 * the old file keeps its changes.
	 */
	private void saveCurrentCache() {
		registerCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Starts a save only when a change came after the last confirmed save; lastSaveTime moves only
	 * when the saver reports SAVED, so a save that fails or is cancelled leaves the change pending
	 * for the next call.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long time = System.currentTimeMillis();
			startSaving(currentFilename, currentCache);
		}
	}

	/**
	 * Creates the set on first use; adding a URI already present leaves the set unchanged, so the
	 * repeat call from the DOWNLOADING broadcast after startDownload has no further effect.
	 */
	private void addDownloading(String uri) {
		if (downloadingUris == null) {
			downloadingUris = new ArraySet<>();
		}
		downloadingUris.add(uri);
	}

	/**
	 * The channel ID must match the channel created in onCreate, because on Android O and later a
	 * notification posted to an unknown channel is not shown. Content text and progress are set
	 * per use on this shared builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Handles FileDownloader events. An event counts as local when its AUDIO_CACHE_FILENAME is the
	 * current file or its URI is in the current map; only local events change item states, and a
	 * foreground hold is given back when the file is current or the URI is tracked in
	 * downloadingUris.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.dradatec.karamna.extra.AUDIO_CACHE_FILENAME");
			// True when the download was requested while this same cache file was current, since
			// startDownload stamps currentFilename into the request.
			boolean fileIsCurrent = ((cacheFilename != null) && cacheFilename.equals(currentFilename));
			if ("com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				// Events for URIs unknown to the current map and stamped with another file are
				// ignored here, so a file switch does not mark items in the wrong map.
				if ((uri != null) && (uri.length() > 0) && (fileIsCurrent || currentCache.containsKey(uri))) {
					String path = intent.getStringExtra("com.dradatec.karamna.extra.TO_PATH");
					currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);
					addDownloading(uri);
					// Relays the event with source URI and target path to app listeners.
					broadcastManager.sendBroadcast(new Intent("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADING")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.dradatec.karamna.extra.FROM_URI", uri)
							.putExtra("com.dradatec.karamna.extra.TO_PATH", path));
				}
			}
			if ("com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					boolean inCurrentMap = fileIsCurrent || currentCache.containsKey(uri);
					// A tracked URI is handled even after the user switched files, so its
					// foreground hold is still given back.
					if (inCurrentMap || isDownloading(uri)) {
						String path = intent.getStringExtra("com.dradatec.karamna.extra.TO_PATH");
						if (inCurrentMap) {
							currentCache.setDownloaded(uri, true);
							currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);
						}
						// Autoplay runs only for items of the current map; a cancelled
						// PendingIntent throws CanceledException, which is ignored so the rest of
						// the completion still runs.
						if (inCurrentMap && intent.getBooleanExtra("com.dradatec.karamna.extra.AUTOPLAY", false)) {
							PendingIntent pending = intent.getParcelableExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT");
							if (pending != null) {
								try {
									pending.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Decided before the URI is removed from downloadingUris, because
						// isDownloading would return false afterwards and the hold would never be
						// given back.
						boolean wasShowing = false;
						if (fileIsCurrent || isDownloading(uri)) {
							wasShowing = true;
						}
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						if (inCurrentMap) {
							broadcastDownloaded(uri, path);
						}
						// Same release as releaseForeground: the last finishing download saves
						// pending changes and removes the notification.
						if (wasShowing) {
							--foregroundCount;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// the download belongs to another cache file: let the updater record it there
					if (!fileIsCurrent) {
						String path = intent.getStringExtra("com.dradatec.karamna.extra.TO_PATH");
						if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (uri != null) &&
								(!uri.isEmpty()) && (path != null) && (!path.isEmpty())) {
							// Forwards every extra of the original event, including AUTOPLAY and
							// the autoplay PendingIntent, and adds file, key and path; the
							// updater's SAVED result comes back through AudioCacheUpdaterReceiver,
							// which fires autoplay and broadcasts DOWNLOADED.
							Intent updaterIntent = new Intent("com.dradatec.karamna.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.dradatec.karamna.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							updaterIntent.putExtra("com.dradatec.karamna.extra.KEY", uri);
							updaterIntent.putExtra("com.dradatec.karamna.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.dradatec.karamna.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (fileIsCurrent || currentCache.containsKey(uri))) {
					long progressBytes = intent.getLongExtra("com.dradatec.karamna.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.dradatec.karamna.extra.TOTAL_BYTES", 0);
					String file = intent.getStringExtra("com.dradatec.karamna.extra.TO_PATH");
					// Only the file name is shown: for /music/cache/song.mp3 the last '/' sits
					// before song.mp3, so the text becomes song.mp3; a backslash is tried when
					// there is no forward slash, and a path with neither is shown whole.
					if (file != null) {
						int index = file.lastIndexOf('/');
						if (index < 0) {
							index = file.lastIndexOf('\\');
						}
						if (index >= 0) {
							file = file.substring(index + 1);
						}
					} else {
						file = "";
					}
					// Byte counts are narrowed to int for setProgress and default to 0 when
					// missing; the builder is shared, so this text and progress stay until the
					// next update.
					Notification notification = getNotificationBuilder()
							.setContentText(file)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Posted under the same ID as startForeground, so it updates the foreground
					// notification in place instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.dradatec.karamna.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				// Accepted when the item is local or the URI is still tracked, so the hold of a
				// download requested for a file that is no longer current is still given back.
				if ((uri != null) && (uri.length() > 0) && (fileIsCurrent || currentCache.containsKey(uri) || isDownloading(uri))) {
					if (fileIsCurrent || currentCache.containsKey(uri)) {
						// State is written into the current map only when the item belongs to it.
						currentCache.setState(uri, CacheItem.CacheState.CANCELLED);
					}
					if (fileIsCurrent || isDownloading(uri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.dradatec.karamna.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0) && (fileIsCurrent || currentCache.containsKey(uri) || isDownloading(uri))) {
					if (fileIsCurrent || currentCache.containsKey(uri)) {
						currentCache.setState(uri, CacheItem.CacheState.ERROR);
					}
					// A message from the downloader is relayed in the FILE extra; without one,
					// broadcastError sends the generic error.
					String errorMessage = intent.getStringExtra("com.dradatec.karamna.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						broadcastManager.sendBroadcast(new Intent("com.dradatec.karamna.AudioCache.broadcast.ERROR")
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra("com.dradatec.karamna.extra.FILE", errorMessage));
					} else {
						broadcastError();
					}
					if (fileIsCurrent || isDownloading(uri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(uri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Completes the save started by startSaving. Results are matched against savingFilename so a
	 * late result for another name cannot end the current save; on each outcome the name is
	 * cleared so the same file can be saved again, and a load waiting in pendingFilename is then
	 * started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradatec.karamna.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					// Only a confirmed save moves lastSaveTime, which makes hasUnsavedChanges
					// false until the next change.
					lastSaveTime = System.currentTimeMillis();
					broadcastManager.sendBroadcast(new Intent("com.dradatec.karamna.AudioCache.broadcast.SAVED")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.dradatec.karamna.extra.FILENAME", filename));
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.dradatec.karamna.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.dradatec.karamna.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Asks AudioCacheLoader to read filename unless that name is already loading; null or empty
	 * names are ignored. The result arrives as a broadcast to AudioCacheLoaderReceiver, which
	 * clears loadingFilename, and a wait for this name in pendingFilename is dropped because the
	 * load has now started.
	 */
	void startLoading(String filename) {
		if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.dradatec.karamna.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loaderIntent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE, as sent by
	 * mergeAndDeleteFile, the loaded file is folded into the current map and then removed from
	 * disk and registry; without it, a LOADED result applies only to the current file and makes
	 * its registered map current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradatec.karamna.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					if (intent.getBooleanExtra("com.dradatec.karamna.extra.MERGE_AND_DELETE", false)) {
						boolean loaded = false;
						// A file is never merged into itself.
						if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename))) {
							AudioCacheMap cache = findCache(filename);
							// The merge needs a map registered under this name; without one
							// nothing is merged and no LOADED is sent.
							if (cache != null) {
								if (cache != null) {
									cache.deleteListener = deleteListener;
									cache.statusListener = statusListener;
									// The loaded map absorbs the current map's entries, replaces
									// it, and is registered under the current name rather than its
									// own, so later saves write it to the current file.
									if ((cache != currentCache) && (currentCache != null)) {
										cache.mergeFrom(currentCache);
									}
									currentCache = cache;
									registerCache(currentFilename, currentCache);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the file is deleted through FileDeleteTask with
								// a callback that ignores the result.
								File cacheFile = getFileStreamPath(filename);
								String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public void onDeleted(boolean deleted) {
										}
									}).execute(cacheFilePath);
								}
								// Marked and dropped from the registry so mergeAndDeleteFile will
								// not ask for this file again.
								markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0) && (cachesByName != null)) {
									cachesByName.remove(filename);
								}
								loaded = true;
							}
						}
						if (loaded) {
							// A merge counts as a change, so the merged map is written at the next
							// saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						// With replaceMap true, entries added to the current map while the load
						// ran are merged into the registered map.
						selectCacheFile(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.dradatec.karamna.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.dradatec.karamna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				// In merge mode a missing file is only marked, so it is not requested for merging
				// again; no error is broadcast.
				if (intent.getBooleanExtra("com.dradatec.karamna.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.dradatec.karamna.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
				// Errors in merge mode are ignored; the file stays unmarked, so a later
				// mergeAndDeleteFile may try it again.
				if (!intent.getBooleanExtra("com.dradatec.karamna.extra.MERGE_AND_DELETE", false)) {
					if ((filename != null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Finishes downloads that AudioCacheUpdater recorded into a non-current file. SAVED fires
	 * autoplay and broadcasts DOWNLOADED in each case, but only a tracked key gives back its
	 * foreground hold; CANCELLED and ERROR only release tracked keys and send no broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dradatec.karamna.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.dradatec.karamna.extra.KEY");
				if ((key != null) && key.length() > 0) {
					String path = intent.getStringExtra("com.dradatec.karamna.extra.PATH");
					if (intent.getBooleanExtra("com.dradatec.karamna.extra.AUTOPLAY", false)) {
						PendingIntent pending = intent.getParcelableExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT");
						if (pending != null) {
							try {
								pending.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isDownloading(key)) {
						if (downloadingUris != null) {
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(key, path);
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.dradatec.karamna.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.dradatec.karamna.extra.KEY");
				if ((key != null) && (key.length() > 0) && isDownloading(key)) {
					if (downloadingUris != null) {
						downloadingUris.remove(key);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.dradatec.karamna.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.dradatec.karamna.extra.KEY");
				if ((key != null) && (key.length() > 0) && isDownloading(key)) {
					if (downloadingUris != null) {
						downloadingUris.remove(key);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	public AudioCacheService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new ServiceBinder around this instance on each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// On Android O and later notifications need a channel; this one is low importance, hidden
		// on the lock screen, with no badge, lights or vibration.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			NotificationChannel channel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer already built a map, so this only replaces a null map or the
		// shared EMPTY map.
		if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
			currentCache = new AudioCacheMap(default_capacity, deleteListener);
		}
		currentCache.statusListener = statusListener;

		// Each receiver is created only when missing and is unregistered and set back to null in
		// onDestroy.
		if (downloaderReceiver == null) {
			IntentFilter filters = new IntentFilter("com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADED");
			filters.addAction("com.dradatec.karamna.FileDownloader.broadcast.DOWNLOADING");
			filters.addAction("com.dradatec.karamna.FileDownloader.broadcast.PROGRESS");
			filters.addAction("com.dradatec.karamna.FileDownloader.broadcast.CANCELLED");
			filters.addAction("com.dradatec.karamna.FileDownloader.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filters);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filters = new IntentFilter("com.dradatec.karamna.AudioCacheSaver.broadcast.SAVED");
			filters.addAction("com.dradatec.karamna.AudioCacheSaver.broadcast.CANCELLED");
			filters.addAction("com.dradatec.karamna.AudioCacheSaver.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filters);
				// Starting with an empty in-progress name lets the first save of any file go
				// ahead.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filters = new IntentFilter("com.dradatec.karamna.AudioCacheLoader.broadcast.LOADED");
			filters.addAction("com.dradatec.karamna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filters.addAction("com.dradatec.karamna.AudioCacheLoader.broadcast.CANCELLED");
			filters.addAction("com.dradatec.karamna.AudioCacheLoader.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filters);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filters = new IntentFilter("com.dradatec.karamna.AudioCacheUpdater.broadcast.SAVED");
			filters.addAction("com.dradatec.karamna.AudioCacheUpdater.broadcast.CANCELLED");
			filters.addAction("com.dradatec.karamna.AudioCacheUpdater.broadcast.ERROR");
			filters.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filters);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action is read without a null check; START_NOT_STICKY below means the system does
		// not restart the service with a null intent after killing it.
		String action = intent.getAction();
		if (action.equals("com.dradatec.karamna.AudioCache.action.START")) {
			// starting the service is all that is needed
		} else if (action.equals("com.dradatec.karamna.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
			// A missing FILENAME falls back to the current file; if there is none, filename stays
			// null or empty and startSaving ignores it.
			if ((filename == null) || (filename.length() <= 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					filename = currentFilename;
				}
			}
			// Without ONLY_IF_CHANGED the save runs unconditionally; the written map is always the
			// current map, registered under the chosen name.
			if (!intent.getBooleanExtra("com.dradatec.karamna.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.dradatec.karamna.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.dradatec.karamna.extra.FILENAME");
			if ((filename == null) || (filename.length() <= 0)) {
				if ((currentFilename != null) && (currentFilename.length() > 0)) {
					filename = currentFilename;
				}
			}
			startLoading(filename);
		} else if (action.equals("com.dradatec.karamna.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.dradatec.karamna.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
			// The PendingIntent, if any, is fired when the download completes with autoplay set.
			startDownload(uri, intent.getBooleanExtra("com.dradatec.karamna.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.dradatec.karamna.extra.AUTOPLAY", false),
					(PendingIntent)intent.getParcelableExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.dradatec.karamna.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.dradatec.karamna.extra.FROM_URI");
			deleteCachedFile(uri);
		}
		return START_NOT_STICKY;
	}

	public boolean downloadFile(String uri, boolean autoplay) {
		// With no PendingIntent, the AUTOPLAY flag reaches the downloader but the receivers here
		// have nothing to fire.
		return startDownload(uri, false, autoplay, null);
	}

	/**
	 * Returns true when the URI is already downloading, already stored, or handed to
	 * FileDownloader; false for a null map, an empty URI or no external storage. A foreground hold
	 * is taken before the checks; each early exit gives it back, and a started download keeps it
	 * until a DOWNLOADED, CANCELLED or ERROR event releases it.
	 */
	public boolean startDownload(final String uri, final boolean overwrite, final boolean autoplay,
			PendingIntent pendingIntent) {
		// No second hold is taken for a URI already tracked, so one download never counts twice.
		if (isDownloading(uri)) {
			return true;
		}
		showForegroundNotification(getNotificationBuilder().setContentText("").build());
		if ((currentCache != null) && (uri != null) && (uri.length() > 0)) {
			// A downloaded flag ends the request only when the file still exists; if the file is
			// gone, the item is fetched again.
			if (!overwrite && currentCache.isDownloaded(uri)) {
				String path = currentCache.getFilePath(uri);
				File file = new File(path);
				if (file.exists()) {
					currentCache.setState(uri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(uri, path);
					releaseForeground();
					return true;
				}
			}
			// Each step relies on the one before: state QUEUED first, then the directory is
			// created, then the path is built and stored, so getFilePath in the intent returns the
			// new path.
			if (StorageUtils.isExternalStorageAvailable()) {
				currentCache.setState(uri, CacheItem.CacheState.QUEUED);
				File cacheDirectory = new File(currentCache.getDirectory());
				cacheDirectory.mkdirs();
				String path = currentCache.createFilePath(uri);
				currentCache.setPath(uri, path);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.dradatec.karamna.extra.FROM_URI", uri);
				downloaderIntent.putExtra("com.dradatec.karamna.extra.TO_PATH", currentCache.getFilePath(uri));
				// The downloader is asked for audio and given text/html as an unacceptable type
				// below.
				downloaderIntent.putExtra("com.dradatec.karamna.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY", autoplay);
				// Stamped with the current file so the receivers can tell whether events belong to
				// the current map.
				downloaderIntent.putExtra("com.dradatec.karamna.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloaderIntent.putExtra("com.dradatec.karamna.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					downloaderIntent.putExtra("com.dradatec.karamna.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// Sent as false in every case; the overwrite argument only decides whether an
				// existing downloaded file ends the request above.
				downloaderIntent.putExtra("com.dradatec.karamna.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.dradatec.karamna.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				startService(downloaderIntent);
				addDownloading(uri);
				return true;
			}
		}
		releaseForeground();
		return false;
	}

	/**
	 * Returns true whenever storage is available and the item is marked downloaded, before any
	 * deletion has run; the outcome arrives later as DELETED, or as ERROR with a message. A null
	 * or empty path leaves the item unchanged, and a file already gone just has its flags reset to
	 * not downloaded and READY without a broadcast.
	 */
	public boolean deleteCachedFile(final String uri) {
		if ((currentCache != null) && (uri != null) && (uri.length() > 0)) {
			if (StorageUtils.isExternalStorageAvailable()) {
				if (currentCache.isDownloaded(uri)) {
					final String path = currentCache.getFilePath(uri);
					if ((path != null) && (path.length() > 0)) {
						File file = new File(path);
						if (file.exists()) {
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onDeleted(boolean deleted) {
									if (deleted) {
										currentCache.setDownloaded(uri, false);
										currentCache.setState(uri, CacheItem.CacheState.READY);
										broadcastDeleted(uri, path);
									} else {
										broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						} else {
							currentCache.setDownloaded(uri, false);
							currentCache.setState(uri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first so no result is handled during teardown; a last save of
		// pending changes is then requested.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay in the static registry after this instance is gone, so its listeners
		// are detached to stop it calling into this service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Saves the current map under filename, which may differ from currentFilename when SAVE_CACHE
	 * names another file.
	 */
	private void saveCache(String filename) {
		startSaving(filename, currentCache);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Each item state change marks the map as changed for saveIfChanged, broadcasts STATUS_CHANGE
	 * with the enum name and the item key in FILE, and is then passed to externalListener if one
	 * is set.
	 */
	private CacheStatusListener statusListener = new CacheStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.dradatec.karamna.AudioCache.broadcast.STATUS_CHANGE");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.dradatec.karamna.extra.STATUS", state.name()); // use enum type name here
			broadcastIntent.putExtra("com.dradatec.karamna.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcastIntent);

			if (externalListener != null) {
				externalListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Returns the state of an item, or NONE when no cache is loaded.
	 *
	 * @param key - ID of an item
	 * @return - State of an item
	 */
	@Override
	public CacheItem.CacheState getState(String key) {
		CacheItem.CacheState result = CacheItem.CacheState.NONE;
		if (currentCache != null) {
			result = currentCache.getState(key);
		}
		return result;
	}

	public String getFileName(String key) {
		// Empty string when no map is current; getCacheDirectory and getFilePath fall back the
		// same way.
		String result = "";
		if (currentCache != null) {
			result = currentCache.getFileName(key);
		}
		return result;
	}

	/**
	 * True only for URIs added by startDownload or a DOWNLOADING event and not yet finished; null
	 * URIs are never tracked.
	 */
	boolean isDownloading(String uri) {
		return ((downloadingUris != null) && (uri != null) && downloadingUris.contains(uri));
	}

	/**
	 * Returns the download progress of an item, or -1 when no cache is loaded.
	 *
	 * @param key - ID of an item
	 * @return - Download progress of this item
	 */
	@Override
	public int getProgress(String key) {
		int result = -1;
		if (currentCache != null) {
			result = currentCache.getProgress(key);
		}
		return result;
	}

	public String getCacheDirectory() {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getDirectory();
		}
		return result;
	}

	/**
	 * Precondition: filename is non-null. With a current map, the same name does nothing; the
	 * first name picked, while currentFilename is empty, adopts the entries gathered so far by
	 * merging them in; otherwise the old map is saved under its old name and the new file is
	 * selected without merging. Without a current map the file is simply selected.
	 */
	public void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if ((currentFilename == null) || (currentFilename.length() <= 0)) {
					selectCacheFile(filename, true);
					return;
				}
				saveCurrentCache();
			}
			selectCacheFile(filename, false);
		}
	}

	public boolean isDownloaded(String key) {
		boolean result = false;
		if (currentCache != null) {
			result = currentCache.isDownloaded(key);
		}
		return result;
	}

	public CacheItem getCacheItem(String key) {
		CacheItem result;
		if (currentCache != null) {
			result = currentCache.getItem(key);
		} else {
			// CacheItem.empty() rather than null when no map is current, so callers need no null
			// check.
			result = CacheItem.empty();
		}
		return result;
	}

	public boolean isInCache(String key) {
		boolean result = false;
		if (currentCache != null) {
			result = currentCache.containsKey(key);
		}
		return result;
	}

	public String getFilePath(String key) {
		String result = "";
		if (currentCache != null) {
			result = currentCache.getFilePath(key);
		}
		return result;
	}

	public void setProgress(String key, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(key, progress);
		}
	}

	public void setDownloaded(String key, boolean downloaded) {
		if (currentCache != null) {
			currentCache.setDownloaded(key, downloaded);
		}
	}

	public void setState(String key, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setState(key, state);
		}
	}

	public void setProgressWithState(String key, int progress, CacheItem.CacheState state) {
		if (currentCache != null) {
			currentCache.setProgressAndState(key, progress, state);
		}
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled, and only by asking FileDownloader; the state
	 * is not changed here but by FileDownloaderReceiver when a CANCELLED broadcast arrives.
	 */
	public void cancelDownload(String key) {
		if (currentCache != null) {
			if ((key != null) && (key.length() > 0)) {
				CacheItem.CacheState state = currentCache.getState(key);
				if ((state == CacheItem.CacheState.QUEUED) ||
						(state == CacheItem.CacheState.DOWNLOADING)) {
					Intent intent = new Intent("com.dradatec.karamna.FileDownloader.action.CANCEL", null,
							getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.dradatec.karamna.extra.FROM_URI", key);
					intent.putExtra("com.dradatec.karamna.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.dradatec.karamna.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Precondition: filename is non-null. Skips empty names, files already marked, and the current
	 * file. Unlike startLoading it does not set loadingFilename, so several merges may be
	 * requested at once, and AudioCacheLoaderReceiver handles each result by its own filename.
	 */
	public void mergeAndDeleteFile(String filename) {
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.dradatec.karamna.extra.FILENAME", filename);
			loaderIntent.putExtra("com.dradatec.karamna.extra.MERGE_AND_DELETE", true);
			startService(loaderIntent);
		}
	}

	/**
	 * Must match the channel created in onCreate.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Relays file deletions done by an AudioCacheMap: success as DELETED with key and path,
	 * failure as ERROR carrying a readable message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String cacheKey, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(cacheKey, path);
			} else {
				broadcastErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Declared after statusListener and deleteListener because field initializers run in textual
	 * order; placed earlier, it would receive a null delete listener.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(default_capacity, deleteListener);

	/**
	 * Set in onCreate; each broadcast helper below needs onCreate to have run first.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Uses the same FROM_URI and TO_PATH extras as the downloader's events, so listeners read both
	 * the same way.
	 */
	void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.dradatec.karamna.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dradatec.karamna.extra.FROM_URI", uri);
		intent.putExtra("com.dradatec.karamna.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.dradatec.karamna.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dradatec.karamna.extra.FROM_URI", uri);
		intent.putExtra("com.dradatec.karamna.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra, shared by load, save and download failures that
	 * carry no message.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.dradatec.karamna.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dradatec.karamna.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dradatec.karamna.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dradatec.karamna.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for both cancelled loads and cancelled saves; only the filename tells them apart.
	 */
	void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.dradatec.karamna.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dradatec.karamna.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of DOWNLOADED when startDownload finds the file already stored.
	 */
	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.dradatec.karamna.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dradatec.karamna.extra.FROM_URI", uri);
		intent.putExtra("com.dradatec.karamna.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastError but adds ERROR_MESSAGE, so listeners can
	 * recognise a message-bearing error by that extra.
	 */
	void broadcastErrorMessage(String cacheKey, String message) {
		Intent intent = new Intent();
		intent.setAction("com.dradatec.karamna.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dradatec.karamna.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.dradatec.karamna.extra.FILE", cacheKey);
		broadcastManager.sendBroadcast(intent);
	}
}
