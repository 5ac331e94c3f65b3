/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. The action of each incoming intent selects the work: onHandleIntent
 * dispatches to loadPlaylist, to an expand step that builds a new Playlist from string-array
 * resources using the last loaded playlist as a template, or to savePlaylist. Every state change
 * goes through setStatus, which also persists it to SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can read progress from any component without a service instance. The most
 * recent playlist is held in a static field that the load and expand broadcasts set and that the
 * expand and save actions read, so a load (or setLoadedPlaylist) has to come before them. Cancel
 * intents are handled on the main thread in onStartCommand, which sets flags and cancels the
 * running loader or expander that the worker checks.
 */
package com.Belrario.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1580667829_e9acec968c_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; the
     * same value is mirrored under the "STATUS" preference key.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced on every load and save so that onStartCommand and onDestroy, running on the main
     * thread, can set its cancelMode while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set by a cancel intent on the main thread; the load and expand handlers check it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Kept in a field for the same reason as loader: a cancel from the main thread can call
     * cancel() on the expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service instance; an IntentService stops itself once
     * its queue is empty, yet later expand and save intents still need this playlist.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1580667829_e9acec968c_PlaylistManager() {
        super("Audioplayer_1580667829_e9acec968c_PlaylistManager");
    }

    /**
     * Both the request actions and the broadcast actions are built from this prefix, so receivers
     * must filter on the full broadcast strings below.
     */
    public static final String ACTION_PREFIX = "com.Belrario.dirchihaja.Audioplayer_1580667829_e9acec968c.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys shared by request intents and broadcasts; EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * appear in both directions.
     */
    private static final String EXTRA_FILENAME = "com.Belrario.dirchihaja.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Belrario.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Belrario.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.Belrario.dirchihaja.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Belrario.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist pPlaylist) {
        loadedPlaylist = pPlaylist;
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent: the component class is set, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1580667829_e9acec968c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check, because loadPlaylist rejects a
        // playlist only when maxAgeMillis is above 0; an intent lacking this extra would instead
        // default to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a {@link Playlist} and returns it.
     * In case of an error, null is returned.
     * The {@link #status} is updated, so it can be checked afterwards.
     *
     * @param filename File to load Playlist from.
     * @return Playlist returns the playlist itself. It will be null in case of an error or if the
     * Playlist was too old (depending on maxAgeMillis)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field, not a local, so a cancel arriving during load can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so a slow read does not add to the measured age.
                long now = System.currentTimeMillis();
                /** Load playlist from file */
                loader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent detects the cancellation
                // afterwards and sets CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    /** Stale playlists may be rejected */
                    long age = now - loader.creationDate;
                    // Example: with maxAgeMillis one day (86,400,000 ms) and a creationDate
                    // 90,000,000 ms before now, age exceeds the limit and the result is STALE; a
                    // creationDate in the future gives a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // Propagate the loaded playlist to the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                /** Failed to load playlist from file */
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        // Null covers stale, not-found, failed and cancelled loads; the caller tells them apart by
        // status.
        return (playlist);
    }

    private void setStatus(LoadStatus pStatus) {
        // Every transition is persisted at once, so readStatus in another component sees
        // intermediate states such as LOADING, not only final results.
        status = pStatus;
        saveStatus("STATUS", status);
    }

    /**
     * Broadcasts the status of a playlist.
     */
    private void broadcastPlaylistLoaded(String pFilename, Playlist pPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The static playlist is set before sending, so a receiver calling getLoadedPlaylist gets
        // the same playlist named in the broadcast.
        loadedPlaylist = pPlaylist;
        broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts the status of a playlist.
     */
    private void broadcastPlaylistExpanded(Playlist pPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as the load broadcast: an expanded playlist replaces the template as the
        // current playlist before receivers are told.
        loadedPlaylist = pPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylist.id);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts the status of a playlist.
     */
    private void broadcastPlaylistSaved(String pFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts that a playlist could not be loaded, with the current status.
     */
    private void broadcastPlaylistNotLoaded(String pFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name; a receiver can turn it back with
        // LoadStatus.valueOf.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error with the current status and the given details.
     */
    private void broadcastError(String pFilename, String pPlaylistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers must treat filename and playlist ID as optional
        // on error broadcasts.
        if (pFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pPlaylistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistID);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static LoadStatus readStatus(ContextWrapper pContextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Uses the same preferences file name and key as saveStatus; without a stored key the
        // result stays UNKNOWN, and LoadStatus.valueOf throws IllegalArgumentException for a
        // stored name that is not a LoadStatus constant.
        SharedPreferences sharedPreferences = pContextWrapper.getSharedPreferences("com.Belrario.dirchihaja.Audioplayer_1580667829_e9acec968c.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }

        return (status);
    }

    private void saveStatus(String pKey, LoadStatus pLoadStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.Belrario.dirchihaja.Audioplayer_1580667829_e9acec968c.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(pKey, pLoadStatus.name());
                // commit writes synchronously on the calling worker thread, so the status is
                // stored before the broadcast that follows it is sent.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from an activity
     * whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper pContextWrapper) {
        LoadStatus status = readStatus(pContextWrapper);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper pContextWrapper) {
        LoadStatus status = readStatus(pContextWrapper);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper pContextWrapper) {
        LoadStatus status = readStatus(pContextWrapper);
        return (status == LoadStatus.EXPANDING);
    }


    /**
     * Save playlist.
     *
     * @param pPlaylist Playlist to save.
     * @param pFilename Filename to store Playlist in.
     */
    private void savePlaylist(Playlist pPlaylist, String pFilename) {
        // A missing playlist or a null or empty filename fails at once with ERROR_SAVING and an
        // error broadcast carrying whatever filename was given.
        if (pPlaylist == null || pFilename == null || "".equals(pFilename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(pFilename, null);

        } else {
            setStatus(LoadStatus.SAVING);
            /** Create a loader for the Playlist */
            loader = new Playlist.PlaylistLoader(pPlaylist);
            if (loader != null) {
                try {
                    /** Store playlist to file */
                    loader.save(this, pFilename);
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(pFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(pFilename, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier intent.
        if (pIntent != null) {
            String action = pIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                /** Stop any active Loader and Expander. */
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                /** Stop Service (if not already done). */
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass and queued; onHandleIntent accepts
        // it and does nothing.
        return (super.onStartCommand(pIntent, pFlags, pStartId));
    }

    /**
     * Obtains the local broadcast manager used for all status broadcasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every outcome path ends in a broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleans up on termination of Service.
     */
    @Override
    public void onDestroy() {
        // A loader is cancelled only while it is running or pending and no save is in progress; a
        // running expander is always cancelled.
        if (status != LoadStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent pIntent) {
        if (pIntent != null) {
            final String action = pIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                // A one-day limit applies only when the extra is absent; createLoadIntent always
                // sets 0, which accepts any age.
                final long maxAgeMillisecs = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns: the cancel flag, this loader's state or
                    // an expander cancelled during an earlier expand all report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (playlist == null) {
                            // Here a null playlist means STALE, NOT_FOUND or ERROR_LOADING, which
                            // receivers read from EXTRA_STATUS.
                            broadcastPlaylistNotLoaded(filename);

                        } else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                /** Use the last loaded playlist as template. */
                Playlist templatePlaylist = loadedPlaylist;

                if (templatePlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    // The ID is copied before expanding so that error broadcasts can still name
                    // the template.
                    final String templatePlaylistID = templatePlaylist.id;

                    // The four ids name string-array resources; the arrays are passed to the
                    // expander in the order files, titles, descriptions, track types.
                    int filesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is true and the filename is not the empty
                    // string.
                    boolean save = !"".equals(filename) && pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel received before expansion starts ends the action here without
                    // creating an expander.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;

                    } else if (templatePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.defaultCopyright = templatePlaylist.copyright;
                                expander.defaultAuthor = templatePlaylist.author;
                                expander.defaultDescription = templatePlaylist.description;
                                expander.defaultImageUrl = templatePlaylist.imageUrl;
                                // setFilesList returns the expander, so expand() runs on the same
                                // object kept in the field, where a cancel can still reach it.
                                expandedPlaylist = expander.setFilesList(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistID);

                    } else {
                        if (expandedPlaylist != null) {
                            // Order matters: status becomes EXPANDED, AudioService is told, the
                            // broadcast makes the new playlist current, and only then is it saved,
                            // so status moves on to SAVING and SAVED.
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, templatePlaylistID);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves the current static playlist, which savePlaylist rejects with ERROR_SAVING
                // if nothing has been loaded or expanded yet.
                setStatus(LoadStatus.SAVING);
                String filename = pIntent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}
