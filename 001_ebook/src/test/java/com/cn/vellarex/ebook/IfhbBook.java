/*
 * Builds an encoded book file for tests. The page, texts and catalog calls collect entries. write
 * then lays out a header of the marker text, one "<name>" index entry per page holding its shifted
 * "offset,length", and the catalog, padded with spaces to a fixed size. After the header come
 * every page shifted by the same key bytes, and then the tail. sid derives the key: versions
 * sorting after "2.2" as strings take the MD5-plus-tail path, older ones the key-only path.
 */
package com.cn.vellarex.ebook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes a small .ifhb book in the format that readbook decodes. */
public class IfhbBook {
	/**
	 * Tests serve these bytes as a book and compare the downloaded file against them.
	 */
	public static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff,
			(byte) 0xff, (byte) 0xff, '!', (byte) 0xf9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1,
			0, ';' };

	private final String version;
	private final String key;
	private final String tail;
	/**
	 * Insertion order sets both the header order and the body offsets. Putting an existing name
	 * again replaces its data but keeps its first position.
	 */
	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
	private byte[] catalog = new byte[0];

	/** version "2.3" keys pages with the book's last 32 bytes (tail); older versions with the key alone. */
	public IfhbBook(String version, String key, String tail) {
		this.version = version;
		this.key = key;
		this.tail = tail;
	}

	/** name "0", "1", ... for pages, "t" for the text blob, "i" for the catalog. */
	public IfhbBook page(String name, byte[] data) {
		entries.put(name, data);
		return this;
	}

	public IfhbBook page(String name, String data) {
		try {
			return page(name, data.getBytes("GBK"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the text blob: the text of page n sits between markers n-2 and n-1 */
	public IfhbBook texts(String... pages) {
		// For texts("a", "b") the blob is "text<==0>a<==1>b<==2>", stored as entry "t" in GBK.
		StringBuilder sb = new StringBuilder("text");
		for (int i = 0; i < pages.length; i++) {
			sb.append("<==").append(i).append('>').append(pages[i]);
		}
		return page("t", sb.append("<==").append(pages.length).append('>').toString());
	}

	/** the catalog the reader lists: a plain "<i>" block of lines "title…n" (n: text part) after the index */
	public IfhbBook catalog(String... lines) throws Exception {
		StringBuilder sb = new StringBuilder("<i>\n");
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		catalog = sb.append("</i>").toString().getBytes("GBK");
		return this;
	}

	public File write(File file) throws Exception {
		byte[] k = sid().getBytes();
		String marker = "Infohong Reader " + version + "   ";
		// Each index entry gets 40 header bytes. With "2.3" the marker is 22 characters, so two
		// pages and an empty catalog give index 102. The first page then starts at 102 and, if it
		// is 43 bytes long, the second starts at 145.
		int index = marker.length() + entries.size() * 40 + catalog.length;
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		head.write(marker.getBytes());
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			// The offset counts the bytes already in the body, so it is taken before this page's
			// data is appended.
			byte[] entry = shift((index + body.size()) + "," + e.getValue().length, k);
			head.write(("<" + e.getKey() + ">").getBytes());
			head.write(entry);
			head.write("</".getBytes());
			body.write(shift(e.getValue(), k));
		}
		head.write(catalog);
		while (head.size() < index) {
			head.write(' ');
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(head.toByteArray());
		out.write(body.toByteArray());
		out.write(tail.getBytes());
		out.close();
		return file;
	}

	private static byte[] shift(String s, byte[] k) {
		byte[] b = shift(s.getBytes(), k);
		for (byte x : b) {
			// The entry sits between "<name>" and "</" in the header, so a shifted byte of zero or
			// '<' is refused.
			if (x == 0 || x == '<') {
				throw new IllegalStateException("index entry encodes to a reserved byte; pick another key");
			}
		}
		return b;
	}

	private static byte[] shift(byte[] data, byte[] k) {
		byte[] b = data.clone();
		// Only the first k.length bytes are shifted, and the sum wraps: 'z' (122) plus '9' (57)
		// gives -77. With a 6000-byte key, the rest of a longer page stays as it was.
		for (int i = 0; i < b.length && i < k.length; i++) {
			b[i] += k[i];
		}
		return b;
	}

	private String sid() throws Exception {
		if (version.compareTo("2.2") > 0) {
			StringBuilder md5 = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes())) {
				md5.append(String.format("%02x", b));
			}
			String id = md5 + tail;
			return key2sid(id, id);
		}
		return key2sid("8713199900" + key + "8713190886", key);
	}

	private static String key2sid(String pjid, String bid) {
		StringBuilder sid = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			sid.append(pjid);
		}
		// For "2.3" with a 32-character tail, the id has 64 characters, and twelve copies make
		// 768. The loop adds 232 more from bid, and the 1000 characters are then repeated six
		// times, giving 6000.
		for (int k = 0; sid.length() < 1000; k = (k + 1) % bid.length()) {
			sid.append(bid.charAt(k));
		}
		String s = sid.toString();
		return s + s + s + s + s + s;
	}
}
