/*
 * Wraps one PopupWindow around a content view. setMode and setOffsetY only store values that show
 * reads, so they must be called before show to take effect.
 */
package com.cn.vellarex.ebook.popup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup window that shows a content view next to an anchor view: below it in mode 1, above it
 * otherwise, moved a further offsetY pixels away from the anchor.
 */
public class QuickAction {

    public static final int MODE_ABOVE = 0;
    public static final int MODE_BELOW = 1;

    private View mAnchor;
    private PopupWindow mWindow;
    private int mMode = MODE_ABOVE;
    private int mOffsetY = 0;

    public QuickAction(View anchor, View content)
    {
        mAnchor = anchor;
        mWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background is needed for a touch outside the window to close it.
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.setOutsideTouchable(true);
        // Focusable so that text fields in the content can take input.
        mWindow.setFocusable(true);
    }

    public void dismiss()
    {
        mWindow.dismiss();
    }

    public void setMode(int nMode)
    {
        mMode = nMode;
    }

    public void setOffsetY(int posOffsetY)
    {
        mOffsetY = posOffsetY;
    }

    public void show()
    {
        int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);
        View content = mWindow.getContentView();
        // The content is measured with no limits to get its natural size, which show needs to
        // place it above the anchor.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int screenWidth = mAnchor.getRootView().getWidth();

        // Lined up with the anchor's left edge, kept inside the screen.
        int x = location[0];
        if (x + width > screenWidth)
        {
            // Pulled left to fit. For example, anchor x 300, width 200 and screen 480 give 500 >
            // 480, so x becomes 280.
            x = screenWidth - width;
        }
        if (x < 0)
        {
            // Content wider than the screen would get a negative x, so it is pinned to the left
            // edge.
            x = 0;
        }
        int y;
        if (mMode == MODE_BELOW)
        {
            y = location[1] + mAnchor.getHeight() + mOffsetY;
        }
        else
        {
            // The bottom edge sits offsetY above the anchor. For example, anchor top 800, height
            // 150 and offset 10 give y 640.
            y = location[1] - height - mOffsetY;
        }
        mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
    }
}
