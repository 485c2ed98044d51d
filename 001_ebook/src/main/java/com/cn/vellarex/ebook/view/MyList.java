/*
 * ArrayList whose lookups call each element's own equals with the argument, so MyMap entries can
 * be found by a book-name String.
 */
package com.cn.vellarex.ebook.view;

import java.util.ArrayList;

public class MyList<E> extends ArrayList<E> {

	@Override
	public int indexOf(Object object) {
		int i;
	    for (i = 0; i < size(); i++) {
	        if (get(i).equals(object)) {
	            return i;
	        }
	    }
	    return -1;
	}
	
	@Override
	public boolean contains(Object object) {
	    for(E t0 : this){
	    	if(t0.equals(object))
	    		return true;
	    }
	return false;
	}
}
