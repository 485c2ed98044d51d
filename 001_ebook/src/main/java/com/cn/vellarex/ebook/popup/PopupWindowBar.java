/*
 * Holds the content view and a QuickAction built on it, stored in mQAWindow from BasePopupBar. The
 * constructor builds both, and changeBackground swaps the frame.
 */
package com.cn.vellarex.ebook.popup;

import android.view.View;

import com.cn.vellarex.ebook.R;

/**
 * Base of the reader's toolbar popups. The content view is shown in a QuickAction at the anchor;
 * subclasses look up their views in initViews, after calling super.initViews().
 */
public class PopupWindowBar extends BasePopupBar {

    /**
     * The popup's content, and the view whose background changeBackground sets.
     */
    protected View mPopubView;

    public PopupWindowBar(View anchor, View content)
    {
        mPopubView = content;
        mQAWindow = new QuickAction(anchor, content);
    }

    public void initViews()
    {
    }

    /**
     * Frames the content for the read mode; 1 is night mode.
     */
    public void changeBackground(int readMode)
    {
        if (readMode == 1)
        {
            mPopubView.setBackgroundResource(R.drawable.popup_night);
        }
        else
        {
            mPopubView.setBackgroundResource(R.drawable.popup);
        }
    }
}
