// Stand-in for the Hyphenate call SDK's EMCallSurfaceView: a plain view, no video is drawn.
package com.hyphenate.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class EMCallSurfaceView extends View {

	private final Renderer renderer = new Renderer();

	public EMCallSurfaceView(Context context) {
		super(context);
	}

	public EMCallSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Renderer getRenderer() {
		return renderer;
	}

	public static class Renderer {

		/** Nothing to release: the stand-in renders no video. */
		public void dispose() {
		}
	}
}
