/*
 * Points every hook of the base screen at a second playlist manager, its own string arrays and
 * files, and its own track info types. The nested classes reuse the base names, so inside this
 * class each factory builds the local one, which writes this class's fields instead of the base
 * info fields. The base flow of dialogs, timer, race and cancellation runs unchanged, while the
 * dialog text shows a year where the base shows a genre.
 */
package com.Belrario.dirchihaja;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio player screen with its own playlist manager, string arrays, files and listeners. Its
 * track info shows the year.
 */
public class Audioplayer_1580670820_2a3c9cef1e extends AudioplayerActivity {
    /** The path of the last downloaded file whose tag could not be read; shown on the screen. */
    String failedMetadataPath;
    /**
     * Filled by this class's callback or fallback, then joined by its buildTrackInfoText; the base
     * info fields are not written on this screen.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    /**
     * Holds the track's location, not the cached file's path.
     */
    String trackLocation;
    /** Set while dialog 2 shows track info. */
    boolean trackInfoRequested;

    /**
     * Each override names this screen's manager, arrays or files; the base class calls them from
     * onCreate and from its playlist receiver.
     */
    @Override
    Intent createLoadIntent() {
        return Audioplayer_1580670820_2a3c9cef1e_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1580670820_2a3c9cef1e_PlaylistManager.prefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1580670820_2a3c9cef1e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1580670820_2a3c9cef1e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        return new int[] {R.array.audioplayer_2a3c9cef1e_files, R.array.audioplayer_2a3c9cef1e_titles,
                R.array.audioplayer_2a3c9cef1e_descriptions, R.array.audioplayer_2a3c9cef1e_track_types};
    }

    @Override
    String getPlaylistFileName() {
        return "audioplayer_2a3c9cef1e.playlist";
    }

    @Override
    String getCacheFileName() {
        return "audioplayer_2a3c9cef1e.cache";
    }

    /**
     * These four factories are needed: the base versions would build the base listeners, which
     * fill the base fields that this screen's dialog text never reads.
     */
    @Override
    MetadataTask.MetadataListener createMetadataListener(AudioItem item) {
        return new ItemMetadataListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
    }

    /**
     * Makes the base readMetadata show this screen's failedMetadataPath.
     */
    @Override
    String getKeptMessage() {
        return failedMetadataPath;
    }

    /**
     * Called by dialog 2's dismiss listener in the base class.
     */
    @Override
    void clearTrackInfoFlag() {
        trackInfoRequested = false;
    }

    /** Makes dialog 2's text, with the year, from this screen's track fields. */
    static void buildTrackInfoText(Audioplayer_1580670820_2a3c9cef1e activity) {
        // Inside the nested classes below, a call with this class's instance picks this overload
        // over the base one, because its parameter type is more specific. The six values fill
        // track_info_year as title, artist, album, year, comment and file.
        activity.trackInfoText = activity.getString(R.string.track_info_year, activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackComment,
                activity.trackLocation);
    }

    static final class ItemMetadataListener implements MetadataTask.MetadataListener {
        final Audioplayer_1580670820_2a3c9cef1e outer;
        final AudioItem item;

        ItemMetadataListener(Audioplayer_1580670820_2a3c9cef1e outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackInfo pMetadata) {
            // Uses the base applyTagTitle, which redraws the base adapter's rows.
            applyTagTitle(outer, item, pMetadata);
        }

        @Override
        public final void onError(String pPath, int pCode) {
            // Only these result codes keep the returned path
            if (pCode == -3 || pCode == -1) {
                // Any other result code leaves the earlier path in place.
                outer.failedMetadataPath = pPath;
            }
        }
    }

    static final class ItemTrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1580670820_2a3c9cef1e outer;
        final AudioItem item;

        ItemTrackInfoCallback(Audioplayer_1580670820_2a3c9cef1e outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo pTrackInfo) {
            // Replace the waiting dialog with the track info dialog
            outer.removeDialog(3);
            // The timer and task fields belong to the base class, so these base helpers stop this
            // screen's timer and read.
            cancelTrackInfoFallback(outer);
            outer.trackTitle = item.title;
            if (pTrackInfo != null) {
                outer.trackArtist = pTrackInfo.artist;
                outer.trackAlbum = pTrackInfo.album;
                // The year takes the place that genre has in the base dialog.
                outer.trackYear = pTrackInfo.year;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackYear = "";
            }
            outer.trackComment = "";
            outer.trackLocation = item.location;
            buildTrackInfoText(outer);
            // Set before dialog 2 shows; clearTrackInfoFlag resets it on dismiss.
            outer.trackInfoRequested = true;
            cancelTrackInfoTask(outer);
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1580670820_2a3c9cef1e outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1580670820_2a3c9cef1e outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Show the track info dialog without fetched details
            outer.removeDialog(3);
            cancelTrackInfoFallback(outer);
            // The read is cancelled because its result is no longer used.
            cancelTrackInfoTask(outer);
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackComment = "";
            outer.trackLocation = item.location;
            buildTrackInfoText(outer);
            outer.trackInfoRequested = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1580670820_2a3c9cef1e outer;

        TrackInfoFailure(Audioplayer_1580670820_2a3c9cef1e outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // As in the base class, only a toast follows and dialog 2 never shows.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
