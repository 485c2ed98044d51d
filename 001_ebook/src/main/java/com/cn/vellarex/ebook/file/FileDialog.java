/*
 * Browses directories and returns a path to the caller. getDir lists a folder into paths, one
 * entry per list row, with the parent first as "../" unless the folder is the root. A tap then
 * uses the row's position to pick the path. Tapping a folder goes deeper, and tapping a file
 * finishes with that file. The select button, shown only when allowed, finishes with the folder on
 * screen.
 */
package com.cn.vellarex.ebook.file;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 网页上传文件时的文件选择（SelectionMode.MODE_OPEN）。extra START_PATH 为起始目录，
 * CAN_SELECT_DIR 为 true 时可选当前目录；结果为 RESULT_OK 和 extra "RESULT_PATH"，或 RESULT_CANCELED。
 */
public class FileDialog extends ListActivity implements View.OnClickListener
{
	private String currentPath;
	private TextView pathView;
	/**
	 * Full paths in row order. Row 0 is the parent when one exists, so indexes are shifted by one
	 * against the sorted names.
	 */
	private ArrayList<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_main);
		pathView = (TextView) findViewById(R.id.path);
		Button select = (Button) findViewById(R.id.fdButtonSelect);
		select.setOnClickListener(this);
		if (!getIntent().getBooleanExtra("CAN_SELECT_DIR", false))
			select.setVisibility(View.GONE);
		findViewById(R.id.fdButtonCancel).setOnClickListener(this);
		String start = getIntent().getStringExtra("START_PATH");
		// Without a start path the listing begins at the file system root.
		if (start == null)
			start = "/";
		getDir(start);
	}

	private void getDir(String path)
	{
		File dir = new File(path);
		File[] fs = dir.listFiles();
		// For an unreadable folder only a dialog is shown; currentPath, paths and the rows keep
		// the previous folder.
		if (fs == null)
		{
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.cant_read_folder, dir.getName()))
					.setPositiveButton("确定", null).show();
			return;
		}
		currentPath = path;
		pathView.setText(getString(R.string.location, path));
		ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
		for (File f : fs)
		{
			FileInfo info = new FileInfo();
			info.Name = f.getName();
			info.IsDirectory = f.isDirectory();
			infos.add(info);
		}
		// Sorted before paths is filled, so each path lines up with its row.
		Collections.sort(infos, new FileComparator());
		paths.clear();
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		if (dir.getParent() != null)
		{
			paths.add(dir.getParent());
			addRow(data, "../", R.drawable.folder);
		}
		for (FileInfo info : infos)
		{
			paths.add(FileUtil.combinPath(path, info.Name));
			addRow(data, info.Name, info.IsDirectory ? R.drawable.folder : R.drawable.doc);
		}
		setListAdapter(new SimpleAdapter(this, data, R.layout.file_dialog_row,
				new String[] { "icon", "name" }, new int[] { R.id.fdrowimage, R.id.fdrowtext }));
	}

	private void addRow(ArrayList<HashMap<String, Object>> data, String name, int icon)
	{
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("icon", icon);
		item.put("name", name);
		data.add(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File file = new File(paths.get(position));
		// Checked on the file system at tap time, so "../" and plain folders both go through
		// getDir.
		if (file.isDirectory())
			getDir(file.getPath());
		else
			finishWith(file.getPath());
	}

	private void finishWith(String path)
	{
		Intent data = new Intent();
		data.putExtra("RESULT_PATH", path);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.fdButtonSelect:
				// Returns the folder whose listing is on screen.
				finishWith(currentPath);
				break;
			case R.id.fdButtonCancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}
}
