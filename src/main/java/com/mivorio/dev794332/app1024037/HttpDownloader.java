/*
 * Opens one HTTP connection and rejects non-2xx responses and listed MIME types before writing
 * anything. It then streams the body into the local file in 16 KB reads, and the callback sees
 * progress and may cancel. The file is kept only when the transfer finished and the final progress
 * report did not ask to stop. The connection is always disconnected.
 */
package com.mivorio.dev794332.app1024037;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL to a file over HttpURLConnection, reporting progress in chunks.
 */
final class HttpDownloader {
    /**
     * Told the total size first, then the bytes received after every chunk and once at the end.
     */
    interface ProgressCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /** Returns true when the download is to stop. */
        boolean reportProgress(long downloadedBytes);
    }

    private HttpDownloader() {
    }

    /**
     * A cancel through the callback stops the transfer and deletes the partial file without an
     * exception. HTTP errors, an unacceptable MIME type and IO errors throw, and the partial file is
     * deleted as well.
     */
    static void download(String fromUri, File localFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Only 2xx codes pass; a 3xx, 4xx or 5xx throws before the output file is created.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped and the type is lowercased, so "Audio/MPEG;
                // charset=x" is matched as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // getContentLength() is -1 when the size is unknown, and the callback receives that as
            // 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(localFile);
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                // With a 65536-byte chunk size, the first report comes once 65536 bytes have
                // arrived, for instance after four full 16 KB reads; the next is due one more
                // chunk past the count reached. A chunk size of 0 reports after every read.
                long next = callback.getChunkSize();
                boolean cancelled = false;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (done >= next) {
                        next = done + callback.getChunkSize();
                        cancelled = callback.reportProgress(done);
                    }
                }
                // The closing report is made even when a chunk report has just fired, and a true
                // from it still discards the finished file.
                complete = !cancelled && !callback.reportProgress(done);
            } finally {
                out.close();
                in.close();
                if (!complete)
                    localFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
