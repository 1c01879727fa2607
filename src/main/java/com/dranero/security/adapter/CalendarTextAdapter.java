/*
 * WheelViewAdapter that shows a list of strings as centred, single-line TextViews. Each item's
 * text size depends on whether its index equals currentItem. Views passed back for reuse are used
 * again only if they are TextViews; otherwise createTextView builds one with vertical padding.
 * Observers are kept in a DataSetObservable.
 */
package com.dranero.security.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranero.security.wheelview.WheelViewAdapter;

import java.util.ArrayList;

/**
 * Text items for a WheelView (the date picker's years, months and days). The item at currentItem
 * is drawn at maxsize sp, the others at minsize sp. The list is read live, so the caller may
 * refill it.
 */
public class CalendarTextAdapter implements WheelViewAdapter {
	private Context context;
	private ArrayList<String> list;
	/**
	 * Only assigned in the constructor, so the large item stays at this index until a new adapter
	 * is made.
	 */
	private int currentItem;
	private int maxsize;
	private int minsize;
	private DataSetObservable observable = new DataSetObservable();

	public CalendarTextAdapter(Context context, ArrayList<String> list, int currentItem, int maxsize, int minsize) {
		this.context = context;
		this.list = list;
		this.currentItem = currentItem;
		this.maxsize = maxsize;
		this.minsize = minsize;
	}

	@Override
	public int getItemsCount() {
		return list.size();
	}

	/** The item's text, a String. */
	public CharSequence getItemText(int index) {
		return list.get(index);
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// The same path as getEmptyItem: reuse or create, then set the text and size.
		TextView textView = createTextView(convertView);
		textView.setText(list.get(index));
		// For example, with currentItem 2, maxsize 24 and minsize 14, index 2 is drawn at 24sp and
		// every other index at 14sp.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, index == currentItem ? maxsize : minsize);
		return textView;
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		TextView textView = createTextView(convertView);
		// Empty items pad the ends of the wheel; they always use minsize.
		textView.setText("");
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, minsize);
		return textView;
	}

	private TextView createTextView(View convertView) {
		// A view offered for reuse is used only if it is a TextView.
		if (convertView instanceof TextView) {
			return (TextView) convertView;
		}
		TextView textView = new TextView(context);
		// 8dp converted to pixels, e.g. density 2.0 gives 16px above and below.
		int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
		textView.setPadding(0, padding, 0, padding);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.DKGRAY);
		textView.setSingleLine(true);
		return textView;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}
}
