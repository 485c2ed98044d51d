/*
 * An immutable snapshot of a download's total and written byte counts and its temp file path, set
 * once through the constructor.
 */
package com.cn.vellarex.ebook.entity;

import java.io.File;

/**
 * Size and progress of one download as a whole. filePath is the ".tmp" file the parts are
 * written to; the url is not kept.
 */
public class DownloadInfo {

	private int file_size;
	private int complete_size;
	private String file_path;

	public DownloadInfo(int fileSize, int completeSize, String url, String filePath) {
		this.file_size = fileSize;
		this.complete_size = completeSize;
		this.file_path = filePath;
	}

	public int getFile_size() {
		return file_size;
	}

	public int getComplete_size() {
		return complete_size;
	}

	/**
	 * The name of the ".tmp" file, e.g. "a.epub.tmp".
	 */
	public String getFile_name() {
		// No file is opened; the name comes from the path string alone.
		return new File(file_path).getName();
	}

}
