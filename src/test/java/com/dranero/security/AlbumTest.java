/*
 * Tests for the album map, the album photo browser, the publish screen, both timeline adapters and
 * the main card view. Album lines are written to albums/<mid>.txt in the backend data folder as
 * id, day, latitude, longitude and photo paths, and photos are copied from the app's drawables so
 * that their widths, 24 or 16, tell which one a view shows. Map and album tests sign in and bind a
 * device whose mid names the albums file; the adapter and card tests build their views in a bare
 * Activity. Most checks wait on images or toasts that arrive from background loads.
 */
package com.dranero.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.dranero.security.activity.PhotoMapActivity;
import com.dranero.security.activity.PublicPhotoActivity;
import com.dranero.security.activity.ScanPhotoActivity;
import com.dranero.security.adapter.MyPublicAdapter;
import com.dranero.security.adapter.StatusExpandAdapter;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.view.MainCardView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Publish a photo, the album map and photos, the timeline rows, the card view. */
public class AlbumTest extends AppCase {

	/** Copies one of the app's PNGs (red 24 px, solidpoint 16 px) into the data folder. */
	private File photo(String drawable, String path) throws Exception {
		// write makes the folders and an empty file; the copy then overwrites it, which is why
		// REPLACE_EXISTING is needed.
		File file = write(path, "");
		Files.copy(Paths.get("src/main/res/drawable/" + drawable + ".png"), file.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return file;
	}

	private int shownWidth(ImageView image) {
		Drawable d = image.getDrawable();
		// The intrinsic width tells the photos apart (24 for new_func_red, 16 for solidpoint); -1
		// while no drawable is set lets waitFor poll until the load ends.
		return d == null ? -1 : d.getIntrinsicWidth();
	}

	/**
	 * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
	 * on the last key.
	 */
	private Map<String, String> row(String... fields) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			map.put(fields[i], fields[i + 1]);
		}
		return map;
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens the album map from the main screen's card, with mid bound to the signed-in user's car. */
	private MapView map(String mid) throws Exception {
		// Signs in, adds a car and binds mid to it, so the map asks the backend for that mid's
		// albums.
		signIn("13800000022", "secret22");
		bindDevice(addCar("Alpha"), mid, "c22");
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.photo_map).performClick();
		// Robolectric only records the start, so the map activity is built from the intent the
		// card click left behind.
		PhotoMapActivity host = start(PhotoMapActivity.class, nextStarted(main));
		assertEquals(string(R.string.photo_map), text(host.getWindow().getDecorView(), R.id.title));
		return (MapView) host.findViewById(R.id.fragment_map);
	}

	@Test
	public void todaysAlbumsAreMarkersWhoseInfoWindowOpensTheAlbumsPhotos() throws Exception {
		LocalDate today = LocalDate.now();
		// The day is written without zero padding, e.g. 2016-4-5, the same form as the album
		// lines.
		String day = today.getYear() + "-" + today.getMonthValue() + "-" + today.getDayOfMonth();
		photo("new_func_red", "photos/a.png");
		photo("solidpoint", "photos/b.png");
		// Albums 7 and 9 are dated today and album 8 is not, so two markers appear and the last is
		// album 9 at 22.7, 114.3.
		write("albums/M22.txt", "7 " + day + " 22.5 114.1 photos/a.png\n8 2016-4-5 22.6 114.2 photos/a.png\n"
				+ "9 " + day + " 22.7 114.3 photos/b.png photos/a.png\n");
		MapView mapView = map("M22");
		AMap aMap = mapView.getMap();
		waitFor(() -> aMap.getMapScreenMarkers().size() == 2);
		Marker last = aMap.getMapScreenMarkers().get(1);
		assertEquals(22.7, last.getPosition().latitude, 1e-9);
		assertEquals(114.3, last.getPosition().longitude, 1e-9);

		// the window of the last marker shown holds its album's first photo
		View window = mapView.getChildAt(mapView.getChildCount() - 1);
		ImageView image = (ImageView) window.findViewById(R.id.map_infowindow_image);
		// Album 9's first photo is b.png, the 16 px solidpoint, so a width of 16 shows the window
		// holds that album's first photo.
		waitFor(() -> shownWidth(image) == 16);
		window.performClick();
		Intent open = nextStarted((Activity) mapView.getContext());
		// The window click opens the album browser with the album id taken from the marker.
		assertEquals("9", open.getStringExtra("album_id"));

		ScanPhotoActivity album = start(ScanPhotoActivity.class, open);
		View screen = album.getWindow().getDecorView();
		ViewPager pager = (ViewPager) album.findViewById(R.id.photo_scan_viewpager);
		waitFor(() -> pager.getAdapter() != null);
		// Album 9 has two photos; the counter starts at "1/2" and the first page shows b.png at 16
		// px.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("1/2", text(screen, R.id.record_count));
		waitFor(() -> shownWidth((ImageView) pager.getChildAt(0)) == 16);
		pager.setCurrentItem(1);
		assertEquals("2/2", text(screen, R.id.record_count));
	}

	@Test
	public void aDayWithoutAlbumsSaysWithoutData() throws Exception {
		// The only album is dated another day, so today has none: a without_data toast and no
		// markers.
		write("albums/M22.txt", "8 2016-4-5 22.6 114.2 photos/a.png\n");
		AMap aMap = map("M22").getMap();
		waitForToast(string(R.string.without_data));
		assertTrue(aMap.getMapScreenMarkers().isEmpty());
	}

	@Test
	public void albumsWithoutAPlaceGetNoMarkerAndAnAnswerAfterLeavingShowsNothing() throws Exception {
		signIn("13800000023", "secret23");
		bindDevice(addCar("Alpha"), "M23", "c23");
		// the map left before its answer (no album today) comes: the backend answers once it holds its lock
		synchronized (backend) {
			Robolectric.buildActivity(PhotoMapActivity.class).setup().pause().stop().destroy();
		}
		// 300 ms of real time lets the late answer arrive; no toast may appear for the map that is
		// gone.
		idleFor(300);
		assertNull(ShadowToast.getTextOfLatestToast());

		// Album 1 has empty coordinates and gets no marker; album 2 gets one at latitude 1.5,
		// longitude 2.5, and the marker's snippet holds its album id.
		answerAll("{\"errcode\":0,\"body\":[{\"album_id\":\"1\",\"lat\":\"\",\"lan\":\"\",\"image\":\"\"},"
				+ "{\"album_id\":\"2\",\"lat\":\"1.5\",\"lan\":\"2.5\",\"image\":\"\"}]}");
		AMap aMap = ((MapView) start(PhotoMapActivity.class).findViewById(R.id.fragment_map)).getMap();
		waitFor(() -> aMap.getMapScreenMarkers().size() == 1);
		assertEquals(2.5, aMap.getMapScreenMarkers().get(0).getPosition().longitude, 1e-9);
		assertEquals("1", aMap.getMapScreenMarkers().get(0).getSnippet());
	}

	@Test
	public void aRefusedOrFailedPublishFreesTheScreen() throws Exception {
		signIn("13800000024", "secret24");
		// userid 99 is unknown to the backend, so publishing is refused with its "no such uid"
		// message.
		context.getSharedPreferences("user", 0).edit().putString("userid", "99").commit();
		PublicPhotoActivity activity = start(PublicPhotoActivity.class, new Intent(context, PublicPhotoActivity.class)
				.putExtra("filename", photo("solidpoint", "photos/b.png").getPath()));
		View publish = activity.findViewById(R.id.btn_change);
		publish.performClick();
		waitForToast("no such uid");
		// After a refusal the progress dialog is closed and the button takes clicks again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(publish.isClickable());

		// With the backend stopped the request fails, giving network_error, and the screen stays
		// open.
		backend.stop();
		publish.performClick();
		waitForToast(string(R.string.network_error));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(publish.isClickable());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void sharingTheShownPhotoPublishesItAndReturnsToMain() throws Exception {
		signIn("13800000021", "secret21");
		bindDevice(addCar("Alpha"), "M21", "c21");
		File shown = photo("new_func_red", "photos/a.png");
		photo("solidpoint", "photos/b.png");
		// Album 9 holds b.png then a.png, so page 1 shows a.png at 24 px.
		write("albums/M21.txt", "9 2016-4-5 22.7 114.3 photos/b.png photos/a.png\n");
		ScanPhotoActivity album = start(ScanPhotoActivity.class,
				new Intent(context, ScanPhotoActivity.class).putExtra("album_id", "9"));
		ViewPager pager = (ViewPager) album.findViewById(R.id.photo_scan_viewpager);
		waitFor(() -> pager.getAdapter() != null);
		pager.setCurrentItem(1);
		waitFor(() -> shownWidth((ImageView) pager.getChildAt(1)) == 24);
		// Sharing passes the shown photo, not the album's first, to PublicPhotoActivity, whose
		// banner is then 24 px wide.
		album.findViewById(R.id.ibtn_fenxiang).performClick();
		Intent share = nextStarted(album);
		assertEquals(PublicPhotoActivity.class.getName(), share.getComponent().getClassName());

		PublicPhotoActivity activity = start(PublicPhotoActivity.class, share);
		assertEquals(24, shownWidth((ImageView) activity.findViewById(R.id.fenxiang_banner_iv)));
		activity.findViewById(R.id.btn_change).performClick();
		waitForToast(string(R.string.success));
		// The shares folder is expected to hold one file, byte for byte the shown a.png.
		assertArrayEquals(Files.readAllBytes(shown.toPath()), Files.readAllBytes(new File(data, "shares").listFiles()[0].toPath()));
		assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anUnknownAlbumHasNoPhotos() throws Exception {
		// Album 99 is unknown: a without_data toast, and the pager never gets an adapter.
		ScanPhotoActivity unknown = start(ScanPhotoActivity.class,
				new Intent(context, ScanPhotoActivity.class).putExtra("album_id", "99"));
		waitForToast(string(R.string.without_data));
		assertNull(((ViewPager) unknown.findViewById(R.id.photo_scan_viewpager)).getAdapter());
	}

	@Test
	public void timelineChildrenAlternateSidesAndShowPhotoCountOrVideoId() throws Exception {
		photo("new_func_red", "photos/a.png");
		String url = HttpUrls.HOST + "files/photos/a.png";
		ArrayList<ArrayList<HashMap<String, String>>> childs = new ArrayList<ArrayList<HashMap<String, String>>>();
		childs.add(new ArrayList<HashMap<String, String>>());
		childs.add(new ArrayList<HashMap<String, String>>());
		// Children 0 and 1 go to group 0 and child 2 to group 1; pic_num i + 4 gives 4, 5, 6 and
		// the times run 10:00 to 10:02.
		for (int i = 0; i < 3; i++) {
			HashMap<String, String> child = new HashMap<String, String>();
			child.put("create_time", "10:0" + i);
			child.put("pic_num", "" + (i + 4));
			child.put("video_id", "v" + i);
			child.put("image_path", url);
			childs.get(i == 2 ? 1 : 0).add(child);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ExpandableListView list = new ExpandableListView(activity);
		StatusExpandAdapter albums = new StatusExpandAdapter(activity, new ArrayList<String>(Arrays.asList("04-05", "04-04")),
				childs, "xiangce");
		assertEquals(2, albums.getGroupCount());
		assertEquals("04-04", text(albums.getGroupView(1, true, null, list), R.id.day_tv));

		// Child position picks the side: child 0 uses the left layout and child 1 the right, where
		// pic_num 5 reads "Total 5 photos".
		View left = albums.getChildView(0, 0, false, null, list);
		View right = albums.getChildView(0, 1, true, null, list);
		assertNotNull(left.findViewById(R.id.left_car_img));
		assertNotNull(right.findViewById(R.id.right_car_img));
		assertEquals("10:01", text(right, R.id.right_time_tv));
		assertEquals("Total 5 photos", text(right, R.id.xiangce_count_text));
		// The left image is fetched from HOST's files path, which the backend serves from the data
		// folder, so it shows a.png at 24 px.
		waitFor(() -> shownWidth((ImageView) left.findViewById(R.id.left_car_img)) == 24);
		// a recycled left row shows the next group's first child
		assertEquals(left, albums.getChildView(1, 0, true, left, list));
		// Group 1's first child is the third one: 10:02 and pic_num 6.
		assertEquals("10:02", text(left, R.id.left_time_tv));
		assertEquals("Total 6 photos", text(left, R.id.xiangce_count_text));

		// With "shipin" the count field shows the child's video_id instead, so child 1 shows "v1".
		StatusExpandAdapter videos = new StatusExpandAdapter(activity, new ArrayList<String>(Arrays.asList("04-05", "04-04")),
				childs, "shipin");
		assertEquals("v1", text(videos.getChildView(0, 1, true, null, list), R.id.xiangce_count_text));
	}

	@Test
	public void publicTimelineRowsShowEachDaysImagesAndTexts() throws Exception {
		photo("new_func_red", "photos/a.png");
		String url = HttpUrls.HOST + "files/photos/a.png";
		List<List<Map<String, String>>> lists = new ArrayList<List<Map<String, String>>>();
		// Day 0 has two entries and day 1 one, each with text and the same image URL.
		lists.add(Arrays.asList(row("content", "sunset", "image_path", url), row("content", "bridge", "image_path", url)));
		lists.add(new ArrayList<Map<String, String>>(Arrays.asList(row("content", "harbour", "image_path", url))));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListView list = new ListView(activity);
		MyPublicAdapter adapter = new MyPublicAdapter(lists, Arrays.asList("04-05", "04-04"), "mypublic", activity);
		assertEquals(2, adapter.getCount());

		// With no row to reuse the adapter inflates one and adds one view per entry to the
		// container.
		View day = adapter.getView(0, null, list);
		ViewGroup entries = (ViewGroup) day.findViewById(R.id.anfang_item_container);
		assertEquals("04-05", text(day, R.id.my_public_time_text));
		assertEquals(2, entries.getChildCount());
		assertEquals("bridge", text(entries.getChildAt(1), R.id.my_public_content_text));
		ImageView image = (ImageView) entries.getChildAt(1).findViewById(R.id.my_public_time_image);
		waitFor(() -> shownWidth(image) == 24);
		// the recycled row holds only the other day's entry
		adapter.getView(1, day, list);
		// The same container held two entries; now it holds only the other day's one.
		assertEquals("04-04", text(day, R.id.my_public_time_text));
		assertEquals(1, entries.getChildCount());
		assertEquals("harbour", text(entries.getChildAt(0), R.id.my_public_content_text));
	}

	@Test
	public void cardViewShowsItsWhiteLabelUnderItsIcon() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View main = LayoutInflater.from(activity).inflate(R.layout.activity_main1, null);
		// The card's first child is its label; compound drawable 1 is the top icon and 0 the left
		// one, which stays empty.
		TextView label = (TextView) ((MainCardView) main.findViewById(R.id.park_view)).getChildAt(0);
		assertEquals(string(R.string.parking), label.getText().toString());
		assertEquals(Color.WHITE, label.getCurrentTextColor());
		Drawable[] icons = label.getCompoundDrawables();
		assertNull(icons[0]);
		assertEquals(48, icons[1].getIntrinsicWidth());

		// A card built from attributes takes its icon and label from image and text; new_func_red
		// gives the 24 px icon.
		MainCardView card = new MainCardView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.image, "@drawable/new_func_red").addAttribute(R.attr.text, "@string/acc").build());
		label = (TextView) card.getChildAt(0);
		assertEquals(string(R.string.acc), label.getText().toString());
		assertEquals(24, label.getCompoundDrawables()[1].getIntrinsicWidth());
	}
}
