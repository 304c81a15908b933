// Stand-in for the support library's LinearLayoutManager: scrolls the vertical RecyclerView stand-in by row (stubs/, see README).
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    private int pendingPosition = -1;

    public LinearLayoutManager(Context context) {
    }

    /** Puts the row at the top; until the rows are laid out the position is kept and applied after layout. */
    public void scrollToPosition(int position) {
        pendingPosition = position;
        if (recyclerView != null && recyclerView.isLaidOut() && !recyclerView.isLayoutRequested()) {
            onLayoutCompleted();
        }
    }

    @Override
    void onLayoutCompleted() {
        LinearLayout rows = recyclerView.rows;
        int count = rows.getChildCount();
        if (pendingPosition < 0 || count == 0) {
            return;
        }
        // A position past the last row is dropped.
        if (pendingPosition < count) {
            // Always puts the row's top at the padded top, unlike the library, which scrolls only
            // as far as needed to show it.
            recyclerView.scrollTo(0, rows.getTop() + rows.getChildAt(pendingPosition).getTop()
                    - recyclerView.getPaddingTop());
        }
        pendingPosition = -1;
    }

    /** The first row whose top and bottom both lie in the visible area, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        LinearLayout rows = recyclerView.rows;
        int top = recyclerView.getScrollY() + recyclerView.getPaddingTop() - rows.getTop();
        int bottom = recyclerView.getScrollY() + recyclerView.getHeight()
                - recyclerView.getPaddingBottom() - rows.getTop();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return -1;
    }
}
