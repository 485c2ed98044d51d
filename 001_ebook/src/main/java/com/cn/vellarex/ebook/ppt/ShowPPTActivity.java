/*
 * Full-screen slide viewer: it loads the image list for the intent's "path" extra into
 * Global.pptImages and puts the first image into the ViewFlipper. After that, PPTImageView drives
 * paging by changing the public mIndexHelpPic and calling createImageView for each new slide.
 */
package com.cn.vellarex.ebook.ppt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.cn.vellarex.ebook.Global;
import com.cn.vellarex.ebook.R;
import com.cn.vellarex.ebook.SupperActivity;
import com.cn.vellarex.ebook.file.FileUtil;

public class ShowPPTActivity extends SupperActivity {
	private Activity activity;
	private String path;
	private ViewFlipper flipper;
	
	public int mIndexHelpPic=0;	// 当前显示图片的索引
	private int mScreenWidth;	// 屏幕宽度
	private int mScreenHeight;	// 屏幕高度
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires the no-title request before setContentView; making it after throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.ppt);

		this.activity = this;
		mIndexHelpPic = 0;	// 初始化索引
		
		// 获取屏幕高度和宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		// The screen size is floored at 240x320 and becomes each slide's maximum bounds in
		// createImageView.
		if (mScreenWidth < 240) mScreenWidth = 240;
		if (mScreenHeight < 320) mScreenHeight = 320;
		
		path=getIntent().getStringExtra("path");
		Global.pptImages=FileUtil.getImages(path, false);
		
		flipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		
		// With a null or empty list the flipper stays empty, so no slide exists to receive swipes.
		if (Global.pptImages!=null&&Global.pptImages.size()>0) {
			flipper.addView(createImageView(Global.pptImages.get(mIndexHelpPic)),
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
		}
	}
	
	/**
	 * 根据图片路径创建图片视图
	 * @param path 图片的存放路径
	 */
	public View createImageView(String path) {
		// Decodes the whole file on every call. setMaxWidth and setMaxHeight only take effect
		// because adjustViewBounds is on.
		PPTImageView img = new PPTImageView(this,flipper);
		Bitmap bp=BitmapFactory.decodeFile(path);
		img.setImageBitmap(bp);
		img.setAdjustViewBounds(true);
		img.setMaxWidth(mScreenWidth);
		img.setMaxHeight(mScreenHeight);
		img.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return img;
	}
}
