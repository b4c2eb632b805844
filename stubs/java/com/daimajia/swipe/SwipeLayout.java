package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the swipe layout library, which no registry here serves: a frame whose last child
 * is the surface; close puts the surface back over the views under it.
 */
public class SwipeLayout extends FrameLayout {
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void close(boolean smooth) {
        View surface = getChildAt(getChildCount() - 1);
        if (surface == null) return;
        if (smooth) {
            surface.animate().translationX(0);
        } else {
            surface.setTranslationX(0);
        }
    }
}
