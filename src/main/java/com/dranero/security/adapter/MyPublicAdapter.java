/*
 * Shows a list with one row per day: a date header and a container holding one view per record
 * from the matching inner list. In "mypublic" mode each record shows content text and an image
 * through the shared image loader. In any other mode each record is a swipeable message row, and
 * its delete button posts the record's m_id. When the server answers with errcode 0, the record is
 * removed from its inner list and the list is refreshed. The adapter's swipe listeners share the
 * set of open rows. The delete calls share the progress dialog field.
 */
package com.dranero.security.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dranero.security.R;
import com.dranero.security.app.MyApplication;
import com.dranero.security.network.HttpUrls;
import com.dranero.security.network.HttpUtils;
import com.dranero.security.view.SwipeListLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MyPublicAdapter extends BaseAdapter {

	/**
	 * Index-aligned with days: entry n holds the records for day n, each a map keyed by content,
	 * image_path, create_time, share_id, username, car_name or m_id.
	 */
	List<List<Map<String, String>>> lists;
	/**
	 * One params instance is applied to every child view added to any day container.
	 */
	LinearLayout.LayoutParams params;
	String type;
	private Context context;
	private ProgressDialog dialog;
	/**
	 * Swipe rows currently open; MyOnSlipStatusListener uses it to keep only one open.
	 */
	private Set<SwipeListLayout> sets = new HashSet<SwipeListLayout>();
	List<String> days;

	/**
	 * @param lists
	 * @param days
	 * @param type
	 * @param context
	 */
	public MyPublicAdapter(List<List<Map<String, String>>> lists,List<String> days, String type, Context context) {
		this.lists = lists;
		this.type = type;
		this.days = days;
		this.context = context;
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 10, 5, 5);
	}

	@Override
	public int getCount() {
		// The row count follows days, not lists, so lists needs an entry for every day index or
		// getView fails on lists.get(position).
		return days.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the whole list of records for that day, not a single record.
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.anfang_item, null);
			holder.timeText = (TextView) convertView.findViewById(R.id.my_public_time_text);
			holder.container = (LinearLayout) convertView.findViewById(R.id.anfang_item_container);
			convertView.setTag(holder);
		}
		// A recycled row reuses the holder stored in its tag, so findViewById runs only when the
		// row is first inflated.
		holder = (ViewHolder) convertView.getTag();
		if ("mypublic".equals(type)) { // 纯展示UI效果
			String time = days.get(position);
			holder.timeText.setText(time);
			// Each bind rebuilds the container from scratch, so a recycled row never keeps child
			// views from the day it showed before.
			holder.container.removeAllViews();
			if (holder.container.getChildCount() == 0) {
				for (int i = 0; i < lists.get(position).size(); i++) {
					// Passing parent with attachToRoot false gives the inflated view layout params
					// without adding it to the list; it is added to the day container below.
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_public_timeline, parent, false);

					TextView contentText = (TextView) view.findViewById(R.id.my_public_content_text);
					contentText.setText(lists.get(position).get(i).get("content"));

					ImageView publicImage = (ImageView) view.findViewById(R.id.my_public_time_image);
					MyApplication.imageLoader.displayImage(lists.get(position).get(i).get("image_path"), publicImage, MyApplication.options);


					String share_id = lists.get(position).get(i).get("share_id");
					String image_path = lists.get(position).get(i).get("image_path");
					String create_time = lists.get(position).get(i).get("create_time");
					String username = lists.get(position).get(i).get("username");
					String car_name = lists.get(position).get(i).get("car_name");

					holder.container.addView(view);
					// The listener captures this record's fields at bind time.
					view.setOnClickListener(new onPublicItemClick(share_id,image_path,create_time, username,car_name));
					view.setLayoutParams(params);
				}
			}
		} else {
			String time = days.get(position);
			holder.timeText.setText(time);
			holder.container.removeAllViews();
			if (holder.container.getChildCount() == 0) {
				for (int i = 0; i < lists.get(position).size(); i++) {
					View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.anfnag_message, parent, false);

					SwipeListLayout swipeView = (SwipeListLayout) view.findViewById(R.id.swipe_layout);
					// Each swipe row gets its own listener bound to that row, so opening it can
					// close the others.
					swipeView.setOnSwipeStatusListener(new MyOnSlipStatusListener(swipeView));
					View deleteView = view.findViewById(R.id.delete_container);
					// Day position and record index are captured here. For example, a tap on the
					// second record of day 0 later runs lists.get(0).remove(1).
					deleteView.setOnClickListener(new DeleteClickListener(lists.get(position).get(i).get("m_id"),position,i));

					TextView contentView = (TextView) view.findViewById(R.id.anfang_message);
					TextView timeView = (TextView) view.findViewById(R.id.anfang_message_time);
					contentView.setText(lists.get(position).get(i).get("content"));
					timeView.setText(lists.get(position).get(i).get("create_time"));
					holder.container.addView(view);
					view.setLayoutParams(params);
				}
			}
		}

		return convertView;
	}

	/**
	 * getView fills only timeText and container.
	 */
	class ViewHolder {
		TextView timeText;
		LinearLayout container; // 容器
		TextView conentText;
		TextView msgView;
		View view;
		ImageView publicImage;
	}



	private class onPublicItemClick implements View.OnClickListener {

		private String share_id;
		private String image_path;
		private String create_time;
		private String username;
		private String car_name;

		public onPublicItemClick(String share_id, String image_path, String create_time, String username, String car_name) {
			this.share_id = share_id;
			this.image_path = image_path;
			this.create_time = create_time;
			this.username = username;
			this.car_name = car_name;
		}

		@Override
		public void onClick(View v) {
		}
	}

	/**
	 * 删除消息
	 */
	private void deleteMsg(final String m_id, final int position, final int i) {

		// Each delete creates a new dialog that cannot be cancelled and stores it in the shared
		// field. It stays up until one of the callbacks dismisses it.
		dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.show();

		Map<String, String> map = new HashMap<String, String>();
		map.put("m_id", m_id);
		// The POST goes through the app-wide Volley queue, with m_id as its only parameter.
		HttpUtils.postHttpRequest(MyApplication.queue, HttpUrls.DELETE_ANFANG, map, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e("msg",response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					// optInt yields 0 when errcode is absent, so such a response also counts as
					// success.
					int errcode = jsonObject.optInt("errcode");
					if(errcode==0){ //删除成功
						// Only the record is removed. The day row stays even when its list becomes
						// empty, because the count comes from days.
						lists.get(position).remove(i);
						notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This runs after the try block, so the dialog closes even when the response is
				// not valid JSON.
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * 点击删除 view事件监听器
	 */
	private class DeleteClickListener implements View.OnClickListener{

		/**
		 * Server m_id of the message, plus its day position and record index at bind time.
		 */
		private String id;
		private int position;
		private int i;
		public DeleteClickListener(String id, int position, int i) {
			this.id = id;
			this.position = position;
			this.i = i;
		}

		@Override
		public void onClick(View v) {
			deleteMsg(id,position,i);
		}
	}
	
	

	/**
	 * 滑动状态监听，同时只保留一个展开的item
	 */
	private class MyOnSlipStatusListener implements SwipeListLayout.OnSwipeStatusListener {

		private SwipeListLayout slipListLayout;

		public MyOnSlipStatusListener(SwipeListLayout slipListLayout) {
			this.slipListLayout = slipListLayout;
		}

		@Override
		public void onStatusChanged(SwipeListLayout.Status status) {
			// On open, layouts tracked as open are told to close with animation, and then this one
			// becomes the single tracked open row.
			if (status == SwipeListLayout.Status.Open) {
				if (sets.size() > 0) {
					for (SwipeListLayout s : sets) {
						s.setStatus(SwipeListLayout.Status.Close, true);
						sets.remove(s);
					}
				}
				sets.add(slipListLayout);
			} else {
				// On any other status the row is simply no longer tracked as open.
				if (sets.contains(slipListLayout))
					sets.remove(slipListLayout);
			}
		}

		@Override
		public void onStartCloseAnimation() {

		}

		@Override
		public void onStartOpenAnimation() {

		}
	}
}
