/* Stand-in for the AMap navigation SDK's internal request queue b.d (not served by any registry): the run flag and the queue the request thread c takes from. */
package com.amap.api.navi.b;

import java.util.ArrayList;
import java.util.List;

public class d {
    /** While true the request thread keeps serving the queue. */
    public static volatile boolean a;

    /** Pending requests, oldest first; guarded by its own monitor. */
    public static final List<com.amap.api.navi.b.a> c = new ArrayList<com.amap.api.navi.b.a>();

    private d() {
    }
}
