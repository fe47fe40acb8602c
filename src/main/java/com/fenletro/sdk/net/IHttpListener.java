package com.fenletro.sdk.net;

/**
 * 网络请求的回调
 */
public interface IHttpListener {
	// 请求完成: 平台的应答或错误
	void onResult(int action, Response response);

	// 请求开始时为true, 结束时为false
	void onProgress(boolean isInProgress);
}
