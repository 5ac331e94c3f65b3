/*
 * Loads a saved audio cache map on the IntentService worker thread and reports the result.
 * onHandleIntent parses the named private file through load, registers the map with
 * AudioCacheService only on success, then broadcasts one of three actions locally, echoing the
 * file name and merge flag.
 */
package com.Belrario.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME and registers the map under that name.
 */
public class AudioCacheLoader extends IntentService {
	private LocalBroadcastManager broadcastManager;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Throws FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		InputStream in = context.openFileInput(fileName);
		try {
			// Items beyond the default cache size are evicted while reading, which deletes their
			// files. Because write lists the least recently used first, the newest ones stay.
			return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
		} finally {
			in.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.Belrario.dirchihaja.extra.FILENAME");
		boolean mergeAndDelete =
			intent.getBooleanExtra("com.Belrario.dirchihaja.extra.MERGE_AND_DELETE", false);
		String action;
		try {
			AudioCacheService.registerCache(fileName, load(this, fileName));
			action = "com.Belrario.dirchihaja.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught ahead of the general IOException, so a missing file
			// gets its own action instead of ERROR.
			action = "com.Belrario.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			action = "com.Belrario.dirchihaja.AudioCacheLoader.broadcast.ERROR";
		}
		Intent response = new Intent(action);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.Belrario.dirchihaja.extra.FILENAME", fileName);
		// This flag is not acted on here; it is only echoed back to the broadcast's receiver.
		response.putExtra("com.Belrario.dirchihaja.extra.MERGE_AND_DELETE", mergeAndDelete);
		this.broadcastManager.sendBroadcast(response);
	}
}
