/*
 * Edits a NoteLink in a dialog that switches between a link to a page inside the book and a web
 * address link. The caller gives it the link, the page counts per page type with the start page,
 * and the OK and cancel listeners before the dialog is created. onStart copies the link into the
 * views. setNoteLinkAttribute checks the input and writes it back into that same NoteLink object.
 * The fields linkType and pageType decide which checks apply; the switch buttons set linkType and
 * the page-type popup sets pageType.
 */
package com.cn.vellarex.ebook.read;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.entity.NoteLink;
import com.cn.vellarex.ebook.utils.NumberUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoteLinkEditDialog extends Dialog {
	
	/**
	 * The index is the page-type code used by mPageInfo and NoteLink, where 6 is body pages and 7
	 * is inserts; getData starts at index 1.
	 */
	private static final String[] pageTypes = new String[]{"", "封面页", "书名页", "版权页", "前言页", "目录页", "正文页", "插页", "附录页", "封底页"};

	private Context context;
	private NoteLink noteLink;
	// 跳页页码(内部链接)
	private EditText etPageNo;
	// 页类型(内部链接)
	private EditText etPageType;
	// 显示页范围(内部链接)
	private TextView page_range;
	/**
	 * Shown or hidden together with page_range whenever a page type is picked in the popup.
	 */
	private TextView page_info_range;
	// URL	(网址链接)
	private EditText etHttpLink;
	// 内部链接按钮(用于切换内/外部链接)
	private Button btnSwitchInnerLink;
	// 网址链接按钮(用于切换内/外部链接)
	private Button btnSwitchHttpLink;
	private Button btnNoteLinkEditOk;
	private Button btnNoteLinkEditCancle;
	// 内部链接选项
	private LinearLayout llInnerLink;
	// 网址链接选项
	private LinearLayout llHttpLink;
	/**
	 * Kept so that a click on the page-type field while the popup is already showing does nothing.
	 */
	private PopupWindow pageTypesPopup;
	// 确定按钮点击事件
	View.OnClickListener okNoBtnsOnClickListener;
	// 默认的确定按钮点击事件（注：供点击确定按钮时使用）
	View.OnClickListener noteLinkEditOkOnClickListener;
	// 取消链接点击事件
	View.OnClickListener noteLinkEditCancelOnClickListener;
	
	// 跳页页类型
	private int pageType = 6;
	// 起始页（注：对于起始页为封面、书名等特殊页时，起始页码不为1）
	private int mStartPage;
	// sPage,ePage(起始页与ePage页码)
	private int sPage, ePage;
	/**
	 * Page count per page-type code, as given to setPageInfo; setInnerLinkSelected reads entry 6
	 * from it.
	 */
	private HashMap<Integer, Integer> mPageInfo;
	private TextWatcherDlg pageNoWatcher;
	// 链接类型 0:网址链接，3:内部链接
	private int linkType;
	
	/**
	 * Builds the popup rows: one for each type code from 1 to 9 whose count is positive, skipping
	 * 7. Each row holds the label under "pageType" and the code under "pageTypeI", which
	 * onItemClick reads back. Example: {1:1, 6:100, 7:4} gives two rows, codes 1 and 6; a null map
	 * gives an empty list.
	 */
	private List<Map<String, Object>> getData(){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if(mPageInfo != null){
			for(int i = 1; i < pageTypes.length; i++){
				if(mPageInfo.get(i) != null && mPageInfo.get(i) > 0 && i != 7) {//7为插页不需要显示不进行添加
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("pageType", pageTypes[i]);
					map.put("pageTypeI", i);
					list.add(map);
				}
			}
		}
		return list;
	}

	public NoteLinkEditDialog(Context context) {
		super(context);
		// Kept for toasts, string lookups and inflating the popup.
		this.context = context;
	}

	public NoteLinkEditDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	/**
	 * 检查输入起始页是否在正确页范围内
	 * @param startPage
	 * @return
	 */
	private boolean checkStartPage(int startPage){
		// Both bounds are inclusive and come from the last setInnerLinkSelected call. Example:
		// with range 3-99, 3 and 99 pass and 100 fails.
		return startPage >= sPage && startPage <= ePage;
	}
	
	/**
	 * Returns 0 when pageNum lies in 1..count for that type, otherwise the count, which the caller
	 * puts in its message. Example: with 4 preface pages, 2 gives 0 and 5 gives 4.
	 */
	private int checkPageNum(int pageType, int pageNum){
		int err = 0;
		int tmp = mPageInfo.get(pageType);
		if((pageNum <= 0 || pageNum > tmp)){
			err = tmp;
		}
		return err;
	}
	
	/**
	 * 检查输入内容是否为正整数
	 * @param str 字符串
	 * @return true 为正整数，false 不是正整数
	 */
	private boolean checkPositiveInteger(String str){
		// Needs a leading digit 1-9 followed only by digits, so "0", "07", "-3", " 5" and "" are
		// all rejected.
		Pattern p=Pattern.compile("^[1-9]\\d*$");
		Matcher m=p.matcher(str);
		return m.matches();
	}

	/**
	 * Must run after setContentView, because the views are looked up in the inflated layout.
	 */
	private void injectViews() {
		btnSwitchInnerLink = (Button) findViewById(R.id.btnInnerLink);
		btnSwitchHttpLink = (Button) findViewById(R.id.btnHttpLink);
		llInnerLink = (LinearLayout) findViewById(R.id.llInnerLink);
		llHttpLink = (LinearLayout) findViewById(R.id.llHttpLink);
		btnNoteLinkEditOk = (Button) findViewById(R.id.btnNoteLinkEditOK);
		btnNoteLinkEditCancle = (Button) findViewById(R.id.btnNoteLinkEditCancle);
		etPageNo = (EditText) findViewById(R.id.etPageNo);
		etPageType = (EditText) findViewById(R.id.etPageType);
		etHttpLink = (EditText) findViewById(R.id.etHttpLink);
		page_range = (TextView) findViewById(R.id.page_range);
		page_info_range = (TextView)findViewById(R.id.page_info_range);
	}
	
	/**
	 * 设置外部链接为选择状态
	 */
	private void setHttpLinkSelected(){
		// Only hides the inner section and restyles the buttons; the inner fields keep their text
		// for when the user switches back.
		llInnerLink.setVisibility(View.GONE);
		llHttpLink.setVisibility(View.VISIBLE);
		btnSwitchInnerLink.setBackgroundResource(R.drawable.note_link_edit_btn_left_up);
		btnSwitchHttpLink.setBackgroundResource(R.drawable.note_link_edit_btn_right_down);
		btnSwitchInnerLink.setTextColor(Color.WHITE);
		btnSwitchHttpLink.setTextColor(Color.rgb(125, 77, 19));
		linkType = NoteLink.TYPE_HTTP;
	}
	
	/**
	 * 设置内部链接为选择状态
	 */
	private void setInnerLinkSelected(){
		llInnerLink.setVisibility(View.VISIBLE);
		llHttpLink.setVisibility(View.GONE);
		sPage = mStartPage;
		// Example: mStartPage 3 and 100 body pages give 100 + 3 - 1 = 102, then 102 - 3 = 99, so
		// the range is 3-99. With mStartPage 1 it is 1-100. mPageInfo must hold an entry for
		// body pages (6), or unboxing throws a NullPointerException.
		ePage = mPageInfo.get(6) + sPage - 1;
		//若起始页大于1例如封面页
		if(sPage > 1){
			ePage = ePage - sPage;
			// The field is filled in only when the start page is above 1; with start page 1 it
			// keeps its current text.
			etPageNo.setText(String.valueOf(sPage));
		}
		page_range.setText(sPage + "-" + ePage);
		// The watcher keeps the bounds from this moment and checks them for body pages only. Each
		// call replaces the watcher the previous call attached.
		etPageNo.removeTextChangedListener(pageNoWatcher);
		pageNoWatcher = new TextWatcherDlg(sPage, ePage);
		etPageNo.addTextChangedListener(pageNoWatcher);
		btnSwitchInnerLink.setBackgroundResource(R.drawable.note_link_edit_btn_left_down);
		btnSwitchHttpLink.setBackgroundResource(R.drawable.note_link_edit_btn_right_up);
		btnSwitchInnerLink.setTextColor(Color.rgb(125, 77, 19));
		btnSwitchHttpLink.setTextColor(Color.WHITE);
		linkType = NoteLink.TYPE_SELF;
	}
	
	/**
	 * 内部链接按钮点击事件
	 */
	class SwitchBtnOnInnerLinkClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			setInnerLinkSelected();
		}
	}
	
	/**
	 * 网址链接按钮点击事件
	 */
	class SwitchBtnOnHttpLinkClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			setHttpLinkSelected();
		}
	}

	/**
	 * Returns the object given to setNoteLink, which setNoteLinkAttribute changes in place.
	 */
	public NoteLink getNoteLink() {
		return noteLink;
	}
	
	/**
	 * 获取笔记链接属性(链接类型、页类型、跳转页号等)
	 */
	public void getNoteLinkAttribute(){
		// For a link type other than these two, the views and linkType stay as they were.
		if(noteLink != null){
			//内部链接设置
			if(noteLink.getmType() == NoteLink.TYPE_SELF){
				// The range is built from the body pages whatever the link's pageType. The stored
				// page number then overwrites the default that setInnerLinkSelected put in etPageNo.
				setInnerLinkSelected();
				pageType = noteLink.getmPageType();
				// The stored code is used directly as an index, so it must be within 0-9.
				etPageType.setText(pageTypes[pageType]);
				etPageNo.setText(String.valueOf(noteLink.getmPageNum()));
			}
			//外部链接设置
			if(noteLink.getmType() == NoteLink.TYPE_HTTP){	
				setHttpLinkSelected();
				etHttpLink.setText(noteLink.getmURL());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_note_edit_link);
		injectViews();
		View.OnClickListener switchBtnOnInnerLinkClickListener = new SwitchBtnOnInnerLinkClickListener();
		View.OnClickListener switchBtnOnHttpLinkClickListener = new SwitchBtnOnHttpLinkClickListener();
		btnSwitchHttpLink.setOnClickListener(switchBtnOnHttpLinkClickListener);
		btnSwitchInnerLink.setOnClickListener(switchBtnOnInnerLinkClickListener);
		// The listener fields are attached as they are at this moment; the setters must be called
		// before onCreate runs for the buttons to get them.
		btnNoteLinkEditCancle.setOnClickListener(noteLinkEditCancelOnClickListener);
		btnNoteLinkEditOk.setOnClickListener(noteLinkEditOkOnClickListener);
		etPageType.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				showPageTypesPopup(v);
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the dialog starts, so showing it again reloads the views from noteLink
		// and drops unsaved edits.
		getNoteLinkAttribute();
	}

	public void setNoteLink(NoteLink noteLink) {
		this.noteLink = noteLink;
	}

	/**
	 * 设置笔记链接属性(链接类型、页类型、跳转页号)
	 * @return true 设置成功 false 设置失败
	 */
	public boolean setNoteLinkAttribute(){
		// Checks run in order: empty text, positive integer, then range. The first failure shows a
		// toast and returns false, leaving noteLink untouched.
		boolean rst = false;
		if(noteLink != null){
			//内部链接设置
			if(linkType == NoteLink.TYPE_SELF){
				String pageNo = etPageNo.getText().toString();
				if(pageNo == null || pageNo.equals("")){
					Toast.makeText(this.context,
							context.getString(R.string.note_pageno_not_null),
							Toast.LENGTH_LONG).show();
					return rst;
				}
				if(!checkPositiveInteger(pageNo)){
					Toast.makeText(this.context,
							context.getString(R.string.note_pageno_positive_integer),
							Toast.LENGTH_LONG).show();
					return rst;
				}
				int pageno = NumberUtil.string2int(pageNo);
				// Body pages are checked against the sPage-ePage range; any other type is checked
				// against 1 up to its own page count. Example: type 6 with range 3-99 and input
				// 120 shows a toast with 3 and 99 and returns false.
				if(pageType == 6){
					if(!checkStartPage(pageno)){
						Object[] range = {sPage, ePage};
						Toast.makeText(this.context, context.getString(R.string.note_page_range_error, range), Toast.LENGTH_LONG).show();
						return rst;
					}
				}else{
					int num;
					//判断当前页是否在当前页类型页数范围之内
					if((num = checkPageNum(pageType, pageno)) != 0){
						Object[] objs = {pageTypes[pageType], num};
						Toast.makeText(this.context, context.getString(R.string.note_pageno_range_error, objs), Toast.LENGTH_LONG).show();
						return rst;
					}
				}
				// Type, page type and page number are written together, only after every check has
				// passed; the stored URL is not touched.
				noteLink.setmType(linkType);
				noteLink.setmPageType(pageType);
				noteLink.setmPageNum(pageno);
			//外部链接设置
			}else if(linkType == NoteLink.TYPE_HTTP){
				String url = etHttpLink.getText().toString();
				if(url == null || url.equals("")){
					Toast.makeText(this.context,
							context.getString(R.string.note_url_not_null),
							Toast.LENGTH_LONG).show();
					return rst;
				}
				//判断url格式是否正确
				//国内网址与国外网址格式范围较广，在此不在进行判断。这里只判断前面是否为http://开头的网址
				if(!url.startsWith("http://")){
					Toast.makeText(this.context,
							context.getString(R.string.note_url_format_error),
							Toast.LENGTH_LONG).show();
					return rst;
				}
				noteLink.setmType(linkType);
				noteLink.setmURL(url);
			}
			// Also true when linkType is neither TYPE_HTTP nor TYPE_SELF, and in that case noteLink
			// is left unchanged.
			rst = true; 
		}
		return rst;
	}
	
	/**
	 * 取消笔记链接点击事件
	 */
	public void setNoteLinkEditCancelOnClickListener(View.OnClickListener listener){
		this.noteLinkEditCancelOnClickListener = listener;
	}
	
	/**
	 * 笔记链接确定点击事件
	 */
	public void setNoteLinkEditOkOnClickListener(View.OnClickListener listener){
		this.noteLinkEditOkOnClickListener = listener;
	}
	
	/**
	 * Keeps the given map itself. It must be called before the dialog shows an inner link, because
	 * setInnerLinkSelected reads the map then.
	 */
	public void setPageInfo(HashMap<Integer, Integer> pageInfo, int mStartPage){
		this.mPageInfo = pageInfo;
		this.mStartPage = mStartPage;
	}

	/**
	 * 输入类型为内部链接时，跳页页码文本输入事件
	 */
	class TextWatcherDlg implements TextWatcher{
		
		/**
		 * A copy of the dialog's bounds taken when the watcher is made; these fields hide the
		 * dialog fields of the same name.
		 */
		private int sPage;
		private int ePage;
		private int editStart;
		private int editEnd;
		
		public TextWatcherDlg(int sPage, int ePage){
			this.sPage = sPage;
			this.ePage = ePage;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(s != null){
				editStart = etPageNo.getSelectionStart();
				editEnd = etPageNo.getSelectionEnd();
				String str = s.toString().trim();
				if(str != null && str.length() > 0){
					final int no = Integer.parseInt(str);
					// pageType is read from the dialog at each change, so picking a type other
					// than body pages turns this check off. On a body page an out-of-range value
					// removes the text from one before the selection start to the selection end,
					// usually the last typed digit. The text and caret are then reset. Example:
					// with range 1-100, typing 1, 0, 1 gives 101, and the last 1 is removed,
					// leaving 10.
					if(pageType == 6 && (no > ePage || no < sPage)){
						s.delete(editStart - 1, editEnd);
						int tempSelection = editStart;
						etPageNo.setText(s);
						etPageNo.setSelection(tempSelection);
						Toast.makeText(context, 
								context.getString(R.string.input_page_no_error), 
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	protected void showPageTypesPopup(View view) {
		// A new popup is built each time one is not already showing, so its rows always reflect
		// the current mPageInfo.
		if(pageTypesPopup == null || !pageTypesPopup.isShowing()){
			View popView = LayoutInflater.from(context).inflate(R.layout.book_note_link_pagetypes_popup, null);
			final ListView lv = (ListView) popView.findViewById(R.id.lvNoteLinkPageTypes);
			final List<Map<String, Object>> list = getData();
			String[] from = new String[]{"pageType"};
			int[] to = new int[]{R.id.tvText};
			ListAdapter adapter = new SimpleAdapter(context, list, R.layout.book_note_link_edit_pagetype_item, from, to);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Map<?, ?> map = (Map<?, ?>) lv.getAdapter().getItem(position);
					etPageType.setText((CharSequence) map.get("pageType"));
					// The change takes effect at once for the watcher and for
					// setNoteLinkAttribute. The range labels are hidden for other types because
					// those are checked against their own page count when OK is pressed.
					pageType = (Integer) map.get("pageTypeI");
					if(pageType != 6) {
						page_range.setVisibility(View.GONE);
						page_info_range.setVisibility(View.GONE);
					}
					else {
						page_info_range.setVisibility(View.VISIBLE);
						page_range.setVisibility(View.VISIBLE);
					}
					pageTypesPopup.dismiss();
				}
			});
			pageTypesPopup = new PopupWindow(popView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			ColorDrawable dw = new ColorDrawable(686869);
			pageTypesPopup.setBackgroundDrawable(dw);
			pageTypesPopup.setFocusable(true);
			pageTypesPopup.setOutsideTouchable(false);
			pageTypesPopup.showAsDropDown(view);
		}
	}
}
