package com.dranero.security;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranero.security.activity.SafeMsgActivity;
import com.dranero.security.network.HttpUrls;

import org.junit.Before;
import org.junit.Test;

import backend.BackendServer;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bound device's safety messages by day, refresh, next page, swipe to delete. */
public class SafetyTest extends AppCase {

	@Before
	public void device() throws Exception {
		signIn("13800000020", "secret20");
		bindDevice(addCar("Alpha"), "M20", "c20");
		// mtype 1: seven on 03-05 (08:00..08:06), five on 03-04 (08:00..08:04); one each of 2 and 3
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 12; i++) {
			lines.append(i + 1).append(" 1 ").append(seconds(i < 7 ? 5 : 4, i < 7 ? i : i - 7))
					.append(" crash").append(i + 1).append('\n');
		}
		lines.append("13 2 ").append(seconds(5, 30)).append(" scrape\n");
		lines.append("14 3 ").append(seconds(5, 31)).append(" left\n");
		write("messages/M20.txt", lines.toString());
	}

	private static long seconds(int day, int minute) {
		return LocalDateTime.of(2024, 3, day, 8, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	private SafeMsgActivity open(int page) {
		SafeMsgActivity activity = start(SafeMsgActivity.class,
				new Intent(context, SafeMsgActivity.class).putExtra("page", page));
		waitFor(() -> list(activity).getAdapter() != null);
		return activity;
	}

	private ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.my_public_list);
	}

	/** Each day's heading, then its rows as "content HH:mm", as the list shows them. */
	private List<String> shown(Activity activity) {
		ListView list = list(activity);
		ListAdapter adapter = list.getAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View day = adapter.getView(i, null, list);
			texts.add(((TextView) day.findViewById(R.id.my_public_time_text)).getText().toString());
			ViewGroup rows = (ViewGroup) day.findViewById(R.id.anfang_item_container);
			for (int j = 0; j < rows.getChildCount(); j++) {
				texts.add(((TextView) rows.getChildAt(j).findViewById(R.id.anfang_message)).getText() + " "
						+ ((TextView) rows.getChildAt(j).findViewById(R.id.anfang_message_time)).getText());
			}
		}
		return texts;
	}

	/** A finger drag from one point of the view to another, through the activity's window. */
	private void drag(Activity activity, View view, float fromX, float fromY, float toX, float toY) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + fromX, at[1] + fromY, 0));
		for (int i = 1; i <= 10; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					at[0] + fromX + (toX - fromX) * i / 10, at[1] + fromY + (toY - fromY) * i / 10, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, at[0] + toX, at[1] + toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messagesAreGroupedByDayAndPullingUpAppendsTheNextPage() {
		SafeMsgActivity activity = open(1);
		assertEquals(string(R.string.acc), ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("03-05", "crash7 08:06", "crash6 08:05", "crash5 08:04", "crash4 08:03",
				"crash3 08:02", "crash2 08:01", "crash1 08:00", "03-04", "crash12 08:04", "crash11 08:03",
				"crash10 08:02"), shown(activity));

		ListView list = list(activity);
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		drag(activity, list, 100, list.getHeight() - 20, 100, 20);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("03-04", "crash9 08:01", "crash8 08:00"), shown(activity).subList(12, 15));
	}

	@Test
	public void aFailedPullShowsItsFailureAndTheNextPullUpLoadsTheSamePage() throws Exception {
		SafeMsgActivity activity = open(1);
		ListView list = list(activity);
		TextView head = (TextView) activity.findViewById(R.id.state_tv);
		TextView foot = (TextView) activity.findViewById(R.id.loadstate_tv);
		backend.stop();
		drag(activity, list, 100, 20, 100, 400);
		waitFor(() -> string(R.string.refresh_fail).equals(head.getText().toString()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		drag(activity, list, 100, list.getHeight() - 20, 100, 20);
		waitFor(() -> string(R.string.load_fail).equals(foot.getText().toString()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		backend = BackendServer.start(URI.create(HttpUrls.HOST).getPort(), data);
		drag(activity, list, 100, list.getHeight() - 20, 100, 20);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("03-04", "crash9 08:01", "crash8 08:00"), shown(activity).subList(12, 15));
	}

	@Test
	public void eachPageListsOnlyItsType() {
		assertEquals(Arrays.asList("03-05", "scrape 08:30"), shown(open(2)));
		assertEquals(Arrays.asList("03-05", "left 08:31"), shown(open(3)));
	}

	@Test
	public void aSwipedRowDeletesItsMessageWhichStaysGoneAfterARefresh() {
		SafeMsgActivity activity = open(1);
		ListView list = list(activity);
		View row = ((ViewGroup) list.getChildAt(0).findViewById(R.id.anfang_item_container)).getChildAt(0);
		View delete = row.findViewById(R.id.delete_container);
		drag(activity, row, row.getWidth() - 10, 10, row.getWidth() - 250, 10);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// the row has slid left off the delete area
		View top = ((ViewGroup) row).getChildAt(1);
		assertEquals(-delete.getWidth(), top.getLeft());

		delete.performClick();
		waitFor(() -> !shown(activity).contains("crash7 08:06"));
		assertEquals("crash6 08:05", shown(activity).get(1));

		drag(activity, list, 100, 20, 100, 400);
		waitFor(() -> shown(activity).contains("crash9 08:01"));
		assertEquals(Arrays.asList("03-05", "crash6 08:05"), shown(activity).subList(0, 2));
	}
}
