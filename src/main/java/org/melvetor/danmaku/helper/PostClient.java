package org.melvetor.danmaku.helper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;

/**
 * Static GET requests through one shared client; a request with its own user agent gets a client
 * of its own, so the shared one keeps its default.
 */
public class PostClient {
	private static AsyncHttpClient client = new AsyncHttpClient();
	// loopj 1.4.4 reaches a handler's callbacks only through a weak reference, so a handler that
	// nobody else holds (an anonymous one) can be collected before its reply is handled. Each
	// request's handler is held here until its request finishes.
	private static final Set<AsyncHttpResponseHandler> pending = Collections
			.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	public static void get(String url, AsyncHttpResponseHandler responseHandler) {
		client.get(url, held(responseHandler));
	}

	public static void get(String url, String userAgent, AsyncHttpResponseHandler responseHandler) {
		AsyncHttpClient agentClient = new AsyncHttpClient();
		agentClient.setUserAgent(userAgent);
		agentClient.get(url, held(responseHandler));
	}

	private static AsyncHttpResponseHandler held(final AsyncHttpResponseHandler handler) {
		AsyncHttpResponseHandler holder = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				handler.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] body) {
				handler.onSuccess(statusCode, headers, body);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				handler.onFailure(statusCode, headers, body, error);
			}

			@Override
			public void onFinish() {
				pending.remove(this);
				handler.onFinish();
			}
		};
		pending.add(holder);
		return holder;
	}
}
