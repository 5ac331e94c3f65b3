package com.Belrario.dirchihaja;

/**
 * What a track's ID3v1 tag holds.
 */
public class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String comment;
    String genre;
}
