/*
 * Stand-in for the HListView library's HListView (not served by any registry): the adapter's item
 * views side by side in a horizontally scrolling row, rebuilt when the adapter's data change; tapping
 * or long-pressing an item reaches the item listeners.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AdapterView<ListAdapter> {
    private final LinearLayout row;
    private ListAdapter adapter;
    private int dividerWidth;
    private final List<View> itemViews = new ArrayList<View>();
    private final List<Integer> itemTypes = new ArrayList<Integer>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        itemViews.clear();
        itemTypes.clear();
        rebuild();
    }

    /** Accepted; items here are not checked or highlighted. */
    public void setChoiceMode(int choiceMode) {
    }

    public void setDividerWidth(int dividerWidth) {
        this.dividerWidth = dividerWidth;
        rebuild();
    }

    /**
     * Every item view is built at once and kept in the row, unlike the library's HListView, which
     * creates views only for the visible items and recycles them while scrolling.
     */
    private void rebuild() {
        row.removeAllViews();
        if (adapter == null) {
            itemViews.clear();
            itemTypes.clear();
            return;
        }
        List<View> oldViews = new ArrayList<View>(itemViews);
        List<Integer> oldTypes = new ArrayList<Integer>(itemTypes);
        itemViews.clear();
        itemTypes.clear();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            int type = adapter.getItemViewType(i);
            View convertView = i < oldViews.size() && oldTypes.get(i) == type ? oldViews.get(i) : null;
            final View view = adapter.getView(i, convertView, row);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            ViewGroup.LayoutParams given = view.getLayoutParams();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    given == null ? ViewGroup.LayoutParams.WRAP_CONTENT : given.width,
                    given == null ? ViewGroup.LayoutParams.WRAP_CONTENT : given.height);
            if (i > 0) {
                lp.leftMargin = dividerWidth;
            }
            // Setting these listeners on each item view replaces any the adapter put on it,
            // whereas the library's list detects item taps itself and leaves the children's
            // listeners alone.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(v, position, adapter.getItemId(position));
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return performItemLongClick(v, position, adapter.getItemId(position));
                }
            });
            row.addView(view, lp);
            itemViews.add(view);
            itemTypes.add(type);
        }
    }
}
