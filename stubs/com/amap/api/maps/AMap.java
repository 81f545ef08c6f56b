/* Stand-in for the AMap SDK's AMap (not served by any registry): keeps the markers, overlays and camera in memory, shows info windows in its MapView and calls the app's listeners on the main thread. */
package com.amap.api.maps;

import android.graphics.PointF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.OverlayHost;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap implements OverlayHost {
    /** My-location mode: the camera moves to the first fix after my-location is enabled. */
    public static final int LOCATION_TYPE_LOCATE = 1;

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 19f;
    /** Half the side of the square around a marker's anchor that a tap hits, in pixels. */
    private static final int MIN_HIT_HALF = 24;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();

    /** Until the app moves it, the camera shows central Beijing, as a freshly opened map does. */
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<Circle> circles = new ArrayList<Circle>();

    private OnMapLoadedListener mapLoadedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private boolean loadScheduled;
    private boolean loaded;
    private boolean destroyed;

    private Marker infoWindowMarker;
    private View infoWindowView;

    /** The animation whose end is still to be reported, and its callback. */
    private Object pendingAnimation;
    private CancelableCallback pendingCallback;

    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean waitingFirstFix;
    private Location myLocation;
    private int myLocationType = LOCATION_TYPE_LOCATE;

    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location == null || destroyed) {
                        return;
                    }
                    myLocation = location;
                    if (waitingFirstFix && myLocationType == LOCATION_TYPE_LOCATE) {
                        waitingFirstFix = false;
                        moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(location.getLatitude(), location.getLongitude()), camera.zoom));
                    }
                }
            };

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    // ---- map lifecycle (driven by MapView) ----

    /** The map finishes loading on a later turn of the main loop, once. */
    void scheduleLoad() {
        if (loadScheduled) {
            return;
        }
        loadScheduled = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                loaded = true;
                if (mapLoadedListener != null) {
                    mapLoadedListener.onMapLoaded();
                }
            }
        });
    }

    void destroy() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    // ---- settings and camera ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /** Metres per screen pixel at the camera's centre and zoom. */
    public float getScalePerPixel() {
        return (float) Mercator.metresPerPixel(camera.target.latitude, camera.zoom);
    }

    /** Moves the camera now; the camera listener hears of it on the next turn of the main loop. */
    public void moveCamera(CameraUpdate update) {
        cancelPendingAnimation();
        setCamera(update.apply(camera, mapView.viewWidth(), mapView.viewHeight(), MIN_ZOOM, MAX_ZOOM));
        final CameraPosition moved = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportCameraChange(moved);
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 250, null);
    }

    /**
     * Takes the camera to its new place; the move is reported, and the callback's onFinish is
     * called, on the next turn of the main loop. A camera move made before then cancels it
     * (onCancel).
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        cancelPendingAnimation();
        setCamera(update.apply(camera, mapView.viewWidth(), mapView.viewHeight(), MIN_ZOOM, MAX_ZOOM));
        final CameraPosition moved = camera;
        final Object token = new Object();
        pendingAnimation = token;
        pendingCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pendingAnimation != token) {
                    return;
                }
                CancelableCallback cb = pendingCallback;
                pendingAnimation = null;
                pendingCallback = null;
                reportCameraChange(moved);
                if (cb != null) {
                    cb.onFinish();
                }
            }
        });
    }

    private void cancelPendingAnimation() {
        if (pendingAnimation != null) {
            CancelableCallback cb = pendingCallback;
            pendingAnimation = null;
            pendingCallback = null;
            if (cb != null) {
                cb.onCancel();
            }
        }
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        mapView.placeInfoWindow();
    }

    private void reportCameraChange(CameraPosition position) {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
            cameraChangeListener.onCameraChangeFinish(position);
        }
    }

    // ---- overlays ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, this);
        polylines.add(line);
        return line;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, this);
        polygons.add(polygon);
        return polygon;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, this);
        circles.add(circle);
        return circle;
    }

    /** The visible markers whose position is inside the view for the current camera. */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> onScreen = new ArrayList<Marker>();
        int w = mapView.viewWidth();
        int h = mapView.viewHeight();
        for (Marker m : markers) {
            if (m.isVisible() && m.getPosition() != null) {
                PointF p = toScreen(m.getPosition());
                if (p.x >= 0 && p.x <= w && p.y >= 0 && p.y <= h) {
                    onScreen.add(m);
                }
            }
        }
        return onScreen;
    }

    /** Removes every marker (with the info window), line, polygon and circle. */
    public void clear() {
        for (Marker m : new ArrayList<Marker>(markers)) {
            m.remove();
        }
        for (Polyline p : new ArrayList<Polyline>(polylines)) {
            p.remove();
        }
        polygons.clear();
        circles.clear();
    }

    // ---- listeners ----

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- my location ----

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null && locationSource != source) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            waitingFirstFix = true;
            source.activate(locationListener);
        }
    }

    /**
     * true shows the my-location layer and (again) activates the location source; false hides it
     * and deactivates the source.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled) {
            if (!myLocationEnabled) {
                waitingFirstFix = true;
            }
            myLocationEnabled = true;
            if (locationSource != null) {
                locationSource.activate(locationListener);
            }
        } else {
            boolean was = myLocationEnabled;
            myLocationEnabled = false;
            if (was && locationSource != null) {
                locationSource.deactivate();
            }
        }
    }

    /** The last fix the location source handed over, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    /** Accepted; this map does not draw the my-location dot. */
    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setMyLocationType(int type) {
        myLocationType = type;
    }

    /** Accepted; this map does not draw the my-location dot. */
    public void setMyLocationRotateAngle(float angle) {
    }

    // ---- OverlayHost: called by markers and lines ----

    @Override
    public void removeOverlay(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        polygons.remove(overlay);
        circles.remove(overlay);
    }

    @Override
    public void showInfoWindow(Marker marker) {
        if (infoWindowMarker != null) {
            hideInfoWindow(infoWindowMarker);
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                View contents = infoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    view = mapView.frameInfoContents(contents);
                }
            }
        }
        if (view == null) {
            if (marker.getTitle() == null && marker.getSnippet() == null) {
                return;
            }
            view = mapView.defaultInfoWindow(marker.getTitle(), marker.getSnippet());
        }
        infoWindowMarker = marker;
        infoWindowView = view;
        mapView.addInfoWindow(view);
        mapView.placeInfoWindow();
    }

    @Override
    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            mapView.removeInfoWindow(infoWindowView);
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    @Override
    public boolean isInfoWindowShown(Marker marker) {
        return infoWindowMarker == marker;
    }

    @Override
    public void bringToTop(Marker marker) {
        if (markers.remove(marker)) {
            markers.add(marker);
        }
    }

    @Override
    public void markerChanged(Marker marker) {
        if (marker == infoWindowMarker) {
            mapView.placeInfoWindow();
        }
    }

    // ---- screen geometry and gestures (driven by MapView) ----

    /** Screen pixel of a point for the current camera (north up). */
    PointF toScreen(LatLng p) {
        double size = Mercator.worldSize(camera.zoom);
        float x = (float) ((Mercator.x(p.longitude) - Mercator.x(camera.target.longitude)) * size
                + mapView.viewWidth() / 2.0);
        float y = (float) ((Mercator.y(p.latitude) - Mercator.y(camera.target.latitude)) * size
                + mapView.viewHeight() / 2.0);
        return new PointF(x, y);
    }

    LatLng fromScreen(float x, float y) {
        double size = Mercator.worldSize(camera.zoom);
        double wx = Mercator.x(camera.target.longitude) + (x - mapView.viewWidth() / 2.0) / size;
        double wy = Mercator.y(camera.target.latitude) + (y - mapView.viewHeight() / 2.0) / size;
        return Mercator.fromWorld(wx, wy);
    }

    Marker infoWindowMarker() {
        return infoWindowMarker;
    }

    View infoWindowView() {
        return infoWindowView;
    }

    /** Icon height in pixels of a marker, for placing its info window above it. */
    int iconHeight(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        return icon == null ? 0 : icon.getHeight();
    }

    /**
     * A tap at a screen pixel: the topmost visible marker under it is clicked (without a consuming
     * listener its info window opens and the camera centres on it); otherwise the map is clicked.
     */
    void onTap(float x, float y) {
        if (!loaded) {
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.isVisible() || m.getPosition() == null || !hits(m, x, y)) {
                continue;
            }
            boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(m);
            if (!consumed && !m.isRemoved()) {
                m.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), camera.zoom));
            }
            return;
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    private boolean hits(Marker m, float x, float y) {
        PointF p = toScreen(m.getPosition());
        BitmapDescriptor icon = m.getIcon();
        int w = icon == null ? 0 : icon.getWidth();
        int h = icon == null ? 0 : icon.getHeight();
        float left = p.x - m.getAnchorU() * w;
        float top = p.y - m.getAnchorV() * h;
        float cx = left + w / 2f;
        float cy = top + h / 2f;
        float halfW = Math.max(w / 2f, MIN_HIT_HALF);
        float halfH = Math.max(h / 2f, MIN_HIT_HALF);
        return Math.abs(x - cx) <= halfW && Math.abs(y - cy) <= halfH;
    }

    boolean canDrag() {
        return loaded && uiSettings.isScrollGesturesEnabled();
    }

    /** A finger drag moves the map with it: the camera centre shifts the opposite way. */
    void onDrag(float dx, float dy) {
        cancelPendingAnimation();
        double size = Mercator.worldSize(camera.zoom);
        double wx = Mercator.x(camera.target.longitude) - dx / size;
        double wy = Mercator.y(camera.target.latitude) - dy / size;
        wx = wx - Math.floor(wx);
        wy = Math.max(Mercator.y(Mercator.MAX_LAT), Math.min(Mercator.y(-Mercator.MAX_LAT), wy));
        setCamera(new CameraPosition(Mercator.fromWorld(wx, wy), camera.zoom, camera.tilt, camera.bearing));
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    void onDragEnd() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    // ---- listener types ----

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        /** true when the app handled the click; false lets the map open the info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        /** The whole info window, or null to use getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The window's contents inside the default frame, or null for the default window. */
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
