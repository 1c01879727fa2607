/*
 * Colour chooser rows. Each map's "color" value becomes one row of SexChangeAdapter.
 */
package com.dranero.security.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 车辆颜色: the choice rows of SexChangeAdapter, one per colour (the "color" value of each map).
 */
public class PlusCarColorAdapter extends SexChangeAdapter {

	public PlusCarColorAdapter(List<Map<String, String>> list, Context context) {
		// The colour list is built in a static helper because the super call has to come first.
		super(colors(list), context);
	}

	private static List<String> colors(List<Map<String, String>> list) {
		List<String> colors = new ArrayList<String>();
		for (Map<String, String> map : list) {
			// A map with no "color" key adds a null row text.
			colors.add(map.get("color"));
		}
		return colors;
	}
}
