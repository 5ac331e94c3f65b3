package com.Belrario.dirchihaja;

import android.content.Intent;

/**
 * An audio player screen with its own playlist manager, string arrays, files and listeners. Its
 * track info shows the genre.
 */
public class Audioplayer_1580673050_b1e87e7e74 extends AudioplayerActivity {
    /** The path of the last downloaded file whose tag could not be read; shown on the screen. */
    String failedMetadataPath;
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
        return new Audioplayer_1580673050_b1e87e7e74$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1580673050_b1e87e7e74$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1580673050_b1e87e7e74$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1580673050_b1e87e7e74$19(this);
    }

    @Override
    String getKeptMessage() {
        return failedMetadataPath;
    }

    @Override
    void clearTrackInfoFlag() {
        trackInfoShown = false;
    }

    static void access$3300(Audioplayer_1580673050_b1e87e7e74 activity, AudioItem item, TrackInfo trackInfo) {
        AudioplayerActivity.access$3300(activity, item, trackInfo);
    }

    /** Makes dialog 2's text, with the genre, from this screen's track fields. */
    static void access$5100(Audioplayer_1580673050_b1e87e7e74 activity) {
        activity.trackInfoText = activity.getString(R.string.track_info, activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackGenre, activity.trackComment,
                activity.trackLocation);
    }

    static void access$5300(Audioplayer_1580673050_b1e87e7e74 activity) {
        AudioplayerActivity.access$5300(activity);
    }

    static void access$5500(Audioplayer_1580673050_b1e87e7e74 activity) {
        AudioplayerActivity.access$5500(activity);
    }
}
