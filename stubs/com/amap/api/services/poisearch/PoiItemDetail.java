/* Stand-in for the AMap SDK's PoiItemDetail (not served by any registry): the answer type of POI detail searches, which the app never starts. */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
    private PoiItemDetail() {
    }
}
