/*
 * Shows the signed-in user's name, phone, sex, signature and avatar, plus the selected car, and
 * routes taps to the screens that change them. The profile fields come from UserUtils and the
 * "user" prefs when the view is built. The car is re-read in every onResume through selectedCar,
 * which follows "selectcarid" to a car's prefs file. Child screens report changes by result code:
 * RESULT_OK reloads the avatar, PHONE_SET_OK sets the phone, and SET_SEX updates the sex through
 * UserUtils.changeUser.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.contact.Contact;
import com.dranero.security.util.DisPlayUtils;
import com.dranero.security.util.FileUtils;
import com.dranero.security.util.UserUtils;

import java.io.File;

/**
 * 个人中心: the stored profile, the avatar and the selected car ("selectcarid" in "user" names
 * the car's prefs file).
 */
public class PersonalCenterActivity extends Activity implements View.OnClickListener {
	/**
	 * Set in onCreate; CarManage finishes it after deleting a car and opens a new one.
	 */
	public static PersonalCenterActivity instance;
	/**
	 * The "user" prefs, which hold the phone and the selectcarid file name.
	 */
	private SharedPreferences preferences;
	private UserUtils user;
	private ImageView ret, headView;
	private TextView titleView, nameView, phoneView, sexView, signView, carNameView,
			carTypeView, noCarView;
	private View phoneContainer, carContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_center);
		MyApplication.activityList.add(this);
		// Set to whichever instance was created last, so another screen can finish this one.
		instance = this;
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		user = UserUtils.getInstance(this);
		initView();
		ret.setOnClickListener(this);
		headView.setOnClickListener(this);
		phoneContainer.setOnClickListener(this);
		sexView.setOnClickListener(this);
		carContainer.setOnClickListener(this);
	}

	private void initView() {
		ret = (ImageView) findViewById(R.id.ret);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.person_center));
		headView = (ImageView) findViewById(R.id.iv_personal_center_head);
		nameView = (TextView) findViewById(R.id.tv_personal_center_name);
		phoneView = (TextView) findViewById(R.id.tv_personal_center_phone);
		sexView = (TextView) findViewById(R.id.usersex_tv);
		signView = (TextView) findViewById(R.id.tv_personal_center_signature);
		phoneContainer = findViewById(R.id.personal_center_phone_container);
		carContainer = findViewById(R.id.personal_center_car_msg);
		carNameView = (TextView) findViewById(R.id.tv_personal_center_car_trademark);
		carTypeView = (TextView) findViewById(R.id.tv_personal_center_car_kind);
		noCarView = (TextView) findViewById(R.id.tv_personal_center_car_kind_none);
		nameView.setText(user.getUserName());
		// The phone is read straight from the prefs; the other profile fields go through
		// UserUtils.
		phoneView.setText(preferences.getString("userPhone", null));
		sexView.setText(user.getUserSex());
		signView.setText(user.getUserSign());
		showHead();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次回到本页重读选中的车: 添加、编辑、删除之后都会回到这里
		SharedPreferences car = selectedCar();
		// With no selected car, the name and type rows are hidden and noCarView is shown instead.
		if (car != null) {
			carNameView.setText(car.getString("carname", null));
			carTypeView.setText(car.getString("cartype", null));
		}
		carNameView.setVisibility(car != null ? View.VISIBLE : View.GONE);
		carTypeView.setVisibility(car != null ? View.VISIBLE : View.GONE);
		noCarView.setVisibility(car != null ? View.GONE : View.VISIBLE);
	}

	/**
	 * @return the selected car's prefs when that file holds a car, else null
	 */
	private SharedPreferences selectedCar() {
		// Holds a file name such as "car12", not a bare id.
		String fileName = preferences.getString("selectcarid", null);
		if (fileName == null) {
			return null;
		}
		SharedPreferences car = getSharedPreferences(fileName, MODE_PRIVATE);
		// A file with no "carid" counts as no car, so an empty or cleared file makes the screen
		// show the no-car state.
		return car.getString("carid", null) != null ? car : null;
	}

	/**
	 * 头像: the local file when it exists, else the stored url.
	 */
	private void showHead() {
		File file = FileUtils.avatorPath(this);
		// A local avatar file takes priority; otherwise the image loader fetches the stored head
		// url.
		if (file.exists()) {
			headView.setImageBitmap(DisPlayUtils.compressBitmap(file));
		} else {
			MyApplication.imageLoader.displayImage(user.getUserHead(), headView,
					MyApplication.options);
		}
	}

	@Override
	public void onClick(View v) {
		// One Intent serves every case, and each case sets its target class; the ret and default
		// cases leave it unused.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.ret:
			finish();
			break;
		case R.id.iv_personal_center_head: // 头像, 保存为 FileUtils.avatorPath
			intent.setClass(this, SelectPhotoActivity.class);
			// The picker is given the name uid + "head", e.g. uid "7" gives "7head".
			intent.putExtra("imagename", user.getUserUid() + "head");
			startActivityForResult(intent, Contact.SELECT_PICTURE);
			break;
		case R.id.personal_center_phone_container:
			intent.setClass(this, PersonalPhoneSet.class);
			startActivityForResult(intent, Contact.PERSONAL_ALTER);
			break;
		case R.id.usersex_tv:
			intent.setClass(this, UserSexActivity.class);
			startActivityForResult(intent, Contact.PERSONAL_SEX);
			break;
		case R.id.personal_center_car_msg: // 有车则管理, 否则添加
			// The same check as onResume: with a selected car, CarManage gets its file name;
			// otherwise the tap starts an add.
			if (selectedCar() != null) {
				intent.setClass(this, CarManage.class);
				intent.putExtra("filename", preferences.getString("selectcarid", null));
			} else {
				intent.setClass(this, AddCarActivity.class);
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is used to tell results apart, so any child that returns RESULT_OK
		// triggers an avatar reload.
		if (resultCode == RESULT_OK) {
			showHead();
		} else if (resultCode == Contact.PHONE_SET_OK) {
			phoneView.setText(data.getStringExtra("phone"));
		} else if (resultCode == Contact.SET_SEX) {
			String sex = data.getStringExtra("sex");
			// Only the sex changes; name, age and signature are passed back as currently stored.
			user.changeUser(user.getUserName(), user.getUserAge(), sex, user.getUserSign());
			sexView.setText(sex);
		}
	}
}
