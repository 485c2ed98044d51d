/*
 * Orders FileInfo entries with directories before files, then by case-sensitive name within each
 * kind.
 */
package com.cn.vellarex.ebook.file;

import java.util.Comparator;

public class FileComparator implements Comparator<FileInfo> {

	@Override
	public int compare(FileInfo file1, FileInfo file2) {
		if( file1.IsDirectory && ! file2.IsDirectory )
			return - 1000 ;
		else if ( !file1.IsDirectory && file2.IsDirectory )
			return 1000 ;
		
		return file1.Name.compareTo(file2.Name);
	}

}
