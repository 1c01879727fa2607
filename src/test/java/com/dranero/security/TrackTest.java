package com.dranero.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.dranero.security.activity.RecorderActivity;
import com.dranero.security.util.FileUtils;
import com.dranero.security.wheelview.WheelView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The day's track (RecorderActivity) and its date picker. */
public class TrackTest extends AppCase {

	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/** A signed-in user whose selected car has device M100, online or not; the track screen opened. */
	private RecorderActivity open(boolean online) throws Exception {
		signIn("13800000011", "secret1");
		bindDevice(addCar("Car"), "M100", "tach100");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		return start(RecorderActivity.class);
	}

	private List<Marker> markers(RecorderActivity track) {
		return ((MapView) track.findViewById(R.id.jiluyi_map)).getMap().getMapScreenMarkers();
	}

	private String text(RecorderActivity track, int id) {
		return ((TextView) track.findViewById(id)).getText().toString();
	}

	/** Each marker as "lat,lng" and its icon's colour. */
	private List<String> drawn(RecorderActivity track) {
		List<String> out = new ArrayList<String>();
		for (Marker m : markers(track)) {
			out.add(m.getPosition().latitude + "," + m.getPosition().longitude + " "
					+ Integer.toHexString(m.getIcon().getBitmap().getPixel(0, 0)));
		}
		return out;
	}

	private String icon(int drawable) {
		return Integer.toHexString(BitmapFactory.decodeResource(context.getResources(), drawable).getPixel(0, 0));
	}

	@Test
	public void onlineDownloadsTheDaysTrackParsesAndDrawsIt() throws Exception {
		String[] day = TODAY.split("-");
		String track = "1000-10.0-20.0-0\n" // start, speed 0 (left out of the average)
				+ "1001-10.1-20.0-80\n" // 11.1 km on; dot
				+ "1002--10.0-20.0-100\n" // negative lat; blue; a step over 150 km
				+ "1003-10.0--20.0-120\n" // negative lng; yellow
				+ "1005--10.0--20.0-121\n" // both negative; red; the latest time
				+ "x1-10.0-20.0-50\n" // broken: skipped
				+ "1004--10.1--20.0-40\n"; // the last line, 11.1 km on; dot
		write("location/M100/" + day[0] + "/" + day[1] + "/road_" + day[2] + ".txt", track);
		RecorderActivity activity = open(true);
		waitFor(() -> markers(activity).size() == 7);

		String azure = Integer.toHexString(Color.HSVToColor(new float[] {BitmapDescriptorFactory.HUE_AZURE, 1, 1}));
		assertEquals(Arrays.asList("10.0,20.0 " + azure, "10.1,20.0 " + icon(R.drawable.new_func_dot),
				"-10.0,20.0 " + icon(R.drawable.new_func_blue), "10.0,-20.0 " + icon(R.drawable.new_func_yellow),
				"-10.0,-20.0 " + icon(R.drawable.new_func_red), "-10.1,-20.0 " + icon(R.drawable.new_func_dot),
				"-10.0,-20.0 " + Integer.toHexString(Color.RED)), drawn(activity));
		assertEquals(string(R.string.start_point), markers(activity).get(0).getTitle());
		assertEquals(string(R.string.end_point), markers(activity).get(6).getTitle());
		assertEquals(string(R.string.day_distance) + ": 22km(13Miles)", text(activity, R.id.distance));
		assertEquals(string(R.string.day_speed) + ": 92km/h(57mph)", text(activity, R.id.speed));
		assertEquals(string(R.string.max_speed) + ": 121km/h(75mph)", text(activity, R.id.max_speed));
		assertEquals(track, new String(Files.readAllBytes(new File(FileUtils.locationDir(activity), TODAY).toPath())));
	}

	@Test
	public void offlineShowsTheStoredFileOrWithoutData() throws Exception {
		RecorderActivity activity = open(false);
		waitForToast(string(R.string.without_data));
		assertEquals(0, markers(activity).size());

		Files.write(new File(FileUtils.locationDir(activity), TODAY).toPath(), "1000-1.0-2.0-30\n1001-1.0-2.1-50\n".getBytes());
		activity.findViewById(R.id.refresh_location).performClick();
		waitFor(() -> markers(activity).size() == 3);
		assertEquals(string(R.string.day_speed) + ": 40km/h(24mph)", text(activity, R.id.speed));
	}

	/** Drags the wheel up by dy pixels and returns the text of its current item. */
	private String drag(WheelView wheel, float dy) {
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50000, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 50000 - dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 50000 - dy, 0));
		return ((TextView) wheel.getChildAt(wheel.getChildCount() / 2)).getText().toString();
	}

	/** Drags the wheel to its first item, then on to item index. */
	private String pick(WheelView wheel, int index) {
		String text = drag(wheel, -40000);
		int item = wheel.getHeight() / wheel.getChildCount();
		return index == 0 ? text : drag(wheel, item * (index + 0.5f));
	}

	/** The days the picker lists for month (1..12) after dragging the day wheel to its end. */
	private void assertDays(int length, View picker, int month) {
		assertEquals(month + "", pick((WheelView) picker.findViewById(R.id.wv_birth_month), month - 1));
		assertEquals(length + "", drag((WheelView) picker.findViewById(R.id.wv_birth_day), 40000));
	}

	@Test
	public void titleOpensTheDatePickerWhoseDayTheRefreshLoads() throws Exception {
		RecorderActivity activity = open(true);
		activity.findViewById(R.id.title).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View picker = popup.getContentView();
		waitFor(() -> picker.getHeight() > 0);
		WheelView year = (WheelView) picker.findViewById(R.id.wv_birth_year);
		// the wheel opens at this year, whose current month stops at today; another year's does not
		Calendar now = Calendar.getInstance();
		int month = now.get(Calendar.MONTH) + 1;
		assertEquals(now.get(Calendar.YEAR) + "", drag(year, 0));
		assertDays(now.get(Calendar.DAY_OF_MONTH), picker, month);
		assertEquals("2000", pick(year, 10));
		assertDays(YearMonth.of(2000, month).lengthOfMonth(), picker, month);
		assertDays(29, picker, 2);
		assertDays(30, picker, 4);
		assertEquals("2001", pick(year, 11));
		assertDays(28, picker, 2);
		assertEquals("2004", pick(year, 14));
		assertDays(29, picker, 2);
		assertDays(31, picker, 1);
		assertDays(31, picker, 3);
		assertEquals("1", pick((WheelView) picker.findViewById(R.id.wv_birth_day), 0));
		picker.findViewById(R.id.btn_myinfo_sure).performClick();
		assertEquals("3-1", text(activity, R.id.title));
		assertTrue(!popup.isShowing());

		write("location/M100/2004/03/road_01.txt", "1000-1.0-2.0-30\n1001-1.0-2.1-50\n");
		activity.findViewById(R.id.refresh_location).performClick();
		waitFor(() -> markers(activity).size() == 3);
		assertTrue(new File(FileUtils.locationDir(activity), "2004-03-01").isFile());
	}
}
