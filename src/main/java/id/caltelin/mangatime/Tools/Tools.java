package id.caltelin.mangatime.Tools;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item decorations shared by the lists.
 */
public class Tools {

    /**
     * Vertical lists: space above the first item and below every item, and on both sides.
     */
    public static class EqualSpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int space;

        public EqualSpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(space, parent.getChildAdapterPosition(view) == 0 ? space : 0, space, space);
        }
    }

    /**
     * Horizontal lists such as the genre chips: space after every item.
     */
    public static class EqualSpaceItemDecorationWidth extends RecyclerView.ItemDecoration {
        private final int space;

        public EqualSpaceItemDecorationWidth(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = space;
        }
    }
}
