package com.telnerix.lagureggaeskaoffline;

import android.text.Html;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stream lookup: reads the SHOUTcast status page ("/7.html") of the server that serves a live
 * stream, run as execute(streamUrl). The callback runs on the main thread. A failed lookup first
 * reports onDownloadError(pageText, code) and then onDownloaded(DownloadResult.empty()), so every
 * lookup that is not cancelled ends in onDownloaded.
 */
final class MetadataFetchTask extends TrackInfoTask<String, DownloadResult> {

    /** The server answered, but not with a status line: it has no usable status page. */
    private static final int NOT_A_STATUS_PAGE = -1;
    /** The server could not be reached or the answer could not be read; try again later. */
    private static final int NO_CONNECTION = -2;
    /** The server answered with an HTTP error: it has no status page. */
    private static final int HTTP_ERROR = -3;

    /** The status page is one short line; more text (for example audio) is not read. */
    private static final int MAX_PAGE_CHARS = 8192;

    interface DownloadCallback {
        /** @param result the stream status, or {@link DownloadResult#empty()} after a failure */
        void onDownloaded(DownloadResult result);

        /**
         * @param html the page the server sent for codes -1 and -3 (it has no usable status
         *     page); null for -2 (not reached)
         */
        void onDownloadError(String html, int code);
    }

    private final DownloadCallback callback;
    private int errorCode;
    private String errorHtml;

    MetadataFetchTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            // A stream that is not fetched over http(s) has no status page.
            if (!stream.getProtocol().startsWith("http")) {
                return fail(NOT_A_STATUS_PAGE, "");
            }
            // Same protocol, host and port as the stream, with the path /7.html; the stream's own
            // path and query are dropped. Port -1 keeps the default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers send the status page to browsers and the audio to other clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            // The body of an error answer is kept for onDownloadError; when there is no body it
            // reads as "".
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            String page = in != null ? read(in) : "";
            if (!ok) {
                return fail(HTTP_ERROR, page);
            }
            DownloadResult result = parse(page);
            // A 200 answer that does not parse as a status line is reported with its text.
            return result != null ? result : fail(NOT_A_STATUS_PAGE, page);
        } catch (IOException e) {
            // A malformed stream URL is an IOException too, so it is reported as not reached.
            return fail(NO_CONNECTION, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // fail() set the error fields on the worker; AsyncTask makes them visible here on the main
        // thread.
        if (result == null) {
            callback.onDownloadError(errorHtml, errorCode);
            result = DownloadResult.empty();
        }
        callback.onDownloaded(result);
    }

    private DownloadResult fail(int code, String html) {
        errorCode = code;
        errorHtml = html;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            // The limit is checked before each read, so one more read of up to 1024 chars may
            // follow: at most 9215 chars are kept.
            while (page.length() < MAX_PAGE_CHARS && (n = reader.read(buffer)) > 0) {
                page.append(buffer, 0, n);
            }
            return page.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * The page's text is "current,status,peak,max,unique,bitrate,song" (the song may hold commas);
     * null when it is not.
     */
    @SuppressWarnings("deprecation")
    private static DownloadResult parse(String page) {
        // Tags are stripped first. The limit of 7 keeps commas inside the song:
        // "5,1,9,100,4,128,A, B" gives the song "A, B".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Six numbers are required and the song is optional; a missing song becomes "".
        if (fields.length < 6) {
            return null;
        }
        int[] n = new int[6];
        try {
            for (int i = 0; i < n.length; i++) {
                n[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String song = fields.length > 6 ? fields[6].trim() : "";
        return new DownloadResult(n[0], n[1], n[2], n[3], n[4], n[5], song);
    }
}
