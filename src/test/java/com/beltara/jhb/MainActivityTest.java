package com.beltara.jhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
		assertEquals(RecordLineActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void titleBarShowsTitleAndBackCloses() {
		Activity[] screens = {
				Robolectric.buildActivity(MainActivity.class).setup().get(),
				Robolectric.buildActivity(AllLinesActivity.class).setup().get() };
		String[] titles = { "JHB", "已保存的路线" };
		for (int i = 0; i < screens.length; i++) {
			TextView title = (TextView) screens[i].findViewById(R.id.txt_title);
			assertTrue(title.isShown());
			assertEquals(titles[i], title.getText().toString());
			screens[i].findViewById(R.id.back_layout).performClick();
			assertTrue(screens[i].isFinishing());
		}
	}
}
