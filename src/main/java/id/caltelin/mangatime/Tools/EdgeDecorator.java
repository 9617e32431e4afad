/*
 * Gives only the two outer items extra offset: the first on its left and the last on its right.
 * Inner items keep the zero offsets from the super call. A list of five gets left padding on
 * position 0 and right padding on position 4. A single item gets both.
 */
package id.caltelin.mangatime.Tools;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds edgePadding before the first item and after the last one of a horizontal list.
 */
public class EdgeDecorator extends RecyclerView.ItemDecoration {
    private final int edgePadding;

    public EdgeDecorator(int edgePadding) {
        this.edgePadding = edgePadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int pos = parent.getChildAdapterPosition(view);
        // A view being removed has no adapter position, so it keeps zero offsets.
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        if (pos == 0) {
            outRect.left = edgePadding;
        }
        // Not else-if: with one item, position 0 is also the last.
        if (pos == state.getItemCount() - 1) {
            outRect.right = edgePadding;
        }
    }
}
