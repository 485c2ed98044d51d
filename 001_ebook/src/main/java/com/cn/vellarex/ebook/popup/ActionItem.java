/*
 * Holds one popup action: an icon, a title, a click listener and a tag. Every field is null until
 * set, and the icon-only constructor leaves the other three unset.
 */
package com.cn.vellarex.ebook.popup;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
    private Drawable icon;
    private String title;
    private View.OnClickListener listener;
    /**
     * Carries a caller-defined value with the item; nothing in this class reads it.
     */
    private Object tag;

    public ActionItem() {
    }

    public ActionItem(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return icon;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

     public Object getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
