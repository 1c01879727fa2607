package com.dranero.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranero.security.activity.AddCarActivity;
import com.dranero.security.activity.CarManage;
import com.dranero.security.activity.PersonalCenterActivity;
import com.dranero.security.activity.PersonalPhoneSet;
import com.dranero.security.activity.SelectPhotoActivity;
import com.dranero.security.activity.UserSexActivity;
import com.dranero.security.contact.Contact;
import com.dranero.security.util.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/** Personal center, change phone, choose sex, avatar photo. */
public class PersonalCenterTest extends AppCase {

	private SharedPreferences user() {
		return context.getSharedPreferences("user", 0);
	}

	private static void jpeg(File file, int width, int height) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private IntentForResult nextForResult(Activity activity, Class<?> screen) {
		IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	@Test
	public void personalCenterShowsTheProfileAndOpensItsScreens() throws Exception {
		signIn("13800000031", "secret1");
		user().edit().putString("username", "Ann").putString("userSex", "Female").putString("userSign", "Hi").commit();
		ActivityController<PersonalCenterActivity> controller = Robolectric.buildActivity(PersonalCenterActivity.class).setup();
		PersonalCenterActivity center = controller.get();
		ShadowActivity shadow = shadowOf(center);
		assertEquals("Ann", text(center, R.id.tv_personal_center_name));
		assertEquals("13800000031", text(center, R.id.tv_personal_center_phone));
		assertEquals("Female", text(center, R.id.usersex_tv));
		assertEquals("Hi", text(center, R.id.tv_personal_center_signature));
		assertEquals(View.VISIBLE, center.findViewById(R.id.tv_personal_center_car_kind_none).getVisibility());
		center.findViewById(R.id.personal_center_car_msg).performClick();
		assertEquals(AddCarActivity.class.getName(), nextStarted(center).getComponent().getClassName());

		center.findViewById(R.id.iv_personal_center_head).performClick();
		IntentForResult photo = nextForResult(center, SelectPhotoActivity.class);
		assertEquals("1head", photo.intent.getStringExtra("imagename"));
		jpeg(FileUtils.avatorPath(context), 40, 30);
		shadow.receiveResult(photo.intent, Activity.RESULT_OK, null);
		ImageView head = (ImageView) center.findViewById(R.id.iv_personal_center_head);
		assertEquals(40, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());

		center.findViewById(R.id.personal_center_phone_container).performClick();
		shadow.receiveResult(nextForResult(center, PersonalPhoneSet.class).intent, Contact.PHONE_SET_OK,
				new Intent().putExtra("phone", "13800000032"));
		assertEquals("13800000032", text(center, R.id.tv_personal_center_phone));

		center.findViewById(R.id.usersex_tv).performClick();
		shadow.receiveResult(nextForResult(center, UserSexActivity.class).intent, Contact.SET_SEX,
				new Intent().putExtra("sex", "Male"));
		assertEquals("Male", text(center, R.id.usersex_tv));
		assertEquals("Male", user().getString("userSex", null));
		assertEquals("Ann", user().getString("username", null));

		String car = addCar("Civic");
		controller.pause().resume();
		assertEquals("Civic", text(center, R.id.tv_personal_center_car_trademark));
		assertEquals(View.GONE, center.findViewById(R.id.tv_personal_center_car_kind_none).getVisibility());
		center.findViewById(R.id.personal_center_car_msg).performClick();
		Intent manage = nextStarted(center);
		assertEquals(CarManage.class.getName(), manage.getComponent().getClassName());
		assertEquals(car, manage.getStringExtra("filename"));
	}

	@Test
	public void phoneSetSendsACodeAndStoresTheNewNumber() throws Exception {
		signIn("13800000041", "secret1");
		PersonalPhoneSet shown = start(PersonalPhoneSet.class);
		assertEquals(View.VISIBLE, shown.findViewById(R.id.old_phone_container).getVisibility());
		assertEquals("13800000041", text(shown, R.id.phone_set_oldnum));
		user().edit().putString("userPhone", "").commit();
		PersonalPhoneSet set = start(PersonalPhoneSet.class);
		assertEquals(View.GONE, set.findViewById(R.id.old_phone_container).getVisibility());

		Button code = (Button) set.findViewById(R.id.phone_set_getcode);
		code.performClick();
		assertEquals(string(R.string.toast_input_phone), ShadowToast.getTextOfLatestToast());
		((EditText) set.findViewById(R.id.phone_set_newnum)).setText("13800000042");
		code.performClick();
		waitFor(() -> code.getText().toString().equals(string(R.string.refresh_code) + "(59)"));
		assertFalse(code.isClickable());
		for (int second = 0; second < 59; second++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertTrue(code.isClickable());

		((EditText) set.findViewById(R.id.phone_set_code)).setText("x");
		set.findViewById(R.id.phone_set_sure).performClick();
		waitForToast("code wrong");
		assertFalse(set.isFinishing());
		((EditText) set.findViewById(R.id.phone_set_code)).setText(backend.codeFor("13800000042"));
		set.findViewById(R.id.phone_set_sure).performClick();
		waitFor(set::isFinishing);
		assertEquals(Contact.PHONE_SET_OK, shadowOf(set).getResultCode());
		assertEquals("13800000042", shadowOf(set).getResultIntent().getStringExtra("phone"));
		assertEquals("13800000042", user().getString("userPhone", null));
	}

	@Test
	public void sexListReturnsTheChosenSex() {
		UserSexActivity sex = start(UserSexActivity.class);
		ListView list = (ListView) sex.findViewById(R.id.lv_plus_car_color);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(string(R.string.unknow), list.getAdapter().getItem(2));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(sex.isFinishing());
		assertEquals(Contact.SET_SEX, shadowOf(sex).getResultCode());
		assertEquals(string(R.string.female), shadowOf(sex).getResultIntent().getStringExtra("sex"));
	}

	/** The phone's media store, which scans the file of a camera intent's file uri; its uri here is the file's own. */
	public static class MediaStand extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void selectPhotoCropsTheCameraOrGalleryImageIntoItsFile() throws Exception {
		Robolectric.buildContentProvider(MediaStand.class).create(MediaStore.AUTHORITY);
		Intent start = new Intent(context, SelectPhotoActivity.class).putExtra("imagename", "7head");
		File saved = new File(FileUtils.picDir(context), "7head.jpg");
		SelectPhotoActivity camera = start(SelectPhotoActivity.class, start);
		camera.findViewById(R.id.take_photo_view).performClick();
		IntentForResult shot = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		assertEquals(Uri.fromFile(saved), shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(Uri.fromFile(saved), crop.intent.getData());
		jpeg(new File(Environment.getExternalStorageDirectory(), "small.jpg"), 600, 300);
		shadowOf(camera).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals(480, BitmapFactory.decodeFile(saved.getPath()).getWidth());

		SelectPhotoActivity gallery = start(SelectPhotoActivity.class, start);
		gallery.findViewById(R.id.select_photo_view).performClick();
		IntentForResult pick = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/5");
		shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		crop = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(picked, crop.intent.getData());
		shadowOf(gallery).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());

		SelectPhotoActivity cancel = start(SelectPhotoActivity.class, start);
		cancel.findViewById(R.id.cancle_view).performClick();
		assertTrue(cancel.isFinishing());
	}
}
