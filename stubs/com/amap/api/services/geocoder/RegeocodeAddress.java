/* Stand-in for the AMap SDK's RegeocodeAddress (not served by any registry): the address found for a point. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * Holds the parts of a reverse-geocoded address exactly as the package-private constructor
 * receives them, and each getter returns its field as stored.
 */
public class RegeocodeAddress {
    private final String formatAddress;
    private final String province;
    private final String city;
    private final String district;
    private final String township;
    private final String neighborhood;
    private final StreetNumber streetNumber;
    private final List<PoiItem> pois;

    RegeocodeAddress(String formatAddress, String province, String city, String district, String township,
                     String neighborhood, StreetNumber streetNumber, List<PoiItem> pois) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.district = district;
        this.township = township;
        this.neighborhood = neighborhood;
        this.streetNumber = streetNumber;
        this.pois = pois;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }

    /** Places at the point, nearest first. */
    public List<PoiItem> getPois() {
        return pois;
    }
}
