/*
 * The service's small store over SharedPreferences "werk": strings such as the session token
 * "merkmal", the engine key "speicher" and the backup "sicherung", and the settings object
 * "einstellungen". A null value removes the key.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class KeyValueStore {
    public final SharedPreferences prefs;

    public KeyValueStore(Context context) {
        this.prefs = context.getSharedPreferences("werk", Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return prefs.getString(key, null);
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** Die hinterlegte Sicherung, oder null. */
    public String load() {
        return get("sicherung");
    }

    /** Die gespeicherten Einstellungen; unlesbare oder fehlende gelten als leer. */
    public JSONObject readSettings() {
        try {
            return new JSONObject(prefs.getString("einstellungen", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
