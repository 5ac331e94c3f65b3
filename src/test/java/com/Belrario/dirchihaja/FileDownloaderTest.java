/*
 * Drives FileDownloader on its own, with the extras AudioCacheService gives it, against a local
 * HttpServer, and checks the broadcasts it sends, the file it leaves and how many requests reached
 * the server. serve answers /song.mp3 with SONG as audio/mpeg, /missing.mp3 with 404 and a page of
 * HTML, and any other path with 200 and that page. download records the DOWNLOADING, PROGRESS,
 * DOWNLOADED and ERROR broadcasts in order and drains Host, so each test asserts only after the
 * downloader has finished.
 */
package com.Belrario.dirchihaja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String EXTRA = "com.Belrario.dirchihaja.extra.";
    private static final String BROADCAST = "com.Belrario.dirchihaja.FileDownloader.broadcast.";
    /** 3 MiB: one progress report at the 2 MiB step, one at the end. */
    private static final byte[] SONG = new byte[3 << 20];

    static {
        // (byte) i wraps, so the body repeats 0 to 127 and then -128 to -1; a misplaced chunk
        // would fail the byte comparison.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * serve runs on the server's own thread, so the count is atomic and the last Accept header is
     * volatile.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String accept;
    private HttpServer server;

    @Before
    public void setUp() {
        Host.reset();
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        accept = exchange.getRequestHeaders().getFirst("Accept");
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.equals("/song.mp3") ? SONG : "<html></html>".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", path.equals("/song.mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
        // The declared length is exactly the body's length, so the client reads to a clean end.
        exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts FileDownloader with the extras that AudioCacheService gives it, and runs it. */
    private List<Intent> download(String fromUri, File toPath, boolean overwrite) {
        List<Intent> received = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
                BROADCAST + "DOWNLOADED", BROADCAST + "ERROR");
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", fromUri)
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "cache")
                .putExtra(EXTRA + "OVERWRITE", overwrite)
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        // A null toPath leaves TO_PATH out, which aMissingToPathGivesInvalidParameters relies on.
        if (toPath != null) intent.putExtra(EXTRA + "TO_PATH", toPath.getPath());
        app.startService(intent);
        Host.drain();
        return received;
    }

    private static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        // Cuts the shared prefix, leaving e.g. "PROGRESS".
        for (Intent intent : intents) actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    @Test
    public void downloadsTheUrlIntoToPathWithProgress() throws IOException {
        File toFile = new File(app.getCacheDir(), "music/song.mp3");

        List<Intent> received = download(url("/song.mp3"), toFile, true);

        // With 3,145,728 bytes, one PROGRESS comes at or past 2,097,152 bytes and one at the end,
        // between DOWNLOADING and DOWNLOADED.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions(received));
        // Every broadcast carries the same AUDIO_CACHE_FILENAME that was passed in.
        for (Intent intent : received) assertEquals("cache", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        long step = received.get(1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
        assertTrue(step >= 2097152 && step < SONG.length);
        assertEquals(SONG.length, received.get(2).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(SONG.length, received.get(2).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(toFile.getAbsolutePath(), received.get(3).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(toFile.toPath()));
        // The ACCEPT_HEADER extra is sent as the request's Accept header.
        assertEquals("audio/*", accept);
    }

    @Test
    public void aFolderTargetGetsTheFileNameOfTheUrl() {
        File folder = new File(app.getCacheDir(), "music");
        folder.mkdirs();

        List<Intent> received = download(url("/song.mp3"), folder, true);

        // When TO_PATH is an existing folder, the file is named after the URL's last path part.
        assertEquals(new File(folder, "song.mp3").getAbsolutePath(), received.get(3).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(new File(folder, "song.mp3").isFile());
    }

    @Test
    public void aMissingToPathGivesInvalidParameters() {
        List<Intent> received = download(url("/song.mp3"), null, true);

        // Without TO_PATH the only broadcast is ERROR with error_invalid_parameters, and no
        // request is made.
        assertEquals(Arrays.asList("ERROR"), actions(received));
        assertEquals(app.getString(R.string.error_invalid_parameters), received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(0, requests.get());
    }

    @Test
    public void refusedAnswersGiveErrorAndLeaveNoFile() {
        File page = new File(app.getCacheDir(), "page.mp3");
        File missing = new File(app.getCacheDir(), "missing.mp3");

        List<Intent> refused = download(url("/page.mp3"), page, true);
        List<Intent> notFound = download(url("/missing.mp3"), missing, true);

        // /page.mp3 is answered as text/html, which is in UNACCEPTABLE_MIME_TYPES; in both cases
        // the error is the second broadcast, naming the type or the status code.
        assertEquals("ERROR", actions(refused).get(1));
        assertTrue(refused.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals("ERROR", actions(notFound).get(1));
        assertTrue(notFound.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // Neither refused answer leaves a file behind.
        assertFalse(page.exists() || missing.exists());
    }

    @Test
    public void aCancelForAQueuedDownloadCancelsItWithoutAnError() {
        File toFile = new File(app.getCacheDir(), "song.mp3");
        List<Intent> received = Host.record(BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/song.mp3"))
                .putExtra(EXTRA + "TO_PATH", toFile.getPath()));
        // Both intents are started before the drain, so the cancel is handled while the download
        // is still queued: only CANCELLED is broadcast, nothing is requested and no file is
        // written.
        app.startService(new Intent("com.Belrario.dirchihaja.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url("/song.mp3")));
        Host.drain();

        assertEquals(Arrays.asList("CANCELLED"), actions(received));
        assertEquals(0, requests.get());
        assertFalse(toFile.exists());
    }

    @Test
    public void aPresentFileWithoutOverwriteIsNotFetched() throws IOException {
        File toFile = new File(app.getCacheDir(), "song.mp3");
        // A file already at TO_PATH with OVERWRITE false is reported as DOWNLOADED without a
        // request, and its three bytes stay unchanged.
        Files.write(toFile.toPath(), new byte[] {1, 2, 3});

        List<Intent> received = download(url("/song.mp3"), toFile, false);

        assertEquals(Arrays.asList("DOWNLOADED"), actions(received));
        assertEquals(0, requests.get());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(toFile.toPath()));
    }
}
