/*
 * A popup shown below its anchor item that offers five note colours; tapping a swatch sends that
 * colour to the ReaderViewActionListener and closes the popup. The background is chosen from the
 * read mode at the moment initViews runs. setReadMode therefore has to come before the views are
 * built to have any effect.
 */
package com.cn.vellarex.ebook.read;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.listener.ReaderViewActionListener;
import com.cn.vellarex.ebook.popup.PopupWindowBar;
import com.cn.vellarex.ebook.popup.QuickAction;

/**
 * Pen colour choice of the note toolbar. A swatch reports its colour through
 * onNoteAttrChange(1, colour), with the palette of NotePopViewContainer.
 */
public class NoteColorPopupWindow extends PopupWindowBar {

	private LinearLayout mLayoutNoteColorWinBack;
	private ReaderViewActionListener actionListener;
	/**
	 * Read only in initViews; any value other than 1 gives the plain epub_lum_back background.
	 */
	private int mReadMode = 0;

	public NoteColorPopupWindow(ReadActivity activity, View item, View parent)
	{
		super(item, parent);

		setMode(QuickAction.MODE_BELOW);
		setOffsetY(10);
	}

	@Override
	public void initViews()
	{
		super.initViews();
		mLayoutNoteColorWinBack = (LinearLayout) mPopubView.findViewById(R.id.note_color_win_back);
		// 1 为黑夜模式
		if (mReadMode == 1) {
			mLayoutNoteColorWinBack.setBackgroundResource(R.drawable.epub_lum_back_nightmode);
		} else {
			mLayoutNoteColorWinBack.setBackgroundResource(R.drawable.epub_lum_back);
		}
		// Half transparent, as the note colours are everywhere else.
		initSwatch(R.id.mNoteColorDlgToRed, Color.RED, 0x80ff0000);
		initSwatch(R.id.mNoteColorDlgToYel, Color.YELLOW, 0x80ffff00);
		initSwatch(R.id.mNoteColorDlgToGrn, Color.GREEN, 0x8035ff43);
		initSwatch(R.id.mNoteColorDlgToBlu, Color.BLUE, 0x800000ff);
		initSwatch(R.id.mNoteColorDlgToBlk, Color.BLACK, 0x80000000);
	}

	private void initSwatch(int id, int shown, final int noteColor)
	{
		ImageButton swatch = (ImageButton) mPopubView.findViewById(id);
		// The button shows the opaque colour, while noteColor, the half-transparent one, is what
		// the listener receives.
		swatch.setBackgroundColor(shown);
		// actionListener is read when the click happens, not when the swatch is set up, so a
		// listener set after initViews still receives the colour.
		swatch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 1 表示调整颜色
				actionListener.onNoteAttrChange(1, noteColor);
				dismiss();
			}
		});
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
