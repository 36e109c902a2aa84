/*
 * Each start asks the package manager for the launcher intent, builds that activity through
 * setup() and runs three seconds of main-looper time. It then follows the next intent the activity
 * started, until none is left. Both starts run in one test, so data written during the first is
 * still there for the second. shots keeps counting across both starts, so file names stay unique
 * and in order.
 */
package com.beltara.jhb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, twice (first launch, then a later one), follows each
 * activity started next, prints each screen and saves it under target/screens/.
 * Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	private int shots;

	@Test
	public void launch() throws Exception {
		start();
		start();
	}

	private void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// An activity that is already finishing after the idle is not captured, though its
			// next intent is still followed.
			if (!activity.isFinishing()) show(activity);
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private void show(Activity activity) throws Exception {
		TextView title = (TextView) activity.findViewById(R.id.txt_title);
		System.out.println("screen: " + activity.getClass().getSimpleName() + ", title: "
				+ (title != null ? title.getText() : activity.getTitle()));
		View decor = activity.getWindow().getDecorView();
		// NATIVE graphics mode makes draw() render real pixels into this bitmap, which is sized to
		// the laid-out decor view.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens", ++shots + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved: " + file);
	}
}
