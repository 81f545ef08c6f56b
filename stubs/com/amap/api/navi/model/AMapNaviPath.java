/* Stand-in for the AMap SDK's AMapNaviPath (not served by any registry): a calculated route with its points, length and travel time. */
package com.amap.api.navi.model;

import java.util.ArrayList;
import java.util.List;

public class AMapNaviPath {
    private final List<NaviLatLng> points;
    private final int allLength;
    private final int allTime;

    public AMapNaviPath(List<NaviLatLng> points, int allLength, int allTime) {
        this.points = new ArrayList<NaviLatLng>(points);
        this.allLength = allLength;
        this.allTime = allTime;
    }

    public NaviLatLng getEndPoint() {
        return points.get(points.size() - 1);
    }

    /** Route length in metres. */
    public int getAllLength() {
        return allLength;
    }

    /** Travel time in seconds. */
    public int getAllTime() {
        return allTime;
    }
}
