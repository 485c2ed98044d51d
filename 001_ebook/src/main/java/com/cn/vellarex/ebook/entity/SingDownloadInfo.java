/*
 * An immutable record set in the constructor and read through getters only. It carries the url and
 * the shared file path, so each part's row stands on its own.
 */
package com.cn.vellarex.ebook.entity;

/**
 * One download thread's part of a file: the inclusive byte range start_pos..end_pos and how
 * many of its bytes are written. Stored as a row of table fileinfo.
 */
public class SingDownloadInfo {

	private int thread_id;
	private int start_pos;
	private int end_pos;
	/**
	 * Counted from start_pos. For example, a part covering 0..99 with complete_size 40 has 60 of
	 * its 100 bytes left.
	 */
	private int complete_size;
	private String url;
	private String file_path;

	public SingDownloadInfo(int threadId, int startPos, int endPos,
			int completeSize, String url, String filePath) {
		this.thread_id = threadId;
		this.start_pos = startPos;
		this.end_pos = endPos;
		this.complete_size = completeSize;
		this.url = url;
		this.file_path = filePath;
	}

	public int getThread_id() {
		return thread_id;
	}

	public int getStart_pos() {
		return start_pos;
	}

	public int getEnd_pos() {
		return end_pos;
	}

	public int getComplete_size() {
		return complete_size;
	}

	public String getUrl() {
		return url;
	}

	public String getFile_path() {
		return file_path;
	}

}
