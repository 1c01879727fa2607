/*
 * Screen that only hosts MapFragment under a title bar, with a back button that finishes it.
 */
package com.dranero.security.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.fragments.MapFragment;

/**
 * 相册地图: hosts one MapFragment, which loads today's albums and opens ScanPhotoActivity.
 */
public class PhotoMapActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_map);
		MyApplication.activityList.add(this);
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getResources().getString(R.string.photo_map));
		ImageView ret = (ImageView) findViewById(R.id.ret);
		ret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The fragment is placed in map_container; the activity keeps no state of its own.
		getSupportFragmentManager().beginTransaction().add(R.id.map_container, new MapFragment())
				.commit();
	}
}
