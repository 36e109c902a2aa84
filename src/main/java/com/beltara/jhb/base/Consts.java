/*
 * Holds app-wide constants: the log tag prefix, server address, result codes, JSON keys and intent
 * keys, plus two mutable static fields that carry login state across the app.
 */
package com.beltara.jhb.base;

import com.beltara.jhb.R;

public class Consts {

	public static final String PATH_BASE_URL = "";
	
	public static final String APP_PREFIX = "JinHuoBao--DC--";
	
	public static final String UTF8 = "utf-8";

	public static final String main_url = "https://m.shop.example/";
	
	public static final String sign_out_url = main_url + "sign_out";
	
	/**
	 * Mutable; BaseActivity.getNVPString appends it as auth_token whenever it is non-empty.
	 */
	public static String CURRENT_USER_TOKEN = "";
	
	public static boolean TOKEN_IS_VALID = true;
	
	public static final int ACTIVITY_RESULT_SUCCESS = 1001;
	
	public static final int ACTIVITY_RESULT_FAIL = 1002;
	
	public static final int MARKET_DEFAULT = 0;
	
	public static final int MARKET_BAIDU = 1;
	
	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
	
	/**
	 * One welcome page per entry; WelcomAdapter takes its page count from this length.
	 */
	public static final int[] tour_img = {
		R.anim.welcom_anim_1, 
		R.anim.welcom_anim_2, 
		R.anim.welcom_anim_3,
		R.anim.welcom_anim_4,
	};
	
	// BEGIN json variable
	public static final String JSON_STATUS = "status";
	public static final String JSON_STATUS_OK = "ok";
	public static final String JSON_ERROR_CODE = "error_code";
	public static final String JSON_ERROR = "error";
	public static final String JSON_AUTH_TOKEN = "auth_token";
	
	/**
	 * Intent extra key that BaseActivity.refreshTitle reads first as a resource id, then as text.
	 */
	public static final String TITLE = "title";
	public static final String NAME = "name";
}
