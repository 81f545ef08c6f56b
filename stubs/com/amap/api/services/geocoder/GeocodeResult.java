/* Stand-in for the AMap SDK's GeocodeResult (not served by any registry): the answer type of address-to-point searches, which the app never starts. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
    private GeocodeResult() {
    }
}
