/*
 * Previews a photo file passed in the "filename" extra and publishes it. onCreate decodes the file
 * into a bitmap for the banner image and reads the car id from FileUtils.getCarTachId. Tapping
 * publish sends a multipart upload to PUBLICPHOTO with the car id, an empty caption, the file and
 * the stored user id. On errcode "0" it opens MainActivity and finishes; otherwise it shows the
 * server's msg. onDestroy recycles the bitmap.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranero.security.MainActivity;
import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;
import com.dranero.security.util.FileUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicPhotoActivity extends Activity implements View.OnClickListener {
	/**
	 * Decoded once from the file, shown in the banner image and recycled in onDestroy; decodeFile
	 * returns null when it cannot read the file, and the onDestroy check allows for that.
	 */
	private Bitmap publicBm;
	private ProgressDialog dialog;
	private Button publicBtn;
	private String carId;
	private String fileName;
	private RelativeLayout bannerContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publich_photo);
		MyApplication.activityList.add(this);
		fileName = getIntent().getStringExtra("filename");
		carId = FileUtils.getCarTachId(this);
		// Reads the same filename extra that was stored in fileName above.
		publicBm = BitmapFactory.decodeFile(getIntent().getStringExtra(
				"filename"));
		// 分享图片
		ImageView backView = (ImageView) findViewById(R.id.ret);
		TextView titleView = (TextView) findViewById(R.id.title);
		bannerContainer = (RelativeLayout) findViewById(R.id.share_banner_container);
		titleView.setText(getResources().getString(R.string.public_photo));
		publicBtn = (Button) findViewById(R.id.btn_change);
		publicBtn.setVisibility(View.VISIBLE);
		publicBtn.setText(getResources().getString(R.string.publish));
		// 设置高宽
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A fixed height of 607 overrides WRAP_CONTENT, and it is in raw pixels, not dp.
		params.height = 607;
		bannerContainer.setLayoutParams(params);

		// 上传图片
		publicBtn.setOnClickListener(this);
		// 返回
		backView.setOnClickListener(this);
		ImageView imageView = (ImageView) findViewById(R.id.fenxiang_banner_iv);
		imageView.setImageBitmap(publicBm);
	}

	public void upLoadPhoto() {
		// Disabled to block repeat uploads. Every reply or failure dismisses the dialog and
		// enables the button again.
		publicBtn.setClickable(false);
		// A new dialog for each upload; the callbacks dismiss whichever dialog this field holds at
		// that moment.
		dialog = new ProgressDialog(this);
		RequestParams params = new RequestParams();
		params.addBodyParameter("car_tach_id", carId);
		params.addBodyParameter("content", "");
		params.addBodyParameter("file", new File(fileName));
		SharedPreferences preferences = getSharedPreferences("user", MODE_PRIVATE);
		params.addBodyParameter("uid",
				preferences.getString("userid", null));
		dialog.show();
		HttpUtils.uploadMethod(params,HttpUrls.PUBLICPHOTO,new RequestCallBack<String>() {
					
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						// Dismissed and re-enabled before parsing, so a malformed reply still
						// frees the screen.
						dialog.dismiss();
						publicBtn.setClickable(true);
						try {
							JSONObject jsonObject = new JSONObject(response);
							String code = jsonObject.optString("errcode");
							if ("0".equals(code)) {
								Toast.makeText(PublicPhotoActivity.this,
										getResources().getString(R.string.success),
										Toast.LENGTH_SHORT).show();
								// On success the screen opens MainActivity instead of returning a
								// result, then finishes.
								Intent intent = new Intent(PublicPhotoActivity.this, MainActivity.class);
								startActivity(intent);
								PublicPhotoActivity.this.finish();
							} else {
								Toast.makeText(PublicPhotoActivity.this, jsonObject.optString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						dialog.dismiss();
						publicBtn.setClickable(true);
						Toast.makeText(PublicPhotoActivity.this,
								getResources().getString(R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ret:
			onBackPressed();
			break;
		case R.id.btn_change:
			// 点击上传图片
			upLoadPhoto();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (publicBm != null) {
			// Frees the bitmap's pixels; it must not be drawn after this.
			publicBm.recycle();
		}
		super.onDestroy();
	}

}
