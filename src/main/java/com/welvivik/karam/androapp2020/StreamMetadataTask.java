/*
 * Runs a StreamInfo lookup off the main thread. doInBackground fetches and parses the status page
 * and records in responseCode why it failed. onPostExecute then reads url and responseCode to
 * report that failure through callback, which may be null. The listener is always called, with
 * either the parsed info or StreamInfo.empty(), so it never sees null.
 */
package com.welvivik.karam.androapp2020;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a live stream's server for its status page (/7.html on the stream's host and port). A
 * failed query goes to the callback; the listener then gets StreamInfo.empty().
 */
final class StreamMetadataTask extends MetadataTask<String, StreamInfo> {

    interface Callback {
        void onStreamInfo(StreamInfo info);

        /** responseCode: the HTTP code, or -1 unreachable, -2 not a URL, -3 not a status page. */
        void onError(String url, int responseCode);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_BAD_URL = -2;
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Optional and set directly by the caller; when it is null, failures reach the listener only
     * as StreamInfo.empty().
     */
    Callback callback;
    private String url;
    private int responseCode;

    StreamMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Kept so that onPostExecute can name the failing URL in onError.
        url = urls[0];
        HttpURLConnection connection = null;

        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Status pages are served to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 is left in responseCode, so onError receives the real HTTP
            // code.
            responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();

            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];

                // Cancelling stops the read early; the truncated body is still parsed, and if it
                // cannot be read the result is ERROR_BAD_PAGE.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled();) {
                    body.write(buffer, 0, n);
                }
            }

            StreamInfo info = StreamInfo.parse(body.toString("UTF-8"));

            if (info == null) {
                responseCode = ERROR_BAD_PAGE;
            }

            return info;
        } catch (MalformedURLException e) {
            responseCode = ERROR_BAD_URL;
        } catch (IOException e) {
            responseCode = ERROR_UNREACHABLE;
        } finally {
            // Runs on every path, including the early returns, so each connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            if (callback != null) {
                callback.onError(url, responseCode);
            }

            info = StreamInfo.empty();
        }

        listener.onMetadataAvailable(item, info);
    }
}
