/*
 * Shows one equal-width title per ViewPager page in a horizontally scrolling strip, with an
 * indicator bar under the current page. setViewPager needs the pager's adapter to be set already.
 * It rebuilds the tabs and registers a scroll listener that stores position and offset, recentres
 * the strip and invalidates. onDraw reads those two fields to place the bar. Tab clicks go through
 * the pager, so taps and swipes move the bar the same way.
 */
package com.fenletro.sdk.wedgit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * ViewPager上方的标签栏: 每页一个标题, 点击切换到该页, 指示条随页面移动
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	/**
	 * The scroll view's only child; child i is the tab for page i, which onDraw and the scroll
	 * listener both depend on.
	 */
	private final LinearLayout tabsContainer;
	private final Paint paint = new Paint();
	private ViewPager pager;
	private int currentPosition;
	/**
	 * Fraction of the way from currentPosition to the next page, 0 when the pager is settled.
	 */
	private float currentPositionOffset;
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	/**
	 * In pixels, applied with COMPLEX_UNIT_PX and not scaled by density.
	 */
	private int textSize = 16;
	/**
	 * Converted from dp once: at density 2 they are 6 and 2 px, and because the int cast
	 * truncates, at density 0.75 the underline is 0 px.
	 */
	private final int indicatorHeight, underlineHeight;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		// Without this the scroll view, being a ViewGroup, skips onDraw and the bar is never
		// painted.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		float density = getResources().getDisplayMetrics().density;
		indicatorHeight = (int) (3 * density);
		underlineHeight = (int) (1 * density);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				View tab = tabsContainer.getChildAt(position);
				if (tab != null) {
					// Centres the point that moves across the tab: with left 200, width 100,
					// offset 0.5 and strip width 300, this gives 200 + 50 - 150 + 50 = 150.
					scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 2 + tab.getWidth() / 2, 0);
				}
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Cleared first so that a second call does not duplicate the tabs.
		tabsContainer.removeAllViews();
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabsContainer.getChildCount() == 0) {
			return;
		}
		int height = getHeight();
		View tab = tabsContainer.getChildAt(currentPosition);
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		// Blends toward the next tab: offset 0.25 with tabs at 0-100 and 100-200 puts the bar at
		// 25-125.
		if (currentPositionOffset > 0f && next != null) {
			left = currentPositionOffset * next.getLeft() + (1f - currentPositionOffset) * left;
			right = currentPositionOffset * next.getRight() + (1f - currentPositionOffset) * right;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, paint);
		paint.setColor(underlineColor);
		// Spans the whole content width, so the line stays unbroken while the strip is scrolled.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setUnderlineColor(int underlineColor) {
		this.underlineColor = underlineColor;
		invalidate();
	}

	public int getUnderlineColor() {
		return underlineColor;
	}

	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
		}
	}
}
