/* Stand-in for the AMap SDK's CameraUpdate (not served by any registry): a camera change that the map works out against its current camera and view size. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this update, with the zoom kept within [minZoom, maxZoom]. */
    CameraPosition apply(CameraPosition current, int width, int height, float minZoom, float maxZoom) {
        LatLng newTarget;
        double newZoom;
        if (bounds != null) {
            double x1 = Mercator.x(bounds.southwest.longitude);
            double x2 = Mercator.x(bounds.northeast.longitude);
            double y1 = Mercator.y(bounds.northeast.latitude);
            double y2 = Mercator.y(bounds.southwest.latitude);
            newTarget = Mercator.fromWorld((x1 + x2) / 2, (y1 + y2) / 2);
            double spanX = Math.abs(x2 - x1) * Mercator.TILE;
            double spanY = Math.abs(y2 - y1) * Mercator.TILE;
            int w = width - 2 * padding > 0 ? width - 2 * padding : width;
            int h = height - 2 * padding > 0 ? height - 2 * padding : height;
            double zx = spanX > 0 ? Math.log(w / spanX) / Math.log(2) : maxZoom;
            double zy = spanY > 0 ? Math.log(h / spanY) / Math.log(2) : maxZoom;
            newZoom = Math.min(zx, zy);
        } else {
            newTarget = target;
            newZoom = zoom;
        }
        float z = (float) Math.max(minZoom, Math.min(maxZoom, newZoom));
        return new CameraPosition(newTarget, z, current.tilt, current.bearing);
    }
}
