package com.dranero.security.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.dranero.security.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A RelativeLayout with circles behind its children. startSearch() lets them grow and fade out
 * one after another (calling); finishSearch() stops and hides them; searchSuccess() stops them and
 * keeps one steady circle (connected).
 */
public class RippleBackground extends RelativeLayout {
	private static final int TYPE_FILL = 0;

	private Paint paint;
	private float strokeWidth;
	private boolean animationRunning = false;
	private AnimatorSet animatorSet;
	private final List<RippleView> rippleViews = new ArrayList<RippleView>();

	public RippleBackground(Context context) {
		this(context, null);
	}

	public RippleBackground(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);
		int color = a.getColor(R.styleable.RippleBackground_rb_color, 0xFF0099CC);
		strokeWidth = a.getDimension(R.styleable.RippleBackground_rb_strokeWidth, 2 * density);
		float radius = a.getDimension(R.styleable.RippleBackground_rb_radius, 64 * density);
		int duration = a.getInt(R.styleable.RippleBackground_rb_duration, 3000);
		int amount = Math.max(1, a.getInt(R.styleable.RippleBackground_rb_rippleAmount, 6));
		float scale = a.getFloat(R.styleable.RippleBackground_rb_scale, 6.0f);
		int type = a.getInt(R.styleable.RippleBackground_rb_type, TYPE_FILL);
		a.recycle();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		if (type == TYPE_FILL) {
			strokeWidth = 0;
			paint.setStyle(Paint.Style.FILL);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
		}

		int size = (int) (2 * (radius + strokeWidth));
		List<Animator> animators = new ArrayList<Animator>();
		for (int i = 0; i < amount; i++) {
			RippleView rippleView = new RippleView(context);
			LayoutParams params = new LayoutParams(size, size);
			params.addRule(CENTER_IN_PARENT, TRUE);
			// Added before the layout's own children are inflated, so the circles stay behind them.
			addView(rippleView, params);
			rippleView.setVisibility(INVISIBLE);
			rippleViews.add(rippleView);
			long delay = (long) i * duration / amount;
			animators.add(ripple(rippleView, "scaleX", duration, delay, 1.0f, scale));
			animators.add(ripple(rippleView, "scaleY", duration, delay, 1.0f, scale));
			animators.add(ripple(rippleView, "alpha", duration, delay, 1.0f, 0f));
		}
		animatorSet = new AnimatorSet();
		animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		animatorSet.playTogether(animators);
	}

	private ObjectAnimator ripple(View view, String property, int duration, long delay, float from, float to) {
		ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setStartDelay(delay);
		animator.setDuration(duration);
		return animator;
	}

	/** 开始波纹 */
	public void startSearch() {
		if (!animationRunning) {
			for (RippleView rippleView : rippleViews) {
				rippleView.setVisibility(VISIBLE);
			}
			animatorSet.start();
			animationRunning = true;
		}
	}

	/** 停止并隐藏波纹 */
	public void finishSearch() {
		stopRipple();
		for (RippleView rippleView : rippleViews) {
			rippleView.setVisibility(INVISIBLE);
		}
	}

	/** 连接成功: the ripples stop and one steady circle stays. */
	public void searchSuccess() {
		stopRipple();
		for (int i = 0; i < rippleViews.size(); i++) {
			RippleView rippleView = rippleViews.get(i);
			rippleView.setVisibility(i == 0 ? VISIBLE : INVISIBLE);
			rippleView.setScaleX(1.0f);
			rippleView.setScaleY(1.0f);
			rippleView.setAlpha(1.0f);
		}
	}

	public boolean isRippleAnimationRunning() {
		return animationRunning;
	}

	private void stopRipple() {
		if (animationRunning) {
			animatorSet.cancel();
			animationRunning = false;
		}
	}

	private class RippleView extends View {

		public RippleView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float radius = Math.min(getWidth(), getHeight()) / 2f;
			canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
		}
	}
}
