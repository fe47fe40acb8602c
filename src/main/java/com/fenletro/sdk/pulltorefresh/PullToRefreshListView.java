/*
 * Supplies a plain ListView as the refreshable content and decides when a pull may start. It also
 * watches scrolling and reports, once each time it happens, that the last item has come into view.
 */
package com.fenletro.sdk.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 可下拉刷新的ListView, 滚动到最后一项时通知OnLastItemVisibleListener
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean lastItemVisible;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// For example, with 20 items, first visible 15 and 5 visible, 15 + 5 >= 20, so the
				// last item is visible; an empty list never counts.
				boolean visible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
				// 最后一项刚出现时通知一次
				if (visible && !lastItemVisible && mOnLastItemVisibleListener != null) {
					mOnLastItemVisibleListener.onLastItemVisible();
				}
				// Remembered so that scrolling away and back fires again, while resting at the end
				// does not.
				lastItemVisible = visible;
			}
		});
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		// A list with no child views can always be pulled.
		if (listView.getChildCount() == 0) {
			return true;
		}
		// Otherwise a pull needs the first item at the top and not scrolled, even partly, under
		// the top padding.
		return listView.getFirstVisiblePosition() == 0
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}
}
