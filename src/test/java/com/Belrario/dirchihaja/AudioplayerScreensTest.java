/*
 * Runs the first-run, reload and track info checks against the other three screen classes through
 * the shared helpers of AudioplayerActivityTest. Each screen keeps its own playlist file and
 * broadcast prefix, and the first two build their track info dialog through their own listeners
 * and flags.
 */
package com.Belrario.dirchihaja;

import static com.Belrario.dirchihaja.AudioplayerActivityTest.downloadTaggedTrack;
import static com.Belrario.dirchihaja.AudioplayerActivityTest.rows;
import static com.Belrario.dirchihaja.AudioplayerActivityTest.start;
import static com.Belrario.dirchihaja.AudioplayerActivityTest.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** The three other audio player screens, each through its own playlist manager and listeners. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreensTest {

    @Before
    public void setUp() {
        Host.reset();
    }

    @Test
    public void eachScreenExpandsSavesAndListsItsOwnPlaylistAndLoadsItLater() {
        // Each name selects a screen class and also appears in the expected track location and
        // playlist file name.
        for (String name : Arrays.asList("2a3c9cef1e", "b1e87e7e74", "e9acec968c")) {
            Class<? extends AudioplayerActivity> screen = name.equals("2a3c9cef1e") ? Audioplayer_1580670820_2a3c9cef1e.class
                    : name.equals("b1e87e7e74") ? Audioplayer_1580673050_b1e87e7e74.class : Audioplayer_1580667829_e9acec968c.class;
            ActivityController<? extends AudioplayerActivity> first = start(screen);
            List<String> shown = rows(first.get());
            assertEquals(Arrays.asList("Track 1 READY", "Track 2 READY", "Track 3 READY"), shown);
            assertEquals("http://example.com/audioplayer-" + name + "/track1.mp3", first.get().getPlaylist().tracks.get(0).location);
            assertTrue(first.get().getFileStreamPath("audioplayer_" + name + ".playlist").exists());
            first.destroy();

            // Clearing the playlist makes the next screen of this class load it from its file,
            // seen as one PLAYLIST_LOADED under the screen's own prefix.
            first.get().setPlaylist(null);
            List<Intent> loaded = Host.record(first.get().getPlaylistPrefix() + "broadcast.PLAYLIST_LOADED");
            ActivityController<? extends AudioplayerActivity> later = start(screen);
            assertEquals(1, loaded.size());
            assertEquals(shown, rows(later.get()));
            // Destroying the later screen before the next pass leaves no instance of one class
            // running alongside the next.
            later.destroy();
        }
    }

    @Test
    public void trackInfoOfTheFirstScreenShowsTheYearThroughItsOwnListeners() throws IOException {
        Audioplayer_1580670820_2a3c9cef1e screen = downloadTaggedTrack(Audioplayer_1580670820_2a3c9cef1e.class, "audioplayer_2a3c9cef1e.playlist");
        // This screen shows a Year line from the tag instead of Genre, and uses trackInfoRequested
        // as its flag.
        trackInfo(screen, () -> screen.trackInfoRequested, "Title: Tagged Song\nArtist: An Artist\nAlbum: An Album\nYear: 1999\nComment: \nFile: ",
                "Title: Tagged Song\nArtist: \nAlbum: \nYear: \nComment: \nFile: ");
    }

    @Test
    public void trackInfoOfTheSecondScreenShowsTheGenreThroughItsOwnListeners() throws IOException {
        Audioplayer_1580673050_b1e87e7e74 screen = downloadTaggedTrack(Audioplayer_1580673050_b1e87e7e74.class, "audioplayer_b1e87e7e74.playlist");
        // This screen shows Genre, as the main screen does, but uses trackInfoShown as its flag.
        trackInfo(screen, () -> screen.trackInfoShown, "Title: Tagged Song\nArtist: An Artist\nAlbum: An Album\nGenre: 17\nComment: \nFile: ",
                "Title: Tagged Song\nArtist: \nAlbum: \nGenre: \nComment: \nFile: ");
    }
}
