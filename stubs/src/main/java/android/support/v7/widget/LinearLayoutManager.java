package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the support library's LinearLayoutManager: scrolls the stand-in RecyclerView to a
 * row and tells which row is the first one wholly in view.
 */
public class LinearLayoutManager {
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(final int position) {
        // A call made before setLayoutManager is dropped here, while the library keeps the
        // position pending and applies it at the first layout.
        if (recyclerView != null) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (position >= 0 && position < recyclerView.rows.getChildCount()) {
                        recyclerView.scrollTo(0, recyclerView.rows.getChildAt(position).getTop());
                    }
                }
            });
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            int top = recyclerView.getScrollY();
            int bottom = top + recyclerView.getHeight();
            for (int i = 0, n = recyclerView.rows.getChildCount(); i < n; i++) {
                View row = recyclerView.rows.getChildAt(i);
                if (row.getTop() >= top && row.getBottom() <= bottom) {
                    return i;
                }
            }
        }
        return -1;
    }
}
