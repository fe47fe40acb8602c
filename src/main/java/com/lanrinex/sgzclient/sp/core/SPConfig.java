/*
 * Returns a new MLWZServiceProvider as the ServiceProvider on every call.
 */
package com.lanrinex.sgzclient.sp.core;

import com.lanrinex.sgzclient.sp.MLWHMXX.MLWZServiceProvider;

public class SPConfig{
	/**
	 * @category 获取当前所使用的运营商
	 * @return  ServiceProvider
	 */
	public static ServiceProvider getServiceProviderInstance(){
			return new MLWZServiceProvider();
	}
}
