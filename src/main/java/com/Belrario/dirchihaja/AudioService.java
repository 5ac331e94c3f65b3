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
     * @param pPlaylist The expanded playlist, which replaces the loaded one.
     */
    static void onPlaylistExpanded(Playlist pPlaylist) {
        playlist = pPlaylist;
    }

    @Override
    public IBinder onBind(Intent pIntent) {
        return (null);
    }
}
