/*
 * Runs the shared screen job tests from ScreenJobsTest against the Audio615361 screen.
 */
package com.telnerix.lagureggaeskaoffline;

import android.app.Activity;

public class Audio615361JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screenClass() {
        return Audio615361.class;
    }
}
