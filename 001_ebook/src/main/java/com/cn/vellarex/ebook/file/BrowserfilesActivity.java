/*
 * Lists one directory at a time as a sorted list and keeps the shown entries in files, so a tapped
 * position maps straight back to a FileInfo. viewFiles changes directory only when the listing
 * succeeds. The return button walks to the parent of currentPath, and the exit button closes. A
 * tapped folder is entered, or shown as slides when there is no flag. A tapped file is returned to
 * the caller, or handed to another app with an ACTION_VIEW intent.
 */
package com.cn.vellarex.ebook.file;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.ppt.ShowPPTActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 文件浏览。extra "path" 为起始目录，extra "flag" 为 "local" 或 "path" 时选中的文件以
 * RESULT_OK 和 extra "path" 返回；没有 flag 时打开选中的文件，幻灯片目录用 ShowPPTActivity 显示。
 */
public class BrowserfilesActivity extends ListActivity implements View.OnClickListener
{
	/**
	 * Any non-null flag switches the screen to picking mode; its value is never compared.
	 */
	private String flag;
	private String currentPath;
	private TextView pathView;
	/**
	 * Kept in the same order as the adapter rows, because both are built from the one sorted list.
	 */
	private ArrayList<FileInfo> files = new ArrayList<FileInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_main);
		flag = getIntent().getStringExtra("flag");
		String path = getIntent().getStringExtra("path");
		if (path == null)
			path = FileUtil.getSDPath();
		pathView = (TextView) findViewById(R.id.path);
		findViewById(R.id.file_dict_return).setOnClickListener(this);
		findViewById(R.id.file_dict_exit).setOnClickListener(this);
		viewFiles(path);
	}

	// 列出目录下的文件夹和文件，文件夹在前
	private void viewFiles(String path)
	{
		// listFiles gives null when the path is not a directory or cannot be read, and the
		// previous listing then stays on screen.
		File[] fs = new File(path).listFiles();
		if (fs == null)
		{
			Toast.makeText(this, "无法打开文件夹：" + path, Toast.LENGTH_SHORT).show();
			// 还没有列出文件时，上一级从这个目录往上找
			if (files.isEmpty())
				currentPath = path;
			return;
		}
		currentPath = path;
		pathView.setText(path);
		// Cleared only after a successful listing, so a failed open keeps the rows and files in
		// step.
		files.clear();
		for (File f : fs)
			files.add(FileUtil.getFileInfo(f));
		Collections.sort(files, new FileComparator());
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (FileInfo info : files)
		{
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("icon", info.IsDirectory ? R.drawable.folder : R.drawable.doc);
			item.put("name", info.Name);
			data.add(item);
		}
		setListAdapter(new SimpleAdapter(this, data, R.layout.file_list_item,
				new String[] { "icon", "name" }, new int[] { R.id.file_icon, R.id.file_name }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		FileInfo info = files.get(position);
		String path = FileUtil.combinPath(currentPath, info.Name);
		if (info.IsDirectory)
		{
			// A folder holding 0.gif and at least one numbered image opens as a slide show. In
			// picking mode every folder is simply entered.
			if (flag == null && isSlides(path))
			{
				Intent intent = new Intent(this, ShowPPTActivity.class);
				intent.putExtra("path", path);
				startActivity(intent);
			}
			else
			{
				viewFiles(path);
			}
		}
		else if (flag != null)
		{
			Intent data = new Intent();
			data.putExtra("path", path);
			setResult(RESULT_OK, data);
			finish();
		}
		else
		{
			File file = new File(path);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The MIME type of the file decides which app is offered. When no app can take it, the
			// toast below is shown instead of a crash.
			intent.setDataAndType(Uri.fromFile(file), FileUtil.getMIMEType(file));
			try
			{
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, "没有可以打开此文件的程序", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 幻灯片目录：0.gif 加上 1.jpg 起编号的图片
	private boolean isSlides(String path)
	{
		return new File(path, "0.gif").exists() && FileUtil.getImages(path, false).size() > 0;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.file_dict_return:
				// getParent is null at the root "/", so the button does nothing there.
				String parent = new File(currentPath).getParent();
				if (parent != null)
					viewFiles(parent);
				break;
			case R.id.file_dict_exit:
				finish();
				break;
		}
	}
}
