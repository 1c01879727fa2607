/*
 * Lets a signed-in user change the phone number on their account in two network steps. initView
 * fills in the old number from the "user" preferences and hides that row when no number is stored.
 * The get-code button posts the new number to ask for an SMS code. On errcode "0" the handler runs
 * a countdown on that button by posting message 1 to itself once a second. The confirm button
 * posts the new number, old number, user id and code; on a "success" reply it saves the new number
 * to preferences, returns it to the caller and finishes.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.contact.Contact;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalPhoneSet extends Activity implements View.OnClickListener {
	private SharedPreferences preferences;
	private EditText oldNumEt, newNumEt, codeEt;
	private Button getCodeBtn, sureBtn;
	private LinearLayout oldPhoneContainer;
	/**
	 * Seconds left on the code countdown; only the handler changes it, and it goes back to 60 when
	 * a countdown ends.
	 */
	private int time = 60;
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:// 开始计时
				// Decrementing before the test means a run that starts at 60 shows 59 down to 1,
				// and the sixtieth tick, where time reaches 0, restores the button.
				time--;
				if (time > 0) {
					getCodeBtn.setBackgroundResource(R.drawable.yzhengma_bg);
					getCodeBtn.setClickable(false);
					getCodeBtn.setText(getResources().getString(
							R.string.refresh_code)
							+ "(" + time + ")");
					Message msg1 = new Message();
					msg1.what = 1;
					// Each tick schedules the next one a second later, so the chain ends only at
					// the else branch or when removeMessages(1) clears it.
					handler.sendMessageDelayed(msg1, 1000);
				} else {
					// Reset here so the next successful request counts down from 60 again.
					time = 60;
					getCodeBtn.setText(getResources().getString(R.string.verification_code));
					getCodeBtn.setClickable(true);
					getCodeBtn
							.setBackgroundResource(R.drawable.yzhengma_bglan);
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_phone_set);
		preferences = getSharedPreferences("user", MODE_PRIVATE);
		// 添加界面到集合
		MyApplication.activityList.add(this);
		initView();
		// 获取验证码
		getCodeBtn.setOnClickListener(this);
		// 提交手机号码
		sureBtn.setOnClickListener(this);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		oldNumEt = (EditText) findViewById(R.id.phone_set_oldnum);
		String phone = preferences.getString("userPhone", null);
		oldPhoneContainer = (LinearLayout) findViewById(R.id.old_phone_container);
		oldNumEt.setText(phone);
		// Null and empty both count as no number stored, so the old-number row is hidden in either
		// case.
		if(phone == null || "".equals(phone)) {
			oldPhoneContainer.setVisibility(View.GONE);
		}
		newNumEt = (EditText) findViewById(R.id.phone_set_newnum);
		getCodeBtn = (Button) findViewById(R.id.phone_set_getcode);
		codeEt = (EditText) findViewById(R.id.phone_set_code);
		sureBtn = (Button) findViewById(R.id.phone_set_sure);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.edit_phone));
		ImageView backView = (ImageView) findViewById(R.id.ret);
		backView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both numbers are read on every click, the back arrow included, and are final so the
		// response listeners can use them.
		final String oldNum = oldNumEt.getText().toString();
		final String newNum = newNumEt.getText().toString();
		String userId = preferences.getString("userid", null);
		// A fresh map for each click, so the parameters of one request never carry into another.
		Map<String, String> map = new HashMap<String, String>();
		switch (v.getId()) {
		case R.id.ret:
			this.onBackPressed();
			break;
		case R.id.phone_set_getcode:
			// 获取验证码
			map.put("login_name", newNum);
			map.put("type", "1");
			map.put("code_type", "setphone_");
			map.put("sms_type", "2");
			// Only an empty field is rejected; any other text is sent unchanged.
			if (!newNum.isEmpty()) {
				HttpUtils.postHttpRequest(MyApplication.queue,
						HttpUrls.GETCODEURL, map,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								try {
									JSONObject jsonObject = new JSONObject(
											response);
									String code = jsonObject
											.optString("errcode");
									// The countdown starts only on errcode "0". Any other code
									// shows the server's msg, and network errors show
									// network_error, so the button stays clickable.
									if ("0".equals(code)) {
										Toast.makeText(
												PersonalPhoneSet.this,
												getResources()
														.getString(
																R.string.toast_send_code),
												Toast.LENGTH_SHORT).show();
										// 开启handler计时; a countdown already running is replaced
										handler.removeMessages(1);
										// The first tick is sent at once rather than delayed, so
										// the count appears on the button right away.
										handler.sendEmptyMessage(1);
									} else {
										String msg = jsonObject
												.optString("msg");
										Toast.makeText(
												PersonalPhoneSet.this, msg,
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									// An unparseable reply only logs the trace: no toast is shown,
									// and the button stays clickable.
									e.printStackTrace();
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(PersonalPhoneSet.this,
									getResources().getString(R.string.network_error),
									Toast.LENGTH_SHORT).show();
							}
						});
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.toast_input_phone),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.phone_set_sure:
			map.put("new_phone", newNum);
			// u_phone is whatever the old-number field holds when the button is tapped; initView
			// filled it in from preferences.
			map.put("u_phone", oldNum);
			map.put("uid", userId);
			map.put("code", codeEt.getText().toString());
			// Only the new number is checked; an empty code or old number is still sent.
			if(!newNum.isEmpty()) {
				HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.MODIFY_PHONE_URL, map, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String msg = jsonObject.optString("msg");
							Toast.makeText(PersonalPhoneSet.this, msg, Toast.LENGTH_SHORT).show();
							// Success here is judged by the msg text, not by errcode as in the
							// get-code branch, and the toast above has already shown that msg in
							// either case.
							if(msg.equals("success")) {
								Intent intent = new Intent();
								Bundle bundle = new Bundle();
								bundle.putString("phone", newNum);
								intent.putExtras(bundle);
								// 修改sharedPreferences中的电话号码
								Editor edit = getSharedPreferences("user", MODE_PRIVATE).edit();
								edit.putString("userPhone", newNum);
								edit.commit();
								// The caller gets the new number under the "phone" extra with
								// result code PHONE_SET_OK.
								PersonalPhoneSet.this.setResult(Contact.PHONE_SET_OK, intent);
								PersonalPhoneSet.this.finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(PersonalPhoneSet.this,
								getResources().getString(R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				Toast.makeText(this,
						getResources().getString(R.string.toast_input_phone),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
