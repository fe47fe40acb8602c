/*
 * A vertical layout that puts a collapsed header above a content view the subclass creates, and
 * turns a downward drag into pull-to-refresh. onInterceptTouchEvent decides from the slop and
 * isReadyForPull whether a drag starts. onTouchEvent then sizes the header from the finger travel
 * and, on release, either starts a refresh or collapses. mRefreshing blocks new drags until the
 * owner calls onRefreshComplete. The header texts live in LoadingLayout, which
 * getLoadingLayoutProxy exposes for changes.
 */
package com.fenletro.sdk.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可下拉刷新的视图: 从顶部下拉时露出头部, 拉过阈值后松开即刷新
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	// 手指移动距离与头部露出高度之比
	private static final float FRICTION = 2.0f;

	private final T mRefreshableView;
	private final LoadingLayout mHeader;
	private final int mTouchSlop;
	/**
	 * Header height needed for a refresh: 60 dp in pixels, for example 120 px at density 2, which
	 * the finger reaches after 240 px because of FRICTION.
	 */
	private final int mThreshold;
	private boolean mRefreshing;
	private boolean mBeingDragged;
	/**
	 * Both are set only on ACTION_DOWN, so the drag start test and the header height are measured
	 * from the down point.
	 */
	private float mInitialY, mLastY;
	private OnRefreshListener<T> mOnRefreshListener;
	protected OnLastItemVisibleListener mOnLastItemVisibleListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new LoadingLayout(context);
		// The header is added first so it sits above the content, and starts at height 0 so it
		// takes no room; the content below, with height 0 and weight 1, fills the rest.
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	// 内容已在顶部, 可以开始下拉
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public ILoadingLayout getLoadingLayoutProxy() {
		return mHeader;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	// 刷新完成, 收起头部
	public void onRefreshComplete() {
		mRefreshing = false;
		setHeaderHeight(0);
		mHeader.setState(mHeader.pullLabel);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// During a refresh no drag can start, so the header keeps the threshold height until
		// onRefreshComplete.
		if (mRefreshing) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = mLastY = event.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only on a downward move beyond the touch slop while the content is at
			// its top; upward moves and moves in the middle of the list stay with the child.
			if (!mBeingDragged && event.getY() - mLastY > mTouchSlop && isReadyForPull()) {
				mBeingDragged = true;
			}
			break;
		}
		// Returning true takes the rest of the gesture away from the child and sends it to
		// onTouchEvent.
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mBeingDragged) {
			return false;
		}
		// Half the finger travel from the down point, never negative: a finger 200 px below it
		// gives a 100 px header, and one above it gives 0.
		int pulled = Math.max(0, Math.round((event.getY() - mInitialY) / FRICTION));
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setHeaderHeight(pulled);
			// The label switches to the release text once the header reaches the threshold and
			// back if the finger returns.
			mHeader.setState(pulled >= mThreshold ? mHeader.releaseLabel : mHeader.pullLabel);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			// On release past the threshold, with a listener set, the header is held at the
			// threshold height with the refreshing text until onRefreshComplete. Otherwise it
			// collapses and no refresh happens, even past the threshold when no listener is set.
			if (pulled >= mThreshold && mOnRefreshListener != null) {
				mRefreshing = true;
				setHeaderHeight(mThreshold);
				mHeader.setState(mHeader.refreshingLabel);
				mOnRefreshListener.onRefresh(this);
			} else {
				setHeaderHeight(0);
			}
			return true;
		}
		// Other action values during a drag are consumed without any change.
		return true;
	}

	/**
	 * Changes the header's height through its layout params; setting them again makes the layout
	 * run anew.
	 */
	private void setHeaderHeight(int height) {
		LayoutParams params = (LayoutParams) mHeader.getLayoutParams();
		params.height = height;
		mHeader.setLayoutParams(params);
	}

	/**
	 * 下拉时露出的头部
	 */
	private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
		private final ImageView image;
		private final TextView label, subLabel;
		/**
		 * Texts for the three states. The outer class reads them directly for setState, and the
		 * setters below only replace the stored text, so a new label shows at the next state
		 * change.
		 */
		CharSequence pullLabel = "下拉刷新", releaseLabel = "松开刷新", refreshingLabel = "正在刷新...";

		LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			image = new ImageView(context);
			addView(image);
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			label = new TextView(context);
			subLabel = new TextView(context);
			subLabel.setVisibility(View.GONE);
			texts.addView(label);
			texts.addView(subLabel);
			addView(texts);
			label.setText(pullLabel);
		}

		void setState(CharSequence text) {
			label.setText(text);
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			this.pullLabel = pullLabel;
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			this.refreshingLabel = refreshingLabel;
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			this.releaseLabel = releaseLabel;
		}

		@Override
		public void setLastUpdatedLabel(CharSequence text) {
			subLabel.setText(text);
			// A null text hides the second line so it takes no space; any other text, even an
			// empty one, shows it.
			subLabel.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}

		@Override
		public void setLoadingDrawable(Drawable imageDrawable) {
			image.setImageDrawable(imageDrawable);
		}

		@Override
		public void setTextTypeface(Typeface tf) {
			label.setTypeface(tf);
			subLabel.setTypeface(tf);
		}
	}
}
