/*
 * Records audio into a timestamped .mp3 file, shows a recording-state popup and a playback popup,
 * lets the user rename the file, and sends it and related form fields to a server by multipart
 * POST. record() and stop() set flag and call setImageButtonBackground(), which either starts a
 * new MP3Recorder on a fresh filePath or stops it and opens the playback popup through
 * showResult(). play() toggles a MediaPlayer, and while it plays a DelayThread posts message 0 to
 * handler every 100 ms to move the seek bar until CANCEL is set. share() needs kind, returnResult
 * and selectResult set through their setters first, and filePath, player, seekbar and CANCEL are
 * shared by all these steps.
 */
package com.cn.vellarex.ebook.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class Recorder{
	//音频文件储存的地址
	private String path = Global.dirPath+"/Recorder/";
	/**
	 * Null until the first recording starts; afterwards it is replaced by each new recording and
	 * by a successful rename, and playback and upload always read the current value.
	 */
	private String filePath = null;
	//录音类
	private MP3Recorder recorder = null;
	private MediaPlayer player;
	private Context context;
	private PopupWindow mCacheListPopupWindow;
	private PopupWindow mPlayListPopupWindow;
	private SeekBar seekbar;
	private TextView title;
	/**
	 * True between record() and stop(), and picks which branch setImageButtonBackground() takes.
	 */
	private boolean flag = false;
	private View view;
	/**
	 * Shared with the DelayThread loop: true ends the seek-bar ticker after its current sleep, and
	 * onPrepared sets it back to false before starting a new ticker.
	 */
	private boolean CANCEL = false;
	/**
	 * Names are precise only to the second, so two recordings started within the same second get
	 * the same file name.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmmss");
	/**
	 * Sent as form field c2 by share(), which returns null while this or selectResult is still
	 * null.
	 */
	private String returnResult = null;
	/**
	 * Sent as form field c4 by share().
	 */
	private String selectResult = null;
	//分享文件类型：0代表作业，1代表笔记，2代表通知
	private int kind = -1;
	/**
	 * A no-argument Handler runs on the thread that built this Recorder. Message 1 comes from a
	 * successful upload and closes the playback popup; message 0 comes from DelayThread and copies
	 * the player position in milliseconds onto the seek bar, whose maximum is the duration set in
	 * onPrepared.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				mPlayListPopupWindow.dismiss();
			} else if (msg.what == 0) {
				if (player != null && player.isPlaying())
					seekbar.setProgress(player.getCurrentPosition());
			}
		}
	};
	
	/**
	 * The view given here is the anchor the recording-state popup is shown against.
	 */
	public Recorder(Context context,View view){
		this.context = context;
		this.view = view;
	}
	
	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * 开始录音
	 */
	public void record(){
		// flag must be set before the call because setImageButtonBackground() decides its branch
		// by it.
		flag = true;
		//调用设置的按钮背景
		setImageButtonBackground();
	}
	
	/**
	 * 结束录音
	 */
	public void stop(){
		flag = false;
		//调用设置的按钮背景
		setImageButtonBackground();
	}
	/**
	 * 销毁时的操作
	 */
	public void onDestroy(){
		//调用录音停止
		if(recorder != null){
			recorder.stop();
		}
		// Only a player that is currently playing is stopped and released here.
		if (player != null && player.isPlaying()) {
			player.stop();
			player.release();
			player = null;
			CANCEL = true;
		}
	}
	
	/**
	 * 返回值是否在录音
	 */
	public boolean isRecorder(){
		return recorder.isRecording();
	}
	
	/**
	 * 设置录音的按钮状态
	 */
	@SuppressWarnings("deprecation")
	public void setImageButtonBackground(){
		//显示录音信息
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 得到inflater
		View showrecordingstate = layoutInflater.inflate(R.layout.showrecordstate, null);
		if(flag){
			mCacheListPopupWindow = new PopupWindow(showrecordingstate, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
			mCacheListPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bg));
			mCacheListPopupWindow.setOutsideTouchable(true);
			mCacheListPopupWindow.showAtLocation(view, 8, 0, 0);
			//判断录音文件夹是否存在
			File f = new File(path);
			// mkdirs() also creates any missing parent folders of the recorder directory.
			if (!f.exists()) 
				f.mkdirs();
			//确定要保存声音文件的位置
			filePath = path + sdf.format(new Date())+".mp3";
			// A new recorder is built for each recording against the freshly named file and
			// replaces the previous reference.
			recorder = new MP3Recorder(filePath, 8000);
			recorder.start();
		}else{
			// When stop() runs before any record(), both checks fail and nothing is shown or
			// stopped.
			if(mCacheListPopupWindow!=null){
				mCacheListPopupWindow.dismiss();
			}
			if(recorder!=null){
				recorder.stop();
				showResult(view);
			}
		}
	}
	
	/**
	 * The view must be a TextView, since its text seeds the dialog and is updated after a rename.
	 * For example, with filePath ending in "/Recorder/x.mp3" and the input "  notes ", the trimmed
	 * text "notes" becomes "notes.mp3" and the file is moved to "/Recorder/notes.mp3" in the same
	 * folder.
	 */
	public void showSaveDialog(final View view) {
			final EditText title = new EditText(context);
			title.setMinWidth(200);
			title.setLayoutParams((new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT)));
			title.setText(((TextView) view).getText().toString());
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("修改文件名");
			builder.setView(title);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							String tmp = title.getText().toString().trim();
							// Blank input closes the dialog and leaves both the file and its label
							// unchanged.
							if (null == tmp || tmp.equals(""))
								return;
							if(!tmp.endsWith(".mp3"))
								tmp+=".mp3";
							// renameTo reports failure by returning false, so filePath and the
							// label change only on success and keep naming the file that is
							// actually on disk.
							Boolean flag = new File(filePath).renameTo(new File(filePath.substring(0, filePath.lastIndexOf("/")+1)+tmp));
							if(flag){
								((TextView) view).setText(tmp);
								filePath = filePath.substring(0, filePath.lastIndexOf("/")+1)+tmp;
							}else{
								Toast.makeText(context, "修改文件出错，请重试", Toast.LENGTH_LONG).show();
							}
						}
					});
			// With no negative button, the confirm button is the only way to close the dialog.
			builder.setCancelable(false);
			builder.create().show();
	}
	/**
	 * 显示结果
	 */
	public void showResult(View view) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 得到inflater
		View playView = layoutInflater.inflate(R.layout.playrecord, null);
		seekbar = (SeekBar) playView.findViewById(R.id.seekbar);
		// The bar only shows progress and cannot be dragged to seek.
		seekbar.setEnabled(false);
		title = (TextView) playView.findViewById(R.id.text);
		title.setText(filePath == null ? "未知":filePath.substring(filePath.lastIndexOf("/")+1));
		mPlayListPopupWindow = new PopupWindow(playView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mPlayListPopupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bg));
		mPlayListPopupWindow.setOutsideTouchable(true);// 设置点击窗口外边窗口消失
		// Closing the popup stops a playing player and ends the ticker, so progress is no longer
		// written to a bar that is gone.
		mPlayListPopupWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (player != null && player.isPlaying()) {
					player.stop();
					player.release();
					player = null;
					CANCEL = true;
				}
				System.out.println("dismiss");
			}
		});
		mPlayListPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Each loop sleeps, then checks CANCEL, so the tick in which CANCEL is found set posts
	 * nothing. An interrupted sleep is printed and a tick is still posted.
	 */
	class DelayThread extends Thread {
		/** 毫秒 **/
		int milliseconds;

		public DelayThread(int i) {
			milliseconds = i;
		}

		public void run() {

			while (true) {
				try {
					sleep(milliseconds);
					if (CANCEL)
						break;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * 播放音频控件设置
	 */
	public void play(View view) {
		if (player != null && player.isPlaying()) {
			player.stop();
			player.release();
			player = null;
			CANCEL = true;
			seekbar.setProgress(0);
			if (view instanceof ImageView)
				((ImageView) view).setImageResource(R.drawable.play1normal);
		} else {
			start(view);
			if (view instanceof ImageView)
				((ImageView) view).setImageResource(R.drawable.stop1pressedblue);
		}
	}
	
	/**
	 * 启动播放线程
	 * @param view
	 */
	private void start(final View view) {
		// Without a path, start() returns silently; a missing or zero-length file only shows a
		// toast.
		if (null == filePath || filePath.length()<1)
			return;
		final File file = new File(filePath);
		if(!file.exists() || file.length()<=0){
			Toast.makeText(context,"录音文件不存在", Toast.LENGTH_LONG).show();
			return;
		}
		try {
			// A player kept from a finished or failed playback is let go first.
			if (player != null)
				player.release();
			player = new MediaPlayer();
			player.setDataSource(filePath);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepareAsync();
			player.setLooping(false);
			player.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// The seek bar maximum is the duration in milliseconds, so
					// getCurrentPosition() maps onto it directly; a 12-second clip gives 12000,
					// and each 100 ms tick moves it about 100. Every successful prepare starts its
					// own ticker thread.
					player.start();
					seekbar.setMax(player.getDuration());
					CANCEL = false;
					DelayThread dth = new DelayThread(100);
					dth.start();
				}
			});
			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Ends the seek-bar ticker.
					CANCEL = true;
					seekbar.setProgress(0);
					if (view instanceof ImageView)
						((ImageView) view).setImageResource(R.drawable.play1normal);
				}
			});
			player.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Rewinds and ends the current ticker. Only a dead media server is worth
					// calling start(view) again, which builds a new MediaPlayer; any other error,
					// such as a file that can't be decoded, would come back, so the player is let
					// go. Returning false makes MediaPlayer also call the completion listener.
					player.seekTo(0);
					CANCEL = true;
					if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
						start(view);
					} else {
						player.release();
						player = null;
					}
					return false;
				}
			});
		} catch (Exception e) {
		}
	}
	
	//销毁音频相关
	public void dimiss(){
		if(mPlayListPopupWindow!=null){
			mPlayListPopupWindow.dismiss();
			mPlayListPopupWindow = null;
		}
	}
	
	/**
	 * 修改音频文件
	 */
	public void modifyTitle(View view) {
		// Playback is stopped first so the player is not reading the file the dialog is about to
		// rename.
		if (player != null && player.isPlaying()) {
			player.stop();
			player.release();
			player = null;
			CANCEL = true;
		}
		showSaveDialog(view);
	}
	
	
	
	/**
	 * 上传录音资源
	 */
	public String uploadSingleRes(){
		// Needs database, uid and run_id from Global to be non-empty. After the POST it returns
		// the trimmed response when the status is 200 and the body contains "success" in any
		// letter case, and null in every other case.
		if(Global.database.equals("") || Global.uid.equals("") || Global.run_id.equals("")){
			Toast.makeText(context, "登陆后再分享", Toast.LENGTH_LONG).show();
			return null;
		}
		if (player != null && player.isPlaying()) {
			player.stop();
			player.release();
			player = null;
			CANCEL = true;
		}
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("database", Global.database);
		param.put("uid", Global.uid);
		param.put("runid", Global.run_id);
		File file = new File(filePath);
		if(!file.exists())
			return null;
		// Files over 5*1024*1000 = 5,120,000 bytes return null before any request is made.
		if(file.length()>5*1024*1000)
			return null;
		HttpURLConnection conn = null;
		try{
			// With no server address configured, no request is made and the method falls through
			// to return null.
			if(Global.dimainUrl != null && !Global.dimainUrl.equals("") && Global.dimainUrl.length()>0){
				String BOUNDARY = "---------------------------7da2137580612";
				String uri = Global.dimainUrl+Global.recorderUrl;
			    URL httpurl=new URL(uri);
			    conn=(HttpURLConnection)httpurl.openConnection();
			    conn.setDoOutput(true);
			    conn.setDoInput(true);
			    conn.setUseCaches(false);
			    conn.setRequestMethod("POST");
			    conn.setRequestProperty("Connection","Keep-Alive");
			    conn.setRequestProperty("Charset","ISO-8859-1");
			    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
				// setRequestProperty replaces an earlier value, so on SDK levels above 13 the
				// Keep-Alive header becomes Close.
				if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
					conn.setRequestProperty("Connection", "Close");
				}
				conn.connect();
				DataOutputStream out=new DataOutputStream(conn.getOutputStream());
				//上传参数
				StringBuffer params = new StringBuffer();
		        //设置每个参数的格式
		        Iterator<Entry<String, String>> it = param.entrySet().iterator();
		        // Each field is written as a boundary line, a disposition header, a blank line,
		        // the value and CRLF; HashMap iteration order decides the order of the fields.
		        while(it.hasNext()){
		        	Entry<String, String> e = it.next();
		        	params.append("--" + BOUNDARY + "\r\n");
		        	params.append("Content-Disposition: form-data; name=\"" + e.getKey() + "\""+"\r\n"+"\r\n");
		        	params.append(e.getValue() + "\r\n");
		        }
		        out.write(params.toString().getBytes());
				//文件1相关参数
				StringBuffer sb=new StringBuffer();
				sb.append("--"+BOUNDARY+"\r\n");
				// The file part is named c1 and uses the name after the last slash as its
				// filename, with no content-type line.
				sb.append("Content-Disposition: form-data; name=\"c1\"; filename=\""+filePath.substring(filePath.lastIndexOf("/")+1)+"\"\r\n");
				sb.append("\r\n");
				out.writeBytes(sb.toString());
				FileInputStream fis = new FileInputStream(file);
				byte[] buffer = new byte[ 1024];
				int count=0;
				while((count=fis.read(buffer))!=-1){
					out.write(buffer, 0, count);
				}
				// CRLF ends the file bytes, and the boundary followed by "--" closes the multipart
				// body.
				out.writeBytes("\r\n");
				out.writeBytes("--"+BOUNDARY+"--"+"\r\n");
				out.flush();
				out.close();
				if(fis!=null)
					fis.close();
				//获取状态信息
		        int code = conn.getResponseCode();
		        if(code==200){
		        	InputStream in = conn.getInputStream();
		        	byte[] re = new byte[ 1024];
					// Only the first read of at most 1024 bytes is decoded as gb2312, so a longer
					// response is cut short.
					int len=in.read(re);
					String test = new String(re, 0, len, "gb2312");
					boolean success = test.toLowerCase().contains("success");
					System.out.println("recorder="+test);
					//成功
					if(success){
						//关闭对话框
						System.out.println("recorder=dissi");
						//上传完成后销毁音频相关
						handler.sendEmptyMessage(1);
						return test.trim();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(conn!=null)
				conn.disconnect();
		}
		return null;
	}
	
	/**
	 * 分享
	 */
	public String share(String bookid_id){
		// kind picks the target path and the kind-specific fields; the common fields are added
		// after the switch. It returns the trimmed body when the status is 200 and the body
		// contains "完成", and null otherwise.
		if(kind == -1 || returnResult == null || selectResult == null)
			return null;
		String action = null;
		HashMap<String, String> param = new HashMap<String, String>();
		HttpURLConnection conn = null;
		try{
			switch(kind){
				case 0:action = "/cgi-bin/input?table-doc_work";
					param.put("c1", "WORK_作业");
					param.put("c7", "声音作业");
					break;
				// The table name in the query is URL-encoded as GBK.
				case 1:action = "/cgi-bin/input?"+URLEncoder.encode("笔记信息", "gbk")+"+TXTBOOKREMARKUPLOADOK";
					param.put("c1", bookid_id);
					break;
				case 2:action = "/cgi-bin/input?table-doc_tran";
					param.put("c1", "DOC_通知");
					param.put("c1d", Utils.getAfterDate("yyyyMMddHHmmss", 7));
					break;
				default:
					break;
			}
			param.put("database", Global.database);
			param.put("uid", Global.uid);
			param.put("runid", Global.run_id);
			param.put("c2", returnResult);
			param.put("c4", selectResult);
			String uri = Global.dimainUrl+action;
		    URL httpurl=new URL(uri);
		    conn=(HttpURLConnection)httpurl.openConnection();
		    conn.setDoOutput(true);
		    conn.setDoInput(true);
		    conn.setUseCaches(false);
		    conn.setRequestMethod("POST");
		    conn.setRequestProperty("Connection","Keep-Alive");
		    conn.setRequestProperty("Charset","ISO-8859-1");
		    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=---------------------------7da2137580612");
			if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13) {
				conn.setRequestProperty("Connection", "Close");
			}
			conn.connect();
			DataOutputStream out=new DataOutputStream(conn.getOutputStream());
			// Keys and headers go through writeBytes, which keeps only the low byte of each char,
			// while values are encoded as gb2312 so their Chinese text survives. The delimiter
			// strings written here must stay in step with the boundary in the Content-Type header.
			for (Map.Entry<String, String> entry : param.entrySet()){
				 out.writeBytes("-----------------------------7da2137580612\r\n");
		         out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\""+"\r\n"+"\r\n");
		         out.write(entry.getValue().getBytes(Charset.forName("gb2312")));
		         out.writeBytes("\r\n");
			}
			out.writeBytes("-----------------------------7da2137580612--\r\n");
			out.flush();
			out.close();
			int code = conn.getResponseCode();
	        if(code==200){
	        	InputStream in = conn.getInputStream();
	        	byte[] re = new byte[ 1024];
				// As in uploadSingleRes, only the first read of up to 1024 bytes is checked.
				int len=in.read(re);
				String test = new String(re, 0, len, "gb2312");
				boolean success = test.toLowerCase().contains("完成");
				System.out.println("shareupload="+test);
				if(success){
					System.out.println("shareupload=dissi");
					return test.trim();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(conn!=null)
				conn.disconnect();
		}
		return null;
	}

	public String getReturnResult() {
		return returnResult;
	}

	public void setReturnResult(String returnResult) {
		this.returnResult = returnResult;
	}

	public String getSelectResult() {
		return selectResult;
	}

	public void setSelectResult(String selectResult) {
		this.selectResult = selectResult;
	}
	
	
	public void getResult(){
		// A GET to the loadhtml path built from the database, uid and run_id in Global.
		String url = Global.dimainUrl+"/cgi-bin/loadhtml?"+Global.database+"/TXTOBJECTSELECT+"+Global.uid+"+"+Global.run_id;
		System.out.println(url);
		try{
			URL urls=new URL(url);
			HttpURLConnection conn=(HttpURLConnection)urls.openConnection();
			// Connecting and reading each fail after 5 seconds, and any exception is only printed.
			conn.setConnectTimeout(5*1000);
			conn.setReadTimeout(5*1000);
			conn.connect();
			InputStream in=conn.getInputStream();
			InputStreamReader isr = new InputStreamReader(in,"gb2312");
			BufferedReader br=new BufferedReader(isr);
			String line=br.readLine();
			String temp = "";
			// The body is decoded as gb2312 and read line by line; each line is printed and the
			// lines are joined without their line breaks.
			while(null!=line){
				System.out.println("share="+line);
				temp+=line;
				line=br.readLine();
			}
			in.close();
			isr.close();
			br.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
