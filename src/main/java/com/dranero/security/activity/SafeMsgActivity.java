/*
 * Security message list. A title is picked by the "page" extra, and the same value is passed on as
 * the fragment's "type" argument.
 */
package com.dranero.security.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.fragments.AnFangFragment;

/**
 * 安防消息: one AnFangFragment whose "type" is the "page" extra (1 accident, 2 parking, 3 leaving
 * the car, as MainActivity sends them).
 */
public class SafeMsgActivity extends FragmentActivity {
	/** Titles by page; 0 lists every type. */
	private final int[] titles = { R.string.security_msg, R.string.acc, R.string.parking,
			R.string.driving };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anfang);
		MyApplication.activityList.add(this);
		// Without a "page" extra the screen defaults to 0.
		int page = getIntent().getIntExtra("page", 0);
		TextView titleView = (TextView) findViewById(R.id.title);
		// page is used directly as an index into titles, so it must lie in 0..3.
		titleView.setText(getResources().getString(titles[page]));
		ImageView ret = (ImageView) findViewById(R.id.ret);
		ret.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		AnFangFragment fragment = new AnFangFragment();
		Bundle bundle = new Bundle();
		// The fragment receives the same number as its "type" argument, so the title and the list
		// shown always agree.
		bundle.putInt("type", page);
		fragment.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().add(R.id.safemsg_container, fragment)
				.commit();
	}
}
