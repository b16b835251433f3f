package org.melvetor.danmaku.helper;

import android.os.Build;

import org.evvovo.fungolivehd.aliyun.R;

public class SystemUtility {

	/**
	 * The VLC player's native libraries are built for ARMv7, 64-bit ARM and x86; an older ARM
	 * processor can't run them.
	 */
	public static boolean isSupportVlc() {
		for (String abi : Build.SUPPORTED_ABIS) {
			if (abi.startsWith("armeabi-v7a") || abi.startsWith("arm64") || abi.startsWith("x86")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The R.drawable value of that name, 0 when there is none.
	 */
	public static int getDrawableId(String name) {
		try {
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}
}
