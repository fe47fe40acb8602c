/*
 * Shows either the news page or the message page in a full-screen WebView, picked by the index
 * passed to setIndex, and lets that page's script call back into the app through an object
 * registered as "jsObj". Read state is kept in the private "config" preferences as one boolean per
 * item: "isNotReadNew"+id for news and "isNotReadMsg"+id for messages, with a missing key counting
 * as unread. The script marks items read through msgIsRead and asks for the read ids through
 * isRead. A progress dialog is shown while each page loads.
 */
package com.fenletro.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.util.RoundView;
import com.fenletro.sdk.wedgit.MyProgersssDialog;

public class MessageAndNewsFragment extends Fragment{
	
	/**
	 * Chooses which page to load and which read-state keys isRead checks: 0 means news and 3 means
	 * messages. It must be set before onActivityCreated, because the page is loaded there.
	 */
	private int index;
	private WebView mWebView;
	protected MyProgersssDialog myProgressDialog;
	private SharedPreferences sp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getActivity().getSharedPreferences("config", Activity.MODE_PRIVATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The WebView is built in code, not inflated, and is the fragment's whole view.
		mWebView = new WebView(getActivity());
		return mWebView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs here, not in onCreateView, so that the activity and the preferences from onCreate
		// are both ready.
		showWebView();
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void showWebView() {
		mWebView.requestFocus();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
	    //添加js交互接口类，并起别名 jsObj
        mWebView.addJavascriptInterface(getHtmlObject(), "jsObj");  
        //利用WebViewClient 来重写WebView跳转方式，使得跳转URL还是在本WebView上跳转
        mWebView.setWebViewClient(new WebViewClient(){
        	@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
        		// Opens the progress dialog for every page that starts loading, including links
        		// followed inside the page, and onPageFinished closes it.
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
                return super.shouldOverrideUrlLoading(view, url);    
            }    
        });     

        loadingData(index);    
	}
	
	/**
	 * 与H5交互的对象（里面的方法名如果是App调用，那就是App提供给Html的借口，如果是Html调用就是Html提供给App的接口）
	 */
	
	private Object getHtmlObject(){
		// Only methods marked @JavascriptInterface on this anonymous object can be called by the
		// page's script.
		return new Object(){
			@JavascriptInterface
			public void goBack(){
				// Lets the page close the whole hosting activity, not just this fragment.
				getActivity().finish();
			}
			
			@JavascriptInterface
			public void msgIsRead(String id, String index){
				// A non-empty second argument means the id is a news item, and null or empty means
				// a message. The flag is written and RoundView is asked to refresh only the first
				// time, so repeated calls for the same id do nothing.
				if (index != null && index.length() > 0) {
					boolean isNotRead = sp.getBoolean("isNotReadNew" + id, true);
					if (isNotRead) {
						sp.edit().putBoolean("isNotReadNew" + id, false).commit();
						RoundView.getExistInstance().getNew();
					}
					
				}else {
					boolean isNotRead = sp.getBoolean("isNotReadMsg" + id, true);
					if (isNotRead) {
						sp.edit().putBoolean("isNotReadMsg" + id, false).commit();
						RoundView.getExistInstance().getMessageList();
					}
					
				}
				
			}
			
			@JavascriptInterface
			public String isRead(){
				// Returns the ids from the global list that are stored as read, each followed by a
				// comma. For example, with Global.isReadMsg "5,7,9" and only 7 marked read, index
				// 3 returns "7,". Any index other than 0 or 3 returns an empty string.
				String isRead = "";
				if (index == 3) {
					String[] arr = Global.isReadMsg.split(",");
					for (String id : arr) {
						boolean isNotRead = sp.getBoolean("isNotReadMsg" + id, true);
						if (!isNotRead) {
							isRead = isRead + id +",";
						}
					}
				}else if (index == 0) {
					String[] arr = Global.isReadNew.split(",");
					for (String id : arr) {
						boolean isNotRead = sp.getBoolean("isNotReadNew" + id, true);
						if (!isNotRead) {
							isRead = isRead + id +",";
						}
					}
				}
				return isRead;
			}
			
		};
	}
	
	// 新闻，消息加载数据
	private void loadingData(int index) {
		// The user name goes into the message URL bare, as the first query part, ahead of the
		// named gamecodenumb parameter.
		String code = Global.userName.toString();
		String gamecodenumb = Global.mAppId.toString();
		switch (index) {
		case 0:
			mWebView.loadUrl("https://www.newsportal.example/NewInfo/newsForSdkPage.html");
			break;
		case 3:
			mWebView.loadUrl("https://www.newsportal.example/NewInfo/messageForSdkPage.html" + "?" + code + "&gamecodenumb=" + gamecodenumb);
			break;
		// Any other index loads nothing, so the WebView stays blank.
		default:
			break;
		}
	}
	
	/**
	 * 显示进度框
	 */
	protected void showDialog() {
		// A single dialog is created on first use and reused for every later page load.
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgersssDialog(getActivity());
		}
		myProgressDialog.show();
	}

	/**
	 * 关闭进度框
	 */
	protected void closeDialog() {
		// Does nothing if no page has started loading yet.
		if (myProgressDialog != null) {
			myProgressDialog.dismiss();
		}
	}
	
}
