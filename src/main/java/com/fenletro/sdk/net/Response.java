/*
 * Outcome of one request: 200 and the body on success, the HTTP code or -1 plus the error on
 * failure; data is filled afterwards.
 */
package com.fenletro.sdk.net;

/**
 * 平台的应答: 状态码和内容; 请求失败时带着错误
 */
public class Response {
	public final int status;
	public final String body;
	public final Throwable error;
	// handleData解析出的数据
	public Object data;

	public Response(int status, String body, Throwable error) {
		this.status = status;
		this.body = body;
		this.error = error;
	}
}
