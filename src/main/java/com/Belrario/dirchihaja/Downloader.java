/*
 * Downloads one HTTP URL into a file. The status code and media type are checked before the file
 * is opened. The body is then copied in 8192-byte chunks, with the running byte count reported
 * every getProgressStep() bytes and once more at the end. A true answer from onProgress stops the
 * copy, and the complete flag decides in the inner finally whether the file is kept. The
 * connection is disconnected on every path.
 */
package com.Belrario.dirchihaja;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches one URL into a file over HTTP, reporting progress as it goes.
 */
public final class Downloader {

    public interface ProgressListener {
        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);

        int getProgressStep();

        /**
         * Zero when the server does not say.
         */
        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    /**
     * Throws an IOException that says why when the answer is not 2xx or its media type is one of
     * unacceptableMimeTypes. A download stopped by the listener, or broken off, leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; a reply of 404, for example, throws with that
            // code and the server's message.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped, so "text/html; charset=utf-8" is compared as
                // "text/html", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown, which max turns into the 0
            // that setTotalBytes expects.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int step = listener.getProgressStep();

            File folder = toFile.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // With a step of 100000, the first report comes after the 13th full chunk at
                // 106496 bytes, and the next once 200000 is reached; a step of 0 or less reports
                // after every chunk.
                long nextReport = step;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes >= nextReport) {
                        nextReport += step;
                        if (listener.onProgress(progressBytes)) {
                            return;
                        }
                    }
                }
                // The final total is always reported, so the listener can see the same count
                // twice; answering true here also discards the finished file.
                complete = !listener.onProgress(progressBytes);
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
