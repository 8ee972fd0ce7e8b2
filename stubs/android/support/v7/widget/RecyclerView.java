// Stand-in for the Android support library's RecyclerView: a vertical ScrollView that holds one row
// view per adapter position. Each row is created and bound through the adapter, bound again on
// notifyDataSetChanged, and its position is read back by the LinearLayoutManager.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * This keeps one view per item and never recycles them, unlike the support library.
 */
public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The rows are laid out by the framework either way; the hint is not needed. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            bindRows();
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            rows.removeView(holder.itemView);
        }
        for (int position = 0; position < count; position++) {
            ViewHolder holder;
            if (position < holders.size()) {
                holder = holders.get(position);
            } else {
                // The view type is always 0; the support library asks getItemViewType, which gives
                // 0 unless overridden.
                holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    /** Brings the row to the top; before the first layout the request waits for onLayout. */
    void scrollToRow(int position) {
        if (position < 0) {
            return;
        }
        if (isLaidOut() && !holders.isEmpty()) {
            scrollTo(0, holders.get(Math.min(position, holders.size() - 1)).itemView.getTop());
        } else {
            pendingScrollPosition = position;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != NO_POSITION && !holders.isEmpty()) {
            View row = holders.get(Math.min(pendingScrollPosition, holders.size() - 1)).itemView;
            pendingScrollPosition = NO_POSITION;
            scrollTo(0, row.getTop());
        }
    }

    /** The first laid-out row that lies wholly inside the visible area, or NO_POSITION. */
    int findFirstCompletelyVisibleRow() {
        int top = getScrollY();
        int bottom = top + getHeight() - getPaddingTop() - getPaddingBottom();
        for (ViewHolder holder : holders) {
            View row = holder.itemView;
            if (row.isLaidOut() && row.getTop() >= top && row.getBottom() <= bottom) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The position in the adapter's data, or NO_POSITION once the row left the list. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                // Rows are rebound at once here, unlike the support library, which rebinds on the
                // next layout pass.
                recyclerView.bindRows();
            }
        }
    }
}
