/*
 * Fetches the status page of one stream uri in the background and turns it into a StreamInfo.
 * doInBackground reports every failure to the Listener itself and returns null. onPostExecute then
 * passes a parsed result to the Listener, or, on null, completes the MetadataListener with the
 * empty StreamInfo. read collects the whole body as UTF-8, and parse strips the markup before
 * splitting the fields.
 */
package com.torlelor.Junglesounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page. The stream uri is executed; its
 * status page is the SHOUTcast v1 page "/7.html" on the same scheme, host and port. The page's
 * body is one comma-separated line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 * where the song title may itself contain commas.
 *
 * A page that was read goes to the Listener's `onStreamInfo`. A page that could not be read goes
 * to its `onError` with the stream uri and one of these statuses, and the MetadataListener then
 * completes with `StreamInfo.empty()`:
 * -1 the answer is not such a status page (it cannot be parsed),
 * -2 the server could not be reached or read,
 * -3 the server answered with an HTTP status other than 200.
 */
class PlaylistLoadTask extends ProgressHandler<String, StreamInfo> {

    interface Listener {
        void onStreamInfo(StreamInfo streamInfo);

        /**
         * `uri` is the stream uri whose status page could not be read.
         */
        void onError(String uri, int status);
    }

    /**
     * Optional; when null, neither the success callback nor the error callback is made.
     */
    private final Listener statusListener;

    PlaylistLoadTask(MetadataListener<StreamInfo> listener, Listener statusListener) {
        super(listener);
        this.statusListener = statusListener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // Only the first uri is used; any others are ignored.
        String uri = uris[0];
        int status;
        try {
            URL streamUrl = new URL(uri);
            // getPort is -1 when the uri names no port, and URL then uses the scheme's default
            // port; the stream's own path and query are dropped.
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
            try {
                // Each 15-second limit applies separately, one to connecting and one to each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // A SHOUTcast v1 server sends the stream itself, not the page, to a client that is
                // not a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StreamInfo info = parse(read(connection.getInputStream()));
                    if (info != null) {
                        return info;
                    }
                    status = -1;
                } else {
                    status = -3;
                }
            } finally {
                // Runs on every path, including a failed read, so the connection is always
                // released.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Also covers a malformed uri, since MalformedURLException is an IOException, as well
            // as timeouts and failed reads.
            status = -2;
        }
        if (statusListener != null) {
            statusListener.onError(uri, status);
        }
        // Null tells onPostExecute to complete the MetadataListener with the empty info.
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        if (result != null) {
            if (statusListener != null) {
                statusListener.onStreamInfo(result);
            }
        } else if (listener != null) {
            listener.onCompleted(StreamInfo.empty());
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // Decoding only after the whole body is in keeps a multi-byte character from being
            // split across two buffer reads.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The page's text with its html tags removed, split into the seven fields. Null when the six
     * counts are not all numbers.
     */
    private static StreamInfo parse(String page) {
        // Tags go first, then the text is split into at most 7 parts so commas stay in the title:
        // "<body>12,1,40,500,9,128,Band, Song</body>" gives the title "Band, Song". A body with
        // fewer than 7 parts gives null.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Each count is trimmed first, so spaces around a number do not make parseInt fail.
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
