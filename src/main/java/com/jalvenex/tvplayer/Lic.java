/*
 * Handles app licensing on the client. It derives hashes for the device and the signing
 * certificate, then sends JSON commands (verify, new_code, presence, active_count) to LIC_URL
 * through postJson. The returned token, signature, expiry and username are kept in the private
 * preferences file lic_store. isLocallyValid and daysLeft work offline from the stored expiry.
 * refreshFromServer re-verifies using the stored username as the code, and
 * refreshFromServerIfStale limits how often that runs by the lic_last_check time that saveLicense
 * writes.
 */
package com.jalvenex.tvplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

public class Lic {
	// Apps Script çalışma zamanı adresi (exec ile biten)
	// Setting tvplayer.lic_url (a Java system property) points it elsewhere.
	public static final String LIC_URL = System.getProperty("tvplayer.lic_url", "https://script.google.com/macros/s/SCRIPT_ID_PLACEHOLDER/exec");

	// The sheet service: scheme, host and sheet id; each fetch adds its tab. Setting: tvplayer.sheet_url.
	public static final String SHEET_URL = System.getProperty("tvplayer.sheet_url", "https://opensheet.elk.sh/YOUR_SHEET_ID");

	/**
	 * Goes out as the secret field of every request body built in this class.
	 */
	private static final String SECRET = "SECRET_PLACEHOLDER";
	// değiştir

	// --- YARDIMCI: SHA-256 → HEX ---
	private static String sha256(String s) {
		// Hashes the UTF-8 bytes and returns lowercase hex; each byte becomes two digits via %02x
		// (0x0a gives "0a"), so a 32-byte digest gives 64 characters. Any exception yields ""
		// instead of propagating.
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] in = s.getBytes("UTF-8");
			byte[] h = md.digest(in);
			StringBuilder sb = new StringBuilder();
			for (byte b : h)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** SHA-256 → HEX (byte[] için) */
	private static String sha256(byte[] in) {
		// Same hex encoding as the String variant, for inputs that are already bytes, such as the
		// DRM property.
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] h = md.digest(in);

			StringBuilder sb = new StringBuilder();

