package com.dev.app.majd.alkasim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html) of a live stream's SHOUTcast server and parses its line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * On failure the callback gets onError(streamUrl, code) and then onMetadata(StreamMetadata.empty()),
 * so the info dialog still opens.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamMetadata> {
    /** The page is not a status page, or the stream url is not a valid url. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** A network error or timeout; worth retrying later. */
    private static final int ERROR_IO = -2;
    /** The server answered with an HTTP status other than 200. */
    static final int ERROR_HTTP_STATUS = -3;

    private static final int TIMEOUT_MS = 10000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*?)(?:</body>|$)");

    interface Callback {
        void onMetadata(StreamMetadata metadata);

        /** @param url the stream url queried; code -1 not a status page, -2 I/O error, -3 HTTP status not 200 */
        void onError(String url, int code);
    }

    private final Callback callback;
    private String streamUrl;
    private int errorCode;

    StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        streamUrl = params.length > 0 ? params[0] : null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(streamUrl);
            URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 answers /7.html only to browser-like agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android)");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            StreamMetadata metadata = parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return metadata;
        } catch (MalformedURLException e) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return null;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (callback == null) {
            return;
        }
        if (result != null) {
            callback.onMetadata(result);
        } else {
            callback.onError(streamUrl, errorCode);
            callback.onMetadata(StreamMetadata.empty());
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Returns null when the page body is not the seven comma-separated values. */
    static StreamMetadata parse(String page) {
        Matcher bodyMatcher = BODY.matcher(page);
        String body = (bodyMatcher.find() ? bodyMatcher.group(1) : page).replaceAll("<[^>]*>", "").trim();
        String[] values = body.split(",", 7);
        if (values.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String songTitle = values.length > 6 ? values[6].trim() : "";
        return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], songTitle);
    }
}
