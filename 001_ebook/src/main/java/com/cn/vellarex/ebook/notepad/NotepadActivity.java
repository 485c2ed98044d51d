/*
 * A notebook screen listing text and drawing notes from the "notepad" table. Text notes are edited
 * in an inline panel (notepad) that takes the place of the list panel (notepad_parent); drawings
 * go through FingerActivity with request code 808 and return through onActivityResult. The field
 * path holds the key of the note being edited: empty means the next save inserts a row keyed by
 * the current time, otherwise that row is updated. After each write invalidate re-queries and
 * replaces cursor and adapter, which the click and delete handlers index by list position. Upload
 * sends the last saved text from a background thread and reports through toasts.
 */
package com.cn.vellarex.ebook.notepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cn.vellarex.ebook.EbookActivity;
import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SupperActivity;
import com.cn.vellarex.ebook.database.Database;
import com.cn.vellarex.ebook.read.RNotepadAdapter;
import com.cn.vellarex.ebook.utils.NoteUtils;
import com.cn.vellarex.ebook.utils.Utils;

public class NotepadActivity extends SupperActivity implements View.OnClickListener {
	Database db;
	Cursor cursor;
	Activity activity;
	EditText notepad_edit;
	LinearLayout notepad_parent;
	LinearLayout notepad;
	ListView notepad_list;
	String bookid;
	RNotepadAdapter adapter;
	int pageid;
	private AlertDialog mDialog;
	/**
	 * Receives uploadNotepad's results: 10000 when the post returns 1, -11000 when it returns 0,
	 * -10000 otherwise.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 10000:
				Toast.makeText(activity, "云同步成功", Toast.LENGTH_SHORT).show();
				break;
			case -10000:
				Toast.makeText(activity, "云同步失败", Toast.LENGTH_SHORT).show();
				break;
			case -11000:
				Toast.makeText(activity, "请登陆后再上传", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10000) {
				Toast.makeText(activity, "上传成功", Toast.LENGTH_SHORT).show();
			} else if (msg.what == -10000) {
				Toast.makeText(activity, "上传失败", Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * Key of the open note, or "" for a new one; item clicks set it, while add and drawing clear
	 * it.
	 */
	String path = "";
	/**
	 * Last text read from the editor by storeNotepad(); uploadNotepad sends this value.
	 */
	String content = "";
	String time = System.currentTimeMillis() + "";
	String[] str = { "今日事今日毕", "今日事今日毕,莫待老时空追忆", "20121028", time };

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request 808 is handled; the drawing result arrives in the
		// "value" extra.
		switch (resultCode) {
		case Activity.RESULT_OK:
			if (808 == requestCode) {
				// This local hides the str field.
				String str = data.getStringExtra("value");
				storeNotepad(str);

			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeAlertDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notepad);
		activity = this;
		init();
	}

	private void init() {
		notepad_parent = (LinearLayout) findViewById(R.id.notepad_parent);
		notepad_edit = (EditText) findViewById(R.id.notepad_edit);
		notepad = (LinearLayout) findViewById(R.id.notepad);
		findViewById(R.id.notepad_return).setOnClickListener(NotepadActivity.this);
		findViewById(R.id.notepad_add).setOnClickListener(this);
		findViewById(R.id.notepad_upload).setOnClickListener(this);
		findViewById(R.id.notepad_store).setOnClickListener(this);
		findViewById(R.id.notepad_tuya).setOnClickListener(this);
		notepad_list = (ListView) findViewById(R.id.notepad_list);
		db = new Database(this);
		db.open();
		cursor = db.query("notepad");
		// List positions index this cursor, so it must be replaced together with the adapter.
		adapter = new RNotepadAdapter(activity, cursor);
		notepad_list.setAdapter(adapter);
		notepad_list.setOnItemClickListener(new MyOnItemClickListener());
		notepad_list.setOnItemLongClickListener(new MyOnItemLongClickListener());
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open editor, saving any text; only when the editor is already
		// hidden does the activity finish.
		if (!storeNotepad())
			super.onBackPressed();
	}

