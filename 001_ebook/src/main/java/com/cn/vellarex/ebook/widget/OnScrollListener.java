/*
 * Three callbacks that carry no data and return nothing.
 */
package com.cn.vellarex.ebook.widget;

/**
 * Callback interface; every implementer must provide all three notifications.
 */
public interface OnScrollListener {
    void onScroll();
    void onLeft();
    void onRight();
}
