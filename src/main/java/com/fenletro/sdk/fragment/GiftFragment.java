/*
 * Shows a paged gift list with pull-to-refresh and loading on scroll. loadGiftData posts pageIndex
 * and pageSize, then turns each row of giftList into a GiftInfo appended to giftInfos, which
 * Adapter renders. The row array holds the name at index 0, the type at 1 and the picture path at
 * 3. pageIndex moves ahead as soon as a request is sent and is rolled back by notLoaded when a
 * scroll page fails. isScroolLoad stops scroll loading after an empty or unsuccessful page, and
 * isLoading blocks overlapping scroll loads.
 */
package com.fenletro.sdk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenletro.sdk.activity.GiftDetailActivity;
import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.domain.GiftInfo;
import com.fenletro.sdk.pulltorefresh.PullToRefreshBase;
import com.fenletro.sdk.pulltorefresh.PullToRefreshListView;
import com.fenletro.sdk.util.FileUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class GiftFragment extends BaseFragment{
	
	private PullToRefreshListView mPullRefreshListView;
	private ProgressBar lodingView;
	private Adapter adapter;
	/**
	 * Created in onCreate, so rows survive a rebuilt view. onCreateView requests data only while
	 * the list is empty.
	 */
	ArrayList<GiftInfo> giftInfos ;
	private int pageIndex = 1;
	private int pageSize = 20;
	/**
	 * Cleared once the server returns no more rows, and set again only by a pull.
	 */
	private boolean isScroolLoad = true;
	// 有一页正在加载
	private boolean isLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		giftInfos = new  ArrayList<GiftInfo>();
		pageIndex = 1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup showInMiddle = (ViewGroup) inflater.inflate(FileUtil.getResIdFromFileName(getActivity(), "layout", "lewan_giftlist_layout"), null);
		mPullRefreshListView = (PullToRefreshListView) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_gift_list"));
		lodingView = (ProgressBar) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "loading"));
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(),System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				synchronized (GiftFragment.this) {
					// A pull restarts at page 1 and re-enables scroll loading. The increment at
					// the end of loadGiftData then leaves pageIndex at 2.
					pageIndex = 1;
					isScroolLoad = true;
					loadGiftData(true);
				}
			}
		});

		mPullRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				synchronized (GiftFragment.this) {
					// Scroll loads run only while more pages may exist and no page is in flight.
					if (isScroolLoad && !isLoading) {
						loadGiftData(false);
					}
				}
			}
		});
		
		ListView listView = mPullRefreshListView.getRefreshableView();
		adapter = new Adapter();
		listView.setAdapter(adapter);
		
		if(giftInfos == null || giftInfos.size() == 0){
			loadGiftData(false);
		}
		return showInMiddle;
	}
	
	public void loadGiftData(final boolean isPull){
		if(lodingView != null)
			lodingView.setVisibility(View.VISIBLE);
		// Set before the request and cleared in onFinished when the request ends.
		isLoading = true;
		RequestParams params = new RequestParams("http://android.sdk.example/homejson/Client/getGiftList.html");
		params.addBodyParameter("pageIndex", pageIndex+"");
		params.addBodyParameter("pageSize", pageSize+"");
		x.http().post(params, new Callback.CommonCallback<String>() {

			@Override
			public void onCancelled(Callback.CancelledException cancelledEx) {
			}

			// 这一页没取到: 下拉时收起刷新, 翻页时下次再取这一页
			private void notLoaded() {
				// For a scroll request for page 3, pageIndex is already 4, so decrementing it
				// makes the next scroll retry page 3. A failed pull only collapses the header and
				// does not roll back.
				if(isPull)
					mPullRefreshListView.onRefreshComplete();
				else
					pageIndex--;
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				if(lodingView != null)
					lodingView.setVisibility(View.GONE);
				showToast("连接网络失败,请检查您的网络连接");
				notLoaded();
			}

			@Override
			public void onFinished() {
				isLoading = false;
			}

			@Override
			public void onSuccess(String result) {
				if(lodingView != null)
					lodingView.setVisibility(View.GONE);
				try {
					JSONObject json = new JSONObject(result);
					// An unsuccessful response ends scroll paging until the next pull.
					if(!json.getBoolean("success")){
						isScroolLoad = false;
						notLoaded();
						return;
					}
					// The list is cleared only after a successful response, so a failed refresh
					// keeps the old rows.
					if(isPull){
						giftInfos.clear();
					}
					JSONArray jsonArray = json.getJSONArray("giftList");
					// An empty or missing page marks the end of the data.
					if(jsonArray != null && jsonArray.length()!=0){
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONArray jsonArrayIn = jsonArray.getJSONArray(i);
							GiftInfo giftInfo = new GiftInfo();
							giftInfo.giftName = jsonArrayIn.getString(0);
							giftInfo.giftType =  jsonArrayIn.getString(1);
							giftInfo.giftPic =  jsonArrayIn.getString(3);
							giftInfos.add(giftInfo);
						}
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}else{
						isScroolLoad = false;
						notLoaded();
						return;
					}
					if(isPull){
						// The refresh header collapses one second after the new rows are shown.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mPullRefreshListView.onRefreshComplete();
							}
						}, 1000);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					notLoaded();
				}
			}
			
		});
		// Runs right after the request is queued and before any response arrives, which is why the
		// failure paths decrement it.
		pageIndex++;
	}
	
	public class Adapter extends BaseAdapter{

		@Override
		public int getCount() {
			return giftInfos == null?0:giftInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows reuse convertView and its ViewHolder, so the inflation and lookups happen once
			// per recycled view.
			final GiftInfo giftInfo = giftInfos.get(position);
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(), FileUtil.getResIdFromFileName(getActivity(), "layout", "lewan_gift_list_item"), null);
				holder.giftImg = (ImageView) convertView.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_gift_img"));
				holder.giftTitle = (TextView) convertView.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_gift_title"));
				holder.getBtn = (Button) convertView.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_gift_getbtn"));
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// The stored picture path is appended to a fixed host prefix.
			x.image().bind(holder.giftImg, "http://www.site.example" + giftInfo.giftPic);
			holder.giftTitle.setText(giftInfo.giftName);
			
			holder.getBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Global.userName being empty counts as logged out. Otherwise the gift's type
					// is passed as the "id" extra to the detail screen.
					if (TextUtils.isEmpty(Global.userName)) {
						showToast("亲, 您还没有登录");
					} else {
						Intent intent = new Intent(getActivity(),GiftDetailActivity.class);
						intent.putExtra("id", giftInfo.giftType);
						intent.putExtra("gameName", giftInfo.giftName);
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
					}
				}
			});
			return convertView;
		}
	}
	
	public static class ViewHolder{
		TextView giftTitle;
		TextView giftTime;
		ImageView giftImg;
		Button getBtn;
	}
}
