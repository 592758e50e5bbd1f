/*
 * Fetches fixed M3U playlists by language or category and turns each into a list of Entry objects.
 * Each getter opens its address with RequestIPTV and passes the raw stream straight to a new
 * Parser, so network and parse errors both surface as the declared Exception.
 */
package dev.lorbevex.ParserM3U;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

class IPTVAPI {
	/**
	 * Playlist addresses read by the four getters below.
	 */
	private static String LanguageArabic = "https://iptv-org.github.io/iptv/languages/ara.m3u";
	private static String LanguageEnglish = "https://iptv-org.github.io/iptv/languages/en.m3u";
	private static String CategorySports = "https://iptv-org.github.io/iptv/categories/sports.m3u";
	private static String CategoryNews = "https://iptv-org.github.io/iptv/categories/news.m3u";

	/**
	 * Uses default URLConnection settings, with no timeouts or headers set, and returns the
	 * response body unread for the caller to consume.
	 */
	public static InputStream RequestIPTV(String address) throws Exception {
		URL url = new URL(address);
		URLConnection connection = url.openConnection();
		InputStream stream = connection.getInputStream();
		return stream;
	}

	public static List<Entry> getLanguageArabic() throws Exception {
		Parser parser = new Parser();
		List<Entry> playlist = parser.parse(RequestIPTV(LanguageArabic));
		return playlist;
	}

	public static List<Entry> getLanguageEnglish() throws Exception {
		Parser parser = new Parser();
		List<Entry> playlist = parser.parse(RequestIPTV(LanguageEnglish));
		return playlist;
	}

	public static List<Entry> getCategorySports() throws Exception {
		Parser parser = new Parser();
		List<Entry> playlist = parser.parse(RequestIPTV(CategorySports));
		return playlist;
	}

	public static List<Entry> getCategoryNews() throws Exception {
		Parser parser = new Parser();
		List<Entry> playlist = parser.parse(RequestIPTV(CategoryNews));
		return playlist;
	}

}
