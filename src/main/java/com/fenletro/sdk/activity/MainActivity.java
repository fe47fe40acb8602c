/*
 * Hosts the SDK's login screens. On creation it stores display size, Wi-Fi MAC, telephony ids and
 * Session values in Global and resolves channel_id. It then gives the ii_middle layout to
 * MiddleManager and shows LoginView in it. Back presses go to MiddleManager first, and loginCall
 * hears of a cancel only when there is nothing to go back to. RoundView is shown while the
 * activity is resumed and hidden when it pauses.
 */
package com.fenletro.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenletro.sdk.common.Global;
import com.fenletro.sdk.manager.MiddleManager;
import com.fenletro.sdk.service.Session;
import com.fenletro.sdk.util.FileUtil;
import com.fenletro.sdk.util.RoundView;
import com.fenletro.sdk.view.LoginView;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(FileUtil.getResIdFromFileName(this, "layout",
				"lewan_activity_main"));

		Display display = this.getWindowManager().getDefaultDisplay();
		// Filled before init, so these values are set by the time LoginView is shown.
		Global.width = display.getWidth();
		Global.height = display.getHeight();

		WifiManager wifiMng = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMng.getConnectionInfo();
		Global.mac = wifiInfo.getMacAddress();

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		Global.deviceId = tm.getDeviceId();
		Global.phoneNum = tm.getLine1Number();

		Session session = Session.getSession();

		Global.mAppId = (String) session.get("app_id");
		Global.mOldUserInfo = (String) session.get("old_userInfo");
		Global.loginCall = (LoginView.LoginStateInfo) session.get("loginCall");
		
		// A channel_id already in the Session wins. Otherwise the lw_channel_id string resource is
		// used and stored in the Session for later reads.
		if (session.get("channel_id") == null) {
			Global.channel_id = this.getResources().getString(FileUtil.getResIdFromFileName(this, "string", "lw_channel_id"));
			session.put("channel_id", Global.channel_id);
		} else {
			Global.channel_id = (String) session.get("channel_id");
		}

		init();

	}

	private void init() {
		/**
		 * 初始化中间界面管理器
		 */

		RelativeLayout middle = (RelativeLayout) findViewById(FileUtil
				.getResIdFromFileName(this, "id", "ii_middle"));
		// Must run before changeUI, which shows LoginView inside this container.
		MiddleManager.getInstance().setMiddle(middle);

		/**
		 * 显示初始界面
		 */
		MiddleManager.getInstance().changeUI(LoginView.class);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		MiddleManager.getInstance().clear();
	}

	@Override
	protected void onResume() {

		RoundView.getInstance(this).showRoundView();

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		RoundView.getInstance(this).dismissRoundView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// True means MiddleManager consumed the press. Otherwise loginCall is told of the
			// cancel, if set, and the default back handling in super still runs.
			boolean handler = MiddleManager.getInstance().goBack();
			if (!handler) {
				if(Global.loginCall!=null){
					Global.loginCall.onLoginCancel();
				}
				
				
			} else {
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

}
