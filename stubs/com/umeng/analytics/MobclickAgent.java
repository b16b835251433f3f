// Stand-in for the Umeng analytics agent. Events and page resume/pause are only logged; online
// parameters are read from the app's "umeng_online_config" SharedPreferences.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static final String ONLINE_CONFIG = "umeng_online_config";

	public static void onEvent(Context context, String eventId) {
		Log.d(TAG, "event " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.d(TAG, "event " + eventId + " " + label);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getSimpleName());
	}

	/**
	 * There is no parameter server: the values already held in the preferences are used as they
	 * are.
	 */
	public static void updateOnlineConfig(Context context) {
	}

	/**
	 * The value held for key, or "" when none is held.
	 */
	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(ONLINE_CONFIG, Context.MODE_PRIVATE)
				.getString(key, "");
	}
}
