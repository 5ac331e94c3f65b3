package com.Belrario.dirchihaja;

/**
 * Answers a track info request with the track's tag, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
