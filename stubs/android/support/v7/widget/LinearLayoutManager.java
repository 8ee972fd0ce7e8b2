// Stand-in for the Android support library's LinearLayoutManager: a vertical list whose scroll
// position is set and read on the RecyclerView's rows.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /**
     * The context is ignored, and the list is always vertical, which is the support library's
     * default.
     */
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView != null ? recyclerView.findFirstCompletelyVisibleRow() : RecyclerView.NO_POSITION;
    }
}
