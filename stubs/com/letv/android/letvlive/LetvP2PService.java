// Stand-in for the service of the letv P2P plugin apk that the app installs and binds. buildUri
// turns a letv5:// config into a plain http stream on this machine: the config's host is replaced
// by the System property "evvovo.server" (default http://127.0.0.1:18080) and its path kept; a
// config with no path, letv5://<id>, becomes <server>/live/<id>.
package com.letv.android.letvlive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.letv.pp.service.ILetvP2PRemoteService;

public class LetvP2PService extends Service {
	private String mCurrentUrl;

	private final ILetvP2PRemoteService.Stub mBinder = new ILetvP2PRemoteService.Stub() {
		public String buildUri(String config) {
			if (config == null) {
				return null;
			}
			String rest = config.substring(config.indexOf("://") + 3);
			int slash = rest.indexOf('/');
			String path = slash >= 0 ? rest.substring(slash) : "/live/" + rest;
			String server = System.getProperty("evvovo.server", "http://127.0.0.1:18080");
			if (server.endsWith("/")) {
				server = server.substring(0, server.length() - 1);
			}
			synchronized (LetvP2PService.this) {
				mCurrentUrl = server + path;
				return mCurrentUrl;
			}
		}

		public void stopCurrentLetvP2P() {
			synchronized (LetvP2PService.this) {
				mCurrentUrl = null;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
