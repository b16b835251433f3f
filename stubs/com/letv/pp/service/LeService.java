// Stand-in for the letv P2P engine client. It recognises the letv0/1/2/4:// P2P urls (letv5:// is
// left to the P2P plugin) and rewrites them into a plain http stream on this machine: the url's
// host is replaced by the System property "evvovo.server" (default http://127.0.0.1:18080) and its
// path kept; a url with no path, letvN://<id>, becomes <server>/live/<id>.
package com.letv.pp.service;

import android.content.Context;

public class LeService {
	private static final String[] P2P_HEADERS = { "letv0://", "letv1://", "letv2://", "letv4://" };
	private static LeService sLeService;

	private String mCurrentUrl;

	public static synchronized LeService getLeService(Context context) {
		if (sLeService == null) {
			sLeService = new LeService();
		}
		return sLeService;
	}

	public boolean isLetvP2P(String url) {
		if (url != null) {
			for (String header : P2P_HEADERS) {
				if (url.startsWith(header)) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized String buildLetvP2PUrl(String url) {
		String rest = url.substring(url.indexOf("://") + 3);
		int slash = rest.indexOf('/');
		String path = slash >= 0 ? rest.substring(slash) : "/live/" + rest;
		String server = System.getProperty("evvovo.server", "http://127.0.0.1:18080");
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		mCurrentUrl = server + path;
		return mCurrentUrl;
	}

	/**
	 * Forgets the stream built last.
	 */
	public synchronized void stopCurrentP2P() {
		mCurrentUrl = null;
	}
}
