/*
 * Runs a payment flow inside a full-window WebView. On creation it reads order and key data from
 * the shared Session and signs the order fields with the game's private key. It then AES-encrypts
 * the signed map under a fresh 16-character key, RSA-wraps that key with the Lewan public key, and
 * loads the pay server's channel page with both as query parameters. The page calls back through
 * the JavaScript object jsObj to show progress, start a WeChat plugin payment, or hand over an
 * encrypted result. That result is verified and decrypted before the outcome goes to the
 * ILewanPayCallBack taken from the Session. mEncrykey, mData and mAppId are built once in initData
 * and reused by every later reload of the page.
 */
package com.fenletro.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.fenletro.sdk.service.LwWxPay;
import com.fenletro.sdk.service.Session;
import com.fenletro.sdk.util.payutil.AES;
import com.fenletro.sdk.util.payutil.EncryUtil;
import com.fenletro.sdk.util.payutil.RSA;
import com.fenletro.sdk.util.payutil.RandomUtil;
import com.fenletro.sdk.wedgit.MyProgersssDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class LewanPayActivity extends Activity {
	private WebView mWebView;
	private MyProgersssDialog myProgressDialog;
	private String gamePrivateKey;
	private String lewanPublickey;
	/**
	 * Registered for each WeChat payment attempt in gotoWxPay, replaced on the next attempt, and
	 * unregistered in onDestroy.
	 */
	private WxPayReceiver wxPayReceiver;
	/**
	 * Taken from the Session in initData; the result, exit and WeChat dialogs call it without a
	 * null check, so the Session must hold it.
	 */
	private ILewanPayCallBack payListener;

	private boolean mIsInResultPage;

	private Handler mHandler = new Handler();

	/**
	 * Base64 AES ciphertext of the signed order map, set once in initData and sent as the data
	 * parameter on every load of the pay page.
	 */
	private String mData;
	private String mAppId; // gameId
	/**
	 * The AES key for mData, RSA-encrypted with lewanPublickey; sent as the encryptkey parameter
	 * alongside mData.
	 */
	private String mEncrykey = null;
	protected static final String TAG = "LewanPayActivity";
	// 开始交易
	private static final int START_ORDER = 1;
	// 交易结束
	private static final int END_ORDER = 2;

	// 接受微信支付结果
	private static final int PAY_RESULT = 3;
	private String tempUrl = null;
	/**
	 * Last URL seen by onPageStarted; it is read only there, to detect the merchant callback page.
	 */
	private String tempStartUrl = null;
	private LwWxPay lwWxPay;

	/**
	 * Set when a WeChat payment is handed off, so that coming back to this activity reloads the
	 * channel page. Cleared here and by WxPayReceiver, so a result that already arrived is not
	 * followed by a reload.
	 */
	private boolean reloadOnResume = false;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must run before setContentView, which showWebView calls next.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		showWebView();

	};

	@Override
	protected void onResume() {
		if (reloadOnResume) {
			reloadOnResume = false;
			try {

				// Rebuilds the same channelPay_tx URL as initData from the stored ciphertext and
				// wrapped key, so the order restarts without being encrypted again.
				String spayurl = "https://android.pay.vendor.example/pay/channelPay_tx?encryptkey="
						+ URLEncoder.encode(mEncrykey, "UTF-8")
						+ "&data="
						+ URLEncoder.encode(mData, "UTF-8")
						+ "&gameId=" + mAppId;
				mWebView.loadUrl(spayurl);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}
		super.onResume();
	}

	/**
	 * Builds the WebView as the whole content view and enables JavaScript. It installs the jsObj
	 * bridge and the page client before initData makes the first load, so the first page already
	 * sees both.
	 */
	private void showWebView() {
		try {

			mWebView = new WebView(LewanPayActivity.this);
			setContentView(mWebView);
			mWebView.requestFocus();

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			/** 设置支持制定字符集 */
			webSettings.setDefaultTextEncodingName("utf-8");

			mWebView.addJavascriptInterface(getHtmlObject(), "jsObj");

			mWebView.setWebViewClient(new WebViewClient() {
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					// Every page start shows the progress dialog, and onPageFinished closes it
					// again.
					tempStartUrl = url;
					showDialog();
					if ((tempStartUrl != null)) {

						// Only the part before '?' is tested. For example,
						// .../pay/payAliPayMerchantCallback?x=1 reduces to
						// .../pay/payAliPayMerchantCallback, which matches, so the WebView is sent
						// back to the channel page.
						String tempUrlBase = tempStartUrl.split("\\?")[0];
						if (tempUrlBase != null
								&& tempUrlBase
										.contains("pay/payAliPayMerchantCallback")) {
							try {
								String spayurl = "https://android.pay.vendor.example/pay/channelPay_tx?encryptkey="
										+ URLEncoder.encode(mEncrykey, "UTF-8")
										+ "&data="
										+ URLEncoder.encode(mData, "UTF-8")
										+ "&gameId=" + mAppId;
								mWebView.loadUrl(spayurl);

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}

					}

					super.onPageStarted(view, url, favicon);
				};

				@Override
				public void onPageFinished(WebView view, String url) {

					closeDialog();
					tempUrl = url;

					super.onPageFinished(view, url);
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					System.out.println("shouldOverrideUrlLoading $" + url);

					view.loadUrl(url);

					return super.shouldOverrideUrlLoading(view, url);
				}

			});

			// Needs mWebView, which is created above, because initData ends by loading the first
			// URL into it.
			initData();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	// 微信支付的时候调用webview的页面

	public void WXPayPage() {
		// Posted to the WebView so it can be called from any thread; it loads the txPay_weixin
		// page with the same three parameters as the channel page.
		mWebView.post(new Runnable() {

			@Override
			public void run() {

				try {
					String spayurl = "https://android.pay.vendor.example/pay/txPay_weixin?encryptkey="
							+ URLEncoder.encode(mEncrykey, "UTF-8")
							+ "&data="
							+ URLEncoder.encode(mData, "UTF-8")
							+ "&gameId=" + mAppId;
					mWebView.loadUrl(spayurl);

				} catch (UnsupportedEncodingException e) {

					e.printStackTrace();
				}

			}
		});

	}

	private Object getHtmlObject() {
		return new Object() {

			@JavascriptInterface
			public void backGame() {

				// Lets the page ask for the same exit confirmation that the back key shows.
				showAlertDialog();

			}

			@JavascriptInterface
			public void cheakWXPayPlugin() {
				// 页面经JS接口调用时不在主线程, 对话框交给主线程
				if (Looper.myLooper() != Looper.getMainLooper()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cheakWXPayPlugin();
						}
					});
					return;
				}

				// Creates lwWxPay, which gotoWxPay uses later, so the page must call this method
				// before gotoWxPay.
				lwWxPay = new LwWxPay(LewanPayActivity.this);

				// 有微信客户端时检测支付插件是否存在或需要更新，否则弹出微信提示框
				if (lwWxPay.checkWx()) {

					if (!lwWxPay.checkPackage("com.CalteVik.pay")) {

						lwWxPay.showAlertDialog();

					} else {

						lwWxPay.checkUpdata();
					}
				} else {

					lwWxPay.wxDialog();

				}
			}

			@JavascriptInterface
			public void wxPayLoading() {
				// Routed through handler so the progress dialog is shown on the main thread.
				Message msg = Message.obtain();
				msg.what = START_ORDER;
				handler.sendMessage(msg);
			}

			@JavascriptInterface
			public void gotoWxPay(String message) {

				Message msg = Message.obtain();
				msg.what = END_ORDER;
				handler.sendMessage(msg);

				try {

					// message is either text beginning with "false", which shows the failure
					// dialog, or a JSON array. For example, "[{...}]" fails the test because its
					// first five characters are "[{...", so it goes to the payment branch.
					if ("false".equals(message.substring(0, 5))) {

						payFallDialog();

					} else {
						// Set before the hand-off so that onResume reloads the page if no result
						// broadcast arrives first.
						reloadOnResume = true;
						// 广播接收是否支付
						IntentFilter lwWxIntentFilter = new IntentFilter();
						lwWxIntentFilter.addAction("lw.wx.pay");
						if (wxPayReceiver != null) { // 再次支付时换下上次的接收者
							unregisterReceiver(wxPayReceiver);
						}
						wxPayReceiver = new WxPayReceiver();
						registerReceiver(wxPayReceiver, lwWxIntentFilter);

						// Only the first element of the array is used as the plugin's parameters,
						// passed on as JSON text.
						JSONArray param_arr = new JSONArray(message);
						JSONObject param_obj = param_arr.getJSONObject(0);
						lwWxPay.deleteFile(getExternalFilesDir(null)
								+ "/UpdataPlugin.apk");

						lwWxPay.LwWxSDKPay(param_obj.toString());
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			@JavascriptInterface
			public void HtmlcallJava(String data, String encryptkey) {

				// checkDecryptAndSign must return true with Lewan's public key and the game's
				// private key. Otherwise a type-0 dialog with a null map is shown, and its button
				// reports onPayFail(null).
				boolean checkSuccess = false;
				try {
					checkSuccess = EncryUtil.checkDecryptAndSign(data,
							encryptkey, lewanPublickey, gamePrivateKey);
				} catch (Exception e) {

					e.printStackTrace();
				}
				if (!checkSuccess) {
					showAlertDialog(0, "sign is not pass", null);
					System.out.println("sign is not pass");
				} else {
					// AES解密数据
					String merAESKey = "";
					try {
						// Recovers the server's AES key by RSA-decrypting encryptkey with the
						// game's private key, the reverse of how initData wraps its own key with
						// the Lewan public key.
						merAESKey = RSA.decrypt(encryptkey, gamePrivateKey);
					} catch (Exception e) {

						e.printStackTrace();
					}
					String merJsonData = AES.decryptFromBase64(data, merAESKey);
					TreeMap<String, String> responseData = JSON.parseObject(
							merJsonData,
							new TypeReference<TreeMap<String, String>>() {
							});

					System.out.println("游戏接收到的数据:"
							+ responseData.toString());
					// payState must be present and numeric. 2 means paid and 1 means submitted and
					// awaiting notice. Any other value is an error: for example, payState 0 with
					// errorCode E1 shows 错误码：E1 and reports onPayFail with a null map.
					int payState = Integer.valueOf(responseData.get("payState"));
					if (payState == 2) { // 已支付。提示支付成功的对话框

						showAlertDialog(payState, "支付成功，请注意查收", responseData);
					} else if (payState == 1) { // 已提交，提示已经获取了预订单，等待通知，回调给游戏
						showAlertDialog(payState, "订单提交成功，稍后请注意查收,"
								+ "\n如有疑问请联系客服", responseData);
					} else { // 错误信息。提示错误码，错误信息
						String errorCode = responseData.get("errorCode");
						String errorMsg = responseData.get("errorMsg");
						showAlertDialog(payState, "错误码：" + errorCode + "\n错误信息:"
								+ errorMsg, null);

					}

				}

			}

		};
	}

	/**
	 * Reads the order fields from the Session and builds the encrypted request, then loads the
	 * channel page. Because the map is a TreeMap, both the signing step and the JSON text see the
	 * keys in sorted order.
	 */
	private void initData() {

		Session s = Session.getSession();
		gamePrivateKey = (String) s.get("gamePrivateKey");
		lewanPublickey = (String) s.get("lewanPublicKey");
		payListener = (ILewanPayCallBack) s.get("payListener");
		String gameOrderId = (String) s.get("gameOrderId");
		// The game user id comes from the Session key "code", not from a key named gameUserId.
		String gameUserId = (String) s.get("code");

		// 优先使用保存的device_id，没有时取mac地址
		SharedPreferences device_id = getSharedPreferences("device_id",
				MODE_PRIVATE);
		// A device_id stored in preferences wins. Otherwise the Wi-Fi MAC is used with its colons
		// removed, so aa:bb:cc:dd:ee:ff becomes aabbccddeeff, and a fixed string is used when no
		// MAC is available.
		String deviceId = device_id.getString("device_id", null);

		if (deviceId == null) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			deviceId = wifiInfo.getMacAddress();
			if (deviceId != null) {
				deviceId = deviceId.replaceAll(":", "");

			} else {
				deviceId = "05-16-DC-59-C2-34";
			}
		}

		String gameProductName = (String) s.get("gameProductName");
		String gameUserCreateTime = (String) s.get("gameUserCreateTime");
		String userRole = (String) s.get("userRole");
		String gameBackUrl = (String) s.get("gameBackUrl");
		String gameServerId = (String) s.get("gameServerId");
		String gameId = (String) s.get("gameId");

		// Kept for the gameId parameter of every page URL built later.
		mAppId = gameId;

		String expandMsg = (String) s.get("expandMsg");
		String testOrOk = (String) s.get("testOrOk");
		String gamePayMod = (String) s.get("gamePayMod");
		String gamePayMoney = (String) s.get("gamePayMoney");

		// String concatenation turns any missing Session value into the text "null" inside this
		// description.
		String gameProductDesc = "游戏名称" + gameProductName + ";" + "用户编号：" + gameUserId
				+ ";" + "服id:" + gameServerId + ";" + "角色名：" + userRole;

		TreeMap<String, Object> dataMap = new TreeMap<String, Object>();
		dataMap.put("gameOrderId", gameOrderId);
		dataMap.put("gameUserId", gameUserId);
		dataMap.put("userRole", userRole);
		dataMap.put("gameMac", deviceId);
		dataMap.put("gameProductName", gameProductName);
		dataMap.put("gameProductDesc", gameProductDesc);
		dataMap.put("gameUserCreateTime", gameUserCreateTime);
		dataMap.put("gameServerId", gameServerId);
		dataMap.put("expandMsg", expandMsg);
		dataMap.put("gameBackUrl", gameBackUrl);
		dataMap.put("testOrOk", testOrOk);
		dataMap.put("gamePayMod", gamePayMod);
		dataMap.put("gamePayMoney", gamePayMoney);

		// The signature is computed before "sign" is added to the map, so the sign entry is not
		// covered by itself.
		String sign = EncryUtil.handleRSA(dataMap, gamePrivateKey);

		// 对游戏数据加入签名
		dataMap.put("sign", sign);

		// 生成AES key
		String merAESKey = RandomUtil.getRandom(16); // 16位key

		// 用上面的key对上面的map数据进行AES加密
		String json = JSON.toJSONString(dataMap);
		// Serialized after the sign entry is added, so the encrypted payload carries the
		// signature.
		mData = AES.encryptToBase64(json, merAESKey);

		// 用乐玩的publicKey对merAESKey进行RSA加密，得到mEncrykey
		try {
			// Any exception here leaves no page loaded, and only the stack trace is printed.
			mEncrykey = RSA.encrypt(merAESKey, lewanPublickey);

			// 调用server_支付页面
			String spayurl = "https://android.pay.vendor.example/pay/channelPay_tx?encryptkey="
					+ URLEncoder.encode(mEncrykey, "UTF-8")
					+ "&data="
					+ URLEncoder.encode(mData, "UTF-8")
					+ "&gameId="
					+ mAppId;

			mWebView.loadUrl(spayurl);

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	private void showDialog() {
		// Created lazily and skipped once the activity is finishing, so no dialog is shown on a
		// closing window.
		if (myProgressDialog == null && !this.isFinishing()) {
			myProgressDialog = new MyProgersssDialog(this);
		}
		if (myProgressDialog != null && !this.isFinishing()) {
			myProgressDialog.show();
		}

	}

	private void closeDialog() {

		// Dismisses only when showing, so the repeated calls from onPageFinished, END_ORDER and
		// onDestroy have no further effect.
		if (myProgressDialog != null
				&& myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
	}

	/**
	 * type is the payState. 2 calls onPaySuccess, 1 calls onSubmint, and any other value,
	 * including 0 from a failed signature check, calls onPayFail; each path then finishes. The
	 * dialog is cancelable, and dismissing it that way calls nothing.
	 */
	private void showAlertDialog(final int type, final String message,
			final TreeMap<String, String> map) {
		// 页面经JS接口调用时不在主线程, 对话框交给主线程
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlertDialog(type, message, map);
				}
			});
			return;
		}

		new AlertDialog.Builder(this).setTitle("提示").setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (type == 2) {
							payListener.onPaySuccess(map);
							finish();
						} else if (type == 1) {
							payListener.onSubmint(map);
							finish();
						} else {
							payListener.onPayFail(map);
							finish();
						}

					}
				}).create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here and turned into the exit confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showAlertDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showAlertDialog() {
		// 页面经JS接口调用时不在主线程, 对话框交给主线程
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showAlertDialog();
				}
			});
			return;
		}

		// Not cancelable, so only its buttons close it. Confirming reports onCancel and ends the
		// activity.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setCancelable(false).setMessage("确定要退出充值吗？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						closeDialog();
						payListener.onCancel(); // 支付页面被取消
						finish();
					}
				}).create();
		alertDialog.show();

	}

	// 支付预订单获取失败

	private void payFallDialog() {
		// 页面经JS接口调用时不在主线程, 对话框交给主线程
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					payFallDialog();
				}
			});
			return;
		}

		// Ends the activity without calling payListener.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setCancelable(false).setMessage("获取预订单失败请重新支付")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).create();
		alertDialog.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 1, "重新支付");
		menu.add(0, 1, 2, "进入游戏");
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Id 0 reloads the channel page from the stored parameters. Id 1 finishes without any
		// payListener call.
		switch (item.getItemId()) {
		case 0:
			try {
				String spayurl = "https://android.pay.vendor.example/pay/channelPay_tx?encryptkey="
						+ URLEncoder.encode(mEncrykey, "UTF-8")
						+ "&data="
						+ URLEncoder.encode(mData, "UTF-8")
						+ "&gameId="
						+ mAppId;
				mWebView.loadUrl(spayurl);

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}
			break;

		case 1:
			this.finish();

			break;
		}

		return false;
	}

	// 显示支付成功取消支付

	private void showPayResult(String payResult) {
		// Shows the WeChat outcome text. Its only button reports onCancel whatever the text says,
		// including 支付成功.
		new AlertDialog.Builder(this).setCancelable(false).setTitle("提示")
				.setMessage(payResult)
				.setPositiveButton("返回游戏", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						payListener.onCancel(); // 支付页面被取消
						finish();

					}

				}).show();

	}

	/**
	 * Maps errCode to text: 1 uses the message extra, 0 means success, -1 or a missing errCode
	 * (getIntExtra's default) means failure, and -2 means the user cancelled. Any other code sends
	 * nothing.
	 */
	private class WxPayReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("lw.wx.pay".equals(action)) {
				Message msg = Message.obtain();
				msg.what = PAY_RESULT;
				// Cleared so that onResume does not reload the page over the result dialog.
				reloadOnResume = false;

				switch (intent.getIntExtra("errCode", -1)) {

				case 1:

					msg.obj = intent.getStringExtra("message");
					handler.sendMessage(msg);
					break;

				case 0:
					msg.obj = "支付成功";
					handler.sendMessage(msg);
					break;

				case -1:
					msg.obj = "支付失败";
					handler.sendMessage(msg);
					break;

				case -2:
					msg.obj = "用户取消支付";
					handler.sendMessage(msg);
					break;

				}

			}

		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Balances the registration made in gotoWxPay.
		if (wxPayReceiver != null) {
			unregisterReceiver(wxPayReceiver);
		}
		closeDialog();

	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * for messages from the JS bridge and the receiver.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case START_ORDER:
				showDialog();
				break;

			case END_ORDER:
				closeDialog();
				break;

			case PAY_RESULT:
				showPayResult(msg.obj.toString());
				break;

			}
		}
	};

}
