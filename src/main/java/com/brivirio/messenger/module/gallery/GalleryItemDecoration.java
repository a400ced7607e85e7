/*
 * Adds small gaps between grid cells, sized as a fraction of one cell's width, while leaving the
 * grid's outer edges without a gap.
 */
package com.brivirio.messenger.module.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GalleryItemDecoration extends RecyclerView.ItemDecoration {
  public static final double OFFSET_INDEX = 0.011; //calculated using formula offsetInPixels = offsetIndex * gridWidthInPixels

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    // Requires a GridLayoutManager, or the cast fails. Example: a width of 1080 and 3 spans give
    // gridWidth 360 and offset (int)(360 x 0.011) = 3; position 0 gets right 3, position 2 gets
    // left 3, and position 1 gets both.
    int totalItemsCount = parent.getAdapter().getItemCount();
    int itemPosition = parent.getChildAdapterPosition(view);
    int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
    double gridWidth = parent.getWidth() / spanCount;
    int offset = (int) (gridWidth * OFFSET_INDEX);
    boolean isLastInRow = (itemPosition + 1) % spanCount == 0;
    boolean isFirstInRow = itemPosition % spanCount == 0;

    if (isFirstInRow) {
      outRect.right = offset;
    } else if (isLastInRow) {
      outRect.left = offset;
    } else {
      outRect.right = offset;
      outRect.left = offset;
    }

    // With 7 items and 3 spans, columnsCount is 3, so positions 0 to 2 get only a bottom gap, 6
    // only a top gap, and 3 to 5 both.
    int columnsCount = (int) Math.ceil(totalItemsCount / (double) spanCount);
    boolean isFirstInLastColumn = itemPosition >= spanCount * (columnsCount - 1);
    boolean isFirstInColumn = itemPosition < spanCount;

    if (isFirstInColumn) {
      outRect.bottom = offset;
    } else if (isFirstInLastColumn) {
      outRect.top = offset;
    } else {
      outRect.bottom = offset;
      outRect.top = offset;
    }
  }
}
