// Stand-in for the interface of the letv P2P plugin's service (an AIDL-style interface). A bind
// within the process hands over the service's Stub itself; no cross-process proxy is made.
package com.letv.pp.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILetvP2PRemoteService extends IInterface {
	/**
	 * Turns a P2P config url into a playable url.
	 */
	String buildUri(String config) throws RemoteException;

	/**
	 * Stops the stream built last.
	 */
	void stopCurrentLetvP2P() throws RemoteException;

	public static abstract class Stub extends Binder implements ILetvP2PRemoteService {
		private static final String DESCRIPTOR = "com.letv.pp.service.ILetvP2PRemoteService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local service behind binder, or null when there is none in this process.
		 */
		public static ILetvP2PRemoteService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof ILetvP2PRemoteService ? (ILetvP2PRemoteService) local : null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
