package com.Belrario.dirchihaja;

import android.content.Intent;

/**
 * An audio player screen with its own playlist manager, string arrays, files and listeners. Its
 * track info shows the year.
 */
public class Audioplayer_1580670820_2a3c9cef1e extends AudioplayerActivity {
    /** The path of the last downloaded file whose tag could not be read; shown on the screen. */
    String apiKey;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    /** Set while dialog 2 shows track info. */
    boolean trackInfoRequested;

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

    @Override
    MetadataTask.MetadataListener createMetadataListener(AudioItem item) {
        return new Audioplayer_1580670820_2a3c9cef1e$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1580670820_2a3c9cef1e$17(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audioplayer_1580670820_2a3c9cef1e$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1580670820_2a3c9cef1e$19(this);
    }

    @Override
    String getKeptMessage() {
        return apiKey;
    }

    @Override
    void clearTrackInfoFlag() {
        trackInfoRequested = false;
    }

    static void access$3300(Audioplayer_1580670820_2a3c9cef1e activity, AudioItem item, TrackInfo trackInfo) {
        AudioplayerActivity.access$3300(activity, item, trackInfo);
    }

    /** Makes dialog 2's text, with the year, from this screen's track fields. */
    static void access$5100(Audioplayer_1580670820_2a3c9cef1e activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_year, activity.trackTitle,
                activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackComment,
                activity.trackLocation);
    }

    static void access$5300(Audioplayer_1580670820_2a3c9cef1e activity) {
        AudioplayerActivity.access$5300(activity);
    }

    static void access$5500(Audioplayer_1580670820_2a3c9cef1e activity) {
        AudioplayerActivity.access$5500(activity);
    }
}
