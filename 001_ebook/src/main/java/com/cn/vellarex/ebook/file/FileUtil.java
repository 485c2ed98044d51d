/*
 * Static helpers for the reader's file handling: find the storage root, summarise a file or folder
 * into a FileInfo, format byte counts, join paths and classify files by extension. Other methods
 * scan book folders: getImages collects image pages, getFiles and checkKinds pick the first entry
 * whose extension marks book content, and getDir turns downloaded rows from the books table into
 * JSON. getKeys parses a GBK text file of colon-separated pairs into maps. The methods keep no
 * shared state, so they can be called in any order.
 */
package com.cn.vellarex.ebook.file;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil
{
	// 获取sd卡的路径(如果存在sd卡),否则返回 /sdcard
	public static String getSDPath()
	{
		String sdDir = "/sdcard";
		// Any state other than MEDIA_MOUNTED, including a read-only mount, is treated as no card.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		
		if( sdCardExist ) // 如果存在sd卡
		{
			sdDir = Environment.getExternalStorageDirectory().getPath();// 获取根目录
		}

		return sdDir ;
	}

	/**
	 * Sets Name and IsDirectory from f, then lets calcFileContent add Size, FileCount and
	 * FolderCount into the same object.
	 */
	public static FileInfo getFileInfo( File f )
	{
		FileInfo fileInfo = new FileInfo();
		fileInfo.Name = f.getName();
		fileInfo.IsDirectory = f.isDirectory() ;
		
		calcFileContent(fileInfo, f);

		return fileInfo ;
	}
	
	// 获取文件信息
	private static void calcFileContent( FileInfo fileInfo , File f )
	{
		if( f.isFile() )
			fileInfo.Size += f.length();
			
		if( f.isDirectory() )
		{
			File[] files = f.listFiles();
			// An empty or unreadable folder adds nothing beyond the count its parent already gave
			// it.
			if( files == null || files.length <= 0 )
				return ;
			
			for( int i = 0 ; i < files.length ; i++ )
			{
				File tmp = files[i];
				if( tmp.isDirectory() )
					fileInfo.FolderCount++;
				else if( tmp.isFile() )
					fileInfo.FileCount++;
				
				// The return leaves only the current level; each ancestor loop counts one more
				// child before the same check stops it, so totals can end a little above 10000.
				if( fileInfo.FileCount + fileInfo.FolderCount >= 10000 )
					return ;
				
				calcFileContent(fileInfo , tmp);
			}
		}
	}

	/**
	 * Picks the largest 1024-based unit not above the value; bytes stay whole, other units get two
	 * decimals, e.g. 1536 gives 1.50 K and 5 gives 5 B.
	 */
	public static String formetFileSize(long fileS) 
	{// 转换文件大小
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString;
	
		if( fileS < 1024 )
			fileSizeString = String.valueOf(fileS) + " B";
		else if( fileS < 1048576 )
			fileSizeString = String.valueOf(df.format((double) fileS / 1024)) + " K";
		else if( fileS < 1073741824 )
			fileSizeString = String.valueOf(df.format((double) fileS / 1048576)) + " M";
		else
			fileSizeString = String.valueOf(df.format((double) fileS / 1073741824)) + " G";
		
		return fileSizeString ;
	}

	/**
	 * Adds a separator only when path lacks a trailing one, so on a '/' system both "a/" and "a"
	 * with name "b" give "a/b".
	 */
	public static String combinPath( String path , String fileName )
	{
		return path + (path.endsWith(File.separator) ? "" :File.separator) + fileName;
	}
	
	// 判断文件的类型
	public static String getMIMEType(File f) 
	{
		String type="";

		// Takes the lowercased text after the last dot; with no dot, lastIndexOf gives -1 and the
		// whole name is used as the extension.
		String end = f.getName().substring(f.getName().lastIndexOf(".") + 1, f.getName().length()).toLowerCase();
		if( end.equals("mp3") || end.equals("aac") || end.equals("aac") || end.equals("amr") || end.equals("mpeg") || end.equals("mp4") )
			type = "audio";
		else if( end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") )
			type = "image";
		else 
			type = "*";

		type += "/*";
		return type;
	}
	
	// 获取目录下的图片路径
	public static ArrayList<String> getImages( String path , boolean isAll )
	{
		ArrayList<String> images = new ArrayList<String>() ;
		File file = new File(path); 
        FileFilter filter = new FileFilter()   
        {   
            public boolean accept(File pathname)
            {
			     // A substring test on the whole lowercased absolute path, so names like a.JPG or
			     // b.png.tmp also pass.
			     return  pathname.getAbsolutePath().toLowerCase().indexOf(".jpg") != -1||
			    		 pathname.getAbsolutePath().toLowerCase().indexOf(".gif") != -1||
			    		 pathname.getAbsolutePath().toLowerCase().indexOf(".png") != -1;   
            }   

        };   
		if( file.isDirectory() )
		{
			//判断是否是图片
			File[] fs = file.listFiles(filter) ;
			// With isAll, every matched entry is added in listFiles order, which the platform
			// leaves unsorted.
			if( isAll )
			{
				for( File f : fs )
				{	
					images.add( f.getAbsolutePath() ) ;
				}
			}
			else
			{
				// Probes numbered names from 1 to the matched count, trying gif, jpg, png, then
				// upper-case forms; numbers with no file, such as the last one when a 0.gif was
				// counted, are skipped, so order follows the numbers.
				for ( int i = 1 ; i <= fs.length ; i++ )
				{
					// Paths are joined with "/" whatever the separator; since the matched count
					// sets how many numbers are tried, pages named 1, 2 and 5 give only 1 and 2.
					File f = new File( path + "/" + i + ".gif" ) ;
					if( f.exists() )
						images.add( path + "/" + i + ".gif" ) ;
					else if( new File(  path + "/" + i + ".jpg" ).exists() )
						images.add( path + "/" +  i + ".jpg" ) ;
					else if( new File( path + "/" +  i + ".png" ).exists() )
						images.add( path + "/" +  i + ".png" ) ;
					else if( new File( path + "/" +  i + ".JPG" ).exists() )
						images.add( path + "/" +  i + ".JPG" ) ;
					else if( new File(  path + "/" +  i + ".PNG" ).exists() )
						images.add( path + "/" +  i + ".PNG" ) ;
					else if( new File( path + "/" +  i + ".GIF" ).exists() )
						images.add( path + "/" +  i + ".GIF" ) ;
				}
			}
		}
		return images ;
	}
	
	//获取已经下载的书籍路径
	public static JSONArray getDir( Context context, String path ) throws JSONException
	{
		 JSONArray dirs = new JSONArray() ;
		 Database db = new Database(context);
         db.open();
         String sql = "select pageurl,bookname from books where flag=?";
         Cursor c = db.rawQuery(sql, new String[] { "downloaded" });
         while (c.moveToNext()) 
         {
        	 JSONObject jb = new JSONObject();
        	 String bookname = c.getString(c.getColumnIndex("bookname"));
        	 // Strips a trailing .ifhb, so "x.ifhb" is listed as "x", before the isbn check, which
        	 // ignores case.
        	 if (bookname.endsWith(".ifhb")) {
        		 bookname = bookname.substring(0, bookname.lastIndexOf(".ifhb"));
        	 }
        	 jb.put("pageurl", c.getString(c.getColumnIndex("pageurl")));
        	 if (bookname.toLowerCase().contains("isbn")) {
        		 bookname = Utils.erase(bookname);
			 }
        	 jb.put("bookname", bookname);
        	 dirs.put(jb);
         }
         c.close();
         return dirs ;
	}
	
	/**
	 * For each direct subfolder of path, adds its first child in listFiles order that ends in
	 * .ifhb, .htm, html or .dex, so there is at most one file per book folder.
	 */
	public static ArrayList<File> getFiles( Context context , String path )
	{
		 ArrayList<File> dirs = new ArrayList<File>() ;

		 FileFilter dirFilter = new FileFilter()   
		 {   
			 public boolean accept(File pathname)
			 {
			     return  pathname.isDirectory();   
			 }   

		 };   

		 File file = new File(path); 
		 if( file.isDirectory() )
		 {
			 File[] fs = file.listFiles( dirFilter ) ;
			 for( File f : fs )
			 {	
				 if( f.isDirectory() )
				 {
					 File[] cs = f.listFiles();
						for( File  child : cs ) {
							if(child.getName().endsWith(".ifhb")) {
								dirs.add(child) ;
								break ;
							} else if(child.getName().endsWith(".htm") || child.getName().endsWith("html")) {
								dirs.add(child) ;
								break ;
							} else if(child.getName().endsWith(".dex")) {
								dirs.add(child) ;
								break ;
							}
						}
				 }
			 } 

		 }
		 return dirs ;
	}
	
	/**
	 * Deletes each entry of book_path whose name contains .out anywhere, e.g. a.out or a.output.
	 */
	private static void deleteFiles(String book_path) {
		FileFilter ff = new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if(pathname.getName().indexOf(".out") != -1){
					return true ;
				}
				return false ;
			}
		} ;
		File file = new File(book_path);
		File[] fs = file.listFiles(ff);
		for(File f : fs) {
			f.delete() ;
		}
	}
	
	/**
	 * Returns at the first marker in listFiles order: an .ifhb name or one containing .htm or html
	 * gives its absolute path, while a .dex file gives its whole text, trimmed. Null comes back
	 * when nothing matches, path is no folder, or any exception occurs.
	 */
	public static String checkKinds(String path) {
		 try
		 {
			 String result= null ;
			 File dir = new File(path) ;
			 if(dir.isDirectory()) {
				 for (File f : dir.listFiles()) {
					 String str = f.getName() ;
					 if(str.toLowerCase().endsWith(".ifhb")) {
						 return f.getAbsolutePath() ;
					 } else if(str.toLowerCase().contains(".htm") || str.toLowerCase().contains("html")){
						 return f.getAbsolutePath() ;
					 } else if(str.toLowerCase().contains(".dex")) {
						 FileReader fr = new FileReader(f); 
						 char[] data = new char[1024] ;
						 int n ;
						 String result2 = "" ;
						 // Reads 1024 chars at a time until -1, decoding with the platform default
						 // charset that FileReader uses.
						 for(n = fr.read(data) ; n !=-1; n = fr.read(data)) {
							 result2 += new String(data,0,n);
						 }
						 fr.close();
						 return result2.trim() ;
					} 
				 }
			 }
			 return result ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null ;
	}

	/**
	 * Each line with a colon becomes a map of src, the text before the first colon, and freekey,
	 * the text after it up to any second colon. "x:" is skipped, since split drops the trailing
	 * empty field.
	 */
	public static ArrayList<HashMap<String,String>> getKeys(String keyPath) {
		ArrayList<HashMap<String,String>> keys = new ArrayList<HashMap<String,String>>() ;
		BufferedReader br = null ;
		try{
			File file = new File(keyPath) ;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file),Charset.forName("gbk"))) ;
			String line = br.readLine() ;
			while(line != null) {
				if(line.contains(":")){
					String[] ikeys = line.split(":") ;
					if(ikeys.length >= 2) {
						HashMap<String,String> item = new HashMap<String,String>() ;
						item.put("src", ikeys[0]);
						item.put("freekey", ikeys[1]);
						keys.add(item);
						
					}
				}
				line = br.readLine() ;
			}
		}catch(Exception e){
			// 读取失败时返回已读取的部分
		} finally {
			// Runs whether reading finished or failed, so the file is closed either way.
			if(br != null) {
				try {
					br.close() ;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return keys;
	}
}
