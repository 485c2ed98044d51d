/*
 * Forwards dismiss, mode, vertical offset and show to the QuickAction held in mQAWindow. While
 * that field is null, every call does nothing.
 */
package com.cn.vellarex.ebook.popup;

public class BasePopupBar {

    protected QuickAction mQAWindow;

    public void dismiss()
    {
        if (mQAWindow != null)
        {
            mQAWindow.dismiss();
        }
    }

    public void setMode(int nMode)
    {
        if (mQAWindow != null)
        {
            mQAWindow.setMode(nMode);
        }
    }

    public void setOffsetY(int posOffsetY)
    {
        if (mQAWindow != null)
        {
            mQAWindow.setOffsetY(posOffsetY);
        }
    }

    public void show()
    {
        if (mQAWindow != null)
        {
            mQAWindow.show();
        }
    }
}
