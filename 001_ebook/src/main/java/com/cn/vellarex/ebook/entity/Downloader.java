/*
 * Downloads one file over HTTP as several parallel byte ranges, then turns a finished book file
 * into a library entry. getDownloadInfo must run first. On a URL's first visit it asks the server
 * for the length, preallocates a .tmp file, and splits it into per-thread ranges saved through
 * DownloadUtils. On later visits it rebuilds the ranges and progress from that store. download
 * then starts one DownloadThread per range, and append adds up the reported bytes into a
 * percentage sent to the Application. parsePage renames the finished file, checks the book and
 * records it in the books table.
 */
package com.cn.vellarex.ebook.entity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cn.vellarex.ebook.Application;
import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.parse.ParseData;
import com.cn.vellarex.ebook.thread.DownloadThread;
import com.cn.vellarex.ebook.utils.DeviceUuidFactory;
import com.cn.vellarex.ebook.utils.DownloadUtils;
import com.cn.vellarex.ebook.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Downloader {
	private DownloadUtils utils;
	private int file_size;
	private String url_path;
	private String save_dir;
	private String file_name;
	private int thread_count;
	/**
	 * One entry per thread range, set by getDownloadInfo and reread from DownloadUtils on resume.
	 */
	private List<SingDownloadInfo> infos;
	private File save_file;
	public final int INIT=0;
	public final int DOWNLOADING=1;
	public final int PAUSE=2;
    /**
     * Holds INIT, DOWNLOADING or PAUSE; download() uses it to refuse a second start and to choose
     * between a fresh start and a resume.
     */
    public int state=INIT;
    private int downloadedSize=0;
    /**
     * Last percentage reported, so append sends a message only when the whole-number percent
     * changes.
     */
    private int oldPrecent=0;
    public Handler mHandler;
    private Context context;
	/**
	 * Only this constructor sets utils, mHandler and url_path; the context-only form below leaves
	 * them null, so getDownloadInfo, download and parsePage need this one.
	 */
	public Downloader(Context context,Handler mHandler,String url_path, 
			String save_dir){
		this.url_path=url_path;
		this.save_dir=save_dir;
		this.mHandler=mHandler;
		this.context=context;
		utils=new DownloadUtils(context);
	}
	
	public Downloader(Context context){
		this.context=context;
	}
	
	public boolean isDownload(){
		return state==DOWNLOADING;
	}
	
	
	/**
	 * Returns the total size and bytes already done, or null when the first-time server probe
	 * fails; download() relies on the infos and save_file set here.
	 */
	public DownloadInfo getDownloadInfo(){
		if(isFirst(url_path)){
			try{
				init();
			}catch (Exception e) {
				return null;
			}
			// Files over 60 MiB (62,914,560 bytes) get six ranges, others four.
			if(file_size>60*1024*1024)
				thread_count=6;
			else
				thread_count=4;
			// range is the size divided by the thread count, rounded up, so the last range takes
			// what is left; e.g. 10 bytes on 4 threads gives range 3 and ranges 0-2, 3-5, 6-8 and
			// 9-9.
			int range=0;
		    if(file_size%thread_count==0)
		          range=file_size/thread_count;
		    else
		    	  range=file_size/thread_count+1;
		    infos=new ArrayList<SingDownloadInfo>();
		    SingDownloadInfo sdi=null;
		    for(int i=0;i<thread_count-1;i++){
		    	sdi=new SingDownloadInfo(i, i*range,
		    			(i+1)*range-1, 0, url_path, save_file.getAbsolutePath());
		    	infos.add(sdi);
		    }
		    // The last range always ends at file_size-1, whatever the rounding did to the earlier
		    // ones.
		    sdi=new SingDownloadInfo(thread_count-1, (thread_count-1)*range, 
					file_size-1, 0, url_path, save_file.getAbsolutePath());
		    infos.add(sdi);
		    // Once the ranges are saved, isFirst is false for this URL, so the next call takes the
		    // resume branch.
		    utils.saveInfos(infos);
		    return new DownloadInfo(file_size, 0, url_path, save_file.getAbsolutePath());
		}else{
			// On resume the total is the sum of range lengths (end-start+1) and the progress is
			// the sum of stored complete sizes; the path comes from the stored entries, which were
			// all created with one path.
			infos=utils.getInfos(url_path);
			int size=0;
			int completeSize=0;
			String filepath ="";
			for(SingDownloadInfo info:infos){
				completeSize+=info.getComplete_size();
				size+=info.getEnd_pos()-info.getStart_pos()+1;
				filepath=info.getFile_path();
			}
			save_file=new File(filepath);
			if(!save_file.exists()){
				try {
					save_file.createNewFile();
					completeSize=0;
					// the stored progress went with the file: every thread starts its range again
					for(SingDownloadInfo info:infos){
						utils.updateFileInfo(info.getThread_id(), 0, url_path);
					}
					infos=utils.getInfos(url_path);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// file_size must be set on this path too, because append divides by it.
			file_size=size;
			return new DownloadInfo(size, completeSize, url_path, filepath);
		}

	}
	
	/**
	 * True when DownloadUtils holds no stored ranges for this URL.
	 */
	private boolean isFirst(String url_path){
		return utils.hasNoInfo(url_path);
	}
	
	/**
	 * Makes one GET request only to learn the length and name, and disconnects without reading the
	 * body. Any failure, including a non-200 code or a missing length, is rethrown as a
	 * RuntimeException, which getDownloadInfo turns into null.
	 */
	private void init() {
		try {
		      URL url = new URL(url_path);  
		      HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
		      conn.setConnectTimeout(5 * 1000);  
		      conn.setReadTimeout(10*1000);
		      conn.setRequestMethod("GET");  
		      conn.setRequestProperty("Accept", "image/gif, image/jpeg, " +
		                  "image/pjpeg, image/pjpeg, application/x-shockwave-flash," +
		                  " application/xaml+xml, application/vnd.ms-xpsdocument, " +
		                  "application/x-ms-xbap, application/x-ms-application," +
		                  " application/vnd.ms-excel, application/vnd.ms-powerpoint, " +
		                  "application/msword, */*");  
	                  conn.setRequestProperty("Accept-Language", "zh-CN");  
	                  conn.setRequestProperty("Referer", url_path.toString());  
		      conn.setRequestProperty("Charset", "UTF-8");  
		      conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; " +
		                  "MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; " +
		                  ".NET CLR 2.0.50727; .NET CLR 3.0.04506.30; " +
		                  ".NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");  
		      conn.setRequestProperty("Connection", "Keep-Alive");  
		      int response_code=conn.getResponseCode();
		      if(response_code==HttpURLConnection.HTTP_OK){  
		           file_size=conn.getContentLength();  
		          if(file_size<=0){throw new Exception("无法获知文件大小");}  
		          file_name=getFileName(conn); 
		          file_name+=".tmp";
		          save_file=new File(save_dir, file_name);
		          // The file is sized to the full length up front so each thread can write at its
		          // own offset; mode "rwd" writes content to storage synchronously.
		          if(!save_file.exists())
		        	  save_file.createNewFile();
		          RandomAccessFile raf=new RandomAccessFile(save_file, "rwd");
		          raf.setLength(file_size);
				  raf.close();
		      }else{  
		          throw new Exception("服务器响应错误");  
		      }  
		      conn.disconnect();
		  } catch (Exception e) {e.printStackTrace();  
		  throw new RuntimeException("连接不到下载路径");  
	  
		 }  
	}
	
	private String getFileName(HttpURLConnection conn){  
	     String filename=url_path.toString().substring(url_path.toString().lastIndexOf('/') + 1);  
	     if(filename==null || "".equals(filename.trim())){//如果获取不到文件名称  
	       for (int iClen=0;;iClen++) {  
	         String mine=conn.getHeaderField(iClen);  
	          if (mine==null) break;  
	          if("content-disposition".equalsIgnoreCase(conn.getHeaderFieldKey(iClen))){  
	               // The header value is lowercased and everything after "filename=" is taken;
	               // backslashes become slashes so getName keeps only the last path segment.
	               Matcher m=Pattern.compile(".*filename=(.*)").matcher(mine.toLowerCase());  
	               if(m.find()) return new File(m.group(1).replace('\\', '/')).getName();  
	          }  
	      }  
	     filename=UUID.randomUUID()+ ".tmp";//默认取一个文件名  
	     }  
	     return filename;  
	}
	
	/**
	 * Starts one DownloadThread per stored range, giving each its start, end and bytes already
	 * done so it can go on from there. Does nothing while already downloading, and sends 202 to
	 * mHandler when there are no ranges or starting fails.
	 */
	public void download(){
		try {
		   if(infos!=null && infos.size()>0){
			if(state!=DOWNLOADING){
				// a paused download goes on from the progress its threads stored, counted once
				if(state==PAUSE){
					infos=utils.getInfos(url_path);
					downloadedSize=0;
				}
				// state is set before the threads start, so a second call made meanwhile finds
				// DOWNLOADING and does nothing.
				state=DOWNLOADING;
				for(SingDownloadInfo info:infos){
					// Stored progress is added first so the percentage starts from what is already
					// on disk.
					downloadedSize+=info.getComplete_size();
					new DownloadThread(this, utils, 
							info.getThread_id(),
							info.getStart_pos(), 
							info.getEnd_pos(),
							info.getComplete_size(),
							info.getUrl(),
							save_file).start();
				}
			}
		   }else{
		    	mHandler.sendEmptyMessage(202);
		    }
		} catch (Exception e) {
			e.printStackTrace();
	    	mHandler.sendEmptyMessage(202);
		}
	}
	
	/**
	 * Synchronized because several download threads add to the same counters. Reports only when
	 * the whole-number percent changes or Global.isNow asks for an update, then clears that flag.
	 * E.g. 512 of 2048 bytes gives 25; 10 more bytes still gives 25 and sends nothing.
	 */
	public synchronized void append(int size){
		downloadedSize+=size;
		// Dividing as doubles keeps the fraction, which integer division would round to 0 until
		// the last byte.
		int precent=(int) (((double)downloadedSize/(double)file_size)*100);
		if((precent!=oldPrecent)||(Global.isNow)){
			Global.isNow=false;
			oldPrecent=precent;
			Message msg=Message.obtain();
			Bundle data=new Bundle();
			data.putInt("size", downloadedSize);
			data.putInt("length", file_size);
			data.putInt("precent", precent);
			data.putString("url", url_path);
			msg.setData(data);
			msg.what=Global.DOWNLOADUPDATE;
			((Application)context.getApplicationContext()).despachMessage(msg,false);
			// The final append always lifts the percent from below 100 to 100, so this check
			// inside the branch is reached on completion.
			if(downloadedSize==file_size){
				mHandler.sendEmptyMessage(Global.DOWNLOADED);
			}	
		}
	}
	
	public void deleteURL(String url){
		utils.deleteURL(url);
	}
	
	/**
	 * Returns true for a readable .ifhb book whose cover page decodes as an image. Otherwise it
	 * removes the book's row and folder, or just fails, and returns false; any exception also
	 * gives false.
	 */
	public boolean parsePage(String url){
		try{
			Database db=new Database(context);
			db.open();
			// E.g. a stored path "/sd/books/42/b.ifhb.tmp" gives src "/sd/books/42/b.ifhb", path
			// "/sd/books/42" and bookid "42"; the book's folder name is its id.
			String src=utils.queryPath(url);
			File file=new File(src);
			src=src.substring(0,src.lastIndexOf(".tmp"));
			String path=src.substring(0,src.lastIndexOf("/"));
			String bookid=path.substring(path.lastIndexOf("/")+1);
			if(file.exists()){
				File des = new File(src);
				file.renameTo(des);
			}
			if(src.endsWith(".ifhb")){
				ParseData pd=new ParseData(context);
				pd.setPath(path);
				String imagepath=path+"/0.gif";
			 		    String sqllicense="select license,freekey from books where bookid=?";
			 		    String[] arr={bookid};
			 		    Cursor c=db.rawQuery(sqllicense, arr);
			 		    String freekey="";
			 		    if(c!=null && c.getCount()>0){
			 		    	c.moveToFirst();
						    String license=c.getString(c.getColumnIndex("license"));
					 		freekey=c.getString(c.getColumnIndex("freekey"));
			 		    	if(license!=null && license.length()>0){
					 		        pd.verifyfile(src,license);
					 		}
				 		}
			 		    // Without a stored freekey, the device UUID is used as the key.
			 		    if(freekey==null || freekey.equals("")){
			 		    	DeviceUuidFactory duf=new DeviceUuidFactory(context);
			 		    	freekey=duf.getDeviceUuid();
			 		    }
						// Page "0" is parsed as the cover; bytes that are not an image make the
						// book count as unreadable, and it is removed.
						byte[] buffer = pd.parse(src, "0", null,freekey);
						if (buffer != null && buffer.length >= 1) {
							 boolean isimg=Utils.testImg(buffer);
							 if(!isimg){
						 		String sql="delete from books where bookid=?";
						 		String[] args={bookid};
						 		db.execSQL(sql, args);
						 		File file1=new File(path);
			 					if(file1.isDirectory()){
						 		   Utils.deleteDir(file1,false);
			 					}
						 		return false;
							 }else{
								// The cover is saved at 120 by 160 as 0.gif in the book folder and
								// stored as pageurl below.
								Utils.compress(buffer,  imagepath, 120, 160);
								try{
									byte[] buf=new byte[655350];
									FileInputStream fis=new FileInputStream(src);
									// Only the first 62 KiB are read, decoded as GBK, to find the
									// startpage and totalpage tags.
									int n=fis.read(buf,0, 62*1024);
									String content="";
									if(n!=-1){
									    content+=new String(buf,"gbk");
										int ps=content.indexOf("<startpage>");
										int pe=content.indexOf("</startpage>");
										// startpage falls back to 1 and totalpage to
										// Integer.MAX_VALUE when a tag is absent or not a number.
										int startpage=1;
										if(ps!=-1&&pe!=-1){
											try{
												 startpage=Integer.parseInt(content.substring(ps+"<startpage>".length(), pe));
											}catch(NumberFormatException e){
												 startpage=1;
											}
										}
										int totalpage=Integer.MAX_VALUE;
										ps=content.indexOf("<totalpage>");
										pe=content.indexOf("</totalpage>");
										if(ps!=-1&&pe!=-1){
											try{
											    totalpage=Integer.parseInt(content.substring(ps+"<totalpage>".length(), pe));
											}catch(NumberFormatException e){
											    totalpage=Integer.MAX_VALUE;
											}
										}
										if(imagepath!=null && !imagepath.equals("")){
											String sql="update books set url=?,dir=?,startpage=?,totalpage=?,pageurl=?,flag=? where bookid=?";
											String[] args={src,path,startpage+"",totalpage+"",imagepath,"downloaded",bookid};
											db.execSQL(sql, args);
											writeToSD(src,freekey);
										}
									}
								}catch(Exception e){
									e.printStackTrace();
									return false;
								}
							 }
						}else{
							File file1=new File(path);
		 					if(file1.isDirectory()){
					 		   Utils.deleteDir(file1,false);
		 					}
							return false;
						}
			}else{
				 String sql="delete from books where bookid=?";
			 	 String[] args={bookid};
			 	 db.execSQL(sql, args);
			 	 File file1=new File(path);
				 if(file1.isDirectory()){
				   Utils.deleteDir(file1,false);
				 }
				 return false;
			}
	      }catch(Exception e){
	    	  e.printStackTrace();
	    	  return false;
	      }
	      return true;
	}
	
	
	/**
	 * True only for an existing file that BitmapFactory decodes into a bitmap with positive width
	 * and height; a missing file or any exception gives false.
	 */
	public static boolean isImage(File imageFile) {
		boolean flag = false;
		if (imageFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(imageFile);
				Bitmap img=BitmapFactory.decodeStream(fis);
				if (img != null && img.getWidth() > 0 && img.getHeight() > 0) {
					flag = true;
				}
			} catch (Exception e) {
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Only changes state; on the next download() call, PAUSE makes it reload stored progress.
	 */
	public void pause(){
		state=PAUSE;
	}
	public void reset(){
		state=INIT;
	}
	public void close(){
	}
	
	/**
	 * Appends one "src:freekey" line in GBK to Global.keyPath, creating the file if absent; write
	 * errors are dropped, and the writer is closed in finally.
	 */
	private void writeToSD(String src,String freekey){
	 		   OutputStreamWriter fw=null;
	 		   try{
	 			  File file=new File(Global.keyPath);
	 			  if(!file.exists()){
					file.createNewFile();
				  }
	 			  fw=new OutputStreamWriter(new FileOutputStream(file,true),"gbk");
	 			  fw.write(src+":"+freekey+"\n");
	 			  fw.flush();
	 		   }catch(Exception e){
			   }finally{
				   try {
					   if(fw!=null)
					     fw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			   }
	}
}