			for (byte b : h)
				sb.append(String.format("%02x", b));

			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** Cihaz parmak izi */
	public static String getDeviceFingerprint(Context ctx) {
		// If the ANDROID_ID lookup throws or returns null, the id is empty and the seed starts
		// with "|". A hash is still produced, but it then depends only on package and model.
		String androidId = "";
		try {
			androidId = android.provider.Settings.Secure.getString(ctx.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception ignore) {
		}

		if (androidId == null)
			androidId = "";

		String pkg = ctx.getPackageName();

		String model = Build.MODEL;

		// Changing any one of ANDROID_ID, package name or Build.MODEL changes the resulting
		// fingerprint.
		String seed = androidId + "|" + pkg + "|" + model;

		return sha256(seed);
	}

	public static String getHardwareFingerprint(Context ctx) {
		// The two longs are the most and least significant halves of the DRM scheme UUID passed to
		// MediaDrm.
		final UUID WV_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

		try {
			// The constructor throws if the scheme is unsupported. Throwable is caught, so control
			// falls through to the ANDROID_ID hash below.
			MediaDrm md = new MediaDrm(WV_UUID);
			byte[] id = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
			md.release();
			if (id != null && id.length > 0)
				return sha256(id); // Widevine ID → opak, cihazdan cihaza sabit
		} catch (Throwable ignore) {
		}
		// Son çare: sadece ANDROID_ID (yalnızca kırık cihazlarda)
		try {
			String aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The fallback hashes "AID|" plus ANDROID_ID, with null treated as empty. "" is
			// returned only if both paths throw.
			return sha256(("AID|" + (aid == null ? "" : aid)).getBytes("UTF-8"));
		} catch (Throwable ignore) {
		}
		return "";
	}

	/** Sunucuya göndereceğimiz ID: Widevine opak ID (önerilir) */
	public static String getDeviceIdOnly(Context ctx) {
		// Returns the same value that the verify and new_code requests send as fp_device.
		return getHardwareFingerprint(ctx);
	}

	public static String getAppCertSha256(Context ctx) {

		try {

			PackageManager pm = ctx.getPackageManager();
			// API 28 and later read signingInfo; older releases read the signatures field. Both
			// branches hash only the first signer.
			if (Build.VERSION.SDK_INT >= 28) // P+
			{

				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
				Signature[] sigs = pi.signingInfo.getApkContentsSigners();

				if (sigs != null && sigs.length > 0) {

					MessageDigest md = MessageDigest.getInstance("SHA-256");
					md.update(sigs[0].toByteArray());
					byte[] h = md.digest();

					StringBuilder sb = new StringBuilder();
					for (byte b : h)
						sb.append(String.format("%02x", b));

					return sb.toString();

				}
			}

			else {

				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
				if (pi.signatures != null && pi.signatures.length > 0) {

					MessageDigest md = MessageDigest.getInstance("SHA-256");
					md.update(pi.signatures[0].toByteArray());
					byte[] h = md.digest();
					StringBuilder sb = new StringBuilder();
					for (byte b : h)
						sb.append(String.format("%02x", b));
					return sb.toString();
				}
			}
		} catch (Exception ignore) {
		}

		// Callers test for this empty value and then leave app_sig out of the request.
		return ""; // alınamazsa boş geç (backward compat)
	}

	// --- YARDIMCI: HTTP POST JSON ---
	private static String postJson(String url, String json) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Both waits are capped at 15 seconds. Timeouts and connection errors propagate as
		// exceptions to the caller.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		conn.setDoOutput(true);

		OutputStream os = null;
		try {
			os = conn.getOutputStream();
			os.write(json.getBytes("UTF-8"));
			os.flush();
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (Exception ignore) {
				}
		}

		int code = conn.getResponseCode();
		// A non-2xx status reads the error stream, falling back to the input stream when the error
		// stream is null.
		java.io.InputStream is = (code >= 200 && code < 300) ? conn.getInputStream()
				: (conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream());

		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine drops line breaks, so a multi-line body is joined into one line. This does not
		// matter for JSON.
		while ((line = br.readLine()) != null)
			sb.append(line);
		br.close();
		conn.disconnect();

		String body = sb.toString();
		// HTML döndüyse deploy/URL sorunu olabilir; yine de UI’ye JSON gibi dön
		if (body == null || !body.trim().startsWith("{")) {
			JSONObject fail = new JSONObject();
			fail.put("ok", code >= 200 && code < 300);
			fail.put("http", code);
			fail.put("body", body);
			return fail.toString();
		}
		return body;
	}

	// --- YARDIMCI: Lisansı yerelde sakla ---
	private static final String LIC_PREF = "lic_store";

	/**
	 * Writes all fields and stamps lic_last_check with the current time. apply() commits
	 * asynchronously, but later reads in this process see the new values.
	 */
	public static void saveLicense(Context ctx, String token, String sig, String expiry) {
		SharedPreferences sp = ctx.getSharedPreferences(LIC_PREF, Context.MODE_PRIVATE);
		sp.edit().putString("lic_token", token).putString("lic_sig", sig).putString("lic_expiry", expiry)
				.putLong("lic_last_check", System.currentTimeMillis()).apply();
	}

	// username'i de saklayan sürüm
	public static void saveLicense(Context ctx, String token, String sig, String expiryIso, String username) {
		// Also stores lic_user, which refreshFromServer later sends back as the verify code. The
		// literal file name matches LIC_PREF.
		SharedPreferences sp = ctx.getSharedPreferences("lic_store", Context.MODE_PRIVATE);
		sp.edit().putString("lic_token", token).putString("lic_sig", sig).putString("lic_expiry", expiryIso)
				.putString("lic_user", username).putLong("lic_last_check", System.currentTimeMillis()).apply();
	}

	// --- YARDIMCI: Yerel geçerlilik kontrolü (sadece tarih) ---
	public static boolean isLocallyValid(Context ctx) {
		String expiry = getExpiry(ctx);
		if (expiry == null || expiry.isEmpty())
			return false;
		try {
			// The expiry must match this exact UTC pattern. A value with fractional seconds fails
			// at the literal Z, throws, and counts as invalid.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d = f.parse(expiry);
			if (d == null)
				return false;
			// Strictly later than now, so an expiry equal to the current millisecond is already
			// invalid.
			return d.getTime() > System.currentTimeMillis();
		} catch (Exception e) {
			return false;
		}
	}

