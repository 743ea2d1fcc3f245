/*
 * Downloads one URL to a file, rejecting non-2xx answers and unwanted content types before any
 * body is read. The body is copied in chunks whose size the ProgressCallback chooses. The callback
 * gets the total length first, then the running byte count after each chunk, and it can stop the
 * copy. The file is deleted unless the copy reached the end of the stream.
 */
package com.bririvia.rajamziane;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class DownloadHelper {
    public interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * Called after each chunk with the bytes read so far; returning true cancels the download.
         */
        boolean onProgress(long downloadedBytes);
    }

    private DownloadHelper() {
    }

    /**
     * GETs fromUri into dest. A non-2xx answer or a content type in unacceptableMimeTypes is an
     * IOException that names it. A cancelled or failed download leaves no file behind.
     */
    public static void download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Sends the request; an answer such as 404 falls outside 200 to 299 and fails here.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and the case folded, so "Audio/MPEG; charset=x" becomes
                // audio/mpeg; the collection's entries must therefore be lower case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // HttpURLConnection gives -1 when the length is unknown, and that value is passed on
            // as it is.
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long downloadedBytes = 0;
                for (int count = 0; count >= 0; ) {
                    int filled = 0;
                    // Fills the whole buffer before reporting: with a 4096-byte buffer, a
                    // 10000-byte body reports 4096, 8192 and then 10000.
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += count;
                    }
                    // Hit only when the body length is a multiple of the buffer size: 8192 bytes
                    // give two full chunks, then an empty read at the end, which stops without a
                    // zero-length report.
                    if (filled == 0 && count < 0) {
                        break;
                    }
                    out.write(buffer, 0, filled);
                    downloadedBytes += filled;
                    if (callback.onProgress(downloadedBytes)) {
                        // A cancel returns with complete still false, so the finally block deletes
                        // the partial file.
                        return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    dest.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
