/*
 * Stand-in for the listener class of the 47deg swipe list view library, which no package registry
 * serves. It holds only the callbacks that the app's fragments override, each doing nothing here;
 * SwipeListView (also a stand-in) calls them.
 */
package com.fortysevendeg.swipelistview;

/**
 * Callbacks of a SwipeListView. Every method does nothing; a fragment overrides the ones it needs.
 */
public class BaseSwipeListViewListener {

	/**
	 * A row's front view was tapped.
	 */
	public void onClickFrontView(int position) {
	}

	/**
	 * The last row of the list came into view.
	 */
	public void onLastListItem() {
	}

	/**
	 * A horizontal swipe started on a row that will show its back view if it goes far enough.
	 * action is the swipe action set for that side, right is true for a swipe to the right.
	 */
	public void onStartOpen(int position, int action, boolean right) {
	}

	/**
	 * A row was swiped open: its back view (the action buttons) is shown.
	 */
	public void onOpened(int position, boolean toRight) {
	}
}
