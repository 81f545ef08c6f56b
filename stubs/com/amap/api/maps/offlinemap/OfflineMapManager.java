/* Stand-in for the AMap SDK's OfflineMapManager (not served by any registry): a built-in list of city packages and one download at a time, advancing on the main thread (10% every 100 ms, then unzip, then done) with onDownload callbacks. */
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;
import com.amap.api.standin.Cities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.IntPredicate;

public class OfflineMapManager {
    static final int ERROR = -1;
    static final int LOADING = 0;
    static final int UNZIP = 1;
    static final int PAUSE = 3;
    static final int SUCCESS = 4;
    static final int STOP = 5;
    static final int NOT_DOWNLOADED = 6;

    private static final long TICK_MS = 100;
    private static final int STEP_PERCENT = 10;

    /** Download state is kept per application, as the SDK keeps it per installed app. */
    private static final Map<Context, Downloads> DOWNLOADS = new WeakHashMap<Context, Downloads>();

    private final Downloads downloads;
    private final OfflineMapDownloadListener listener;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        Context app = context.getApplicationContext();
        synchronized (DOWNLOADS) {
            Downloads d = DOWNLOADS.get(app);
            if (d == null) {
                d = new Downloads();
                DOWNLOADS.put(app, d);
            }
            downloads = d;
        }
        this.listener = listener;
        downloads.managers.add(new WeakReference<OfflineMapManager>(this));
    }

    /** Every city that has an offline package (a new list of copies on each call). */
    public ArrayList<OfflineMapCity> getOfflineMapCityList() {
        return copies(s -> true);
    }

    /** Cities whose download has started but not finished. */
    public ArrayList<OfflineMapCity> getDownloadingCityList() {
        return copies(s -> s == LOADING || s == UNZIP || s == PAUSE || s == STOP || s == ERROR);
    }

    /** Cities whose package is downloaded and installed. */
    public ArrayList<OfflineMapCity> getDownloadOfflineMapCityList() {
        return copies(s -> s == SUCCESS);
    }

    /** Copies of the cities whose state passes the filter. */
    private ArrayList<OfflineMapCity> copies(IntPredicate state) {
        ArrayList<OfflineMapCity> list = new ArrayList<OfflineMapCity>();
        for (OfflineMapCity c : downloads.cities) {
            if (state.test(c.getState())) {
                list.add(c.copy());
            }
        }
        return list;
    }

    /**
     * Starts (or resumes) the city's download. false while another city is downloading; true if
     * the city is already downloading or installed.
     */
    public boolean downloadByCityName(String cityName) throws AMapException {
        OfflineMapCity city = downloads.find(cityName);
        if (city == null) {
            throw new AMapException("no offline map for city: " + cityName);
        }
        if (city.getState() == SUCCESS) {
            downloads.report(SUCCESS, 100, city.getCity());
            return true;
        }
        if (downloads.active != null) {
            return downloads.active == city;
        }
        if (city.getState() == ERROR || city.getState() == NOT_DOWNLOADED) {
            city.setCompleteCode(0);
        }
        city.setState(LOADING);
        downloads.active = city;
        downloads.report(LOADING, city.getcompleteCode(), city.getCity());
        downloads.schedule();
        return true;
    }

    /** Pauses the running download; it keeps its progress. */
    public void pause() {
        downloads.halt(PAUSE);
    }

    /** Stops the running download; it keeps its progress. */
    public void stop() {
        downloads.halt(STOP);
    }

    /** Deletes the city's package or partial download. */
    public void remove(String cityName) {
        OfflineMapCity city = downloads.find(cityName);
        if (city == null) {
            return;
        }
        if (downloads.active == city) {
            downloads.handler.removeCallbacks(downloads.tick);
            downloads.active = null;
        }
        city.setState(NOT_DOWNLOADED);
        city.setCompleteCode(0);
    }

    /** Releases this manager: its listener is told nothing more. */
    public void destroy() {
        for (int i = downloads.managers.size() - 1; i >= 0; i--) {
            if (downloads.managers.get(i).get() == this) {
                downloads.managers.remove(i);
            }
        }
    }

    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String downName);
    }

    private static final class Downloads {
        final List<OfflineMapCity> cities = new ArrayList<OfflineMapCity>();
        final List<WeakReference<OfflineMapManager>> managers = new ArrayList<WeakReference<OfflineMapManager>>();
        final Handler handler = new Handler(Looper.getMainLooper());
        OfflineMapCity active;

        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                OfflineMapCity c = active;
                if (c == null) {
                    return;
                }
                if (c.getState() == LOADING) {
                    int code = Math.min(100, c.getcompleteCode() + STEP_PERCENT);
                    c.setCompleteCode(code);
                    if (code >= 100) {
                        c.setState(UNZIP);
                    }
                    deliver(c.getState(), code, c.getCity());
                    schedule();
                } else if (c.getState() == UNZIP) {
                    c.setState(SUCCESS);
                    active = null;
                    deliver(SUCCESS, 100, c.getCity());
                }
            }
        };

        Downloads() {
            for (Cities.City c : Cities.all()) {
                cities.add(new OfflineMapCity(c.name, c.offlineSize, NOT_DOWNLOADED, 0));
            }
        }

        OfflineMapCity find(String name) {
            Cities.City known = Cities.find(name);
            if (known != null) {
                for (OfflineMapCity c : cities) {
                    if (c.getCity().equals(known.name)) {
                        return c;
                    }
                }
            }
            return null;
        }

        void schedule() {
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, TICK_MS);
        }

        void halt(int state) {
            OfflineMapCity c = active;
            if (c == null) {
                return;
            }
            handler.removeCallbacks(tick);
            active = null;
            c.setState(state);
            report(state, c.getcompleteCode(), c.getCity());
        }

        /** Tells the listeners on a later turn of the main loop. */
        void report(final int status, final int completeCode, final String name) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(status, completeCode, name);
                }
            });
        }

        void deliver(int status, int completeCode, String name) {
            List<OfflineMapManager> live = new ArrayList<OfflineMapManager>();
            for (int i = managers.size() - 1; i >= 0; i--) {
                OfflineMapManager m = managers.get(i).get();
                if (m == null) {
                    managers.remove(i);
                } else {
                    live.add(0, m);
                }
            }
            for (OfflineMapManager m : live) {
                if (m.listener != null) {
                    m.listener.onDownload(status, completeCode, name);
                }
            }
        }
    }
}
