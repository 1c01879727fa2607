/*
 * Builds a RelativeLayout holding one centered white TextView, with a drawable shown above its
 * text. Both the drawable and the text come from the cardview styleable attributes. The attribute
 * constructors call getAttrs before init, because init reads the imageResourse and text fields
 * that getAttrs fills.
 */
package com.dranero.security.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranero.security.R;

public class MainCardView extends RelativeLayout {

	private int imageResourse;
	private String text;
	private TextView textView;

	/**
	 * This constructor skips getAttrs and init, so a card created in code has no child view.
	 */
	public MainCardView(Context context) {
		super(context);
	}

	public MainCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getAttrs(context, attrs);
		init(context);
	}

	public MainCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getAttrs(context, attrs);
		init(context);
	}

	private void getAttrs(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.cardview);
		// Falls back to ic_launcher when the image attribute is unset. getString returns null for
		// an unset text attribute, which leaves the label empty.
		imageResourse = ta.getResourceId(R.styleable.cardview_image, R.drawable.ic_launcher);
		text = ta.getString(R.styleable.cardview_text);
		// recycle must come after both reads, because the TypedArray cannot be used once recycled.
		ta.recycle();
	}

	private void init(Context context) {
		RelativeLayout.LayoutParams params =new  RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.setText(text);
		Drawable drawable = context.getResources().getDrawable(imageResourse);
		textView.setCompoundDrawablesWithIntrinsicBounds(null,
				drawable, null,null);
		addView(textView,params);
	}
}
