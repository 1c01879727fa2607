/*
 * Shows one car's stored details and manages its device binding, its delete and an on/off option,
 * all kept in the preferences file named by the "filename" extra. onCreate fills the views from
 * that file, and onResume reads "tachid" to label the bind control bind or unbind; onClick then
 * uses that label text to choose between opening BindChezaiyi and confirming an unbind. Deleting a
 * bound car runs unBind first and, through the deleteAfterUnbind flag, sends the delete once the
 * unbind answers. A "pin" extra starts a bind straight from onCreate, and certain failing bind
 * codes then delete the car.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.contact.Contact;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;
import com.dranero.security.view.MyDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CarManage extends Activity implements View.OnClickListener,
CompoundButton.OnCheckedChangeListener {
	private TextView titleView, carNameView, carTypeView, carNumView,
	carEngView, carYearView, carVolumView, carTachView, carBindText;
	private ImageView ret, carAvatorView, carBindBg;
	/**
	 * carTach is the trimmed "tachid" refreshed on each onResume; deleteCar reads it to decide
	 * whether an unbind must come first.
	 */
	private String carTach, fileName;
	private Button editBtn, deleteBtn;
	private CheckBox optionBox;
	private RelativeLayout liuliangMangerIv, connectWifi;
	private View wifiManger, huifuchuchangContainer;
	/**
	 * The car's own preferences, opened in onCreate from fileName; car data here is read and
	 * written through it or by reopening the same file.
	 */
	private SharedPreferences preferences;
	private FrameLayout bindChezaiyi;
	/**
	 * Kept in a field, not a local, so both unBind callbacks and onDestroy can dismiss it.
	 */
	private ProgressDialog unBindprogressDialog;
	/** Set while a delete waits for its unbind to answer; the answer then sends the delete. */
	private boolean deleteAfterUnbind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_manage);
		MyApplication.activityList.add(this);
		Intent intent = getIntent();
		fileName = intent.getStringExtra("filename");
		String pin = intent.getStringExtra("pin");
		if (!TextUtils.isEmpty(pin)) {
			// The extra holds ID and PIN joined by a hyphen and must contain one, since index 1 is
			// read; for "A-B" the ID is "A" and the PIN "B", and for "A-B-C" anything after "B" is
			// dropped. BindCar opens the prefs file itself, so it can run before preferences is
			// set, and its reply arrives only after onCreate returns.
			BindCar(pin.split("-")[0], pin.split("-")[1]);
		}
		preferences = getSharedPreferences(fileName, MODE_PRIVATE);
		initView();
		titleView.setText(getResources().getString(R.string.car_manager));
		onClick();

	}

	@Override
	protected void onResume() {

		// Re-read on every resume so the label is right after returning from BindChezaiyi or after
		// an unbind; a value of only spaces trims to empty and counts as unbound.
		carTach = getSharedPreferences(fileName, MODE_PRIVATE).getString("tachid", null);
		if (carTach != null) {
			carTach = carTach.trim();
		}
		// The ID line shows the stored value untrimmed, with a single space when none is stored.
		carTachView.setText("ID:" + preferences.getString("tachid", " "));
		if (carTach == null || TextUtils.isEmpty(carTach)) {
			carBindText.setText(getResources().getString(R.string.bind));
			carBindBg.setBackgroundResource(R.drawable.clgl_bangding_bg);
		} else {
			carBindText.setText(getResources().getString(R.string.unbind));
			carBindBg.setBackgroundResource(R.drawable.clgl_bangding_red);
		}
		super.onResume();
	}

	private void onClick() {
		ret.setOnClickListener(this);
		bindChezaiyi.setOnClickListener(this);
		liuliangMangerIv.setOnClickListener(this);
		wifiManger.setOnClickListener(this);
		huifuchuchangContainer.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		editBtn.setOnClickListener(this);
		connectWifi.setOnClickListener(this);
		optionBox.setOnCheckedChangeListener(this);
	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.title);
		ret = (ImageView) findViewById(R.id.ret);
		editBtn = (Button) findViewById(R.id.btn_change);
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText(getResources().getString(R.string.edit));
		carAvatorView = (ImageView) findViewById(R.id.carmanage_car_iv);
		carNameView = (TextView) findViewById(R.id.carmanage_car_trademark_tv);
		carTypeView = (TextView) findViewById(R.id.carmanage_car_kind_tv);
		carNumView = (TextView) findViewById(R.id.textView2);
		carEngView = (TextView) findViewById(R.id.car_engine_tv);
		carYearView = (TextView) findViewById(R.id.car_year_tv);
		carVolumView = (TextView) findViewById(R.id.registtrantion_tv);
		carTachView = (TextView) findViewById(R.id.chezaiyi_id);
		deleteBtn = (Button) findViewById(R.id.car_manager_delete);
		carBindText = (TextView) findViewById(R.id.cartach_bind_text);
		bindChezaiyi = (FrameLayout) findViewById(R.id.bind_chezaiyi);
		carBindBg = (ImageView) findViewById(R.id.cartach_bind_bg);
		liuliangMangerIv = (RelativeLayout) findViewById(R.id.liuliang_manage_container);
		wifiManger = findViewById(R.id.wifi_container);
		connectWifi = (RelativeLayout) findViewById(R.id.connectwifi_container);
		huifuchuchangContainer = findViewById(R.id.huifuchuchang_container);
		optionBox = (CheckBox) findViewById(R.id.option_box);
		// The option defaults to checked when nothing is stored; preferences must already be open
		// here, which is why onCreate sets it before initView.
		optionBox.setChecked(preferences.getBoolean(Contact.ANFSTOP, true));
		setViewDatas();

	}

	/**
	 * Missing keys give null text, which leaves the view empty.
	 */
	private void setViewDatas() {
		MyApplication.imageLoader.displayImage(
				preferences.getString("caravator", null), carAvatorView,
				MyApplication.options);
		carNameView.setText(preferences.getString("carname", null));
		carTypeView.setText(preferences.getString("cartype", null));
		carNumView.setText(preferences.getString("carnum", null));
		carEngView.setText(preferences.getString("carengnum", null));
		carYearView.setText(preferences.getString("caryear", null));
		carVolumView.setText(preferences.getString("carvolum", null));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
		case R.id.ret: // 返回事件
			finish();
			break;
		case R.id.btn_change: // 编辑
			Intent editintent = new Intent(this, AddCarActivity.class);
			// The edit intent is marked with type "edit" and carries every stored car field,
			// including carid; this screen then finishes instead of staying beneath it.
			editintent.setType("edit");
			editintent.putExtra("carname",
					preferences.getString("carname", null));
			editintent.putExtra("cartype",
					preferences.getString("cartype", null));
			editintent.putExtra("carcolor",
					preferences.getString("carcolor", null));
			editintent.putExtra("carnum", preferences.getString("carnum", null));
			editintent.putExtra("carcert",
					preferences.getString("carcert", null));
			editintent.putExtra("carengnum",
					preferences.getString("carengnum", null));
			editintent.putExtra("caryear",
					preferences.getString("caryear", null));
			editintent.putExtra("carvolum",
					preferences.getString("carvolum", null));
			editintent.putExtra("caravator",
					preferences.getString("caravator", null));
			editintent.putExtra("carid", preferences.getString("carid", null));
			startActivity(editintent);
			finish();

			break;
			// 绑定车载易
		case R.id.bind_chezaiyi:
			// The choice rests on the label set in onResume: the bind text opens BindChezaiyi with
			// the same fileName, and any other text asks to confirm an unbind.
			if (getResources().getString(R.string.bind).equals(
					carBindText.getText().toString())) {
				intent.setClass(this, BindChezaiyi.class);
				intent.putExtra("filename", fileName);
				startActivity(intent);
			} else {
				final MyDialog dialog = new MyDialog(this, R.style.add_dialog);
				dialog.setContentView(R.layout.dialog_layout);
				Window dialogWindow = dialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.CENTER);
				Button cancelTv = (Button) dialog.findViewById(R.id.dialog_cancel);
				Button sureTv = (Button) dialog.findViewById(R.id.dialog_sure);
				TextView contentView = (TextView) dialog
						.findViewById(R.id.textView1);
				contentView.setText(getResources().getString(
						R.string.confirm_to_unbind));
				cancelTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				sureTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The confirm dialog closes before unBind shows its own progress dialog.
						unBind();
					}
				});
				dialogWindow.setAttributes(lp);
				dialog.show();
			}

			break;
		case R.id.huifuchuchang_container:
			final MyDialog dialog = new MyDialog(this, R.style.add_dialog);
			dialog.setContentView(R.layout.dialog_layout);
			Window dialogWindow = dialog.getWindow();
			WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			dialogWindow.setGravity(Gravity.CENTER);
			Button cancelTv = (Button) dialog.findViewById(R.id.dialog_cancel);
			Button sureTv = (Button) dialog.findViewById(R.id.dialog_sure);
			cancelTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			sureTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialogWindow.setAttributes(lp);
			dialog.show();

			break;
			// 删除车辆，并且解除绑定车载易
		case R.id.car_manager_delete:
			final MyDialog deletedialog = new MyDialog(this, R.style.add_dialog);
			deletedialog.setContentView(R.layout.dialog_layout);

			Window deletedialogvWindow = deletedialog.getWindow();
			WindowManager.LayoutParams params = deletedialogvWindow.getAttributes();
			deletedialogvWindow.setGravity(Gravity.CENTER);
			TextView contentView = (TextView) deletedialog
					.findViewById(R.id.textView1);
			contentView.setText(getResources().getString(
					R.string.confirm_to_deletecar));
			Button cancel = (Button) deletedialog.findViewById(R.id.dialog_cancel);
			Button sure = (Button) deletedialog.findViewById(R.id.dialog_sure);
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deletedialog.dismiss();
				}
			});

			sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// deleteCar may only start an unbind here; the actual delete request can
					// follow later from the unbind reply.
					deleteCar();
					deletedialog.dismiss();
				}
			});
			deletedialogvWindow.setAttributes(params);
			deletedialog.show();
			break;
		default:
			break;
		}
	}

	// 删除车辆，后台解除绑定车载易
	private void deleteCar() {
		// For a bound car this runs twice: first, with carTach set and the flag clear, it sets the
		// flag, starts unBind and returns; unBind's reply, success or failure, calls back in, and
		// the set flag skips this block so the delete is sent. An unbound car goes straight to the
		// delete.
		String carId = preferences.getString("carid", null);
		if (!TextUtils.isEmpty(carTach) && !deleteAfterUnbind) {
			deleteAfterUnbind = true;
			unBind();
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", carId);
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.DELETECAR,
				map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// 删除车辆，同时删除车辆的配置文件
				PersonalCenterActivity.instance.finish();
				Toast.makeText(
						CarManage.this,
						getResources().getString(
								R.string.toast_deletecar_success),
								Toast.LENGTH_SHORT).show();
				// The personal center is finished through its static instance and started again,
				// so it is rebuilt after the car is gone; the prefs file is removed before that
				// start.
				Intent intent = new Intent(CarManage.this,
						PersonalCenterActivity.class);
				deleteDataFile();
				startActivity(intent);
				finish();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed delete leaves the prefs file in place and the screen open.
				Toast.makeText(CarManage.this, getResources().getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Empties the car's prefs (the copy kept in memory too), then deletes shared_prefs/<fileName>.
	 */
	private void deleteDataFile() {
		// Without this, the per-process cache of SharedPreferences would keep serving the car's
		// values after the file is gone.
		preferences.edit().clear().commit();
		File file = new File(getApplicationInfo().dataDir + "/shared_prefs", fileName + ".xml");
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Removes exactly the three keys a successful bind writes, so the next onResume finds no
	 * "tachid" and shows the bind label.
	 */
	private void removeBindData() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("tachhuanxin");
		editor.remove("tachid");
		editor.remove("tachpwd");
		editor.commit();
	}

	// 解除绑定车载易
	private void unBind() {
		unBindprogressDialog = new ProgressDialog(this);
		unBindprogressDialog.setMessage(getResources().getString(
				R.string.toast_unbinding));
		unBindprogressDialog.setCanceledOnTouchOutside(false);
		unBindprogressDialog.show();
		// machine_id is the key saved from "huaixing" at bind time; carid and uid are null if
		// their keys are missing.
		String carHuanxin = preferences.getString("tachhuanxin", null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("carid", preferences.getString("carid", null));
		map.put("machine_id", carHuanxin);
		map.put("uid", getSharedPreferences("user", MODE_PRIVATE).getString("userid", null));
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.UNBINDTACH,
				map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					if (unBindprogressDialog != null
							&& unBindprogressDialog.isShowing())
						unBindprogressDialog.dismiss();
					// A reply without "errcode" reads as 0 and is treated as success.
					int code = new JSONObject(response).optInt("errcode");
					// 解绑成功后，删除之前的车载易数据
					if (code == 0) {
						removeBindData();
						// onResume is called directly to re-read "tachid" and redraw the label
						// without leaving the screen.
						onResume();
					} else if (601 == code) {
						Toast.makeText(CarManage.this,getResources().getString(R.string.error_601), Toast.LENGTH_SHORT).show();
					}else if (200 == code) {
						Toast.makeText(CarManage.this,getResources().getString(R.string.error_200), Toast.LENGTH_SHORT).show();
					} else if (204 == code) {
						Toast.makeText(CarManage.this,getResources().getString(R.string.error_204), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(CarManage.this,getResources().getString(R.string.error_200), Toast.LENGTH_SHORT).show();
				}
				// This check sits outside the try, so the pending delete goes ahead for every
				// reply, including error codes, unlisted codes and unreadable bodies.
				if (deleteAfterUnbind) {
					deleteCar();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (unBindprogressDialog != null
						&& unBindprogressDialog.isShowing())
					unBindprogressDialog.dismiss();
				Toast.makeText(CarManage.this, getResources().getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
				// A network failure also continues to the pending delete, whatever happened to the
				// unbind.
				if (deleteAfterUnbind) {
					deleteCar();
				}
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each toggle is written immediately with commit; initView reads it back with true as the
		// default.
		preferences.edit().putBoolean(Contact.ANFSTOP, isChecked).commit();
	}

	// 绑定车载易
	private void BindCar(final String machineID, final String machinePIN) {
		// Sends the same bind request as BindChezaiyi, but with the ID and PIN taken from the
		// "pin" extra instead of typed fields.
		String userId = getSharedPreferences("user", MODE_PRIVATE).getString("userid",
				null);
		final String carId = getSharedPreferences(fileName, MODE_PRIVATE).getString(
				"carid", null);
		RequestParams params = new RequestParams();
		params.addBodyParameter("carid", carId);
		params.addBodyParameter("mid", machineID);
		params.addBodyParameter("password", machinePIN);
		params.addBodyParameter("uid", userId);
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(
				R.string.toast_binding));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		HttpUtils.uploadMethod(params, HttpUrls.BINDTACH,
				new RequestCallBack<String>() {
			public void onSuccess(ResponseInfo<String> info) {
				String response = info.result;
				progressDialog.dismiss();
				try {
					JSONObject jsonObject = new JSONObject(response);
					int code = jsonObject.optInt("errcode");
					if (code == 0) {
						String carHuanxin = jsonObject.getJSONObject(
								"body").optString("huaixing");
						SharedPreferences.Editor editor = getSharedPreferences(fileName, MODE_PRIVATE).edit();
						editor.putString("tachhuanxin", carHuanxin);
						editor.putString("tachid", machineID);
						editor.putString("tachpwd", machinePIN);
						editor.commit();
						// Also marks this car as the selected one in the shared Contact.SELECTCAR,
						// as "car" followed by the id, so carid "12" gives "car12".
						Contact.SELECTCAR = "car" + carId;
						Toast.makeText(
								CarManage.this,
								getResources().getString(
										R.string.toast_bind_success),
										Toast.LENGTH_SHORT).show();
						// Success closes this screen right after it was opened with the pin.
						finish();
					}else if(209 == code){
						// Each listed error code deletes the car through deleteCar, which unbinds
						// first only if this car already had a stored "tachid" when onResume ran.
						deleteCar();
						Toast.makeText(
								CarManage.this,
								getResources().getString(
										R.string.error_209),
										Toast.LENGTH_SHORT).show();
					}else if(702 == code){
						deleteCar();
						Toast.makeText(
								CarManage.this,
								getResources().getString(
										R.string.error_702),
										Toast.LENGTH_SHORT).show();
					}else if(703 == code){
						deleteCar();
						Toast.makeText(
								CarManage.this,
								getResources().getString(
										R.string.error_703),
										Toast.LENGTH_SHORT).show();
					}else if(705 == code){
						deleteCar();
						Toast.makeText(
								CarManage.this,
								getResources().getString(
										R.string.error_705),
										Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					// An unreadable reply shows a message but, unlike the listed codes, keeps the
					// car.
					e.printStackTrace();
					Toast.makeText(CarManage.this,getResources().getString(R.string.error_200), Toast.LENGTH_SHORT).show();
				}
			}

			public void onFailure(HttpException error, String msg) {
				progressDialog.dismiss();
				Toast.makeText(CarManage.this, getResources().getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The unbind dialog belongs to this activity's window, so it is closed here if the
		// activity goes away while the request is pending.
		if (unBindprogressDialog != null && unBindprogressDialog.isShowing())
			unBindprogressDialog.dismiss();
		super.onDestroy();
	}

}
