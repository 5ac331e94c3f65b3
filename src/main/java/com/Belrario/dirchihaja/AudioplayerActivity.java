/*
 * Shows one playlist's tracks and drives their caching through a bound cache service, reacting to
 * local broadcasts from a playlist manager and from the cache. Playlist broadcasts refill the
 * tracks list. Cache broadcasts redraw the rows, and after a download they start a tag read that
 * may replace the track's title. A tap on a cached track opens dialog 3 and races a tag read
 * against a timer; whichever finishes first cancels the other, fills the info fields and opens
 * dialog 2. The rest of the class reaches the playlist manager, arrays and files only through
 * package-private hooks, which subclasses override.
 */
package com.Belrario.dirchihaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen. It lists its playlist's tracks with their cache status. A tap downloads
 * a track into the audio cache or, once it is cached, shows its track info; a long press cancels
 * its download or deletes its cached file. The other audio player screens override the methods
 * that name their own playlist manager, string arrays, files and listeners.
 */
public class AudioplayerActivity extends Activity {
    /**
     * Extra keys for the playlist manager are this prefix plus a name such as FILES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.Belrario.dirchihaja.PlaylistManager.extra.";
    /**
     * Cache actions are this prefix plus STATUS_CHANGE, DOWNLOADED or LOADED.
     */
    private static final String CACHE_BROADCAST_PREFIX = "com.Belrario.dirchihaja.AudioCache.broadcast.";
    /** How long track info waits for the file's tag before it shows the title and file only. */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /** The path of the last downloaded file whose tag could not be read; shown on the screen. */
    String statusMessage;
    /**
     * Filled by ItemTrackInfoCallback or TrackInfoFallback just before buildTrackInfoText joins
     * them into trackInfoText; they hold only the last track shown.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Holds the track's location, not the cached file's path.
     */
    String infoFile;
    /** Set while dialog 2 shows track info. */
    boolean showingTrackInfo;
    /** Dialog 2's text. */
    String trackInfoText = "";

    /**
     * A copy of the playlist's tracks, replaced whole on each loaded or expanded broadcast; the
     * adapter reads rows from it by position.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final Handler handler = new Handler();
    /**
     * The pending timer of the latest track info request, kept so the read's callback can remove
     * it.
     */
    private Runnable trackInfoFallback;
    /**
     * The latest tag read for track info, kept so the fallback or the callback can cancel it.
     */
    private MetadataTask trackInfoTask;
    /**
     * Null until the service connects and after it disconnects; taps, long presses and row status
     * text check for that.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private TrackAdapter adapter;
    private TextView statusView;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken to be a LocalBinder of the cache service. The service is told
            // this screen's cache file, and the rows are redrawn because their status text was
            // blank until now.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(getCacheFileName());
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action ending in PLAYLIST_NOT_LOADED means there is no saved playlist; the loaded
            // and expanded broadcasts both fall to the else branch.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // First run: make the playlist from this screen's string arrays and save it.
                setPlaylist(new Playlist(getPlaylistFileName(), getTitle().toString()));
                // The four resource ids go out in the order getPlaylistArrays gives them: files,
                // titles, descriptions, track types.
                int[] arrays = getPlaylistArrays();
                startService(createLoadIntent().setAction(getPlaylistPrefix() + "action.EXPAND")
                        .putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0])
                        .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1])
                        .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2])
                        .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3])
                        .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
            } else {
                // Reads the playlist the manager holds statically, not anything carried in the
                // intent.
                tracks.clear();
                tracks.addAll(getPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only DOWNLOADED starts a tag read; STATUS_CHANGE and LOADED just redraw the rows
            // below.
            if ((CACHE_BROADCAST_PREFIX + "DOWNLOADED").equals(intent.getAction())) {
                String location = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");
                // Every track with the downloaded URI gets its own read, so a URI listed twice is
                // read twice, from the same TO_PATH file.
                for (AudioItem item : tracks) {
                    if (item.location.equals(location)) {
                        readMetadata(item, intent.getStringExtra("com.Belrario.dirchihaja.extra.TO_PATH"));
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusView = findViewById(R.id.status);
        RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        // Both receivers are registered before the services below are started, so broadcasts sent
        // in answer to those starts find them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        String prefix = getPlaylistPrefix();
        IntentFilter playlistFilter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST_PREFIX + "STATUS_CHANGE");
        cacheFilter.addAction(CACHE_BROADCAST_PREFIX + "DOWNLOADED");
        cacheFilter.addAction(CACHE_BROADCAST_PREFIX + "LOADED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // The cache service is started as well as bound, so it keeps running after unbindService;
        // the binding gives the service object the taps use.
        startService(new Intent("com.Belrario.dirchihaja.AudioCache.action.START", null, this,
                AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration and the binding from onCreate, then drops any pending timer and
        // tag read so neither acts on the finished screen.
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        cancelTrackInfoFallback(this);
        cancelTrackInfoTask(this);
        super.onDestroy();
    }

    /**
     * The hooks from here to clearTrackInfoFlag are overridden by the other player screens; these
     * base versions name the default manager, arrays and files.
     */
    Intent createLoadIntent() {
        return AudioplayerPlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    String getPlaylistPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    Playlist getPlaylist() {
        return AudioplayerPlaylistManager.getLoadedPlaylist();
    }

    void setPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
    }

