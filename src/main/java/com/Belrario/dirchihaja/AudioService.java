package com.Belrario.dirchihaja;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's audio service. The playlist managers hand it each playlist they load, and tell it
 * when that playlist is replaced by its expanded one.
 */
public class AudioService extends Service {
    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist pPlaylist) {
        playlist = pPlaylist;
    }

    /**
     * @param pPlaylist The playlist as it was before expanding.
     */
    static void onPlaylistExpanded(Playlist pPlaylist) {
        if (playlist == pPlaylist) {
            playlist = null;
        }
    }

    @Override
    public IBinder onBind(Intent pIntent) {
        return (null);
    }
}