	// --- YARDIMCI: Kalan gün sayısı ---
	public static long daysLeft(String expiryIso) {
		// Returns -1 if the expiry is missing or unparseable, 0 once it has passed, and otherwise
		// the number of whole days between local midnights.
		if (expiryIso == null || expiryIso.isEmpty())
			return -1;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d = f.parse(expiryIso);
			if (d == null)
				return -1;

			Calendar c1 = Calendar.getInstance();
			c1.setTime(d);
			// Both calendars use the default time zone, so the UTC instant is first placed on its
			// local date. An expiry later today gives 0, and one at any hour tomorrow gives 1.
			zeroTime(c1);

			Calendar c2 = Calendar.getInstance();
			zeroTime(c2);

			long ms = c1.getTimeInMillis() - c2.getTimeInMillis();
			long days = ms / (1000 * 60 * 60 * 24);
			if (days < 0)
				days = 0;
			return days;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Moves a calendar to midnight so the subtraction counts calendar days rather than 24-hour
	 * spans from now.
	 */
	private static void zeroTime(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}

	public static String getExpiry(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(LIC_PREF, Context.MODE_PRIVATE);
		// Returns null when nothing is stored or after clearLicense.
		return sp.getString("lic_expiry", null);
	}

	public static String getToken(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(LIC_PREF, Context.MODE_PRIVATE);
		return sp.getString("lic_token", null);
	}

	public static String getUser(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences("lic_store", Context.MODE_PRIVATE);
		return sp.getString("lic_user", null);
	}

	public static void clearLicense(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(LIC_PREF, Context.MODE_PRIVATE);
		// Removes every key, including lic_user and lic_last_check. refreshFromServer then returns
		// false until a new username is saved.
		sp.edit().clear().apply();
	}

	public static void goPlay(Activity activity) {
		try {
			// Finishing the caller after the start keeps it out of the back stack.
			Intent in = new Intent(activity.getApplicationContext(), AnasayfaActivity.class);
			activity.startActivity(in);
			activity.finish();
		} catch (Exception e) {
			Toast.makeText(activity.getApplicationContext(), "TestActivity açılamadı", Toast.LENGTH_SHORT).show();
		}
	}

	public static String verifyOnServer(Context ctx, String url, String code, String fingerprint) throws Exception {
		JSONObject o = new JSONObject();
		o.put("cmd", "verify");
		o.put("code", code);
		o.put("fp", fingerprint);

		// A non-null context adds the hardware hash and package. app_sig is left out when the
		// certificate hash is empty, while a null context sends all three as empty strings.
		if (ctx != null) {
			o.put("fp_device", getHardwareFingerprint(ctx)); // cihaz parmak izi
			o.put("pkg", ctx.getPackageName()); // uygulama paketi
			String apk = getAppCertSha256(ctx); // apk imza özeti
			if (apk != null && apk.length() > 0)
				o.put("app_sig", apk);
		} else {
			// Geriye uyumluluk: ctx gelmezse alanları boş yolla
			o.put("fp_device", "");
			o.put("pkg", "");
			o.put("app_sig", "");
		}

		o.put("secret", SECRET);

		return postJson(url, o.toString());
	}

	/**
	 * Sends the same payload as the null-context branch above.
	 */
	public static String verifyOnServer(String url, String code, String fingerprint) throws Exception {
		JSONObject o = new JSONObject();
		o.put("cmd", "verify");
		o.put("code", code);
		o.put("fp", fingerprint);
		o.put("fp_device", "");
		o.put("pkg", "");
		o.put("app_sig", "");
		o.put("secret", SECRET);
		return postJson(url, o.toString());
	}

	public static String requestNewCode(Context ctx, String name, int days) throws Exception {
		// The fp here is getDeviceFingerprint, unlike the verify path, where the caller supplies
		// fp.
		String fp = getDeviceFingerprint(ctx);

		JSONObject o = new JSONObject();
		o.put("cmd", "new_code");
		o.put("fp", fp);

		if (ctx != null) {
			o.put("fp_device", getHardwareFingerprint(ctx));
			o.put("pkg", ctx.getPackageName());
			String apk = getAppCertSha256(ctx);
			if (apk != null && apk.length() > 0)
				o.put("app_sig", apk);
		} else {
			o.put("fp_device", "");
			o.put("pkg", "");
			o.put("app_sig", "");
		}

		// The name is trimmed and omitted when blank. days is omitted when zero or negative.
		if (name != null && !name.trim().isEmpty())
			o.put("name", name.trim());
		if (days > 0)
			o.put("days", days);

		o.put("secret", SECRET);
		return postJson(LIC_URL, o.toString());
	}

	/**
	 * Sends no device fields at all, only the command, optional name and days, and the secret.
	 */
	public static String requestNewCode(String name, int days) throws Exception {
		JSONObject o = new JSONObject();
		o.put("cmd", "new_code");
		if (name != null && !name.trim().isEmpty())
			o.put("name", name.trim());
		if (days > 0)
			o.put("days", days);
		o.put("secret", SECRET);
		return postJson(LIC_URL, o.toString());
	}

	/**
	 * The presence ping ignores the response and swallows every failure. It blocks the caller for
	 * up to the connection timeouts.
	 */
	public static void mark(Context ctx, boolean online) {

		try {

			String fp = getDeviceFingerprint(ctx); // mevcut cihaz parmak izi
			JSONObject o = new JSONObject();

			o.put("cmd", "presence");

			o.put("fp", fp);
			o.put("online", online);
			o.put("secret", SECRET);

			postJson(LIC_URL, o.toString());

		}

		catch (Exception ignored) {
		}
	}

	/**
	 * Returns -1 when the request or parse fails, when ok is false or missing, or when active is
	 * absent.
	 */
	public static int activeCount() {
		try {
			JSONObject o = new JSONObject();
			o.put("cmd", "active_count");
			o.put("secret", SECRET);
			String res = postJson(LIC_URL, o.toString());
			JSONObject j = new JSONObject(res);
			if (j.optBoolean("ok", false))
				return j.optInt("active", -1);
		} catch (Exception ignored) {
		}
		return -1;
	}

	/**
	 * Aktif cihaz sayısını döndürür. Başarısız/timeout olursa -1.
	 */
	public static int fetchActiveCount() {
		// Delegates to activeCount without changes.
		return activeCount();
	}

	public static boolean refreshFromServer(Context ctx) {
		try {
			// The saved username serves as the verify code, so this only works after the
			// five-argument saveLicense has run.
			String username = getUser(ctx);
			if (username == null || username.trim().isEmpty())
				return false;
			String fp = getDeviceFingerprint(ctx);
			String res = verifyOnServer(ctx, LIC_URL, username, fp);
			JSONObject j = new JSONObject(res);
			// On success, missing token, sig or expiry are stored as "", and saveLicense renews
			// lic_last_check.
			if (j.optBoolean("ok", false)) {
				saveLicense(ctx, j.optString("token", ""), j.optString("sig", ""), j.optString("expiry", ""),
						username);
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean refreshFromServerIfStale(Context ctx, long minutes) {
		try {
			SharedPreferences sp = ctx.getSharedPreferences(LIC_PREF, Context.MODE_PRIVATE);
			long last = sp.getLong("lic_last_check", 0);
			long now = System.currentTimeMillis();
			// The interval is minutes × 60,000 ms: with minutes = 30 and a last check 10 minutes
			// ago, 600,000 < 1,800,000, so it returns false without contacting the server. A
			// never-set stamp is 0 and therefore always stale.
			if (now - last < minutes * 60 * 1000)
				return false; // çok sık değil, atla
			boolean ok = refreshFromServer(ctx);
			// A failed refresh leaves the old stamp, so the next call tries the server again at
			// once.
			if (ok)
				sp.edit().putLong("lic_last_check", System.currentTimeMillis()).apply();
			return ok;
		} catch (Exception e) {
			return false;
		}
	}
}
