/*
 * Loads one album's photo urls from the server into a ViewPager, and keeps an "n/total" counter in
 * step with the current page. getData fills imagePaths and only then sets the adapter and shows
 * "1/total". onPageSelected updates the counter after that. The share button looks up the shown
 * photo's file in the image loader's disc cache and opens PublicPhotoActivity with its path.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.R;
import com.dranero.security.adapter.PhotoPagerAdapter;
import com.dranero.security.app.MyApplication;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 相册浏览: the photos of the album named by the "album_id" extra, with an "n/total" counter;
 * share opens PublicPhotoActivity with the shown photo's file in the image loader's disc cache.
 */
public class ScanPhotoActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private TextView countView;
	/**
	 * The same list object is given to PhotoPagerAdapter, so the pager, the counter and the share
	 * button all read one list.
	 */
	private ArrayList<String> imagePaths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_photos);
		MyApplication.activityList.add(this);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.photo_detail_title));
		ImageView ret = (ImageView) findViewById(R.id.ret);
		ret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		viewPager = (ViewPager) findViewById(R.id.photo_scan_viewpager);
		countView = (TextView) findViewById(R.id.record_count);
		viewPager.setOnPageChangeListener(this);
		findViewById(R.id.ibtn_fenxiang).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the reply arrives, or when the album is empty, share does nothing.
				if (imagePaths.isEmpty()) {
					return;
				}
				// The disc cache is keyed by the url of the current page; MyApplication.options
				// turns disc caching on.
				File file = MyApplication.imageLoader.getDiscCache().get(
						imagePaths.get(viewPager.getCurrentItem()));
				Intent intent = new Intent(ScanPhotoActivity.this, PublicPhotoActivity.class);
				intent.putExtra("filename", file.getPath());
				startActivity(intent);
			}
		});
		getData(getIntent().getStringExtra("album_id"));
	}

	private void getData(String albumId) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("album_id", albumId);
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.ALBUMPHOTOS, map,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							// optString turns a numeric errcode 0 into "0", so both a number and a
							// string count as success.
							if ("0".equals(jsonObject.optString("errcode"))) {
								JSONArray array = jsonObject.optJSONArray("body");
								// Each element of body is taken as one image url.
								for (int i = 0; i < array.length(); i++) {
									imagePaths.add(array.optString(i));
								}
								viewPager.setAdapter(new PhotoPagerAdapter(imagePaths,
										ScanPhotoActivity.this));
								// Set once the pager has its pages, e.g. 5 urls show "1/5".
								countView.setText("1/" + imagePaths.size());
							} else {
								Toast.makeText(ScanPhotoActivity.this,
										getResources().getString(R.string.without_data),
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

	@Override
	public void onPageSelected(int position) {
		// position is zero-based, so the third of five pages, position 2, shows "3/5".
		countView.setText((position + 1) + "/" + imagePaths.size());
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
}
