/*
 * Hosts the two notepad screens as tabs, the per-book note list and the free notebook, each
 * started from an Intent as its tab content. The tag strings only identify the tabs; users see the
 * indicator text and icon, and the first tab added is the one shown first.
 */
package com.cn.vellarex.ebook.notepad;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.cn.vellarex.ebook.R;

public class ShelfNotepadActivity extends TabActivity {

	private TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shelf_notepad);
		tabHost = this.getTabHost();
		tabHost.addTab(tabHost
				.newTabSpec("refesh")
				.setIndicator("笔记信息", getResources().getDrawable(R.drawable.doc))
				.setContent(new Intent(this, InformationNoteActivity.class)));
		tabHost.addTab(tabHost
				.newTabSpec("network")
				.setIndicator("记事本", getResources().getDrawable(R.drawable.folder))
				.setContent(new Intent(this, NotepadActivity.class)));
	}

}
