/*
 * Each download request is queued on a single worker thread, so files come down one at a time in
 * the order their requests arrived. Cancel requests never queue: they record a cancel time per
 * source URI in a map that the worker checks before and during each transfer. The main thread
 * alone counts unfinished requests, and the service stops itself only once that count reaches
 * zero.
 */
package com.telnerix.lagureggaeskaoffline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on a worker thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the
 * request's extras. The file is written beside TO_PATH and renamed when complete. The CANCEL
 * action stops the downloads of FROM_URI requested up to its TIMESTAMP, running or queued.
 */
public class FileDownloader extends Service {

    /**
     * Prefix of every extra key; replies copy the request's extras, so they carry the same keys.
     */
    private static final String EXTRA = "com.telnerix.lagureggaeskaoffline.extra.";

    /**
     * Written on the main thread by CANCEL and read on the worker thread during downloads, hence
     * the concurrent map.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private int jobs; // requests not finished, main thread only
    private int lastStartId; // main thread only; a stop with it is void when a newer request came

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every command updates this, cancels included, so a stop issued when the last job ends
        // uses the newest id and is not ignored as stale.
        lastStartId = startId;
        if (intent == null) {
            stopSelf(startId);
        } else if ("com.telnerix.lagureggaeskaoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA + "FROM_URI");
            if (key != null) {
                // A cancel without TIMESTAMP uses the current time, so it stops every request of
                // that URI made before it.
                cancelTimes.put(key, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
            // While downloads are pending, the last finishing job stops the service instead.
            if (jobs == 0) {
                stopSelf(startId);
            }
        } else {
            // Counted before queueing and decremented through mainHandler, so the counter is only
            // touched on the main thread.
            ++jobs;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(intent);
                    } finally {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (--jobs == 0) {
                                    stopSelf(lastStartId);
                                }
                            }
                        });
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    private boolean isCancelled(String key, long timestamp) {
        Long cancelTime = key != null ? cancelTimes.get(key) : null;
        // The comparison is inclusive: a cancel at 1000 stops requests stamped 1000 or earlier,
        // while one stamped 1001 still runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(Intent request, String result) {
        Intent reply = new Intent("com.telnerix.lagureggaeskaoffline.FileDownloader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can match a reply to its request through the copied FROM_URI and TO_PATH
        // extras.
        return reply.putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as time 0, so any cancel of its URI stops it.
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(reply(request, "CANCELLED"));
            return;
        }
        File part = new File(toPath + ".part");
        try {
            File target = new File(toPath);
            // Without OVERWRITE a complete file already at TO_PATH is the download.
            if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                send(reply(request, "DOWNLOADED"));
                return;
            }
            send(reply(request, "DOWNLOADING"));
            // A null or malformed FROM_URI fails here and ends in the ERROR reply.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared, without parameters and lower-cased: "Text/HTML;
                // charset=UTF-8" becomes "text/html", so the refused list needs lower-case
                // entries.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // An unknown length (-1) is reported as 0 total bytes.
                long total = Math.max(connection.getContentLength(), 0);
                boolean cancelled = false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    long reported = 0;
                    // The cancel check follows each write, so a cancel takes effect after at most
                    // one more 16 KB buffer.
                    for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Because reported starts at 0, the first buffer is reported at once;
                        // after that at most one PROGRESS is sent per 500 ms.
                        if (SystemClock.uptimeMillis() - reported >= 500) {
                            reported = SystemClock.uptimeMillis();
                            send(reply(request, "PROGRESS")
                                    .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                    .putExtra(EXTRA + "TOTAL_BYTES", total));
                        }
                        cancelled = isCancelled(fromUri, timestamp);
                    }
                }
                if (cancelled) {
                    part.delete();
                    send(reply(request, "CANCELLED"));
                    return;
                }
                // A failed rename goes to the catch, which deletes the partial file and replies
                // ERROR.
                if (!part.renameTo(target)) {
                    throw new IOException("Cannot write " + toPath);
                }
            } finally {
                // Runs on every path out of the try, the cancel return and thrown errors included.
                connection.disconnect();
            }
            send(reply(request, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            part.delete();
            // Exceptions without a message fall back to toString, so ERROR_MESSAGE is never null.
            send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }
}
