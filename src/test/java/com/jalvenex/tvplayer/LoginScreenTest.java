/*
 * Checks the login screen, MainActivity, on the paths that need no server answer. It covers which
 * saved code fills the field, that Play rejects codes shorter than four characters, and what the
 * new-code button shows with and without a run-out licence.
 */
package com.jalvenex.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void restoresTheLastCodeFromLicOrTheBackup() {
        // With no licence, the code field falls back to last_code in lic_prefs. Once a licence is
        // saved, its code wins over that backup.
        ctx.getSharedPreferences("lic_prefs", 0).edit().putString("last_code", "YEDEK1").apply();
        assertEquals("YEDEK1", ((EditText) open().findViewById(R.id.link)).getText().toString());

        Lic.saveLicense(ctx, "t", "s", "2099-01-01T00:00:00Z", "KOD123");
        assertEquals("KOD123", ((EditText) open().findViewById(R.id.link)).getText().toString());
    }

    @Test
    public void playWithAShortCodeAsksForFourCharacters() {
        MainActivity a = open();
        ((EditText) a.findViewById(R.id.link)).setText("abc");
        a.findViewById(R.id.Play).performClick();
        // A three-character code only raises a toast: no dialog opens and Play stays enabled.
        assertEquals("Lütfen en az 4 haneli kod girin", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(a.findViewById(R.id.Play).isEnabled());
    }

    @Test
    public void kodAlWithARunOutExpiryShowsSureBitti() {
        // An expiry in the past makes kodal show Süre Bitti instead of the new-code dialog.
        Lic.saveLicense(ctx, "t", "s", "2000-01-01T00:00:00Z", "KOD123");
        open().findViewById(R.id.kodal).performClick();
        assertTrue(Views.dialogTexts().contains("Süre Bitti"));
    }

    @Test
    public void kodAlOtherwiseOpensTheNewCodeDialog() {
        open().findViewById(R.id.kodal).performClick();
        // Without a licence, the new-code dialog with its name field opens.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.etName));
        assertFalse(Views.dialogTexts().contains("Süre Bitti"));
    }
}
