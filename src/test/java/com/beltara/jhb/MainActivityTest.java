/*
 * Builds MainActivity through setup() and checks what a user sees. The record button starts an
 * intent naming RecordLineActivity, the title bar shows the app name, and clicking back_layout
 * finishes the screen.
 */
package com.beltara.jhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppCase {

	@Test
	public void buttonOpensRouteRecorder() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.btn_record_line).performClick();
		// Only the started intent is read; Robolectric does not launch the recorder itself.
		assertEquals(RecordLineActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void titleBarShowsTitleAndBackCloses() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView title = (TextView) activity.findViewById(R.id.txt_title);
		assertTrue(title.isShown());
		assertEquals(activity.getString(R.string.app_name), title.getText().toString());
		activity.findViewById(R.id.back_layout).performClick();
		assertTrue(activity.isFinishing());
	}
}
