/* Stand-in for the AMap SDK's MapView (not served by any registry): a plain FrameLayout holding one AMap; it turns taps and drags into marker/map clicks and camera moves, and shows the open info window as a child view. */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.amap.api.maps.MapView.camera";

    private final AMap map;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        map = new AMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    public AMap getMap() {
        return map;
    }

    /** Restores a saved camera and starts loading the map (onMapLoaded follows on the main loop). */
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            double[] saved = savedInstanceState.getDoubleArray(STATE_CAMERA);
            if (saved != null && saved.length == 4) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(saved[0], saved[1]), (float) saved[2]));
            }
        }
        map.scheduleLoad();
    }

    /**
     * Empty in this stub, unlike the AMap SDK's MapView, where onResume resumes drawing the map.
     */
    public void onResume() {
    }

    /**
     * Empty in this stub, unlike the AMap SDK's MapView, where onPause pauses drawing the map.
     */
    public void onPause() {
    }

    public void onDestroy() {
        Marker shown = map.infoWindowMarker();
        if (shown != null) {
            shown.hideInfoWindow();
        }
        map.destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA,
                new double[] {c.target.latitude, c.target.longitude, c.zoom, c.bearing});
    }

    // ---- size ----

    /** Laid-out width, or the screen width before layout. */
    int viewWidth() {
        int w = getWidth();
        return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
    }

    int viewHeight() {
        int h = getHeight();
        return h > 0 ? h : getResources().getDisplayMetrics().heightPixels;
    }

    // ---- info window ----

    View defaultInfoWindow(String title, String snippet) {
        TextView text = new TextView(getContext());
        StringBuilder sb = new StringBuilder();
        if (title != null) {
            sb.append(title);
        }
        if (snippet != null) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(snippet);
        }
        text.setText(sb.toString());
        text.setTextColor(Color.BLACK);
        return frameInfoContents(text);
    }

    View frameInfoContents(View contents) {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.WHITE);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.addView(contents);
        return frame;
    }

    void addInfoWindow(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void removeInfoWindow(View view) {
        if (view != null && view.getParent() == this) {
            removeView(view);
        }
    }

    /**
     * Puts the open info window just above its marker's icon, centred on it, and shows it only
     * while the marker is visible.
     */
    void placeInfoWindow() {
        Marker marker = map.infoWindowMarker();
        View view = map.infoWindowView();
        if (marker == null || view == null || marker.getPosition() == null) {
            return;
        }
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        PointF p = map.toScreen(marker.getPosition());
        float iconTop = p.y - marker.getAnchorV() * map.iconHeight(marker);
        view.setTranslationX(p.x - view.getMeasuredWidth() / 2f);
        view.setTranslationY(iconTop - view.getMeasuredHeight());
        view.setVisibility(marker.isVisible() ? View.VISIBLE : View.GONE);
    }

    private boolean insideInfoWindow(float x, float y) {
        View view = map.infoWindowView();
        if (view == null || view.getParent() != this || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        float left = view.getLeft() + view.getTranslationX();
        float top = view.getTop() + view.getTranslationY();
        return x >= left && x < left + view.getMeasuredWidth() && y >= top && y < top + view.getMeasuredHeight();
    }

    // ---- gestures ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only one-finger drags and taps are handled here. Multi-touch gestures such as pinch
        // zoom, which the AMap SDK's MapView supports, fall through to the default branch and
        // never change the camera.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && map.canDrag()
                        && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    map.onDrag(event.getX() - lastX, event.getY() - lastY);
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.onDragEnd();
                } else if (!insideInfoWindow(event.getX(), event.getY())) {
                    map.onTap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.onDragEnd();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
