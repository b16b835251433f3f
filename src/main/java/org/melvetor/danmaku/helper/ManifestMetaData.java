/*
 * Reads one meta-data value from the application entry of the app's own manifest, turning a number
 * or boolean into text with String.valueOf.
 */
package org.melvetor.danmaku.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestMetaData {

	/**
	 * The application's meta-data value for key, "" when the manifest has none.
	 */
	public static String getString(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null && info.metaData.get(key) != null) {
				return String.valueOf(info.metaData.get(key));
			}
		} catch (PackageManager.NameNotFoundException e) {
			// Logged only; the method then returns "" as for a missing key.
			e.printStackTrace();
		}
		return "";
	}
}
