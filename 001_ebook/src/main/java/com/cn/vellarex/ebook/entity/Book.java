/*
 * Holds a queued book's id, source url and target folder. Identity comes from bookid alone, so url
 * and dir play no part in equality.
 */
package com.cn.vellarex.ebook.entity;

/**
 * A book in DownloadService's queue. Two books are equal when their bookid is, so the queue can
 * drop an entry with remove(Object).
 */
public class Book {

	private String bookid;
	private String url;
	private String dir;

	public String getBookid() {
		return bookid;
	}

	public void setBookid(String bookid) {
		this.bookid = bookid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Book)) {
			return false;
		}
		String other = ((Book) o).bookid;
		// Two books with null ids are equal, and a null id never equals a non-null one.
		return bookid == null ? other == null : bookid.equals(other);
	}

	@Override
	public int hashCode() {
		// Matches equals: equal ids give equal hashes, and a null id hashes to 0.
		return bookid == null ? 0 : bookid.hashCode();
	}

}
