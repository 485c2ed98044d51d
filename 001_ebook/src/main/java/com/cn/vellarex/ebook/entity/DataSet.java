/*
 * Holds one shared Matrix for the app in a single instance that getInstance creates on first call;
 * setmMtrix replaces the stored reference.
 */
package com.cn.vellarex.ebook.entity;

import android.graphics.Matrix;

public class DataSet {
      private Matrix mMtrix = null;
      private static DataSet instance=null;

	private DataSet(){}
      
	public Matrix getmMtrix() {
		return mMtrix;
	}

	public void setmMtrix(Matrix mMtrix) {
		this.mMtrix = mMtrix;
	}



	public static DataSet getInstance() {
	      if(instance==null){
	    	  instance=new DataSet();
	      }
	      return instance;
	}
      
}
