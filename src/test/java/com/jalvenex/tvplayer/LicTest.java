/*
 * Checks Lic, the licence store kept in the application context. It covers saving, reading and
 * clearing its fields, counting whole days to an expiry, and whether the saved expiry is still
 * ahead.
 */
package com.jalvenex.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Formats a time as a UTC string in the same shape as the stored expiries, dropping the
     * milliseconds.
     */
    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    @Test
    public void storeSavesReadsAndClears() {
        Lic.saveLicense(ctx, "tok", "sig", "2099-01-01T00:00:00Z", "KOD123");
        assertEquals("KOD123", Lic.getUser(ctx));
        assertEquals("2099-01-01T00:00:00Z", Lic.getExpiry(ctx));
        assertEquals("tok", Lic.getToken(ctx));
        Lic.clearLicense(ctx);
        assertNull(Lic.getUser(ctx));
        assertNull(Lic.getExpiry(ctx));
    }

    @Test
    public void daysLeftCountsWholeDaysAndMarksBadInput() {
        long day = 24L * 60 * 60 * 1000;
        // The milliseconds are dropped, so slightly under ten days remain, yet ten is expected.
        assertEquals(10, Lic.daysLeft(iso(System.currentTimeMillis() + 10 * day)));
        // A past date gives 0, and only unparsable, empty or null input gives -1.
        assertEquals(0, Lic.daysLeft("2000-01-01T00:00:00Z"));
        assertEquals(-1, Lic.daysLeft("yarın"));
        assertEquals(-1, Lic.daysLeft(""));
        assertEquals(-1, Lic.daysLeft(null));
    }

    @Test
    public void isLocallyValidOnlyBeforeTheExpiry() {
        assertFalse(Lic.isLocallyValid(ctx));
        // The four-argument save stores an expiry without a code. An expiry a minute ahead counts
        // as valid, while one a minute past or a broken date does not.
        Lic.saveLicense(ctx, "t", "s", iso(System.currentTimeMillis() + 60_000));
        assertTrue(Lic.isLocallyValid(ctx));
        Lic.saveLicense(ctx, "t", "s", iso(System.currentTimeMillis() - 60_000));
        assertFalse(Lic.isLocallyValid(ctx));
        Lic.saveLicense(ctx, "t", "s", "bozuk");
        assertFalse(Lic.isLocallyValid(ctx));
    }
}
