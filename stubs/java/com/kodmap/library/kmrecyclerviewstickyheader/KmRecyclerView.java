package com.kodmap.library.kmrecyclerviewstickyheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for the sticky header library, which no registry here serves: given an adapter that is
 * a KmStickyListener, it draws the header of the top row pinned at the top of the list.
 */
public class KmRecyclerView extends RecyclerView {
    public KmRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof KmStickyListener) {
            addItemDecoration(new StickyHeaderDecoration((KmStickyListener) adapter));
        }
    }

    private static class StickyHeaderDecoration extends ItemDecoration {
        private final KmStickyListener listener;
        private View header;
        private int headerLayout;

        StickyHeaderDecoration(KmStickyListener listener) {
            this.listener = listener;
        }

        @Override
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull State state) {
            View top = parent.getChildAt(0);
            int topPosition = top == null ? NO_POSITION : parent.getChildAdapterPosition(top);
            if (topPosition == NO_POSITION) return;
            Integer headerPosition = listener.getHeaderPositionForItem(topPosition);
            if (headerPosition == NO_POSITION) return;

            // Inflated once per layout, not on every frame; only its data is bound again.
            if (header == null || headerLayout != listener.getHeaderLayout(headerPosition)) {
                headerLayout = listener.getHeaderLayout(headerPosition);
                header = LayoutInflater.from(parent.getContext()).inflate(headerLayout, parent, false);
            }
            listener.bindHeaderData(header, headerPosition);
            header.measure(MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            header.draw(canvas);
        }
    }
}
