/*
 * Adapts an expandable list whose groups are day labels and whose children are record maps, one
 * inner list per group at the same index. Child rows alternate between a left layout and a right
 * layout by position parity. Each layout binds a time text, a count text and an image. With type
 * "xiangce" a child shows create_time, a photo count built from string resources and pic_num, and
 * image_path. With type "shipin" it shows create_time, video_id and image_path.
 */
package com.dranero.security.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranero.security.R;
import com.dranero.security.app.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;

public class StatusExpandAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<String> group;
	private ArrayList<ArrayList<HashMap<String, String>>> childs;
	private String type;

	@Override
	public int getChildTypeCount() {
		// Two child view types, so the list recycles a child view only into a position with the
		// same layout.
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		int i = 0;
		// Parity picks the layout: children 0, 2, 4 get type 0 (two_status_item, left ids) and
		// children 1, 3 get type 1 (three_status_item, right ids).
		switch (childPosition % 2) {
		case 0:
			i = 0;
			break;
		case 1:
			i = 1;
			break;
		default:
			i = 2;
			break;
		}
		return i;
	}

	public StatusExpandAdapter(Context context,
			ArrayList<String> group,
			ArrayList<ArrayList<HashMap<String, String>>> childs, String type) {
		this.childs = childs;
		this.group = group;
		this.type = type;
		this.context = context;
	}

	@Override
	public int getGroupCount() {
		return group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childs.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	@Override
	public HashMap<String, String> getChild(int groupPosition, int childPosition) {
		return childs.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions within the group, so they repeat across groups; hasStableIds reports
		// false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The group holder is not stored as a tag; day_tv is looked up on every call.
		GroupViewHolder holder = new GroupViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.one_status_item, null);
		}
		holder.groupName = (TextView) convertView.findViewById(R.id.day_tv);
		holder.groupName.setText(group.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder = null;
		// A holder is built only when a view is inflated. Recycled views arrive with the same
		// child type and reuse their tagged holder.
		if (convertView == null) {
			viewHolder = new ChildViewHolder();
			int childType = getChildType(groupPosition, childPosition);
			switch (childType) {
			case 0:
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.two_status_item, null);
				viewHolder.carImg = (ImageView) convertView
						.findViewById(R.id.left_car_img);
				viewHolder.timeTv = (TextView) convertView
						.findViewById(R.id.left_time_tv);
				// Both layouts use the same id for the count text.
				viewHolder.countText = (TextView)convertView.findViewById(R.id.xiangce_count_text);
				break;
			case 1:
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.three_status_item, null);
				viewHolder.carImg = (ImageView) convertView
						.findViewById(R.id.right_car_img);
				viewHolder.timeTv = (TextView) convertView
						.findViewById(R.id.right_time_tv);
				viewHolder.countText = (TextView)convertView.findViewById(R.id.xiangce_count_text);
				break;
			case 2:
				break;
			}

			convertView.setTag(viewHolder);
		}
		viewHolder = (ChildViewHolder) convertView.getTag();
		// Only these two type values bind data; for any other type the row keeps what its layout
		// or recycled content already shows.
		if ("xiangce".equals(type)) {
			viewHolder.timeTv.setText(childs.get(groupPosition).get(childPosition).get("create_time"));
			// With pic_num "12" the text is the R.string.total text, then 12, then the
			// R.string.photo_count text.
			viewHolder.countText.setText(new StringBuilder().append(context.getResources().getString(R.string.total)).append(childs.get(groupPosition).get(childPosition).get("pic_num")).append(context.getResources().getString(R.string.photo_count)).toString());
			MyApplication.imageLoader.displayImage(childs.get(groupPosition).get(childPosition).get("image_path"), viewHolder.carImg, MyApplication.options);
		}else if("shipin".equals(type)){
			viewHolder.timeTv.setText(childs.get(groupPosition).get(childPosition).get("create_time"));
			// In video mode the count field shows the record's video_id instead of a count.
			viewHolder.countText.setText(childs.get(groupPosition).get(childPosition).get("video_id"));
			MyApplication.imageLoader.displayImage(childs.get(groupPosition).get(childPosition).get("image_path"), viewHolder.carImg, MyApplication.options);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child can be selected, so child click events reach the list's listener.
		return true;
	}

	private class GroupViewHolder {
		TextView groupName;
		public TextView group_tiao;
	}

	private class ChildViewHolder {
		public TextView timeTv;
		public ImageView carImg;
		public TextView countText;
	}

}
