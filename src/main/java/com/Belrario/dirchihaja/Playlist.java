/*
 * Holds a playlist's metadata and its ordered tracks, with two helpers that fill it.
 * PlaylistLoader converts between the playlist and a private JSON file: load builds a new Playlist
 * that createPlaylist then returns, while save writes the playlist given to its constructor.
 * PlaylistExpander builds a playlist from four parallel arrays passed to setFilesList, copies its
 * default metadata in, and can be cancelled from another thread. Both helpers go from PENDING to
 * RUNNING to DONE, and the loader ends in FAILED when a call throws.
 */
package com.Belrario.dirchihaja;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader saves it to and loads it from a file in the app's
 * private files, as JSON text; PlaylistExpander builds one from the string arrays of the resources.
 */
public class Playlist {
    public String id;
    public String title;
    public String copyright;
    public String author;
    public String description;
    public String imageUrl;
    /**
     * Track order is kept: load and expand append in file or array order, and save writes them in
     * list order.
     */
    public List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * State never returns to PENDING, so isPending is true only before the first load, save or
     * expand.
     */
    private enum State { PENDING, RUNNING, DONE, FAILED }

    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Set from another thread to cancel the loader; its users check isCancelled() once load()
         * returns.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;

        /**
         * When the file was saved: its last-modified time, in milliseconds.
         */
        public long creationDate;

        private volatile State state = State.PENDING;
        /**
         * Given to the constructor for save; load replaces it as soon as the top-level object
         * parses, even if a later track then fails.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist pPlaylist) {
            playlist = pPlaylist;
        }

        /**
         * Reads the playlist that save() wrote to the private file pName.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context pContext, String pName) throws IOException {
            state = State.RUNNING;
            try {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                FileInputStream in = pContext.openFileInput(pName);
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        text.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // Taken after the read; File.lastModified gives 0 if the file has vanished
                // meanwhile.
                creationDate = pContext.getFileStreamPath(pName).lastModified();

                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // optString with a null fallback makes a missing key come back as null, not as an
                // empty string.
                playlist = new Playlist(json.optString("id", null), json.optString("title", null));
                playlist.copyright = json.optString("copyright", null);
                playlist.author = json.optString("author", null);
                playlist.description = json.optString("description", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                // getJSONArray throws when "tracks" is missing, so such a file fails instead of
                // giving an empty playlist.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("title", null), track.optString("location", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Any throwable, including the wrapped JSONException and a missing file, gets here
                // before DONE is set and leaves the state FAILED.
                if (state != State.DONE) {
                    state = State.FAILED;
                }
            }
        }

        /**
         * @return The playlist that load() read.
         */
        public Playlist createPlaylist(Context pContext) {
            // Returns the held instance itself; without a constructor argument it stays null until
            // load has parsed a file.
            return (playlist);
        }

        /**
         * Writes the playlist given to the constructor to the private file pName.
         */
        public void save(Context pContext, String pName) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Android's JSONObject.put drops the key when the value is null, so null fields
                // are left out and read back as null by load.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("copyright", playlist.copyright);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("imageUrl", playlist.imageUrl);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("location", item.location);
                    track.put("description", item.description);
                    track.put("type", item.type);
                    tracks.put(track);
                }
                json.put("tracks", tracks);

                FileOutputStream out = pContext.openFileOutput(pName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                creationDate = pContext.getFileStreamPath(pName).lastModified();
                state = State.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state != State.DONE) {
                    state = State.FAILED;
                }
            }
        }

        public boolean isPending() {
            return (state == State.PENDING);
        }

        public boolean isRunning() {
            return (state == State.RUNNING);
        }

        /**
         * Reads only cancelMode; neither load nor save checks it, so a cancelled load still runs
         * to its end.
         */
        public boolean isCancelled() {
            return (cancelMode == CancelMode.CANCEL);
        }

        public boolean hasFailed() {
            return (state == State.FAILED);
        }
    }

    public static class PlaylistExpander {
        /**
         * Copied into the expanded playlist's metadata.
         */
        public String defaultCopyright;
        public String defaultAuthor;
        public String defaultDescription;
        public String defaultImageUrl;

        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        private volatile State state = State.PENDING;
        /**
         * Volatile so that cancel() from another thread is seen by the loop in expand.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String pId, String pTitle) {
            id = pId;
            title = pTitle;
        }

        /**
         * Sets the tracks to build: the arrays are matched by index.
         */
        public PlaylistExpander setFilesList(String[] pFiles, String[] pTitles, String[] pDescriptions, String[] pTrackTypes) {
            // expand indexes titles, descriptions and trackTypes by each index into files, so each
            // needs at least files.length entries; with 3 files and 2 titles it throws
            // ArrayIndexOutOfBoundsException at index 2.
            files = pFiles;
            titles = pTitles;
            descriptions = pDescriptions;
            trackTypes = pTrackTypes;
            return (this);
        }

        /**
         * @return A new playlist with a track for each file, or null if cancelled.
         */
        public Playlist expand() {
            // setFilesList must run first; with files still null the loop throws
            // NullPointerException.
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.copyright = defaultCopyright;
            playlist.author = defaultAuthor;
            playlist.description = defaultDescription;
            playlist.imageUrl = defaultImageUrl;
            // Cancellation is checked before each track, so a cancel mid-way stops adding tracks
            // after the current one.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // DONE is set even after a cancel; callers tell the cases apart by the null result or
            // isCancelled.
            state = State.DONE;

            return (cancelled ? null : playlist);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return (cancelled);
        }

        public boolean isRunning() {
            return (state == State.RUNNING);
        }

        public boolean isPending() {
            return (state == State.PENDING);
        }
    }
}
