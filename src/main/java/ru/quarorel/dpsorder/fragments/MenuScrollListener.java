/*
 * Shows or hides the fragment's promotion area from list scroll events: it is shown when scrolling
 * stops at the top and hidden while scrolling away. Both callbacks share the stored first item and
 * scroll state.
 */
package ru.quarorel.dpsorder.fragments;

import android.widget.AbsListView;

class MenuScrollListener implements AbsListView.OnScrollListener {
    private int mFirstVisibleItem;
    private boolean isPromoVisible;
    private int mScrollState;
    final FragmentMainPage fragment;

    MenuScrollListener(FragmentMainPage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        // If a fling stops at item 3, for example, the area stays hidden; it comes back only once
        // the list is idle with item 0 first.
        if (mFirstVisibleItem == 0 && mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            fragment.showPromotionLayout();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
        if (mFirstVisibleItem != 0 && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            fragment.hidePromotionLayout();
        }
    }
}
