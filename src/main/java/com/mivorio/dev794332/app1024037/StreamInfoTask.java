/*
 * Runs on a worker thread through TrackInfoTask. lookup fetches /7.html from the stream's host,
 * and parse splits its body text into six numbers and a title. onPostExecute passes the result or
 * the failure to the TrackLoadListener on the main thread. On failure the listener first hears
 * onTrackError, then either timedOut or error. The default bodies of those two turn the failure
 * into an onTrackLoaded call with an empty or partial StreamInfo. The url field, set in lookup, is
 * read later in onPostExecute to name the stream that failed.
 */
package com.mivorio.dev794332.app1024037;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the status of a live stream's server. Its status page 7.html holds, comma separated
 * inside the body, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE; the song title may itself hold commas.
 */
class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {

    /** Hears the outcome on the main thread: onTrackError first on a failure, then one terminal call. */
    interface TrackLoadListener {
        void onTrackLoaded(StreamInfo info);

        /** Not terminal. url is the stream URL whose status page failed, errorCode a negative code. */
        default void onTrackError(String url, int errorCode) {
        }

        /**
         * By default a timeout is shown as the empty result.
         */
        default void timedOut(String url) {
            onTrackLoaded(StreamInfo.empty());
        }

        /**
         * By default an unreadable page shows whatever fields were read before parsing stopped;
         * any other failure shows the empty result.
         */
        default void error(PendingResolutionError e) {
            Exception x = e.getError();
            onTrackLoaded(x instanceof ResolverException ? ((ResolverException) x).getStreamInfo() : StreamInfo.empty());
        }

        /** The lookup was cancelled; no result follows. */
        default void onCancel() {
        }
    }

    /**
     * Both connecting and reading time out after 15 s, and buffering stops once the page holds 64
     * KiB.
     */
    private static final int TIMEOUT_MS = 15000, MAX_PAGE = 65536;
    /**
     * DOTALL lets the body span lines, and the greedy group takes everything up to the last
     * closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLoadListener listener;
    /**
     * Written on the worker thread in lookup and read on the main thread in onPostExecute;
     * AsyncTask orders the two.
     */
    private String url;

    StreamInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    StreamInfo lookup(String streamUrl) throws IOException, ResolverException {
        url = streamUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Such servers send the stream itself, not the page, to a client that is not a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            // A status other than 200 becomes an IOException, which TrackInfoTask reports as
            // REQUEST_FAILED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + connection.getURL());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The size check runs before each read, so the page can pass MAX_PAGE by up to one
            // 4096-byte chunk.
            for (int n; page.size() < MAX_PAGE && (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            // Decoded as UTF-8, whatever charset the server names.
            return parse(page.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** Reads a status page; a page that is not one throws, with what was read before the fault. */
    static StreamInfo parse(String page) throws ResolverException {
        Matcher body = BODY.matcher(page);
        // Without a body tag the whole page is used, and Html.fromHtml strips the tags. A split
        // limit of 7 keeps commas inside the title, e.g. "3,1,5,100,2,128,Song, Part 2" gives the
        // title "Song, Part 2".
        String[] fields = Html.fromHtml(body.find() ? body.group(1) : page).toString().trim().split(",", 7);
        int[] values = new int[6];
        for (int i = 0; i < values.length; i++) {
            String field = i < fields.length ? fields[i].trim() : "";
            // Each of the first six fields must be 1 to 9 digits. So a sign, a blank or a longer
            // number rejects the page, and parseInt can't overflow.
            if (!field.matches("\\d{1,9}")) {
                // Stopping at field 0 means nothing was read and gives the shared empty instance.
                // Stopping later keeps the earlier values, with zeros after them and an empty
                // title.
                throw new ResolverException("Not a status page: field " + i, i == 0 ? StreamInfo.empty() : new StreamInfo(values, ""));
            }
            values[i] = Integer.parseInt(field);
        }
        // A page with only six fields gives an empty title, never null.
        return new StreamInfo(values, fields.length > 6 ? fields[6].trim() : "");
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // doInBackground sets error only on failure, so null means info came from lookup.
        if (error == null) {
            listener.onTrackLoaded(info);
            return;
        }
        // errorCode is TIMED_OUT, UNREADABLE or REQUEST_FAILED here.
        listener.onTrackError(url, errorCode);
        if (errorCode == TIMED_OUT) {
            listener.timedOut(url);
        } else {
            listener.error(new PendingResolutionError(error));
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so this is the
        // listener's only call then.
        listener.onCancel();
    }
}
