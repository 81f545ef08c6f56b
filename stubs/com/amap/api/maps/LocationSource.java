/* Stand-in for the AMap SDK's LocationSource (not served by any registry): what the map calls to start and stop the app's location feed. */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
