/*
 * Builds the preference screen from R.xml.setting and puts a skin gallery above it as a list
 * header. Picking a skin writes its position straight into the shared Global.index.
 */
package com.cn.vellarex.ebook.setting;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.Toast;

import com.cn.vellarex.ebook.FaceAdapter;
import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;

/**
 * 设置：用户名、密码、域名、数据库，以及书架皮肤
 */
public class SettingActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
		// The skin gallery heads the list: position 0 is the built-in shelf, n the skin faces[n-1].
		View head = getLayoutInflater().inflate(R.layout.preference_head, null);
		Gallery gallery = (Gallery) head.findViewById(R.id.gallery);
		gallery.setAdapter(new FaceAdapter(this));
		// Only a stored index from 1 to faces.size() is preselected: with three faces, 3 selects
		// the last skin, while 0 or 4 leaves the gallery on its first item.
		if (Global.index > 0 && Global.index <= Global.faces.size())
			gallery.setSelection(Global.index);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Global.index = position;
				Toast.makeText(SettingActivity.this, "已更换书架皮肤", Toast.LENGTH_SHORT).show();
			}
		});
		// false makes the header unselectable as a list row, so only the gallery inside it takes
		// taps.
		getListView().addHeaderView(head, null, false);
	}
}
