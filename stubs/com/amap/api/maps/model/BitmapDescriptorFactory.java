// Stand-in for the AMap SDK's BitmapDescriptorFactory.
package com.amap.api.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

public class BitmapDescriptorFactory {

	public static final float HUE_RED = 0.0f;
	public static final float HUE_AZURE = 210.0f;

	private static Context context;

	/** Set by MapView's constructor: fromResource decodes the app's drawables with it. */
	public static void setContext(Context context) {
		BitmapDescriptorFactory.context = context.getApplicationContext();
	}

	/** A small solid marker of the given hue (0 to 360). */
	public static BitmapDescriptor defaultMarker(float hue) {
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
		return new BitmapDescriptor(bitmap);
	}

	public static BitmapDescriptor fromResource(int resId) {
		// This throws until a MapView has set the context; the SDK needs no MapView first.
		return new BitmapDescriptor(BitmapFactory.decodeResource(context.getResources(), resId));
	}
}
