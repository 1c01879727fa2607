/*
 * PagerAdapter that builds an ImageView for each url when its page is created and removes it when
 * the pager destroys it. Because getItemPosition reports every page as gone, notifyDataSetChanged
 * recreates them all from the current list.
 */
package com.dranero.security.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranero.security.app.MyApplication;

import java.util.ArrayList;

/**
 * One page per image url, loaded through MyApplication's image loader. The url list is the
 * caller's; after adding to it, notifyDataSetChanged rebuilds the pages.
 */
public class PhotoPagerAdapter extends PagerAdapter {
	private ArrayList<String> urls;
	private Context context;

	public PhotoPagerAdapter(ArrayList<String> urls, Context context) {
		this.urls = urls;
		this.context = context;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself, so a page's key is its view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		MyApplication.imageLoader.displayImage(urls.get(position), imageView, MyApplication.options);
		// Each page fills the pager, and FIT_CENTER scales the image to fit inside it.
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The pager calls this when a page leaves its kept range; the view is removed so it can be
		// created again later.
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// Every page is rebuilt on notifyDataSetChanged.
		return POSITION_NONE;
	}
}
