package org.melvetor.danmaku.helper;

import java.text.SimpleDateFormat;

public class DateUtil {
	/**
	 * The day as the programme guide takes it, e.g. 2026-12-18. SimpleDateFormat is not thread
	 * safe, so format on the main thread.
	 */
	public static final SimpleDateFormat year2day = new SimpleDateFormat("yyyy-MM-dd");
}
