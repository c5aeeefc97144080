/*
 * A download checks the HTTP status and MIME type before any file is touched, then copies the body
 * through copy. copy reports every chunkSize bytes, and its finally block deletes the file unless
 * the copy ended normally and was not stopped.
 */
package com.solmetix.nofinasia.offline2019;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a callback that may stop it. A
 * download that fails or is stopped leaves no partial file behind.
 */
public final class Downloader {

    public interface ProgressCallback {
        int chunkSize();

        void setTotal(long total);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);
    }

    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // Any status other than 200 fails before a file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            // Parameters are stripped, so "audio/mpeg; charset=x" is checked as "audio/mpeg". A
            // missing header checks null.
            String mimeType = contentType == null ? null : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException(fromUri + ": unacceptable content type " + contentType);
            // The length is -1 when unknown, and setTotal is then skipped.
            if (connection.getContentLength() >= 0)
                callback.setTotal(connection.getContentLength());
            copy(connection.getInputStream(), toFile, callback);
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File toFile, ProgressCallback callback) throws IOException {
        boolean complete = false;
        // Creates or truncates the file, only after the checks have passed.
        OutputStream out = new FileOutputStream(toFile);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            long reported = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                // For example, with a chunkSize of 65536 and 8192-byte reads, progress is reported
                // every eighth read.
                if (done - reported >= callback.chunkSize()) {
                    reported = done;
                    // Returning with complete still false deletes the partial file in finally.
                    if (callback.onProgress(done))
                        return;
                }
            }
            // A final report is made only if bytes arrived since the last one, and a stop on that
            // report also deletes the file. For example, done 100000 and reported 98304 calls
            // onProgress(100000).
            complete = done == reported || !callback.onProgress(done);
        } finally {
            out.close();
            in.close();
            // An exception from a read or a write also leaves complete false, so the file is
            // removed.
            if (!complete)
                toFile.delete();
        }
    }
}
