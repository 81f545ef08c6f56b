/* Stand-in for the AMap SDK's AMapNaviLocation (not served by any registry): the position reported during navigation, which this stand-in never reports. */
package com.amap.api.navi.model;

public class AMapNaviLocation {
    private AMapNaviLocation() {
    }
}
