package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

public class Audio615362JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615362.class;
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            // the bundled list has no stream, so one stands in for it
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Field playlist = Audio615362.class.getDeclaredField("playlist");
            playlist.setAccessible(true);
            playlist.set(screen, new Playlist(Collections.singletonList(
                    new AudioItem(uri, "Radio", "A stream", AudioItem.Type.STREAM))));
            for (int i = 0; i < 2; i++) {
                contextMenu(0, R.string.audio_context_menu_track_info);
                TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
                assertEquals("Radio", title.getText().toString());
            }
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aDownloadedTrackWhoseFileIsThereStaysCached() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String uri = service.getPlaylist().getItemUri(0);
        cache.setItem(uri, 1, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFileName(uri, "0001.audio");
        File file = new File(cache.getDirectory(), "0001.audio");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // the cache records are checked again when the screen comes back
        controller.stop().start();
        settle();
        assertTrue(cache.getItem(uri).cached);
    }
}
