/*
 * Adapts the shared audio player screen to one playlist by supplying its playlist manager's load
 * intent, prefix and current playlist, plus its resource arrays, file names and callback objects.
 * Metadata results go to applyTagTitle, or for error codes -1 and -3 the failing path is kept and
 * later returned by getKeptMessage. A track info request ends in one of three ways.
 * ItemTrackInfoCallback and TrackInfoFallback fill the track fields, build the text through
 * buildTrackInfoText, set trackInfoShown and show dialog 2. TrackInfoFailure only removes dialog 3
 * and shows a toast.
 */
package com.Belrario.dirchihaja;

import android.content.Intent;
import android.widget.Toast;

/**
 * An audio player screen with its own playlist manager, string arrays, files and listeners. Its
 * track info shows the genre.
 */
public class Audioplayer_1580673050_b1e87e7e74 extends AudioplayerActivity {
    /** The path of the last downloaded file whose tag could not be read; shown on the screen. */
    String failedMetadataPath;
    /**
     * These track fields are filled by ItemTrackInfoCallback or TrackInfoFallback just before
     * buildTrackInfoText reads them, and an empty string marks a detail that was not looked up.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /** Set while dialog 2 shows track info. */
    boolean trackInfoShown;

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1580673050_b1e87e7e74_PlaylistManager.newLoadIntent(this, getPlaylistFileName());
    }

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1580673050_b1e87e7e74_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1580673050_b1e87e7e74_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1580673050_b1e87e7e74_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        return new int[] {R.array.audioplayer_b1e87e7e74_files, R.array.audioplayer_b1e87e7e74_titles,
                R.array.audioplayer_b1e87e7e74_descriptions, R.array.audioplayer_b1e87e7e74_track_types};
    }

    @Override
    String getPlaylistFileName() {
        return "audioplayer_b1e87e7e74.playlist";
    }

    @Override
    String getCacheFileName() {
        return "audioplayer_b1e87e7e74.cache";
    }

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

    @Override
    String getKeptMessage() {
        // This stays null until ItemMetadataListener.onError records a path for code -1 or -3, and
        // each later such failure overwrites it.
        return failedMetadataPath;
    }

    @Override
    void clearTrackInfoFlag() {
        // Undoes the flag that ItemTrackInfoCallback and TrackInfoFallback set just before showing
        // dialog 2.
        trackInfoShown = false;
    }

    /** Makes dialog 2's text, with the genre, from this screen's track fields. */
    static void buildTrackInfoText(Audioplayer_1580673050_b1e87e7e74 activity) {
        // The track_info format gets six arguments in the order title, artist, album, genre,
        // comment, location, so its placeholders must expect them in that order.
        activity.trackInfoText = activity.getString(R.string.track_info, activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment,
                activity.trackLocation);
    }

    static final class ItemMetadataListener implements MetadataTask.MetadataListener {
        final Audioplayer_1580673050_b1e87e7e74 outer;
        final AudioItem item;

        ItemMetadataListener(Audioplayer_1580673050_b1e87e7e74 activity,
                AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(TrackInfo trackMetadata) {
            applyTagTitle(outer, item, trackMetadata);
        }

        @Override
        public final void onError(String path, int code) {
            // remember the path for the error codes -3 and -1
            if (code == -3 || code == -1) {
                // In MetadataTask, -1 means the file could not be read, and -3 means it is shorter
                // than 128 bytes or lacks the TAG marker; any other code leaves the kept path
                // unchanged.
                outer.failedMetadataPath = path;
            }
        }
    }

    static final class ItemTrackInfoCallback implements TrackInfoCallback {
        final Audioplayer_1580673050_b1e87e7e74 outer;
        final AudioItem item;

        ItemTrackInfoCallback(Audioplayer_1580673050_b1e87e7e74 activity,
                AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            // TrackInfoFallback.run makes the same two cancellations, so whichever of the two runs
            // does the clean-up for the request.
            cancelTrackInfoFallback(outer);
            outer.trackTitle = item.title;
            // fill in the looked-up details, or leave them empty
            if (trackInfo != null) {
                // MetadataTask passes null here when the file has no tag or cannot be read, and
                // then the lines below put empty strings in place of the tag values. The title and
                // location always come from the item, never from the tag, and the comment is
                // always empty.
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackGenre = trackInfo.genre;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            outer.trackComment = "";
            outer.trackLocation = item.location;
            buildTrackInfoText(outer);
            outer.trackInfoShown = true;
            // Here the lookup task is cancelled after the fields are filled, while the fallback
            // cancels it before filling them.
            cancelTrackInfoTask(outer);
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFallback implements Runnable {
        final Audioplayer_1580673050_b1e87e7e74 outer;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1580673050_b1e87e7e74 activity,
                AudioItem item) {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Makes the same cancellations as ItemTrackInfoCallback, then shows dialog 2 with an
            // empty artist, album and genre.
            outer.removeDialog(3);
            cancelTrackInfoFallback(outer);
            cancelTrackInfoTask(outer);
            // show the dialog with only the item's own title and location
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";
            outer.trackLocation = item.location;
            buildTrackInfoText(outer);
            outer.trackInfoShown = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1580673050_b1e87e7e74 outer;

        TrackInfoFailure(Audioplayer_1580673050_b1e87e7e74 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // Track fields and trackInfoShown keep whatever an earlier request left, since this
            // only removes dialog 3 and shows a long toast.
            outer.removeDialog(3);
            Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
        }
    }
}
