/*
 * Mutable holder for one freekey string, empty until set.
 */
package com.cn.vellarex.ebook.entity;

public class Freekey {
	
	 private String freekey="";

	public String getFreekey() {
		return freekey;
	}

	public void setFreekey(String freekey) {
		this.freekey = freekey;
	}

}
