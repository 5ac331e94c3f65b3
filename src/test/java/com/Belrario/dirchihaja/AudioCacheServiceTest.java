/*
 * Tests the audio cache service through the intents and methods a screen uses: downloads handed to
 * FileDownloader, duplicate requests, offline requests, cancel, delete, per-file cache maps that
 * are saved, reloaded and merged, and least-recently-used eviction. Every test starts from
 * Host.reset and binds the service the way a screen does, so it can call the service's methods
 * directly as well as send it intents. Most tests then drain Host before asserting on broadcasts
 * caught by Host.record, on files on disk and on item statuses. Songs come from Served or from a
 * local HttpServer that holds back its answer until released, so a download can be caught while it
 * is still running. restart resets Host to stand for a new process, so the only state that carries
 * over is what an earlier service wrote to files.
 */
package com.Belrario.dirchihaja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's actions and broadcasts and for extras; the tests add the last
     * word themselves, e.g. ACTION + "DOWNLOAD" or BROADCAST + "STATUS_CHANGE".
     */
    private static final String ACTION = "com.Belrario.dirchihaja.AudioCache.action.";
    private static final String BROADCAST = "com.Belrario.dirchihaja.AudioCache.broadcast.";
    private static final String EXTRA = "com.Belrario.dirchihaja.extra.";
    /**
     * A 16-byte body whose exact bytes are compared with the downloaded file.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * requested opens once the slow server has a request in hand, and release lets that request be
     * answered; each latch counts down only once.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer slow;

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void stopSlowServer() {
        // Counting release down before stop lets a handler that is still waiting return at once
        // instead of holding its thread for up to 10 seconds.
        release.countDown();
        if (slow != null) slow.stop(0);
    }

    /** Answers once release is counted down, with 3 MiB. */
    private String slowUrl() throws IOException {
        // Port 0 lets the system pick a free port, which slowUrl then reads back for the URL.
        slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.mp3", exchange -> {
            // Counted down before waiting, so the test knows the download has reached the server
            // while the answer is still held back.
            requested.countDown();
            try {
                // The wait is bounded: if nothing releases it within 10 seconds, the handler
                // answers anyway.
                release.await(10, TimeUnit.SECONDS);
                // 3 << 20 is 3,145,728 bytes of zeros, with the length declared up front.
                exchange.sendResponseHeaders(200, 3 << 20);
                exchange.getResponseBody().write(new byte[3 << 20]);
            } catch (InterruptedException | IOException stopped) {
                // The client stopped reading.
            }
            exchange.close();
        });
        slow.start();
        return "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
    }

    /**
     * setClass sends the intent to AudioCacheService, and the drain lets the started work finish
     * so the caller can assert right away.
     */
    private void start(Intent intent) {
        app.startService(intent.setClass(app, AudioCacheService.class));
        Host.drain();
    }

    private static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    /** Starts the service and binds to it, as a screen does. */
    @SuppressWarnings("unchecked")
    private AudioCacheService startAndBind() {
        // The service is started with START before it is bound, as a screen would do.
        start(action("START"));
        Host.bind(AudioCacheService.class);
        final List<AudioCacheService> bound = new ArrayList<>();
        // The binder is a LocalBinder whose getService returns the service instance itself, so the
        // test calls its methods directly.
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(((LocalBinder<AudioCacheService>) binder).getService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected; if the connection never arrives, bound.get(0)
        // throws.
        Host.idle();
        return bound.get(0);
    }

    /** A new process: nothing left in memory, only the files. */
    private AudioCacheService restart(String currentFile) {
        // The reset drops everything held in memory; the new service then has to load currentFile
        // from its saved file, and the drain lets that finish before callers read items.
        Host.reset();
        AudioCacheService service = startAndBind();
        service.setCurrentFile(currentFile);
        Host.drain();
        return service;
    }

    @Test
    public void downloadFetchesTheUriIntoTheCache() throws IOException {
        AudioCacheService service = startAndBind();
        String uri = Served.file("song.mp3", "audio/mpeg", SONG);
        // Each STATUS_CHANGE broadcast is recorded in order, so the list below shows the full
        // sequence of statuses.
        List<Intent> statuses = Host.record(BROADCAST + "STATUS_CHANGE");
        List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<>();
        // This filter matches FileDownloader's PROGRESS broadcast in the default category.
        IntentFilter filter = new IntentFilter("com.Belrario.dirchihaja.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receiver, so it sees the notification that PROGRESS made.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes a snapshot of the notification posted under audio_download_notification at
                // the moment of each PROGRESS.
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);

        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));

        List<String> changes = new ArrayList<>();
        for (Intent intent : statuses) changes.add(intent.getStringExtra(EXTRA + "STATUS"));
        // A fetched item moves through exactly these three statuses, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), changes);
        String path = service.getFilePath(uri);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isInCache(uri));
        assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        Notification notification = shown.get(0);
        // With only 16 bytes, the first progress report already covers the whole file, so progress
        // and maximum are both 16.
        assertEquals(SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The notification text is the name of the cache file, not the URI.
        assertEquals(new File(path).getName(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPendingOrCachedUriIsFetchedOnce() throws IOException {
        AudioCacheService service = startAndBind();
        String uri = Served.file("song.mp3", "audio/mpeg", SONG);
        List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        List<Intent> already = Host.record(BROADCAST + "ALREADY_IN_CACHE");
        // The second call comes before any drain, while the first download is still pending, so
        // exactly one DOWNLOADED broadcast is expected.
        service.downloadItem(uri);
        service.downloadItem(uri);
        Host.drain();
        assertEquals(1, downloaded.size());

        // A third request, sent as an intent after the download has finished, is answered with
        // ALREADY_IN_CACHE and the cache path instead of a new fetch.
        start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));

        assertEquals(service.getFilePath(uri), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // After that answer the item's status reads READY, and the service is no longer in the
        // foreground.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineDownloadReturnsFalseAndKeepsTheStatus() throws IOException {
        AudioCacheService service = startAndBind();
        String uri = Served.file("song.mp3", "audio/mpeg", SONG);
        // CANCELLED is set first, so any change made by the refused download would show; setting
        // the active network info to null makes the device look offline.
        service.setItemStatus(uri, CacheItem.CacheStatus.CANCELLED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        assertFalse(service.downloadItem(uri));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
    }

    /** Takes the next intent started for FileDownloader, passing over the binding's. */
    private Intent nextForDownloader() {
        // getNextStartedService hands out started intents in order and removes each one; the loop
        // skips the binding's intent to AudioCacheService, and it throws if no FileDownloader
        // intent is left.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(FileDownloader.class.getName()));
        return intent;
    }

    /**
     * The downloader's worker runs freely here, as on a device; Android's part on stopSelf (its
     * onDestroy) is played by hand.
     */
    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        AudioCacheService service = startAndBind();
        String uri = slowUrl();
        service.downloadItem(uri);
        // The downloader is built by hand and driven through onStartCommand, so its worker thread
        // runs on its own rather than through Host.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(nextForDownloader(), 0, 1);
        // The server has the request, so the download is in flight; nothing has been drained yet,
        // so the item still reads QUEUED.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(uri).status);

        // cancelDownload starts a CANCEL intent for FileDownloader, which is passed to the same
        // downloader as start 2.
        service.cancelDownload(uri);
        downloader.onStartCommand(nextForDownloader(), 0, 2);
        downloader.onDestroy();
        // Only after the cancel is the server allowed to answer, so the worker meets the cancel
        // during an active transfer.
        release.countDown();
        // IntentService keeps its worker looper in the private field mServiceLooper; joining that
        // looper's thread, for at most 10 seconds, waits until the worker has ended.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ((Looper) looper.get(downloader)).getThread().join(10000);
        // The drain delivers the broadcasts the worker sent, so the service can record the cancel.
        Host.drain();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
        // A cancelled download leaves no partial file at the cache path.
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    /** An item whose file is in the cache. */
    private static File cached(AudioCacheService service, String uri) throws IOException {
        // Writes SONG to the item's cache path, creating its folders, then sets the flag that
        // isInCache reports, as later tests read it.
        File file = new File(service.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        service.setItemFlag(uri, true);
        return file;
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        AudioCacheService service = startAndBind();
        File file = cached(service, "uri");
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");

        start(action("DELETE").putExtra(EXTRA + "FROM_URI", "uri"));
        // Waits until DELETED has been recorded rather than relying on a single drain.
        Host.until(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isInCache("uri"));
    }

    @Test
    public void switchingFilesSavesTheMapAndSwitchingBackLoadsIt() {
        AudioCacheService service = startAndBind();
        // An item set before any current file is named is still present after switching to
        // "first".
        service.setItemStatus("gathered", CacheItem.CacheStatus.READY);
        service.setCurrentFile("first");
        Host.drain();
        assertTrue(service.isItemPresent("gathered"));
        // 42 is stored as sizeKB and must come back unchanged after the restart.
        service.updateItem("uri", 42, CacheItem.CacheStatus.DOWNLOADED);
        service.setItemFlag("uri", true);

        // Switching away writes "first" to app storage, and the map for "second" starts without
        // the uri.
        service.setCurrentFile("second");
        Host.drain();
        assertTrue(app.getFileStreamPath("first").exists());
        assertFalse(service.isItemPresent("uri"));

        // A fresh process that switches back to "first" reads the size, status and cached flag
        // from that file.
        service = restart("first");
        assertEquals(42, service.getItem("uri").sizeKB);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("uri").status);
        assertTrue(service.isInCache("uri"));
    }

    @Test
    public void saveCacheOnlyIfChangedWaitsForAChange() {
        AudioCacheService service = startAndBind();
        service.setCurrentFile("list");
        Host.drain();
        Intent saveIfChanged = action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);

        // With ONLY_IF_CHANGED and no change since the switch, SAVE_CACHE writes nothing; after
        // one status change, the same intent writes the file.
        start(saveIfChanged);
        assertFalse(app.getFileStreamPath("list").exists());

        service.setItemStatus("uri", CacheItem.CacheStatus.READY);
        start(saveIfChanged);
        assertTrue(app.getFileStreamPath("list").exists());
    }

    @Test
    public void mergeCacheTakesTheOtherFilesItemsAndDeletesIt() {
        AudioCacheService service = startAndBind();
        // "other" gets the item "theirs" and is saved on the switch to "mine", which then gets
        // "ours".
        service.setCurrentFile("other");
        Host.drain();
        service.setItemStatus("theirs", CacheItem.CacheStatus.DOWNLOADED);
        service.setCurrentFile("mine");
        Host.drain();
        service.setItemStatus("ours", CacheItem.CacheStatus.READY);

        // The merge adds the items of "other" to the current map and deletes the other file; the
        // wait ends once that file is gone.
        service.mergeCache("other");
        Host.until(() -> !app.getFileStreamPath("other").exists());

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("theirs").status);
        assertTrue(service.isItemPresent("ours"));
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedThere() throws IOException {
        AudioCacheService service = startAndBind();
        String uri = Served.file("song.mp3", "audio/mpeg", SONG);
        // The download is queued while "first" is current, and the switch to "second" happens
        // before any drain, so the download finishes after the switch.
        service.setCurrentFile("first");
        Host.drain();
        List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        service.downloadItem(uri);
        service.setCurrentFile("second");

        Host.drain();

        // The finished download is broadcast once but recorded in the map of "first", not the
        // current one.
        assertEquals(1, downloaded.size());
        assertFalse(service.isItemPresent(uri));
        service = restart("first");
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isInCache(uri));
    }

    @Test
    public void theLeastRecentlyUsedItemGoesWithItsFile() throws IOException {
        // Let N be getDefaultCacheSize(): "kept" and "evicted" plus N - 1 new items make N + 1
        // items, one more than the size, so one item must go.
        AudioCacheService service = startAndBind();
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");
        service.setItemStatus("kept", CacheItem.CacheStatus.READY);
        File file = cached(service, "evicted");
        // Reading "kept" makes it more recent than "evicted", so "evicted" is the least recently
        // used when the cache overflows.
        service.getItem("kept");

        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            service.setItemStatus("new" + i, CacheItem.CacheStatus.READY);
        }
        Host.drain();

        assertTrue(service.isItemPresent("kept"));
        assertFalse(service.isItemPresent("evicted"));
        assertFalse(file.exists());
        // Eviction also deletes the item's file and broadcasts DELETED with its URI.
        assertEquals("evicted", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
