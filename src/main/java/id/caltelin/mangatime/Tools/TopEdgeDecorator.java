package id.caltelin.mangatime.Tools;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds spacing for a three-column grid: edgePadding on top of the first row and edgePadding * 5
 * below the last row.
 */
public class TopEdgeDecorator extends RecyclerView.ItemDecoration {
    private final int edgePadding;

    public TopEdgeDecorator(int edgePadding) {
        this.edgePadding = edgePadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Uses the state's count for this layout pass, not the adapter's count.
        int counter = state.getItemCount();
        int pos = parent.getChildAdapterPosition(view);
        if (pos == RecyclerView.NO_POSITION) {
            return; // item just disappeared, do nothing for now
        }

        // number of items in the last, incomplete row of three
        int bakiBanyak = counter - (counter / 3) * 3;

        if (pos == 0 || pos == 1 || pos == 2) {
            outRect.set(view.getPaddingLeft(), edgePadding, view.getPaddingRight(), view.getPaddingBottom());
        } else {
            outRect.set(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        }

        // Later sets replace earlier ones but keep the top chosen above, so a first row that is
        // also the last keeps its top padding.
        if (bakiBanyak == 1 && counter > 0 && pos == counter - 1) {
            outRect.set(view.getPaddingLeft(), outRect.top, view.getPaddingRight(), edgePadding * 5);
        }

        if (bakiBanyak == 2 && ((counter > 0 && pos == counter - 1) || (counter > 0 && pos == counter - 2))) {
            outRect.set(view.getPaddingLeft(), outRect.top, view.getPaddingRight(), edgePadding * 5);
        }
        // A count of 0 also lands here, but no position matches because counter > 0 is required.
        if (bakiBanyak == 0) {
            if ((counter > 0 && pos == counter - 1) || (counter > 0 && pos == counter - 2)) {
                outRect.set(view.getPaddingLeft(), outRect.top, view.getPaddingRight(), edgePadding * 5);
            } else if (counter > 0 && pos == counter - 3) {
                outRect.set(view.getPaddingLeft(), outRect.top, view.getPaddingRight(), edgePadding * 5);
            }
        }
    }


}
