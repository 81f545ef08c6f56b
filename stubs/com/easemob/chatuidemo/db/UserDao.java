/*
 * Stand-in for the Easemob demo's UserDao (not served by any registry): stores the chat contact
 * list in the app's private preferences (one JSON text) instead of the demo's database.
 */
package com.easemob.chatuidemo.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chatuidemo.domain.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDao {
    private static final String PREFS = "easemob_contacts";
    private static final String KEY = "contacts";

    private final SharedPreferences prefs;

    public UserDao(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Replaces the stored contact list. */
    public void saveContactList(List<User> contactList) {
        JSONArray array = new JSONArray();
        try {
            for (User user : contactList) {
                JSONObject item = new JSONObject();
                item.put("username", user.getUsername());
                item.put("nick", user.getNick());
                item.put("avatar", user.getAvatar());
                item.put("header", user.getHeader());
                array.put(item);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.edit().putString(KEY, array.toString()).apply();
    }

    public Map<String, User> getContactList() {
        Map<String, User> users = new HashMap<String, User>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                User user = new User();
                user.setUsername(item.optString("username", null));
                user.setNick(item.optString("nick", null));
                user.setAvatar(item.optString("avatar", null));
                user.setHeader(item.optString("header", null));
                users.put(user.getUsername(), user);
            }
        } catch (JSONException e) {
            users.clear();
        }
        return users;
    }
}
