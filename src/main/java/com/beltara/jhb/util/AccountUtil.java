/*
 * Saves and reads two app-wide settings, a first-open int and a cookie string, through
 * CommonUtil's SharedPreferences helpers under fixed keys. Every method is synchronized on the
 * AccountUtil class.
 */
package com.beltara.jhb.util;

import android.content.Context;

public class AccountUtil {
	/*
	 * global config items
	 */
	private static final String FIRST_OPEN = "first_open";
	private static final String COOKIE     = "cookie";

	public static synchronized void saveFirstOpen(Context context, int firstOpen) {
		CommonUtil.putPrefInt(context, FIRST_OPEN, firstOpen);
	}
	
	public static synchronized int getFirstOpen(Context context) {
		// Returns -1 until saveFirstOpen has stored a value.
		return CommonUtil.getPrefInt(context, FIRST_OPEN, -1);
	}

	public static synchronized void saveCookie(Context context, String cookie) {
		CommonUtil.putPrefString(context, COOKIE, cookie);
	}
	
	public static synchronized String getCookie(Context context) {
		return CommonUtil.getPrefString(context, COOKIE, "");
	}

}
