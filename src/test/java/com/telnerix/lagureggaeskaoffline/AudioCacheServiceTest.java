/*
 * Tests AudioCacheService end to end against a local HTTP server on a free port: a download goes
 * through the service, the FileDownloader and the loader, saver and updater intent services, which
 * runServices drives by hand from Robolectric's started-service queue. The server sends 1000
 * bytes, then the rest of a 40000-byte pattern; paths containing "missing" get 404 and paths
 * containing "slow" stall until slowRelease is counted down. Each test starts with the
 * audio_cache.dat map cleared and a receiver collecting DOWNLOADED, DELETED and ERROR broadcasts,
 * then checks item states, files on disk, broadcasts, foreground state and autoplay intents.
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.telnerix.lagureggaeskaoffline";
    /**
     * Extras are named X plus a key, so X + "FROM_URI" is the package name followed by
     * ".extra.FROM_URI".
     */
    private static final String X = P + ".extra.";
    /**
     * Response body; setUp fills it with each index cast to byte, so byte 300 holds 44 and a wrong
     * offset shows up in assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every cache broadcast received, oldest first; lastBroadcast scans it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started-service intents that are not one of the four cache workers, such as the autoplay
     * PLAY intent.
     */
    private final List<Intent> played = new ArrayList<>();
    /**
     * Holds a "slow" response after its first 1000 bytes; tearDown counts it down so the server
     * thread is not left waiting.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Built on the first FileDownloader intent and reused, so later intents reach the same service
     * instance.
     */
    private ServiceController<FileDownloader> downloader;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Storage is reported mounted for every test; noNotificationWhenStorageIsNotReady
        // overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clears the in-memory map for audio_cache.dat, as a new process would have none, so state
        // from an earlier test does not carry over.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Any path containing "missing" gets 404 with no body (length -1).
            boolean found = !exchange.getRequestURI().getPath().contains("missing");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length is the full 40000 bytes even though the body is written in two
            // parts.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            if (found) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    // A "slow" download blocks here after its first 1000 bytes, which keeps the
                    // item DOWNLOADING until the test counts the latch down.
                    if (exchange.getRequestURI().getPath().contains("slow")) {
                        slowRelease.await();
                    }
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Filled before any request is made, so every response sends the same pattern.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        IntentFilter filter = new IntentFilter(P + ".AudioCache.broadcast.DOWNLOADED");
        filter.addAction(P + ".AudioCache.broadcast.DELETED");
        filter.addAction(P + ".AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Each test begins with a created service whose current index is audio_cache.dat.
        startCacheService();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    /** Creates the service and binds it as a screen does: current index audio_cache.dat. */
    private void startCacheService() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Setting the current index may start worker services; runServices runs them so the index
        // is in place before the test goes on.
        service.setCurrent("audio_cache.dat");
        runServices();
    }

    /** Runs the services started so far by hand; autoplay intents to AudioService are collected. */
    private void runServices() throws Exception {
        Intent intent;
        // Idles first so work posted by the caller has started its services before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until no started service is left, since each worker may start further services or
        // send broadcasts that do.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                downloader.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // Intent services are built fresh and onHandleIntent is called directly on this
                // thread, so each job finishes before the next intent is taken.
                Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            } else {
                // Anything else, such as the autoplay intent for AudioService, is recorded instead
                // of started.
                played.add(intent);
            }
            // Idles after each intent so the broadcasts it sent are delivered and any services
            // they start join the queue.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls up to 2000 times with 5 ms sleeps, about 10 s, idling the main looper each time so
     * results of the transfer get delivered; fails if the condition never holds, then runs any
     * services started meanwhile.
     */
    private void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
        runServices();
    }

    private boolean hasState(String url, CacheItem.CacheState state) {
        return service.getItem(url).state == state;
    }

    /**
     * Sends a DOWNLOAD command; AUTOPLAY is true exactly when a PendingIntent is given, and
     * AUTOPLAY_INTENT is put even when it is null.
     */
    private void startDownload(String url, PendingIntent autoplay) {
        controller.withIntent(new Intent(P + ".AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url)
                .putExtra(X + "AUTOPLAY", autoplay != null)
                .putExtra(X + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
    }

    /**
     * Returns the latest broadcast with the given action suffix, or null if none arrived; later
     * matches overwrite earlier ones.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = intent.getAction().equals(P + ".AudioCache.broadcast." + action) ? intent : found;
        }
        return found;
    }

    /**
     * With an autoplay PLAY intent, the service is in the foreground with the download
     * notification while working and leaves it once done; the file in the cache directory holds
     * all 40000 bytes, DOWNLOADED names the url and the PLAY intent is started once.
     */
    @Test
    public void downloadIntentCachesFileAndPlaysIt() throws Exception {
        String url = base + "song.mp3";
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + ".audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        startDownload(url, play);
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Starts the FileDownloader the command queued; the transfer then completes on its own,
        // hence waitFor.
        runServices();
        waitFor(() -> hasState(url, CacheItem.CacheState.DOWNLOADED));

        assertTrue(service.getItem(url).cached);
        File file = new File(service.getItemPath(url));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(url, lastBroadcast("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, played.size());
        assertEquals(P + ".audio.action.PLAY", played.get(0).getAction());
    }

    /**
     * After a finished download, DELETE removes the file, clears cached, returns the entry to
     * READY and starts no playback.
     */
    @Test
    public void deleteIntentRemovesFile() throws Exception {
        String url = base + "song.mp3";
        startDownload(url, null);
        runServices();
        waitFor(() -> hasState(url, CacheItem.CacheState.DOWNLOADED));
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        controller.withIntent(new Intent(P + ".AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url)).startCommand(0, 2);
        waitFor(() -> lastBroadcast("DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.getItem(url).cached);
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertTrue(played.isEmpty());
    }

    /**
     * A finished download writes audio_cache.dat to app storage; after destroying the service and
     * clearing the in-memory map, a new service loads the entry back as DOWNLOADED with its file
     * present.
     */
    @Test
    public void indexIsSavedAndLoadsBackAfterRestart() throws Exception {
        String url = base + "song.mp3";
        startDownload(url, null);
        runServices();
        waitFor(() -> hasState(url, CacheItem.CacheState.DOWNLOADED));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null); // a new process starts without maps
        startCacheService();

        assertTrue(service.getItem(url).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(new File(service.getItemPath(url)).exists());
    }

    /**
     * A 404 ends in ERROR: the ERROR broadcast names the url under FILE with a message containing
     * 404, no file is left and the foreground ends.
     */
    @Test
    public void failingUrlEndsInErrorNamingTheItem() throws Exception {
        String url = base + "missing.mp3";
        startDownload(url, null);
        runServices();
        waitFor(() -> hasState(url, CacheItem.CacheState.ERROR));

        Intent error = lastBroadcast("ERROR");
        assertEquals(url, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The slow response keeps the item DOWNLOADING; cancelling and then releasing the server
     * leaves it CANCELLED with neither the file nor its .part file on disk.
     */
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "slow.mp3";
        startDownload(url, null);
        runServices();
        waitFor(() -> hasState(url, CacheItem.CacheState.DOWNLOADING));

        service.cancelDownload(url);
        runServices();
        // Released only after the cancel, so the transfer is still open when it is cancelled.
        slowRelease.countDown();
        waitFor(() -> hasState(url, CacheItem.CacheState.CANCELLED));

        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(new File(service.getItemPath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * With storage removed, downloadItem returns false and no foreground notification is posted.
     */
    @Test
    public void noNotificationWhenStorageIsNotReady() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        assertFalse(service.downloadItem(base + "song.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * Statuses set on a fresh service before setCurrent is called survive the switch to
     * audio_cache.dat.
     */
    @Test
    public void entriesMadeBeforeTheFirstIndexAreKept() {
        controller.destroy();
        AudioCacheService.putCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setItemStatus(base + "song.mp3", CacheItem.CacheState.QUEUED);

        service.setCurrent("audio_cache.dat");

        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(base + "song.mp3").state);
    }

    /**
     * A SAVE_CACHE with ONLY_IF_CHANGED is run by hand, and b.mp3 changes after the saver has
     * written but before its reply is handled, so the second save must still see a change and
     * write b.mp3.
     */
    @Test
    public void changesMadeDuringASaveAreSavedLater() throws Exception {
        Intent save = new Intent(P + ".AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true);
        service.setItemStatus(base + "a.mp3", CacheItem.CacheState.QUEUED);
        controller.withIntent(save).startCommand(0, 1);
        // The saver is taken off the queue and run directly so the change below can fall between
        // its write and runServices delivering its result.
        Intent saverIntent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(saverIntent);
        Thread.sleep(5);
        service.setItemStatus(base + "b.mp3", CacheItem.CacheState.QUEUED);
        runServices(); // SAVED of the first save arrives after the change

        controller.withIntent(save).startCommand(0, 2);
        runServices();

        // Reads the file back instead of the service's map, showing b.mp3 reached disk.
        assertTrue(AudioCacheMap.readFile(app, "audio_cache.dat").hasItem(base + "b.mp3"));
    }
}
