/* Stand-in internal (no counterpart in the AMap SDK): what markers, lines and shapes ask of the map that holds them. */
package com.amap.api.maps.model;

public interface OverlayHost {
    void removeOverlay(Object overlay);

    void showInfoWindow(Marker marker);

    void hideInfoWindow(Marker marker);

    boolean isInfoWindowShown(Marker marker);

    void bringToTop(Marker marker);

    /** The marker's position, texts, icon or visibility changed. */
    void markerChanged(Marker marker);
}
