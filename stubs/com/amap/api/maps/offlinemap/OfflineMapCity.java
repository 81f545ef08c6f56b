/* Stand-in for the AMap SDK's OfflineMapCity (not served by any registry): a city's offline map package with its size, download state and progress. */
package com.amap.api.maps.offlinemap;

public class OfflineMapCity {
    private final String city;
    private final long size;
    private int state;
    private int completeCode;

    OfflineMapCity(String city, long size, int state, int completeCode) {
        this.city = city;
        this.size = size;
        this.state = state;
        this.completeCode = completeCode;
    }

    OfflineMapCity copy() {
        return new OfflineMapCity(city, size, state, completeCode);
    }

    public String getCity() {
        return city;
    }

    /** Package size in bytes. */
    public long getSize() {
        return size;
    }

    /**
     * -1 error, 0 downloading, 1 unzipping, 3 paused, 4 done, 5 stopped, 6 not
     * downloaded.
     */
    public int getState() {
        return state;
    }

    void setState(int state) {
        this.state = state;
    }

    /** Download progress in percent. */
    public int getcompleteCode() {
        return completeCode;
    }

    void setCompleteCode(int completeCode) {
        this.completeCode = completeCode;
    }
}
