package com.Belrario.dirchihaja;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Apart from AudioCacheService's download notification, which stays while this one goes.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID = 1;

	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started with startForegroundService, so each goes to the
	 * foreground at once, with a small notification on AudioCacheService's channel.
	 */
	static void startForeground(Service service) {
		Notification notification =
			new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build();
		service.startForeground(FOREGROUND_NOTIFICATION_ID, notification);
	}

	static void save(Context context, String fileName, AudioCacheMap cache) throws IOException {
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			cache.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String action = "com.Belrario.dirchihaja.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				save(this, fileName, cache);
				action = "com.Belrario.dirchihaja.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent response = new Intent(action);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.Belrario.dirchihaja.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(response);
	}
}
