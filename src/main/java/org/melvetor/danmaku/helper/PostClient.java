package org.melvetor.danmaku.helper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Static GET requests through one shared client; a request with its own user agent gets a client
 * of its own, so the shared one keeps its default.
 */
public class PostClient {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, AsyncHttpResponseHandler responseHandler) {
		client.get(url, responseHandler);
	}

	public static void get(String url, String userAgent, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient agentClient = new AsyncHttpClient();
		agentClient.setUserAgent(userAgent);
		agentClient.get(url, responseHandler);
	}
}
