/*
 * Drives each of the four playlist managers through its expand, save, load and cancel actions, and
 * checks the local broadcasts and the stored LoadStatus that result. Each test loops over
 * MANAGERS, so one body covers every manager through the references held in Manager. run registers
 * a recorder, starts the intents and drains them through Host, so every intent of one call is
 * delivered before its broadcasts are read. The application's files and preferences carry over
 * from one manager to the next within a test.
 */
package com.Belrario.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The four playlist managers, each started with intents as the screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this fixed string plus a suffix such as "FILENAME" and are the same for all
     * four managers, while action and broadcast names use each manager's own prefix.
     */
    private static final String EXTRA = "com.Belrario.dirchihaja.PlaylistManager.extra.";

    /** One manager under its own names: helpers in the order isExpanding, isLoadingOrExpanding, isSavingOrExpanding. */
    private static final class Manager {
        /**
         * The service class that action intents are addressed to explicitly.
         */
        final Class<?> cls;
        /**
         * Put before "action." and "broadcast." to build intent and broadcast names; with its last
         * character dropped it also names the manager's preferences.
         */
        final String prefix;
        /**
         * The manager's own factory for a load intent, taking the file name to load.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        /**
         * Reads the manager's current playlist; set writes it, so tests can give expand and save a
         * playlist or none.
         */
        final Supplier<Playlist> get;
        final Consumer<Playlist> set;
        /**
         * Reads the manager's stored LoadStatus from its preferences.
         */
        final Function<ContextWrapper, LoadStatus> status;
        final List<Predicate<ContextWrapper>> helpers;
        /**
         * Four string-array resource ids, in the order files, titles, descriptions, track types;
         * expandAndSave and the track comparison index them 0 to 3 in that order.
         */
        final int[] arrays;

        Manager(Class<?> cls, String prefix, BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> get,
                Consumer<Playlist> set, Function<ContextWrapper, LoadStatus> status,
                List<Predicate<ContextWrapper>> helpers, int... arrays) {
            this.cls = cls;
            this.prefix = prefix;
            this.loadIntent = loadIntent;
            this.get = get;
            this.set = set;
            this.status = status;
            this.helpers = helpers;
            this.arrays = arrays;
        }
    }

    private static final Manager[] MANAGERS = {
        new Manager(AudioplayerPlaylistManager.class, AudioplayerPlaylistManager.getActionPrefix(),
                AudioplayerPlaylistManager::createLoadIntent, AudioplayerPlaylistManager::getLoadedPlaylist,
                AudioplayerPlaylistManager::setLoadedPlaylist, AudioplayerPlaylistManager::readStatus,
                Arrays.asList(AudioplayerPlaylistManager::isExpanding,
                        AudioplayerPlaylistManager::isLoadingOrExpanding,
                        AudioplayerPlaylistManager::isSavingOrExpanding),
                R.array.audioplayer_files, R.array.audioplayer_titles,
                R.array.audioplayer_descriptions, R.array.audioplayer_track_types),
        new Manager(Audioplayer_1580670820_2a3c9cef1e_PlaylistManager.class,
                Audioplayer_1580670820_2a3c9cef1e_PlaylistManager.prefix(),
                Audioplayer_1580670820_2a3c9cef1e_PlaylistManager::createLoadIntent,
                Audioplayer_1580670820_2a3c9cef1e_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1580670820_2a3c9cef1e_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1580670820_2a3c9cef1e_PlaylistManager::readStatus,
                Arrays.asList(Audioplayer_1580670820_2a3c9cef1e_PlaylistManager::isExpanding,
                        Audioplayer_1580670820_2a3c9cef1e_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1580670820_2a3c9cef1e_PlaylistManager::isSavingOrExpanding),
                R.array.audioplayer_2a3c9cef1e_files, R.array.audioplayer_2a3c9cef1e_titles,
                R.array.audioplayer_2a3c9cef1e_descriptions, R.array.audioplayer_2a3c9cef1e_track_types),
        new Manager(Audioplayer_1580673050_b1e87e7e74_PlaylistManager.class,
                Audioplayer_1580673050_b1e87e7e74_PlaylistManager.getPrefix(),
                Audioplayer_1580673050_b1e87e7e74_PlaylistManager::newLoadIntent,
                Audioplayer_1580673050_b1e87e7e74_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1580673050_b1e87e7e74_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1580673050_b1e87e7e74_PlaylistManager::readStatus,
                Arrays.asList(Audioplayer_1580673050_b1e87e7e74_PlaylistManager::isExpanding,
                        Audioplayer_1580673050_b1e87e7e74_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1580673050_b1e87e7e74_PlaylistManager::isSavingOrExpanding),
                R.array.audioplayer_b1e87e7e74_files, R.array.audioplayer_b1e87e7e74_titles,
                R.array.audioplayer_b1e87e7e74_descriptions, R.array.audioplayer_b1e87e7e74_track_types),
        new Manager(Audioplayer_1580667829_e9acec968c_PlaylistManager.class,
                Audioplayer_1580667829_e9acec968c_PlaylistManager.getActionPrefix(),
                Audioplayer_1580667829_e9acec968c_PlaylistManager::createLoadIntent,
                Audioplayer_1580667829_e9acec968c_PlaylistManager::getLoadedPlaylist,
                Audioplayer_1580667829_e9acec968c_PlaylistManager::setLoadedPlaylist,
                Audioplayer_1580667829_e9acec968c_PlaylistManager::readStatus,
                Arrays.asList(Audioplayer_1580667829_e9acec968c_PlaylistManager::isExpanding,
                        Audioplayer_1580667829_e9acec968c_PlaylistManager::isLoadingOrExpanding,
                        Audioplayer_1580667829_e9acec968c_PlaylistManager::isSavingOrExpanding),
                R.array.audioplayer_e9acec968c_files, R.array.audioplayer_e9acec968c_titles,
                R.array.audioplayer_e9acec968c_descriptions, R.array.audioplayer_e9acec968c_track_types),
    };

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears local receivers and registered caches, so nothing a previous test registered
        // receives or answers this test's intents.
        Host.reset();
    }

    /**
     * For example, action "SAVE" becomes prefix + "action.SAVE"; the filename extra is put even
     * when null, as for CANCEL.
     */
    private Intent action(Manager m, String action, String filename) {
        return new Intent(m.prefix + "action." + action, null, app, m.cls).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The four array ids tell the manager what to expand from, and SAVE_AFTER_EXPANDING makes it
     * also save the result under filename.
     */
    private Intent expandAndSave(Manager m, String filename) {
        return action(m, "EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", m.arrays[0])
                .putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1]).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2])
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3]).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intents and returns the manager's local broadcasts, each as "ACTION[ STATUS][ id];". */
    private String run(Manager m, Intent... intents) {
        String b = m.prefix + "broadcast.";
        // Registered before any intent starts so no broadcast is missed; the receiver stays
        // registered for the rest of the test, but each call gets a new list.
        List<Intent> got = Host.record(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
                b + "PLAYLIST_SAVED", b + "ERROR");
        // startService only queues the intent; Host.drain then delivers every queued intent in
        // order and runs the IntentService's queue.
        for (Intent intent : intents) app.startService(intent);
        Host.drain();
        StringBuilder s = new StringBuilder();
        for (Intent intent : got) {
            // Strips the prefix, so prefix + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
            s.append(intent.getAction().substring(b.length()));
            if (intent.hasExtra(EXTRA + "STATUS")) s.append(' ').append(intent.getStringExtra(EXTRA + "STATUS"));
            // Status comes before the id, giving for example "ERROR CANCELLED_EXPANDING pl;".
            if (intent.hasExtra(EXTRA + "PLAYLIST_ID")) s.append(' ').append(intent.getStringExtra(EXTRA + "PLAYLIST_ID"));
            s.append(';');
        }
        return s.toString();
    }

    @Test
    public void expandSavesAndLoadReadsItBack() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist playlist = new Playlist("pl", "Mine");
            playlist.copyright = "c";
            playlist.author = "a";
            playlist.description = "d";
            playlist.imageUrl = "i";
            // The metadata fields set here must survive the save and load round trip checked
            // below.
            m.set.accept(playlist);
            // Expanding reports the playlist's id; the save that follows reports none.
            assertEquals("PLAYLIST_EXPANDED pl;PLAYLIST_SAVED;", run(m, expandAndSave(m, "saved")));
            assertEquals(LoadStatus.SAVED, m.status.apply(app));
            // AudioService's static playlist field must hold the very object the manager keeps as
            // current, not an equal copy.
            Field held = AudioService.class.getDeclaredField("playlist");
            held.setAccessible(true);
            assertSame(m.get.get(), held.get(null));

            // Cleared so that the playlist checked next can only come from the saved file.
            m.set.accept(null);
            assertEquals("PLAYLIST_LOADED pl;", run(m, m.loadIntent.apply(app, "saved")));
            assertEquals(LoadStatus.FRESH, m.status.apply(app));
            Playlist loaded = m.get.get();
            // The fields are joined in one string so that a mismatch shows all of them at once.
            assertEquals("Mine c a d i", loaded.title + " " + loaded.copyright + " " + loaded.author + " "
                    + loaded.description + " " + loaded.imageUrl);
            StringBuilder expected = new StringBuilder();
            StringBuilder actual = new StringBuilder();
            // For each track, the string "file|title|description|type|" built from the arrays'
            // i-th entries must equal the track's location, title, description and type.
            for (int i = 0; i < 3; i++) {
                for (int array : m.arrays) expected.append(app.getResources().getStringArray(array)[i]).append('|');
                AudioItem t = loaded.tracks.get(i);
                actual.append(t.location).append('|').append(t.title).append('|').append(t.description).append('|')
                        .append(t.type).append('|');
            }
            assertEquals(expected.toString(), actual.toString());
            assertEquals(3, loaded.tracks.size());
        }
    }

    @Test
    public void loadGivesStaleNotFoundAndErrorForAnEmptyName() throws Exception {
        // Written once with the loader itself, then shared by all four managers.
        new Playlist.PlaylistLoader(new Playlist("pl", "Old")).save(app, "old");
        // Backdated by two days, so the one-day MAX_AGE_MILLISECS below makes the file too old.
        assertTrue(app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS));
        for (Manager m : MANAGERS) {
            Intent stale = m.loadIntent.apply(app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // Broadcasts come in the order the intents were started: the old file gives STALE, a
            // name with no file gives NOT_FOUND, and the empty name gives ERROR_LOADING.
            assertEquals("PLAYLIST_NOT_LOADED STALE;PLAYLIST_NOT_LOADED NOT_FOUND;ERROR ERROR_LOADING;",
                    run(m, stale, m.loadIntent.apply(app, "missing"), m.loadIntent.apply(app, "")));
        }
    }

    @Test
    public void expandWithoutPlaylistIsAnError() {
        for (Manager m : MANAGERS) {
            m.set.accept(null);
            // Only the error is broadcast, so with no playlist the requested save after expanding
            // does not happen.
            assertEquals("ERROR ERROR_EXPANDING;", run(m, expandAndSave(m, "saved")));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            m.set.accept(null);
            assertEquals("ERROR ERROR_SAVING;", run(m, action(m, "SAVE", "current")));
            m.set.accept(new Playlist(m.prefix, "Current"));
            // All managers save to the same file name, so storing m.prefix as the playlist id lets
            // the reload below show which manager wrote the file.
            assertEquals("PLAYLIST_SAVED;", run(m, action(m, "SAVE", "current")));
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, "current");
            assertEquals(m.prefix, loader.createPlaylist(app).id);
        }
    }

    @Test
    public void cancelBeforeAQueuedLoadOrExpandCancelsIt() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("pl", "Saved")).save(app, "saved");
        for (Manager m : MANAGERS) {
            // Both intents go in one run: Host delivers each onStartCommand on the main thread
            // while the worker looper is paused, so CANCEL arrives while the load is still queued.
            assertEquals("ERROR CANCELLED_LOADING;", run(m, m.loadIntent.apply(app, "saved"), action(m, "CANCEL", null)));
            assertEquals(LoadStatus.CANCELLED_LOADING, m.status.apply(app));
            m.set.accept(new Playlist("pl", "Mine"));
            // A cancelled expand still reports the id of the playlist it would have expanded.
            assertEquals("ERROR CANCELLED_EXPANDING pl;", run(m, expandAndSave(m, "saved"), action(m, "CANCEL", null)));
            assertEquals(LoadStatus.CANCELLED_EXPANDING, m.status.apply(app));
        }
    }

    @Test
    public void helpersReportTheStoredStatus() {
        for (Manager m : MANAGERS) {
            // With no stored value, readStatus gives UNKNOWN.
            assertEquals(LoadStatus.UNKNOWN, m.status.apply(app));
            // Each manager stores its status under "STATUS" in preferences named after its prefix.
            SharedPreferences prefs = app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1),
                    Context.MODE_PRIVATE);
            for (LoadStatus s : new LoadStatus[] {LoadStatus.LOADING, LoadStatus.SAVING, LoadStatus.EXPANDING,
                    LoadStatus.SAVED}) {
                // commit writes synchronously, so the reads that follow see the new value.
                prefs.edit().putString("STATUS", s.name()).commit();
                assertEquals(s, m.status.apply(app));
                // Expected flags for isExpanding, isLoadingOrExpanding and isSavingOrExpanding:
                // EXPANDING gives "truetruetrue", LOADING "falsetruefalse", SAVING
                // "falsefalsetrue" and SAVED "falsefalsefalse"; the message names the status and
                // the prefix.
                assertEquals(s + " " + m.prefix, "" + (s == LoadStatus.EXPANDING)
                        + (s == LoadStatus.LOADING || s == LoadStatus.EXPANDING)
                        + (s == LoadStatus.SAVING || s == LoadStatus.EXPANDING),
                        "" + m.helpers.get(0).test(app) + m.helpers.get(1).test(app) + m.helpers.get(2).test(app));
            }
        }
    }
}
