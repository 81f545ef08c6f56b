/*
 * Stand-in for the ArcMenu library's ArcRayMenu (not served by any registry): a "+" button that opens
 * and closes a column of menu items (animateSwitch). Opening calls onOpen, closing calls onClose;
 * tapping an item calls its click listener, closes the menu and calls hideBg.
 */
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ArcRayMenu extends LinearLayout {

    public interface OpenListener {
        void onOpen();

        void onClose();

        void hideBg();
    }

    private final LinearLayout itemsLayout;
    private final TextView hub;
    private OpenListener openListener;
    private boolean expanded;

    public ArcRayMenu(Context context) {
        this(context, null);
    }

    public ArcRayMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(VERTICAL);
        itemsLayout.setVisibility(GONE);
        addView(itemsLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        hub = new TextView(context);
        hub.setText("+");
        hub.setTextSize(28);
        hub.setGravity(Gravity.CENTER);
        hub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateSwitch();
            }
        });
        addView(hub, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setOpenListener(OpenListener listener) {
        this.openListener = listener;
    }

    public void addItem(View item, final OnClickListener listener) {
        itemsLayout.addView(item, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                setExpanded(false);
                if (openListener != null) {
                    openListener.hideBg();
                }
            }
        });
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Opens the menu if it is closed, closes it if it is open. */
    public void animateSwitch() {
        // Items appear or vanish at once in this stub, where the library animates them out of and
        // back into the button.
        setExpanded(!expanded);
        if (openListener != null) {
            if (expanded) {
                openListener.onOpen();
            } else {
                openListener.onClose();
            }
        }
    }

    public void showText() {
        setTextVisibility(VISIBLE);
    }

    public void hideText() {
        setTextVisibility(INVISIBLE);
    }

    private void setExpanded(boolean expanded) {
        this.expanded = expanded;
        itemsLayout.setVisibility(expanded ? VISIBLE : GONE);
        hub.setText(expanded ? "\u00d7" : "+");
    }

    private void setTextVisibility(int visibility) {
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            setTextVisibility(itemsLayout.getChildAt(i), visibility);
        }
    }

    private static void setTextVisibility(View view, int visibility) {
        if (view instanceof TextView) {
            view.setVisibility(visibility);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTextVisibility(group.getChildAt(i), visibility);
            }
        }
    }
}
