/*
 * Stand-in for the WeChat pay plugin, another app (package com.CalteVik.pay) that the SDK loads
 * through createPackageContext. WeChat payment can't be had here: the plugin answers unpaid by
 * broadcasting lw.wx.pay with a failure errCode, as the plugin does when a payment fails.
 */
package com.CalteVik.pay.service;

import android.content.Context;
import android.content.Intent;

public class LwWxService {
	private static LwWxService instance;

	public static synchronized LwWxService getInstance() {
		if (instance == null) {
			instance = new LwWxService();
		}
		return instance;
	}

	public void WxPayPlugin(Context context, String params) {
		Intent result = new Intent("lw.wx.pay");
		result.putExtra("errCode", -1);
		context.sendBroadcast(result);
	}
}
