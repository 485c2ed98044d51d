/*
 * Loads a class named readbook from ParseData.jar under Global.bookpaths through a DexClassLoader
 * in the constructor, then calls its getpagedata and verifyfile methods by reflection. Build the
 * object before calling parse or verifyfile. If loading fails, myclass stays null, each later call
 * throws inside its try block and prints the trace, and parse returns null.
 */
package com.cn.vellarex.ebook.parse;

import android.content.Context;

import com.cn.vellarex.ebook.Global;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Method;

//解析数据
public class ParseData{
	String path;
	//方法调用
	Class myclass;
	Object object ;
	Context context;
	
	public ParseData(Context context){
		this.context=context;
		
		try{
			//分配一个DexClassLoader对象
			DexClassLoader cl =new DexClassLoader(Global.bookpaths+"ParseData.jar",context.getFilesDir().getAbsolutePath(),null,context.getClassLoader());
			myclass = cl.loadClass("readbook");
			object= myclass.newInstance();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	

	public void setPath(String path){
		this.path=path;
	}
	

	/**
	 * 页面数据解析
	 * @param filename:epub文件名称
	 * @param frompage:页面编号
	 * @param bookID:用户书编号
	 * @return:返回字节数组
	 */
	
	public byte[] parse(String filename,String frompage,String bookID,String compressKeyPath){
		
		byte[] vv=null;
		
		try{
			Class[] types = {String.class,byte[].class,String.class};
			// For this one bookID the page string is remapped through Global.pageno: frompage "4"
			// becomes 5, and if Global.pageno[2] is 5 then "2" is sent instead. When several
			// entries match, the last one wins. Non-numeric input leaves frompage unchanged.
			if(bookID!=null&&bookID.equals("280728")){//该书的页码需按Global.pageno映射
				try{
					int rf=Integer.parseInt(frompage);
					rf=rf+1;
					for(int i=0;i<Global.pageno.length;i++){
						if(rf==Global.pageno[i]){
							frompage=i+"";
						}
					}
				}catch(Exception e){
					
				}
			}
			Method execute = myclass.getMethod("getpagedata",types);
			byte[] page=frompage.getBytes();
			//调用，参数对应上面的类型 
			vv = (byte[])execute.invoke(object,filename,page,compressKeyPath);
		}catch(Exception e){

			e.printStackTrace();
		}

		return vv;
	}
	/**
	 * 验证文件
	 * @param filename:epub文件
	 * @param license:授权信息
	 */
	public void verifyfile(String filename, String license){

		try{
			//创建类型对象，在此我们以String为例
			Class[] types = {String.class,String.class};
			Method execute = myclass.getMethod("verifyfile", types);
			//调用，参数对应上面的类型 
			execute.invoke(object,filename,license);
			
		}catch(Exception e){

			e.printStackTrace();
		}
	}

}
