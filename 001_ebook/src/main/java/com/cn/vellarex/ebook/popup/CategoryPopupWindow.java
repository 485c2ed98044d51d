/*
 * Table-of-contents popup opened below its anchor with an offset of 20. initViews sets the
 * background and title colour for night mode (mReadMode 1) or day mode, then binds the adapter
 * given to setMuluAdapter. A row tap hands the row view to the listener's onCategoryChange and
 * dismisses the popup. The adapter and read mode are read only in initViews, so set them before it
 * runs; the listener is read when a row is tapped.
 */
package com.cn.vellarex.ebook.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.listener.ReaderViewActionListener;

public class CategoryPopupWindow extends PopupWindowBar {

	private ArrayAdapter<String> muluAdapter = null;
	private Context mContext;
	private LinearLayout mLayoutCatalogWinBack;
	private TextView mTvTitle;
	private ReaderViewActionListener actionListener;
	private int mReadMode = 0;
	
	public CategoryPopupWindow(Context context, View item, View parent)
	{
		super(item, parent);
		
		mContext = context;
		
		setMode(QuickAction.MODE_BELOW);		
		setOffsetY(20);
	}

	@Override
	public void initViews() 
	{
		super.initViews();
		
		ListView category = (ListView) mPopubView.findViewById(R.id.Cataloglist);
        
		mLayoutCatalogWinBack = (LinearLayout)mPopubView.findViewById(R.id.catalog_win_back);
		mTvTitle = (TextView)mPopubView.findViewById(R.id.tv_title);
		// 1 为黑夜模式
		if(mReadMode == 1){
			mLayoutCatalogWinBack.setBackgroundResource(R.drawable.epub_lum_back_nightmode);
			category.setDivider(new ColorDrawable(mContext.getResources().getColor(R.color.divider_color_night)));
			category.setDividerHeight(1);	//黑色模式分割线
			
			//黑夜模式和白天模式字体、背景颜色　替换
			int colorText = mContext.getResources().getColor(R.color.night_mode_text_color);
			mTvTitle.setTextColor(colorText);
		} else{
			mLayoutCatalogWinBack.setBackgroundResource(R.drawable.epub_lum_back);
			
			//黑夜模式和白天模式字体、背景颜色　替换
			int colorText = mContext.getResources().getColor(R.color.read_set_text_color);	//白色模式字体颜色
			mTvTitle.setTextColor(colorText);
		}
		
		
		// Binds the adapter set at this point; a null adapter leaves the list empty.
		category.setAdapter(muluAdapter);
		category.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
    		public void onItemClick(AdapterView<?> parent, View view,int position,long id){

    			// The receiver gets the tapped row view rather than its position or id.
    			actionListener.onCategoryChange(view);
    			
    			dismiss();
    		}
    	});
	}
	
	public void setMuluAdapter(ArrayAdapter<String> adapter)
	{
		muluAdapter = adapter;
	}
	
	public void setReadMode(int nReadMode)
	{
		mReadMode = nReadMode;
	}

	public void setReaderViewActionListener(ReaderViewActionListener actionListener)
	{
		this.actionListener = actionListener;
	}

}
