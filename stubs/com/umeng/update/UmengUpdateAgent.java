// Stand-in for the Umeng update agent. There is no update server: every check ends with status 1
// (no update), delivered on the main thread to the listener set at that moment.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener sListener;

	/**
	 * The result is posted, so a listener set right after this call still hears it.
	 */
	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				UmengUpdateListener listener = sListener;
				if (listener != null) {
					listener.onUpdateReturned(STATUS_NO_UPDATE, null);
				}
			}
		});
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	/**
	 * No update is ever found, so there is nothing to pop up.
	 */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	/**
	 * No update is ever downloaded, so the network kind does not matter.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	/**
	 * Only an answer with an update would be shown, and no check yields one.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
