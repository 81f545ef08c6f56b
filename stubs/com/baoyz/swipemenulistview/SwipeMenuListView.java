/*
 * Stand-in for the SwipeMenuListView library's SwipeMenuListView (not served by any registry): a
 * ListView whose rows show, beside the adapter's row, the menu items that the creator makes for the
 * row (instead of revealing them by a swipe). Tapping a menu item, or clickMenuItem(position,
 * index) (a swipe, then the tap), calls the listener with (position, menu, index). getAdapter() answers through the
 * wrapping adapter (getItem, getItemViewType, ... of the app's adapter).
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private MenuAdapter menuAdapter;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        menuAdapter = adapter == null ? null : new MenuAdapter(adapter);
        super.setAdapter(menuAdapter);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
        invalidateViews();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    /**
     * Nothing is ever swiped in this stub, so only clickMenuItem calls this listener, whereas the
     * library calls it when a touch gesture starts and ends a swipe on a row.
     */
    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }

    /** Swipes the row at {@code position} open and clicks its menu item {@code index}. */
    public boolean clickMenuItem(int position, int index) {
        SwipeMenu menu = createMenu(position);
        if (index < 0 || index >= menu.getMenuItems().size()) {
            return false;
        }
        if (swipeListener != null) {
            swipeListener.onSwipeStart(position);
            swipeListener.onSwipeEnd(position);
        }
        return menuItemClickListener != null && menuItemClickListener.onMenuItemClick(position, menu, index);
    }

    /**
     * Unlike the library, which builds a row's menu once when the row view is first made and
     * reuses it, this stub asks the creator for a new menu on every getView and every
     * clickMenuItem call.
     */
    private SwipeMenu createMenu(int position) {
        SwipeMenu menu = new SwipeMenu(getContext());
        if (menuAdapter != null) {
            menu.setViewType(menuAdapter.getItemViewType(position));
        }
        if (menuCreator != null) {
            menuCreator.create(menu);
        }
        return menu;
    }

    private View menuItemView(SwipeMenuItem item, final int position, final SwipeMenu menu, final int index) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        if (item.getBackground() != null) {
            view.setBackgroundDrawable(item.getBackground());
        }
        if (item.getTitle() != null) {
            view.setText(item.getTitle());
            if (item.getTitleSize() > 0) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
            }
            view.setTextColor(item.getTitleColor());
        }
        if (item.getIcon() != 0) {
            view.setCompoundDrawablesWithIntrinsicBounds(0, item.getIcon(), 0, 0);
        }
        view.setLayoutParams(new LinearLayout.LayoutParams(
                item.getWidth() > 0 ? item.getWidth() : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuItemClickListener != null) {
                    // The listener's result is ignored here because the menu is always shown; in
                    // the library a false result closes the swiped-open menu.
                    menuItemClickListener.onMenuItemClick(position, menu, index);
                }
            }
        });
        return view;
    }

    /** A row: the app's row view followed by its menu items. */
    private static class MenuRow extends LinearLayout {
        View content;

        MenuRow(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }
    }

    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            View oldContent = null;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
                oldContent = row.content;
                row.removeAllViews();
            } else {
                row = new MenuRow(getContext());
            }
            View content = adapter.getView(position, oldContent, parent);
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            int height = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
            row.content = content;
            row.addView(content, new LinearLayout.LayoutParams(0, height, 1f));
            SwipeMenu menu = createMenu(position);
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                row.addView(menuItemView(items.get(i), position, menu, i));
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
