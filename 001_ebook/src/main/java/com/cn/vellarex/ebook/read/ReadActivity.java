/*
 * Drives a full-screen paged reader: a MyGallery of page images fed by GalleryAdapter and
 * ParseData, with a seek bar, page tip, catalog, bookmarks, keyword search, freehand notes and
 * voice recordings on top. Gallery position p shows page p+1, and a text part named "t"+N sits at
 * position book_index+N-2; search, catalog and copy code all share that mapping. onCreate only
 * reads the intent. onResume builds views, listeners and the adapter through init() and restores
 * the saved position, and onPause writes that position back. Worker threads and the delayed note
 * loader report results by sending what-codes to handler, and note pen settings are kept in the
 * "ss_Config" preferences and replayed when the note toolbar opens.
 */
package com.cn.vellarex.ebook.read;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SupperActivity;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.entity.DataSet;
import com.cn.vellarex.ebook.file.BrowserfilesActivity;
import com.cn.vellarex.ebook.listener.ReaderViewActionListener;
import com.cn.vellarex.ebook.notebook.NoteBookActivity;
import com.cn.vellarex.ebook.parse.ParseData;
import com.cn.vellarex.ebook.popup.BookmarkPopupWindow;
import com.cn.vellarex.ebook.popup.CategoryPopupWindow;
import com.cn.vellarex.ebook.popup.NoteLineSizePopupWindow;
import com.cn.vellarex.ebook.popup.NoteListPopupWindow;
import com.cn.vellarex.ebook.recorder.Recorder;
import com.cn.vellarex.ebook.utils.DeviceUuidFactory;
import com.cn.vellarex.ebook.utils.NoteUtils;
import com.cn.vellarex.ebook.utils.Util;
import com.cn.vellarex.ebook.utils.Utils;
import com.cn.vellarex.ebook.view.ColorPickerDialog;
import com.cn.vellarex.ebook.view.MyEditText;
import com.cn.vellarex.ebook.view.MyGallery;
import com.cn.vellarex.ebook.view.MyImageView;
import com.cn.vellarex.ebook.view.NotePopViewContainer;
import com.cn.vellarex.ebook.view.TagEditor;
import com.cn.vellarex.ebook.web.ShowWebActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Serves as its own click, seek-bar and ReaderViewActionListener target, so the popups built here
 * call back into onNoteAttrChange, onAddBookmark, onCategoryChange and onNotifyMessage.
 */
@SuppressLint("Override")
public class ReadActivity extends SupperActivity implements View.OnClickListener,ReaderViewActionListener,SeekBar.OnSeekBarChangeListener {
	private Database db;
	private ParseData pd;
	public MyEditText edit;
	/**
	 * Key passed with every pd.parse call; it comes from the freekey extra or, when that is absent
	 * or empty, from the device UUID.
	 */
	private String key;
	private String book_id;
	private String book_name;
	/**
	 * Directory part of book_name; note files (.npd), the src folder and note storage are resolved
	 * under it.
	 */
	private String book_path;
	private AlertDialog mDialog;
	private ProgressDialog mProgressDialog;
	private Dialog dialog;
	private AlertDialog index_dialog;
	/**
	 * Page count from the intent; the seek bar max is book_total-1 and the goto dialog accepts
	 * pages up to book_total.
	 */
	private int book_total = 0;
	private MyGallery gallery=null;
	private ImageView read_btn_speak;
	private TextView read_book_name;
	private EditText read_input,search_input,inputPageNo;
	private Button read_return;
	private LinearLayout read_tool_bar_bottom,read_tool_bar_top,toolBarTop;
	private TextView readPageTip;
	private SeekBar readProgress;
	/**
	 * Page view of the current gallery selection, rebound on every selection in
	 * GalleryChangeListener; every note tool acts on this view.
	 */
	private MyImageView mMyImageView;
	/**
	 * Whether notes are drawn; the note toolbar refuses to open while this is false.
	 */
	private boolean mViewNote = true;
	/**
	 * A value of 1 selects the night icon variants throughout the note tools; any other value uses
	 * the day icons.
	 */
	protected int mReadMode = 0;
	
	private List<Map<String, Object>> lineSizeList;
	
	//新增的笔记工具控件
	private RelativeLayout mNoteToolsBar;
	private ImageButton note_btn,mNoteCloseBtn,mNoteLineBtn,mNoteLiberalBtn,note_list_btn,mNoteColorBtn,mNoteLineSizeBtn;
	private ImageButton mNoteHighLtBtn,mNoteRectBtn,mNoteUndoBtn,mNoteTagBtn,mNoteLinkBtn;
	private LinearLayout mNoteLinePaint,mNoteColorPaint;
    /**
     * Selectable pen widths. Index 1 (width 5) is the default, and onNoteAttrChange receives an
     * index into this array, not a width.
     */
    private int[] lineSizes = {2,5,10};
    private NotePopViewContainer mNotePopViewContainer;
    private TagEditor mTagEditor;
    private ImageButton category_btn ,bookmark_btn,prev_btn,next_btn;
    private PopupWindow window;
    private BookmarkAdapterEx bookmarkAdapter;
	private BookmarkMgrEx bookmarkMgr;
	private NoteListPopupWindow mNoteListPopupWindow;


