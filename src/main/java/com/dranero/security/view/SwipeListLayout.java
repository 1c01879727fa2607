package com.dranero.security.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A list row that slides sideways. Child 0 is the hidden area (e.g. delete) at the right, child 1
 * the row on top of it: dragging the row left past half the hidden width opens it, dragging back
 * closes it.
 */
public class SwipeListLayout extends FrameLayout {

	public enum Status {
		Open, Close
	}

	public interface OnSwipeStatusListener {
		/** Called when the status changes, by a drag or by setStatus. */
		void onStatusChanged(Status status);

		void onStartCloseAnimation();

		void onStartOpenAnimation();
	}

	private Status status = Status.Close;
	private OnSwipeStatusListener listener;
	/** How far the row is moved left, 0 to the hidden area's width. */
	private int offset;
	private final int touchSlop;
	private float downX, downY;
	private int downOffset;
	private boolean dragging;
	private ValueAnimator animator;

	public SwipeListLayout(Context context) {
		this(context, null);
	}

	public SwipeListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeListLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSwipeStatusListener(OnSwipeStatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Opens or closes the row, sliding it when smooth, and tells the listener when the status
	 * changes.
	 */
	public void setStatus(Status status, boolean smooth) {
		if (animator != null) {
			animator.cancel();
		}
		if (listener != null) {
			if (status == Status.Open) {
				listener.onStartOpenAnimation();
			} else {
				listener.onStartCloseAnimation();
			}
		}
		int target = status == Status.Open ? hiddenWidth() : 0;
		if (smooth && target != offset) {
			animator = ValueAnimator.ofInt(offset, target);
			animator.setDuration(200);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					moveTo((Integer) animation.getAnimatedValue());
				}
			});
			animator.start();
		} else {
			moveTo(target);
		}
		Status old = this.status;
		this.status = status;
		if (old != status && listener != null) {
			listener.onStatusChanged(status);
		}
	}

	private int hiddenWidth() {
		return getChildCount() > 1 ? getChildAt(0).getMeasuredWidth() : 0;
	}

	private void moveTo(int newOffset) {
		newOffset = Math.max(0, Math.min(newOffset, hiddenWidth()));
		if (getChildCount() > 1) {
			getChildAt(1).offsetLeftAndRight(offset - newOffset);
		}
		offset = newOffset;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (getChildCount() < 2) {
			super.onLayout(changed, left, top, right, bottom);
			return;
		}
		if (!dragging && (animator == null || !animator.isRunning())) {
			offset = status == Status.Open ? hiddenWidth() : 0;
		}
		int width = right - left;
		View hidden = getChildAt(0);
		View item = getChildAt(1);
		hidden.layout(width - hidden.getMeasuredWidth(), 0, width, hidden.getMeasuredHeight());
		item.layout(-offset, 0, item.getMeasuredWidth() - offset, item.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			down(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (startDrag(ev)) {
				moveTo(downOffset - (int) (ev.getX() - downX));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				setStatus(offset > hiddenWidth() / 2 ? Status.Open : Status.Close, true);
			} else if (status == Status.Open) {
				// A tap on an open row closes it.
				setStatus(Status.Close, true);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void down(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		downOffset = offset;
		dragging = false;
	}

	/** A drag starts once the finger has moved sideways more than the touch slop. */
	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			dragging = true;
			if (animator != null) {
				animator.cancel();
			}
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return dragging;
	}
}
