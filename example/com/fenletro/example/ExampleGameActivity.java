/*
 * The game's part, played by one short example: it starts the SDK, opens its login page,
 * shows the floating ball while it is in front, and pays, as a game that embeds the SDK does.
 * Its settings (app_id, app_key, app_channel_id) come with the Intent that starts it.
 */
package com.fenletro.example;

import android.app.Activity;
import android.os.Bundle;

import com.fenletro.sdk.activity.ILewanPayCallBack;
import com.fenletro.sdk.service.LwService;
import com.fenletro.sdk.util.RoundView;
import com.fenletro.sdk.view.LoginView;

import java.util.HashMap;
import java.util.TreeMap;

public class ExampleGameActivity extends Activity {
	// what the SDK told the game
	public HashMap<String, Object> loginInfo;
	public boolean loginCancelled;
	/**
	 * Text of the latest pay outcome as result wrote it, for example cancelled, or paid followed
	 * by the cpInfo map.
	 */
	public String payResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, Object> params = new HashMap<String, Object>();
		// app_id comes from the starting Intent when it has one and falls back to 1001.
		// app_channel_id is only put when present, so without it the map has no such key.
		params.put("app_id", getIntent().hasExtra("app_id") ? getIntent().getStringExtra("app_id") : "1001");
		params.put("app_key", "example-app-key");
		if (getIntent().hasExtra("app_channel_id")) {
			params.put("app_channel_id", getIntent().getStringExtra("app_channel_id"));
		}
		LwService.getInstance().init(this, params);
		// The callbacks only record what happened in the public fields, so whoever holds this
		// activity can read the outcome afterwards.
		LwService.getInstance().goToLogin(new LoginView.LoginStateInfo() {
			@Override
			public void onLoginSuccess(HashMap<String, Object> info) {
				System.out.println("game: login success " + info);
				loginInfo = info;
			}

			@Override
			public void onLoginCancel() {
				System.out.println("game: login cancelled");
				loginCancelled = true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Matched by the dismiss in onPause, so each time the activity comes to the front the ball
		// is shown once and removed once.
		RoundView.getInstance(this).showRoundView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		RoundView.getInstance(this).dismissRoundView();
	}

	/**
	 * Pays for an order with the keys that the platform issued to this game.
	 */
	public void pay(String gamePrivateKey, String lewanPublicKey, String orderId, String money) {
		HashMap<String, Object> order = new HashMap<String, Object>();
		// pay reads loginInfo, so it needs onLoginSuccess to have run first; app_id and code come
		// from the map LoginView built from Global.mAppId and the account code.
		order.put("app_id", loginInfo.get("app_id"));
		order.put("code", loginInfo.get("code"));
		order.put("rolename", "勇者");
		order.put("serverId", "1");
		order.put("expandMsg", "example");
		order.put("gamePrivateKey", gamePrivateKey);
		order.put("lewanPublicKey", lewanPublicKey);
		order.put("gameOrderId", orderId);
		order.put("gameUserCreateTime", "2026-12-01 10:00:00");
		order.put("gameProductName", "60钻石");
		order.put("gameBackUrl", "http://game.example/pay/notify");
		order.put("gameFrontUrl", "http://game.example/pay/return");
		order.put("testOrOk", "test");
		order.put("gamePayMod", "1");
		order.put("gamePayMoney", money);
		// All four outcomes go through result, which prints the text and keeps it in payResult.
		LwService.getInstance().goToYBALPay(order, new ILewanPayCallBack() {
			@Override
			public void onPaySuccess(TreeMap<String, String> cpInfo) {
				result("paid " + cpInfo);
			}

			@Override
			public void onPayFail(TreeMap<String, String> cpInfo) {
				result("failed " + cpInfo);
			}

			@Override
			public void onCancel() {
				result("cancelled");
			}

			@Override
			public void onSubmint(TreeMap<String, String> cpInfo) {
				result("submitted " + cpInfo);
			}
		});
	}

	private void result(String text) {
		System.out.println("game: pay " + text);
		payResult = text;
	}
}
