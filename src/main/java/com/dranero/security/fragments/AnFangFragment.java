/*
 * Shows a paged list of messages for the selected car, grouped by day, where pulling down reloads
 * from page one and pulling up fetches the next page. onCreate reads the message type from the
 * arguments and opens the preferences file named after the selected car. getDatas posts the type,
 * the page and that car's tachid, and its reply handler fills the parallel lists days and datas
 * with one day label and one list of entries per day. A refresh clears both lists and sets a new
 * adapter, while a load more appends to them and notifies the existing adapter, so onLoadMore
 * relies on an earlier refresh having set the adapter.
 */
package com.dranero.security.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.R;
import com.dranero.security.adapter.MyPublicAdapter;
import com.dranero.security.app.MyApplication;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;
import com.dranero.security.pulltorefresh.PullToRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnFangFragment extends Fragment implements PullToRefreshLayout.OnRefreshListener{
	/**
	 * One inner list per day, at the same index as that day's label in days. Each entry map holds
	 * content, create_time and m_id.
	 */
	private List<List<Map<String,String>>> datas=new ArrayList<List<Map<String,String>>>();
	private List<Map<String,String>> data;
	private List<String> days;
	private int currentPage=1;	//当前页数 
	private int type; //数据类型  
	private ListView listView;
	private MyPublicAdapter adapter;
	private PullToRefreshLayout refreshLayout;
	private SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments must be present and hold an int under "type". A missing key reads as 0,
		// which sends an empty mtype.
		type=getArguments().getInt("type");
		super.onCreate(savedInstanceState);
		// The car id stored in the "user" file is the name of a second preferences file, and each
		// request reads that car's tachid from it.
		String selectcar= getActivity().getSharedPreferences("user", getActivity().MODE_PRIVATE).getString("selectcarid",null);
		preferences=getActivity().getSharedPreferences(selectcar, getActivity().MODE_PRIVATE);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_publics, container, false);
		view.findViewById(R.id.my_public_title).setVisibility(View.GONE);
		refreshLayout=(PullToRefreshLayout) view.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(this);
		listView=(ListView) view.findViewById(R.id.my_public_list);
		// days is created with each new view, whereas datas is a field that survives across views.
		// datas is emptied only when a reply to a refresh arrives.
		days=new ArrayList<String>();
		getDatas(refreshLayout,true);
		return view;
	}
	private void getDatas(final PullToRefreshLayout refreshLayout, final boolean isRefresh) {
		Map<String, String> maPublicMap=new HashMap<String, String>();
		// Type 0 sends an empty mtype and types 1 to 4 send their own digit. Any other type adds
		// no mtype at all.
		switch (type) {
		case 0:
			maPublicMap.put("mtype", "");
			break;
		case 1:
			maPublicMap.put("mtype", "1");
			break;
		case 2:
			maPublicMap.put("mtype", "2");
			break;
		case 3:
			maPublicMap.put("mtype", "3");
			break;
		case 4:
			maPublicMap.put("mtype", "4");
			break;
		}
		maPublicMap.put("p", currentPage+"");
		// The value is null if this car's file has no tachid.
		maPublicMap.put("car_tach_id", preferences.getString("tachid", null));

		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.SAFEMSG, maPublicMap,
				new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				// The lists are cleared as soon as a refresh reply arrives, before errcode is
				// checked. A refresh answered with a non-zero errcode therefore ends with empty
				// lists and the SUCCEED state.
				if(isRefresh){
					datas.clear();
					days.clear();
				}
				try {
					JSONObject jsonObject=new JSONObject(response);
					String errcode=jsonObject.optString("errcode");
					if ("0".equals(errcode)) {
						SimpleDateFormat format1=new SimpleDateFormat("MM-dd",Locale.getDefault());
						SimpleDateFormat format2=new SimpleDateFormat("HH:mm",Locale.getDefault());
						JSONArray jsonArray=jsonObject.optJSONArray("body");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject dayObject=jsonArray.optJSONObject(i);
							// The server time is in seconds, and Date takes milliseconds, so
							// 1500000000 becomes 1500000000000. A missing time reads as 0.
							long datetime=dayObject.optLong("time")*1000;
							// Day labels use the MM-dd pattern and entry times use HH:mm, both in
							// the device's default time zone.
							days.add(format1.format(new Date(datetime)));
							JSONArray valueArray = dayObject.optJSONArray("data");
							data = new ArrayList<Map<String,String>>();
							for (int j = 0; j < valueArray.length(); j++) {
								Map<String,String> map=new HashMap<String,String>();
								// An element that is not an object throws JSONException. That
								// skips the rest of the reply and goes to loadFailed, keeping
								// whatever was already added.
								JSONObject valueObject = valueArray.getJSONObject(j);
								long datetime2=valueObject.optLong("time")*1000;
								map.put("content", valueObject.optString("content"));
								map.put("create_time", format2.format(new Date(datetime2)));
								map.put("m_id", valueObject.optString("m_id"));
								data.add(map);
							}
							datas.add(data);
						}
					}
				// This step runs after every reply that parses, whatever its errcode.
				if (isRefresh) {
					adapter=new MyPublicAdapter(datas, days, "anfang", getActivity());
					listView.setAdapter(adapter);
					refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				} else {
					adapter.notifyDataSetChanged();
					refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
				}

				} catch (JSONException e) {
					e.printStackTrace();
					loadFailed(refreshLayout, isRefresh);
				}
				
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {
				loadFailed(refreshLayout, isRefresh);
			}
		});
	}

	/**
	 * Ends the pull with its failure text; a failed load more keeps its page to load again. The
	 * list shows what the lists hold, which a reply that broke off may have changed.
	 */
	private void loadFailed(PullToRefreshLayout refreshLayout, boolean isRefresh) {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if (isRefresh) {
			refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
		} else {
			currentPage-=1;
			refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// A refresh always restarts at page 1 and discards the page count built up by earlier load
		// mores.
		currentPage=1;
		getDatas(pullToRefreshLayout, true);
	}
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// The page advances before the request; loadFailed rolls it back if the request fails.
		currentPage+=1;
		getDatas(pullToRefreshLayout, false);
	}
}