    /** The files, titles, descriptions and track types of this screen's playlist. */
    int[] getPlaylistArrays() {
        return new int[] {R.array.audioplayer_files, R.array.audioplayer_titles,
                R.array.audioplayer_descriptions, R.array.audioplayer_track_types};
    }

    String getPlaylistFileName() {
        return "audioplayer.playlist";
    }

    String getCacheFileName() {
        return "audioplayer.cache";
    }

    MetadataTask.MetadataListener createMetadataListener(AudioItem item) {
        return new ItemMetadataListener(this, item);
    }

    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new ItemTrackInfoCallback(this, item);
    }

    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    /**
     * Lets readMetadata show a subclass's own kept path without knowing its field.
     */
    String getKeptMessage() {
        return statusMessage;
    }

    void clearTrackInfoFlag() {
        showingTrackInfo = false;
    }

    /** Puts the title from a downloaded file's tag in the list. */
    static void applyTagTitle(AudioplayerActivity activity, AudioItem item, TrackInfo trackInfo) {
        // An empty tag title keeps the playlist's title; the rows are redrawn either way.
        if (trackInfo.title.length() > 0) {
            item.title = trackInfo.title;
        }
        activity.adapter.notifyDataSetChanged();
    }

    /** Makes dialog 2's text from the fields that the track info listeners set. */
    static void buildTrackInfoText(AudioplayerActivity activity) {
        // The six values fill track_info's placeholders in this order: title, artist, album,
        // genre, comment, file.
        activity.trackInfoText = activity.getString(R.string.track_info, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoGenre, activity.infoComment,
                activity.infoFile);
    }

    /** Stops the track info fallback. */
    static void cancelTrackInfoFallback(AudioplayerActivity activity) {
        activity.handler.removeCallbacks(activity.trackInfoFallback);
    }

    /** Stops the track info read. */
    static void cancelTrackInfoTask(AudioplayerActivity activity) {
        // Null before the first track info request; cancel(true) also asks a read that is still
        // running to be interrupted.
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
        }
    }

    private void readMetadata(AudioItem item, String path) {
        // After the base onPostExecute returns, the status view is set to getKeptMessage(). This
        // happens after every read, so a successful read still shows whatever path an earlier
        // failed read kept, or null if none was.
        new MetadataTask(path, createMetadataListener(item)) {
            @Override
            protected void onPostExecute(TrackInfo trackInfo) {
                super.onPostExecute(trackInfo);
                statusView.setText(getKeptMessage());
            }
        }.execute();
    }

    void onTrackClick(AudioItem item) {
        // Taps before the service connects do nothing.
        if (cacheService == null) {
            return;
        }
        // A cached track opens its info; any other tap asks the service to download it, whatever
        // its current status.
        if (cacheService.isInCache(item.location)) {
            showTrackInfo(item);
        } else {
            cacheService.downloadItem(item.location);
        }
    }

    boolean onTrackLongClick(AudioItem item) {
        if (cacheService == null) {
            // Returning false leaves the long press unhandled until the service connects.
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getItem(item.location).status;
        // A queued or running download is cancelled; any other status, including a track never
        // cached, goes to deleteItem.
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            cacheService.cancelDownload(item.location);
        } else {
            cacheService.deleteItem(item.location);
        }
        return true;
    }

    /** Dialog 3 shows while the cached file's tag is read; dialog 2 then shows the track info. */
    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        String path = cacheService.getFilePath(item.location);
        // Existence is checked once here; if the file is missing, the failure runs at once and no
        // timer or read starts.
        if (new File(path).exists()) {
            trackInfoFallback = createTrackInfoFallback(item);
            // Example: a read still busy after 5000 ms loses to the fallback, which cancels it and
            // shows dialog 2 with only the title and location.
            handler.postDelayed(trackInfoFallback, TRACK_INFO_TIMEOUT_MILLIS);
            trackInfoTask = new MetadataTask(path, createTrackInfoCallback(item));
            trackInfoTask.execute();
        } else {
            createTrackInfoFailure().run();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the waiting dialog and id 2 the track info; any other id goes to the platform.
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading_track_info));
            return progressDialog;
        }
        if (id == 2) {
            // The message is taken from trackInfoText when the dialog is made, so
            // buildTrackInfoText must run before showDialog(2).
            AlertDialog trackInfoDialog = new AlertDialog.Builder(this).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            // Made anew each time, so that it shows the track info of its time.
            trackInfoDialog.setOnDismissListener(dialog -> {
                // Goes through the hook, so each screen clears its own flag.
                clearTrackInfoFlag();
                removeDialog(2);
            });
            return trackInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The lambdas capture this row's item, so a recycled holder gets new listeners on each
            // bind.
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Blank until the service connects; onServiceConnected then redraws every row.
            holder.status.setText(cacheService != null ? cacheService.getItem(item.location).status.name() : "");
            holder.itemView.setOnClickListener(view -> onTrackClick(item));
            holder.itemView.setOnLongClickListener(view -> onTrackLongClick(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
            status = itemView.findViewById(R.id.track_status);
        }
    }

    /**
     * Handles tag reads started after a download: a tag title may replace the row title, and some
     * errors keep their message for the status view.
     */
    static final class ItemMetadataListener implements MetadataTask.MetadataListener {
        final AudioItem item;
        final AudioplayerActivity outer;

        ItemMetadataListener(AudioplayerActivity activity, AudioItem audioitem) {
            outer = activity;
            item = audioitem;
        }

        @Override
        public void onError(String message, int code) {
            // Only codes -3 and -1 store the message; other codes and successful reads leave
            // statusMessage as it was.
            if (code == -3 || code == -1) {
                outer.statusMessage = message;
            }
        }

        @Override
        public void onMetadataLoaded(TrackInfo trackInfo) {
            applyTagTitle(outer, item, trackInfo);
        }
    }

    /**
     * Completes a track info request when the tag read answers; a null result still shows dialog
     * 2, with blank artist, album and genre.
     */
    static final class ItemTrackInfoCallback implements TrackInfoCallback {
        final AudioItem item;
        final AudioplayerActivity outer;

        ItemTrackInfoCallback(AudioplayerActivity activity, AudioItem audioitem) {
            outer = activity;
            item = audioitem;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // Takes down the waiting dialog and removes the timer first, so the fallback does not
            // also fire later.
            outer.removeDialog(3);
            cancelTrackInfoFallback(outer);
            outer.infoTitle = item.title;
            if (null != trackInfo) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment placeholder is always left blank.
            outer.infoComment = "";
            outer.infoFile = item.location;
            buildTrackInfoText(outer);
            // Set before dialog 2 shows; the dialog's dismiss listener clears it.
            outer.showingTrackInfo = true;
            // trackInfoTask still points at this finished read, which is cancelled here.
            cancelTrackInfoTask(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Runs when the tag read has not answered within TRACK_INFO_TIMEOUT_MILLIS.
     */
    static final class TrackInfoFallback implements Runnable {
        final AudioItem item;
        final AudioplayerActivity outer;

        TrackInfoFallback(AudioplayerActivity activity, AudioItem audioitem) {
            outer = activity;
            item = audioitem;
        }

        @Override
        public void run() {
            outer.removeDialog(3);
            cancelTrackInfoFallback(outer);
            // The read is cancelled because its result is no longer used.
            cancelTrackInfoTask(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoFile = item.location;
            buildTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    /**
     * Used when the cached file is missing: the waiting dialog goes, a toast explains, and dialog
     * 2 never shows.
     */
    static final class TrackInfoFailure implements Runnable {
        final AudioplayerActivity outer;

        TrackInfoFailure(AudioplayerActivity activity) {
            outer = activity;
        }

        @Override
        public void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
