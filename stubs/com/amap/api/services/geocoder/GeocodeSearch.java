/* Stand-in for the AMap SDK's GeocodeSearch (not served by any registry): reverse geocoding worked out from the point itself (nearest built-in city plus the coordinates), answered on the main thread. */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.standin.Cities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch {
    /** Coordinates in AMap's own (GCJ-02) system. */
    public static final String AMAP = "autonavi";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Answers on a later turn of the main loop with rCode 0. Province and city are those of the
     * nearest built-in city within 150 km (empty elsewhere); the street is the point's
     * "lat,lng" text; the one POI is the point itself.
     */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final OnGeocodeSearchListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onRegeocodeSearched(new RegeocodeResult(addressOf(query.getPoint())), 0);
                }
            }
        });
    }

    private static RegeocodeAddress addressOf(LatLonPoint p) {
        Cities.City city = Cities.near(p.getLatitude(), p.getLongitude());
        String province = city == null ? "" : city.province;
        String cityName = city == null ? "" : city.name;
        String coordinates = String.format(Locale.US, "%.6f,%.6f", p.getLatitude(), p.getLongitude());
        String region = city == null ? "" : city.fullName();
        List<PoiItem> pois = new ArrayList<PoiItem>();
        pois.add(new PoiItem(new LatLonPoint(p.getLatitude(), p.getLongitude()),
                coordinates, region));
        return new RegeocodeAddress(region + coordinates, province, cityName, "", "", "",
                new StreetNumber(coordinates, ""), pois);
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
