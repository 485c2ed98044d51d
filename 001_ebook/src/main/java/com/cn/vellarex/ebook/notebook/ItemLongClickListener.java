/*
 * Handles long presses on the notebook grid. For any position except the first, it reads the
 * item's "dir" entry and shows a confirmation dialog. Only the positive button calls
 * NoteBookActivity.deleteNotebook with that dir and position.
 */
package com.cn.vellarex.ebook.notebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

public class ItemLongClickListener implements AdapterView.OnItemLongClickListener{
	private NoteBookActivity activity;

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position,long id) {
		boolean flag=false;
		
		// the first entry is the built-in notebook and cannot be deleted
		if(position!=0) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item=(HashMap<String,Object>)parent.getItemAtPosition(position);
			if(item!=null) {
				final String dir=(String)item.get("dir");
				new AlertDialog.Builder(activity).setTitle("确认")
		        .setMessage("是否删除此本书籍笔记？")
		        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {	
						// The position captured at press time is passed on, so deleteNotebook
						// removes that index from the list backing the grid.
						activity.deleteNotebook(dir,position);
					}
				})
	            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){}
				})
		        .setCancelable(true).create().show();
				// True consumes the long press only when a dialog was shown; position 0 or a null
				// item returns false and leaves the event unconsumed.
				flag=true;
			}
		}
		return flag;
	}
	
	public ItemLongClickListener(NoteBookActivity activity) {
		this.activity=activity;
	}
	
}
