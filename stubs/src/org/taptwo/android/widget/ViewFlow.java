/*
 * Stand-in for the outside view library's ViewFlow (org.taptwo.android.widget), which no package
 * registry serves: a small working replacement with the members ReadStory calls. It shows one
 * adapter page at a time, turns to the next or previous page on a horizontal swipe or on
 * snapToScreen, and tells the ViewSwitchListener which page is shown.
 */
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class ViewFlow extends FrameLayout {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	/** The page shown now. */
	public int mCurrentScreen;
	private Adapter adapter;
	private ViewSwitchListener switchListener;
	private View page;
	private float downX;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		mCurrentScreen = 0;
		show(0);
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		switchListener = listener;
	}

	/** Shows the given page, kept within the adapter's pages, and reports it if it changed. */
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, adapter.getCount() - 1));
		if (whichScreen == mCurrentScreen)
			return;
		mCurrentScreen = whichScreen;
		show(whichScreen);
		if (switchListener != null)
			switchListener.onSwitched(page, whichScreen);
	}

	/**
	 * This stub swaps the page at once, unlike the library's ViewFlow, which scrolls to it.
	 */
	private void show(int position) {
		View old = page;
		page = adapter.getView(position, old, this);
		if (page != old) {
			removeAllViews();
			addView(page);
		}
	}

	/** A drag to the left turns to the next page, a drag to the right to the previous one. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			// Here any drag past touch slop turns a page, while the library weighs fling velocity
			// and otherwise snaps to the nearest page.
			if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				snapToScreen(mCurrentScreen + (dx < 0 ? 1 : -1));
		}
		return true;
	}
}
