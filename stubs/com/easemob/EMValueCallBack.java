/* Stand-in for the Easemob chat SDK's EMValueCallBack (not served by any registry): a callback that hands back a value. */
package com.easemob;

public interface EMValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String message);
}
