package com.Belrario.dirchihaja;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by URI, in order of use. Beyond maxSize items the least recently used
 * one goes, and its file is deleted. Methods are synchronized because the saver and the updater
 * read or change a map on their worker threads.
 */
public class AudioCacheMap {
	public interface MapListener {
		void onFileDeleted(String fileKey, String path, boolean success);
	}

	/**
	 * Stands for no map; it is never used as a live one.
	 */
	static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	AudioCacheListener.ItemListener itemListener;
	MapListener mapListener;
	private final int maxSize;
	/**
	 * In access order, so the first entry is the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int maxSize, MapListener mapListener) {
		this.maxSize = maxSize;
		this.mapListener = mapListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.maxSize) return false;
				deleteFile(eldest.getKey());
				return true;
			}
		};
	}

	/**
	 * This app's folder on external storage.
	 */
	public String getDirectory() {
		return Environment.getExternalStorageDirectory().getPath()
			+ "/Android/data/com.Belrario.dirchihaja/files/audio";
	}

	/**
	 * The file is named after the MD5 of the URI, so it is the same on every run.
	 */
	public String getFilePath(String fromUri) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes(UTF_8));
			return getDirectory() + "/" + String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String newPartialPath(String fromUri) {
		return getFilePath(fromUri) + ".part";
	}

	public synchronized void setPartialPath(String fromUri, String partialPath) {
		obtain(fromUri).partialPath = partialPath;
	}

	public synchronized String getPartialPath(String fromUri) {
		return getItem(fromUri).partialPath;
	}

	public synchronized boolean isItemPresent(String fromUri) {
		return this.items.containsKey(fromUri);
	}

	public synchronized boolean isInCache(String fromUri) {
		return getItem(fromUri).hasLocalAudio;
	}

	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = this.items.get(fromUri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	public synchronized void setStatus(String fromUri, CacheItem.CacheStatus status) {
		CacheItem item = this.items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			item.status = status;
			add(fromUri, item);
		} else if (item.status != status) {
			item.status = status;
			if (this.itemListener != null) {
				this.itemListener.onStatusChanged(fromUri, status);
			}
		}
	}

	public synchronized void setSize(String fromUri, int sizeKB) {
		obtain(fromUri).sizeKB = sizeKB;
	}

	public synchronized void setFlag(String fromUri, boolean hasLocalAudio) {
		obtain(fromUri).hasLocalAudio = hasLocalAudio;
	}

	public synchronized void updateItem(String fromUri, int sizeKB, CacheItem.CacheStatus status) {
		setSize(fromUri, sizeKB);
		setStatus(fromUri, status);
	}

	/**
	 * Takes the other map's items that this one lacks.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if (!this.items.containsKey(entry.getKey())) {
				add(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the items as a JSON array, least recently used first.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		JSONArray array = new JSONArray();
		try {
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
							  .put("uri", entry.getKey())
							  .put("status", item.status.name())
							  .put("sizeKB", item.sizeKB)
							  .put("hasLocalAudio", item.hasLocalAudio)
							  .put("partialPath", item.partialPath));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Writer writer = new OutputStreamWriter(out, UTF_8);
		writer.write(array.toString());
		writer.flush();
	}

	/**
	 * Reads what write wrote into a new map without listeners.
	 */
	public static AudioCacheMap read(InputStream in, int maxSize) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
		StringBuilder text = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			text.append(line);
		}
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		try {
			JSONArray array = new JSONArray(text.toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
				item.sizeKB = object.getInt("sizeKB");
				item.hasLocalAudio = object.getBoolean("hasLocalAudio");
				item.partialPath = object.getString("partialPath");
				map.items.put(object.getString("uri"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	private CacheItem obtain(String fromUri) {
		CacheItem item = this.items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			add(fromUri, item);
		}
		return item;
	}

	/**
	 * A new item counts as a status change.
	 */
	private void add(String fromUri, CacheItem item) {
		this.items.put(fromUri, item);
		if (this.itemListener != null) {
			this.itemListener.onStatusChanged(fromUri, item.status);
		}
	}

	private void deleteFile(String fromUri) {
		File file = new File(getFilePath(fromUri));
		if (file.exists()) {
			boolean success = file.delete();
			if (this.mapListener != null) {
				this.mapListener.onFileDeleted(fromUri, file.getPath(), success);
			}
		}
	}
}
