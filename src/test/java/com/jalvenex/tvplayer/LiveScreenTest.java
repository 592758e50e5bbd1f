/*
 * Runs the RememberingScreenContract checks on KatagoriActivity, whose playlist comes from the
 * "m3u" tab.
 */
package com.jalvenex.tvplayer;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveScreenTest extends RememberingScreenContract {
    @Override
    Class<? extends Activity> screen() {
        return KatagoriActivity.class;
    }

    @Override
    String tab() {
        return "m3u";
    }
}
