package com.beltara.jhb;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beltara.jhb.base.Consts;
import com.beltara.jhb.db.LocalCacheDB;
import com.beltara.jhb.util.CommonUtil;
import com.beltara.jhb.util.VolleyUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;

/**
 * Robolectric keeps the app's static singletons between tests while each test gets a new
 * application and data folder: they are cleared after each test.
 */
public abstract class AppCase {

	@After
	public void clearStatics() throws Exception {
		set(LocalCacheDB.class, "cache", null);
		set(CommonUtil.class, "pref", null);
		set(VolleyUtil.class, "mRequestQueue", null);
		set(VolleyUtil.class, "mImageLoader", null);
		set(VolleyUtil.class, "mProDialog", null);
		// Reset to the empty token so a test that sets it does not leak into the next one.
		Consts.CURRENT_USER_TOKEN = "";
	}

	/**
	 * Writes a static field: owner is the class, and no instance is passed.
	 */
	static void set(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Reads an instance field declared on the object's own class, not on a superclass.
	 */
	static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, for answers from other threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Gives up after 500 rounds of a 10 ms sleep plus 10 ms of looper time, without failing;
		// callers assert afterwards.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			idle(10);
		}
	}
}
