/*
 * Builds its content in code: a row of five colour swatches above a row of five font sizes, each
 * button taking an equal share of its row's width. The colour and size given to the constructor
 * are only marked and carried along. Every click calls the listener with one new value and the
 * other as given, then dismisses the dialog.
 */
package com.cn.vellarex.ebook.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Lets the user pick a colour or a font size. Either choice is reported at once, together with
 * the other value unchanged, and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int colour, int font);
	}

	private static final int[] COLOURS = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK};
	private static final int[] FONTS = {16, 20, 24, 28, 32};

	/**
	 * Must be non-null, as every button calls it.
	 */
	private OnColorChangedListener mListener;
	private int mColour;
	private int mFont;
	private String mTitle;

	public ColorPickerDialog(Context context, int colour, int font, String title, OnColorChangedListener listener) {
		super(context);
		mColour = colour;
		mFont = font;
		mTitle = title;
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitle);
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);

		LinearLayout colours = new LinearLayout(getContext());
		for (final int colour : COLOURS) {
			Button swatch = new Button(getContext());
			swatch.setBackgroundColor(colour);
			// The current colour is marked.
			swatch.setText(colour == mColour ? "✓" : "");
			// Only an exact match is marked, so a colour not among the five leaves every swatch
			// blank; white text on the two dark swatches keeps the mark readable.
			swatch.setTextColor(colour == Color.BLACK || colour == Color.BLUE ? Color.WHITE : Color.BLACK);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mListener.colorChanged(colour, mFont);
					dismiss();
				}
			});
			colours.addView(swatch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		content.addView(colours);

		LinearLayout fonts = new LinearLayout(getContext());
		for (final int font : FONTS) {
			Button size = new Button(getContext());
			size.setText(String.valueOf(font));
			// The current size is marked by a larger label, 20 against 14, not by the size the
			// label names.
			size.setTextSize(font == mFont ? 20 : 14);
			size.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mListener.colorChanged(mColour, font);
					dismiss();
				}
			});
			fonts.addView(size, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		content.addView(fonts);

		setContentView(content);
	}
}
