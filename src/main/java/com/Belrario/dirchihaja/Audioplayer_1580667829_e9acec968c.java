/*
 * Runs the shared audio player screen on a second playlist. Each override swaps in
 * Audioplayer_1580667829_e9acec968c_PlaylistManager and e9acec968c-named arrays and files, so this
 * screen's playlist and cache stay apart from the base screen's.
 */
package com.Belrario.dirchihaja;

import android.content.Intent;

/**
 * An audio player screen with its own playlist manager, string arrays and files.
 */
public class Audioplayer_1580667829_e9acec968c extends AudioplayerActivity {

    @Override
    Intent createLoadIntent() {
        return Audioplayer_1580667829_e9acec968c_PlaylistManager.createLoadIntent(this, getPlaylistFileName());
    }

    @Override
    String getPlaylistPrefix() {
        return Audioplayer_1580667829_e9acec968c_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1580667829_e9acec968c_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1580667829_e9acec968c_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] getPlaylistArrays() {
        // Keep this order: files, titles, descriptions, track types. The expand intent reads
        // arrays[0] to arrays[3] in that order.
        return new int[] {R.array.audioplayer_e9acec968c_files, R.array.audioplayer_e9acec968c_titles,
                R.array.audioplayer_e9acec968c_descriptions, R.array.audioplayer_e9acec968c_track_types};
    }

    @Override
    String getPlaylistFileName() {
        return "audioplayer_e9acec968c.playlist";
    }

    @Override
    String getCacheFileName() {
        // This name must differ from the base screen's, or both screens would share one cache map.
        return "audioplayer_e9acec968c.cache";
    }
}
