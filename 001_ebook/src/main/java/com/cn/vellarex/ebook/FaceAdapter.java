/*
 * Gallery adapter for skin thumbnails: slot 0 shows a built-in bookshelf image, and each later
 * slot decodes a file from the skin folder. The constructor stores that folder's file list in
 * Global.faces.
 */
package com.cn.vellarex.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.cn.vellarex.ebook.file.FileUtil;

/**
 * 类功能描述：皮肤图片填充适配器
 * 
 */
public class FaceAdapter extends BaseAdapter {
	public FaceAdapter(Context c){
		context = c;
		// Field initializers run before this constructor body, so path has already been built from
		// Global.dirPath by this point.
		Global.faces = FileUtil.getImages(path, true);
	}
	
	public int getCount() {
		// One extra slot is added for the built-in image; e.g. three skin files give a count of 4,
		// and position 2 reads faces.get(1).
		return Global.faces.size()+1;
	}

	public Object getItem(int i) {
		return i;
	}

	public long getItemId(int i) {
		return i;
	}
	private String path=Global.dirPath+"/skin";
	public View getView(int position, View convertView, ViewGroup parent) {
		 
		ImageView imageView = (ImageView)convertView;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outHeight=100;
		options.outWidth=100;
		// Decodes at one eighth of each side, e.g. 800x480 becomes 100x60, before the result is
		// scaled to a fixed 50x50 that ignores the aspect ratio.
		options.inSampleSize=8;
		options.inJustDecodeBounds=false;
		Bitmap  bmp = null;
		if(position==0)
			bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.bookshelf_layer_center,options);
		else
		bmp = BitmapFactory.decodeFile(Global.faces.get(position-1), options);
		if(bmp!=null)
			bmp=Bitmap.createScaledBitmap(bmp,50,50,true);
        
		if(imageView==null)
			imageView = new ImageView(context);
		imageView.setLayoutParams(new Gallery.LayoutParams(100,100));
		imageView.setAdjustViewBounds(false);
		imageView.setPadding(12, 0, 12, 0);
		imageView.setImageBitmap(bmp);
		return imageView;
	}
	private Context context;
}
