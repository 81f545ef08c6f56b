/* Stand-in for the AMap navigation SDK's internal request record b.a (not served by any registry): one queued HTTP request for the request thread c. */
package com.amap.api.navi.b;

public class a {
    /** URL. */
    public String a;
    /** Non-zero for GET, zero for POST. */
    public int b;
    /** Header lines "name:value" (type 1) or the X-INFO text (type 21). */
    public String c;
    /** Request type, reported back to the listener. */
    public int d;
    /** Request id, reported back to the listener. */
    public int e;
    /** POST body. */
    public byte[] f;
}
