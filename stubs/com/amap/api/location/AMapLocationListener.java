/* Stand-in for the AMap SDK's AMapLocationListener (not served by any registry): receives fixes from LocationManagerProxy. */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
