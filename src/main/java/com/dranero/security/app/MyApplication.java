/*
 * Application subclass whose onCreate builds the shared Volley queue, the image display options
 * and the image loader before any activity runs. It also removes each destroyed activity from
 * activityList, so the list holds only activities that added themselves and are still alive.
 */
package com.dranero.security.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what every screen shares: the open activities, the Volley queue and the image loader.
 */
public class MyApplication extends Application {
	/** Open activities; MainActivity's Back finishes them all. */
	public static List<Activity> activityList = new ArrayList<Activity>();
	/**
	 * Created in onCreate; every screen's HttpUtils.postHttpRequest goes through this one queue.
	 */
	public static RequestQueue queue;
	public static ImageLoader imageLoader;
	/** Images are cached in memory and on disc (saving a photo reads the disc cache). */
	public static DisplayImageOptions options;

	@Override
	public void onCreate() {
		super.onCreate();
		// Built before any activity's onCreate, since Application.onCreate runs first.
		queue = Volley.newRequestQueue(this);
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		// The options become the loader's defaults, so calls without options also cache in memory
		// and on disc.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build();
		imageLoader = ImageLoader.getInstance();
		// The loader is a singleton; a new Application starts it again with its own context.
		if (imageLoader.isInited()) {
			imageLoader.destroy();
		}
		imageLoader.init(config);
		// A destroyed activity (closed, or recreated on rotation) leaves the list.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				// Paired with the add in each activity's onCreate, so the list does not hold
				// destroyed activities.
				activityList.remove(activity);
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}
}
