package com.Belrario.dirchihaja;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3v1 tag from the last 128 bytes of a cached file off the main thread, and answers
 * on the main thread.
 */
class MetadataTask extends AsyncTask<Void, Void, TrackInfo> {

    interface MetadataListener {
        void onMetadataLoaded(TrackInfo trackInfo);

        void onError(String path, int code);
    }

    private static final int TAG_SIZE = 128;

    private final String path;
    private final MetadataListener listener;
    private final TrackInfoCallback callback;
    /** -1: the file can't be read; -3: it has no tag. */
    private int errorCode;

    MetadataTask(String path, MetadataListener listener) {
        this.path = path;
        this.listener = listener;
        this.callback = null;
    }

    MetadataTask(String path, TrackInfoCallback callback) {
        this.path = path;
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(Void... params) {
        byte[] tag = new byte[TAG_SIZE];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            if (file.length() < TAG_SIZE) {
                errorCode = -3;
                return null;
            }
            file.seek(file.length() - TAG_SIZE);
            file.readFully(tag);
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
            errorCode = -3;
            return null;
        }
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.title = field(tag, 3, 30);
        trackInfo.artist = field(tag, 33, 30);
        trackInfo.album = field(tag, 63, 30);
        trackInfo.year = field(tag, 93, 4);
        trackInfo.comment = field(tag, 97, 30);
        // 255 means no genre; any other byte is the genre's number.
        int genre = tag[127] & 0xFF;
        trackInfo.genre = genre == 255 ? "" : String.valueOf(genre);
        return trackInfo;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        } else if (trackInfo != null) {
            listener.onMetadataLoaded(trackInfo);
        } else {
            listener.onError(path, errorCode);
        }
    }

    /** A fixed-size text field, cut at its first NUL and trimmed. */
    private static String field(byte[] tag, int offset, int length) {
        String value = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
        int end = value.indexOf('\0');
        return (end < 0 ? value : value.substring(0, end)).trim();
    }
}
