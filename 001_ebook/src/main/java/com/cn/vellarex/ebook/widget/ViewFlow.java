/*
 * Keeps at most one child, the view for position, replaced whole on every switch. Touches reach
 * the child until onInterceptTouchEvent sees a mostly horizontal move past the touch slop. From
 * then on, onTouchEvent drags the content with scrollTo and may show a neighbour on release. The
 * DataSetObserver registered with the adapter keeps position within range when the data changes.
 */
package com.cn.vellarex.ebook.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one view of its adapter at a time. A horizontal swipe of a quarter of its width goes to
 * the next or the previous position. Each position gets a view of its own from the adapter (no
 * convertView): a view handed back would still carry the text watchers of the page it showed.
 */
public class ViewFlow extends FrameLayout {

	public interface ViewSwitchListener {
		/**
		 * Called for every view shown, the first one included.
		 */
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private ViewSwitchListener listener;
	private View current;
	/**
	 * Meaningful only while current is non-null; clear() puts it back to 0.
	 */
	private int position;
	private float downX;
	private float downY;
	private boolean dragging;
	private int touchSlop;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The list may have grown or shrunk: show a page if there was none, and keep the
			// position inside it.
			int count = adapter.getCount();
			if (count == 0) {
				clear();
			} else if (current == null || position >= count) {
				// Example: on position 4 of five, shrinking to three shows position 2. While
				// position is still in range nothing is rebuilt, so the shown view is not
				// refreshed.
				show(Math.min(position, count - 1));
			}
		}

		@Override
		public void onInvalidated() {
			clear();
		}
	};

	public ViewFlow(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * null empties the flow. Otherwise the adapter's first view is shown.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			// The old adapter is detached first, so its later changes no longer move this flow.
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			if (adapter.getCount() > 0) {
				show(0);
			}
		}
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		this.listener = listener;
	}

	private void clear() {
		removeAllViews();
		current = null;
		position = 0;
	}

	private void show(int newPosition) {
		// The new view is taken before the old one is removed, and the listener runs after
		// addView, so it receives the view already added as the child.
		View view = adapter.getView(newPosition, null, this);
		removeAllViews();
		addView(view, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		current = view;
		position = newPosition;
		if (listener != null) {
			listener.onSwitched(view, newPosition);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			// A mostly horizontal move is taken from the page as a swipe.
			if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				dragging = true;
			}
			break;
		}
		// Once this returns true, the rest of the gesture goes to onTouchEvent and the child
		// receives a cancel.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null || current == null) {
			return false;
		}
		float dx = ev.getX() - downX;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once past the slop, the page follows the finger with a negative scroll: dragging 50
			// pixels right scrolls to -50, moving the content right.
			if (!dragging && Math.abs(dx) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// The page follows the finger until it is let go.
				scrollTo((int) -dx, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancelled drag snaps back without switching.
			scrollTo(0, 0);
			if (dragging && ev.getAction() == MotionEvent.ACTION_UP) {
				// The threshold is a quarter of the width: on a 480-pixel view, a release at dx
				// -150 shows the next page and -100 springs back. The first and last pages never
				// wrap.
				if (dx < -getWidth() / 4 && position < adapter.getCount() - 1) {
					show(position + 1);
				} else if (dx > getWidth() / 4 && position > 0) {
					show(position - 1);
				}
			}
			dragging = false;
			break;
		}
		return true;
	}

}
