package com.beltara.jhb;

import android.app.Application;

import com.beltara.jhb.db.LocalCacheDB;
import com.beltara.jhb.util.CommonUtil;

/**
 * The application: creates the LocalCacheDB singleton before any activity's field initializer asks
 * for it, and sets the screen density that CommonUtil converts dp with.
 */
public class JHBApplication extends Application {

	private static JHBApplication instance;

	public static JHBApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance is not null once any component runs.
		instance = this;
		// Must come before any dp conversion in CommonUtil, which reads this value.
		CommonUtil.density = getResources().getDisplayMetrics().density;
		LocalCacheDB.getInstance(this);
	}
}
