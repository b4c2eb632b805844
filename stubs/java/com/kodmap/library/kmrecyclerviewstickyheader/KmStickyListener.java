package com.kodmap.library.kmrecyclerviewstickyheader;

import android.view.View;

/**
 * Stand-in for the sticky header library's callbacks: the adapter of a KmRecyclerView tells which
 * row heads each row and how a header looks.
 */
public interface KmStickyListener {
    Integer getHeaderPositionForItem(Integer itemPosition);

    Integer getHeaderLayout(Integer headerPosition);

    void bindHeaderData(View header, Integer headerPosition);

    Boolean isHeader(Integer itemPosition);
}
