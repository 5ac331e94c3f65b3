package com.Belrario.dirchihaja;

import static com.Belrario.dirchihaja.AudioplayerActivityTest.dialogText;
import static com.Belrario.dirchihaja.AudioplayerActivityTest.row;
import static com.Belrario.dirchihaja.AudioplayerActivityTest.rows;
import static com.Belrario.dirchihaja.AudioplayerActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The three other audio player screens, each through its own playlist manager and listeners. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void eachScreenExpandsSavesAndListsItsOwnPlaylistAndLoadsItLater() {
        for (String name : Arrays.asList("2a3c9cef1e", "b1e87e7e74", "e9acec968c")) {
            Class<? extends AudioplayerActivity> screen = name.equals("2a3c9cef1e") ? Audioplayer_1580670820_2a3c9cef1e.class
                    : name.equals("b1e87e7e74") ? Audioplayer_1580673050_b1e87e7e74.class : Audioplayer_1580667829_e9acec968c.class;
            ActivityController<? extends AudioplayerActivity> first = start(screen);
            List<String> shown = rows(first.get());
            assertEquals(Arrays.asList("Track 1 READY", "Track 2 READY", "Track 3 READY"), shown);
            assertEquals("http://example.com/audioplayer-" + name + "/track1.mp3", first.get().getPlaylist().tracks.get(0).location);
            assertTrue(first.get().getFileStreamPath("audioplayer_" + name + ".playlist").exists());
            first.destroy();

            first.get().setPlaylist(null);
            List<Intent> loaded = Host.record(first.get().getPlaylistPrefix() + "broadcast.PLAYLIST_LOADED");
            ActivityController<? extends AudioplayerActivity> later = start(screen);
            assertEquals(1, loaded.size());
            assertEquals(shown, rows(later.get()));
            later.destroy();
        }
    }

    @Test
    public void trackInfoOfTheFirstScreenShowsTheYearThroughItsOwnListeners() throws IOException {
        Audioplayer_1580670820_2a3c9cef1e screen = downloadTaggedTrack(Audioplayer_1580670820_2a3c9cef1e.class, "audioplayer_2a3c9cef1e.playlist");
        trackInfo(screen, () -> screen.trackInfoRequested, "Title: Tagged Song\nArtist: An Artist\nAlbum: An Album\nYear: 1999\nComment: \nFile: ",
                "Title: Tagged Song\nArtist: \nAlbum: \nYear: \nComment: \nFile: ");
    }

    @Test
    public void trackInfoOfTheSecondScreenShowsTheGenreThroughItsOwnListeners() throws IOException {
        Audioplayer_1580673050_b1e87e7e74 screen = downloadTaggedTrack(Audioplayer_1580673050_b1e87e7e74.class, "audioplayer_b1e87e7e74.playlist");
        trackInfo(screen, () -> screen.trackInfoShown, "Title: Tagged Song\nArtist: An Artist\nAlbum: An Album\nGenre: 17\nComment: \nFile: ",
                "Title: Tagged Song\nArtist: \nAlbum: \nGenre: \nComment: \nFile: ");
    }

    private static <T extends AudioplayerActivity> T downloadTaggedTrack(Class<T> screenClass, String playlistFile) throws IOException {
        String location = Served.file("song.mp3", "audio/mpeg", Served.tagged("Tagged Song", "An Artist", "An Album", "1999", "A comment", 17));
        AudioplayerActivityTest.savePlaylist(playlistFile, location);
        T screen = start(screenClass).get();
        row(screen, 0).performClick();
        Host.until(() -> rows(screen).equals(Arrays.asList("Tagged Song DOWNLOADED")));
        return screen;
    }

    /** Track info from the tag, then after a timeout from the title and file only, then a toast without a file. */
    private static void trackInfo(AudioplayerActivity screen, BooleanSupplier shown, String fromTag, String fromFallback) {
        String location = screen.getPlaylist().tracks.get(0).location;
        row(screen, 0).performClick();
        Host.until(shown);
        assertEquals(fromTag + location, dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        Host.idle();
        assertFalse(shown.getAsBoolean());

        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        row(screen, 0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(fromFallback + location, dialogText());
        ShadowPausedAsyncTask.reset();

        new File(Host.service(AudioCacheService.class).getFilePath(location)).delete();
        row(screen, 0).performClick();
        Host.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
