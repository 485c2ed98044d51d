/*
 * Shows a FingerView wired to a FingerEditText and the delete button, and hands the edited text
 * back to the caller. When an existing note is continued, the picture paths in its text become
 * image spans, so the drawings show as pictures. The text underneath still holds the paths, and
 * those are what is returned.
 */
package com.cn.vellarex.ebook.notepad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.utils.NoteUtils;
import com.cn.vellarex.ebook.widget.FingerEditText;
import com.cn.vellarex.ebook.widget.FingerView;

import java.io.File;
import java.util.ArrayList;

/**
 * Drawing screen of the notepad. The extra "content" is the text of a drawn note to go on with.
 * The finish button returns RESULT_OK with extra "value": the text, whose .png paths are the
 * drawings, or "" when everything was deleted. Back leaves without a result.
 */
public class FingerActivity extends Activity {

	private FingerEditText fingerEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuya_finger_layout);
		fingerEditText = (FingerEditText) findViewById(R.id.fingerEditText);
		FingerView fingerView = (FingerView) findViewById(R.id.fingerView);
		fingerView.setViewFlower(null, fingerEditText,
				(Button) findViewById(R.id.button_delete));
		findViewById(R.id.sendbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishWithValue();
			}
		});
		String content = getIntent().getStringExtra("content");
		if (content != null) {
			fingerEditText.setText(showPictures(content));
			// The cursor goes to the end, so input continues after the existing content.
			fingerEditText.setSelection(fingerEditText.length());
		}
	}

	/**
	 * The content with every path of an existing picture shown as that picture.
	 */
	private SpannableString showPictures(String content) {
		SpannableString ss = new SpannableString(content);
		ArrayList<String> paths = NoteUtils.regMatchers(content);
		// from moves past each match. If regMatchers lists a path twice, the spans go on its first
		// and then its second occurrence, not on the first one twice. For example, "a.png a.png"
		// gets spans at 0..5 and 6..11.
		int from = 0;
		for (String s : paths) {
			int start = content.indexOf(s, from);
			// A path not found after from is skipped and from stays put, so later paths are still
			// searched for.
			if (start == -1) {
				continue;
			}
			from = start + s.length();
			if (new File(s).exists()) {
				// A file that decodes to null keeps its path as plain text.
				Bitmap bt = BitmapFactory.decodeFile(s);
				if (bt != null) {
					ss.setSpan(new ImageSpan(bt, ImageSpan.ALIGN_BOTTOM), start,
							from, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return ss;
	}

	private void finishWithValue() {
		Intent data = new Intent();
		data.putExtra("value", fingerEditText.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}

}
