/*
 * Checks the home screen, AnasayfaActivity: every tile has a click handler, two tiles carry their
 * labels and four tiles start their screens. It also checks that the user button's dialog shows
 * the saved code and the days left.
 */
package com.jalvenex.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void everyTileIsFoundLabelledAndOpensItsScreen() {
        AnasayfaActivity a = Robolectric.buildActivity(AnasayfaActivity.class).setup().get();
        for (int id : new int[] {R.id.tile_m3u, R.id.tile_live, R.id.tile_duyuru, R.id.tile_film, R.id.tile_dizi}) {
            View tile = a.findViewById(id);
            assertTrue(tile.hasOnClickListeners());
        }
        assertTrue(Views.texts(a.findViewById(R.id.tile_m3u)).contains("İPTV"));
        assertTrue(Views.texts(a.findViewById(R.id.tile_duyuru)).contains("TELEGRAM"));

        // These are parallel arrays, so tile i must start screens[i]. tile_duyuru is left out
        // because it opens a link rather than a screen, which LicenceServerTest checks.
        int[] tiles = {R.id.tile_m3u, R.id.tile_live, R.id.tile_film, R.id.tile_dizi};
        Class<?>[] screens = {WordActivity.class, KatagoriActivity.class, FilmActivity.class, DiziActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            a.findViewById(tiles[i]).performClick();
            // getNextStartedActivity takes the queued intent off the queue, so each click is
            // checked against its own start only.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Opens a fresh home screen, taps btn_user and returns the message of the latest alert dialog.
     */
    private String bilgilerim() {
        AnasayfaActivity a = Robolectric.buildActivity(AnasayfaActivity.class).setup().get();
        a.findViewById(R.id.btn_user).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void bilgilerimShowsTheCodeAndTheDaysLeft() {
        // With no licence the dialog shows a dash and "bilinmiyor". An expiry in the past gives 0
        // days, not a negative count.
        assertEquals("Kod: —\nKalan süre: bilinmiyor", bilgilerim());
        Lic.saveLicense(ctx, "t", "s", "2000-01-01T00:00:00Z", "KOD123");
        assertEquals("Kod: KOD123\nKalan süre: 0 gün", bilgilerim());
    }
}
