/* Stand-in for the AMap SDK's AMapLocation (not served by any registry): a location fix as the SDK hands it to the app, made from an android.location.Location. */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location fix) {
        super(fix);
    }
}
