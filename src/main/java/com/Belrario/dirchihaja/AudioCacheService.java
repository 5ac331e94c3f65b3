/*
 * Runs an Android service that keeps a map of cached audio entries for the current cache file
 * name, starts downloads, saves and loads of that map through separate services, and reports
 * changes as local broadcasts. Requests arrive as start-command actions or as direct calls on the
 * bound service. Work goes out as intents to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, and their replies come back through four receivers registered in onCreate and
 * removed in onDestroy. A static registry maps cache file names to maps, so a map can be found by
 * name while it is saved, merged or switched back to. A counter of active downloads keeps the
 * service in the foreground with one progress notification; when it reaches zero the map is saved
 * if changed and the foreground ends.
 */
package com.Belrario.dirchihaja;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class AudioCacheService extends Service
	implements AudioCacheListener {
	/**
	 * Wall-clock times in milliseconds that needsSave compares. Example: an update at 5000 and a
	 * save at 4000 mean a save is due; a SAVED reply at 6000 clears it.
	 */
	private long lastSaveTime;
	private long lastUpdateTime;
	/**
	 * Name of the cache file the live map belongs to. It is empty until the first switch, and it
	 * is stamped on download and cancel requests so replies can be matched against it.
	 */
	private String currentFileName = "";
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Counts downloads begun with startForegroundNotification. It is decremented by finished,
	 * cancelled or failed replies for the current file or a pending key, and clamped at zero; the
	 * foreground ends only when it reaches zero.
	 */
	private int foregroundCount;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Keys of downloads in flight. The set is created on first add and set back to null when its
	 * last key is removed, so isPending treats null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name to load once the outstanding save reports back; loadFile clears it when it starts that
	 * name.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the save in flight, or empty. startSaving refuses a second save of the same name,
	 * and the saver receiver acts only on replies for this name.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight, or empty. loadFile refuses to start the same name twice, and the
	 * loader receiver's cancel and error branches act only on this name.
	 */
	private String loadingFileName;
	private AudioCacheListener.ItemListener listener;
	/**
	 * Turns file deletions reported by a map into DELETED or ERROR broadcasts. It is attached to
	 * every map this service adopts.
	 */
	private AudioCacheMap.MapListener
		mapListener = new AudioCacheMap.MapListener() {
		@Override
		public final void onFileDeleted(String fileKey, String path, boolean success) {
			if (success) {
				broadcastDeleted(fileKey, path);
			} else {
				broadcastErrorMessage(fileKey,
									  getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	private AudioCacheListener.ItemListener
		itemListener = new AudioCacheListener.ItemListener() {
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
			// Stamping lastUpdateTime here is what marks the map dirty: every status change makes
			// needsSave true until the next SAVED reply.
			AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();

			// Broadcast so users of the service can listen for changes.
			Intent statusChangeIntent = new Intent();

			// The status travels as its enum constant name, so a receiver can rebuild it with
			// CacheItem.CacheStatus.valueOf.
			statusChangeIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.STATUS_CHANGE");
			statusChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusChangeIntent.putExtra("com.Belrario.dirchihaja.extra.STATUS", status.name());
			statusChangeIntent.putExtra("com.Belrario.dirchihaja.extra.FILE", fileName);
			AudioCacheService.this.broadcastManager.sendBroadcast(statusChangeIntent);

			// Allow users of the service to respond.
			if (AudioCacheService.this.listener != null) {
				AudioCacheService.this.listener.onStatusChanged(fileName, status);
			}
		}
	};
	/**
	 * Built at construction with only the deletion listener. onCreate replaces it if it is null or
	 * the shared emptyCache, then attaches itemListener.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);

	/**
	 * Static, so maps stay reachable by cache file name across service instances. It is created
	 * lazily as a ConcurrentHashMap, which rejects null keys and values; this is why registerCache
	 * guards both.
	 */
	static private Map<String, AudioCacheMap> cachesByName;
	static int getDefaultCacheSize() {
		return 1024;
	}
	/**
	 * Each call counts one more active download. It reuses the notification id that PROGRESS
	 * updates post to, so progress replaces this notification rather than adding another.
	 */
	private void startForegroundNotification(Notification notification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Stores theCache under fileName, or removes the entry when theCache is null; a null or empty
	 * name is ignored. A later call with the same name replaces the earlier map.
	 */
	public static void registerCache(String fileName, AudioCacheMap theCache) {
		if (fileName == null || fileName.length() <= 0) return;
		if (cachesByName == null) {
			cachesByName = new java.util.concurrent.ConcurrentHashMap<>();
		}
		if (cachesByName != null) {
			if (theCache != null) {
				cachesByName.put(fileName, theCache);
			} else {
				cachesByName.remove(fileName);
			}
		}
	}
	/**
	 * Returns null for a null or empty name, before anything has been registered, or when no map
	 * is stored under the name.
	 */
	static public AudioCacheMap getCache(String fileName) {
		return fileName != null && fileName.length() > 0
			&& cachesByName != null ? cachesByName.get(fileName) : null;
	}
	/**
	 * Records in private preferences that fileName has nothing left to merge, so mergeCache stops
	 * asking the loader for it. Example: name "a" sets key "notfound_a" to true, and apply writes
	 * it in the background.
	 */
	static private void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
																   Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind hands out a new LocalBinder around this instance.
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// ConnectivityUtils gets the application context before any download or delete asks
		// isConnected.
		ConnectivityUtils.setContext(getApplicationContext());

		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		this.notificationManager =
			(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android 8.0. The id "audio_cache" must match the
		// one passed to the builder in getNotificationBuilder.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// The user-visible name of the channel.
			String notificationChannelName =
				getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel =
				new NotificationChannel("audio_cache",
										notificationChannelName,
										NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		if (this.cache == null || this.cache == AudioCacheMap.emptyCache) {
			this.cache = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		// Status changes are broadcast through broadcastManager, which exists only from the start
		// of onCreate, so the listener is attached to the map only at this point.
		this.cache.itemListener = itemListener;

		// Each receiver is created and registered only while its field is null; onDestroy
		// unregisters it and nulls the field again.
		if (this.downloaderReceiver == null) {
			IntentFilter filterDownloads =
				new IntentFilter("com.Belrario.dirchihaja.FileDownloader.broadcast.DOWNLOADED");

			filterDownloads.addAction("com.Belrario.dirchihaja.FileDownloader.broadcast.DOWNLOADING");
			filterDownloads.addAction("com.Belrario.dirchihaja.FileDownloader.broadcast.PROGRESS");
			filterDownloads.addAction("com.Belrario.dirchihaja.FileDownloader.broadcast.CANCELLED");
			filterDownloads.addAction("com.Belrario.dirchihaja.FileDownloader.broadcast.ERROR");
			filterDownloads.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, filterDownloads);
			}
		}

		if (this.saverReceiver == null) {
			IntentFilter filterAudioCacheSaver =
				new IntentFilter("com.Belrario.dirchihaja.AudioCacheSaver.broadcast.SAVED");

			filterAudioCacheSaver.addAction("com.Belrario.dirchihaja.AudioCacheSaver.broadcast.CANCELLED");
			filterAudioCacheSaver.addAction("com.Belrario.dirchihaja.AudioCacheSaver.broadcast.ERROR");
			filterAudioCacheSaver.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, filterAudioCacheSaver);
				// Clearing the in-flight name lets the first save request pass startSaving's
				// duplicate check.
				this.savingFileName = "";
			}
		}

		if (this.loaderReceiver == null) {
			IntentFilter filterAudioCacheLoader =
				new IntentFilter("com.Belrario.dirchihaja.AudioCacheLoader.broadcast.LOADED");

			filterAudioCacheLoader.addAction("com.Belrario.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filterAudioCacheLoader.addAction("com.Belrario.dirchihaja.AudioCacheLoader.broadcast.CANCELLED");
			filterAudioCacheLoader.addAction("com.Belrario.dirchihaja.AudioCacheLoader.broadcast.ERROR");
			filterAudioCacheLoader.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, filterAudioCacheLoader);
				// Clearing the in-flight name lets the first load request pass loadFile's
				// duplicate check.
				this.loadingFileName = "";
			}
		}

		// Updater replies carry the key under KEY rather than FROM_URI; they confirm downloads
		// recorded for a cache file that was not current.
		if (this.updaterReceiver == null) {
			IntentFilter filterAudioCacheUpdater =
				new IntentFilter("com.Belrario.dirchihaja.AudioCacheUpdater.broadcast.SAVED");

			filterAudioCacheUpdater.addAction("com.Belrario.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED");
			filterAudioCacheUpdater.addAction("com.Belrario.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
			filterAudioCacheUpdater.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, filterAudioCacheUpdater);
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Runs after savingFileName has been reset, so the duplicate check cannot block this final
		// save. It must come before the map is cleared, because startSaving returns when the map
		// is null.
		saveIfNeeded();
		if (this.cache != null) {
			// The map may still sit in the static registry and outlive the service, so its
			// listeners are detached to stop it calling back into this instance.
			this.cache.itemListener = null;
			this.cache.mapListener = null;
		}
		this.cache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Expects an intent with an action; an action not listed below does nothing.
		String action = intent.getAction();
		if (action.equals("com.Belrario.dirchihaja.AudioCache.action.START")) {
			// The Service is already running.
		} else if (action.equals("com.Belrario.dirchihaja.AudioCache.action.SAVE_CACHE")) {
			// A missing or empty name falls back to currentFileName. If both are empty,
			// startSaving returns without saving.
			String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (this.currentFileName != null && this.currentFileName.length() > 0) {
					fileName = this.currentFileName;
				}
			}
			// With ONLY_IF_CHANGED the save runs only when a status change is newer than the last
			// confirmed save; without it, a save is requested regardless.
			boolean onlyIfChanged =
				intent.getBooleanExtra("com.Belrario.dirchihaja.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || needsSave()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.Belrario.dirchihaja.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				if (this.currentFileName != null && this.currentFileName.length() > 0) {
					fileName = this.currentFileName;
				}
			}
			// Same fallback as for saving; loadFile ignores an empty name and a name that is
			// already loading.
			loadFile(fileName);
		} else if (action.equals("com.Belrario.dirchihaja.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.Belrario.dirchihaja.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Belrario.dirchihaja.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Belrario.dirchihaja.extra.AUTOPLAY", false);
			// Passed on to FileDownloader. It is later sent from a DOWNLOADED or updater SAVED
			// reply that asks for autoplay.
			PendingIntent autoplayIntent =
				intent.getParcelableExtra("com.Belrario.dirchihaja.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.Belrario.dirchihaja.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");

			deleteItem(fromUri);
		}
		// START_NOT_STICKY: after the process is killed, the system does not restart the service
		// only to deliver a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * These setters forward to the live map and do nothing once onDestroy has cleared it.
	 */
	public final void setItemSize(String fileName, int sizeKB) {
		if (this.cache != null) {
			this.cache.setSize(fileName, sizeKB);
		}
	}

	public final void updateItem(String fileName, int sizeKB, CacheItem.CacheStatus status) {
		if (this.cache != null) {
			this.cache.updateItem(fileName, sizeKB, status);
		}
	}

	public final void setItemStatus(String fileName, CacheItem.CacheStatus status) {
		if (this.cache != null) {
			this.cache.setStatus(fileName, status);
		}
	}

	public final void setItemFlag(String fileName, boolean hasLocalAudio) {
		if (this.cache != null) {
			this.cache.setFlag(fileName, hasLocalAudio);
		}
	}

	public final boolean downloadItem(String fromUri) {
		// Plain download: no overwrite, no autoplay and no playback intent.
		return download(fromUri, false, false, null);
	}

	public final boolean deleteItem(final String fileName) {
		// Returns true when a connection is reported and the key is in the current map, even if
		// its path is empty and nothing is deleted; otherwise returns false.
		if (this.cache != null && fileName != null && fileName.length() > 0
			&& ConnectivityUtils.isConnected()) {
			if (this.cache.isInCache(fileName)) {
				final String path = this.cache.getFilePath(fileName);
				if (path != null && path.length() > 0) {
					File cachedFile = new File(path);
					if (cachedFile.exists()) {
						// An existing file is deleted by FileDeleteTask, and the outcome is
						// handled in the callback.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteResult(boolean success) {
								// On success the entry stays in the map but loses its local-audio
								// flag and returns to READY, then DELETED is broadcast with the
								// old path.
								if (success) {
									cache.setFlag(fileName, false);
									cache.setStatus(fileName, CacheItem.CacheStatus.READY);
									broadcastDeleted(fileName, path);
								} else {
									broadcastErrorMessage(fileName,
														  getString(R.string.unable_to_delete_file,
																	path));
								}
							}
						}).execute(path);
					} else {
						// With nothing on disk the entry is reset the same way, but no DELETED
						// broadcast is sent.
						this.cache.setFlag(fileName, false);
						this.cache.setStatus(fileName, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	public final void cancelDownload(String fromUri) {
		// Only a QUEUED or DOWNLOADING entry gets a cancel request. This method leaves the status
		// alone; it changes only when a CANCELLED reply reaches FileDownloaderReceiver.
		if (this.cache == null || fromUri == null || fromUri.length() <= 0) return;
		CacheItem.CacheStatus status = this.cache.getStatus(fromUri);
		if (status == CacheItem.CacheStatus.QUEUED
			|| status == CacheItem.CacheStatus.DOWNLOADING) {
			Intent cancelIntent =
				new Intent("com.Belrario.dirchihaja.FileDownloader.action.CANCEL", null,
						   getApplicationContext(), FileDownloader.class);

			cancelIntent.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
			cancelIntent.putExtra("com.Belrario.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
			// Stamps the current cache file name, so a reply carrying it back passes
			// isCurrentFile.
			cancelIntent.putExtra("com.Belrario.dirchihaja.extra.AUDIO_CACHE_FILENAME",
								  this.currentFileName);
			startService(cancelIntent);
		}
	}

	public final void setCurrentFile(String fileName) {
		// fileName must be non-null. An empty name, or the name that is already current, returns
		// without change. With no current name yet, entries gathered so far are merged into the
		// new file's map.
		if (fileName.length() <= 0) return;
		if (this.cache != null) {
			if (fileName.equals(this.currentFileName)) return;
			if (this.currentFileName == null || this.currentFileName.length() <= 0) {
				switchCache(fileName, true);
				return;
			}
			// Save the old cache
			registerCache(this.currentFileName, this.cache);
			// The old map stays registered under its name, so switching back later finds it in the
			// registry instead of loading from disk. Its changes are saved before the switch.
			saveCache(this.currentFileName);
		}
		// Also reached when the map is null; in that case switchCache starts fresh without
		// merging.
		switchCache(fileName, false);
	}

	public final CacheItem getItem(String fileName) {
		if (this.cache != null) {
			return this.cache.getItem(fileName);
		}
		// Without a map, an empty CacheItem is returned rather than null.
		return CacheItem.empty();
	}

	public final boolean isItemPresent(String fileName) {
		if (this.cache != null) {
			return this.cache.isItemPresent(fileName);
		}
		return false;
	}

	public final boolean isInCache(String fromUri) {
		if (this.cache != null) {
			return this.cache.isInCache(fromUri);
		}
		return false;
	}

	public final String getFilePath(String fromUri) {
		if (this.cache != null) {
			return this.cache.getFilePath(fromUri);
		}
		// Returns an empty string once the map has been cleared; the same holds for the path
		// getters below.
		return "";
	}

	public final String getPartialPath(String fromUri) {
		if (this.cache != null) {
			return this.cache.getPartialPath(fromUri);
		}
		return "";
	}

	public final String getCachePath() {
		if (this.cache != null) {
			return this.cache.getDirectory();
		}
		return "";
	}

	private void saveCache(String fileName) {
		// Saves the live map under the given name, which may differ from currentFileName when an
		// action supplies one.
		startSaving(fileName, this.cache);
	}

	public final void mergeCache(String fileName) {
		// fileName must be non-null. A name flagged by markNotFound, or equal to the current name,
		// is skipped. Otherwise the loader is asked to load the name with MERGE_AND_DELETE, and
		// the LOADED reply folds the current map into it.
		if (fileName.length() <= 0) return;
		boolean loadIt = true;
		if (loadIt && fileName.length() > 0) {
			SharedPreferences prefs =
				getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				// The default false means the name was never flagged, so the load goes ahead.
				loadIt = !prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		if (loadIt && !fileName.equals(currentFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);

			loadIntent.putExtra("com.Belrario.dirchihaja.extra.FILENAME", fileName);
			loadIntent.putExtra("com.Belrario.dirchihaja.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}

	final void broadcastLoaded(String fileName) {
		Intent loadedIntent = new Intent();

		loadedIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.Belrario.dirchihaja.extra.FILENAME", fileName);
		// Local broadcasts reach only receivers registered with LocalBroadcastManager in this
		// process.
		this.broadcastManager.sendBroadcast(loadedIntent);
	}
	/**
	 * Generic failure: FILE is empty and no message is attached, unlike broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();

		errorIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.Belrario.dirchihaja.extra.FILE", "");
		this.broadcastManager.sendBroadcast(errorIntent);
	}
	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent errorIntent = new Intent();

		errorIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.Belrario.dirchihaja.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.Belrario.dirchihaja.extra.FILE", fileName);
		this.broadcastManager.sendBroadcast(errorIntent);
	}
	final void broadcastCancelled(String fileName) {
		Intent cancelledIntent = new Intent();

		cancelledIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.Belrario.dirchihaja.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(cancelledIntent);
	}
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent downloadedIntent = new Intent();

		downloadedIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.Belrario.dirchihaja.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(downloadedIntent);
	}
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent deletedIntent = new Intent();

		deletedIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.Belrario.dirchihaja.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(deletedIntent);
	}
	/**
	 * Sent instead of starting a download when a cached file already exists and overwrite is off.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent inCacheIntent = new Intent();

		inCacheIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.ALREADY_IN_CACHE");
		inCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
		inCacheIntent.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
		inCacheIntent.putExtra("com.Belrario.dirchihaja.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(inCacheIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Acts on a reply only if it was requested for the current cache file or its key is in the
	 * live map. The key comes from FROM_URI, and an empty key ends the call.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String audioCacheFileName =
				intent.getStringExtra("com.Belrario.dirchihaja.extra.AUDIO_CACHE_FILENAME");
			// After setCurrentFile switches files, replies stamped with the old file's name fail
			// this test.
			final boolean isCurrentFile =
				audioCacheFileName != null
				&& audioCacheFileName.equals(AudioCacheService.this.currentFileName);

			if ("com.Belrario.dirchihaja.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (isCurrentFile || AudioCacheService.this.cache.isItemPresent(fromUri)) {
					String toPath = intent.getStringExtra("com.Belrario.dirchihaja.extra.TO_PATH");

					AudioCacheService.this.cache.setStatus(fromUri,
														   CacheItem.CacheStatus.DOWNLOADING);
					// Marks the key pending even when the download did not start through
					// download(); adding a key that is already in the set has no effect.
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.Belrario.dirchihaja.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;

				if (isCurrentFile || AudioCacheService.this.cache.isItemPresent(fromUri)) {
					String toPath = intent.getStringExtra("com.Belrario.dirchihaja.extra.TO_PATH");

					AudioCacheService.this.cache.setFlag(fromUri, true);
					AudioCacheService.this.cache.setStatus(fromUri,
														   CacheItem.CacheStatus.DOWNLOADED);

					boolean autoplay =
						intent.getBooleanExtra("com.Belrario.dirchihaja.extra.AUTOPLAY", false);

					// Playback starts only when the request asked for it and carried a pending
					// intent; a cancelled pending intent is ignored.
					if (autoplay) {
						PendingIntent playIntent =
							intent.getParcelableExtra(
								"com.Belrario.dirchihaja.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					// isPending must be read before removePending below, or a pending key would no
					// longer count toward leaving the foreground.
					boolean updateForeground = false;
					if (isCurrentFile || isPending(fromUri)) {
						updateForeground = true;
					}

					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);

					// Example: two downloads raise foregroundCount to 2. The first reply drops it
					// to 1 and the notification stays. The second drops it to 0, saves the map if
					// it changed, and removes the notification with stopForeground(true).
					if (updateForeground) {
						--AudioCacheService.this.foregroundCount;
						if (AudioCacheService.this.foregroundCount <= 0) {
							AudioCacheService.this.foregroundCount = 0;

							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
				// For a request from another cache file, AudioCacheUpdater is asked to record the
				// result in that file. This runs even when the key was also handled in the live
				// map above.
				if (!isCurrentFile) {
					String toPath = intent.getStringExtra("com.Belrario.dirchihaja.extra.TO_PATH");

					// The file name, key and path are all needed to address the entry, so if any
					// of them is missing, handling ends here.
					if (audioCacheFileName == null || audioCacheFileName.isEmpty()
						|| fromUri == null || fromUri.isEmpty()
						|| toPath == null || toPath.isEmpty()) {
						return;
					}
					// Update the proper file.
					Intent updateIntent = new Intent("com.Belrario.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED",
													 null, getApplicationContext(),
													 AudioCacheUpdater.class);

					if (intent != null) {
						// All original extras are copied, so the updater also receives AUTOPLAY
						// and AUTOPLAY_INTENT along with KEY and PATH.
						updateIntent.putExtras(intent.getExtras());
					}
					updateIntent.putExtra("com.Belrario.dirchihaja.extra.AUDIO_CACHE_FILENAME",
										  audioCacheFileName);
					updateIntent.putExtra("com.Belrario.dirchihaja.extra.KEY", fromUri);
					updateIntent.putExtra("com.Belrario.dirchihaja.extra.PATH", toPath);
					// ContextCompat uses startForegroundService from Android 8.0 and plain
					// startService before it.
					android.support.v4.content.ContextCompat.startForegroundService(
						AudioCacheService.this, updateIntent);
				}
			}
			if ("com.Belrario.dirchihaja.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (isCurrentFile || AudioCacheService.this.cache.isItemPresent(fromUri)) {
					long progressBytes =
						intent.getLongExtra("com.Belrario.dirchihaja.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.Belrario.dirchihaja.extra.TOTAL_BYTES", 0);
					String downloadPath =
						intent.getStringExtra("com.Belrario.dirchihaja.extra.TO_PATH");
					// Show only the last path segment in the notification.
					String fileName = "";
					if (downloadPath != null) {
						fileName = downloadPath;
						// Example: "/x/y/song.mp3" gives "song.mp3". A backslash is searched only
						// when there is no forward slash, and a name with neither is shown whole.
						int iSlash = fileName.lastIndexOf('/');
						if (iSlash < 0) {
							iSlash = fileName.lastIndexOf('\\');
						}
						if (iSlash >= 0) {
							fileName = fileName.substring(iSlash + 1);
						}
					}
					// Byte counts are narrowed to int for the progress bar. The shared builder is
					// updated and posted under the foreground notification's id, replacing it.
					Notification notification =
						getNotificationBuilder().setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.Belrario.dirchihaja.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0) return;

				if (isCurrentFile || AudioCacheService.this.cache.isItemPresent(fromUri)) {
					// The entry is kept, and the cancellation is recorded as its status.
					AudioCacheService.this.cache.setStatus(fromUri,
														   CacheItem.CacheStatus.CANCELLED);
					boolean updateForeground = false;

					// Unlike DOWNLOADED, removePending runs here only inside the foreground
					// update, after the pending check.
					if (isCurrentFile || isPending(fromUri)) {
						updateForeground = true;
					}
					if (updateForeground) {
						removePending(fromUri);
						--AudioCacheService.this.foregroundCount;
						if (AudioCacheService.this.foregroundCount <= 0) {
							AudioCacheService.this.foregroundCount = 0;

							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.Belrario.dirchihaja.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");

				if (fromUri == null || fromUri.length() <= 0) return;
				if (isCurrentFile || AudioCacheService.this.cache.isItemPresent(fromUri)) {
					AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

					String errorMessage =
						intent.getStringExtra("com.Belrario.dirchihaja.extra.ERROR_MESSAGE");

					// A message from the downloader is relayed together with the key; without one,
					// a generic ERROR with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();

						errorIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.Belrario.dirchihaja.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.Belrario.dirchihaja.extra.FILE", fromUri);
						AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}

					boolean updateForeground = false;
					if (isCurrentFile || isPending(fromUri)) {
						updateForeground = true;
					}
					if (updateForeground) {
						removePending(fromUri);
						--AudioCacheService.this.foregroundCount;
						if (AudioCacheService.this.foregroundCount <= 0) {
							AudioCacheService.this.foregroundCount = 0;

							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}
		}

		/**
		 * Relays the start of a download with its key and destination path.
		 */
		private void broadcastDownloading(String fromUri, String path) {
			Intent downloadingIntent = new Intent();

			downloadingIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.DOWNLOADING");
			downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadingIntent.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
			downloadingIntent.putExtra("com.Belrario.dirchihaja.extra.TO_PATH", path);
			AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
		}
	}

	/**
	 * Each branch ignores replies whose name is not the save in flight. It then clears
	 * savingFileName and starts any load waiting in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Belrario.dirchihaja.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				// Only a successful save moves lastSaveTime. After a cancel or an error, needsSave
				// stays true and the next saveIfNeeded tries again.
				lastSaveTime = System.currentTimeMillis();
				Intent savedIntent = new Intent();

				savedIntent.setAction("com.Belrario.dirchihaja.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.Belrario.dirchihaja.extra.FILENAME", fileName);
				broadcastManager.sendBroadcast(savedIntent);
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadFile(pendingFileName);
					// Cleared here as well, because loadFile leaves it set when it refuses a name
					// that is already loading.
					pendingFileName = "";
				}
			} else if ("com.Belrario.dirchihaja.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastCancelled(fileName);
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadFile(pendingFileName);
					pendingFileName = "";
				}
			} else if ("com.Belrario.dirchihaja.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName)) return;
				broadcastError();
				savingFileName = "";
				if (pendingFileName != null && pendingFileName.length() > 0) {
					loadFile(pendingFileName);
					pendingFileName = "";
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Belrario.dirchihaja.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0) return;

				boolean mergeAndDelete =
					intent.getBooleanExtra("com.Belrario.dirchihaja.extra.MERGE_AND_DELETE", false);

				if (mergeAndDelete) {
					if (fileName.length() <= 0) return;
					if (fileName.equals(currentFileName)) return;
					AudioCacheMap sourceCache = AudioCacheService.getCache(fileName);
					// The loaded map is looked up by name in the registry; if none is registered,
					// the reply is dropped.
					if (sourceCache == null) return;
					// If the original cache was already loaded, either merge or select this version.
					sourceCache.mapListener = AudioCacheService.this.mapListener;
					sourceCache.itemListener = AudioCacheService.this.itemListener;
					if (sourceCache != AudioCacheService.this.cache
						&& AudioCacheService.this.cache != null) {
						// The current map's entries are folded into the loaded map. That map then
						// becomes the live map and is registered under the current name, not under
						// the merged file's name.
						sourceCache.mergeFrom(AudioCacheService.this.cache);
					}
					AudioCacheService.this.cache = sourceCache;
					registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
					// The merged source file in the app's private files directory is deleted and
					// flagged not found, so it is never merged again, and its registry entry is
					// dropped.
					File sourceFile = getFileStreamPath(fileName);
					final String sourcePath = sourceFile.getAbsolutePath();
					if (sourceFile.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleteResult(boolean success) {
							}
						}).execute(sourcePath);
					}
					markNotFound(AudioCacheService.this, fileName);
					if (fileName.length() > 0 && cachesByName != null) {
						cachesByName.remove(fileName);
					}
					// Marking an update makes needsSave true, so the merged map is written by the
					// next saveIfNeeded.
					lastUpdateTime = System.currentTimeMillis();

					broadcastLoaded(fileName);
				} else {
					// A plain load is applied only if its name is still current. A reply for a
					// file switched away from is ignored, and loadingFileName is left unchanged.
					if (fileName.equals(currentFileName)) {
						// With merge set, switchCache adopts the map registered under the name and
						// folds in the entries gathered meanwhile, unless both are the same
						// object.
						switchCache(fileName, true);

						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
			} else if ("com.Belrario.dirchihaja.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName =
					intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");

				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.Belrario.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName =
					intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
				boolean mergeAndDelete =
					intent.getBooleanExtra("com.Belrario.dirchihaja.extra.MERGE_AND_DELETE", false);

				// A missing merge source is only flagged, so mergeCache stops asking for it; a
				// missing file for the load in flight is reported as ERROR.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.Belrario.dirchihaja.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
				boolean mergeAndDelete =
					intent.getBooleanExtra("com.Belrario.dirchihaja.extra.MERGE_AND_DELETE", false);

				// Merge failures are silent; a plain load failure for the name in flight is
				// reported.
				if (!mergeAndDelete && fileName != null
					&& fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Belrario.dirchihaja.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;
				String toPath = intent.getStringExtra("com.Belrario.dirchihaja.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.Belrario.dirchihaja.extra.AUTOPLAY", false);

				// Same autoplay handling as for a direct DOWNLOADED reply.
				if (autoplay) {
					PendingIntent playIntent =
						intent.getParcelableExtra(
							"com.Belrario.dirchihaja.extra.AUTOPLAY_INTENT");
					if (playIntent != null) {
						try {
							playIntent.send();
						} catch (PendingIntent.CanceledException ignore) {
						}
					}
				}
				// A pending key was counted toward the foreground, so its confirmation also
				// decrements the counter. A key that is not pending only gets the DOWNLOADED
				// broadcast.
				if (isPending(fromUri)) {
					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);

					// Update the foreground
					--AudioCacheService.this.foregroundCount;
					if (AudioCacheService.this.foregroundCount <= 0) {
						AudioCacheService.this.foregroundCount = 0;

						saveIfNeeded();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(fromUri, toPath);
				}
			} else if ("com.Belrario.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;

				// Cancel and error send no broadcast; they only release a pending key and its
				// share of the foreground.
				if (isPending(fromUri)) {
					removePending(fromUri);

					--AudioCacheService.this.foregroundCount;
					if (AudioCacheService.this.foregroundCount <= 0) {
						AudioCacheService.this.foregroundCount = 0;

						saveIfNeeded();
						stopForeground(true);
					}
				}
			} else if ("com.Belrario.dirchihaja.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;

				if (isPending(fromUri)) {
					removePending(fromUri);

					--AudioCacheService.this.foregroundCount;
					if (AudioCacheService.this.foregroundCount <= 0) {
						AudioCacheService.this.foregroundCount = 0;

						saveIfNeeded();
						stopForeground(true);
					}
				}
			}
		}
	}

	private boolean needsSave() {
		return this.lastUpdateTime > this.lastSaveTime;
	}

	/**
	 * Saves the live map under currentFileName; startSaving ignores an empty name and a save of
	 * that name already running.
	 */
	private void saveIfNeeded() {
		if (needsSave()) {
			startSaving(this.currentFileName, this.cache);
		}
	}

	/**
	 * Registers the map under the name before the saver starts, so getCache finds it by that name,
	 * and records the name as the save in flight.
	 */
	private void startSaving(String fileName, AudioCacheMap sourceCache) {
		if (fileName == null || fileName.length() <= 0) return;
		if (sourceCache == null) return;
		// A save of this name already in flight absorbs the request; its reply resets
		// savingFileName.
		if (fileName.equals(this.savingFileName)) return;
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);

		registerCache(fileName, sourceCache);

		saveIntent.putExtra("com.Belrario.dirchihaja.extra.FILENAME", fileName);
		this.savingFileName = fileName;
		android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * With no registered map for the name, a fresh map is registered and a disk load is started;
	 * with merge, it first takes the current map's entries. Otherwise the registered map is reused
	 * with this service's listeners reattached. currentFileName is updated last in both cases.
	 */
	private void switchCache(String fileName, boolean merge) {
		AudioCacheMap sourceCache = getCache(fileName);
		if (sourceCache == null) {
			AudioCacheMap gathered = this.cache;
			this.cache = new AudioCacheMap(getDefaultCacheSize(), this.mapListener);
			this.cache.itemListener = this.itemListener;
			if (merge && gathered != null) {
				this.cache.mergeFrom(gathered);
			}
			registerCache(fileName, this.cache);
			// The LOADED reply reaches the loader receiver, which calls switchCache(fileName,
			// true) once currentFileName, set at the end of this method, matches.
			loadFile(fileName);
		} else {
			// If the original cache was already loaded, either merge or select this version.
			sourceCache.mapListener = this.mapListener;
			sourceCache.itemListener = this.itemListener;
			if (merge && this.cache != null) {
				if (sourceCache != this.cache) {    // Never call mergeFrom with itself!
					sourceCache.mergeFrom(this.cache);
				}
			}
			this.cache = sourceCache;
		}
		this.currentFileName = fileName;
	}

	final void loadFile(String fileName) {
		// Ignores empty names and a load already in flight for the same name; otherwise it records
		// the name before AudioCacheLoader starts.
		if (fileName == null || fileName.length() <= 0) return;
		if (fileName.equals(this.loadingFileName)) return;
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.Belrario.dirchihaja.extra.FILENAME", fileName);
		this.loadingFileName = fileName;
		startService(loadIntent);
		if (fileName.equals(this.pendingFileName)) {
			this.pendingFileName = "";
		}
	}

	final boolean isPending(String fromUri) {
		// False for a null key or when nothing is pending.
		return this.pendingDownloads != null && fromUri != null
			&& this.pendingDownloads.contains(fromUri);
	}
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
								  PendingIntent autoplayIntent) {
		// Returns true, and starts nothing new, when the key is already pending. It also returns
		// true when a cached file exists and overwrite is off, or when a request is sent. It
		// returns false with no map, an empty key or no connection.
		if (isPending(fromUri)) {
			return true;
		}
		if (this.cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		// An entry whose recorded file is gone is downloaded again, like a new one.
		if (!overwrite && this.cache.isInCache(fromUri)) {
			String filePath = this.cache.getFilePath(fromUri);
			if (new File(filePath).exists()) {
				this.cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				broadcastAlreadyInCache(fromUri, filePath);
				return true;
			}
		}
		// Offline, nothing changes and false is returned without a broadcast.
		if (ConnectivityUtils.isConnected()) {
			Notification notification =
				getNotificationBuilder().setContentText("").build();

			// The foreground starts before the request goes out, so the counter and notification
			// are in place before any reply can decrement them.
			startForegroundNotification(notification);
			this.cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
			// The cache directory is created if needed, and a new partial path is recorded on the
			// entry before the downloader starts.
			new File(this.cache.getDirectory()).mkdirs();
			String partialPath = this.cache.newPartialPath(fromUri);

			this.cache.setPartialPath(fromUri, partialPath);
			Intent downloadIntent = new Intent(this, FileDownloader.class);

			downloadIntent.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
			// TO_PATH is the entry's final file path, not the partial path.
			downloadIntent.putExtra("com.Belrario.dirchihaja.extra.TO_PATH", this.cache.getFilePath(fromUri));
			downloadIntent.putExtra("com.Belrario.dirchihaja.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.Belrario.dirchihaja.extra.AUTOPLAY", autoplay);
			downloadIntent.putExtra("com.Belrario.dirchihaja.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
			downloadIntent.putExtra("com.Belrario.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null) {
				downloadIntent.putExtra("com.Belrario.dirchihaja.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			downloadIntent.putExtra("com.Belrario.dirchihaja.extra.OVERWRITE", overwrite);
			// Only audio is accepted, and text/html is listed as an unacceptable type.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			downloadIntent.putStringArrayListExtra(
				"com.Belrario.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(downloadIntent);
			// Added after startService; the DOWNLOADING reply adds the key again, which has no
			// effect.
			addPending(fromUri);
			return true;
		}
		return false;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// One builder is created lazily and shared. download() and PROGRESS change its text and
		// progress in place before each build.
		if (this.notificationBuilder == null) {
			this.notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(),
											   "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	private void addPending(String fromUri) {
		if (this.pendingDownloads == null) {
			this.pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		this.pendingDownloads.add(fromUri);
	}

	private void removePending(String fromUri) {
		if (this.pendingDownloads != null) {
			this.pendingDownloads.remove(fromUri);
			// Dropping the emptied set lets isPending answer from its null check.
			if (this.pendingDownloads.isEmpty()) {
				this.pendingDownloads = null;
			}
		}
	}

}
