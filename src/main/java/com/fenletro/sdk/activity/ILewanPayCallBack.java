/*
 * Callback contract for payment outcomes; success, failure and submit receive a sorted map of
 * extra values, cancel none.
 */
package com.fenletro.sdk.activity;

import java.util.TreeMap;

public interface ILewanPayCallBack {
	
	//cpInfo 为cp 附加的信息
	public void onPaySuccess(TreeMap<String, String> cpInfo);
	
	public void onPayFail(TreeMap<String, String> cpInfo);
	
	public void onCancel();
	
	public void onSubmint(TreeMap<String, String> cpInfo);
}
