/*
 * Lets the user pick a car color when adding a car. onCreate posts an empty request to
 * CARCOLORURL, turns each entry of the reply's "body" array into a row keyed "color" from
 * code_desc, and binds the rows to the list view. Tapping a row returns that color under "color"
 * with result ADD_COLOR_RESULT and finishes. The back arrow finishes without setting a result.
 */
package com.dranero.security.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.R;
import com.dranero.security.adapter.PlusCarColorAdapter;
import com.dranero.security.app.MyApplication;
import com.dranero.security.contact.Contact;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加车辆时选择颜色
 */
public class PlusCarColorActivity extends Activity implements View.OnClickListener{
	private TextView title;
	private ImageView ret;
	private ListView lv_plus_car_color;
	private Button btn_change;
	/**
	 * One single-entry map per color, keyed "color"; the click listener reads it by position,
	 * which matches the adapter built on this list.
	 */
	private List<Map<String, String>> list;
	private PlusCarColorAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plus_car_color);
		MyApplication.activityList.add(PlusCarColorActivity.this);
		initView();
		getData();
		// Registered before the reply arrives, while adapter is still null; no row can be tapped
		// until rows exist, and by then adapter is set.
		challengeLan();
	}
	/**
	 * 初始化控件
	 */
	private void initView() {
		list = new ArrayList<Map<String,String>>();
		lv_plus_car_color = (ListView) findViewById(R.id.lv_plus_car_color);
		title = (TextView) findViewById(R.id.title);
		ret = (ImageView) findViewById(R.id.ret);
		btn_change = (Button) findViewById(R.id.btn_change);
		title.setText(getResources().getString(R.string.car_color));
		ret.setOnClickListener(this);
	}
	/**
	 * Volley网络请求获取数据
	 */
	private void getData() {
		Map<String, String> dataMap = new HashMap<String, String>();
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.CARCOLORURL, dataMap, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					JSONObject mObject = new JSONObject(response);
					// A reply without a "body" array throws here, so the list stays empty and
					// nothing is shown.
					JSONArray mArray = mObject.getJSONArray("body");
					for (int i = 0; i < mArray.length(); i++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject objd = mArray.getJSONObject(i);
						// optString gives an empty string when code_desc is missing, so such a row
						// is still listed, blank.
						String color = objd.optString("code_desc");
						map.put("color", color);
						list.add(map);
						// The adapter is rebuilt and set once per row: three colors make three
						// adapters, and the field ends as the last one, which holds all rows.
						adapter = new PlusCarColorAdapter(list, getApplicationContext());
						lv_plus_car_color.setAdapter(adapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(PlusCarColorActivity.this, getResources().getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * 点击选择颜色并返回
	 */
	private void challengeLan() {
		lv_plus_car_color.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//将position的值绑定到adapter
				adapter.setSelectedPosition(position);//adapter获取到这个position,则将储存的值更改
				// The button and the selection change are made just before finish, so the screen
				// closes right after.
				btn_change.setVisibility(View.VISIBLE);
				//通知数据发生变化,checkBox发生变化
				adapter.notifyDataSetInvalidated();
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				String color = list.get(position).get("color");
				bundle.putString("color", color);
				intent.putExtras(bundle);
				setResult(Contact.ADD_COLOR_RESULT, intent);
				PlusCarColorActivity.this.finish();
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ret:
			// Back finishes without setResult, so the caller gets RESULT_CANCELED and no color.
			finish();
			break;

		default:
			break;
		}
	}
}
