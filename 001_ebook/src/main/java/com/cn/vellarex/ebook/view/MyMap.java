/*
 * String map that compares equal to, and prints as, its "bookname" value.
 */
package com.cn.vellarex.ebook.view;

import java.util.HashMap;

public class MyMap extends HashMap<String, String> {
	@Override
	public boolean equals(Object object) {
		return this.get("bookname").equals(object);
	 }
	 @Override
	public String toString() {
		return this.get("bookname");
	}
}
