/* Stand-in for the AMap SDK's UiSettings (not served by any registry): the map's control and gesture switches. */
package com.amap.api.maps;

public final class UiSettings {
    private boolean scrollGesturesEnabled = true;

    UiSettings() {
    }

    /** Accepted; this map draws no my-location button. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    /** Accepted; this map draws no zoom controls. */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    /** Accepted; this map draws no scale bar. */
    public void setScaleControlsEnabled(boolean enabled) {
    }

    /** Accepted; this map is always drawn north up. */
    public void setRotateGesturesEnabled(boolean enabled) {
    }

    /** Accepted; this map draws no zoom controls. */
    public void setZoomPosition(int position) {
    }

    /** Switches dragging, the only gesture this map handles, on or off. */
    public void setAllGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    boolean isScrollGesturesEnabled() {
        return scrollGesturesEnabled;
    }
}
