/* Stand-in for the AMap SDK's SuggestionCity (not served by any registry): a city where a POI search keyword has results. */
package com.amap.api.services.core;

public class SuggestionCity {
    private final String cityName;

    public SuggestionCity(String cityName) {
        this.cityName = cityName;
    }

    public String getCityName() {
        return cityName;
    }
}
