/*
 * Builds a new page view for every request. ParseData gives the page bytes from the book name,
 * page index, book id and key, and these are decoded into a bitmap. The view's size follows the
 * bitmap, or the screen when decoding fails. The count comes from the total given at construction.
 */
package com.cn.vellarex.ebook.read;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.parse.ParseData;
import com.cn.vellarex.ebook.view.MyImageView;

/**
 * Pages of the book for MyGallery: item i is a MyImageView with id i showing page i, decoded from
 * what ParseData gives for that page.
 */
public class GalleryAdapter extends BaseAdapter {
	private ReadActivity activity;
	private ParseData pd;
	private String bookName;
	private String bookId;
	private String key;
	private int total;

	public GalleryAdapter(ReadActivity activity, ParseData pd, String bookPath, String bookName, String bookId, String key, int total) {
		this.activity = activity;
		this.pd = pd;
		this.bookName = bookName;
		this.bookId = bookId;
		this.key = key;
		this.total = total;
	}

	@Override
	public int getCount() {
		return total;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each page keeps its own view, because its id and note stack belong to that page.
		Bitmap bitmap = null;
		// The page goes to ParseData as a decimal string, so position 3 asks for "3".
		byte[] data = pd.parse(bookName, "" + position, bookId, key);
		if (data != null && data.length > 0) {
			// Bytes that are not an image make decode return null, the same result as no bytes at
			// all.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		MyImageView imageView;
		if (bitmap != null) {
			imageView = new MyImageView(activity, bitmap.getWidth(), bitmap.getHeight(), position);
		} else {
			// A page that cannot be decoded stays blank, sized to the screen.
			imageView = new MyImageView(activity, Global.screenx, Global.screeny, position);
		}
		// Fills the gallery slot whatever the bitmap's own size is.
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		return imageView;
	}
}
