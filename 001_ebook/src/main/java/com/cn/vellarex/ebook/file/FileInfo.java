/*
 * A plain mutable record of a file's name, kind, size and counts.
 */
package com.cn.vellarex.ebook.file;

/*
 * 文件信息，由 FileUtil.getFileInfo 填写
 */
public class FileInfo
{
	public String Name ;
	public boolean IsDirectory ;
	public long Size ;
	public int FolderCount ;
	public int FileCount ;
}
