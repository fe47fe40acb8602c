/*
 * Lists the current user's game messages and opens each one in a dialog that marks it read. The
 * list is fetched once, when the fragment is created. Each row of the response becomes a
 * MessageInfo that backs the adapter. Read state uses the same "isNotReadMsg"+id booleans in the
 * private "config" preferences as the web bridge, where a missing key means unread. The adapter
 * reads those flags to grey out read rows, so opening a message writes the flag first and then
 * redraws the list.
 */
package com.fenletro.sdk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.domain.MessageInfo;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.RoundView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 游戏消息
 * 
 */
public class MessageFragment extends BaseFragment {
	/**
	 * Layout and view ids are looked up by name at runtime through FileUtil, not through generated
	 * R constants.
	 */
	private ListView listView;
	private Adapter adapter;
	/**
	 * Stays null until the first successful response. The adapter treats null as an empty list.
	 */
	private ArrayList<MessageInfo> messageList;
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The request starts before any view exists, and its result arrives later through the
		// callback.
		initData();
		sp = getActivity().getSharedPreferences("config", Activity.MODE_PRIVATE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		int id = FileUtil.getResIdFromFileName(getActivity(),"layout","lewan_msglist_layout");
		ViewGroup showInMiddle = (ViewGroup) View.inflate(getActivity(),id, null);
		listView = (ListView) showInMiddle.findViewById(FileUtil.getResIdFromFileName(getActivity(),"id","lewan_msg_list"));
		adapter = new Adapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showMessageAlert(position);
			}
			
		});
		
		
		return showInMiddle;
	}

	public void initData() {

		// The game id and user name are sent as form fields in a POST request.
		RequestParams params = new RequestParams("http://android.sdk.gamesdk.example/homejson/Client/getMsgList.html");
		params.addBodyParameter("gamecodenumb", Global.mAppId);
		params.addBodyParameter("code",Global.userName);
		x.http().post(params, new Callback.CommonCallback<String>() {
			@Override
			public void onCancelled(Callback.CancelledException cex) {

			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				showToast("网络异常,请检查您的网络连接是否打开");
			}

			@Override
			public void onFinished() {

			}

			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(result);
					// When success is false, nothing is shown and the list keeps its old contents.
					boolean isSuccess = json.getBoolean("success");
					if (isSuccess) {
						// Each entry in msgList is itself an array read by position: 0 is the
						// title, 1 the id, 2 the time and 3 the type.
						JSONArray outside = json.getJSONArray("msgList");
						// A new list replaces the old one, so a reload shows no duplicate rows.
						messageList = new ArrayList<MessageInfo>();
						for (int i = 0; i < outside.length(); i++) {
							JSONArray jsonArray = outside.getJSONArray(i);
							MessageInfo messageInfo = new MessageInfo();
							messageInfo.title = jsonArray.getString(0);
							messageInfo.id = jsonArray.getString(1);
							messageInfo.time = jsonArray.getString(2);
							messageInfo.type = jsonArray.getString(3);
							messageList.add(messageInfo);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {

					e.printStackTrace();
					// A malformed response gives the same toast whether parsing failed on the
					// outer object or on one row. Rows parsed before the failure are not shown,
					// because the adapter is only notified after the loop.
					showToast("获取消息失败");
				}
				
			}
		});

	}

	private void showMessageAlert(int position) {
		// show() comes before setContentView because AlertDialog installs its own content when it
		// is first shown, and that would replace the custom layout.
		final AlertDialog dlg = new AlertDialog.Builder(getActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();	
		window.setContentView(FileUtil.getResIdFromFileName(getActivity(),
				"layout", "lewan_msg_detail_dialog_layout"));
		
		TextView topView = (TextView) window.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_msgdetail_dialog_top"));
		
		WebView mWebView = (WebView) window.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_msg_web"));
		// The message body is shown with JavaScript off and zoom disabled.
		mWebView.getSettings().setJavaScriptEnabled(false);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mWebView.setWebViewClient(new WebViewClient(){
        	@Override
			public void onPageStarted(WebView view,String url,Bitmap favicon) {
        		showDialog();
				super.onPageStarted(view, url, favicon);
			}
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		closeDialog();
        		super.onPageFinished(view, url);
        	}
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)    
            {   
            	// Returning true after loading the link here keeps every link inside this dialog's
            	// WebView instead of opening another app.
            	view.loadUrl(url);
                return true;    
            }    
        }); 
		
		topView.setText(messageList.get(position).title);
		mWebView.loadUrl("http://android.sdk.gamesdk.example/Client/getMsgDetail.html" + "?id=" + messageList.get(position).id);
		// The item is marked read before the adapter is notified, so its row is redrawn grey right
		// away. RoundView is then asked to refresh its message data.
		sp.edit().putBoolean("isNotReadMsg" + messageList.get(position).id, false).commit();
		adapter.notifyDataSetChanged();
		RoundView.getExistInstance().getMessageList();
		
		window.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_msgdetail_close")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel() closes the dialog. The read flag has already been saved when it opened.
				dlg.cancel();
			}
		});
    }
	
	public class Adapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list reports zero rows, so the ListView can be attached before data arrives.
			return messageList == null ? 0 : messageList.size();
		}

		@Override
		public Object getItem(int position) {
			return messageList == null ? null : messageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when there is no recycled view. Its TextViews are found
			// once and stored in the tag, then reused for later positions.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(), FileUtil.getResIdFromFileName(getActivity(), "layout", "lewan_msg_list_item"), null);
				holder.type = (TextView) convertView.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_msg_type"));
				holder.title = (TextView) convertView.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_msg_title"));
				holder.time = (TextView) convertView.findViewById(FileUtil.getResIdFromFileName(getActivity(), "id", "lewan_msg_time"));
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.type.setText(messageList.get(position).type);
			holder.title.setText(messageList.get(position).title);
			// Every "T" in the time becomes a space, so a date and time joined by T reads as date,
			// space, time.
			holder.time.setText(messageList.get(position).time.replace("T", " "));
			// Unread rows, which includes ids with no stored flag, are drawn dark (0xff333333),
			// and read rows are drawn grey (0xff888888).
			boolean isNotRead = sp.getBoolean("isNotReadMsg" + messageList.get(position).id, true);
			if (isNotRead) {
				holder.type.setTextColor(0xff333333);
				holder.title.setTextColor(0xff333333);
				holder.time.setTextColor(0xff333333);
			}else {
				holder.type.setTextColor(0xff888888);
				holder.title.setTextColor(0xff888888);
				holder.time.setTextColor(0xff888888);
			}
			
			return convertView;
		}
	}

	/**
	 * Holds one row's three TextViews so a recycled view does not have to look them up again.
	 */
	public static class ViewHolder {
		TextView type, title, time;
	}
}
