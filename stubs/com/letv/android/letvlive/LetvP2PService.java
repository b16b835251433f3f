// Stand-in for the service of the letv P2P plugin apk that the app installs and binds. buildUri
// turns a letv5:// config into a plain http stream on this machine the way the P2P client
// stand-in (LeService) rewrites its urls; stopCurrentLetvP2P forgets it.
package com.letv.android.letvlive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.letv.pp.service.ILetvP2PRemoteService;
import com.letv.pp.service.LeService;

public class LetvP2PService extends Service {

	private final ILetvP2PRemoteService.Stub mBinder = new ILetvP2PRemoteService.Stub() {
		public String buildUri(String config) {
			return config == null ? null : LeService.getLeService(LetvP2PService.this).buildLetvP2PUrl(config);
		}

		public void stopCurrentLetvP2P() {
			LeService.getLeService(LetvP2PService.this).stopCurrentP2P();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
