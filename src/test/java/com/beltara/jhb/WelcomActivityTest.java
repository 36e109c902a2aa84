/*
 * Robolectric tests for the launcher activity: the logo phase, the intro pager with its page
 * indicator, and the double-press back exit. AccountUtil's first-open flag picks the path. When it
 * is unset, the intro is shown and the flag is stored. When it is already 1, the logo leads
 * straight to MainActivity. Time is moved on with the base class's idle, given in milliseconds.
 */
package com.beltara.jhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltara.jhb.base.Consts;
import com.beltara.jhb.util.AccountUtil;
import com.beltara.jhb.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes View.draw produce real pixels, which circleColour reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomActivityTest extends AppCase {

	/**
	 * Resolves the package's launch intent and checks that it names WelcomActivity, so the
	 * manifest entry is tested too. setup() then runs the full lifecycle up to a visible activity.
	 */
	private WelcomActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WelcomActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WelcomActivity.class, intent).setup().get();
	}

	@Test
	public void firstLaunchShowsIntroAfterLogoAndStoresFirstOpen() {
		WelcomActivity activity = launch();
		// 3000 ms is taken as long enough for the logo phase to end.
		idle(3000);
		// The logo is expected to finish scaled up by 10%, compared with a tolerance of 1e-6.
		assertEquals(1.1f, activity.findViewById(R.id.img_welcom).getScaleX(), 1e-6);
		assertFalse(activity.findViewById(R.id.img_welcom).isShown());
		assertTrue(activity.findViewById(R.id.view_welcom).isShown());
		assertEquals(1, AccountUtil.getFirstOpen(activity));
		// On a first launch nothing is started until the intro's last page is clicked.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void laterLaunchGoesFromLogoToMainScreen() {
		AccountUtil.saveFirstOpen(RuntimeEnvironment.getApplication(), 1);
		WelcomActivity activity = launch();
		idle(3000);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backTwiceDuringLaterLaunchLogoOpensNothing() {
		Context app = RuntimeEnvironment.getApplication();
		AccountUtil.saveFirstOpen(app, 1);
		// The activity is built without visible(), so back is pressed while the logo is still
		// running.
		ActivityController<WelcomActivity> controller = Robolectric.buildActivity(WelcomActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().start().resume();
		back(controller.get());
		back(controller.get());
		assertTrue(controller.get().isFinishing());
		// After destroy, letting 3000 ms pass checks that the delayed move to MainActivity no
		// longer fires.
		controller.pause().stop().destroy();
		idle(3000);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void introPagesMoveIndicatorAndLastPageEntersApp() {
		WelcomActivity activity = launch();
		idle(3000);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_welcom);
		View indicator = activity.findViewById(R.id.indicator_circle);
		// One pager page is expected per tour image.
		assertEquals(Consts.tour_img.length, pager.getAdapter().getCount());
		assertEquals(Color.WHITE, circleColour(indicator, 0));
		for (int page = 1; page < Consts.tour_img.length; page++) {
			pager.setCurrentItem(page);
			idle(1000);
			assertEquals(Color.WHITE, circleColour(indicator, page));
			// The page just left must lose the white highlight.
			assertTrue(circleColour(indicator, page - 1) != Color.WHITE);
			// instantiateItem is used to reach the fragment for this page.
			Fragment fragment = (Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, page);
			ImageView image = (ImageView) ((ViewGroup) fragment.getView()).getChildAt(0);
			AnimationDrawable animation = (AnimationDrawable) image.getDrawable();
			assertTrue(animation.isRunning());
			assertEquals(2, animation.getNumberOfFrames());
			// Each page's image is clicked; the check after the loop expects MainActivity to have
			// been started and this activity to be finishing.
			image.performClick();
		}
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secondBackPressWithinTwoSecondsCloses() throws Exception {
		WelcomActivity activity = launch();
		back(activity);
		assertEquals("再按一次将退出", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// A real 2100 ms sleep goes past the two-second window, so the next press counts as a
		// first press again.
		Thread.sleep(2100);
		// Clearing the earlier toast makes the next assertion see a newly shown one.
		ShadowToast.reset();
		back(activity);
		assertEquals("再按一次将退出", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// 1900 ms is inside the two-second window, so the following press closes the activity.
		idle(1900);
		back(activity);
		assertTrue(activity.isFinishing());
	}

	private static void back(WelcomActivity activity) {
		// Sends down then up, as a physical key press would.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The colour at the centre of the indicator's circle for a page, as drawn. */
	private static int circleColour(View indicator, int page) {
		Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(bitmap));
		// Circle centres are taken to lie three times 5 dp apart.
		float spacing = CommonUtil.dp2Pixels(5) * 3;
		// The row of centres is taken as centred horizontally. For example, with a 300 px width,
		// 15 px spacing and four images: left = (300 − 3·15)/2 = 127.5, so page 2 is sampled at x
		// = 157, at half the view's height.
		float left = (indicator.getWidth() - spacing * (Consts.tour_img.length - 1)) / 2;
		return bitmap.getPixel((int) (left + page * spacing), indicator.getHeight() / 2);
	}
}
