/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners as local broadcasts. The current playlist lives
 * in a static field, so a load or expand replaces it and a save writes it out even after the
 * instance that produced it has stopped. Every state change goes through setStatus, which keeps a
 * volatile copy and also persists the status name to private preferences, so the static is…
 * queries can answer from any context. Cancel intents are caught in onStartCommand on the main
 * thread, because the worker queue would only reach them after the current job ends.
 */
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

public class AudioplayerPlaylistManager extends IntentService
{
   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic; onHandleIntent uses
    * it only when a load intent carries no max-age extra.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;   // A day

   /**
    * Every request and broadcast action starts with this prefix, and getActionPrefix exposes it so
    * receivers can match actions.
    */
   private static final String ACTION_PREFIX = "com.Belrario.dirchihaja.Audioplayer_1580504258_213a352933.PlaylistManager.";
   private static final String EXTRA_PREFIX = "com.Belrario.dirchihaja.PlaylistManager.extra.";
   private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   /**
    * Names the preferences file that storeStatus writes and readStatus reads; the single key below
    * holds the last LoadStatus name.
    */
   private static final String STATUS_PREFS_NAME = "com.Belrario.dirchihaja.Audioplayer_1580504258_213a352933.PlaylistManager";
   private static final String STATUS_PREF_KEY = "STATUS";
   /**
    * Static so the playlist survives between service instances; onHandleIntent sets it before
    * broadcasting so receivers calling getLoadedPlaylist see the new one.
    */
   private static Playlist loadedPlaylist;
   /**
    * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
    * on the main thread to signal cancellation.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelled;
   private volatile LoadStatus status = LoadStatus.UNKNOWN;
   private LocalBroadcastManager broadcastManager;

   public AudioplayerPlaylistManager()
   {
      super("Audioplayer_1580504258_213a352933_PlaylistManager");
   }


   /**
    * The max age of 0 turns off the age check in loadPlaylist, so a playlist built from this
    * intent is accepted however old its file is.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent loadIntent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
      loadIntent.putExtra(EXTRA_FILENAME, fileName);
      loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return loadIntent;
   }


   /**
    * Returns null when the file is stale, missing, unreadable, or the loader failed or was
    * cancelled; status records which, and a cancel without failure leaves the caller's LOADING
    * status in place.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
   {
      Playlist playlist = null;

      if (null != (this.loader = new Playlist.PlaylistLoader()))
      {
         try
         {
            // Taken before load so the age is measured from when the request started, not from
            // when reading finished.
            long loadTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.hasFailed() && !loader.isCancelled())
            {
               long fileAgeMilliSecs = loadTimeMillis - loader.creationDate;

               // Do we have restriction on playlist age that we might be over?
               if ((maxAgeMilliSecs > 0) && ((fileAgeMilliSecs < 0L) || (fileAgeMilliSecs > maxAgeMilliSecs)))
               {
                  // Yes - discard the playlist.
                  setStatus(LoadStatus.STALE);
                  return null;
               }

               // Attempt to read the playlist file.
               playlist = loader.createPlaylist(this);
               setStatus(LoadStatus.FRESH);

               // AudioService hears about the playlist here, before onHandleIntent sends the
               // loaded broadcast.
               AudioService.onPlaylistLoaded(playlist);
            }
            else if (loader.hasFailed())
               setStatus(LoadStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException e)
         {
            // This catch must stay ahead of the IOException one, since FileNotFoundException is a
            // subclass, and it gives a missing file its own NOT_FOUND status.
            setStatus(LoadStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }


   /**
    * Gives UNKNOWN when nothing has been stored yet; otherwise the stored string has to be a
    * LoadStatus constant name, as storeStatus writes it.
    */
   static LoadStatus readStatus(ContextWrapper contextWrapper)
   {
      LoadStatus status = LoadStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
      if ((null != prefs) && prefs.contains(STATUS_PREF_KEY))
         status = LoadStatus.valueOf(prefs.getString(STATUS_PREF_KEY, LoadStatus.UNKNOWN.name()));
      return status;
   }


   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }


   /**
    * Lets other code supply the playlist that a later expand or save request will work on.
    */
   static void setLoadedPlaylist(Playlist playlist)
   {
      AudioplayerPlaylistManager.loadedPlaylist = playlist;
   }


   /**
    * A null playlist, or a null or empty filename, skips the save entirely and goes straight to
    * ERROR_SAVING with an error broadcast. The loader goes into the shared field so cancellation
    * can find it, though onDestroy leaves it alone while status is SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((null != playlist) && (null != filename) && !"".equals(filename))
      {
         // Set start status
         setStatus(LoadStatus.SAVING);

         // Sets current Loader as the one to cancel
         if (null == (this.loader = new Playlist.PlaylistLoader(playlist)))
            return;

         // Start the save
         try
         {
            loader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // Any failure, we get here.
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }


   /**
    * Updates both the in-memory field, read by broadcastError and onDestroy, and the persisted
    * copy read by the static queries.
    */
   private void setStatus(LoadStatus status)
   {
      this.status = status;
      storeStatus(STATUS_PREF_KEY, status);
   }


   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }


   private void storeStatus(String key, LoadStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
      if (null != prefs)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (null != prefsEditor)
         {
            prefsEditor.putString(key, status.name());
            // commit writes synchronously, so the new status is already stored when the broadcast
            // that follows is sent and a receiver's readStatus sees it.
            prefsEditor.commit();
         }
      }
   }


   /**
    * The status extra is read from the field at send time, so every caller sets the status first;
    * the filename and id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(ACTION_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (null != filename)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (null != playlistId)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }


   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }


   /**
    * Like the two queries below, this answers from the persisted status, so after the service
    * stops it still reports the last stored state.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == LoadStatus.EXPANDING;
   }


   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      // True while a playlist is being loaded or expanded.
      LoadStatus status = readStatus(contextWrapper);
      return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
   }


   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      LoadStatus status = readStatus(contextWrapper);
      return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
   }


   @Override
   public void onCreate()
   {
      super.onCreate();

      // Every broadcast helper uses this manager, so no intent can be handled before onCreate has
      // run.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }


   @Override
   public void onDestroy()
   {
      // If we are saving, we'll not cancel or interrupt it.
      if ((LoadStatus.SAVING != status) && (null != loader) && (loader.isRunning() || loader.isPending()))
         loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      if ((null != expander) && (expander.isRunning() || expander.isPending()))
         expander.cancel();
      super.onDestroy();
   }


   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (null != intent)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(LoadStatus.LOADING);

            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always sends 0 here, so the one-day default only applies to load
            // intents built some other way.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // An empty or missing name is rejected before any loader is created, reported as
            // ERROR_LOADING with whatever name was given.
            if ((null == fileName) || ("".equals(fileName)))
            {
               setStatus(LoadStatus.ERROR_LOADING);
               broadcastError(fileName, null);
               return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
            // A load counts as cancelled if the cancel flag is set or the loader or expander
            // reports cancelled. In that case nothing is published, even if a playlist was
            // read.
            boolean loaded = !cancelled && ((null == loader) || !loader.isCancelled()) && ((null == expander) || !expander.isCancelled());
            if (loaded)
            {
               if (null != playlist)
               {
                  // Successfully loaded playlist
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set before sending so the playlist can be fetched by any receiver as soon as
                  // it gets the broadcast.
                  loadedPlaylist = playlist;
                  loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(loadedIntent);
               }
               else
               {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                  notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
                  // ERROR_LOADING, so receivers can tell the cases apart.
                  notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                  notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                  broadcastManager.sendBroadcast(notLoadedIntent);
               }
            }
            else
            {
               // Cancellation replaces whatever status loadPlaylist left, and it is reported
               // through the error broadcast.
               setStatus(LoadStatus.CANCELLED_LOADING);
               broadcastError(fileName, null);
            }
         }
         else
            if (ACTION_EXPAND.equals(action))
            {
               setStatus(LoadStatus.EXPANDING);

               // Expansion always starts from the playlist currently held, whether it came from a
               // load or from setLoadedPlaylist.
               Playlist playlist = loadedPlaylist;
               if (null != playlist)
               {
                  String playlistId = playlist.id;
                  Playlist expandedPlaylist = null;

                  // A missing extra reads as 0, so callers need to supply all four string-array
                  // resource ids for getStringArray to find them.
                  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  String fileName = intent.getStringExtra(EXTRA_FILENAME);
                  // Saving afterwards needs both the save flag set to true and a filename that is
                  // not empty.
                  boolean eligibleForSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                  if (cancelled)
                  {
                     setStatus(LoadStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlist.id);
                     return;
                  }
                  else
                  {
                     // Expand
                     Resources res = getResources();
                     if (null != res)
                     {
                        // Initialise expander.
                        if (null != (expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)))
                        {
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                           String[] files = res.getStringArray(filesResId);

                           // Set those saved playlist values that are required to persist.
                           expander.defaultCopyright = playlist.copyright;
                           expander.defaultAuthor = playlist.author;
                           expander.defaultDescription = playlist.description;
                           expander.defaultImageUrl = playlist.imageUrl;
                           // The arrays go to setFilesList as files, titles, descriptions, types,
                           // which is not the order they were read in above; the expander also
                           // carries the loaded playlist's id and title.
                           expandedPlaylist = expander.setFilesList(files, titles, descriptions, trackTypeStrings).expand();
                        }
                     }
                  }

                  // An expander cancelled by this point is reported as cancelled, and it is
                  // checked before the expanded result.
                  if ((null != expander) && expander.isCancelled())
                  {
                     setStatus(LoadStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistId);
                  }
                  else
                     if (null != expandedPlaylist)
                     {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told before the broadcast, and the expanded playlist
                        // then replaces the loaded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist)
                        {
                           // Set loaded playlist intent
                           Intent loadedIntent = new Intent();
                           loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                           loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           loadedPlaylist = expandedPlaylist;
                           loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                           broadcastManager.sendBroadcast(loadedIntent);
                        }

                        // Save Expanded Playlist
                        if (eligibleForSave)
                           savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                     }
                     else
                     {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                     }
               }
               else
               {
                  // With no playlist loaded there is neither a filename nor an id to report, so
                  // both extras are left off.
                  setStatus(LoadStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
               }
            }
            else
               if (ACTION_SAVE.equals(action))
               {
                  setStatus(LoadStatus.SAVING);
                  // Saves whatever playlist is held at this moment, which may be the result of an
                  // earlier load or expand.
                  savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
               }
               else
                  if (ACTION_CANCEL.equals(action))
                  {
                     // Cancelling is handled in onStartCommand.
                  }
      }
   }


   /**
    * Runs on the main thread before the intent is queued, which lets a cancel reach a job already
    * running on the worker thread. The cancelled flag is never cleared, so later loads and expands
    * handled by this same instance report cancelled, and stopSelf then ends the service,
    * triggering onDestroy.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, final int startId)
   {
      if (null != intent)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (null != loader)
               loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if (null != expander)
               expander.cancel();
            stopSelf();
         }
      }

      // The super call still queues every intent, including a cancel, which later reaches the
      // empty cancel branch in onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
}
