/*
 * Runs the shared screen job tests against Audio615362, whose playlist manager holds its list in a
 * shared slot, and checks that a downloaded track whose file exists is still marked cached after
 * the screen restarts.
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

public class Audio615362JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615362.class;
    }

    /**
     * Hands the test playlist to this screen's manager through its setSharedPlaylist slot.
     */
    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio615362_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Test
    public void aDownloadedTrackWhoseFileIsThereStaysCached() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String uri = service.getPlaylist().getItemUri(0);
        cache.setItem(uri, 1, CacheItem.CacheState.DOWNLOADED);
        // The record and the file created below use the same name, so the check on restart finds
        // the file under the cache directory.
        cache.setItemFileName(uri, "0001.audio");
        File file = new File(cache.getDirectory(), "0001.audio");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // the cache records are checked again when the screen comes back
        restart();
        assertTrue(cache.getItem(uri).cached);
    }
}
