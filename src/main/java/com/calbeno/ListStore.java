package com.calbeno;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list store that AppConfig.getInstance().getDatabase(ctx) returns: named string lists
 * (FAVORITES, FOLLOW, DOWNLOAD, RECENT, BLOCK) and a few flags ("removeads", "ConfirmSSL") kept in
 * one SharedPreferences file, the source's "Anime<Lang>_preferences" (AppConfig.prefsName).
 * A list is stored as a JSON array under its key.
 */
public class ListStore {

    private final SharedPreferences preferences;

    public ListStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The list under key, in stored order; empty when nothing is stored. */
    public ArrayList<String> getList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Replaces the list under key; each element is stored as its String value. */
    public void putList(String key, List<?> list) {
        JSONArray array = new JSONArray();
        for (Object o : list) {
            array.put(String.valueOf(o));
        }
        preferences.edit().putString(key, array.toString()).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /** Every stored entry (a copy). */
    public Map<String, ?> getAll() {
        return new HashMap<>(preferences.getAll());
    }

    /** Removes every list and flag of this store. */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
