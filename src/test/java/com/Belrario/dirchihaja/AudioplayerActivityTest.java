/*
 * Tests the main audio player screen under Robolectric: the playlist it builds and saves on first
 * run, reloading it later, tapping a track to download it, long press to delete or cancel, the
 * track info dialog with its timeout fallback and toast, and how many grid columns the list gets.
 * Its static helpers are package-visible and shared with AudioplayerScreensTest. start builds a
 * screen together with the cache service it binds. rows reads the list as text, e.g. "Track 1
 * READY". downloadTaggedTrack and trackInfo carry a screen from a saved one-track playlist to a
 * tagged download and then through all three track info outcomes.
 */
package com.Belrario.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    /** Starts a screen as Android starts it, with the cache service it binds, and runs what it starts. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // The service is registered with Host before setup(), which takes the screen through
        // create and resume, because the screen binds the service during that.
        Host.bind(AudioCacheService.class);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        Host.drain();
        return controller;
    }

    /** The rows that the screen's list shows: title, then cache status. */
    static List<String> rows(Activity screen) {
        // Idling the main looper for 100 ms lets pending layout and list updates land; only rows
        // attached to the list are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.track_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.track_status)).getText());
        }
        return rows;
    }

    static View row(Activity screen, int index) {
        // rows is called for its idling, so the row returned is laid out with current data.
        rows(screen);
        return ((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(index);
    }

    /** Saves a playlist of one track at location, as an earlier run of the screen would have. */
    static void savePlaylist(String fileName, String location) throws IOException {
        // One track titled "Track" at location, saved under fileName with the same loader the
        // screen uses.
        Playlist playlist = new Playlist("served", "Served");
        playlist.tracks.add(new AudioItem("Track", location, "", "audio/mpeg"));
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), fileName);
    }

    static String dialogText() {
        // Fails unless the latest dialog is showing, then returns its message text.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstRunExpandsAndSavesItsPlaylistAndALaterRunLoadsIt() {
        ActivityController<AudioplayerActivity> first = start(AudioplayerActivity.class);
        List<String> shown = rows(first.get());
        System.out.println(first.get().getTitle() + " shows:\n  " + String.join("\n  ", shown));
        // A first run lists three built-in tracks, all READY, and writes audioplayer.playlist.
        assertEquals(Arrays.asList("Track 1 READY", "Track 2 READY", "Track 3 READY"), shown);
        assertTrue(first.get().getFileStreamPath("audioplayer.playlist").exists());
        first.destroy();

        // Clearing the in-memory playlist makes the later screen load it from the file, which
        // shows up as exactly one PLAYLIST_LOADED broadcast.
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        List<Intent> loaded = Host.record(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        ActivityController<AudioplayerActivity> later = start(AudioplayerActivity.class);
        assertEquals(1, loaded.size());
        assertEquals(shown, rows(later.get()));
    }

    /** Starts the screen with a saved playlist of one track served with a tag, and taps it to download it. */
    static <T extends AudioplayerActivity> T downloadTaggedTrack(Class<T> screenClass, String playlistFile) throws IOException {
        // The body carries a tag with title, artist, album, year, comment and genre 17.
        String location = Served.file("song.mp3", "audio/mpeg", Served.tagged("Tagged Song", "An Artist", "An Album", "1999", "A comment", 17));
        savePlaylist(playlistFile, location);
        T screen = start(screenClass).get();
        row(screen, 0).performClick();
        // The tap downloads the track, and the row's title changes from "Track" to the tag's title
        // once the status is DOWNLOADED.
        Host.until(() -> rows(screen).equals(Arrays.asList("Tagged Song DOWNLOADED")));
        return screen;
    }

    /** Track info from the tag, then after a timeout from the title and file only, then a toast without a file. */
    static void trackInfo(AudioplayerActivity screen, BooleanSupplier shown, String fromTag, String fromFallback) {
        String location = screen.getPlaylist().tracks.get(0).location;
        row(screen, 0).performClick();
        Host.until(shown);
        // The dialog text is the field lines followed by the track's location.
        assertEquals(fromTag + location, dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        Host.idle();
        // Dismissing the dialog must clear the screen's showing flag, or the next check would pass
        // without a new dialog.
        assertFalse(shown.getAsBoolean());

        // The tag's read never ends: after the timeout, the fallback shows the title and file only.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        row(screen, 0).performClick();
        // Six seconds of main-looper time pass the timeout, and the fallback dialog has only the
        // title and the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(shown.getAsBoolean());
        assertEquals(fromFallback + location, dialogText());
        // Restores the normal executor so later reads and tests run again.
        ShadowPausedAsyncTask.reset();

        // With the cached file deleted, the tap gives the unable_to_get_track_info toast instead
        // of a dialog.
        new File(Host.service(AudioCacheService.class).getFilePath(location)).delete();
        row(screen, 0).performClick();
        Host.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapDownloadsATrackIntoTheCacheWithItsTitleFromTheTagAndLongPressDeletesIt() throws IOException {
        AudioplayerActivity screen = downloadTaggedTrack(AudioplayerActivity.class, "audioplayer.playlist");
        File cached = new File(Host.service(AudioCacheService.class).getFilePath(screen.getPlaylist().tracks.get(0).location));
        assertTrue(cached.exists());

        row(screen, 0).performLongClick();
        // A long press on a downloaded track deletes the cache file and sets its status back to
        // READY.
        Host.until(() -> !cached.exists() && rows(screen).equals(Arrays.asList("Tagged Song READY")));
    }

    @Test
    public void trackInfoShowsTheTagThenFallsBackAfterATimeoutAndToAToastWithoutAFile() throws IOException {
        AudioplayerActivity screen = downloadTaggedTrack(AudioplayerActivity.class, "audioplayer.playlist");
        // This screen shows Genre with the tag's number 17 and no Year line.
        trackInfo(screen, () -> screen.showingTrackInfo, "Title: Tagged Song\nArtist: An Artist\nAlbum: An Album\nGenre: 17\nComment: \nFile: ",
                "Title: Tagged Song\nArtist: \nAlbum: \nGenre: \nComment: \nFile: ");
    }

    @Test
    public void aFileWithoutATagKeepsItsPathAsTheScreensStatusMessage() throws IOException {
        // 500 zero bytes have no tag, so the screen's status text shows the cache path and the row
        // keeps the title "Track".
        String location = Served.file("untagged.mp3", "audio/mpeg", new byte[500]);
        savePlaylist("audioplayer.playlist", location);
        AudioplayerActivity screen = start(AudioplayerActivity.class).get();

        row(screen, 0).performClick();
        String path = Host.service(AudioCacheService.class).getFilePath(location);
        TextView status = (TextView) screen.findViewById(R.id.status);
        Host.until(() -> path.equals(status.getText().toString()));
        assertEquals(Arrays.asList("Track DOWNLOADED"), rows(screen));
    }

    @Test
    public void longPressOnADownloadingTrackCancelsItsDownload() throws IOException {
        String location = Served.file("song.mp3", "audio/mpeg", new byte[10]);
        savePlaylist("audioplayer.playlist", location);
        AudioplayerActivity screen = start(AudioplayerActivity.class).get();

        row(screen, 0).performClick();
        // Right after the tap, before any drain, the row reads QUEUED.
        assertEquals(Arrays.asList("Track QUEUED"), rows(screen));
        // A long press while the track is queued starts a CANCEL intent for FileDownloader with
        // the track's location as FROM_URI; it is the last service started.
        row(screen, 0).performLongClick();
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent cancel = started.get(started.size() - 1);
        assertEquals("com.Belrario.dirchihaja.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(location, cancel.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI"));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void aWiderListGetsMoreColumnsOnceItIsLaidOut() {
        ActivityController<AudioplayerActivity> controller = start(AudioplayerActivity.class);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.track_list);
        rows(controller.get());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Taken off screen and put back, the list keeps its columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        // Removing the list and adding it back does not change its column count.
        parent.removeView(list);
        parent.addView(list);
        rows(controller.get());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aListNoWiderThanTheGridKeepsOneColumnAndLetsGoOfItsAdapterWhenDestroyed() {
        ActivityController<AudioplayerActivity> controller = start(AudioplayerActivity.class);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.track_list);
        rows(controller.get());
        // At the default screen size the list keeps one column, and destroying the screen leaves
        // the list without an adapter.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
