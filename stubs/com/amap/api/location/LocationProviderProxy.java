/* Stand-in for the AMap SDK's LocationProviderProxy (not served by any registry): the SDK's provider names. */
package com.amap.api.location;

public final class LocationProviderProxy {
    /** The SDK's network ("lbs") location: served from Android's network and GPS providers. */
    public static final String AMapNetwork = "lbs";

    private LocationProviderProxy() {
    }
}
