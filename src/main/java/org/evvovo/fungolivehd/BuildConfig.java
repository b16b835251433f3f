package org.evvovo.fungolivehd;

/**
 * Build Configuration
 */
public class BuildConfig {
	/**
	 * When true, SplashActivity initialises the logger with its own tag before the first log call.
	 */
	public final static boolean DEBUG = true;//是否是debug版本
}
