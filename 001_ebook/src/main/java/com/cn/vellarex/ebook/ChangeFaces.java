/*
 * Callback contract with one no-argument method, changeFace, for implementers to supply.
 */
package com.cn.vellarex.ebook;

public interface ChangeFaces {
	public void changeFace();
}
