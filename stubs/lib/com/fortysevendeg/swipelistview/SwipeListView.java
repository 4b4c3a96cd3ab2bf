/*
 * Stand-in for the SwipeListView of the 47deg swipe list view library, which no package registry
 * serves. It is a plain ListView with only the members the app's fragments call, and it does the
 * work they rely on:
 * - a tap on a row calls onClickFrontView(position);
 * - when the last row comes into view onLastListItem() is called, once for each row count;
 * - a horizontal swipe on a row calls onStartOpen(position, action, right) when it starts and, if
 *   the finger is lifted more than a quarter of the list width away, opens the row: the front view
 *   is hidden, the back view (the action buttons) shown, and onOpened(position, toRight) called;
 * - closeAnimate(position) and closeOpenedItems() close rows again (front shown, back hidden).
 * A row marks its views with the ids swipelist_frontview and swipelist_backview, looked up by name.
 * There is no animation: the front view follows the finger, then a visibility switch is made.
 */
package com.fortysevendeg.swipelistview;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows can be swiped open to show their back view.
 */
public class SwipeListView extends ListView {

	// Numbers the fragments pass, as the library names them. Any action other than CHOICE reveals
	// the back view; CHOICE (the fragments' choose mode) opens nothing.
	private static final int SWIPE_MODE_NONE = 0;
	private static final int SWIPE_MODE_RIGHT = 2;
	private static final int SWIPE_MODE_LEFT = 3;
	private static final int SWIPE_ACTION_REVEAL = 0;
	/**
	 * In the library, action 1 dismisses a swiped row. Here it falls through to reveal, so the row
	 * opens and stays in the list.
	 */
	private static final int SWIPE_ACTION_CHOICE = 2;

	private BaseSwipeListViewListener listener;
	private int swipeMode = -1;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private int swipeActionRight = SWIPE_ACTION_REVEAL;

	/** Adapter positions of the rows that are open. */
	private final Set<Integer> opened = new HashSet<Integer>();
	/** Row count for which onLastListItem was already called, -1 when none. */
	private int lastItemCount = -1;

	/** Ids of a row's front and back views, found by name (0 when the app has none). */
	private final int frontId;
	private final int backId;
	private final int touchSlop;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	/** The gesture was judged: a swipe (swiping true) or a vertical scroll or tap. */
	private boolean decided;
	private boolean swiping;
	private boolean swipeRight;
	private int swipeAction;

	/** Taps on a front view go to performItemClick, so buttons in a row cannot swallow them. */
	private final OnClickListener frontClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = getPositionForView(v);
			if (position != INVALID_POSITION) {
				performItemClick(getChildAt(position - getFirstVisiblePosition()), position,
						getItemIdAtPosition(position));
			}
		}
	};

	public SwipeListView(Context context) {
		this(context, null);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		frontId = getResources().getIdentifier("swipelist_frontview", "id", context.getPackageName());
		backId = getResources().getIdentifier("swipelist_backview", "id", context.getPackageName());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Called after every layout and scroll step: rows that came into view get their state.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				syncRows(first, visible, total);
			}
		});
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	/** -1 (default) or 1 both sides, 0 none, 2 right only, 3 left only. */
	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		this.swipeActionRight = swipeActionRight;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		opened.clear();
		lastItemCount = -1;
		super.setAdapter(adapter);
	}

	/**
	 * Closes the row at the adapter position: its front view is shown again.
	 */
	public void closeAnimate(int position) {
		// The library reports a closing row through onStartClose and onClosed. This stub calls no
		// listener method when a row closes, whether from here or from a swipe on an open row.
		opened.remove(position);
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row != null) showRowState(row, position);
	}

	/**
	 * Closes every open row.
	 */
	public void closeOpenedItems() {
		for (Integer position : opened.toArray(new Integer[0])) closeAnimate(position);
	}

	/**
	 * A tap on a closed row reports onClickFrontView. A tap on an open row (on its back view) does not.
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (listener != null && !opened.contains(position)) listener.onClickFrontView(position);
		return super.performItemClick(view, position, id);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return handleSwipe(ev) || super.onTouchEvent(ev);
	}

	/**
	 * Follows one gesture; returns true while it is a swipe, which the list then keeps for itself.
	 */
	private boolean handleSwipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			decided = false;
			swiping = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!decided) {
				float dy = ev.getY() - downY;
				if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) return false;
				decided = true;
				swiping = Math.abs(dx) > Math.abs(dy) && downPosition != INVALID_POSITION
						&& canSwipe(dx > 0);
				if (swiping) startSwipe(ev, dx > 0);
			}
			if (swiping && swipeAction != SWIPE_ACTION_CHOICE) {
				View front = frontOf(getChildAt(downPosition - getFirstVisiblePosition()));
				if (front != null) front.setTranslationX(dx);
			}
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!swiping) return false;
			swiping = false;
			View row = getChildAt(downPosition - getFirstVisiblePosition());
			if (frontOf(row) != null) frontOf(row).setTranslationX(0);
			boolean far = Math.abs(dx) > Math.max(touchSlop, getWidth() / 4);
			// With the choice action, the library toggles the row's checked state on a long enough
			// swipe. This stub neither opens the row nor changes its checked state.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && far && swipeAction != SWIPE_ACTION_CHOICE) {
				if (opened.contains(downPosition)) {
					closeAnimate(downPosition);
				} else {
					opened.add(downPosition);
					if (row != null) showRowState(row, downPosition);
					if (listener != null) listener.onOpened(downPosition, swipeRight);
				}
			}
			return true;
		default:
			return swiping;
		}
	}

	private boolean canSwipe(boolean right) {
		if (swipeMode == SWIPE_MODE_NONE) return false;
		if (swipeMode == SWIPE_MODE_RIGHT) return right;
		if (swipeMode == SWIPE_MODE_LEFT) return !right;
		return true;
	}

	/** The gesture became a swipe: the row under the finger stops being pressed or tapped. */
	private void startSwipe(MotionEvent ev, boolean right) {
		swipeRight = right;
		swipeAction = right ? swipeActionRight : swipeActionLeft;
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
		if (listener != null && swipeAction != SWIPE_ACTION_CHOICE && !opened.contains(downPosition)) {
			listener.onStartOpen(downPosition, swipeAction, right);
		}
	}

	/**
	 * Gives the visible rows their open or closed state and front view tap handling (rows are
	 * reused by the list), then reports the last row when it is in view.
	 */
	private void syncRows(int first, int visible, int total) {
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			View front = frontOf(row);
			if (front != null) front.setOnClickListener(frontClick);
			showRowState(row, first + i);
		}
		if (total > 0 && first + visible >= total) {
			if (total != lastItemCount) {
				lastItemCount = total;
				if (listener != null) listener.onLastListItem();
			}
		} else {
			lastItemCount = -1;
		}
	}

	/** An open row shows its back view, a closed one its front view. */
	private void showRowState(View row, int position) {
		boolean open = opened.contains(position);
		View front = frontOf(row);
		View back = backId == 0 ? null : row.findViewById(backId);
		if (front != null) front.setVisibility(open ? INVISIBLE : VISIBLE);
		if (back != null) back.setVisibility(open ? VISIBLE : INVISIBLE);
	}

	private View frontOf(View row) {
		return row == null || frontId == 0 ? null : row.findViewById(frontId);
	}
}
