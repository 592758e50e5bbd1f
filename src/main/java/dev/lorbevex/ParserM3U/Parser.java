package dev.lorbevex.ParserM3U;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an M3U playlist into entries, one per address line. An address without an #EXTINF line
 * before it gets an entry with only its address.
 */
public class Parser {
	private static final Pattern ATTR = Pattern.compile("([A-Za-z0-9_-]+)=\"([^\"]*)\"");

	public List<Entry> parse(InputStream stream) throws Exception {
		List<Entry> entries = new ArrayList<>();
		Entry pending = null;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#EXTINF")) {
					pending = new Entry();
					Matcher m = ATTR.matcher(line);
					int attrsEnd = 0;
					while (m.find()) {
						attrsEnd = m.end();
						if (m.group(1).equalsIgnoreCase("tvg-logo")) pending.logo = m.group(2);
						else if (m.group(1).equalsIgnoreCase("group-title")) pending.group = m.group(2);
					}
					// The name follows the first comma after the quoted attributes.
					int comma = line.indexOf(',', attrsEnd);
					pending.name = comma >= 0 ? line.substring(comma + 1).trim() : "";
				} else if (line.startsWith("#EXTGRP:")) {
					if (pending == null) pending = new Entry();
					pending.group = line.substring("#EXTGRP:".length()).trim();
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					Entry e = pending != null ? pending : new Entry();
					e.url = line;
					entries.add(e);
					pending = null;
				}
			}
		}
		return entries;
	}
}
