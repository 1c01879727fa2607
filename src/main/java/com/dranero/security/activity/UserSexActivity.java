/*
 * Shows three localized choices (male, female, unknown) and returns the tapped one to the caller.
 * The value goes back under the extra "sex" with result code Contact.SET_SEX, and the screen
 * closes; the back image just finishes.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dranero.security.R;
import com.dranero.security.adapter.SexChangeAdapter;
import com.dranero.security.app.MyApplication;
import com.dranero.security.contact.Contact;

import java.util.ArrayList;
import java.util.List;

public class UserSexActivity extends Activity implements View.OnClickListener {
	private ListView lv;
	private TextView title;
	private List<String> sexs;
	private SexChangeAdapter adapter;
	private ImageView ret;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.activityList.add(this);
		setContentView(R.layout.activity_plus_car_color);
		initView();
		// initView must run first because it creates sexs. The order of these adds fixes the
		// positions: position 0 is male, 1 is female, 2 is unknown.
		sexs.add(getResources().getString(R.string.male));
		sexs.add(getResources().getString(R.string.female));
		sexs.add(getResources().getString(R.string.unknow));
		challengeLan();
		lv.setAdapter(adapter);
	}

	private void initView() {
		lv = (ListView) findViewById(R.id.lv_plus_car_color);
		title = (TextView) findViewById(R.id.title);
		ret = (ImageView) findViewById(R.id.ret);
		title.setText(getResources().getString(R.string.sex));
		sexs = new ArrayList<String>();
		ret.setOnClickListener(this);
		adapter = new SexChangeAdapter(sexs, this);
	}

	private void challengeLan() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The tapped row is marked selected, then the result is returned. The code is
				// Contact.SET_SEX rather than RESULT_OK, so the caller must compare against that
				// value.
				adapter.setSelectedPosition(position);
				adapter.notifyDataSetInvalidated();
				String sex = sexs.get(position);
				Intent it = new Intent();
				Bundle b = new Bundle();
				b.putString("sex", sex);// 传值
				it.putExtras(b);
				setResult(Contact.SET_SEX, it);
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ret:
			finish();
		default:
			break;
		}
	}
}
