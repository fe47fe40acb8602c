/*
 * Hosts a swipeable three-tab screen whose pages are fragments from BaseFragment.newInstanse,
 * selected by position. onCreate inflates the layout by resource name and attaches the adapter to
 * the pager. It links the tab strip to the pager and opens on the tab given by the intent's
 * "index" extra, coloring that tab's title. The pager also keeps touch gestures from its parent
 * until the finger lifts.
 */
package com.fenletro.sdk.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenletro.sdk.fragment.BaseFragment;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.wedgit.PagerSlidingTabStrip;

public class ContentActivity extends FragmentActivity {
	private ViewPager m_pager;
	private PagerSlidingTabStrip m_tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(FileUtil.getResIdFromFileName(this,
				"layout", "lewan_content"));

		m_pager = (ViewPager) findViewById(FileUtil.getResIdFromFileName(this,
				"id", "pager"));
		m_tabs = (PagerSlidingTabStrip) findViewById(FileUtil
				.getResIdFromFileName(this, "id", "tabs"));

		m_pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

		m_tabs.setViewPager(m_pager);
		m_tabs.setIndicatorColor(0xFF2691E9);
		m_tabs.setUnderlineColor(0xFF2691E9);
		m_tabs.setTextSize(30);

		//初始化, 显示对应选中的fragment
		int index = getIntent().getIntExtra("index", 0);
		// ViewPager clamps an out-of-range index to the nearest page, but the title lookup below
		// uses the raw value.
		m_pager.setCurrentItem(index);
		
		// The strip's first child is taken as the row of tab titles; getChildAt returns null past
		// the last tab, so an index of 5 with three tabs colors nothing instead of failing.
		TextView titleView = (TextView) ((LinearLayout) m_tabs.getChildAt(0))
				.getChildAt(index);
		if (titleView != null) {
			titleView.setTextColor(m_tabs.getUnderlineColor());
		}
		
		findViewById(FileUtil.getResIdFromFileName(this, "id",
				"goback")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		m_pager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event except ACTION_UP stops the parent from intercepting, so a drag stays
				// with the pager; returning false still lets the pager handle the event itself.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// 允许parent拦截touch事件
					m_pager.requestDisallowInterceptTouchEvent(false);
				} else {
					// 禁止parent拦截touch事件
					m_pager.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});

	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The array length sets the page count and each position picks both a title and a
		 * fragment, so adding a title adds a page.
		 */
		private final String[] TITLES = { "礼包", "个人中心", "客服" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			return BaseFragment.newInstanse(position);
		}
	}

}
