/*
 * Stores each playlist body as a file in the app cache directory, named from an MD5 hex digest of
 * its URL, and reads it back. PlaylistLoader uses it to show a stale copy before the network
 * check. On any I/O error, read returns null and write does nothing, so neither throws.
 */
package com.jalvenex.tvplayer;

import java.util.ArrayList;

class M3uCache {
	final private android.app.Activity activity;
	M3uCache(android.app.Activity a){ this.activity = a; }
	
	/**
	 * Each byte is written as two hex digits with zero padding (0x0A becomes 0a), so a digest
	 * always gives 32 chars; if MD5 or UTF-8 is unavailable, the string's hashCode is used
	 * instead.
	 */
	String md5(String s){
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			byte[] d = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b: d){ int v=(b&0xFF); if(v<16) sb.append('0'); sb.append(Integer.toHexString(v)); }
			return sb.toString();
		}catch(Exception e){ return String.valueOf(s.hashCode()); }
	}
	
	/**
	 * Example: a URL whose digest starts with 3f gives cache/m3u_3f….txt, so the same URL always
	 * maps to the same file.
	 */
	java.io.File fileFor(String url){ return new java.io.File(activity.getCacheDir(), "m3u_"+md5(url)+".txt"); }
	
	String read(String url){
		try{
			java.io.File f = fileFor(url);
			if(!f.exists()) return null;
			java.io.BufferedInputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(f));
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			byte[] b = new byte[8192]; int n;
			while((n=in.read(b))>0) bos.write(b,0,n);
			in.close();
			return new String(bos.toByteArray(), "UTF-8");
		}catch(Exception e){ return null; }
	}
	
	void write(String url, String content){
		if (content == null) return;
		// The cap counts chars, not bytes, so the file can be larger than 2 MiB when the text has
		// multibyte UTF-8 characters.
		if (content.length() > 2 * 1024 * 1024) content = content.substring(0, 2 * 1024 * 1024); // cap
		try{
			java.io.File f = fileFor(url);
			// Opening with append false replaces any older copy for the same URL.
			java.io.BufferedOutputStream out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(f, false));
			out.write(content.getBytes("UTF-8"));
			out.flush(); out.close();
		}catch(Exception ignored){}
	}
	
	/**
	 * Splits the content on line terminators with BufferedReader; null content gives an empty
	 * list.
	 */
	ArrayList<String> toLines(String content){
		ArrayList<String> a = new ArrayList<>();
		if (content == null) return a;
		try{
			java.io.BufferedReader br = new java.io.BufferedReader(new java.io.StringReader(content));
			String ln; while((ln=br.readLine())!=null) a.add(ln);
			br.close();
		}catch(Exception ignored){}
		return a;
	}
}