	/**
	 * Re-queries so that the list and the position-based click and delete handlers all see the
	 * same fresh rows.
	 */
	private void invalidate() {
		cursor = db.query("notepad");
		adapter = new RNotepadAdapter(activity, cursor);
		adapter.notifyDataSetChanged();
		adapter.notifyDataSetInvalidated();
		notepad_list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notepad_return:
			finish();
			break;
		case R.id.notepad_add:
			notepad_parent.setVisibility(View.GONE);
			notepad.setVisibility(View.VISIBLE);
			// Clearing path makes the next save insert rather than overwrite the last opened note.
			path = "";
			notepad_edit.setText("");
			break;
		case R.id.notepad_store:
			storeNotepad();
			break;
		case R.id.notepad_tuya:
			notepad_parent.setVisibility(View.VISIBLE);
			notepad.setVisibility(View.GONE);
			// The drawing is a new note, not an update of the last opened one.
			path = "";
			Intent intent = new Intent();
			intent.setClass(activity, FingerActivity.class);
			activity.startActivityForResult(intent, 808);
			break;
		case R.id.notepad_upload:
			// Saving first refreshes content from the editor; if the editor is hidden, content
			// keeps its previous text and that is what gets uploaded.
			storeNotepad();
			uploadNotepad();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true whenever the editor was open, whether it saved or only closed; false tells
	 * onBackPressed to finish.
	 */
	private boolean storeNotepad() {
		if (notepad.getVisibility() == View.VISIBLE) {
			String[] arr = new String[4];
			content = notepad_edit.getText().toString();
			if (content == null || content.equals("")) {
				notepad.setVisibility(View.GONE);
				notepad_parent.setVisibility(View.VISIBLE);
			} else {
				// A 15-character text is kept whole as the title, while a 16-character one is cut
				// to its first 14.
				arr[0] = (content.length() > 15 ? (content.substring(0, 14))
						: content);
				arr[1] = content;
				arr[2] = Utils.getCurrDate();
				// The new key is the current millisecond time as a string; an existing key updates
				// that row in place.
				if (path.equals("")) {
					arr[3] = System.currentTimeMillis() + "";
					db.insert(arr, "notepad");
				} else {
					arr[3] = path;
					db.update(arr, null, path, "notepad");
				}
				notepad.setVisibility(View.GONE);
				notepad_parent.setVisibility(View.VISIBLE);
				invalidate();
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * An empty drawing result deletes the note being edited, if there is one; otherwise it is
	 * stored like text, but the title cap is 150, with longer text cut to 149 characters.
	 */
	private boolean storeNotepad(String cs) {
		if (cs == null || cs.equals("")) {
			if (path != null && !path.equals("")) {
				db.delete(null, path, "notepad");
			}
			invalidate();

		} else {
			String[] arr = new String[4];
			arr[0] = (cs.length() > 150 ? (cs.substring(0, 149)) : cs);
			arr[1] = cs;
			arr[2] = Utils.getCurrDate();
			if (path.equals("")) {
				arr[3] = System.currentTimeMillis() + "";
				db.insert(arr, "notepad");
			} else {
				arr[3] = path;
				db.update(arr, null, path, "notepad");
			}
			notepad.setVisibility(View.GONE);
			notepad_parent.setVisibility(View.VISIBLE);
			invalidate();
		}
		return true;
	}

	private void uploadNotepad() {
		// content is the last text read by storeNotepad. Newlines become "</br>" and spaces
		// "&nbsp;" before posting.
		if (content != null && !content.equals("")) {
			String str[] = content.split("\n");
			content = content.replaceAll("\n", "</br>");
			content = content.replaceAll(" ", "&nbsp;");
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					// Spins until EbookActivity.isLogin turns true, setting Global.isStart while
					// waiting and clearing it once login is seen.
					while (!EbookActivity.isLogin) {
						if (!Global.isStart)
							Global.isStart = true;
					}
					Global.isStart = false;
					// Only the edited content is posted; the result flag selects which toast
					// handler shows.
					int flag = NoteUtils.doPostWithFile(null, content, null,
							null);
					if (flag == 0) {
						handler.sendEmptyMessage(-11000);
					} else if (flag == 1) {
						handler.sendEmptyMessage(10000);
						// Nothing is left for this thread's looper, so the loop ends at once.
						Looper.myLooper().quit();
						Looper.loop();
					} else {
						handler.sendEmptyMessage(-10000);
					}
				}
			}.start();
		} else {
			Toast.makeText(this, "没有作下任何信息", Toast.LENGTH_SHORT).show();
		}
	}

	private void showDeleteDialog(final int position) {
		// While mDialog is set, further long presses do nothing; the dismiss listener clears it so
		// the next press can build a new dialog.
		if (mDialog == null) {
			mDialog = new AlertDialog.Builder(this).create();
			WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
			// Makes the dialog window half transparent.
			lp.alpha = 0.5f;
			mDialog.getWindow().setAttributes(lp);
			mDialog.setMessage("确定删除此条记录？");
			mDialog.setTitle("删除");
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setCancelable(true);
			mDialog.setCanceledOnTouchOutside(true);
			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialog = null;
				}
			});
			mDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// position indexes the current cursor, which matches the list because
					// invalidate always replaces both together.
					cursor.moveToPosition(position);
					String path = cursor.getString(cursor.getColumnIndex("path"));
					db.delete(null, path, "notepad");
					invalidate();
				}
			});
			mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mDialog.show();
		}
	}

	/**
	 * Called from onDestroy so an open dialog does not outlive the activity's window.
	 */
	private void closeAlertDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			showDeleteDialog(position);
			// Consumed, so the press does not also open the note.
			return true;
		}
	}

	class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Opening a note sets path, so a later save updates this row instead of inserting.
			cursor.moveToPosition(position);
			String content2 = cursor.getString(cursor.getColumnIndex("content"));
			path = cursor.getString(cursor.getColumnIndex("path"));
			// Content containing ".png" is treated as a drawing and reopened in FingerActivity;
			// anything else loads into the text editor.
			if (content2.contains(".png")) {
				Intent intent = new Intent();
				intent.setClass(activity, FingerActivity.class);
				intent.putExtra("content", content2);
				activity.startActivityForResult(intent, 808);
			} else {
				notepad_parent.setVisibility(View.GONE);
				notepad.setVisibility(View.VISIBLE);
				notepad_edit.setText(content2);
			}
		}

	}
}
