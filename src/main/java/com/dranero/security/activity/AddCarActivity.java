/*
 * Collects a car's details in a form, posts them to the add or edit endpoint, and on success
 * copies the same fields into a per-car preferences file. The colour is not typed: tapping it
 * opens PlusCarColorActivity, and onActivityResult writes the returned value back into colorView,
 * which saveCar then reads like the other fields. Saving first checks that a name was entered;
 * saveCar then builds the request, and only the server's reply decides whether anything is stored
 * locally. After a successful add, the new car becomes the selected one and a bind dialog decides
 * when the screen closes; after an edit, the screen closes at once.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.contact.Contact;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;
import com.dranero.security.view.BindTachDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加车辆, or edit one when CarManage starts it with type "edit" and the car's fields as extras.
 * The car is kept in the prefs file "car" + carid, under the keys CarManage reads; a new car is
 * selected and the bind prompt (BindTachDialog) is shown, and the screen closes with it.
 */
public class AddCarActivity extends Activity implements View.OnClickListener {
	/**
	 * The form inputs; colorView is a plain TextView that only the colour picker's result fills.
	 */
	private EditText nameEt, typeEt, numEt, certEt, engNumEt, yearEt, volumEt;
	private TextView titleView, colorView;
	private ImageView ret;
	private Button saveBtn;
	/**
	 * Fixed once in onCreate; it picks the title, the prefilled fields, the URL, the id parameter
	 * sent, and whether the car is selected and the dialog shown.
	 */
	private boolean isEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcar);
		MyApplication.activityList.add(this);
		// isEdit must be set before initView, because initView uses it for the title and the
		// prefill.
		isEdit = "edit".equals(getIntent().getType());
		initView();
		ret.setOnClickListener(this);
		colorView.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
	}

	private void initView() {
		ret = (ImageView) findViewById(R.id.ret);
		titleView = (TextView) findViewById(R.id.title);
		saveBtn = (Button) findViewById(R.id.btn_change);
		// The shared header button btn_change is shown here and relabelled as the save button.
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setText(getResources().getString(R.string.save));
		nameEt = (EditText) findViewById(R.id.car_name);
		typeEt = (EditText) findViewById(R.id.car_brand_input);
		numEt = (EditText) findViewById(R.id.car_number_input);
		certEt = (EditText) findViewById(R.id.registtrantion_input);
		engNumEt = (EditText) findViewById(R.id.engine_no_input);
		yearEt = (EditText) findViewById(R.id.car_year_input);
		volumEt = (EditText) findViewById(R.id.displacement_input);
		colorView = (TextView) findViewById(R.id.textView1);
		titleView.setText(getResources().getString(isEdit ? R.string.edit_car : R.string.add_car));
		// In edit mode every field starts from the extras CarManage passed, so an unchanged field
		// is sent back as it was.
		if (isEdit) {
			Intent intent = getIntent();
			nameEt.setText(intent.getStringExtra("carname"));
			typeEt.setText(intent.getStringExtra("cartype"));
			colorView.setText(intent.getStringExtra("carcolor"));
			numEt.setText(intent.getStringExtra("carnum"));
			certEt.setText(intent.getStringExtra("carcert"));
			engNumEt.setText(intent.getStringExtra("carengnum"));
			yearEt.setText(intent.getStringExtra("caryear"));
			volumEt.setText(intent.getStringExtra("carvolum"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ret:
			finish();
			break;
		case R.id.textView1: // 选择颜色
			startActivityForResult(new Intent(this, PlusCarColorActivity.class),
					Contact.ADD_COLOR_RESULT);
			break;
		case R.id.btn_change: // 保存
			// Only the name is required, and it is trimmed first, so a name of only spaces such as
			// "  " becomes "" and is rejected.
			if (nameEt.getText().toString().trim().isEmpty()) {
				Toast.makeText(this, getResources().getString(R.string.name_cannot_null),
						Toast.LENGTH_SHORT).show();
				return;
			}
			saveCar();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is compared, not requestCode, so the picker must finish with ADD_COLOR_RESULT
		// as its result code and put the chosen value in the "color" extra.
		if (resultCode == Contact.ADD_COLOR_RESULT) {
			colorView.setText(data.getStringExtra("color"));
		}
	}

	private void saveCar() {
		final Map<String, String> map = new HashMap<String, String>();
		map.put("carname", nameEt.getText().toString().trim());
		map.put("cartype", typeEt.getText().toString().trim());
		// The colour is taken as shown, without trimming, because it comes from the picker rather
		// than from typing.
		map.put("carcolor", colorView.getText().toString());
		map.put("carnum", numEt.getText().toString().trim());
		map.put("carcert", certEt.getText().toString().trim());
		map.put("carengnum", engNumEt.getText().toString().trim());
		map.put("caryear", yearEt.getText().toString().trim());
		map.put("carvolum", volumEt.getText().toString().trim());
		// map keeps just the car's fields for its prefs file; params adds carid or uid.
		Map<String, String> params = new HashMap<String, String>(map);
		if (isEdit) {
			// An edit names the car by the carid extra; an add names the owner by "userid" from
			// the "user" prefs, which is null if it was never stored.
			params.put("carid", getIntent().getStringExtra("carid"));
		} else {
			params.put("uid", getSharedPreferences("user", MODE_PRIVATE).getString("userid", null));
		}
		HttpUtils.postHttpRequest(MyApplication.queue, isEdit ? HttpUrls.EDITCAR : HttpUrls.ADDCAR,
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// optInt gives 0 when errcode is absent or not a number, and this
							// branch counts 0 as success.
							int errcode = jsonObject.optInt("errcode");
							if (errcode == 0) {
								// On edit the id is the one already known; on add it comes from
								// the reply's body.carid. For example, carid "12" gives the file
								// name "car12".
								String carId = isEdit ? getIntent().getStringExtra("carid")
										: jsonObject.optJSONObject("body").optString("carid");
								// 与 CarManage.BindCar 给 Contact.SELECTCAR 的文件名相同
								String fileName = "car" + carId;
								SharedPreferences.Editor editor = getSharedPreferences(fileName, MODE_PRIVATE).edit();
								editor.putString("carid", carId);
								// Only the form fields from map are written, not uid, so the file
								// holds the car alone.
								for (Map.Entry<String, String> entry : map.entrySet()) {
									editor.putString(entry.getKey(), entry.getValue());
								}
								editor.putString("caravator", getIntent().getStringExtra("caravator"));
								// commit writes synchronously, so the file and selectcarid are
								// both in place before finish returns the user to
								// PersonalCenterActivity, whose onResume reads them.
								editor.commit();
								if (!isEdit) {
									// The stored value is the file name, not the id, e.g. "car12";
									// PersonalCenterActivity opens the prefs by this name.
									getSharedPreferences("user", MODE_PRIVATE).edit()
											.putString("selectcarid", fileName).commit();
								}
								Toast.makeText(AddCarActivity.this,
										getResources().getString(R.string.success),
										Toast.LENGTH_SHORT).show();
								// An edit needs no bind prompt, so the screen closes as soon as
								// the save succeeds.
								if (isEdit) {
									finish();
									return;
								}
								// 新车: 提示绑定车载仪, 对话框关闭时本页关闭
								BindTachDialog dialog = new BindTachDialog(AddCarActivity.this);
								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface d) {
										finish();
									}
								});
								dialog.show();
							} else if (116 == errcode) {
								Toast.makeText(AddCarActivity.this,
										getResources().getString(R.string.error_116),
										Toast.LENGTH_SHORT).show();
							} else if (204 == errcode) {
								Toast.makeText(AddCarActivity.this,
										getResources().getString(R.string.error_204),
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
