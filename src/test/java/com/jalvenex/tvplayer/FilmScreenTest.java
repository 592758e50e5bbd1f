/*
 * Runs the shared PlaylistScreenContract checks on FilmActivity, which reads the "film" tab, with
 * remembers() false.
 */
package com.jalvenex.tvplayer;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilmScreenTest extends PlaylistScreenContract {
    @Override
    Class<? extends Activity> screen() {
        return FilmActivity.class;
    }

    @Override
    String tab() {
        return "film";
    }

    @Override
    boolean remembers() {
        return false;
    }
}
