/* Stand-in for the AMap SDK's AMapNaviInfo (not served by any registry): turn-by-turn progress during navigation, which this stand-in never reports. */
package com.amap.api.navi.model;

public class AMapNaviInfo {
    private AMapNaviInfo() {
    }
}
