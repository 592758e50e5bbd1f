package dev.lorbevex.ParserM3U;

/**
 * One channel of a playlist: what its #EXTINF line gives (name, tvg-logo, group-title or a
 * following #EXTGRP) and the address after it.
 */
public class Entry {
	public String name;
	public String logo;
	public String group;
	public String url;
}
