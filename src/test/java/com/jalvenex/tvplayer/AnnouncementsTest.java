/*
 * Checks the announcements screen, DuyuruActivity, against a duyuru3.csv tab written through Stub.
 * The tests cover which rows show, in what order, what a click on a card copies, and what the
 * screen says when no row is active or the tab is gone. Each test writes the tab before opening
 * the screen, then waits for the result instead of asserting right after setup.
 */
package com.jalvenex.tvplayer;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {

    private DuyuruActivity activity;

    @Before
    public void setUp() throws Exception {
        Stub.reset();
        // Copies the logo into Stub.DATA so the image row's {host}/logo.png address has something
        // to load.
        Files.copy(new File("stubs/data/logo.png").toPath(), new File(Stub.DATA, "logo.png").toPath());
    }

    private View content() {
        return activity.findViewById(android.R.id.content);
    }

    private DuyuruActivity open() {
        activity = Robolectric.buildActivity(DuyuruActivity.class).setup().get();
        return activity;
    }

    @Test
    public void enabledRowsShowAsCardsInOrderAndAClickCopiesThem() throws Exception {
        // Rows with aktif "0" or "hayır" are hidden, while "evet", "1" and an empty value show.
        // The shown rows sort by order: Birinci 0, Afiş 1, İkinci 2.
        Stub.write("duyuru3.csv", "title,text,url,order,aktif\n"
                + "İkinci,Metin iki,,2,evet\n"
                + "Kapalı,Görünmez,,0,0\n"
                + "Afiş,,{host}/logo.png,1,1\n"
                + "Hayır,Görünmez,,3,hayır\n"
                + "Birinci,Metin bir,,0,\n");
        open();
        Stub.await(() -> Views.texts(content()).contains("Birinci"));
        List<String> texts = Views.texts(content());
        assertEquals(Arrays.asList("Birinci", "Metin bir", "Afiş", "İkinci", "Metin iki"),
                texts.subList(texts.indexOf("Birinci"), texts.indexOf("Metin iki") + 1));

        ViewGroup imageCard = (ViewGroup) Views.withText(content(), "Afiş").getParent();
        // Child 1 of the card is its image, and the test waits for the drawable before clicking.
        ImageView image = (ImageView) imageCard.getChildAt(1);
        Stub.await(() -> image.getDrawable() != null);

        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        imageCard.performClick();
        // {host} in the tab becomes Stub.HOST, so the image card copies its full address, while a
        // text card copies its title and text joined by a newline.
        assertEquals(Stub.HOST + "/logo.png", cm.getPrimaryClip().getItemAt(0).getText().toString());
        ((View) Views.withText(content(), "Birinci").getParent()).performClick();
        assertEquals("Birinci\nMetin bir", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void noRowsOrAnUnreadableTabSaySo() throws Exception {
        Stub.write("duyuru3.csv", "title,text,aktif\nEski,Kapalı,0\n");
        open();
        Stub.await(() -> Views.texts(content()).contains("Aktif duyuru yok."));

        new File(Stub.DATA, "duyuru3.csv").delete();
        open();
        Stub.await(() -> "Duyuru yüklenemedi.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
