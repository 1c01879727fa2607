/*
 * Launch screen that either shows a three-page guide on first launch or, on later launches, waits
 * three seconds and opens the main or login screen. It reads the "user" SharedPreferences:
 * "isfirst" (default true) chooses the guide, and "userid" chooses MainActivity over
 * LoginActivity. For a stored user, getData posts the saved credentials to the login URL. On
 * errcode "0" it saves the returned body through UserUtils and starts LoginService. The intent
 * field is filled by chooseActivity and used by both the delayed runnable and the skip tap.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.LoginService;
import com.dranero.security.MainActivity;
import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;
import com.dranero.security.util.UserUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {
	private RelativeLayout splashContainer;
	private Handler handler = new Handler();
	private Intent intent;
	/**
	 * 判断是否第一次打开
	 */
	private boolean isFirst;
	private RelativeLayout guidContainer;
	/** SharedPreferences */
	private SharedPreferences preferences;
	/** Id */
	private String id;
	private ViewPager guidPage;
	/** 点的布局 */
	private LinearLayout pointContainer;
	private TextView skipText;
	private ImageView[] points;
	private ImageView[] photos;
	/**
	 * Posted with a delay by chooseActivity, it opens whichever class chooseActivity set on
	 * intent.
	 */
	private Runnable run = new Runnable() {

		@Override
		public void run() {
			startActivity(intent);
			finish();
		}
	};

	/**
	 * 当前位置
	 */
	private int currentPosition;
	/**
	 * 最后一个位置
	 */
	private int lastPosition;
	/**
	 * Three pages: the adapter count, the dot arrays and the last-page button at index 2 all
	 * follow this length.
	 */
	private int[] pics = new int[] { R.drawable.intros1, R.drawable.intros2,
			R.drawable.intros3 };
	private PhotoPageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.activityList.add(this);
		setContentView(R.layout.activity_splash);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		initView();
		id = preferences.getString("userid", null);
		isFirst = preferences.getBoolean("isfirst", true);
		splashContainer.setVisibility(View.VISIBLE);
		intent = new Intent();
		if (isFirst) {
			// 第一次打开: 显示引导页, 最后一页的按钮进入登录
			guidContainer.setVisibility(View.VISIBLE);
			addViews();
			// The guide path never calls chooseActivity, so no timer is posted and skip is not
			// wired. The guide is left only through the last page's button.
			guidPage.setAdapter(adapter = new PhotoPageAdapter());
			guidPage.setOnPageChangeListener(this);
		} else {
			chooseActivity();
		}
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		skipText = (TextView) findViewById(R.id.splash_skip);
		guidPage = (ViewPager) findViewById(R.id.guid_page);
		pointContainer = (LinearLayout) findViewById(R.id.guide_point_container);
		guidContainer = (RelativeLayout) findViewById(R.id.guide_container);
		splashContainer = (RelativeLayout) findViewById(R.id.splash_container);
	}

	/**
	 * 选择跳转的Activity
	 */
	private void chooseActivity() {
		// The class must be set before run fires 3000 ms later; otherwise startActivity would get
		// an intent with no target.
		if (id != null) {
			intent.setClass(this, MainActivity.class);
			getData();
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		skipText.setOnClickListener(this);
		handler.postDelayed(run, 3000);
	}

	private void getData() {
		String u_phone = getSharedPreferences("user", Context.MODE_PRIVATE)
				.getString("userPhone", null);
		String u_Email = getSharedPreferences("user", Context.MODE_PRIVATE)
				.getString("userEmail", null);
		String u_pwd = getSharedPreferences("user", Context.MODE_PRIVATE)
				.getString("userPwd", null);
		String u_name = null;
		// Phone is preferred over email as the login name; if both are empty, u_name stays null
		// and is still sent.
		if (!u_phone.isEmpty()) {
			u_name = u_phone;
		} else if (!u_Email.isEmpty()) {
			u_name = u_Email;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("login_name", u_name);// 登陆名:u_name或u_phone或u_email,w中的一个.
		params.put("u_pwd", u_pwd);// 用户密码(不能为空)
		params.put("key", "key");
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.LOGINURL,
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String errcode = jsonObject.optString("errcode");
							String msg = jsonObject.optString("msg");
							JSONObject objectbody = jsonObject
									.optJSONObject("body");
							// Only errcode "0" saves anything. Other codes, JSON errors and
							// network errors are ignored, and the timed navigation goes ahead
							// regardless.
							if (errcode.equals("0")) {
								SampleShare(objectbody);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
					}
				});
	}

	private void SampleShare(JSONObject objectbody) {
		UserUtils.getInstance(this).saveLogin(objectbody);
		LoginHuanXin();
	}

	private void LoginHuanXin() {
		Intent intent = new Intent(SplashActivity.this, LoginService.class);
		// Account and password come from the same preferences file that getData read the password
		// from.
		intent.putExtra("account", preferences.getString("userHuanXin", null));
		intent.putExtra("passWord", preferences.getString("userPwd", null));
		startService(intent);
	}

	@Override
	protected void onDestroy() {
		// Leaving during the 3 s opens no screen after the user has gone.
		handler.removeCallbacks(run);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// 点击跳过时
		startActivity(intent);
		// Removing the pending runnable stops the timer from starting the same screen a second
		// time.
		handler.removeCallbacks(run);
		finish();
	}

	private void addViews() {
		points = new ImageView[pics.length];
		photos = new ImageView[pics.length];
		for (int i = 0; i < pics.length; ++i) {
			points[i] = new ImageView(SplashActivity.this);
			photos[i] = new ImageView(SplashActivity.this);
			if (i == 0) {
				// Only the dot for page 0 starts enabled; onPageSelected then moves the enabled
				// state from dot to dot.
				points[i].setEnabled(true);
			} else {
				points[i].setEnabled(false);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// A 20 px left margin spaces the dots apart.
			params.setMargins(20, 0, 0, 0);

			points[i].setImageResource(R.drawable.point_select);
			pointContainer.addView(points[i], params);

		}

	}

	class PhotoPageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pics.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = getLayoutInflater().inflate(R.layout.guid_item, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.guid_image);
			Button btn = (Button) view.findViewById(R.id.guid_btn);
			imageView.setImageResource(pics[position]);
			// With three pictures, index 2 is the last page, and only there is the button made
			// visible.
			if (position == 2) {
				btn.setVisibility(View.VISIBLE);
			}
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Records the page being left. For a swipe from 0 to 1 with scroll callbacks before
		// selection, lastPosition=0, then onPageSelected enables points[1] and disables points[0].
		lastPosition = currentPosition;
	}

	@Override
	public void onPageSelected(int position) {
		currentPosition = position;
		points[position].setEnabled(true);
		points[lastPosition].setEnabled(false);
	}
}
