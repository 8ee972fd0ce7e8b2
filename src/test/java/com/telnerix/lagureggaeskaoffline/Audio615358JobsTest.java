/*
 * Runs the shared screen job tests from ScreenJobsTest against the Audio615358 screen.
 */
package com.telnerix.lagureggaeskaoffline;

import android.app.Activity;

public class Audio615358JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615358.class;
    }
}
