package com.dev.app.majd.alkasim;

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
 * HTTP downloads for FileDownloader.
 */
public final class DownloadUtils {

    public interface ProgressListener {
        int getBufferSize();

        /**
         * Returns true once the download is cancelled.
         */
        boolean reportProgress(long bytesCompleted);

        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Fetches uri into target. A status outside 2xx, or a content type in unacceptableMimeTypes,
     * throws an IOException whose message tells why. The body goes to a ".part" file that is
     * renamed to target only when complete, since an existing target counts as downloaded. A
     * cancel reported by the listener ends the download normally, with no target written.
     */
    public static void download(String uri, File target, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        File partFile = new File(target.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException(uri + ": HTTP " + status + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException(uri + ": unacceptable content type " + mimeType);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            long bytesCompleted = 0;
            long nextReport = listener.getBufferSize();
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesCompleted += count;
                    if (bytesCompleted >= nextReport) {
                        cancelled = listener.reportProgress(bytesCompleted);
                        nextReport = bytesCompleted + listener.getBufferSize();
                    }
                }
            }
            if (!cancelled && !listener.reportProgress(bytesCompleted) && !partFile.renameTo(target)) {
                throw new IOException(uri + ": unable to write " + target.getPath());
            }
        } finally {
            connection.disconnect();
            partFile.delete();
        }
    }
}
