/*
 * Pins CommonUtil and AccountUtil to exact values under Robolectric, including the default each
 * JSON reader returns when a field has another type or the node is null. AppCase clears the static
 * preference handle after each test, so every test starts from an empty preference store.
 */
package com.beltara.jhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.amap.api.maps2d.model.LatLng;
import com.beltara.jhb.data.DCLine;
import com.beltara.jhb.util.AccountUtil;
import com.beltara.jhb.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest extends AppCase {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void preferencesKeepFirstOpenAndCookie() {
		// A fresh store yields these values: -1 for first open and an empty cookie.
		assertEquals(-1, AccountUtil.getFirstOpen(app));
		assertEquals("", AccountUtil.getCookie(app));
		AccountUtil.saveFirstOpen(app, 1);
		AccountUtil.saveCookie(app, "sid=1");
		assertEquals(1, AccountUtil.getFirstOpen(app));
		assertEquals("sid=1", AccountUtil.getCookie(app));
	}

	@Test
	public void jsonFieldReadsTakeOnlyTheirType() throws Exception {
		JsonNode node = CommonUtil.jsonToNode("{\"i\":3,\"s\":\"x\",\"b\":true,\"d\":2.5,\"n\":\"4\"}");
		assertEquals(3, CommonUtil.getIntFieldValue(node, "i", 0));
		// Reads go by node type, not by conversion: the text "4" gives the default rather than 4,
		// and an int field gives the string default.
		assertEquals(-1, CommonUtil.getIntFieldValue(node, "n", -1));
		assertEquals("x", CommonUtil.getStringFieldValue(node, "s", ""));
		assertEquals("-", CommonUtil.getStringFieldValue(node, "i", "-"));
		assertTrue(CommonUtil.getBooleanFieldValue(node, "b", false));
		assertEquals(2.5, CommonUtil.getDoubleFieldValue(node, "d", 0), 0);
		// Double and float reads accept an int node, turning 3 into 3.0, while a text node still
		// gives the default.
		assertEquals(3, CommonUtil.getDoubleFieldValue(node, "i", -1), 0);
		assertEquals(-1, CommonUtil.getDoubleFieldValue(node, "n", -1), 0);
		assertEquals(3f, CommonUtil.getFloatFieldValue(node, "i", 0), 0);
		assertEquals(-1f, CommonUtil.getFloatFieldValue(node, "s", -1), 0);
		assertEquals(7, CommonUtil.getIntFieldValue(null, "i", 7));
		assertNull(CommonUtil.jsonToNode(null));
	}

	@Test
	public void jsonFieldWritesChangeOnlyObjects() throws Exception {
		JsonNode node = CommonUtil.jsonToNode("{}");
		CommonUtil.setIntFieldValue(node, "i", 2);
		CommonUtil.setStringFieldValue(node, "s", "y");
		CommonUtil.setBooleanFieldValue(node, "b", true);
		// The output lists fields in insertion order: i, s, then b.
		assertEquals("{\"i\":2,\"s\":\"y\",\"b\":true}", node.toString());
		JsonNode array = CommonUtil.jsonToNode("[]");
		// On an array node the setters leave it unchanged instead of throwing.
		CommonUtil.setIntFieldValue(array, "i", 2);
		assertEquals("[]", array.toString());
	}

	@Test
	public void routeSurvivesObjectToJsonAndBack() throws Exception {
		DCLine line = new DCLine();
		line.name = "home";
		line.position_list = new ArrayList<LatLng>(List.of(new LatLng(30.5, 120.25), new LatLng(31, 121)));
		DCLine back = CommonUtil.stringToObj(CommonUtil.objToString(line), DCLine.class);
		assertEquals("home", back.name);
		// LatLng equality compares both coordinates, so each point must come back exactly.
		assertEquals(line.position_list, back.position_list);
	}

	@Test
	public void userAgentAndVersionComeFromThePackage() {
		assertEquals("1.0", CommonUtil.getVersion());
		assertEquals("1.0", CommonUtil.getVersion(app));
		// The agent must begin with the app tag, the version, the platform and the device model.
		assertTrue(CommonUtil.getCustomUserAgent().startsWith("JHB/1.0 (Android;" + Build.MODEL + ","));
	}

	@Test
	public void foregroundOnlyWhenTopTaskIsOurs() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// No task list has been set yet, so this check must treat an empty list as foreground.
		assertTrue(CommonUtil.isAppForground(app));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
		shadowOf(am).setTasks(List.of(task));
		assertFalse(CommonUtil.isAppForground(app));
		// Only the top activity's package decides, so putting one of this app's activities on top
		// turns the answer back.
		task.topActivity = new ComponentName(app, MainActivity.class);
		assertTrue(CommonUtil.isAppForground(app));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dpFollowTheScreenDensity() {
		// xhdpi gives a density of 2, so 10 dp is 20 px. 10.1 dp is 20.2 px, which must come out
		// as 21: rounded up, not to the nearest.
		assertEquals(20, CommonUtil.dp2Pixels(10));
		assertEquals(21, CommonUtil.dp2Pixels(10.1f));
		assertEquals(10, CommonUtil.pixels2Dp(20), 0);
	}
}