	/**
	 * Handles each button of the note toolbar plus the button that opens it. Every style selector
	 * first resets all style icons, then shows the colour row, sets up the paint, marks its own
	 * icon and saves its style in ss_Config.
	 */
	private View.OnClickListener mNoteListener = new View.OnClickListener() {
		/**
		 * 设置默认画笔颜色
		 */
		private void noteColorBluSelected() {
			// 0x800000FF is ARGB with alpha 0x80, so strokes are half-transparent blue while the
			// button background shows opaque blue.
			mNoteColorBtn.setBackgroundColor(Color.BLUE);
			mMyImageView.mColorStyle = 0x800000FF;
			mMyImageView.mPaint.setColor(0x800000FF);
			SaveConfig("noteColor", 0x800000FF);
		}

		/**
		 * 设置默认笔触粗细
		 */
		private void noteDefaultLineSize() {
			// Width 5 from lineSizes[1]; once it is saved, setNoteConfig finds a non-zero size and
			// no longer comes back here.
			mMyImageView.setmPenWidth(lineSizes[1]);
			if (mReadMode == 1) {
				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2_night);
			} else {
				mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2);
			}
			SaveConfig("noteLineSize", lineSizes[1]);
		}

		/**
		 * 高亮按钮选中
		 */
		private void noteHighLtSelected() {
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			// Highlight uses a fixed width of 20 with a square cap instead of the chosen pen
			// width, which is why the line-size row is hidden for it.
			mMyImageView.paintChooser(Paint.Style.STROKE, Paint.Cap.SQUARE,20);
			MyImageView.mNoteStyle = NoteUtils.HighLt;

			int icon = R.drawable.note_highlt_down;
			if (mReadMode == 1) {
				icon = R.drawable.note_highlt_down_night;
			}
			mNoteHighLtBtn.setImageResource(icon);
			mNoteLinePaint.setVisibility(View.GONE);
			SaveConfig("noteStyle", NoteUtils.HighLt);
		}

		/**
		 * 自由线按钮选中
		 */
		private void noteLiberalLineSelected() {
			mNoteLinePaint.setVisibility(View.VISIBLE);
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteLinePaint.setVisibility(View.VISIBLE);
			// Freehand and straight lines share the same round-capped stroke paint at the current
			// pen width; only mNoteStyle tells MyImageView which shape to build.
			mMyImageView.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND,mMyImageView.getmPenWidth());
			MyImageView.mNoteStyle = NoteUtils.LiberalLine;

			int icon = R.drawable.note_freeline_down;
			if (mReadMode == 1) {
				icon = R.drawable.note_freeline_down_night;
			}
			mNoteLiberalBtn.setImageResource(icon);
			SaveConfig("noteStyle", NoteUtils.LiberalLine);
		}

		/**
		 * 直线按钮选中
		 */
		private void noteLineBtnSelected() {
			mNoteLinePaint.setVisibility(View.VISIBLE);
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteLinePaint.setVisibility(View.VISIBLE);
			mMyImageView.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND,mMyImageView.getmPenWidth());
			MyImageView.mNoteStyle = NoteUtils.Line;

			int icon = R.drawable.note_line_down;
			if (mReadMode == 1) {
				icon = R.drawable.note_line_down_night;
			}
			mNoteLineBtn.setImageResource(icon);
			SaveConfig("noteStyle", NoteUtils.Line);
		}

		/**
		 * 链接按钮选中
		 */
		private void noteLinkSelected() {
			setBtnsDefaultBg();
			int icon = R.drawable.note_link_down;
			if (mReadMode == 1) {
				icon = R.drawable.note_link_down_night;
			}
			mNoteLinkBtn.setImageResource(icon);
			mNoteColorPaint.setVisibility(View.VISIBLE);
			mNoteLinePaint.setVisibility(View.GONE);
			mMyImageView.paintChooser(Paint.Style.STROKE, Paint.Cap.ROUND,mMyImageView.getmPenWidth());
			MyImageView.mNoteStyle = NoteUtils.Link;
			SaveConfig("noteStyle", NoteUtils.Link);
		}

		/**
		 * 矩形按钮选中
		 */
		private void noteRectSelected() {
			setBtnsDefaultBg();
			mNoteColorPaint.setVisibility(View.VISIBLE);
			// Rectangles use FILL, so they are filled with the note colour rather than outlined,
			// and the width row is hidden.
			mMyImageView.paintChooser(Paint.Style.FILL, Paint.Cap.ROUND,mMyImageView.getmPenWidth());
			MyImageView.mNoteStyle = NoteUtils.Rect;

			int icon = R.drawable.note_rect_down;
			if (mReadMode == 1) {
				icon = R.drawable.note_rect_down_night;
			}
			mNoteRectBtn.setImageResource(icon);
			mNoteLinePaint.setVisibility(View.GONE);
			SaveConfig("noteStyle", NoteUtils.Rect);
		}

		/**
		 * 便签按钮选中
		 */
		private void noteTagSelected() {
			setBtnsDefaultBg();
			// Tag notes set up no stroke paint; instead the tag editor is attached to the page and
			// its text field is enabled for typing.
			mMyImageView.setTagEditor(mTagEditor);
			mMyImageView.mTagEditor.mTagText.setEnabled(true);
			mNoteColorPaint.setVisibility(View.VISIBLE);
			MyImageView.mNoteStyle = NoteUtils.Tag;

			int icon = R.drawable.note_tag_down;
			if (mReadMode == 1) {
				icon = R.drawable.note_tag_down_night;
			}
			mNoteTagBtn.setImageResource(icon);
			mNoteLinePaint.setVisibility(View.GONE);
			SaveConfig("noteStyle", NoteUtils.Tag);
		}

		/**
		 * 设置按钮未被选中背景
		 */
		private void setBtnsDefaultBg() {
			// Puts all six style buttons back to their unselected icon in the current day or night
			// set, so that the caller can then mark exactly one as selected.
			int lineIcon = R.drawable.note_line;
			if (mReadMode == 1) {
				lineIcon = R.drawable.note_line_night;
			}
			mNoteLineBtn.setImageResource(lineIcon);

			int highltIcon = R.drawable.note_highlt;
			if (mReadMode == 1) {
				highltIcon = R.drawable.note_highlt_night;
			}
			mNoteHighLtBtn.setImageResource(highltIcon);

			int rectIcon = R.drawable.note_rect;
			if (mReadMode == 1) {
				rectIcon = R.drawable.note_rect_night;
			}
			mNoteRectBtn.setImageResource(rectIcon);

			int tagIcon = R.drawable.note_tag;
			if (mReadMode == 1) {
				tagIcon = R.drawable.note_tag_night;
			}
			mNoteTagBtn.setImageResource(tagIcon);

			int freelineIcon = R.drawable.note_freeline;
			if (mReadMode == 1) {
				freelineIcon = R.drawable.note_freeline_night;
			}

			mNoteLiberalBtn.setImageResource(freelineIcon);

			int linkIcon = R.drawable.note_link;
			if (mReadMode == 1) {
				linkIcon = R.drawable.note_link_night;
			}

			mNoteLinkBtn.setImageResource(linkIcon);
		}

		/**
		 * 设置选中画笔颜色
		 * @param color
		 */
		private void setNoteColorSelected(int color) {
			// OR-ing 0xFF000000 forces full alpha on the button only, while the paint keeps the
			// stored alpha, e.g. 0x800000FF is shown as 0xFF0000FF. Unlike onNoteAttrChange, this
			// does not save the colour, because it replays a value that is already saved.
			mNoteColorBtn.setBackgroundColor(0xFF000000 | color);
			mMyImageView.mColorStyle = color;
			mMyImageView.mPaint.setColor(color);
		}

		/**
		 * 设置笔记配置
		 */
		private void setNoteConfig() {
			// GetConfig returns 0 for a missing key, so 0 means never saved, and the default width
			// 5 is applied and stored.
			int lineSize = GetConfig("noteLineSize");
			if (lineSize == 0) {
				noteDefaultLineSize();
			} else {
				setNoteLineSize(lineSize);
			}

			int noteStyle = GetConfig("noteStyle");
			// Style 0 (never saved) falls back to straight line; an unknown non-zero value matches
			// no case and leaves the previous style in place.
			switch (noteStyle) {
			case 0:
				noteLineBtnSelected();
				break;
			case NoteUtils.Tag:
				noteTagSelected();
				break;
			case NoteUtils.Line:
				noteLineBtnSelected();
				break;
			case NoteUtils.HighLt:
				noteHighLtSelected();
				break;
			case NoteUtils.Rect:
				noteRectSelected();
				break;
			case NoteUtils.LiberalLine:
				noteLiberalLineSelected();
				break;
			case NoteUtils.Link:
				noteLinkSelected();
				break;
			}

			// A saved colour of 0 can't be told apart from unset, so it is replaced by the blue
			// default.
			int color = GetConfig("noteColor");
			if (color != 0) {
				setNoteColorSelected(color);
			}else {
				noteColorBluSelected();
			}
		}

		/**
		 * 设置笔记画笔粗细
		 * @param size
		 */
		private void setNoteLineSize(int size) {
			// Chooses the icon by comparing the width against lineSizes by value; a saved width
			// outside 2, 5 and 10 still sets the pen but leaves the button icon unchanged.
			mMyImageView.setmPenWidth(size);
			if (size == lineSizes[0]) {
				if (mReadMode == 1) {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size1_night);
				} else {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size1);
				}
			} else if (size == lineSizes[1]) {
				if (mReadMode == 1) {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2_night);
				} else {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2);
				}
			} else if (size == lineSizes[2]) {
				if (mReadMode == 1) {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size3_night);
				} else {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size3);
				}
			}
		}

		/**
		 * 显示笔记颜色弹出菜单
		 */
		private void showNoteColorPopup(View parent) {
			// Inflates the colour menu anew on each open; the popup reports the chosen colour back
			// through onNoteAttrChange with type 1.
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.note_color_dlg, null);
			NoteColorPopupWindow colorPop = new NoteColorPopupWindow(activity, parent, view);
			colorPop.setReaderViewActionListener(activity);
			colorPop.changeBackground(activity.mReadMode);
			colorPop.setReadMode(activity.mReadMode);
			colorPop.initViews();
			colorPop.show();
		}

		/**
		 * 显示笔记线宽弹出菜单
		 */
		private void showNoteLineSizePopup(View parent) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.note_line_size_dlg, null);

			// Rebuilt on each open as one map per width under the key "lineSize"; the popup
			// reports the chosen index back through onNoteAttrChange with type 2.
			lineSizeList = new ArrayList<Map<String,Object>>();
			for (int i = 0; i < lineSizes.length; i++) {
				Map<String,Object> item = new HashMap<String,Object>();
				item.put("lineSize", lineSizes[i]);
				lineSizeList.add(item);
			}

			BookNoteLineSizeAdapter lineSizeAdapter = new BookNoteLineSizeAdapter(activity,lineSizeList);
			NoteLineSizePopupWindow linePop = new NoteLineSizePopupWindow(activity, parent, view);
			linePop.setReaderViewActionListener(activity);
			linePop.setNoteLineSizeAdapter(lineSizeAdapter);
			linePop.changeBackground(mReadMode);
			linePop.setReadMode(mReadMode);
			linePop.initViews();
			linePop.show();
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mNoteCloseBtn:
				noteCompleted();
				break;
			case R.id.mNoteTag:
				noteTagSelected();
				break;
			case R.id.mNoteLink:
				noteLinkSelected();
				break;
			case R.id.mNoteLine:
				noteLineBtnSelected();
				break;
			case R.id.mNoteLiberalLine:
				noteLiberalLineSelected();
				break;
			case R.id.mNoteHighLt:
				noteHighLtSelected();
				break;
			case R.id.mNoteRect:
				noteRectSelected();
				break;
			case R.id.mNoteColor:
				showNoteColorPopup(v);
				break;
			case R.id.mNoteLineSize:
				showNoteLineSizePopup(v);
				break;
			case R.id.mNoteUndoBtn:
				mMyImageView.undo();
				break;
			case R.id.go_note_button:
				// The toolbar opens only while notes are visible (mViewNote); draw mode with it.
				if (!mViewNote) {
					Toast.makeText(activity, R.string.view_note_tip, Toast.LENGTH_LONG).show();
					return;
				}
				// Turns on drawing globally, swaps the top toolbar for the note toolbar and
				// restores the saved pen settings; noteCompleted undoes the first two steps and
				// saves the notes.
				Global.isDraw = true;
				Global.mNoteStyle=3;
				toolBarTop.setVisibility(View.GONE);
				mNoteToolsBar.setVisibility(View.VISIBLE);
				mMyImageView.setNotePopViewContainer(mNotePopViewContainer);
				setNoteConfig();
				break;
			}
		}
	};
	
	/**
	 * Creates the note list popup once and reuses it, but refreshes the mode, listener, visibility
	 * flag and book path before each show, so the list reflects the current state.
	 */
	private View.OnClickListener mNoteListListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mNoteListPopupWindow == null) {
				mNoteListPopupWindow = new NoteListPopupWindow(ReadActivity.this);
			}
			mNoteListPopupWindow.setReadMode(mReadMode);
			mNoteListPopupWindow.setReaderViewActionListener(ReadActivity.this);
			mNoteListPopupWindow.setViewNote(mViewNote);
			mNoteListPopupWindow.setBook_path(book_path);
			
			mNoteListPopupWindow.showNoteList(v);
		}
	};
	
	/* 设置页码监听 */
	TextWatcher mTextWatcher = new TextWatcher(){

		// Caret range of the goto-page field, read in afterTextChanged before any edit, which
		// decides which characters get removed.
		private int editStart;
		private int editEnd;
		
		@Override
		public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String pageNoStr = "";
			if (s != null) {
				editStart = inputPageNo.getSelectionStart();  
				editEnd = inputPageNo.getSelectionEnd();  
					  
				pageNoStr = s.toString().trim();
				if (pageNoStr == null || pageNoStr.length() <= 0) {
					return;
				}
			}
			
			//加此类型转换 java.lang.NumberFormatException
			try {
				// Empty input returns early above; non-digits, or a number too large for int, end
				// up in the catch and only show a toast.
				int pageNo = Integer.parseInt(pageNoStr);
				// Out of range means above book_total or not positive. With book_total 50, typing
				// 7 after 5 gives 57 with editStart 2, so s.delete(1, 2) removes the 7 and leaves
				// 5. A first digit such as 0 has editStart 1 and is kept.
				if (pageNo > book_total || pageNo <= 0) {
					if (editStart > 1 && editEnd >= editStart) {  
						s.delete(editStart-1, editEnd);  
	                    int tempSelection = editStart;
	                    // setText re-enters this watcher with the shortened text, which then
	                    // passes the range check and stops the recursion.
	                    inputPageNo.setText(s);  
	                    inputPageNo.setSelection(tempSelection);
	                    Toast.makeText(ReadActivity.this,getString(R.string.input_page_no_error),Toast.LENGTH_LONG).show();
					}
				}
			}catch(NumberFormatException e) {
				Toast.makeText(ReadActivity.this,getString(R.string.input_page_no_error),Toast.LENGTH_LONG).show();
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		View view=item.getActionView();
		if (view instanceof EditText)
		{
			text=(EditText) view;
			Editable editable=text.getText();
			switch (item.getItemId()) {
			case 0: 
					Intent intent=new Intent();
					intent.putExtra("flag", "path");
					intent.setClass(activity, BrowserfilesActivity.class);
					// Request code 909 is matched in onActivityResult, which appends the picked
					// path to text.
					activity.startActivityForResult(intent, 909); 
					text.setSelection(editable.length());break;
			case 1: text.setText("");break;
			case 2: ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					cmb.setText(text.getText());
					text.setSelection(editable.length());break;
			case 3: ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					// Inserts the clipboard text at the caret, then moves the caret to the end of
					// the field.
					if (clip.getText()!=null) editable.insert(text.getSelectionStart(),clip.getText().toString());
					text.setSelection(editable.length());break;
			}
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 909:
			 if (resultCode==RESULT_OK) {
				 String result=data.getStringExtra("path");
				 if (text!=null)
				 {
					 if(result.endsWith(".ifhb"))
					 text.setText("link:"+text.getText()+"\n"+result);
					 else
						 text.setText(text.getText()+"file://"+result);
					 Editable editable=text.getText();
					 text.setSelection(editable.length());
				 }
			 }break;
		// Result of ShowWebActivity, started from the RECORDER message or from shares(); the
		// chosen target goes to the recorder and the upload runs off the UI thread.
		case 0x0000DC:
			 if (resultCode==RESULT_OK) {
				 String result=data.getStringExtra("result");
				 recorder.setSelectResult(result);
				 new Thread()
				 {
					public void run() {
						// The share id is book_id and the 1-based page joined by an underscore,
						// e.g. book 12 at position 4 gives 12_5.
						String returnResult=recorder.share(book_id+"_"+(gallery.getSelectedItemPosition()+1));
						Message msg=Message.obtain();
						msg.what=WEBKITDOWNLOAD;
						if(returnResult!=null)
							msg.obj="分享成功";
						else
							msg.obj="分享失败";
						// The outcome text is shown by handler's WEBKITDOWNLOAD case, so the toast
						// is raised on the UI thread rather than on this worker.
						handler.sendMessage(msg);
					}
				 }.start();
			 }break;
		}
	}

	public void onBackPressed()
	{
		// Back first leaves note mode and saves the notes; the reader closes only when the note
		// toolbar is already hidden.
		if(mNoteToolsBar.getVisibility()==View.VISIBLE){
			noteCompleted();
		}else {
			super.onBackPressed();
		}
	}
	protected void onPause() {
		// Stores the 0-based gallery position under book_id in the default preferences; onResume
		// reads it back as the start page.
		Global.readingBook="";
		PreferenceManager.getDefaultSharedPreferences(activity)
		.edit()
		.putInt(book_id, gallery.getSelectedItemPosition())
		.commit();
		// Drops the selected note shape and hides the note menu so that no note popup stays over
		// the page while paused.
		mNotePopViewContainer.setmSelectedShape(null);
		mNotePopViewContainer.hideNoteMenuLayer();
		mNotePopViewContainer.setVisibility(View.GONE);
		super.onPause();
	}
	protected void onResume() {
		super.onResume();
		// text is non-null only when returning from the file browser opened by the context menu;
		// that return skips rebuilding the reader and just clears the field.
		if (text!=null)text=null;
		else
		{
			Global.readingBook=book_path;
			// mPageInfo is handed to each page view in GalleryChangeListener; key 6 carries the
			// book total.
			mPageInfo = new HashMap<Integer, Integer>();
			mPageInfo.put(6, book_total);
			// init() runs on every other resume, recreating the database helper, views, listeners
			// and gallery adapter.
			init();
			mStartPage = PreferenceManager.getDefaultSharedPreferences(activity).getInt(book_id, -1);
			// Clamps the saved position to the last page, e.g. a saved 120 with book_total 100
			// gives 99. The default -1 stays below 0, so reading starts at position 0.
			mStartPage = Math.min(mStartPage,book_total-1);
			if (mStartPage>=0)
			{
				gallery.setSelection(mStartPage);
				Global.selected = mStartPage;
			}
			else Global.selected = 0;
		}
	}
	protected void onDestroy() {
		closeDialogs();
		Global.isNetNote = false;
		Global.isDraw = false;
		if (recorder!=null)recorder.onDestroy();
		super.onDestroy();
	}
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which is why it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		Drawable drawable=getResources().getDrawable(R.drawable.bgcolor);
		this.getWindow().setBackgroundDrawable(drawable);
		setContentView(R.layout.reading);
		activity=this;
		Global.scale=1.0f;
		Intent intent = getIntent();
		key = intent.getStringExtra("freekey");
		
		if (key == null || key.equals("")) {
			key = new DeviceUuidFactory(activity).getDeviceUuid();
		}
		book_id= intent.getStringExtra("book_id");
		book_name = intent.getStringExtra("book_name");
		// book_index is the offset between text parts and gallery positions: part tN sits at
		// position book_index+N-2. It is static, so all instances share it.
		book_index=intent.getIntExtra("page", 0);
		book_total=intent.getIntExtra("total", 0);
		// Takes everything before the last slash, e.g. /a/b/book.x gives /a/b; book_name must
		// contain a slash, or substring(0, -1) throws.
		book_path = book_name.substring(0, book_name.lastIndexOf("/"));
		object = null;
		Global.bookPath = book_path;
	}
	
	private void initViews(){
		category_btn = (ImageButton) findViewById(R.id.go_category_button);
		// Shows mStartPage/book_total until the first selection event rewrites the tip with
		// position+1.
		readPageTip = (TextView) Util.v(this, R.id.read_page_tip);
		readPageTip.setText(new StringBuilder().append(mStartPage).append("/").append(book_total).toString());
		bookmark_btn = (ImageButton) findViewById(R.id.go_bookmarks_button);
		prev_btn = (ImageButton) findViewById(R.id.btn_prev);
		next_btn = (ImageButton) findViewById(R.id.btn_next);
		readProgress = (SeekBar) Util.v(this, R.id.read_progress);
		//新增的笔记工具对象
		mNoteToolsBar = (RelativeLayout) Util.v(this, R.id.mNoteTools);
		toolBarTop = (LinearLayout) Util.v(this, R.id.read_tool_bar_top);
		note_list_btn = (ImageButton) Util.v(this, R.id.go_note_list_button);
		note_btn = (ImageButton) Util.v(this, R.id.go_note_button);
		mNoteCloseBtn = (ImageButton) Util.v(this, R.id.mNoteCloseBtn);
		mNoteTagBtn = (ImageButton) Util.v(this, R.id.mNoteTag);
		mNoteLineBtn = (ImageButton) Util.v(this, R.id.mNoteLine);
		mNoteLiberalBtn = (ImageButton) Util.v(this, R.id.mNoteLiberalLine);
		mNoteHighLtBtn = (ImageButton) Util.v(this, R.id.mNoteHighLt);
		mNoteRectBtn = (ImageButton) Util.v(this, R.id.mNoteRect);
		mNoteUndoBtn = (ImageButton) Util.v(this, R.id.mNoteUndoBtn);
		mNoteLinkBtn = (ImageButton) Util.v(this, R.id.mNoteLink);
		mNoteLinePaint = (LinearLayout) Util.v(this, R.id.mNoteLinePaint);
		mNoteColorPaint = (LinearLayout) Util.v(this, R.id.mNoteColorPaint);
		mNoteColorBtn = (ImageButton) Util.v(this, R.id.mNoteColor);
		mNoteLineSizeBtn = (ImageButton) Util.v(this, R.id.mNoteLineSize);
		mTagEditor = (TagEditor) Util.v(this, R.id.mTagEditor);
		mNotePopViewContainer = (NotePopViewContainer) Util.v(this, R.id.mNotePopViewContainer);
		edit = (MyEditText) Util.v(this, R.id.edit);
	}
	
	private void initSetPar(){
		mTagEditor.setNotePopViewContainer(mNotePopViewContainer);
		// A max of book_total-1 makes the seek-bar progress equal the gallery position, e.g. 100
		// pages give progress 0 to 99.
		readProgress.setMax(book_total-1);
	}
	
	/**
	 * Reader buttons go to this activity's onClick, the note list button to mNoteListListener, and
	 * every note toolbar button to mNoteListener.
	 */
	private void initListener(){
		category_btn.setOnClickListener(this);
		readPageTip.setOnClickListener(this);
		note_list_btn.setOnClickListener(mNoteListListener);
		bookmark_btn.setOnClickListener(this);
		prev_btn.setOnClickListener(this);
		next_btn.setOnClickListener(this);
		readProgress.setOnSeekBarChangeListener(this);
		
		note_btn.setOnClickListener(mNoteListener);
		mNoteCloseBtn.setOnClickListener(mNoteListener);
		mNoteLineBtn.setOnClickListener(mNoteListener);
		mNoteHighLtBtn.setOnClickListener(mNoteListener);
		mNoteRectBtn.setOnClickListener(mNoteListener);
		mNoteTagBtn.setOnClickListener(mNoteListener);
		mNoteColorBtn.setOnClickListener(mNoteListener);
		mNoteLiberalBtn.setOnClickListener(mNoteListener);
		mNoteLineSizeBtn.setOnClickListener(mNoteListener);
		mNoteUndoBtn.setOnClickListener(mNoteListener);
		mNoteLinkBtn.setOnClickListener(mNoteListener);
	}
	
	
	private void init() 
	{
		db=new Database(activity);
		pd=new ParseData(activity);
		db.open();
		// Looks up the stored book name to use as the title; everything from its last dot on is
		// dropped, so a.b.txt shows as a.b.
		Cursor c=db.rawQuery("select bookname from books where bookid=?",new String[]{book_id});
		Global.screenx=this.getWindowManager().getDefaultDisplay().getWidth();
		// The usable height excludes the status bar; screenx and screeny size the search popup,
		// the index dialog and the page slide animation.
		Global.screeny=this.getWindowManager().getDefaultDisplay().getHeight()-Utils.getStausBarHeight(activity);
		read_tool_bar_top=(LinearLayout) this.findViewById(R.id.read_tool_bar_top);
		read_tool_bar_bottom=(LinearLayout) this.findViewById(R.id.read_tool_bar_bottom);
		read_btn_speak=(ImageView) this.findViewById(R.id.read_record);
		read_book_name=(TextView) this.findViewById(R.id.read_book_name);
		if (c!=null&&c.getCount()>0)
		{
			c.moveToFirst();
			String tmp=c.getString(0);
			if (tmp.contains(".")) tmp=tmp.substring(0,tmp.lastIndexOf("."));
			read_book_name.setText(tmp);
			c.close();
		}
		initViews();
		initSetPar();
		initListener();
		
		
		gallery=(MyGallery) this.findViewById(R.id.gallery);
		gallery.setBookPaht(book_path);
		gallery.setHandler(handler);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		gallery.setAdapter(new GalleryAdapter(this, pd, book_path, book_name,book_id ,key, book_total));
		gallery.setSpacing(0);
		gallery.setFadingEdgeLength(-100);
        gallery.setOnItemSelectedListener(new GalleryChangeListener());
		gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@SuppressLint("NewApi")
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// Maps the position to its text part. With book_index 3, position 3 gives part t2,
				// and positions before 3 give an index below 2, which have no text.
				int index = (gallery.getSelectedItemPosition()+2-book_index);
				if (index<2) {
					Toast.makeText(activity, "此页没有文本内容！", Toast.LENGTH_LONG).show();
				}else {
					byte[] result=pd.parse(book_name, "t"+index,book_id,key);
					try {
						if (result!=null&&result.length>1) 
						{
							// Text parts are decoded as gb2312; the page text goes to the
							// clipboard and into the overlay edit field, and the gallery is told
							// it is not in edit mode.
							String content=new String(result, 0,result.length,"gb2312");
							ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							cmb.setText(content);
							edit.setText(content);
							edit.setVisibility(View.VISIBLE);
							gallery.setIsEdit(false);
							Toast.makeText(activity, "已复制", Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(activity, "此页没有文本内容！", Toast.LENGTH_LONG).show();
						}
					}catch (Exception e) {
						Toast.makeText(activity, "此页没有文本内容！", Toast.LENGTH_LONG).show();
					}
				}
				// Always consumes the long press, even when nothing was copied.
				return true;
			}
		});
		read_btn_speak.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Each long press starts a new Recorder; the touch listener below stops it when
				// the finger lifts.
				recorder=new Recorder(activity,v);
				recorder.record();
				isRecording=true;
				return true;
			}
		});
		read_btn_speak.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag=false;
				// Consumes only the ACTION_UP that stops an active recording; every other event
				// passes through, so the long click can still fire.
				if(event.getAction()==MotionEvent.ACTION_UP&&recorder!=null&&recorder.isRecorder())
				{
					recorder.stop();
					flag=true;
				}
				return flag;
			}
		});
	}
	/**
	 * Euclidean distance between the first two pointers, e.g. (0,0) and (3,4) give 5; the event
	 * must carry at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	 float beforeLenght=0.0f;
     float afterLenght=0.0f;
     float currentScale=1.0f;
     boolean isScale=false;
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			// The three index tabs set isShuqian (0 catalog, 1 notes, 2 bookmarks), which
			// MyOnItemClickListener uses to read a clicked row.
			case R.id.index_mulu: isShuqian=0;loadMulu();break;
			case R.id.index_note: isShuqian=1;loadNotes();break;
			case R.id.index_shuqian:isShuqian=2;invalidate();break;
			case R.id.go_category_button: loadMulu(); break;
			case R.id.go_bookmarks_button: ShowBookmarks(v); break;
			// Dialog id 2 is built in onCreateDialog as the goto-page dialog.
			case R.id.read_page_tip: showDialog(2);break;
			case R.id.btn_prev : 
				// While the note toolbar is open, the current page's notes are stored before
				// leaving it; position 0 has no previous page.
				int tmpi = gallery.getSelectedItemPosition();
				if(tmpi != 0 ){
					if(mNoteToolsBar.getVisibility() == View.VISIBLE){
						storeNotes();
					}
					gallery.moveToPrivious(tmpi);
				} else {
					Toast.makeText(activity, "已经是第一张了",Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_next : 
				int tmp = gallery.getSelectedItemPosition();
				// The last position is getCount()-1, so next is refused there.
				if(tmp < gallery.getCount() - 1){
					if(mNoteToolsBar.getVisibility() == View.VISIBLE){
						storeNotes();
					}
					gallery.moveToNext(tmp);
				}else{
					Toast.makeText(activity, "已经是最后一张了", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.tools_line:
					edit.setVisibility(View.GONE);
					showIndexDialog(1);
					break;
			case R.id.tools_text:
					edit.setVisibility(View.GONE);
					Global.isDraw=true;
					// Each press switches between text drawing and line drawing, with drawing
					// itself turned on.
					if(Global.isDrawLine)
					{
						Global.isDrawText=true;
						Global.isDrawLine=false;
					}
					else 
					{
						Global.isDrawText=false;
						Global.isDrawLine=true;
					}
					break;
			case R.id.tools_setting:
					edit.setVisibility(View.GONE);
					showColorDialog();
					break;
			case R.id.tools_upload: 
					edit.setVisibility(View.GONE);
					{
						View view = gallery.getSelectedView();
						if (view instanceof MyImageView) 
						{
							MyImageView imageview=(MyImageView) view;
							imageview.uploadNote(handler,db,book_path);
						}
					}break;
			case R.id.read_search:
					//切换工具栏显示
					handler.sendEmptyMessage(1);
					// Input is lowercased and trimmed. All digits means a page number, anything
					// else is a keyword, and empty input opens the search popup.
					String search=read_input.getText().toString().toLowerCase().trim();
					read_input.setText("");
					if (search!=null&&!search.equals(""))
					{
						if (Utils.matcherNum(search))
						{
							int index=Integer.parseInt(search);
							// Page n is checked through part n-1 before moving, the same check
							// that skip() makes.
							byte[] result=pd.parse(book_name, (index-1)+"",book_id,key);
							if (result==null||result.length<1)
							{
								Toast.makeText(activity, index+" page not found!", Toast.LENGTH_SHORT).show();
								break;
							}
							else 
							{
								moveToPage(index);
							}
						}
						else
						{
							// Keyword search starts from the current page's text part, raised to
							// part 2 when lower, since 2 is the first text part.
							int index=gallery.getSelectedItemPosition()+2-book_index;
							if (index<2) index=2;
							byte[] result=pd.parse(book_name, "t"+index,book_id,key);
							if(result!=null)
				        	{
		           				try 
		           				{
		        					if (result.length>1) 
		        					{
		        						String content=new String(result, 0, result.length,"gb2312");
		        						search(content, search,index);
		        					}
								} catch (UnsupportedEncodingException e) 
								{
									e.printStackTrace();
								}
				        	}
						}
					}
					else showSearchPOP();
					read_input.setText("");
					break;
			case R.id.read_shuqian:
					handler.sendEmptyMessage(1);
					showShuqian();break;
			case R.id.bookmark: showIndexDialog(0);break;
			case R.id.notes: 
					Global.isDraw=true;
					tools.setVisibility(View.GONE);
					top_bar.setVisibility(View.GONE);
					tools_option.setVisibility(View.VISIBLE);
					Global.isDrawText=true;
					break;
			// Builds Global.taskUrl for a community search filtered by this book id, then returns
			// RESULT_OK to the caller instead of navigating itself.
			case R.id.community: Global.taskUrl=Global.dimainUrl+"/cgi-bin/search?"+Global.database+"/sqlinhtml+TXTQ+0+15+1+1+all+"+Global.user+"+" +Global.run_id+"+bookid:"+book_id;
								 setResult(RESULT_OK,getIntent());
								 finish();break;
			case R.id.resource: 
				top_bar.setVisibility(View.GONE);
				Intent intent=new Intent();
				intent.setClass(activity, NoteBookActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				//隐藏工具栏
				handler.sendEmptyMessage(2);
				break;
			case R.id.search_privious:
				String keyword=search_input.getText().toString().toLowerCase().trim();
				if (keyword!=null&&!keyword.equals(""))
				{
					// search_index 0 marks the first press since the popup opened or the keyword
					// was cleared, so the search starts at the current page; later presses
					// continue from the hit that handler saved.
					if(search_index==0) search_index=gallery.getSelectedItemPosition()+2-book_index;
					if (search_index<2) search_index=2;
					byte[] result=pd.parse(book_name, "t"+search_index,book_id,key);
					if(result!=null)
		        	{
           				try 
           				{
        					if (result.length>1) 
        					{
        						String content=new String(result, 0, result.length,"gb2312");
        						searchPrevious(content, keyword,search_index);
        					}
						} catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
						}
		        	}
				}
				break;
			case R.id.search_search:
				String keyword0=search_input.getText().toString().toLowerCase().trim();
				if (keyword0!=null&&!keyword0.equals(""))
				{
					if(search_index==0) search_index=gallery.getSelectedItemPosition()+2-book_index;
					if (search_index<2) search_index=2;
					byte[] result=pd.parse(book_name, "t"+search_index,book_id,key);
					if(result!=null)
		        	{
           				try 
           				{
        					if (result.length>1) 
        					{
        						String content=new String(result, 0, result.length,"gb2312");
        						search(content, keyword0,search_index);
        					}
						} catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
						}
		        	}
				}
				break;
		}
	}
	private void moveToPage(int index) {
		// Slides the current page left by one screen width over one second while the gallery jumps
		// to position index-1.
		Animation animation=new TranslateAnimation(0, -Global.screenx, 0, 0);
		animation.setDuration(1000);
		
		View view=gallery.getSelectedView();
		view.setAnimation(animation);
		gallery.setSelection(index-1, true);
	}
	/**
	 * Builds the list of pages that have notes from the non-empty .npd files in book_path on a
	 * worker thread, then asks handler to show it.
	 */
	private void loadNotes()
	{
		new Thread()
		{
			FileFilter filter=new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith(".npd")&&pathname.length()>0;
				}
			};

			@Override
			public void run() 
			{
				try 
				{
					// Gives this worker thread a Looper; quit runs before loop, so loop() returns
					// at once and does not block the thread.
					Looper.prepare(); 
					File file=new File(book_path);
					if (!file.exists()||!file.isDirectory()) notes.setAdapter(null);
					else
					{
						ArrayList<String> datas=new ArrayList<String>();
						ArrayList<Integer> dt=new ArrayList<Integer>();
						File[] names=file.listFiles(filter);
						for (File file2 : names) 
						{
							String s=file2.getName();
							String s1=s.substring(0, s.lastIndexOf(".npd"));
							try {
								// A file named 4.npd is listed as 第5页; names that are not integers
								// are skipped.
								int page=Integer.parseInt(s1);
								dt.add(page+1);
							} catch (NumberFormatException e) {
							}
						}
						if (dt.size()>0)
						{
							// Sorted as numbers, so 10 comes after 9 rather than after 1.
							Collections.sort(dt);
							for (int dd:dt)
							{
								datas.add("第"+dd+"页");
							}
						}
						mulu_adapter = new ArrayAdapter<String>(activity, R.layout.index_item, R.id.index_text, datas);
						handler.sendEmptyMessage(INVA_MULU);
					}
		            Looper.myLooper().quit();
		            Looper.loop();  
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}.start();
		
	}
	/**
	 * Reads the catalog block stored inside the book file on a worker thread and posts INVA_MULU,
	 * so handler opens the catalog popup with mulu_adapter.
	 */
	private void loadMulu()
	{
		
		new Thread()
		{
			@Override
			public void run() 
			{
				try 
				{
					Looper.prepare(); 
					File file=new File(book_name);
					if (!file.exists()) 
					{
						mulu_adapter = null;
					}
					else
					{       
						ArrayList<String> datas = new ArrayList<String>();
						try {
							byte[] buffer = new byte[655350];
							FileInputStream fis = new FileInputStream(file);
							// Reads at most 62*1024 bytes, so the gbk-encoded catalog has to lie
							// between <i> and </i> within that first block.
							int len = fis.read(buffer,0,62*1024);
							String con = "";
							if (len!=-1)
							{ 
								con+=new String(buffer,"gbk");
								int st = con.indexOf("<i>")+3;
								int end = con.indexOf("</i>");
								// indexOf returns -1 when <i> is missing, so st becomes -1+3 = 2;
								// if either marker is missing, the method returns without posting
								// INVA_MULU.
								if (st == 2 || end == -1) {
									notes.setAdapter(null);
									return;
								}
								String data = con.substring(st, end);
								
								String[] mulu = data.split("\n");
								for (String string : mulu) {
									String tem = string.trim();
									if (tem.equals("")) continue;
									// Blank lines and the startpage/totalpage header lines are
									// dropped; the remaining lines become entries ending in … and
									// a part number, as onCategoryChange expects.
									if (tem.contains("startpage>")||tem.contains("totalpage>")) continue;
									datas.add(string.trim());
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Created even when reading failed, which gives an empty list.
						mulu_adapter = new ArrayAdapter<String>(activity, R.layout.catalog_listitem, R.id.category_text,datas);
					}
					handler.sendEmptyMessage(INVA_MULU);
		            Looper.myLooper().quit();
		            Looper.loop();  
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	private void showColorDialog() 
	{
		// Colour choices are written straight into Global.COLOR and Global.FONT; nothing here
		// redraws the page.
		dialog = new ColorPickerDialog(activity,Global.COLOR, Global.FONT,"颜色字体选择器",
				new ColorPickerDialog.OnColorChangedListener() 
				{
					public void colorChanged(int BG,int FONT) 
					{
						Global.COLOR=BG;
						Global.FONT=FONT;
					}
				}
		);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			public void onDismiss(DialogInterface dialog) 
			{
			}
		});
		dialog.show();
	}
	/**
	 * Adds a named bookmark row to the table mark with the book file and the 0-based gallery
	 * position; MyOnItemClickListener passes that value straight back to setSelection.
	 */
	private void showShuqian() 
	{
		mDialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		final View view= factory.inflate(R.layout.add_shuqian, null);
		final EditText shuqian_input=(EditText) view.findViewById(R.id.shuqian_input);
		view.findViewById(R.id.shuqian_add).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				String mark=shuqian_input.getText().toString().trim();
				// An empty name adds nothing; in both cases the dialog closes.
				if (mark!=null&&!mark.equals("")) 
				{
					String[] arr=new String[]{mark,book_name,gallery.getSelectedItemPosition()+""};
					db.open();
					db.insert(arr, "mark");
				}
				else Toast.makeText(activity, "请输入标记", Toast.LENGTH_SHORT).show();
				closeDialogs();
			}
		});
		mDialog = new AlertDialog.Builder(this).create();
		mDialog.setInverseBackgroundForced(true);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.alpha = 1.0f;
		lp.gravity = Gravity.CENTER;
		mDialog.getWindow().setAttributes(lp);
		mDialog.setView(view);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			public void onDismiss(DialogInterface dialog) 
			{
				mDialog = null;
			}
		});
		mDialog.show();
	}
	
	/**
	 * Opens the index dialog on one of three tabs: flag 0 catalog, 1 notes, 2 bookmarks. The list
	 * view goes into the static notes field, which the loaders and invalidate fill.
	 */
	private void showIndexDialog(int flag) 
	{
		mDialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		final View view= factory.inflate(R.layout.index, null);
		notes = (ListView) view.findViewById(R.id.index_list);
		RadioButton mulu=(RadioButton) view.findViewById(R.id.index_mulu);
		mulu.setOnClickListener(this);
		RadioButton shuqian=(RadioButton) view.findViewById(R.id.index_shuqian);
		shuqian.setOnClickListener(this);
		RadioButton note=(RadioButton) view.findViewById(R.id.index_note);
		note.setOnClickListener(this);
		if(flag==0) 
		{
			isShuqian=0;
			mulu.setChecked(true);
			loadMulu();
		}
		else if(flag==1)
		{
			isShuqian=1;
			note.setChecked(true);
			loadNotes();
		}
		else if(flag==2)
		{
			isShuqian=2;
			shuqian.setChecked(true);
			invalidate();
		}
		notes.setOnItemClickListener(new MyOnItemClickListener());
		notes.setOnItemLongClickListener(new MyOnItemLongClickListener());
		mDialog = new AlertDialog.Builder(this).create();
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.alpha = 1.0f;
		lp.gravity = Gravity.CENTER;
		// 90 percent of the usable screen height.
		lp.height=Global.screeny*9/10;
		mDialog.getWindow().setAttributes(lp);
		mDialog.setView(view);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(true);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			public void onDismiss(DialogInterface dialog) 
			{
				mDialog = null;
			}
		});
		mDialog.show();
	}
	private void closeDialogs() 
	{
		if (mDialog != null) 
		{
			mDialog.dismiss();
			mDialog = null;
		}
		if (index_dialog!=null)
		{
			index_dialog.dismiss();
			index_dialog=null;
		}
	}
	/**
	 * Clears the current page's note stack and reloads its notes from file number getIds()+1; it
	 * redraws through QUERY_NOTES only when readNotes reports success.
	 */
	private void query_notes() {
		Global.isDraw=true;
		Global.isDrawText=false;
		Global.isDrawLine=false;
		View view=gallery.getSelectedView();
		if (view instanceof MyImageView) 
		{
			MyImageView iv=(MyImageView) view;
			iv.mStack.clear();
			if (iv.getIds()!=-1) {	
				Message msg=Message.obtain();
				if(NoteUtils.readNotes(iv, book_path, iv.getIds()+1))
				{
					msg.what=QUERY_NOTES;
					handler.sendMessage(msg);
				}
			}
		}
	}
	/**
	 * Same reload as query_notes but with an explicit id and with drawing switched off;
	 * GalleryChangeListener uses it when Global.isNetNote is set.
	 */
	private void checkNote(int id) {
		View view=gallery.getSelectedView();
		if (view instanceof MyImageView) 
		{
			MyImageView iv=(MyImageView) view;
			iv.mStack.clear();
			Global.isDraw=false;
			Global.isDrawText=false;
			Global.isDrawLine=false;
			if (id!=-1) {
				Message msg=Message.obtain();
				if(NoteUtils.readNotes(iv, book_path, id))
				{
					msg.what=QUERY_NOTES;
					handler.sendMessage(msg);
				}
			}
		}
	}
	private void showDeleteDialog(final int position) {
		// Only one delete dialog exists at a time: a long press while it is open is ignored, and
		// onDismiss clears the field.
		if (index_dialog==null)
		{
			index_dialog=new AlertDialog.Builder(activity).create();
			WindowManager.LayoutParams lp = index_dialog.getWindow().getAttributes();
			lp.alpha = 0.5f;
			index_dialog.getWindow().setAttributes(lp);
			index_dialog.setMessage("确定删除此条记录？");
			index_dialog.setTitle("删除");
			index_dialog.setCanceledOnTouchOutside(true);
			index_dialog.setCancelable(true);
			index_dialog.setCanceledOnTouchOutside(true);
			index_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
			{
				public void onDismiss(DialogInterface dialog) 
				{
					index_dialog = null;
				}
			});
			index_dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Finds the row by list position in cursor, which invalidate keeps in step
					// with the shown list, then deletes by book name and page and refreshes the
					// list.
					cursor.moveToPosition(position);
					String path = cursor.getString(cursor.getColumnIndex("name"));
					String id = cursor.getString(cursor.getColumnIndex("page"));
					db.open();
					db.delete(path, id, "mark");
					invalidate();
				}
			});
			index_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
				}
			});
			index_dialog.show();
		}
	}
	private SimpleCursorAdapter index_adapter;
	private Cursor cursor;
	/**
	 * Loads this book's bookmarks from the table mark into the index list; cursor is kept in a
	 * field because the click and delete handlers read rows from it by position.
	 */
	private void invalidate() 
	{
		db.open();
		cursor=db.query("mark",book_name);
		index_adapter = new SimpleCursorAdapter(activity, R.layout.index_item,cursor, new String[] { "mark" }, new int[] {R.id.index_text });
		index_adapter.notifyDataSetChanged();
        index_adapter.notifyDataSetInvalidated();
		notes.setAdapter(index_adapter);
	}
	/**
	 * Created on the main thread and turns worker results into UI changes; the what-codes are the
	 * private constants plus small literal codes for toolbar toggling, upload results and the wait
	 * dialog.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1://显示/隐藏工具栏
				// The speak button is shown exactly when the toolbars are hidden, and hidden when
				// they are shown.
				if (read_tool_bar_top.isShown()) {
					read_tool_bar_top.setVisibility(View.GONE);
					read_tool_bar_bottom.setVisibility(View.GONE);
					read_btn_speak.setVisibility(View.VISIBLE);
				}else{
					read_tool_bar_top.setVisibility(View.VISIBLE);
					read_tool_bar_bottom.setVisibility(View.VISIBLE);
					read_btn_speak.setVisibility(View.GONE);
				}
				break;
			case WEBKITDOWNLOAD:
				String mssg = (String) msg.obj;
				Toast t=Toast.makeText(activity, mssg, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				break;
			case 2://隐藏工具栏
				if (read_tool_bar_top.isShown()) 
							{
								read_tool_bar_top.setVisibility(View.GONE);
								read_tool_bar_bottom.setVisibility(View.GONE);
								read_btn_speak.setVisibility(View.VISIBLE);
							}break;
			case -11000:
				Toast.makeText(activity,"请登陆后再上传",Toast.LENGTH_SHORT).show();break;
			case 10000:
				Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
				break;
			case -10000:
				Toast.makeText(activity,"上传失败",Toast.LENGTH_SHORT).show();break;
			case -11001:
				Toast.makeText(activity,"没有新笔记", Toast.LENGTH_SHORT).show();break;
			case -11002:
				Toast.makeText(activity, "没有作下任何笔记", Toast.LENGTH_SHORT).show();break;
			case -3://分享失败
				// Cancels the wait dialog opened by code 0 before reporting the failed share.
				if (loginDialog!=null)
				{
					loginDialog.cancel();
					loginDialog=null;
				}
				Toast.makeText(activity,"分享失败",Toast.LENGTH_LONG).show();
				break;
			case 0://显示等待对话框
				loginDialog= ProgressDialog.show(activity, "提示", "工作中......",true,true);
				break;
			case 6:
				Toast.makeText(activity,"不正确的书籍格式！",Toast.LENGTH_SHORT).show();
				break;
			case INVA_MULU:
				ShowCatalog(category_btn);
				break;
			case QUERY_NOTES:
				try {
					// Redraws the current page after its notes are read; if no page view is
					// selected, the container is invalidated instead.
					gallery.getSelectedView().invalidate();
				} catch (Exception e) {
					 tools_parent.invalidate();
				}break;
			case INNERLINK:
				// The page number travels in arg2 and is 1-based, as skip expects.
				int page=msg.arg2;
				skip(page);
				break;
			case RECORDER:
				if(loginDialog!=null)
				{
					loginDialog.cancel();
					loginDialog=null;
				}
				Intent in=new Intent();
				in.setClass(activity, ShowWebActivity.class);
				// Opens the web page whose path the share thread chose; its result comes back with
				// request code 0x0000DC.
				in.putExtra("index",Global.dimainUrl+msg.obj);
				activity.startActivityForResult(in, 0x0000DC);
				break;
			case SEARCH_ERROR:
				closeProgressDialog();
				// Result of the backward search, where -1 means not found. A repeat hit on
				// search_index moves it one back so the next previous-press starts earlier;
				// otherwise search_index jumps to the hit.
				int search_ret=(Integer) msg.obj;
				if (search_ret!=-1)
				{
					if(search_index==search_ret)
						search_index--;
					else  search_index=search_ret;
					// Part N maps to position book_index+N-2, e.g. book_index 3 and part 5 give
					// position 6.
					gallery.setSelection(book_index+search_ret-2);
				}
				else 
				{
					Toast.makeText(activity, "没有此关键字，请检查后再试", Toast.LENGTH_SHORT).show();
				}
				break;
			case SEARCH_SUCCESS:
				closeProgressDialog();
				int ret=(Integer) msg.obj;
				if (ret!=-1)
				{
					// Forward counterpart: a repeat hit on search_index moves it one forward, e.g.
					// 5 becomes 6, so the next press moves past this page.
					if(search_index==ret)
						search_index++;
					else  search_index=ret;
					gallery.setSelection(book_index+ret-2);
				}
				else 
				{
					Toast.makeText(activity, "没有此关键字，请检查后再试", Toast.LENGTH_SHORT).show();
				}
				break;
			case START_SEARCH:
				showProgressDialog("查找中...", true);
				break;
			case NOFILE:
				Toast.makeText(activity,"没有作下任何笔记",Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Streams a file in 8192-byte chunks looking for keyword; after each hit it reports the number
	 * inside the first <==N> marker that follows, through SEARCH_SUCCESS.
	 */
	private void search(final File file,final String keyword) 
	{
		new Thread()
		{
			@Override
			public void run() {
				Looper.prepare();
				try 
				{
					boolean isSearch=false;
					FileInputStream fis=new FileInputStream(file);
					BufferedInputStream bis=new BufferedInputStream(fis);
					String last="";
					byte[] bytes=new byte[8192];
					boolean isSuccess=false;
					outer:
					while (true) 
					{
						if (bis.read(bytes)<0)
						{
							if (!isSearch) handler.sendEmptyMessage(SEARCH_ERROR);
							break;
						}
						String content=new String(bytes, "gbk");
						// Text carried over from the previous chunk is put in front, so a keyword
						// or marker split across a chunk border is still found.
						content=last+content;
						// A hit whose marker was not in the previous chunk takes the first marker
						// of this one.
						if (isSuccess)
						{
							isSuccess=false;
							int start=content.indexOf("<==");
							int end=content.indexOf(">", start);
							if (start!=-1&&end!=-1)
							{
								isSearch=true;
								Message msg=Message.obtain();
								msg.obj=Integer.parseInt(content.substring(start+3, end));
								msg.what=SEARCH_SUCCESS;
								handler.sendMessage(msg);
							}
							// While the search popup is closed (isPop false), the first reported
							// hit ends the scan.
							if (!isPop) break;
						}
						int i=content.indexOf(keyword);
						int lastEnd=0;
						while (i!=-1)
						{
							int start=content.indexOf("<==",i);
							int end=content.indexOf(">", start);
							if (start!=-1&&end!=-1)
							{
								isSearch=true;
								isSuccess=false;
								lastEnd=end;
								Message msg=Message.obtain();
								msg.obj=Integer.parseInt(content.substring(start+3, end));
								msg.what=SEARCH_SUCCESS;
								handler.sendMessage(msg);
								if (!isPop) break outer;
							}
							else isSuccess=true;
							// The next lookup starts one keyword length past this hit, so
							// overlapping matches are skipped.
							i=content.indexOf(keyword, keyword.length()+i);
						}
						// When a hit is still waiting for its marker, the tail after the last
						// reported marker is kept; otherwise only keyword length plus 3 characters
						// are kept, enough to catch a split keyword.
						if (isSuccess) last=content.substring(lastEnd);
						else 		   last=content.substring(content.length()-keyword.length()-3);
					}
				} catch (Exception e) 
				{
					e.printStackTrace();
					handler.sendEmptyMessage(SEARCH_ERROR);
				} catch (Throwable t) {}
				Looper.loop();
			}
		}.start();
	}
	/**
	 * Forward keyword search starting at text part index, falling back to a backward scan; it
	 * posts the number of the part that contains s, or -1, as SEARCH_SUCCESS.
	 */
	private void search(final String data,final String s,final int index) 
	{
		new Thread()
		{
			@Override
			public void run() 
			{
				handler.sendEmptyMessage(START_SEARCH);
				int idex=index;
				String content=data;
				while (true)
				{
					if (content.contains(s)) 
					{
						break;
					}
					// getNext(idex) loads part idex+1, so after the increment idex names the part
					// that content came from.
					content=getNext(idex);
					idex++;
					if (content==null) 
					{
						// Past the last part, the search restarts at the original part and walks
						// backward.
						idex=-1;
						break;
					}
				}
				if (idex==-1)
				{
					content=data;
					idex=index;
					while (true)
					{
						if (content.contains(s)) 
						{
							break;
						}
						content=getPrevious(idex);
						idex--;
						if (content==null) 
						{
							idex=-1;
							break;
						}
					}
				}
				Message msg=Message.obtain();
				msg.obj=idex;
				msg.what=SEARCH_SUCCESS;
				handler.sendMessage(msg);
			}
			
			private String getNext(int dex) 
			{
				// The last part number is book_total+2-book_index, the inverse of the position
				// mapping; beyond it, null ends the forward scan.
				if (dex+1<=book_total+2-book_index) 
				{
					byte[] tmp=pd.parse(book_name,"t"+(dex+1),book_id,key);
					if(tmp!=null)
		        	{
           				try 
           				{
        					if (tmp.length>1) 
        					{
        						// Puts the last s.length() characters of the starting text in
        						// front of the next part. A missing or one-byte part yields an
        						// empty string, which skips that page without ending the scan.
        						return data.length()>s.length()?data.substring(data.length()-s.length())
        								+new String(tmp, 0, tmp.length,"gb2312"):new String(tmp, 0, tmp.length,"gb2312");
        					}
						} catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
							return null;
						}
		        	}
					return "";
				}
				return null;
			}
			private String getPrevious(int dex) 
			{
				// Part 2 is the first text part, so nothing lies before it.
				if (dex-1<2) return null;
				else 
				{
					byte[] ret=pd.parse(book_name,"t"+(dex-1),book_id,key);
					if(ret!=null&&ret.length>1)
		        	{
           				try 
           				{
        					// The backward version appends the first s.length() characters of the
        					// starting text after the earlier part.
        					return data.length()>s.length()?new String(ret, 0, ret.length,"gb2312")+data.substring(0,s.length())
        							:new String(ret, 0, ret.length,"gb2312");
						} catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
							return null;
						}
		        	}
					else return "";
				}
			}
		}.start();
	}
	
	/**
	 * Backward-only keyword search; the result goes to handler's SEARCH_ERROR case, which moves
	 * search_index backward.
	 */
	private void searchPrevious(final String data,final String s,final int index) 
	{
		new Thread()
		{
			@Override
			public void run() 
			{
				handler.sendEmptyMessage(START_SEARCH);
				int idex=index;
				String content=data;
				while (true)
				{
					if (content.contains(s)) 
					{
						break;
					}
					content=getPrevious(idex);
					idex--;
					if (content==null) 
					{
						idex=-1;
						break;
					}
				}
				Message msg=Message.obtain();
				msg.obj=idex;
				msg.what=SEARCH_ERROR;
				handler.sendMessage(msg);
			}
			private String getPrevious(int dex) 
			{
				if (dex-1<2) return null;
				else 
				{
					byte[] ret=pd.parse(book_name,"t"+(dex-1),book_id,key);
					if(ret!=null&&ret.length>1)
		        	{
           				try 
           				{
        					return data.length()>s.length()?new String(ret, 0, ret.length,"gb2312")+data.substring(0,s.length())
        							:new String(ret, 0, ret.length,"gb2312");
						} catch (UnsupportedEncodingException e) 
						{
							e.printStackTrace();
							return null;
						}
		        	}
					else return "";
				}
			}
		}.start();
	}

	/**
	 * Opens the keyword search popup and resets the search state; isPop, keys and search_index are
	 * static and are reset again when the popup is dismissed.
	 */
	private void showSearchPOP()
	{
		if (searchPop == null) 
		{
			searchPop = new PopupWindow(activity);
		}
		keys = new ArrayList<Integer>();
		isPop = true;
		search_index = 0;
		View child = LayoutInflater.from(activity).inflate(R.layout.search, null);
		search_input = (EditText) child.findViewById(R.id.search_input);
		search_input.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
				// When the field is about to change from empty, a new keyword is starting, so the
				// saved position is cleared and the next search begins at the current page.
				String key=search_input.getText().toString().trim();
				if (key==null||key.equals("")) 
				{
					keys.clear();
					search_index=0;
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		child.findViewById(R.id.search_search).setOnClickListener(this);
		child.findViewById(R.id.search_privious).setOnClickListener(this);
		// 设置PopupWindow的View
		searchPop.setContentView(child);
		// 设置PopupWindow弹出窗体的宽
		searchPop.setWidth(Global.screenx*2/3);
		// 设置PopupWindow弹出窗体的高
		searchPop.setHeight(Global.screeny/3);
		// 设置PopupWindow弹出窗体可点击
		searchPop.setFocusable(true);
		searchPop.setOnDismissListener(new PopupWindow.OnDismissListener() 
		{
			@SuppressWarnings("static-access")
			@Override
			public void onDismiss() 
			{
				searchPop = null;
				keys = null;
				isPop = false;
				search_index = 0;
			}
		});
		// 显示PopupWindow   
		searchPop.showAtLocation(tools_parent, Gravity.TOP, 0+Global.screenx/18, Global.screeny/3);
	}

	/**
	 * Deletes the plain files directly inside book_path/src and leaves subfolders; any failure,
	 * including a missing folder, is only logged.
	 */
	private void deleteFiles()
	{
		try
		{
			File file=new File(book_path+"/src");
			File[] fs=file.listFiles();
			for (File f : fs)
			{
				if (f.isFile()) f.delete();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates a dialog only when none is showing, so repeated START_SEARCH messages don't stack
	 * dialogs and the first message text stays.
	 */
	private void showProgressDialog(String msg, boolean cancel)
	{
		if (mProgressDialog == null)
		{
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setIndeterminate(false);
			if (cancel)
			{
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(true);
			}
			else
			{
				mProgressDialog.setCancelable(false);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
				}
			});
			mProgressDialog.show();
		}
	}

	private void closeProgressDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Runs on every page change: binds the shared note state to the new page view, updates the tip
	 * and seek bar, and loads that page's notes.
	 */
	private class GalleryChangeListener implements AdapterView.OnItemSelectedListener{  
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,  
               final int position, long id) { 
        	
            // The cast requires every gallery item to be a MyImageView.
            mMyImageView  = (MyImageView)view;
    		mMyImageView.setmViewNote(mViewNote);
    		mMyImageView.setPageInfo(mPageInfo, 1);
    		mMyImageView.setTagEditor(mTagEditor);
    		mMyImageView.setNotePopViewContainer(mNotePopViewContainer);
    		
    		readPageTip.setText(new StringBuilder().append(position+1).append("/").append(book_total).toString());
    		readProgress.setProgress(position);
    		object=null;
    		if (!Global.isNetNote) {
    			Global.selected=position;
    			try 
    			{
    				// Cancels any pending load from the previous page, so only the page the user
    				// stays on gets read.
    				if (executor!=null||future!=null) 
    				{
    					future.cancel(true);
    					executor.shutdown();
    					future=null;
    					executor=null;
    				}
    				View v= gallery.getSelectedView();
    				if (v instanceof MyImageView) 
    				{
    					final MyImageView iv=(MyImageView) v;
    					iv.mStack.clear();
    					iv.setFinish(false);
    					Global.path=null;
    					executor=Executors.newSingleThreadExecutor();
    					future=new FutureTask<Boolean>(new Callable<Boolean>() 
    					{
							public Boolean call() throws Exception 
							{
								// The 1.2-second wait debounces fast flipping: a page left within
								// that time has its task cancelled and interrupted before
								// readNotes runs.
								Thread.sleep(1200);
								boolean isSucces=false;
								if (iv.getIds()!=-1)
									if (NoteUtils.readNotes(iv, book_path, iv.getIds()+1))
									{
										Message msg=Message.obtain();
										msg.what=QUERY_NOTES;
										handler.sendMessage(msg);
										isSucces=true;
									}
								// On failure the task clears executor and future itself; on
								// success both stay set until the next page change cancels them.
								if (!isSucces) 
								{
									future.cancel(true);
									executor.shutdown();
									future=null;
									executor=null;
								}
								return isSucces;
							}
						});
    					executor.execute(future);
    				}
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
    		}
    		else 
    		{
    			// Net-note mode reads the notes at once with page id position+1 and with drawing
    			// disabled.
    			checkNote(position+1);
			}
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) {  
            
        }
    }
	/**
	 * Which list the index dialog shows: 0 catalog, 1 notes, 2 bookmarks.
	 */
	private int isShuqian=0;
	/**
	 * Set in onCreate; inner classes and worker threads use it as the context.
	 */
	private ReadActivity activity=null;
	Recorder recorder=null;
	boolean isRecording=false;
	private int selected=-1;
	/**
	 * Jumps to the page of a clicked index row, reading the row according to isShuqian, then
	 * closes the dialogs and toggles the toolbars.
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			try 
			{
				if (2==isShuqian) 
				{
					cursor.moveToPosition(position);
					// Bookmark rows from showShuqian hold the 0-based position.
					int p=Integer.parseInt(cursor.getString(cursor.getColumnIndex("page")));
					gallery.setSelection(p);
				}
				else if (isShuqian==0)
				{ 
					TextView page= (TextView) view.findViewById(R.id.index_text);
					String s = page.getText().toString().trim();
					if (s.contains("…")) 
					{
						// Catalog rows end with … and a part number; e.g. "Intro…5" with
						// book_index 3 selects position 6.
						s = s.substring(s.lastIndexOf("…")+1).trim();
						int dex = Integer.parseInt(s);
						gallery.setSelection(book_index+dex-2);
					}
				}
				else if (1==isShuqian)
				{
					TextView page= (TextView) view.findViewById(R.id.index_text);
					String s = page.getText().toString().trim();
					// Note rows read 第N页, and N-1 is the position, so 第5页 selects position 4.
					int index = s.indexOf("第");
					int l2 = s.indexOf("页");
					if (index!=-1 && l2!=-1)
					{
						s = s.substring(index+1,l2);
						if (s.length()>0) 
						{
							try 
							{
								int ret = Integer.parseInt(s);
								ret-=1;
								if (ret>=0)
									gallery.setSelection(ret,true);
							} catch (NumberFormatException e) {}
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs after every click, even when reading the row failed.
				closeDialogs();
				handler.sendEmptyMessage(1);
			}
		}
		
	}
	
	class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener
	{
		@Override
		@SuppressLint("NewApi")
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
		{
			// Only bookmark rows can be deleted; returning false leaves the long click unconsumed.
			if (2==isShuqian) 
			{
				showDeleteDialog(position);
				return false;
			}
			return true;
		}
	}
	public void delete(View view)
	{
	}
	public void open(View view)
	{
	}
	public void overstriking(View view)
	{
	}
	public void thin(View view)
	{
	}
	/**
	 * play, modifyTitle and share need recorder to exist; it is created by a long press on the
	 * speak button or by choosing a recording.
	 */
	public void play(View view)
	{
		recorder.play(view);
	}
	public void modifyTitle(View view)
	{
		recorder.modifyTitle(view);
	}
	public void shares(View view)
	{
		Toast.makeText(activity, "请到主页分享，默认上传到作业", Toast.LENGTH_LONG).show();
		Intent intent=new Intent();
		intent.setClass(activity, ShowWebActivity.class);
		intent.putExtra("index","http://www.baidu.com");
		activity.startActivityForResult(intent, 0x0000DC);
	}
	public void record(View view)
	{
		// Lists the .mp3 and .wav files in Global.dirPath/Recorder in a chooser; nothing opens
		// when that folder is missing.
		File file=new File(Global.dirPath+"/Recorder");
		File[] listFiles;
		if (file.exists()&&file.isDirectory()) 
		{
			listFiles = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					String name = pathname.getName();
					if (name.endsWith(".mp3") || name.endsWith(".wav")) 
					{
						return true;
					} 
					else 
					{
						return false;
					}
				}
			});
			if(listFiles!=null)
			{
				CharSequence[] datas=new CharSequence[listFiles.length];
				for (int i = 0; i < listFiles.length; i++) 
				{
					datas[i]=listFiles[i].getName();
				}
				createdialog(datas);
			}
		}
	}
	private void createdialog(final CharSequence[] datas) 
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(activity);
        builder.setTitle("语音文件");
        builder.setItems(datas, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reuses an existing recorder and points it at the chosen file.
				if (recorder==null)
					recorder = new Recorder(activity, tools_parent);
				recorder.setFilePath(Global.dirPath+"/Recorder/"+datas[which]);
				recorder.showResult(tools_parent);
			}
		});
        builder.create().show();
	}
	public void share(View view)
	{
		// Uploads the current recording on a worker thread, then posts RECORDER with the page path
		// that matches the pressed button and sets the recorder kind: share_task 2, share_homework
		// 0, share_note 1.
		final View v=view;
		new Thread()
		{
			public void run() {
				Looper.prepare();
				// Code 0 opens the wait dialog; RECORDER or -3 closes it again.
				activity.handler.sendEmptyMessage(0);
				String result=recorder.uploadSingleRes();
				if (result!=null)
				{
					Message msg=Message.obtain();
					recorder.setReturnResult(result);
					if(v.getId()==R.id.share_task)
					{
						msg.obj="/cgi-bin/loadhtml?"+Global.database+"/TXTTASKUSERSELECT+"+Global.uid+"+"+Global.run_id;
						recorder.setKind(2);
					}
					else if (v.getId()==R.id.share_homework) {
						msg.obj="/cgi-bin/loadhtml?"+Global.database+"/"+"TXTOBJECTSELECT+"+Global.uid+"+"+Global.run_id;
						recorder.setKind(0);
					}else if (v.getId()==R.id.share_note) {
						msg.obj="/cgi-bin/loadhtml?"+Global.database+"/"+"TXTTASKUSERSELECT+"+Global.uid+"+"+Global.run_id;
						recorder.setKind(1);
					}
					msg.what=RECORDER;
					handler.sendMessage(msg);
				}
				else 
				{
					activity.handler.sendEmptyMessage(-3);
				}
				// The toast uploadSingleRes makes when not logged in is shown and hidden through
				// this thread's looper, so the looper is quit once a long toast is over.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Looper.myLooper().quit();
					}
				}, 4000);
				Looper.loop();
			}
		}.start();
	}
	/**
	 * Static, so all instances share the wait dialog.
	 */
	private static ProgressDialog loginDialog;
	private PopupWindow searchPop;
	private EditText text;
	public FrameLayout tools_parent;
	private LinearLayout tools;
	private LinearLayout top_bar;
	private LinearLayout tools_option;
	private static final int CWJ_HEAP_SIZE = 20971520;
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	/**
	 * Message codes for handler; the public ones are visible to other classes.
	 */
	private static final int RECORDER  = 0x0000AAA6;
	public static final int INNERLINK= 0x0000AAA7;
	private static final int NOFILE= 0x0000AAAA;
	public static final int QUERY_NOTES= 0x0000FFFF;
	private static final int START_SEARCH=0x00EEEEEE;
	private static final int SEARCH_ERROR=0x000DDDDD;
	private static final int SEARCH_SUCCESS=0x000CCCCC;
	private static final int INVA_MULU=0x000BBBBB;
	private static final int WEBKITDOWNLOAD=0x0000AAA5;
	public static final int TOOLS_CLOSE = 0x0000EEEE;
	/**
	 * Static state shared by all instances: the index list, the part offset, the catalog adapter
	 * and the search state.
	 */
	private static ListView notes;
	private static int book_index = 0;
	private static ArrayAdapter<String> mulu_adapter;
	private static GalleryAdapter adapter = null;
	private static ArrayList<Integer> keys = null;
	private Object object = null;
	private static boolean isPop = false;
	/**
	 * Single-thread executor and task for the delayed note load of the current page; both are null
	 * when nothing is pending.
	 */
	private ExecutorService executor=null;
	private FutureTask<Boolean> future=null;

	private int mStartPage = 1;
	private HashMap<Integer, Integer> mPageInfo;//页面信息
	private static int search_index=0;

	/**
	 * Commands from the popups: 1 sets note visibility from arg1 (0 hides, 1 shows, any other
	 * value keeps it), 2 clears the page's notes, 3 jumps to 1-based page arg1, 4 opens this
	 * book's notepad on the current page.
	 */
	@Override
	public void onNotifyMessage(Message msg) {
		switch (msg.what) {
		case 1://设置是否显示笔记
			if (msg.arg1==0) {
				mViewNote = false;
			}else if (msg.arg1==1) {
				mViewNote = true;
			}
			mMyImageView.setmViewNote(mViewNote);
			break;
		case 2://清除笔记
			mMyImageView.mStack.clear();
			mMyImageView.invalidate();
			break;
		case 3://跳转页面
			skip(msg.arg1);
			break;
		case 4://本书笔记本，打开时在当前页
			startActivity(new Intent(activity, RNotepadActivity.class).putExtra("bookid", book_id)
					.putExtra("pageid", gallery.getSelectedItemPosition()+1).putExtra("bookpath", book_path));
			break;
		}
	}
	
	@Override
	public void onDeleteAllBookmarks() {
		// Deletes this book's rows in mark.
		String sql = "delete from mark where name=?";
		db.open();
		db.execSQL(sql, new String[]{book_name});
		
		// bookmarkAdapter exists only after ShowBookmarks, whose popup sends these callbacks.
		bookmarkAdapter.clean();
	}

	@Override
	public void onAddBookmark(String markName) {
		// Seek-bar progress is the 0-based position, so the stored page is 1-based, the value
		// onBookmarkSel passes to skip.
		int currPageNo = readProgress.getProgress();
		String sql = "insert into mark(mark,name,page) values(?,?,?)";
		db.open();
		db.execSQL(sql, new String[]{markName,book_name,String.valueOf((currPageNo+1))});
		
		bookmarkAdapter.addMark(markName, book_name, String.valueOf((currPageNo+1)));
	}

	@Override
	public void onBookmarkSel(String pageno) {
		int page = 0;
		try {
			// Page text that can't be parsed keeps the reader where it is and asks the user to
			// delete the bookmark.
			page = Integer.parseInt(pageno);
		}catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "页码有错，请删除！", Toast.LENGTH_LONG).show();
			return;
		}
		skip(page);
	}
	
	@Override
	public void onCategoryChange(View v) {
		// Same decoding as the catalog rows in MyOnItemClickListener.
		TextView page= (TextView) v.findViewById(R.id.category_text);
		String s = page.getText().toString().trim();
		if (s.contains("…")) 
		{
			s = s.substring(s.lastIndexOf("…")+1).trim();
			int dex = Integer.parseInt(s);
			gallery.setSelection(book_index+dex-2);
		}
	}
	    
	public void ShowBookmarks(View v) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_bookmarks_window, null);
		// A new manager and adapter are built on each open, reading this book's marks through db.
		bookmarkMgr = new BookmarkMgrEx(activity,db);
		bookmarkAdapter = new BookmarkAdapterEx(this,R.layout.bookmark_listitem,book_name,bookmarkMgr);
		bookmarkAdapter.setReadMode(mReadMode);
		BookmarkPopupWindow popView = new BookmarkPopupWindow(this, v, view);
		popView.setReaderViewActionListener(this);
		popView.changeBackground(mReadMode);
		popView.setReadMode(mReadMode);
		popView.setBookmarkAdapter(bookmarkAdapter);
		popView.initViews();
		popView.show();
	}
	
	/**
	 * Shows mulu_adapter, which loadMulu or loadNotes set just before posting INVA_MULU.
	 */
	private void ShowCatalog(View v) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popup_cacatalog_window, null);
		CategoryPopupWindow popView = new CategoryPopupWindow(this, v, view);
		popView.setReaderViewActionListener(this);
		popView.setMuluAdapter(mulu_adapter);
		popView.initViews();
		popView.show();
	}
	/**
	 * Reads note settings from the private ss_Config preferences; a missing key gives 0, which
	 * setNoteConfig treats as not set.
	 */
	private int GetConfig(String key){
		SharedPreferences share =getSharedPreferences("ss_Config", MODE_PRIVATE);
		return share.getInt(key, 0);
	}
	
	/**
	 * 
	 * @param key
	 * @return 未找到返回默认值-1
	 */
	private int getConfigOfKey(String key){
		// Same store as GetConfig but with a default of -1, so a saved 0 can be told apart from a
		// missing key.
		SharedPreferences share =getSharedPreferences("ss_Config", MODE_PRIVATE);
		return share.getInt(key, -1);
	}
	
	/**
	 * commit writes synchronously, so the setting is on disk before the call returns.
	 */
	private void SaveConfig(String key,int value){
		SharedPreferences share = getSharedPreferences("ss_Config", MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putInt(key, value);
        editor.commit();   
	}

	/**
	 * Leaves note mode for the close button and for back, and saves the current page's notes.
	 */
	protected void noteCompleted() {
		mNoteToolsBar.setVisibility(View.GONE);
		toolBarTop.setVisibility(View.VISIBLE);
		Global.isDraw=false;
		storeNotes();//离开页面时存笔记
	}

	/**
	 * Colour (type 1) is stored as given, with the button forced opaque. Line size (type 2)
	 * arrives as an index 0 to 2 into lineSizes, and the width itself is saved, e.g. index 2 saves
	 * 10.
	 */
	@Override
	public void onNoteAttrChange(int noteAttrType, int noteAttrValue) {
		//1：颜色
		if (noteAttrType == 1) {
			mNoteColorBtn.setBackgroundColor(0xFF000000 | noteAttrValue);
			mMyImageView.mColorStyle = noteAttrValue;
			mMyImageView.mPaint.setColor(noteAttrValue);
			SaveConfig("noteColor", noteAttrValue);
		}
		//2：线宽
		if (noteAttrType == 2) {
			mMyImageView.setmPenWidth(lineSizes[noteAttrValue]);
			if (noteAttrValue == 0) {
				if (mReadMode == 1) {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size1_night);
				} else {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size1);
				}
			}else if (noteAttrValue == 1) {
				if (mReadMode == 1) {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2_night);
				} else {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size2);
				}
			}else if (noteAttrValue == 2) {
				if (mReadMode == 1) {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size3_night);
				} else {
					mNoteLineSizeBtn.setBackgroundResource(R.drawable.note_line_size3);
				}
			}
			SaveConfig("noteLineSize", lineSizes[noteAttrValue]);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		switch (id) {
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			View gotoView = factory.inflate(R.layout.goto_page, null);
			TextView pageTip = (TextView) gotoView.findViewById(R.id.page_tip);
			// Shows the allowed range as book_index-book_total in place of {1}.
			pageTip.setText(getString(R.string.page_no_range).replace("{1}", new StringBuffer().append(book_index).append("-").append(book_total).toString()));
			inputPageNo = (EditText) gotoView.findViewById(R.id.page_no);

			// onCreateDialog runs once per id, so the watcher is attached only once to this
			// dialog's field.
			inputPageNo.addTextChangedListener(mTextWatcher);
			
			dialog = new AlertDialog.Builder(this).setTitle(R.string.goto_page_title)
					.setView(gotoView)
					.setPositiveButton(R.string.yes, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Editable pageNoEdit = inputPageNo.getText();
									if (pageNoEdit != null) {
										String pageNoStr = pageNoEdit.toString().trim();
										if (pageNoStr != null && pageNoStr.length() > 0) {
											// Accepts book_index to book_total here, while the
											// watcher only rejects values above book_total or
											// below 1.
											int pageNo = Integer.parseInt(pageNoStr);
											if (pageNo <= book_total && pageNo >= book_index) {
												skip(pageNo);
												return;
											}
										}
									}
									
									Toast.makeText(ReadActivity.this,getString(R.string.input_page_no_error),Toast.LENGTH_SHORT).show();
									
								}
							}).setNegativeButton(R.string.no, 
									new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
								}
							}).create();
		}
		break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	/**
	 * Records the page view's current image matrix in the DataSet singleton, then has the page
	 * write its notes under book_path.
	 */
	private void storeNotes() {
		/*
		 * 保存笔记的矩阵
		 */
		Matrix matrix = mMyImageView.getImageMatrix();
		mMyImageView.getDrawable().getBounds();
		
		DataSet mDataSet = DataSet.getInstance();
		mDataSet.setmMtrix(matrix);

		mMyImageView.storeNote(activity,book_path);
	}

	private void skip(int pn){
		// pn is a 1-based page number. The part name is pn - 1 and moveToPage selects position
		// pn - 1, so skip(1) shows position 0. A null or empty part leaves the page unchanged and
		// only shows a toast.
		byte[] result=pd.parse(book_name, (pn-1)+"",book_id,key);
		if (result==null||result.length<1)
		{
			Toast.makeText(activity, pn+" page not found!", Toast.LENGTH_SHORT).show();
		}
		else 
		{
			moveToPage(pn);
		}
	}


	/**
	 * Updates only the tip while dragging; the page jump waits for onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
		readPageTip.setText(new StringBuilder().append(arg1 + 1).append("/").append(book_total).toString());
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {
		 
		if(mNoteToolsBar.getVisibility() == View.VISIBLE){
			storeNotes();//改变页码时保存笔记
		}
		int pageNo = arg0.getProgress();
		// Progress p is position p, so skip(p+1) shows position p after checking that part p
		// exists.
		skip(pageNo+1);
	}
}
