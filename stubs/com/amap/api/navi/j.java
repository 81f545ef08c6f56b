/* Stand-in for the AMap navigation SDK's internal listener j (not served by any registry): what the request thread com.amap.api.navi.b.c reports to. */
package com.amap.api.navi;

public interface j {
    /** Status of a request: 1 after its body was delivered, 2 on failure. */
    void a(int type, int id, int status);

    /** The body of a successful request. */
    void a(int type, int id, byte[] body, int length);
}
