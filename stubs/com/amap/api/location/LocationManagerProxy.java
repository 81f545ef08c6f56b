/* Stand-in for the AMap SDK's LocationManagerProxy (not served by any registry): requests fixes from Android's LocationManager and hands them to the app's AMapLocationListener on the main thread. */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, LocationListener> registered =
            new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    /**
     * Starts fixes for the listener: "lbs" uses Android's network and GPS providers, any other
     * name that Android's provider of that name. The newest last known fix, if any, is handed
     * over first.
     */
    public void requestLocationUpdates(String provider, long minTime, float minDistance,
                                       final AMapLocationListener listener) {
        if (locationManager == null || listener == null) {
            return;
        }
        removeUpdates(listener);
        List<String> names = new ArrayList<String>();
        if (LocationProviderProxy.AMapNetwork.equals(provider)) {
            names.add(LocationManager.NETWORK_PROVIDER);
            names.add(LocationManager.GPS_PROVIDER);
        } else {
            names.add(provider);
        }
        List<String> available = locationManager.getAllProviders();
        LocationListener bridge = location -> listener.onLocationChanged(new AMapLocation(location));
        Location newest = null;
        for (String name : names) {
            if (available == null || !available.contains(name)) {
                continue;
            }
            try {
                locationManager.requestLocationUpdates(name, minTime, minDistance, bridge,
                        Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(name);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
            } catch (SecurityException e) {
                // no location permission: this provider gives nothing
            } catch (IllegalArgumentException e) {
                // provider unknown to this device
            }
        }
        registered.put(listener, bridge);
        if (newest != null) {
            final Location first = newest;
            final LocationListener current = bridge;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (registered.get(listener) == current) {
                        listener.onLocationChanged(new AMapLocation(first));
                    }
                }
            });
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener bridge = registered.remove(listener);
        if (bridge != null && locationManager != null) {
            locationManager.removeUpdates(bridge);
        }
    }

    /** Stops every request made through this proxy. */
    public void destory() {
        for (AMapLocationListener l : new ArrayList<AMapLocationListener>(registered.keySet())) {
            removeUpdates(l);
        }
    }
}
