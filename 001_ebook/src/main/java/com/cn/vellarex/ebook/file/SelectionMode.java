/*
 * Two int constants for a file selection mode: create or open.
 */
package com.cn.vellarex.ebook.file;

/*
 * 文件选择方式
 */
public class SelectionMode
{
	public static final int MODE_CREATE = 0 ;
	public static final int MODE_OPEN = 1 ;
}
