/*
 * Runs the shared PlaylistScreenContract checks on DiziActivity, which reads the "dizi" tab, with
 * remembers() false.
 */
package com.jalvenex.tvplayer;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiziScreenTest extends PlaylistScreenContract {
    @Override
    Class<? extends Activity> screen() {
        return DiziActivity.class;
    }

    @Override
    String tab() {
        return "dizi";
    }

    @Override
    boolean remembers() {
        return false;
    }
}
