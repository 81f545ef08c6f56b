/*
 * Stand-in for the Alipay client SDK's PayTask (not served by any registry): no payment can be made
 * here, so pay answers as Alipay does when the user leaves without paying:
 * resultStatus={6001};memo={...};result={}.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo) {
        return "resultStatus={6001};memo={Payment cancelled by the user};result={}";
    }
}
