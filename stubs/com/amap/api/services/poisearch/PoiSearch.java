/* Stand-in for the AMap SDK's PoiSearch (not served by any registry): keyword search answered from the query itself (the keyword as a place in the asked city, or in every built-in city when none is given), on the main thread. */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.amap.api.standin.Cities;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Searches the query's current page and answers on a later turn of the main loop with rCode 0.
     * A known city (name, city code or ad code) gives one place named by the keyword at that
     * city's centre; an empty city searches every built-in city; an unknown city gives no places
     * but suggests the built-in cities.
     */
    public void searchPOIAsyn() {
        final OnPoiSearchListener target = listener;
        final String keyword = query.getQueryString();
        final String cityKey = query.getCity();
        final int pageSize = query.getPageSize() > 0 ? query.getPageSize() : 20;
        final int pageNum = Math.max(0, query.getPageNum());
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Cities.City> cities = new ArrayList<Cities.City>();
                List<SuggestionCity> suggestions = new ArrayList<SuggestionCity>();
                Cities.City found = Cities.find(cityKey);
                if (cityKey == null || cityKey.trim().length() == 0) {
                    cities.addAll(Cities.all());
                } else if (found != null) {
                    cities.add(found);
                } else {
                    for (Cities.City c : Cities.all()) {
                        suggestions.add(new SuggestionCity(c.name));
                    }
                }
                List<PoiItem> all = new ArrayList<PoiItem>();
                if (keyword != null && keyword.trim().length() > 0) {
                    for (Cities.City c : cities) {
                        all.add(new PoiItem(new LatLonPoint(c.latitude, c.longitude),
                                keyword, c.fullName()));
                    }
                }
                ArrayList<PoiItem> page = new ArrayList<PoiItem>();
                for (int i = pageNum * pageSize; i < all.size() && i < (pageNum + 1) * pageSize; i++) {
                    page.add(all.get(i));
                }
                int pageCount = (all.size() + pageSize - 1) / pageSize;
                if (target != null) {
                    target.onPoiSearched(new PoiResult(query, page, pageCount, suggestions), 0);
                }
            }
        });
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        private final String queryString;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        public Query(String queryString, String category, String city) {
            this.queryString = queryString;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCity() {
            return city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageNum() {
            return pageNum;
        }
    }
}
