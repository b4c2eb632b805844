/*
 * After the promotion list's first layout, scrolls it to position 0 when the first item has no
 * view or is reported partially visible. onActionsLoad adds a new instance on each setup, and each
 * one removes itself on its first call.
 */
package ru.quarorel.dpsorder.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

class RecyclePickerLayoutChangeListener implements View.OnLayoutChangeListener {
    final FragmentMainPage fragment;

    RecyclePickerLayoutChangeListener(FragmentMainPage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // react only to the first layout pass
        fragment.recycle_picker.removeOnLayoutChangeListener(this);
        final RecyclerView.LayoutManager layoutManager = fragment.recycle_picker.getLayoutManager();
        final View firstItem = layoutManager.findViewByPosition(0);
        if (firstItem == null || layoutManager.isViewPartiallyVisible(firstItem, false, true)) {
            // scroll to the first item once the layout has been applied
            fragment.recycle_picker.post(new Runnable() {
                @Override
                public void run() {
                    // Runs later from the posted Runnable, after the current layout pass has
                    // finished, rather than inside the layout callback.
                    layoutManager.scrollToPosition(0);
                }
            });
        }
    }
}
