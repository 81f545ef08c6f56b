package com.melnevan.tianshui.ui.dragLayout;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Side drawer container. Its first child is the menu, its second the main content. Dragging from
 * the left edge slides the main content right and uncovers the menu; dragging it back, or a tap on
 * the uncovered main content, closes it again. The listener hears the drag progress and when the
 * drawer has opened or closed.
 */
public class DragLayout extends FrameLayout {

    /** Share of the width the main content slides right when the drawer is open. */
    private static final float OPEN_RATIO = 0.6f;

    public interface DragListener {
        void onOpen();

        void onClose();

        void onDrag(float percent);
    }

    private final ViewDragHelper dragHelper;
    private DragListener dragListener;
    private int mainLeft;
    private int range;
    private boolean opened;
    private boolean tapOnMain;
    private float downX;
    private float downY;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new DragHelperCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    /**
     * Closes the drawer at once and then tells the listener onClose, also when it was already
     * closed.
     */
    public void close() {
        View mainView = getMainView();
        if (mainView != null && mainLeft != 0) {
            mainView.offsetLeftAndRight(-mainLeft);
            mainLeft = 0;
            if (dragListener != null) {
                dragListener.onDrag(0f);
            }
        }
        opened = false;
        if (dragListener != null) {
            dragListener.onClose();
        }
    }

    /** The main content: the second child. */
    private View getMainView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        range = (int) (w * OPEN_RATIO);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new layout pass keeps the main content where the drag left it.
        View mainView = getMainView();
        if (mainView != null && mainLeft != 0) {
            mainView.layout(mainLeft, mainView.getTop(), mainLeft + mainView.getWidth(), mainView.getBottom());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getMainView() == null) {
            return super.onInterceptTouchEvent(ev);
        }
        // While open, touches on the main content belong to the drawer (drag back or tap to
        // close) and do not reach the views under it.
        if (opened && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= mainLeft) {
            downX = ev.getX();
            downY = ev.getY();
            tapOnMain = true;
            dragHelper.processTouchEvent(ev);
            return true;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getMainView() == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > dragHelper.getTouchSlop()
                        || Math.abs(event.getY() - downY) > dragHelper.getTouchSlop()) {
                    tapOnMain = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A tap (no drag) on the uncovered main content closes the drawer.
                if (tapOnMain && opened) {
                    close();
                }
                tapOnMain = false;
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void onMainMoved(int left) {
        mainLeft = left;
        if (dragListener != null) {
            dragListener.onDrag(range > 0 ? (float) mainLeft / range : 0f);
        }
        if (mainLeft == 0 && opened) {
            opened = false;
            if (dragListener != null) {
                dragListener.onClose();
            }
        } else if (mainLeft == range && !opened) {
            opened = true;
            if (dragListener != null) {
                dragListener.onOpen();
            }
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // The closed main content is grabbed only through the left edge, so that drags on the
            // map inside it stay with the map.
            return child == getMainView() && mainLeft > 0;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            View mainView = getMainView();
            if (mainView != null) {
                dragHelper.captureChildView(mainView, pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return range;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, range));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            onMainMoved(left);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean open = xvel > 0 || (xvel == 0 && mainLeft > range / 2);
            if (dragHelper.settleCapturedViewAt(open ? range : 0, releasedChild.getTop())) {
                ViewCompat.postInvalidateOnAnimation(DragLayout.this);
            }
        }
    }
}
