package com.dranero.security.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranero.security.R;

/**
 * Pull-to-refresh / pull-up-to-load container with three children: the header (child 0, with the
 * state text state_tv), the content (child 1, a Pullable) and the footer (child 2, with
 * loadstate_tv). Pulling the content down past the header's height and letting go refreshes;
 * pulling it up past the footer's height loads more.
 */
public class PullToRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}

	/** 0 = success, any other result a failure */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	private static final int DONE = 5;

	/** Finger travel per pixel of pull. */
	private static final float RADIO = 2.0f;
	/** How long the result text stays before the header or footer goes. */
	private static final int SHOW_RESULT_MS = 1000;

	private int state = INIT;
	private OnRefreshListener mListener;
	/** Content offset: above 0 pulled down, below 0 pulled up. */
	private int pullY;
	private float downY;
	private boolean dragging;
	private final int touchSlop;

	private View headView, pullableView, loadmoreView;
	private TextView refreshStateText, loadStateText;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		headView = getChildAt(0);
		pullableView = getChildAt(1);
		loadmoreView = getChildAt(2);
		refreshStateText = (TextView) headView.findViewById(R.id.state_tv);
		loadStateText = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
		changeState(INIT);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int contentHeight = pullableView.getMeasuredHeight();
		headView.layout(0, pullY - headView.getMeasuredHeight(), width, pullY);
		pullableView.layout(0, pullY, width, pullY + contentHeight);
		loadmoreView.layout(0, pullY + contentHeight, width, pullY + contentHeight + loadmoreView.getMeasuredHeight());
	}

	private void changeState(int to) {
		state = to;
		switch (to) {
		case INIT:
			refreshStateText.setText(R.string.pull_to_refresh);
			loadStateText.setText(R.string.pullup_to_load);
			break;
		case RELEASE_TO_REFRESH:
			refreshStateText.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			refreshStateText.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadStateText.setText(R.string.release_to_load);
			break;
		case LOADING:
			loadStateText.setText(R.string.loading);
			break;
		}
	}

	private void setPullY(int y) {
		pullY = y;
		requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev);
		}
		return false;
	}

	/** A pull starts when the content is at its top (or bottom) and the finger moves that way. */
	private boolean startDrag(MotionEvent ev) {
		if (!dragging && state == INIT) {
			float dy = ev.getY() - downY;
			Pullable pullable = (Pullable) pullableView;
			if ((dy > touchSlop && pullable.canPullDown()) || (dy < -touchSlop && pullable.canPullUp())) {
				dragging = true;
				downY = ev.getY();
			}
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!startDrag(ev)) {
				return true;
			}
			int y = (int) ((ev.getY() - downY) / RADIO);
			if (y >= 0 && ((Pullable) pullableView).canPullDown()) {
				setPullY(y);
				changeState(y >= headView.getMeasuredHeight() ? RELEASE_TO_REFRESH : INIT);
			} else if (y < 0 && ((Pullable) pullableView).canPullUp()) {
				setPullY(y);
				changeState(-y >= loadmoreView.getMeasuredHeight() ? RELEASE_TO_LOAD : INIT);
			} else {
				setPullY(0);
				changeState(INIT);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (state == RELEASE_TO_REFRESH) {
				// The header stays in view until refreshFinish.
				changeState(REFRESHING);
				setPullY(headView.getMeasuredHeight());
				if (mListener != null) {
					mListener.onRefresh(this);
				}
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				setPullY(-loadmoreView.getMeasuredHeight());
				if (mListener != null) {
					mListener.onLoadMore(this);
				}
			} else if (state == INIT) {
				setPullY(0);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Ends a refresh: the header shows the result for a moment, then slides away. Outside a refresh
	 * (e.g. the first load) it does nothing.
	 *
	 * @param refreshResult SUCCEED (0) or FAIL
	 */
	public void refreshFinish(int refreshResult) {
		if (state != REFRESHING) {
			return;
		}
		refreshStateText.setText(refreshResult == SUCCEED ? R.string.refresh_succeed : R.string.refresh_fail);
		finish();
	}

	/**
	 * Ends a load: the footer shows the result for a moment, then slides away.
	 *
	 * @param loadResult SUCCEED (0) or FAIL
	 */
	public void loadmoreFinish(int loadResult) {
		if (state != LOADING) {
			return;
		}
		loadStateText.setText(loadResult == SUCCEED ? R.string.load_succeed : R.string.load_fail);
		finish();
	}

	private void finish() {
		state = DONE;
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setPullY(0);
				changeState(INIT);
			}
		}, SHOW_RESULT_MS);
	}
}
