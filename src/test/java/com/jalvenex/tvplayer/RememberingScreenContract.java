package com.jalvenex.tvplayer;

import org.junit.Test;

/** IPTV and LIVE: the last section, and in it the last group, come back on the next start. */
public abstract class RememberingScreenContract extends PlaylistScreenContract {

    @Override
    boolean remembers() {
        return true;
    }

    @Test
    public void lastSectionAndGroupAreRestored() throws Exception {
        meta().edit().putString("last_header", "Ek").commit();
        open();
        awaitChannels("Doğa");

        meta().edit().putString("last_header", "Genel").putString("last_group", "Spor").commit();
        open();
        awaitChannels("Spor Bir");
    }
}
