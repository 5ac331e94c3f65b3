/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist from a file, expands
 * the current playlist with tracks listed in string-array resources, and saves the current
 * playlist to a file. Each request is an Intent action handled in onHandleIntent(). Progress is
 * recorded through setStatus() both in a volatile field and in SharedPreferences, so the static
 * is...() queries can report it to callers that have no service instance. Results leave as local
 * broadcasts and through the static currentPlaylist, which a successful load or expand replaces. A
 * cancel intent is caught in onStartCommand() on the main thread, which flags the service, cancels
 * the active loader or expander and stops the service.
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

public class Audioplayer_1580673050_b1e87e7e74_PlaylistManager extends IntentService
{
    /**
     * Serves as the prefix of every action and broadcast name and as the SharedPreferences file
     * name where the status is stored.
     */
    private static final String BASE_NAME = "com.Belrario.dirchihaja.Audioplayer_1580673050_b1e87e7e74.PlaylistManager";

    private static final String PREFIX = BASE_NAME + ".";

    private static final String EXTRA_PREFIX = "com.Belrario.dirchihaja.PlaylistManager.extra.";

    // actions
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist() and setCurrentPlaylist().
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read in onDestroy() on the main thread, hence volatile;
     * setStatus() keeps it equal to the stored preference.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced on every load and save, so onDestroy() and onStartCommand() can only reach the
     * latest one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand() and tested by the load and expand branches between their steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1580673050_b1e87e7e74_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1580673050_b1e87e7e74_PlaylistManager.class.getSimpleName());
    }

    //--- static methods
    /*package*/ static Intent newLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580673050_b1e87e7e74_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns the age check in loadPlaylist() off, whereas an intent without
        // this extra gets the one-day default in onHandleIntent().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist result = null;
        LoadStatus loadStatus = LoadStatus.ERROR_LOADING;

        // create a loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            // A cancelled load returns before setStatus(), so the stored status stays LOADING and
            // onHandleIntent() decides what to broadcast.
            try
            {
                long now = System.currentTimeMillis();

                // try to load playlist from internal storage
                loader.load(this, fileName);

                // cancelled while loading?
                if (loader.isCancelled())
                    return null;
                if (loader.hasFailed())
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    return null;
                }

                // check age
                long age = now - loader.creationDate;
                // For example, with maxAge one day (86,400,000 ms) and a file created 30 hours
                // ago, age is 108,000,000, so the result is STALE and no playlist is built; a
                // creation date in the future gives a negative age and is stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                    loadStatus = LoadStatus.STALE;
                else
                {
                    // read the playlist
                    result = loader.createPlaylist(this);
                    loadStatus = LoadStatus.FRESH;

                    // AudioService receives the playlist here, before onHandleIntent() makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                loadStatus = LoadStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                loadStatus = LoadStatus.ERROR_LOADING;
            }
        }

        // The stored status tells onHandleIntent() which reason to put in the not-loaded
        // broadcast: STALE, NOT_FOUND or ERROR_LOADING.
        setStatus(loadStatus);
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf() throws IllegalArgumentException
     * if the stored text is not a LoadStatus name.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper)
    {
        LoadStatus result = LoadStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(BASE_NAME, android.content.Context.MODE_PRIVATE);
        // Without the contains() check an absent key would still yield UNKNOWN through the
        // default, but the check makes that case explicit.
        if (prefs != null && prefs.contains("STATUS"))
            result = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        return result;
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1580673050_b1e87e7e74_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, a null name and an empty name are all rejected before any loader is
        // made.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(fileName, null);
            return;
        }
        else
        {
            setStatus(LoadStatus.SAVING);
            // Stored in the shared field so that onDestroy() can see that a save is in progress
            // through status and leave this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus() sees
                // the final status.
                setStatus(LoadStatus.SAVED);
                sendPlaylistSavedBroadcast(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // This is reached only after an IOException from save().
        setStatus(LoadStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }


    //--- private methods
    private void setStatus(LoadStatus status)
    {
        this.status = status;
        // Storing on every change lets the static query methods follow each step.
        storeStatus("STATUS", status);
    }

    private void sendPlaylistSavedBroadcast(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);

        // broadcastManager is only set in onCreate(), so this works once the service has been
        // created; local broadcasts stay inside the app process.
        broadcastManager.sendBroadcast(broadcast);
    }

    private void storeStatus(String key, LoadStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(BASE_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is readable as soon as setStatus()
                // returns.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The error broadcast reports whatever status is current, which is why every caller sets
        // the status before calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    //--- static accessors
    static Playlist getCurrentPlaylist() {	return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These queries read the stored status rather than the field because they are static and
        // have no service instance.
        return readStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    //--- IntentService-overriding methods
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is not cancelled on destroy; any other pending or running loader
        // is.
        if (status != LoadStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(android.content.Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            // Each branch sets its starting status first, so the queries report LOADING, EXPANDING
            // or SAVING while the work runs.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(LoadStatus.LOADING);

                // load the playlist unless it has expired already
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty or absent name fails before loadPlaylist() is called.
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Cancellation can arrive through the flag set by onStartCommand() or through the
                // loader's or expander's own state, and each of these overrides whatever
                // loadPlaylist() returned.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                else
                {
                    if (playlist != null) // loaded?
                    {
                        if (playlist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before receivers of the broadcast can
                            // ask for it.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else // not loaded
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status holds the reason that loadPlaylist() stored, not LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(LoadStatus.EXPANDING);

                Playlist playlist_1 = currentPlaylist;
                if (playlist_1 == null)
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null); // no current playlist
                    return;
                }

                // The id is captured up front so that the error broadcasts below name the playlist
                // being expanded even if the current playlist changes.
                String playlistId = playlist_1.id;
                // A missing resource extra leaves 0, and getStringArray() rejects 0 with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For example, an empty name with the flag set gives false, while a non-empty name
                // with the flag set gives true.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A cancel that arrives before expanding starts stops the request without creating
                // an expander.
                if (cancelled)
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist_1.id);
                    return;
                }
                else if (playlist_1 != null)
                {
                    // get a resources object for this package
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander starts from the current playlist's id and title; only the
                        // defaults set below are copied from it.
                        expander = new Playlist.PlaylistExpander(playlist_1.id, playlist_1.title);
                        if (expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // copy only some properties
                            expander.defaultCopyright = playlist_1.copyright;
                            expander.defaultAuthor = playlist_1.author;
                            expander.defaultDescription = playlist_1.description;
                            expander.defaultImageUrl = playlist_1.imageUrl;
                            // Expanding runs on this worker thread and can be cancelled through
                            // expander.cancel() from onStartCommand() or onDestroy().
                            playlist = expander.setFilesList(files, titles, descriptions, trackTypes).expand();
                        }
                    }
                }
                // A cancelled expansion is reported as cancelled even when expand() returned a
                // playlist.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which also becomes current below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving happens after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, fileName);
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whichever playlist is current at this moment; if there is none,
                // savePlaylist() stores ERROR_SAVING and sends an error broadcast.
                setStatus(LoadStatus.SAVING);
                Playlist currentPlaylist = Audioplayer_1580673050_b1e87e7e74_PlaylistManager.currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand() runs on the main thread while onHandleIntent() may be busy on the
        // worker thread, so cancelling here can interrupt running work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if (expander != null)
                expander.cancel();

            // cancelling was requested, stop the service
            stopSelf();
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent() has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
