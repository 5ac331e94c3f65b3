/*
 * Runs file downloads one request at a time on an IntentService worker thread and reports each
 * stage through LocalBroadcastManager: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, CANCELLED
 * or ERROR, each carrying the request's extras plus its source URI. Cancel intents are checked in
 * onStartCommand on the main thread before they are queued. A cancel that matches the running
 * download sets the shared cancelled flags, which the progress listener hands back to Downloader.
 * A cancel for another URI is kept in queuedCancels and checked when that request starts. fromUri
 * and timestamp are written by the worker so the main thread can tell which download is running.
 */
package com.Belrario.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, before any intent reaches onStartCommand or onHandleIntent.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * URI and timestamp of the download in progress. They are written on the worker thread in
     * onHandleIntent and read by onStartCommand on the main thread, and volatile makes those
     * writes visible there.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and read by onHandleIntent after the download
     * returns; the listener keeps its own flag for the progress loop.
     */
    private volatile boolean cancelled;
    /**
     * Cancels that came for a request still queued: its URI and the cancel's timestamp.
     */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();

    /**
     * Replaced before each Downloader call, so a cancel flags the listener of the download in use.
     */
    ProgressListener progressListener;

    public FileDownloader()   {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flagging both lets a download still inside Downloader get true back on its next progress
        // report when the service is destroyed.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.Belrario.dirchihaja.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.Belrario.dirchihaja.extra.TIMESTAMP", 0);

                // A zero timestamp on either side skips the age check. Otherwise a cancel older
                // than the running request, such as one stamped 900 against a request stamped
                // 1000, is not applied to it.
                boolean timestampOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A cancel without a URI stops whatever is running. One with a URI must match the
                // current download and pass the age check.
                if (cancelFromUri == null || cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timestampOk) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The broadcast carries the cancel intent's extras but the running download's
                    // URI.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                } else if (cancelFromUri.length() > 0) {
                    // A non-matching cancel waits here until its request is dequeued; a later
                    // cancel for the same URI replaces the stored timestamp.
                    queuedCancels.put(cancelFromUri, cancelTimestamp);
                }
            }
        }
        // Cancel intents are still passed on and queued, which is why onHandleIntent returns early
        // for them.
        return super.onStartCommand(intent, flags, startId);
    }

    final class ProgressListener implements Downloader.ProgressListener {

        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS is broadcast once the flag is set, and returning it lets Downloader
            // learn of a cancel at every report.
            if (!cancelled) {
                final Intent response = new Intent();
                response.setAction("com.Belrario.dirchihaja.FileDownloader.broadcast.PROGRESS");
                response.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    response.putExtras(originalIntent.getExtras());
                }
                response.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
                response.putExtra("com.Belrario.dirchihaja.extra.PROGRESS_BYTES", progressBytes);
                response.putExtra("com.Belrario.dirchihaja.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(response);
            }
            return cancelled;
        }

        // Bytes between progress reports: 5% of the total, but no less than 2 MiB.
        @Override
        public final int getProgressStep() {
            // For a 100 MiB total, 5% is 5242880 bytes. For 10 MiB it is 524288, so the 2097152
            // floor applies, as it also does while the total is still 0. The int cast caps huge
            // totals at Integer.MAX_VALUE.
            return Math.max((int)(totalBytes * 0.05), 2097152) ;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; its queued copy is no download.
        if ("com.Belrario.dirchihaja.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.Belrario.dirchihaja.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.Belrario.dirchihaja.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.Belrario.dirchihaja.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.Belrario.dirchihaja.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Belrario.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.Belrario.dirchihaja.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        } else {
                // A request cancelled while it was queued, by a cancel not older than it.
                Long cancelTimestamp = queuedCancels.remove(fromUri);
                // The entry is removed whether or not it applies, so a cancel older than this
                // request is discarded rather than kept for a later one.
                if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp)) {
                    broadcastCancelled(fromUri, intent);
                    return;
                }
                File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
                // A cancel or onDestroy during the transfer makes it count as cancelled even
                // though Downloader returned, so no DOWNLOADED is sent.
                if (cancelled) {
                    broadcastCancelled(fromUri, intent);
                    return;
                } else if (result != null) {
                    final Intent response = new Intent();
                    response.setAction("com.Belrario.dirchihaja.FileDownloader.broadcast.DOWNLOADED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        response.putExtras(intent.getExtras());
                    }
                    response.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
                    // The absolute path is sent because toPath may have named a directory that
                    // downloadFile extended with a file name.
                    response.putExtra("com.Belrario.dirchihaja.extra.TO_PATH", result.getAbsolutePath());
                    broadcastManager.sendBroadcast(response);
                }
            }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI; the exception for an unknown
        // name is not caught in this class.
        if (toFile.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                toFile = new File(toFile, filename);
            }
        }

        // With overwrite off, an existing file counts as done. It is returned without a transfer
        // or a DOWNLOADING broadcast, and onHandleIntent still reports DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // The lock is not reference counted, so the single release in finally frees it. If
                // acquire is unsupported, the download goes on without the lock.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toAbsolutePath = toFile.getAbsolutePath();
            final Intent response = new Intent();
            response.setAction("com.Belrario.dirchihaja.FileDownloader.broadcast.DOWNLOADING");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                response.putExtras(intent.getExtras());
            }
            response.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
            response.putExtra("com.Belrario.dirchihaja.extra.TO_PATH", toAbsolutePath);
            broadcastManager.sendBroadcast(response);

            // The listener copies the request intent and uses it for its PROGRESS extras.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            // The call blocks this worker thread until the transfer ends, and queued intents wait
            // behind it.
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes the ERROR extra, and null goes back to onHandleIntent.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Runs on success, on error and on a thrown exception, so the lock is not left held
            // after the call.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return null;
    }
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        // FROM_URI is put after the copied extras, so it overrides any value they carried.
        final Intent response = new Intent();
        response.setAction("com.Belrario.dirchihaja.FileDownloader.broadcast.CANCELLED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            response.putExtras(originalIntent.getExtras());
        }
        response.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        final Intent response = new Intent();
        response.setAction("com.Belrario.dirchihaja.FileDownloader.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            response.putExtras(originalIntent.getExtras());
        }
        response.putExtra("com.Belrario.dirchihaja.extra.FROM_URI", fromUri);
        response.putExtra("com.Belrario.dirchihaja.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(response);
    }
}
