/*
 * Builds the note list popup fresh on each showNoteList call, styled by mReadMode, with the
 * view/hide label taken from mViewNote. The setters must run first: book_path is read when the
 * rows load, and actionListener when any button or row is used. readNotes collects the folder's
 * numbered .npd files in numeric page order and turns each into a row map through NoteUtils. A row
 * tap sends that row's page. Every confirmed action except the view/hide toggle closes the popup.
 */
package com.cn.vellarex.ebook.popup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.listener.ReaderViewActionListener;
import com.cn.vellarex.ebook.read.BookNoteAdapter;
import com.cn.vellarex.ebook.read.ReadActivity;
import com.cn.vellarex.ebook.utils.NoteUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the noted pages of the book (the "<page>.npd" files in the book folder). Its buttons and
 * rows report to the listener's onNotifyMessage: what 1 hides (arg1 0) or shows (arg1 1) the
 * notes, what 2 clears the current page's notes, what 3 jumps to page arg1, what 4 opens the book's
 * notepad (btnMyNote).
 */
public class NoteListPopupWindow {

	private ReadActivity mActivity;
	private ReaderViewActionListener actionListener;
	/**
	 * Any value other than 1 gets the day look.
	 */
	private int mReadMode = 0;
	/**
	 * Kept across showings, so the next popup opens with the label the last toggle left.
	 */
	private boolean mViewNote = true;
	private String book_path;
	/**
	 * Set only at the end of showNoteList; the listeners that dismiss it can fire only after that.
	 */
	private PopupWindow mWindow;

	public NoteListPopupWindow(ReadActivity activity)
	{
		mActivity = activity;
	}

	public void setReadMode(int nReadMode)
	{
		mReadMode = nReadMode;
	}

	public void setReaderViewActionListener(ReaderViewActionListener actionListener)
	{
		this.actionListener = actionListener;
	}

	public void setViewNote(boolean viewNote)
	{
		mViewNote = viewNote;
	}

	public void setBook_path(String book_path)
	{
		this.book_path = book_path;
	}

	public void showNoteList(View anchor)
	{
		View view = LayoutInflater.from(mActivity).inflate(R.layout.book_note_list_popup, null);
		TextView title = (TextView) view.findViewById(R.id.note_list_tv_title);
		final Button btnViewHide = (Button) view.findViewById(R.id.btn_view_hide_note);
		Button btnDelete = (Button) view.findViewById(R.id.btn_delete_all_note);
		ListView list = (ListView) view.findViewById(R.id.note_list_lv_list);

		// 1 为黑夜模式
		if (mReadMode == 1) {
			view.setBackgroundResource(R.drawable.epub_lum_back_nightmode);
			list.setDivider(new ColorDrawable(mActivity.getResources().getColor(R.color.divider_color_night)));
			list.setDividerHeight(1);
			title.setTextColor(mActivity.getResources().getColor(R.color.night_mode_text_color));
		} else {
			view.setBackgroundResource(R.drawable.epub_lum_back);
			title.setTextColor(mActivity.getResources().getColor(R.color.read_set_text_color));
		}

		btnViewHide.setText(mViewNote ? R.string.hide_note : R.string.view_note);
		btnViewHide.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is flipped before the message is built, so arg1 carries the new state.
				// For example, a popup showing notes (1) toggles to hiding and sends 0.
				mViewNote = !mViewNote;
				btnViewHide.setText(mViewNote ? R.string.hide_note : R.string.view_note);
				Message msg = Message.obtain();
				msg.what = 1;
				msg.arg1 = mViewNote ? 1 : 0;
				actionListener.onNotifyMessage(msg);
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The clear message is sent only after confirmation; cancel leaves the popup open.
				new AlertDialog.Builder(mActivity)
					.setTitle(R.string.note_alert)
					.setMessage(R.string.note_sure_to_delete_all)
					.setPositiveButton(R.string.note_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message msg = Message.obtain();
							msg.what = 2;
							actionListener.onNotifyMessage(msg);
							mWindow.dismiss();
						}
					})
					.setNegativeButton(R.string.note_cancle, null)
					.show();
			}
		});

		view.findViewById(R.id.btnMyNote).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Message msg = Message.obtain();
				msg.what = 4;
				actionListener.onNotifyMessage(msg);
				mWindow.dismiss();
			}
		});

		// Final so the row listener reads the same list the adapter shows, which keeps each
		// position matched to its row.
		final List<HashMap<String, Object>> notes = readNotes();
		BookNoteAdapter adapter = new BookNoteAdapter(mActivity, notes);
		adapter.setReadMode(mReadMode);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The file name is the 1-based page, which is what the reader's skip takes.
				Message msg = Message.obtain();
				msg.what = 3;
				// Every map must hold "pageNum" as a String of digits, or the cast or parse throws
				// here.
				msg.arg1 = Integer.parseInt((String) notes.get(position).get("pageNum"));
				actionListener.onNotifyMessage(msg);
				mWindow.dismiss();
			}
		});

		mWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		mWindow.setFocusable(true);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// Placed at x 0, with y just under the anchor's bottom edge, in screen coordinates.
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, location[1] + anchor.getHeight());
	}

	/**
	 * One map per note file, in page order, as NoteUtils.readNotes gives it.
	 */
	private List<HashMap<String, Object>> readNotes()
	{
		List<HashMap<String, Object>> notes = new ArrayList<HashMap<String, Object>>();
		File[] files = new File(book_path).listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				// For example, "12.npd" passes, while "a12.npd", "12.npd.bak" and an empty "3.npd"
				// are left out.
				String name = pathname.getName();
				// Only "<page>.npd" files with content.
				return name.endsWith(".npd") && pathname.length() > 0
						&& name.substring(0, name.length() - 4).matches("\\d+");
			}
		});
		// listFiles gives null when book_path is not a readable folder, and the popup then shows
		// an empty list.
		if (files == null) {
			return notes;
		}
		// Sorted by page number rather than by name, so "2.npd" comes before "10.npd".
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				return pageOf(lhs) - pageOf(rhs);
			}
		});
		for (File file : files) {
			HashMap<String, Object> map = NoteUtils.readNotes(mActivity, file);
			// A null map gets no row.
			if (map != null) {
				notes.add(map);
			}
		}
		return notes;
	}

	private static int pageOf(File file)
	{
		// Drops the four characters of ".npd". Callers pass only names the filter accepted, so
		// what remains is digits.
		String name = file.getName();
		return Integer.parseInt(name.substring(0, name.length() - 4));
	}
}
