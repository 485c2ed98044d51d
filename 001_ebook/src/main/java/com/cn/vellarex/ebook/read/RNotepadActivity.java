/*
 * Lists the notes kept for one book, one `.npd` file per page in the book's directory, and lets
 * the user open a page's notes for editing, add a note to the current page, or delete a page's
 * notes. Worker threads read and write the files and post numbered messages to the handler, which
 * changes the views: 1 and 2 for loading the list, 3 to show opened notes as one EditText per text
 * link, 4 to reset after a save, 5 for a toast. The fields links, lines, nums and currFileName are
 * shared by those threads and the handler. openFile fills them, edits record indices in nums, and
 * storeNotepad writes them back through NoteUtils.saveNotes.
 */
package com.cn.vellarex.ebook.read;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.entity.TextLink;
import com.cn.vellarex.ebook.utils.NoteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RNotepadActivity extends ListActivity implements View.OnClickListener{
	
	/**
	 * Same object as this, kept so inner classes and threads can pass it as a Context.
	 */
	Activity activity;
	
	LinearLayout notepad_parent;//显示所有笔记的列表布局
	EditText notepad_edit;
	/**
	 * Directory of the note files; a row's name from data is joined to it with "/" to get the
	 * file's path.
	 */
	String bookpath;
	/**
	 * Path of the current page's note file, or null or empty when there is none; the add button
	 * opens this file when it is set and shows a blank editor otherwise.
	 */
	String readFileName;
	String bookid;
	/**
	 * Current page from the intent, -1 when the extra is missing; the file pageid + ".npd" holds
	 * that page's notes.
	 */
	int pageid;
	SimpleAdapter adapter;
	ListView notepad_list;//显示所有笔记的listview
	TextView empty;
	private ProgressDialog progressDialog;
	private AlertDialog mDialog;
	
	/**
	 * Text notes of the opened file; entry i belongs to the EditText tagged i that message 3 adds,
	 * and a saved blank note is set to null here.
	 */
	ArrayList<TextLink> links=null;
	/**
	 * List rows, each with the keys title, page and name (the file name), sorted by page number.
	 */
	ArrayList<HashMap<String,String>> data=null;
	LinearLayout notepad;//显示当前页笔记内容的layout
	String currFileName;
	/**
	 * Raw "<line>" entries of the opened file, passed back to saveNotes as they were read.
	 */
	ArrayList<String> lines=null;
	/**
	 * Indices of the EditTexts whose text changed; an index is added once per edit, so it can
	 * repeat.
	 */
	ArrayList<Integer> nums=null;
	
	/**
	 * Built while the activity is constructed on the main thread, so it runs there, and worker
	 * threads change views only through these message codes.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				empty.setText("正在加载中......");
				break;
			case 2:
				empty.setText("没有任何笔记信息");
				// The adapter is still null when no note was found, which leaves the list empty so
				// its empty view shows this text.
				notepad_list.setAdapter(adapter);
				break;
			case 3:
				closeProgressDialog();
				notepad_parent.setVisibility(View.GONE);
				notepad.setVisibility(View.VISIBLE);
				if(links!=null){
					for(int i=0;i<links.size();i++){
						TextLink link=links.get(i);
						EditText et=new EditText(activity);
						et.setGravity(Gravity.TOP|Gravity.LEFT);
						et.setMinHeight(100);
						LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
						// Reverses the stored form, where newlines were saved as "&nbsp;", or as
						// "</br>" inside link text.
						String tmp=link.getText().replaceAll("&nbsp;", "\n").replaceAll("</br>", "\n");
						et.setText(tmp);
						// The tag is the link's index, so the watcher can report which link
						// changed.
						et.setTag(i);
						et.addTextChangedListener(new MyTextWatcherListener(et));
						notepad.addView(et,lp);
					}
				}
				break;
			case 4:
				// Clears the shared state after a save, because openFile appends to links and
				// lines and would otherwise add to the old entries.
				notepad.removeAllViews();
				if(links!=null) links.clear();
				if(nums!=null)  nums.clear();
				currFileName="";
				if(lines!=null) lines.clear();
				notepad_parent.setVisibility(View.VISIBLE);
				notepad.setVisibility(View.GONE);
				closeProgressDialog();
				invalidate();
				break;
			case 5:
				String message=(String) msg.obj;
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    
    /**
     * Makes the inflater give options-menu item views this background, posted so it is applied
     * after the view is built; any other view name returns null and inflates as usual.
     */
    private void setBackground(){
    	getLayoutInflater().setFactory(new LayoutInflater.Factory() {
			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				if(name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")){
					try{
						LayoutInflater f = getLayoutInflater();
						final View view = f.createView(name, null, attrs);
						new Handler().post(new Runnable() {
							public void run() {
								view.setBackgroundResource(R.drawable.home_btn_bg_n);
							}
						});
						return view;
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
				return null;	
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	closeAlertDialog();
    	closeProgressDialog();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookid=getIntent().getStringExtra("bookid");
		pageid=getIntent().getIntExtra("pageid", -1);
		bookpath=getIntent().getStringExtra("bookpath");
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// Keeps the screen on while notes are shown and draws the window at 80% opacity.
		wl.flags=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		wl.alpha=0.8f;
		window.setAttributes(wl);
		setContentView(R.layout.rnotepad);
		
		activity=this;
		// init must come before loadData, since the handler's messages use the views init finds.
		init();
		loadData();
	}
	
	private void init(){
		notepad_parent=(LinearLayout)findViewById(R.id.notepad_parent);
		notepad_edit=(EditText)findViewById(R.id.notepad_edit);
		notepad=(LinearLayout)findViewById(R.id.notepad);
		
		findViewById(R.id.notepad_return).setOnClickListener(this);
		findViewById(R.id.notepad_add).setOnClickListener(this);
		
		notepad_list=getListView();
		empty=(TextView)findViewById(android.R.id.empty);
		notepad_list.setAdapter(null);
		notepad_list.setOnItemClickListener(new MyOnItemClickListener());
		notepad_list.setOnItemLongClickListener(new MyOnItemLongClickListener());
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves whichever editor is showing, and only from the list does it close the
		// activity. With edits pending, the notes are saved and message 4 hides the editor; with
		// none, the opened notes are dropped.
		if(notepad.getVisibility()==View.VISIBLE){
			if(nums!=null && nums.size()!=0){
				storeNotepad(null);
			}else{
				notepad.removeAllViews();
				if(links!=null) links.clear();
				if(lines!=null) lines.clear();
				notepad_parent.setVisibility(View.VISIBLE);
				notepad.setVisibility(View.GONE);
			}
		}else if(notepad_edit.getVisibility()==View.VISIBLE){
			notepad_parent.setVisibility(View.VISIBLE);
			notepad_edit.setVisibility(View.GONE);
			String tmp=notepad_edit.getText().toString();
			// A typed note is saved only when the current page has no note file yet; when it has
			// one, the add button opens that file instead.
			if(tmp!=null && !tmp.equals("") && (readFileName==null || readFileName.equals("")))
				storeNotepad(tmp);
		}else{
			super.onBackPressed();
		}
	};
	
	/**
	 * The first call builds the adapter over data and sends message 2 to attach it; later calls
	 * only tell the list that its data changed.
	 */
	private void invalidate(){
		if(adapter==null){
			adapter=new SimpleAdapter(activity, data, R.layout.notepad_item, new String[]{"title","page"}, new int[]{R.id.notepad_title,R.id.notepad_date});
			handler.sendEmptyMessage(2);
		}else{
			adapter.notifyDataSetInvalidated();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notepad_return:
			finish();
			break;
		case R.id.notepad_add:
			if(readFileName==null || (readFileName!=null && readFileName.equals(""))){
				notepad_parent.setVisibility(View.GONE);
				notepad_edit.setVisibility(View.VISIBLE);
				notepad_edit.setText("");
			}else{
				openFile(readFileName);
			}
			break;
		default:
			break;
		}
	}
	
	class MyOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The row's name is a file name, so the full path is bookpath/name.
			String fname=data.get(position).get("name");
			openFile(bookpath+"/"+fname);	
		}	
	}
	
	class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			showDeleteDialog(position);
			// consumed, or the finger's lift also clicks the row and opens its notes
			return true;
		}
	}
	
	private void showDeleteDialog(final int position){
		// Only one delete dialog at a time; the dismiss listener clears mDialog so the next long
		// press builds a new dialog bound to its own position.
		if(mDialog==null){
			mDialog = new AlertDialog.Builder(this).create();
			WindowManager.LayoutParams lp=mDialog.getWindow().getAttributes();
			lp.alpha=0.5f;
			mDialog.getWindow().setAttributes(lp);
			mDialog.setMessage("确定删除此页笔记？");
			mDialog.setTitle("删除");
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialog=null;
				}
			});
			mDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                	  String name=data.get(position).get("name");
						File file=new File(bookpath+"/"+name);
						if(file.exists() && file.delete()){
							// The file stem is the page number, so "12.npd" gives 12; deleting the
							// current page's file clears readFileName, so add shows a blank editor
							// again.
							int id=Integer.parseInt(name.substring(0,name.indexOf(".npd")));
							if(id==pageid){
								readFileName="";
							}
							data.remove(position);
							invalidate();
						}else{
							Message msg=Message.obtain();
							msg.what=5;
							msg.obj="删除失败，请重试!";
							handler.sendMessage(msg);
						}
                  }
              });
			mDialog.setButton(AlertDialog.BUTTON_NEGATIVE,  "取消", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {}
              });
			mDialog.show();
		}
	}
	private void closeAlertDialog(){
		if(mDialog!=null){
			mDialog.dismiss();
			mDialog=null;
		}
	}
	
	/**
	 * With null content, writes back the edited notes of the opened file. With text, builds a new
	 * red text link for the current page in bookpath/pageid.npd and adds its row to the list. Both
	 * paths then save lines and links to currFileName, and message 4 resets the editor.
	 */
	private void storeNotepad(final String content){
		new Thread(){
			public void run() {
				// Dialogs create Handlers, which need a Looper on this thread. Looper.loop() runs
				// until the progress dialog made here is dismissed, whose listener quits it.
				Looper.prepare();
				try {
					showProgressDialog("正在更新数据内容...", true);
					if(content==null){
						// Each index picks the child EditText at the same position, since message
						// 3 added one child per link in order.
						for (Integer i : nums) {
							EditText et=(EditText)notepad.getChildAt(i);
							String tmp=et.getText().toString().trim();
							if(tmp==null || tmp.equals("")){
								// A blank note becomes null instead of being removed, so the
								// indices of the other notes still match their EditTexts.
								links.set(i, null);
								continue;
							}
							// "</br>" is swapped in first for link text; otherwise the next line
							// would turn those newlines into "&nbsp;".
							if(tmp.contains("link:") && tmp.contains("\n")){//当链接中含有换行符时，替换换行符
								tmp=tmp.replace("\n", "</br>");
							}
							tmp=tmp.replaceAll("\n", "&nbsp;");
							links.get(i).setText(tmp);
						}
					}else{
						String tmp=content;
						final HashMap<String, String> item=new HashMap<String, String>();
						item.put("title",tmp.length()>16?tmp.substring(0,16):tmp+"......");
						// The file stem is the page as the reader shows it: pageid 4 gives "第4页".
						item.put("page", "第"+pageid+"页(当前页)");
						currFileName=bookpath+"/"+pageid+".npd";
						readFileName=currFileName;
						item.put("name", pageid+".npd");
						// The list's data changes on the main thread, before message 4 refreshes the list.
						handler.post(new Runnable() {
							public void run() {
								if(data==null) data=new ArrayList<HashMap<String,String>>();
								data.add(item);
								Collections.sort(data,new NotesComparator());
							}
						});
						if(tmp.contains("link:") && tmp.contains("\n")){
							tmp=tmp.replace("\n", "</br>");
						}
						tmp=tmp.replaceAll("\n", "&nbsp;");
						TextLink link=new TextLink(RNotepadActivity.this, 200, 100);
						link.setText(tmp);
						link.setFlag("unupload");
						link.setmPaint(20,0xffff0000);
						link.setColor(0xffff0000);
						link.setmPenWidth(20);
						if(links==null) links=new ArrayList<TextLink>();
						links.add(link);
					}
					NoteUtils.saveNotes(activity, currFileName, lines, links);
					handler.sendEmptyMessage(4);
				} catch (Exception ex) {
					// Message 4 is sent on failure too, so the editor closes and the dialog is
					// dismissed either way.
					handler.sendEmptyMessage(4);
				}
				Looper.loop();
			};
		}.start();
	}
	
	/**
	 * Reads the file line by line on a worker thread. A line containing "<text>" becomes a
	 * TextLink through NoteUtils.parserText, a line containing "<line>" is kept raw, and any other
	 * line is skipped. Message 3 then builds one editor per link.
	 */
	private void openFile(final String filename){
		showProgressDialog("正在读取数据...",true);
		new Thread(){
			public void run() {
				Looper.prepare();
				FileReader fr=null;
				BufferedReader br=null;
				try{
					// Set before reading so that a later save writes to the same file.
					currFileName=filename;
					File file=new File(currFileName);
					fr=new FileReader(file);
					br=new BufferedReader(fr);
					String line=br.readLine();
					while(line!=null){
						System.out.println("line="+line);
						if(line.contains("<text>")){
							TextLink tlink=NoteUtils.parserText(line, RNotepadActivity.this);
							if(tlink!=null){
								if(links==null) links=new ArrayList<TextLink>();
								links.add(tlink);
							}
						}else if(line.contains("<line>")){
							if(lines==null) lines=new ArrayList<String>();
							lines.add(line);
						}
						line=br.readLine();
					}
					handler.sendEmptyMessage(3);
				}catch (Exception e) {
					// On any read or parse error the spinner closes and no editor is shown.
					closeProgressDialog();
					return;
				}finally{
					try{
						if(br!=null) br.close();
						if(fr!=null) fr.close();
					}catch (Exception e) {}
				}
				// Quitting first makes loop() return at once, so the thread ends here.
				Looper.myLooper().quit();
				Looper.loop();
			};
		}.start();
	}
	
	class MyTextWatcherListener implements TextWatcher{
		EditText edit;
		public MyTextWatcherListener(EditText edit) {
			this.edit=edit;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {
			// Only EditTexts that message 3 tagged with an Integer are recorded for saving.
			Object obj=edit.getTag();
			if(obj instanceof Integer){
				Integer index=(Integer)obj;
				if(nums==null) nums=new ArrayList<Integer>();
				nums.add(index);
			}
		}
	}
	
	/**
	 * Scans bookpath for non-empty .npd files whose stem is an integer and makes one row per file
	 * from its first "<text>" entry, after removing link markers and line-break codes. The title
	 * is taken from after "> ", up to 14 characters: with "> " at 40 and "</text>" at 100, end
	 * becomes 56 and the title is characters 42 to 55.
	 */
	private void loadData(){
		new Thread(){
			FileFilter filter=new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".npd") && pathname.length()>0;
				}
			};
			public void run() {
				try {
					Looper.prepare();
					handler.sendEmptyMessage(1);
					File file=new File(bookpath);
					if(file.exists() && file.isDirectory()){
						StringBuilder text=null;
						data=new ArrayList<HashMap<String,String>>();
						File[] files=file.listFiles(filter);
						for (File f : files) {
							String name=f.getName();
							String tmp=name.substring(0, name.lastIndexOf(".npd"));
							try {
								// A stem that is not a number throws here, and the empty catch
								// skips that file.
								int num=Integer.parseInt(tmp);
								text=new StringBuilder();
								FileInputStream fis=new FileInputStream(f);
								byte[] buffer=new byte[5*1024];
								int len=fis.read(buffer);
								text.append(new String(buffer,0,len,"utf-8"));
								tmp=text.toString();
								tmp=tmp.replace("link:", "");
								tmp=tmp.replace("</br>", "");
								tmp=tmp.replace("&nbsp;", "");
								int start=tmp.indexOf("<text>");
								if(start!=-1){
									start=tmp.indexOf("> ",start);
									// A text entry without "> " has no title to show, so the file
									// gets no row.
									if(start==-1){ fis.close(); continue; }
									int end=tmp.indexOf("</text>",start);
									if(end!=-1){
										end=(end-start)>16?start+16:end;
										tmp=tmp.substring(start+2, end);
										String page;
										// Finding the current page's file sets readFileName, so
										// the add button opens it instead of a blank editor.
										if(num==pageid){
											readFileName=f.getAbsolutePath();
											page="第"+num+"页(当前页)";
										}else{
											page="第"+num+"页";
										}
										HashMap<String, String> item=new HashMap<String, String>();
										item.put("title",tmp + "......");
										item.put("page", page);
										item.put("name", f.getName());
										data.add(item);
									}
								}
								fis.close();
							} catch (Exception e) {}
						}
						// The adapter is built only when there are rows; message 2 then attaches
						// it, or null, to the list.
						if(data.size()>0){
							Collections.sort(data,new NotesComparator());
							adapter=new SimpleAdapter(activity, data, R.layout.notepad_item, new String[]{"title","page"}, new int[]{R.id.notepad_title,R.id.notepad_date});
						}
						handler.sendEmptyMessage(2);
					}else{
						handler.sendEmptyMessage(2);
					}
					Looper.myLooper().quit();
					Looper.loop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
	
	/**
	 * Does nothing while a progress dialog exists, so the first message shown stays. The dismiss
	 * listener clears the field so the next call can make a new dialog.
	 */
	private void showProgressDialog(final String msg,final boolean cancel){
		if(progressDialog==null){
			progressDialog = new ProgressDialog(activity);
			WindowManager.LayoutParams lp=progressDialog.getWindow().getAttributes();
			lp.alpha=0.5f;
			progressDialog.getWindow().setAttributes(lp);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(msg);
			progressDialog.setIndeterminate(false);
			if(cancel){
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(true);
			}else{
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					progressDialog=null;
					// A dialog made on storeNotepad's thread was the last of its work there.
					if(Looper.myLooper()!=Looper.getMainLooper()) Looper.myLooper().quit();
				}
			});
			progressDialog.show();
		}
	}
	
	/**
	 * Clearing the field here as well lets showProgressDialog make a new dialog right away.
	 */
	private void closeProgressDialog(){
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
	}
	
	/**
	 * Orders rows by the page number in the file name, so "3.npd" comes before "12.npd", unlike
	 * string order; a name that does not parse gives 0.
	 */
	class NotesComparator implements Comparator<HashMap<String, String>>{
		@Override
		public int compare(HashMap<String, String> lhs, HashMap<String, String> rhs) {
			try {
				String lpage=lhs.get("name");
				lpage=lpage.substring(0, lpage.indexOf(".npd"));
				String rpage=rhs.get("name");
				rpage=rpage.substring(0, rpage.indexOf(".npd"));
				int l=Integer.parseInt(lpage);
				int r=Integer.parseInt(rpage);
				return l>=r?1:-1;
			} catch (Exception e) {}
			return 0;
		}
	}
}
