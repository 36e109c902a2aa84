/*
 * One static AsyncHttpClient serves every call. addRequest picks its post, put or delete method
 * from the Volley method code, and any other code, GET included, is sent as a GET.
 */
package com.beltara.jhb.util;

import com.android.volley.Request;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * One shared android-async-http client; methods are Volley's Request.Method constants.
 */
public class JHBAsyncHttpClient {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void addRequest(int method, String url, AsyncHttpResponseHandler handler, int reqType) {
		switch (method) {
		case Request.Method.POST:
			client.post(url, handler);
			break;
		case Request.Method.PUT:
			client.put(url, handler);
			break;
		case Request.Method.DELETE:
			client.delete(url, handler);
			break;
		default:
			client.get(url, handler);
		}
	}
}
