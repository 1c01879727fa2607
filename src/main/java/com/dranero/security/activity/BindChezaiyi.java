/*
 * Binds a device to one car: the user types the device ID and password, and the confirm button
 * posts them with the car's id and the user's id to the bind endpoint. The car id is read from,
 * and the bind result written to, the preferences file named by the "filename" extra, so the
 * caller must pass it. A reply with errcode 0 stores the returned key, ID and password there and
 * closes the screen; CarManage's onResume then reads "tachid" from that same file to show the car
 * as bound. Any other reply or a network failure keeps the screen open, with a toast for the known
 * codes.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class BindChezaiyi extends Activity implements View.OnClickListener {
	private Button sureBtn;
	private EditText nameEt, pwdEt;
	/**
	 * name and pwd are captured when the request is built and read back by the success callback,
	 * so the saved values are the ones that were sent even if the fields change while waiting.
	 */
	private String name, pwd, fileName;
	private ImageView ret;
	private TextView title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.activityList.add(this);
		setContentView(R.layout.activity_bind_chezaiyi);
		fileName = getIntent().getStringExtra("filename");
		initView();
		sureBtn.setOnClickListener(this);
		title.setText(getResources().getString(R.string.bind_tach));
		ret.setOnClickListener(this);

	}

	private void initView() {
		nameEt = (EditText) findViewById(R.id.bind_czy_name);
		nameEt.setText("20160405125010000000");
		pwdEt = (EditText) findViewById(R.id.bind_czy_pwd);
		sureBtn = (Button) findViewById(R.id.bind_czy_btn);
		title = (TextView) findViewById(R.id.title);
		ret = (ImageView) findViewById(R.id.ret);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// 确认绑定
		case R.id.bind_czy_btn:
			BindCar();
			break;
		case R.id.ret:
			finish();
			break;
		}

	}

	private void BindCar() {
		name = nameEt.getText().toString();
		pwd = pwdEt.getText().toString();
		// Both ids come from preferences and are null when their keys are missing; the request is
		// sent anyway.
		String userId = getSharedPreferences("user", MODE_PRIVATE).getString("userid",
				null);
		final String carId = getSharedPreferences(fileName, MODE_PRIVATE).getString(
				"carid", null);
		RequestParams params = new RequestParams();
		params.addBodyParameter("carid", carId);
		params.addBodyParameter("mid", name);
		params.addBodyParameter("password", pwd);
		params.addBodyParameter("uid", userId);
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(
				R.string.toast_binding));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		HttpUtils.uploadMethod(params, HttpUrls.BINDTACH, new RequestCallBack<String>() {
					public void onSuccess(ResponseInfo<String> info) {
						String response = info.result;
						// The dialog is dismissed before parsing so it closes for every reply,
						// including unlisted codes that show nothing and replies that are not JSON.
						progressDialog.dismiss();
						try {
							JSONObject jsonObject = new JSONObject(response);
							// optInt returns 0 when "errcode" is missing, so such a response takes
							// the success branch; without a body it then fails as unreadable.
							int code = jsonObject.optInt("errcode");
							if (code == 0) {
								// The "huaixing" value is saved as "tachhuanxin"; CarManage sends
								// it back as machine_id when unbinding.
								String carHuanxin = jsonObject.getJSONObject(
										"body").optString("huaixing");
								SharedPreferences.Editor editor = getSharedPreferences(fileName, MODE_PRIVATE).edit();
								editor.putString("tachhuanxin", carHuanxin);
								// Saving "tachid" is what makes CarManage.onResume switch its
								// label to unbind.
								editor.putString("tachid", name);
								editor.putString("tachpwd", pwd);
								editor.commit();
								Toast.makeText(
										BindChezaiyi.this,
										getResources().getString(
												R.string.toast_bind_success),
										Toast.LENGTH_SHORT).show();
								// Finishing returns to the screen that opened this one; nothing is
								// handed back as a result, since it was started with
								// startActivity.
								finish();
							}else if(209 == code){
								Toast.makeText(
										BindChezaiyi.this,
										getResources().getString(
												R.string.error_209),
										Toast.LENGTH_SHORT).show();
							}else if(702 == code){
								Toast.makeText(
										BindChezaiyi.this,
										getResources().getString(
												R.string.error_702),
										Toast.LENGTH_SHORT).show();
							}else if(703 == code){
								Toast.makeText(
										BindChezaiyi.this,
										getResources().getString(
												R.string.error_703),
										Toast.LENGTH_SHORT).show();
							}else if(705 == code){
								Toast.makeText(
										BindChezaiyi.this,
										getResources().getString(
												R.string.error_705),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(BindChezaiyi.this,
									getResources().getString(R.string.error_200),
									Toast.LENGTH_SHORT).show();
						}
					}
					// A transport failure closes the dialog and shows a network message without
					// touching stored data.
					public void onFailure(HttpException error, String msg) {
						progressDialog.dismiss();
						Toast.makeText(BindChezaiyi.this,
								getResources().getString(R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}
		});
	}
}
