/*
 * Runs the RememberingScreenContract checks on WordActivity, whose playlist comes from the "word"
 * tab.
 */
package com.jalvenex.tvplayer;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IptvScreenTest extends RememberingScreenContract {
    @Override
    Class<? extends Activity> screen() {
        return WordActivity.class;
    }

    @Override
    String tab() {
        return "word";
    }
}
