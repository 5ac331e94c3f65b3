/*
 * Marks one key as downloaded in a named audio cache and reports the outcome by local broadcast.
 * It uses the map registered with AudioCacheService when there is one, and otherwise reads the map
 * from its private file. The changed map is then written back whole through AudioCacheSaver.save.
 * The reply echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT from the request.
 */
package com.Belrario.dirchihaja;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked
 * downloaded in the map of AUDIO_CACHE_FILENAME, registered or read from its file, which is then
 * saved.
 */
public class AudioCacheUpdater extends IntentService {
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Belrario.dirchihaja.extra.KEY");
		String action = "com.Belrario.dirchihaja.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);
			if (cache == null) {
				// A map read here is not registered, so the change reaches only the saved file. A
				// missing file throws FileNotFoundException, and the reply is then ERROR.
				cache = AudioCacheLoader.load(this, fileName);
			}
			// setFlag adds the item if it is absent, so setStatus then finds it and notifies the
			// listener only when the status really changes.
			cache.setFlag(key, true);
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.save(this, fileName, cache);
			action = "com.Belrario.dirchihaja.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent response = new Intent(action);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.Belrario.dirchihaja.extra.KEY", key);
		response.putExtra("com.Belrario.dirchihaja.extra.PATH",
						  intent.getStringExtra("com.Belrario.dirchihaja.extra.PATH"));
		response.putExtra("com.Belrario.dirchihaja.extra.AUTOPLAY",
						  intent.getBooleanExtra("com.Belrario.dirchihaja.extra.AUTOPLAY", false));
		response.putExtra("com.Belrario.dirchihaja.extra.AUTOPLAY_INTENT",
						  (PendingIntent) intent.getParcelableExtra(
							  "com.Belrario.dirchihaja.extra.AUTOPLAY_INTENT"));
		this.broadcastManager.sendBroadcast(response);
	}
}
