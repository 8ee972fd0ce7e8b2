package com.telnerix.lagureggaeskaoffline;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

public class Audio615358JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615358.class;
    }

    /** The Getting-track-info dialog (3) prepared with no track pending, as after a restore, closes. */
    @Test
    public void trackInfoProgressWithNothingPendingCloses() {
        screen.showDialog(3);
        settle();
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
