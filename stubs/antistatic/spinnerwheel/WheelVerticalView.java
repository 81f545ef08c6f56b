/*
 * Stand-in for the android-spinnerwheel library's WheelVerticalView (not served by any registry): a
 * column of the adapter's items around the current one (as many rows as setVisibleItems says), the
 * current one in bold; tapping a row makes it the current item.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

public class WheelVerticalView extends LinearLayout {
    private ArrayWheelAdapter<?> adapter;
    private int visibleItems = 5;
    private int currentItem;

    public WheelVerticalView(Context context) {
        this(context, null);
    }

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        rebuild();
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        if (adapter != null && currentItem >= adapter.getItemsCount()) {
            currentItem = 0;
        }
        rebuild();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Setting the item here notifies no listener of the change, unlike the library's wheel, which
     * reports item changes to its listeners; rows here can only be tapped, never scrolled.
     */
    public void setCurrentItem(int index) {
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
            return;
        }
        currentItem = index;
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int first = currentItem - visibleItems / 2;
        for (int i = 0; i < visibleItems; i++) {
            final int index = first + i;
            TextView row = new TextView(getContext());
            row.setGravity(Gravity.CENTER);
            row.setPadding(0, 8, 0, 8);
            if (index >= 0 && index < adapter.getItemsCount()) {
                row.setText(adapter.getItemText(index));
                if (index == currentItem) {
                    row.setTypeface(Typeface.DEFAULT_BOLD);
                }
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setCurrentItem(index);
                    }
                });
            }
            addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
