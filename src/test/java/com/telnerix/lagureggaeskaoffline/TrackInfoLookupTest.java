package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;
    private int status;
    private String page;
    private final List<String> requests = new ArrayList<>();
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs a stream lookup of a stream on the test server and returns the callback calls. */
    private List<Object> lookUpStream() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {
            @Override
            public void onDownloaded(DownloadResult result) {
                calls.add(result);
            }

            @Override
            public void onDownloadError(String html, int code) {
                calls.add(code + ":" + html);
            }
        });
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void streamLookupReadsTheServerStatusPage() throws Exception {
        status = 200;
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,500,9,128,Artist - Song, live &amp; loud</body></html>";
        List<Object> calls = lookUpStream();

        assertEquals("/7.html Mozilla/5.0", requests.get(0));
        assertEquals(1, calls.size());
        DownloadResult result = (DownloadResult) calls.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live & loud", result.getCurrentSong());
    }

    @Test
    public void failedStreamLookupsReportCodeAndPageThenTheEmptyResult() throws Exception {
        status = 404;
        page = "<html>Not found</html>";
        assertEquals("-3:<html>Not found</html>", lookUpStream().get(0));
        assertSame(DownloadResult.empty(), calls.get(1));

        calls.clear();
        status = 200;
        page = "<html><body>Icecast status</body></html>";
        assertEquals("-1:<html><body>Icecast status</body></html>", lookUpStream().get(0));
        assertSame(DownloadResult.empty(), calls.get(1));

        calls.clear();
        server.stop(0);
        assertEquals("-2:null", lookUpStream().get(0));
        assertSame(DownloadResult.empty(), calls.get(1));
    }

    /** Runs a tag lookup and returns what the callback got. */
    private TrackInfo lookUpTags(Object source) throws Exception {
        FileMetadataTask task = new FileMetadataTask(info -> calls.add(info));
        task.execute(source);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        return (TrackInfo) calls.get(0);
    }

    @Test
    public void tagLookupReadsTheTagsOfABundledFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 48);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1979");

        TrackInfo info = lookUpTags(afd);

        assertEquals("Song", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("", info.album);
        assertEquals("1979", info.year);
    }

    @Test
    public void tagLookupOfAnUnreadableFileGivesNull() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"),
                new IllegalArgumentException("not a media file"));
        assertNull(lookUpTags("/sdcard/bad.mp3"));
    }
}
