/* Stand-in internal (no counterpart in the AMap SDK): a small built-in table of real Chinese cities (names, codes, centres, offline map sizes) shared by the geocoder, POI search and offline maps. */
package com.amap.api.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Cities {
    /** Reverse geocoding names a city only for points within this distance of its centre. */
    private static final double NEAR_METRES = 150000;

    public static final class City {
        public final String name;
        public final String province;
        public final String cityCode;
        public final String adCode;
        public final double latitude;
        public final double longitude;
        /** Size of the city's offline map package in bytes. */
        public final long offlineSize;

        City(String name, String province, String cityCode, String adCode,
             double latitude, double longitude, long offlineSize) {
            this.name = name;
            this.province = province;
            this.cityCode = cityCode;
            this.adCode = adCode;
            this.latitude = latitude;
            this.longitude = longitude;
            this.offlineSize = offlineSize;
        }

        /** The province followed by the city's name, or the name alone for a city that is its own province. */
        public String fullName() {
            return province.equals(name) ? name : province + name;
        }
    }

    private static final List<City> ALL;

    static {
        List<City> list = new ArrayList<City>();
        list.add(new City("北京市", "北京市", "010", "110000", 39.904989, 116.405285, 71827456L));
        list.add(new City("上海市", "上海市", "021", "310000", 31.231706, 121.472644, 58720256L));
        list.add(new City("广州市", "广东省", "020", "440100", 23.125178, 113.280637, 44040192L));
        list.add(new City("深圳市", "广东省", "0755", "440300", 22.547000, 114.085947, 37748736L));
        list.add(new City("杭州市", "浙江省", "0571", "330100", 30.287459, 120.153576, 35651584L));
        list.add(new City("南京市", "江苏省", "025", "320100", 32.041544, 118.767413, 30408704L));
        list.add(new City("武汉市", "湖北省", "027", "420100", 30.584355, 114.298572, 29360128L));
        list.add(new City("成都市", "四川省", "028", "510100", 30.659462, 104.065735, 33554432L));
        list.add(new City("天水市", "甘肃省", "0938", "620500", 34.578529, 105.724998, 9437184L));
        ALL = Collections.unmodifiableList(list);
    }

    private Cities() {
    }

    public static List<City> all() {
        return ALL;
    }

    /** The city given by name (with or without its 市 suffix), city code or ad code, or null. */
    public static City find(String key) {
        if (key == null) {
            return null;
        }
        String k = key.trim();
        if (k.length() == 0) {
            return null;
        }
        for (City c : ALL) {
            if (c.name.equals(k) || c.name.equals(k + "市") || c.cityCode.equals(k) || c.adCode.equals(k)) {
                return c;
            }
        }
        return null;
    }

    /** The city whose centre is nearest the point, if within 150 km, else null. */
    public static City near(double latitude, double longitude) {
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : ALL) {
            double d = distance(latitude, longitude, c.latitude, c.longitude);
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return bestDistance <= NEAR_METRES ? best : null;
    }

    /** Haversine distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
