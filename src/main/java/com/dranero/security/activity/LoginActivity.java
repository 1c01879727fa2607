/*
 * Logs the user in. The account field must not be empty, and the entered account and password are
 * posted to the login URL. On errcode 0 the reply's body is handed to UserUtils.saveLogin. The
 * chat login service is then started with the "userHuanXin" and "userPwd" values from the "user"
 * prefs, MainActivity is opened, and this screen finishes. The register and password-recovery
 * links only open their screens.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

//登录界面
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * The input fields and the three tappable views; all clicks go through onClick.
	 */
	private EditText userNameEt, userPwdEt;
	private Button loginBtn;
	private TextView registTv, pwdRecoveryTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		MyApplication.activityList.add(this);
		initView();
		loginBtn.setOnClickListener(this);
		registTv.setOnClickListener(this);
		pwdRecoveryTv.setOnClickListener(this);
	}

	private void initView() {
		userNameEt = (EditText) findViewById(R.id.login_user_name);
		userPwdEt = (EditText) findViewById(R.id.login_user_pwd);
		loginBtn = (Button) findViewById(R.id.login_login_btn);
		registTv = (TextView) findViewById(R.id.regist_tv);
		pwdRecoveryTv = (TextView) findViewById(R.id.pwd_recovery_tv);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_login_btn:
			String userName = userNameEt.getText().toString().trim();
			// Only the account is checked here, after trimming; an empty password is still sent.
			if (userName.isEmpty()) {
				Toast.makeText(this, getResources().getString(R.string.toast_input_account),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// The password is trimmed as well, so leading or trailing spaces never reach the
			// server.
			login(userName, userPwdEt.getText().toString().trim());
			break;
		case R.id.regist_tv: // 注册
			startActivity(new Intent(this, RegistActivity.class));
			break;
		case R.id.pwd_recovery_tv: // 找回密码
			startActivity(new Intent(this, PwdrecoveryActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the same fields as SplashActivity.getData; errcode 0 stores the profile and opens
	 * MainActivity.
	 */
	private void login(String userName, String userPwd) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("login_name", userName);
		params.put("u_pwd", userPwd);
		params.put("key", "key");
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.LOGINURL, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							int errcode = jsonObject.optInt("errcode");
							if (errcode == 0) {
								// The "user" prefs are read only after saveLogin has run with the
								// reply body; a missing value gives null in the service extras.
								UserUtils.getInstance(LoginActivity.this).saveLogin(
										jsonObject.optJSONObject("body"));
								// 登录聊天服务
								SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
								Intent service = new Intent(LoginActivity.this, LoginService.class);
								service.putExtra("account", sp.getString("userHuanXin", null));
								service.putExtra("passWord", sp.getString("userPwd", null));
								startService(service);
								startActivity(new Intent(LoginActivity.this, MainActivity.class));
								// Finishing removes the login screen, so Back from MainActivity
								// does not return to it.
								finish();
							} else if (116 == errcode) {
								Toast.makeText(LoginActivity.this,
										getResources().getString(R.string.toast_account_dontexit),
										Toast.LENGTH_SHORT).show();
							} else if (117 == errcode) {
								Toast.makeText(LoginActivity.this,
										getResources().getString(R.string.toast_pwd_error),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}
}
