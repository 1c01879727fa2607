/*
 * Checks MainActivity's profile header, the entries that open other screens and the back key, and
 * LoginService's chat login and its handling of car messages. The header reads username, userOld,
 * userSign and userHeadImg from the user prefs, and the avatar is downloaded once to
 * FileUtils.avatorPath, which is preferred afterwards. Device entries open nothing until a device
 * is bound and the chat is connected; while unconnected, a tap starts LoginService with the stored
 * account so the connection can follow.
 */
package com.dranero.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranero.security.activity.PersonalCenterActivity;
import com.dranero.security.activity.PhotoCallActivity;
import com.dranero.security.activity.RecorderActivity;
import com.dranero.security.activity.SafeMsgActivity;
import com.dranero.security.activity.VideoActivity;
import com.dranero.security.activity.VoiceCallActivity;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.util.FileUtils;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The main screen and the chat service. */
public class MainScreenTest extends AppCase {

	private Bitmap avatar(Activity main) {
		// The cast assumes the avatar view holds a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.main_userhead_iv)).getDrawable()).getBitmap();
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks an entry and returns the activity it opened, or null. */
	private Intent click(Activity main, int id) {
		// nextStarted yields null when the click started nothing.
		main.findViewById(id).performClick();
		return nextStarted(main);
	}

	@Test
	public void mainScreenShowsTheProfileAndTheRemoteAvatarThenTheSavedOne() throws Exception {
		signIn("13800000061", "secret6");
		png(new File(data, "head.png"), 30, 20);
		// Profile fields are written straight into the user prefs before the screen opens.
		context.getSharedPreferences("user", 0).edit().putString("username", "Ann").putString("userOld", "7")
				.putString("userSign", "Drive safe").putString("userHeadImg", HttpUrls.HOST + "files/head.png").commit();
		File local = FileUtils.avatorPath(context);
		assertFalse(local.exists());

		Activity main = start(MainActivity.class);
		assertEquals(string(R.string.main_user_name) + "Ann", text(main, R.id.main_username_tv));
		assertEquals("7" + string(R.string.main_user_carage), text(main, R.id.main_useryear_tv));
		assertEquals(string(R.string.main_user_sign) + "Drive safe", text(main, R.id.main_userqianming_tv));
		// waitFor polls until the downloaded avatar file has bytes; the shown and the saved bitmap
		// both keep the 30-pixel width.
		waitFor(() -> local.length() > 0);
		assertEquals(30, avatar(main).getWidth());
		assertEquals(30, BitmapFactory.decodeFile(local.getPath()).getWidth());

		// the local file wins over the url
		png(local, 12, 10);
		// A fresh MainActivity shows the 12-pixel local file, not the 30-pixel image at the url.
		assertEquals(12, avatar(start(MainActivity.class)).getWidth());
	}

	@Test
	public void entriesOpenTheirScreensOnceADeviceIsBoundAndBackFinishesAll() throws Exception {
		signIn("13800000062", "secret6");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();

		// The three safety entries open SafeMsgActivity with pages 1, 2 and 3 in array order.
		int[] safety = {R.id.acc_view, R.id.park_view, R.id.drive_view};
		for (int i = 0; i < 3; i++) {
			Intent list = click(main, safety[i]);
			assertEquals(SafeMsgActivity.class.getName(), list.getComponent().getClassName());
			assertEquals(i + 1, list.getIntExtra("page", 0));
		}
		assertEquals(PersonalCenterActivity.class.getName(), click(main, R.id.person_container).getComponent().getClassName());

		int[] device = {R.id.front_pic_view, R.id.back_pic_view, R.id.front_video_view, R.id.back_video_view,
				R.id.track_view, R.id.voice_view, R.id.photo_map};
		for (int id : device) {
			// The toast is reset so each entry is checked against its own bind_tach_first toast.
			ShadowToast.reset();
			assertNull(click(main, id));
			assertEquals(string(R.string.bind_tach_first), ShadowToast.getTextOfLatestToast());
		}

		bindDevice(addCar("Volvo"), "M100", "car100");
		// Pausing and resuming lets the open screen pick up the car bound meanwhile.
		controller.pause().resume();
		// not connected to the chat: no photo, the chat service is started with the stored account
		assertNull(click(main, R.id.front_pic_view));
		assertEquals(string(R.string.network_error), ShadowToast.getTextOfLatestToast());
		// The blocked tap started LoginService with account u1 and the password given to signIn.
		Intent service = nextService();
		assertEquals(LoginService.class.getName(), service.getComponent().getClassName());
		assertEquals("u1", service.getStringExtra("account"));
		assertEquals("secret6", service.getStringExtra("passWord"));

		// Running that same intent connects the client, after which the device entries open their
		// screens.
		Robolectric.buildService(LoginService.class, service).create().startCommand(0, 1);
		assertTrue(EMClient.getInstance().isConnected());
		Intent photo = click(main, R.id.front_pic_view);
		assertEquals(PhotoCallActivity.class.getName(), photo.getComponent().getClassName());
		// The picture command ends in 0 for the front camera and 1 for the back; the video flag is
		// true for front and false for back.
		assertEquals("START_PICTURE_MODE-0", photo.getStringExtra("command"));
		assertEquals("START_PICTURE_MODE-1", click(main, R.id.back_pic_view).getStringExtra("command"));
		Intent video = click(main, R.id.front_video_view);
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getBooleanExtra("flag", false));
		assertFalse(click(main, R.id.back_video_view).getBooleanExtra("flag", true));
		assertEquals(RecorderActivity.class.getName(), click(main, R.id.track_view).getComponent().getClassName());
		assertEquals(VoiceCallActivity.class.getName(), click(main, R.id.voice_view).getComponent().getClassName());

		Activity list = Robolectric.buildActivity(SafeMsgActivity.class,
				new Intent(context, SafeMsgActivity.class).putExtra("page", 1)).setup().get();
		// Back on the main screen finishes the SafeMsgActivity opened above as well as itself.
		main.onBackPressed();
		assertTrue(list.isFinishing());
		assertTrue(main.isFinishing());
	}

	@Test
	public void chatServiceLogsInWithBothExtrasAndForwardsImagesAndBusyTexts() throws Exception {
		signIn("13800000063", "secret6");
		bindDevice(addCar("Audi"), "M200", "car200");
		ServiceController<LoginService> service = Robolectric.buildService(LoginService.class,
				new Intent(context, LoginService.class).putExtra("account", "u1").putExtra("passWord", "")).create();
		service.startCommand(0, 1);
		assertFalse(EMClient.getInstance().isConnected());
		service.withIntent(new Intent(context, LoginService.class).putExtra("account", "u1").putExtra("passWord", "secret6"))
				.startCommand(0, 2);
		assertTrue(EMClient.getInstance().isConnected());

		Activity photo = start(PhotoCallActivity.class, new Intent(context, PhotoCallActivity.class).putExtra("command", "X"));
		// car200 is the bound chat account now, so its image reaches the photo screen whatever the
		// command was.
		EMClient.getInstance().chatManager().receiveImage("car200", HttpUrls.HOST + "files/a.jpg");
		waitFor(() -> "1/1".equals(text(photo, R.id.record_count)));
		EMClient.getInstance().chatManager().receiveText("car200", "hello");
		EMClient.getInstance().chatManager().receiveText("car200", "busy error100");
		waitForToast("网络繁忙,请稍后重试");
		// After both texts only one notification exists, and it carries the busy text.
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals("busy error100", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
	}
}
