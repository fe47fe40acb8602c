/*
 * Runs one platform request per send call. The subclass gives the address, an optional body and a
 * parser for each action number, and this class sends a POST through xUtils when there is a body,
 * otherwise a GET. Every outcome becomes a Response that goes to up to two listeners, main first
 * and local second. onProgress(true) comes before the request and onProgress(false) after it. The
 * parser only runs when there is no error, and its result is in Response.data before any listener
 * sees it.
 */
package com.fenletro.sdk.net;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * 平台请求的基类: 子类给出每个action的地址和请求体, 由此发送
 */
public abstract class HttpManager {

	/**
	 * Returning null means the action has no address; send then reports an error at once, without
	 * any network call.
	 */
	protected abstract String getUrl(int action, Map<String, Object> sendData);

	// 不为null时以POST发送
	protected abstract String getBody(int action, Map<String, Object> sendData);

	protected abstract Object handleData(int action, Map<String, Object> sendData, Response response);

	/**
	 * 平台请求的参数: 用系统的证书校验, 不用xUtils默认的信任所有证书
	 */
	public static RequestParams platformParams(String url) {
		RequestParams params = new RequestParams(url);
		params.setSslSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
		return params;
	}

	public void send(int action, Map<String, Object> sendData, IHttpListener listener) {
		send(action, sendData, listener, null);
	}

	public void send(final int action, final Map<String, Object> sendData, final IHttpListener listener,
			final IHttpListener localListener) {
		// Either entry may be null, since the three-argument send passes no local listener. Null
		// entries are skipped, and the order here is the order of the callbacks.
		final IHttpListener[] listeners = { listener, localListener };
		progress(listeners, true);
		String url = getUrl(action, sendData);
		if (url == null) {
			// Status -1 marks a failure with no HTTP code; progress is still closed, so the
			// listeners get a matched true and false.
			deliver(action, sendData, listeners, new Response(-1, null, new IllegalArgumentException("no url for action " + action)));
			progress(listeners, false);
			return;
		}
		RequestParams params = platformParams(url);
		String body = getBody(action, sendData);
		Callback.CommonCallback<String> callback = new Callback.CommonCallback<String>() {
			@Override
			public void onSuccess(String result) {
				deliver(action, sendData, listeners, new Response(200, result, null));
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				// An HTTP error keeps its code, for example 404; any other failure, such as a
				// timeout, gets -1.
				int status = ex instanceof HttpException ? ((HttpException) ex).getCode() : -1;
				deliver(action, sendData, listeners, new Response(status, null, ex));
			}

			// A cancelled request delivers no result to the listeners.
			@Override
			public void onCancelled(Callback.CancelledException cex) {
			}

			@Override
			public void onFinished() {
				progress(listeners, false);
			}
		};
		if (body != null) {
			params.setBodyContent(body);
			x.http().post(params, callback);
		} else {
			x.http().get(params, callback);
		}
	}

	private void deliver(int action, Map<String, Object> sendData, IHttpListener[] listeners, Response response) {
		// handleData is skipped for errors, so data stays null then.
		if (response.error == null) {
			response.data = handleData(action, sendData, response);
		}
		for (IHttpListener l : listeners) {
			if (l != null) {
				l.onResult(action, response);
			}
		}
	}

	private static void progress(IHttpListener[] listeners, boolean inProgress) {
		for (IHttpListener l : listeners) {
			if (l != null) {
				l.onProgress(inProgress);
			}
		}
	}
}
