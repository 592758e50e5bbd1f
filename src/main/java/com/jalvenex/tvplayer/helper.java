/*
 * Declares a public class whose one method receives an Android Context.
 */
package com.jalvenex.tvplayer;

import android.content.Context;

public class helper {
    public void checkSecurity(Context context) {}
}
