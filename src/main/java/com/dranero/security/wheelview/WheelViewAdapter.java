/*
 * Supplies a wheel's data as views: it returns the count, builds item and empty-item views from a
 * convertView and parent, and registers data-change observers.
 */
package com.dranero.security.wheelview;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

	public int getItemsCount();

	public View getItem(int index, View convertView,ViewGroup parent);
	
	public View getEmptyItem(View convertView, ViewGroup parent);

	public void registerDataSetObserver(DataSetObserver observer);

	public void unregisterDataSetObserver(DataSetObserver observer);
}
