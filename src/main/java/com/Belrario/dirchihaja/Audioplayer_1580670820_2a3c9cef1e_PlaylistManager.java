package com.Belrario.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread.
 * Every status change is also written to SharedPreferences named PM_PREFIX, so readStatus() can
 * see it from outside the service, and every result goes out through LocalBroadcastManager.
 */
public class Audioplayer_1580670820_2a3c9cef1e_PlaylistManager extends IntentService {
	private static final String PM_PREFIX =
		"com.Belrario.dirchihaja.Audioplayer_1580670820_2a3c9cef1e.PlaylistManager"; //$NON-NLS-1$
	/**
	 * The trailing dot makes every action and broadcast name start with this exact string, which
	 * prefix() hands out for filtering.
	 */
	private static final String PP_PREFIX = PM_PREFIX + "."; //$NON-NLS-1$

	// Intent actions:
	// - load a playlist, specified by file name
	private static final String PM_ACTION_LOAD = PP_PREFIX + "action.LOAD"; //$NON-NLS-1$
	// - expand the current playlist using string arrays from the resources
	private static final String PM_ACTION_EXPAND = PP_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	// - save the current playlist
	private static final String PM_ACTION_SAVE = PP_PREFIX + "action.SAVE"; //$NON-NLS-1$
	// - cancel the current load or expand
	private static final String PM_ACTION_CANCEL = PP_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	// Intent extras:
	// - (String) filename parameter for ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND
	private static final String PM_EXTRA_FILENAME = "com.Belrario.dirchihaja.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	/**
	 * (String) LoadStatus.name() of the status at the time of a PLAYLIST_NOT_LOADED or ERROR
	 * broadcast.
	 */
	private static final String PM_EXTRA_STATUS = "com.Belrario.dirchihaja.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	// - (int) R.array id of the track files for ACTION_EXPAND
	private static final String PM_EXTRA_FILES_RES_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	// - (int) R.array id of the track descriptions for ACTION_EXPAND
	private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	/**
	 * (int) R.array id of the track types for ACTION_EXPAND
	 */
	private static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	// - (int) R.array id of the track titles for ACTION_EXPAND
	private static final String PM_EXTRA_TITLES_RES_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	// - (boolean) true to immediately save the playlist after expanding
	private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.Belrario.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	// - (String) unique playlist ID
	private static final String PM_EXTRA_PLAYLIST_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	// - (long) maximum age in milliseconds of a playlist
	private static final String PM_EXTRA_MAX_AGE_MILLISECS = "com.Belrario.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	// - (long) default maximum age in milliseconds of a playlist (one day)
	private static final long PM_DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// Broadcast actions:
	// - playlist was loaded successfully
	private static final String PM_BROADCAST_PLAYLIST_LOADED = PP_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	// - playlist failed to load
	private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = PP_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	// - generic error in PlaylistManager
	private static final String PM_BROADCAST_ERROR = PP_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$
	// - playlist was expanded successfully
	private static final String PM_BROADCAST_PLAYLIST_EXPANDED = PP_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	// - playlist was saved successfully
	private static final String PM_BROADCAST_PLAYLIST_SAVED = PP_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// cached copy of the current playlist
	private static Playlist currentPlaylist;

	/**
	 * @param context The context used to build the Intent.
	 * @param fileName Name of the playlist file to load.
	 *
	 * Creates an Intent that will load a playlist regardless of its age.
	 * You can use the Intent to start this service.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(PM_ACTION_LOAD, null, context, Audioplayer_1580670820_2a3c9cef1e_PlaylistManager.class);
		intent.putExtra(PM_EXTRA_FILENAME, fileName);
		// A max age of 0 switches off the staleness check in loadPlaylist(), which only applies
		// when maxAge > 0.
		intent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return A non-empty prefix that all PlaylistManager intent actions
	 * 		begin with.
	 */
	public static String prefix() {
		return PP_PREFIX;
	}

