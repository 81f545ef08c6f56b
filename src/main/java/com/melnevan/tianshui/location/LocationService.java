package com.melnevan.tianshui.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melnevan.tianshui.MainActivity;
import com.melnevan.tianshui.SafeCloudApp;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.LoginResponse;
import com.melnevan.tianshui.utils.L;
import com.melnevan.tianshui.utils.PrefsUtils;
import com.melnevan.tianshui.utils.Utils;

import org.apache.http.Header;

/**
 * Tracks this phone's position with Android's LocationManager and uploads it to the backend
 * (track/uploadClientPositioning.action) every upload interval: the login's iInterval seconds, 300
 * without one. Each start (MainActivity, its repeating alarm, PersonalInfoActivity, SOSActivity)
 * uploads at once and restarts the interval. Every fix is kept as the last location (GCJ-02, as
 * the map and the screens read it) and announced with the local broadcast GOT_NEW_LOCATION. In SOS
 * mode the uploads are marked sos=1. Each fix is looked up through GeocodeSearch and its place
 * (address, road, city, district) kept in the settings, as the screens read it.
 */
public class LocationService extends Service implements LocationListener, GeocodeSearch.OnGeocodeSearchListener {

    private static final int DEFAULT_INTERVAL = 300;
    /** Starts closer together than this share one upload (the alarm fires with the start). */
    private static final long MIN_UPLOAD_GAP = 10 * 1000L;

    private final MelnevanBinder binder = new MelnevanBinder();
    private final Handler handler = new Handler();
    private final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            uploadNow();
            scheduleNext();
        }
    };

    private LocationManager locationManager;
    private GeocodeSearch geocodeSearch;
    private Location lastLocation;
    private int uploadInterval = DEFAULT_INTERVAL;
    private boolean sos;
    private boolean uploadPending;
    private long lastUploadTime;

    public class MelnevanBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LoginResponse login = SafeCloudApp.getMyLoginInfo();
        if (login != null && login.getIInterval() > 0) {
            uploadInterval = login.getIInterval();
        }
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        requestUpdates(LocationManager.GPS_PROVIDER);
        requestUpdates(LocationManager.NETWORK_PROVIDER);
        // The newest fix the system already has serves until a fresh one arrives.
        if (lastLocation != null) {
            onLocationChanged(lastLocation);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(uploadTask);
        if (sos || System.currentTimeMillis() - lastUploadTime >= MIN_UPLOAD_GAP) {
            uploadNow();
        }
        scheduleNext();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(uploadTask);
        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            L.handleException(e);
        }
    }

    /** Upload interval in seconds; a value of 0 or less keeps the default of 300. */
    public void setUploadInterval(int seconds) {
        uploadInterval = seconds > 0 ? seconds : DEFAULT_INTERVAL;
        handler.removeCallbacks(uploadTask);
        scheduleNext();
    }

    public void setSOS(boolean isSos) {
        sos = isSos;
    }

    private void scheduleNext() {
        handler.postDelayed(uploadTask, uploadInterval * 1000L);
    }

    private void requestUpdates(String provider) {
        try {
            locationManager.requestLocationUpdates(provider, 15000, 10, this);
            Location known = locationManager.getLastKnownLocation(provider);
            if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                lastLocation = known;
            }
        } catch (SecurityException e) {
            L.handleException(e);
        } catch (IllegalArgumentException e) {
            // The device has no such provider.
            L.handleException(e);
        }
    }

    /** Uploads the newest fix, or the first one to arrive when there is none yet. */
    private void uploadNow() {
        if (lastLocation == null) {
            uploadPending = true;
            return;
        }
        uploadPending = false;
        if (SafeCloudApp.getMyLoginInfo() == null) {
            return;
        }
        lastUploadTime = System.currentTimeMillis();
        // Android's fixes are WGS-84, the coordinates the backend takes.
        RequestParams params = new RequestParams();
        params.put("lon", "" + lastLocation.getLongitude());
        params.put("lat", "" + lastLocation.getLatitude());
        params.put("road", PrefsUtils.get(PrefsUtils.ROAD, ""));
        params.put("sos", sos ? "1" : "0");
        HomeClient.doPost(HomeClient.UPLOAD_CLIENT_POSITION, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                L.i("location uploaded");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                L.handleException(error);
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) {
            return;
        }
        lastLocation = location;
        LatLng gcj = Utils.wgs84ToGcj02(new LatLng(location.getLatitude(), location.getLongitude()));
        PrefsUtils.setMyLastLocation(gcj);
        geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(gcj.latitude, gcj.longitude),
                200, GeocodeSearch.AMAP));

        Intent intent = new Intent(MainActivity.GOT_NEW_LOCATION);
        intent.putExtra("lat", gcj.latitude);
        intent.putExtra("lng", gcj.longitude);
        intent.putExtra("direction", location.getBearing());
        intent.putExtra("radius", location.getAccuracy());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        if (uploadPending) {
            uploadNow();
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        if (rCode != 0 || result == null || result.getRegeocodeAddress() == null) {
            return;
        }
        RegeocodeAddress address = result.getRegeocodeAddress();
        PrefsUtils.setAddress(address.getFormatAddress());
        PrefsUtils.put(PrefsUtils.ROAD, address.getStreetNumber().getStreet());
        PrefsUtils.setCity(address.getCity());
        PrefsUtils.setDistrict(address.getDistrict());
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
