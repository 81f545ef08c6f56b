/*
 * Holds an API request's parameters: each new map starts with app id, app key and version, plus
 * the login's ak and user id when login info exists; the with() overloads add entries and return
 * the same map for chaining.
 */
package com.melnevan.tianshui.http;

import com.melnevan.tianshui.SafeCloudApp;

import java.util.HashMap;

public class ApiParams extends HashMap<String, String>
{

    public ApiParams()
    {
        if (SafeCloudApp.getMyLoginInfo() != null)
        {
            put("ak", SafeCloudApp.getMyLoginInfo().getCAk());
            put("userIdForCache", SafeCloudApp.getMyLoginInfo().getId());
        }
        put("appId", "YOUR_APP_ID");
        put("appKey", "YOUR_APP_KEY");
        put("ver", "3.1");
    }


    public ApiParams with(String key, String value)
    {
        put(key, value);
        return this;
    }

    public ApiParams with(String key, int value)
    {
        put(key, value + "");
        return this;
    }

    public ApiParams with(String key, double value)
    {
        put(key, value + "");
        return this;
    }

}
