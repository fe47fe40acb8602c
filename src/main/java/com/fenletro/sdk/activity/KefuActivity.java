/*
 * Shows a customer-service chat page in a WebView with JavaScript enabled, swapping the page for a
 * progress view while each page loads. Back steps through the WebView's history. When none is
 * left, it opens a confirm dialog whose confirm button closes the activity and whose cancel button
 * only hides it.
 */
package com.fenletro.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fenletro.sdk.util.FileUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 客服页面
 */
@SuppressLint("SetJavaScriptEnabled")
public class KefuActivity extends Activity {
	private WebView mWebView;
	private View progressBar;
	/**
	 * Kept in a field so showExitRound can skip creating a second dialog while one is already
	 * showing.
	 */
	Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(FileUtil.getResIdFromFileName(this,
				"layout", "lewan_kefu_layout2"));
		mWebView = (WebView) findViewById(FileUtil.getResIdFromFileName(
				KefuActivity.this, "id", "web_kefu"));
		progressBar = findViewById(FileUtil.getResIdFromFileName(
				KefuActivity.this, "id", "progressBar1"));
		mWebView.requestFocus();
		WebSettings webSettings = mWebView.getSettings(); // 使用WebSettings对象进行相应的设置
		webSettings.setJavaScriptEnabled(true); // JavaScript可用
		webSettings.setDefaultTextEncodingName("UTF-8");

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// This runs for every page start, including pages reached through links, so the
				// view hides and returns on each navigation.
				mWebView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("shouldOverrideUrlLoading $" + url);
				// Default handling lets the WebView load the link itself.
				return super.shouldOverrideUrlLoading(view, url);
			}

		});

		// These extra headers go only with this first request.
		Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
		// 添加Header
		additionalHttpHeaders.put("Accept-Language", "zh-CN");
		// 从指定的URL载入
		mWebView.loadUrl(
				"http://tb.53kf.com/webCompany.php?arg=YOUR_53KF_ID&style=1",
				additionalHttpHeaders);
	}

	@Override
	protected void onDestroy() {
		// 释放WebView占用的内存
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 点击返回按钮的时候判断有没有上一页
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack(); // goBack()表示返回WebView的上一页面
			} else {
				showExitRound();
			}
			// Back is always consumed here, so the activity closes only through the dialog's
			// confirm button.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showExitRound() {
		// A new dialog is built each time the previous one is absent or dismissed.
		if (dialog == null || !dialog.isShowing()) {
			dialog = new Dialog(this, FileUtil.getResIdFromFileName(
					KefuActivity.this, "style", "translucent_dialog"));
			View view = View.inflate(this, FileUtil.getResIdFromFileName(
					KefuActivity.this, "layout", "lewan_dialog2"), null);
			initDialogView(view);
			dialog.setContentView(view);
			dialog.show();
		}
	}

	private void initDialogView(View dialogView) {
		// 确认退出
		dialogView.findViewById(
				FileUtil.getResIdFromFileName(KefuActivity.this,
						"id", "v_get")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The dialog is dismissed before finishing so it is not left attached to
						// the closing activity.
						dialog.dismiss();
						finish();
					}
				});

		// 取消退出
		dialogView.findViewById(
				FileUtil.getResIdFromFileName(KefuActivity.this,
						"id", "concer")).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

		TextView textView = (TextView) dialogView
				.findViewById(FileUtil.getResIdFromFileName(
						KefuActivity.this, "id", "message"));
		textView.setText("关闭当前聊天,结束对话?");
	}
}
