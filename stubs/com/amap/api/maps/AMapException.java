/* Stand-in for the AMap SDK's AMapException (not served by any registry): the SDK's checked error. */
package com.amap.api.maps;

public class AMapException extends Exception {
    private static final long serialVersionUID = 1L;

    public AMapException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
