/*
 * Places an image view at an absolute spot with its own size, 140 by 64 by default. setPosition
 * turns a top-left point into full bounds from the stored width and height, and onDraw reapplies
 * those bounds before each draw.
 */
package com.cn.vellarex.ebook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.widget.ImageView;

public class DynamicImageView extends ImageView {
	
    private int mBottom;
    private int mHeight;
    private int mLeft;
    private int mRight;
    private int mTop;
    private int mWidth;
    
    public DynamicImageView(Context context) {
        super(context);
        this.mBottom = 0;
        this.mHeight = 64;
        this.mLeft = 0;
        this.mRight = 0;
        this.mTop = 0;
        this.mWidth = 140;
    }

    public Point getLeftTopPoint() {
        return new Point(this.mLeft, this.mTop);
    }

    public Point getRightBottomPoint() {
        return new Point(this.mRight, this.mBottom);
    }

    public int getmHeight() {
        return this.mHeight;
    }

    public int getmWidth() {
        return this.mWidth;
    }

    /**
     * Laying out again here puts the view back to the stored rectangle on each draw, whatever
     * bounds its parent last gave it.
     */
    protected void onDraw(Canvas canvas) {
        layout(this.mLeft, this.mTop, this.mRight, this.mBottom);
        super.onDraw(canvas);
    }

    /**
     * Example: with the default size, setPosition(10, 20) gives bounds from 10,20 to 150,84.
     */
    public void setPosition(int left, int top) {
        this.mLeft = left;
        this.mTop = top;
        this.mBottom = (this.mHeight + top);
        this.mRight = (this.mWidth + left);
        layout(this.mLeft, this.mTop, this.mRight, this.mBottom);
        invalidate();
    }

    /**
     * A zero leaves that side unchanged, and the new size takes effect only at the next
     * setPosition.
     */
    public void setViewSize(int width, int height) {
        if (width != 0) {
            this.mWidth = width;
        }
        if (height != 0) {
            this.mHeight = height;
        }
    }

    public void setmHeight(int mHeight) {
        this.mHeight = mHeight;
    }

    public void setmWidth(int mWidth) {
        this.mWidth = mWidth;
    }
}