	/**
	 * @param playlist Sets the PlaylistManager's cached copy of the current
	 * 		playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This is a static field, so the cached playlist outlives each service instance.
		currentPlaylist = playlist;
	}

	/**
	 * @return PlaylistManager's cached copy of the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return true if expanding is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * @return true if loading/expanding is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	/**
	 * @return true if saving/expanding is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Reads PlaylistManager's current LoadStatus from SharedPreferences.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PM_PREFIX, MODE_PRIVATE);
		// If no status was ever written, the result is UNKNOWN. A stored string that is not a
		// LoadStatus name makes valueOf() throw IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS")) { //$NON-NLS-1$
			result = LoadStatus.valueOf(
				prefs.getString("STATUS", LoadStatus.UNKNOWN.name())); //$NON-NLS-1$
		}
		return result;
	}

	/**
	 * Constructor.
	 */
	public Audioplayer_1580670820_2a3c9cef1e_PlaylistManager() {
		super("Audioplayer_1580670820_2a3c9cef1e_PlaylistManager"); //$NON-NLS-1$
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any tasks:
		if (status != LoadStatus.SAVING) {
			// The loader is not cancelled while the status is SAVING, because savePlaylist()
			// reuses this field for the saving loader.
			if (loader != null && (loader.isPending() || loader.isRunning())) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PM_ACTION_LOAD.equals(action)) {
				// initial load from disk
				setStatus(LoadStatus.LOADING);
				String fileName = intent.getStringExtra(PM_EXTRA_FILENAME);
				// If the extra is absent, the default is 86,400,000 ms (one day).
				long maxAge = intent.getLongExtra(
					PM_EXTRA_MAX_AGE_MILLISECS,
					PM_DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName)) { //$NON-NLS-1$
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist current = loadPlaylist(fileName, maxAge);

				// verify status:
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (current == null) {
					// loadPlaylist() has left STALE, NOT_FOUND or ERROR_LOADING in status, and
					// that value is sent so receivers can tell why no playlist arrived.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PM_EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(PM_EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (current != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is replaced only on a successful load.
						currentPlaylist = current;
						broadcastIntent.putExtra(PM_EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(PM_EXTRA_PLAYLIST_ID, current.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (PM_ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				// Work from a snapshot so that a concurrent setCurrentPlaylist() cannot change the
				// playlist mid-expansion.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentId = current.id;
				// A missing id defaults to 0, which getStringArray() rejects with
				// Resources.NotFoundException, so all four ids must be supplied.
				int filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
					PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
					PM_EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(PM_EXTRA_FILENAME);
				boolean saveAfterExpanding;
				// An empty file name disables saving. A null name lets the flag through, and
				// savePlaylist() then reports ERROR_SAVING.
				if ("".equals(fileName)) { //$NON-NLS-1$
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				Playlist expanded = null;
				// A CANCEL that arrived before this intent was handled stops the expansion before
				// it starts.
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					Resources resources = getResources();
					if (resources != null) {
						// expand the playlist:
						expander = new Playlist.PlaylistExpander(
							current.id, current.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							// The expander is built from the id and name only, so the remaining
							// metadata is copied across to keep it in the expanded playlist.
							playlistExpander.defaultCopyright = current.copyright;
							playlistExpander.defaultAuthor = current.author;
							playlistExpander.defaultDescription = current.description;
							playlistExpander.defaultImageUrl = current.imageUrl;
							expanded = playlistExpander.setFilesList(files, titles, descriptions, trackTypes).expand();
						}
					}
				}

				// A cancel during expand() discards the result, so a partial playlist is never
				// published.
				if (expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
					return;
				}

				// verify status:
				if (expanded != null) {
					setStatus(LoadStatus.EXPANDED);
					// AudioService receives the expanded playlist, before the cache is
					// replaced with it.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
							PM_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						broadcastIntent.putExtra(
							PM_EXTRA_PLAYLIST_ID,
							expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// A save here moves the status from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
				}
			} else if (PM_ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is cached at handling time, which may be null and then
				// gives ERROR_SAVING.
				setStatus(LoadStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(PM_EXTRA_FILENAME));
			} else if (PM_ACTION_CANCEL.equals(action)) {
				; // handled in onStartCommand()
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL reaches a task that is
	 * already running. The CANCEL intent is still queued and is a no-op in onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Complete any pre-requisite steps necessary for the Intent,
		// for example if it is an ACTION_CANCEL command then mark the
		// current task to be cancelled.
		if (intent != null &&
			PM_ACTION_CANCEL.equals(intent.getAction()))
		{
			// immediately cancel any loading or expanding task:
			cancelled = true;
			if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hits an I/O error.
	 * Status records which case applied, except after a cancel, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent loading does not count toward
				// the age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled()) {
					; // NO-OP
				} else if (loader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				} else {
					long age = timestamp - loader.creationDate;
					// A negative age (file time in the future) also counts as stale. For example,
					// with maxAge 86,400,000 a file 90,000,000 ms old gives STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(LoadStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// This catch must stay ahead of the IOException catch, since FileNotFoundException
				// is a subclass of it.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name gives ERROR_SAVING plus an error broadcast without
	 * touching the loader.
	 */
	private void savePlaylist(Playlist current, String fileName) {
		// save the playlist:
		if (current == null || fileName == null || "".equals(fileName)) { //$NON-NLS-1$
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		loader = new Playlist.PlaylistLoader(current);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(LoadStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	//
	// Assorted utility methods:
	//

	private void setStatus(LoadStatus status) {
		// The field is set first because broadcastError() reads this.status. commit() writes
		// synchronously, so readStatus() sees the new value at once.
		this.status = status;
		putStatus("STATUS", status); //$NON-NLS-1$
	}

	private void putStatus(String option, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences(PM_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(option, value.name());
				editor.commit();
			}
		}
	}

	///////////////////////
	// broadcastError() ///
	///////////////////////

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PM_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the current status, so setStatus() must run before broadcastError().
		broadcastIntent.putExtra(PM_EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(PM_EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	////////////////////
	// broadcastSaved //
	////////////////////

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PM_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PM_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
