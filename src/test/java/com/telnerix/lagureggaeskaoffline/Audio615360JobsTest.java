/*
 * Runs the shared screen job tests against Audio615360 and checks that shared text puts the title
 * first, then artist, album and year in parentheses.
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

public class Audio615360JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615360.class;
    }

    @Test
    public void sharingATaggedTrackNamesArtistBeforeAlbum() {
        // Tags are set straight on the third item before its context-menu share entry is chosen.
        AudioItem item = service.getPlaylist().getItem(2);
        item.artist = "The Artist";
        item.album = "The Album";
        item.year = "1979";
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, "Track 3 (The Artist, The Album, 1979)"), sharedText());
    }
}
