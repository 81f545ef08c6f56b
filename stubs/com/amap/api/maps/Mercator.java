/* Stand-in internal (no counterpart in the AMap SDK): Web Mercator maths shared by the map, its camera updates and its screen projection. */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

final class Mercator {
    /** Tile size in pixels: the whole world is TILE * 2^zoom pixels wide. */
    static final double TILE = 256.0;
    static final double MAX_LAT = 85.05112878;
    static final double EARTH_CIRCUMFERENCE = 40075016.686;

    private Mercator() {
    }

    /** x in [0,1) across the world, west to east. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** y in [0,1] down the world, north to south. */
    static double y(double latitude) {
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude));
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        double n = Math.PI * (1 - 2 * y);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static double worldSize(double zoom) {
        return TILE * Math.pow(2, zoom);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(latitude(y), longitude(x));
    }

    /** Metres covered by one screen pixel at this latitude and zoom. */
    static double metresPerPixel(double latitude, double zoom) {
        return EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude)) / worldSize(zoom);
    }
}
