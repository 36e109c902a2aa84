/*
 * Each test reaches RecordLineActivity the way a user does: it clicks the main screen's record
 * button and builds the recorder from the intent that click started. Tests then act through
 * touches on the MapView or direct calls to the activity's map callbacks. They read the private
 * markList and marker_line_map by reflection to check the route, which is an ordered marker list
 * with each marker mapped to the lines touching it.
 */
package com.beltara.jhb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.Polyline;
import com.beltara.jhb.data.DCLine;
import com.beltara.jhb.db.LocalCacheDB;
import com.beltara.jhb.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordLineActivityTest extends AppCase {

	private RecordLineActivity activity;
	private MapView mapView;

	@Before
	public void openFromMainScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_record_line).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		activity = Robolectric.buildActivity(RecordLineActivity.class, intent).setup().get();
		mapView = (MapView) activity.findViewById(R.id.map);
		idle(100);
	}

	@Test
	public void mapShowsAndLocationFixReachesIt() {
		assertTrue(mapView.isShown() && mapView.getWidth() > 0);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The simulated location goes to the shadow LocationManager's listeners, and the test
		// passes only if it arrives as the map's own my-location.
		shadowOf(lm).simulateLocation(fix);
		idle(100);
		assertEquals(31.2, mapView.getMap().getMyLocation().getLatitude(), 1e-9);
		assertEquals(121.5, mapView.getMap().getMyLocation().getLongitude(), 1e-9);
	}

	@Test
	public void tapsAddMarkersJoinedByLines() throws Exception {
		Marker a = tap(100, 100), b = tap(200, 200);
		assertEquals(List.of(a, b), markers());
		assertTrue(a.isDraggable() && b.isDraggable());
		// Two markers give one line. lines() gathers every marker's lines into a set, so a line
		// held by both ends counts once.
		assertEquals(1, lines().size());
		assertTrue(joined(a, b));
	}

	@Test
	public void deletingInnerMarkerJoinsItsNeighbours() throws Exception {
		Marker a = tap(60, 100), b = tap(160, 100), c = tap(260, 100);
		// A tap 5 px above b lands near it, so b is selected and its info window opens, rather
		// than a fourth marker being added.
		tap(160, 95);
		assertEquals(3, markers().size());
		assertTrue(b.isInfoWindowShown());
		assertEquals("删除", b.getTitle());
		// Removing the middle marker replaces its two lines with one line from a to c.
		activity.onInfoWindowClick(b);
		assertEquals(2, markers().size());
		assertEquals(1, lines().size());
		assertTrue(joined(a, c));
		// c is now an end, so removing it drops its only line and leaves a with none.
		activity.onInfoWindowClick(c);
		assertEquals(1, markers().size());
		assertEquals(0, lines().size());
	}

	@Test
	public void draggedMarkerTakesItsLinesAlong() throws Exception {
		Marker a = tap(60, 100), b = tap(160, 100), c = tap(260, 100);
		// The drag callbacks run with b moved at each step; when the drag ends, both lines must
		// reach b's final position.
		activity.onMarkerDragStart(b);
		for (double lat : new double[] {30.3, 30.4}) {
			b.setPosition(new LatLng(lat, 120.3));
			activity.onMarkerDrag(b);
		}
		activity.onMarkerDragEnd(b);
		assertEquals(2, lines().size());
		assertTrue(joined(a, b) && joined(b, c));
	}

	@Test
	public void saveAsksForAFreeName() throws Exception {
		activity.findViewById(R.id.btn_saveline).performClick();
		assertEquals("您还没有设定路线", ShadowToast.getTextOfLatestToast());
		add(30.0, 120.0);
		add(30.1, 120.1);

		// A blank name only raises a toast; the dialog stays attached so the name can be typed
		// again.
		AlertDialog dialog = save("");
		assertEquals("请输入路线名称", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
		save("home");
		// The route is stored with the name as uuid and type 0, with positions in marker order.
		DCLine line = CommonUtil.stringToObj(LocalCacheDB.getInstance(activity).getContent("home", 0), DCLine.class);
		assertEquals("home", line.name);
		assertEquals(List.of(markers().get(0).getPosition(), markers().get(1).getPosition()), line.position_list);

		// A name already in use is refused the same way, and the store still holds one route.
		dialog = save("home");
		assertEquals("这个名字已使用,请重新输入", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
		assertEquals(1, LocalCacheDB.getInstance(activity).getContent(0).size());
	}

	@Test
	public void readReplacesRouteWithPickedOne() throws Exception {
		add(30.0, 120.0);
		add(30.1, 120.1);
		save("first");
		// Removing the second marker leaves only 30.0/120.0, and the new point makes "second" from
		// that point and 31.0/121.0. The fourth marker is never saved, so reading must discard it.
		activity.onInfoWindowClick(markers().get(1));
		add(31.0, 121.0);
		save("second");
		add(32.0, 122.0);

		activity.findViewById(R.id.btn_readline).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		AllLinesActivity all = Robolectric.buildActivity(AllLinesActivity.class, intent).setup().get();
		ListView list = (ListView) all.findViewById(R.id.lv_lines);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("first", list.getAdapter().getItem(0));
		assertEquals("second", list.getAdapter().getItem(1));
		// Picks index 1, "second"; the list shows routes in the order they were saved.
		shadowOf(list).performItemClick(1);
		assertTrue(all.isFinishing());
		assertEquals(1001, shadowOf(all).getResultCode());
		// receiveResult hands the picked name to the recorder, which must rebuild exactly two
		// markers and one line from the stored route.
		shadowOf(activity).receiveResult(intent, shadowOf(all).getResultCode(), shadowOf(all).getResultIntent());

		List<LatLng> positions = new ArrayList<LatLng>();
		for (Marker marker : markers()) positions.add(marker.getPosition());
		assertEquals(List.of(new LatLng(30.0, 120.0), new LatLng(31.0, 121.0)), positions);
		assertEquals(1, lines().size());
	}

	/**
	 * Sends a down and an up 50 ms apart at one pixel, then idles 500 ms for the map's click
	 * handling. Returns the last marker in markList, which is an existing one when the tap
	 * selected a marker instead of adding one.
	 */
	private Marker tap(float x, float y) throws Exception {
		long time = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(500);
		List<Marker> markers = markers();
		return markers.get(markers.size() - 1);
	}

	/**
	 * Calls onMapClick directly, so the marker gets exactly these coordinates without screen
	 * projection.
	 */
	private void add(double lat, double lng) {
		activity.onMapClick(new LatLng(lat, lng));
	}

	private AlertDialog save(String name) {
		activity.findViewById(R.id.btn_saveline).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		return dialog;
	}

	@SuppressWarnings("unchecked")
	private List<Marker> markers() throws Exception {
		return (List<Marker>) get(activity, "markList");
	}

	/** Every line that some marker of the route still holds. */
	@SuppressWarnings("unchecked")
	private Set<Polyline> lines() throws Exception {
		Set<Polyline> lines = new HashSet<Polyline>();
		for (List<Polyline> held : ((HashMap<Marker, ArrayList<Polyline>>) get(activity, "marker_line_map")).values()) {
			lines.addAll(held);
		}
		return lines;
	}

	/** Whether a line of the route runs between the two markers, either way. */
	private boolean joined(Marker from, Marker to) throws Exception {
		for (Polyline line : lines()) {
			List<LatLng> ends = line.getPoints();
			// Only each line's first two points are compared, in either direction.
			if (near(ends.get(0), from) && near(ends.get(1), to) || near(ends.get(0), to) && near(ends.get(1), from)) {
				return true;
			}
		}
		return false;
	}

	private static boolean near(LatLng point, Marker marker) {
		// 1e-5 degrees, about a metre, absorbs rounding from screen projection and dragging.
		return Math.abs(point.latitude - marker.getPosition().latitude) < 1e-5
				&& Math.abs(point.longitude - marker.getPosition().longitude) < 1e-5;
	}
}
