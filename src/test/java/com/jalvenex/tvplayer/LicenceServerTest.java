/*
 * Drives the licence flows against the Stub server: entering a code and pressing Play, asking for
 * a new code, the contact button in the refusal dialogs, the home Telegram tile, and the ban check
 * the home screen runs with a saved licence. Each test writes the server's refusal text to
 * lic_message.txt, and that text picks the dialog. "Süre doldu" gives "Süre Bitti", while "Hesap
 * banlandı" and "Cihaz engellendi" give "Erişim Engellendi" and disable buttons. Other texts show
 * under a general title. Answers arrive later, so the tests wait with Stub.await.
 */
package com.jalvenex.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenceServerTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
        // Every test starts from a reset stub whose telegram tab holds a header and one link.
        Stub.write("telegram.csv", "telegram\nhttps://t.me/tvplayer\n");
    }

    /**
     * Types the code and presses Play without waiting for the server's answer.
     */
    private MainActivity play(String code) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.link)).setText(code);
        a.findViewById(R.id.Play).performClick();
        return a;
    }

    /**
     * Waits until a shown dialog carries the title, then returns the dialog texts so the message
     * can be checked too.
     */
    private static List<String> awaitDialog(String title) throws Exception {
        Stub.await(() -> Views.dialogTexts().contains(title));
        return Views.dialogTexts();
    }

    @Test
    public void playShowsTheLoaderThenTheServersRefusal() throws Exception {
        Stub.write("lic_message.txt", "Kod bulunamadı");
        MainActivity a = play("ABCD");
        Dialog loader = ShadowDialog.getLatestDialog();
        // The loader is shown at once on the click, before any answer comes back.
        assertTrue(loader instanceof ProgressDialog && loader.isShowing());
        assertTrue(awaitDialog("Sunucu Hatası").contains("Kod bulunamadı"));
        // After a plain refusal, Play can be pressed again.
        assertTrue(a.findViewById(R.id.Play).isEnabled());
    }

    @Test
    public void playRefusalsForExpiryAndBanTakeTheirDialogs() throws Exception {
        Stub.write("lic_message.txt", "Süre doldu");
        play("ABCD");
        awaitDialog("Süre Bitti");

        Stub.write("lic_message.txt", "Hesap banlandı");
        MainActivity a = play("ABCD");
        awaitDialog("Erişim Engellendi");
        assertFalse(a.findViewById(R.id.Play).isEnabled());
        assertFalse(a.findViewById(R.id.kodal).isEnabled());
    }

    @Test
    public void playWithNoServerGivesANetworkError() throws Exception {
        // With the server stopped the request fails, and the finally block restarts it so later
        // tests still have a server.
        Stub.stop();
        try {
            play("ABCD");
            awaitDialog("Ağ/JSON hatası");
        } finally {
            Stub.start();
        }
    }

    /**
     * Opens the new-code dialog with kodal, fills the name field and presses create, without
     * waiting for the answer.
     */
    private MainActivity newCode(String name) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.kodal).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etName)).setText(name);
        d.findViewById(R.id.btnCreate).performClick();
        return a;
    }

    @Test
    public void newCodeRefusalsShowKodAlinamadiOrTheBanDialog() throws Exception {
        Stub.write("lic_message.txt", "Kota dolu");
        newCode("Ali");
        assertTrue(awaitDialog("Kod alınamadı").contains("Kota dolu"));

        Stub.write("lic_message.txt", "Cihaz engellendi");
        MainActivity a = newCode("Ali");
        awaitDialog("Erişim Engellendi");
        assertFalse(a.findViewById(R.id.Play).isEnabled());
    }

    private static Intent awaitStarted(Activity a) throws Exception {
        // A one-element array lets the lambda keep the intent, since getNextStartedActivity hands
        // each one out only once.
        Intent[] next = new Intent[1];
        Stub.await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void contactInTheDialogsOpensTheTelegramLink() throws Exception {
        Stub.write("lic_message.txt", "Süre doldu");
        MainActivity a = play("ABCD");
        awaitDialog("Süre Bitti");
        Views.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "İLETİŞİM").performClick();
        Intent view = awaitStarted(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/tvplayer", view.getDataString());

        // A tab with only its header has no link, so the same button must now end in a toast.
        Stub.write("telegram.csv", "telegram\n");
        a.getSharedPreferences("ban_poll", 0).edit().clear().commit(); // no cached link to fall back on
        Views.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "İLETİŞİM").performClick();
        Stub.await(() -> "İletişim adresi bulunamadı".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void telegramTileOpensTheLinkFromTheTab() throws Exception {
        AnasayfaActivity a = Robolectric.buildActivity(AnasayfaActivity.class).setup().get();
        a.findViewById(R.id.tile_duyuru).performClick();
        Intent view = awaitStarted(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://t.me/tvplayer", view.getDataString());

        Stub.write("telegram.csv", "telegram\n");
        a.findViewById(R.id.tile_duyuru).performClick();
        Stub.await(() -> "Telegram adresi bulunamadı".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void homeBanCheckShowsTheBanDialogOnlyOnABanRefusal() throws Exception {
        Lic.saveLicense(RuntimeEnvironment.getApplication(), "t", "s", "2099-01-01T00:00:00Z", "KOD123");
        Stub.write("lic_message.txt", "Kod geçersiz");
        Robolectric.buildActivity(AnasayfaActivity.class).setup();
        // The absence of a dialog can't be awaited. The test sleeps instead, then runs an await
        // whose condition already holds, before asserting that nothing was shown.
        Thread.sleep(1500);
        Stub.await(() -> true);
        assertFalse(Views.dialogTexts().contains("Erişim Engellendi"));

        Stub.write("lic_message.txt", "Kullanıcı banlandı");
        Robolectric.buildActivity(AnasayfaActivity.class).setup();
        awaitDialog("Erişim Engellendi");
    }
}
