/*
 * BaseAdapter for a single-choice list. Each row inflates list_item and shows the string at its
 * position, with a checkbox ticked only on the row equal to selectedPosition. Rows are recycled
 * through a ViewHolder kept in the view's tag.
 */
package com.dranero.security.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dranero.security.R;

import java.util.List;

/**
 * 性别选择 (and the colour list): one row per choice, the row at setSelectedPosition checked.
 */
public class SexChangeAdapter extends BaseAdapter {
	private List<String> list;
	private Context context;
	/**
	 * -1 matches no position, so no row is checked until a choice is set.
	 */
	private int selectedPosition = -1;

	public SexChangeAdapter(List<String> list, Context context) {
		this.list = list;
		this.context = context;
	}

	/**
	 * Only stores the index; the caller must call notifyDataSetChanged for the ticks to redraw.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated once and its child views cached in the tag; a recycled row reuses
		// them.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text_view);
			holder.check = (CheckBox) convertView.findViewById(R.id.car_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(list.get(position));
		// Set on every bind, so a recycled row that was ticked is cleared when it shows another
		// position.
		holder.check.setChecked(position == selectedPosition);
		return convertView;
	}

	static class ViewHolder {
		TextView text;
		CheckBox check;
	}
}
