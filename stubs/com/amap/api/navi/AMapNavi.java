/* Stand-in for the AMap SDK's AMapNavi (not served by any registry): works out a straight-line driving route (haversine length, time at a nominal speed) and reports it to the listeners on the main thread. */
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.standin.Cities;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    /** Driving strategy: the SDK's default route choice. */
    public static final int DrivingDefault = 0;

    /** Error codes passed to onCalculateRouteFailure. */
    private static final int ERROR_START_POINT = 3;
    private static final int ERROR_END_POINT = 6;

    /** Nominal driving speed for the travel time: 40 km/h. */
    private static final double SPEED_METRES_PER_SECOND = 40000.0 / 3600.0;

    private static AMapNavi sInstance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
    private AMapNaviPath naviPath;

    private AMapNavi(Context appContext) {
        this.appContext = appContext;
    }

    /** One navigator per application. */
    public static synchronized AMapNavi getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.appContext != app) {
            sInstance = new AMapNavi(app);
        }
        return sInstance;
    }

    /** Adds a listener (each listener is kept once). */
    public void setAMapNaviListener(AMapNaviListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /** Forgets the listeners and the last route. */
    public void destroy() {
        listeners.clear();
        naviPath = null;
        handler.removeCallbacksAndMessages(null);
        synchronized (AMapNavi.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    /**
     * Calculates a route from the first start point through the way points to the first end point,
     * as straight segments, and reports onCalculateRouteSuccess (or onCalculateRouteFailure for a
     * missing start or end) on a later turn of the main loop. Returns whether the calculation was
     * started.
     */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints,
                                       int strategy) {
        if (from == null || from.isEmpty() || from.get(0) == null) {
            reportFailure(ERROR_START_POINT);
            return false;
        }
        if (to == null || to.isEmpty() || to.get(0) == null) {
            reportFailure(ERROR_END_POINT);
            return false;
        }
        List<NaviLatLng> points = new ArrayList<NaviLatLng>();
        points.add(from.get(0));
        if (wayPoints != null) {
            for (NaviLatLng p : wayPoints) {
                if (p != null) {
                    points.add(p);
                }
            }
        }
        points.add(to.get(0));
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += distance(points.get(i - 1), points.get(i));
        }
        final AMapNaviPath path = new AMapNaviPath(points, (int) Math.round(length),
                (int) Math.round(length / SPEED_METRES_PER_SECOND));
        handler.post(new Runnable() {
            @Override
            public void run() {
                naviPath = path;
                for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                    l.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    /** The last calculated route, or null. */
    public AMapNaviPath getNaviPath() {
        return naviPath;
    }

    private void reportFailure(final int code) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                    l.onCalculateRouteFailure(code);
                }
            }
        });
    }

    private static double distance(NaviLatLng a, NaviLatLng b) {
        return Cities.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
    }
}
