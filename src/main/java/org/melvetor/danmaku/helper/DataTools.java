/*
 * Scales dip by display density, rounding: 10 dip at 1.5 gives 15.
 */
package org.melvetor.danmaku.helper;

import android.content.Context;

public class DataTools {

	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
