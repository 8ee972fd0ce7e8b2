/*
 * Runs the shared screen job tests against Audio615359 and adds one case: when the metadata
 * retriever throws for the track's data source, the details dialog still shows the item's own
 * title and description, with the artist left empty.
 */
package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class Audio615359JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615359.class;
    }

    /** A track whose tags can't be read still shows its title and description. */
    @Test
    public void trackInfoOfAnUnreadableTrackShowsTheItemAlone() {
        // Robolectric's retriever shadow throws for this data source, so no tag can be read for
        // the first item.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("bundled track"),
                new IllegalArgumentException("unreadable"));
        Dialog details = trackInfo(0);
        assertEquals("Track 1", shown(details, R.id.title_text));
        assertEquals("", shown(details, R.id.artist_text));
        assertEquals("Bundled track 1", shown(details, R.id.description_text));
    }
}
