/*
 * Keys of the preferences that PushRequestTask kind 0 keeps: the newest name, the count of stored
 * names, and the lookup and removal of a name across every string set.
 */
package app.remote

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

object PushKeys {
    val last = stringPreferencesKey("zuletzt")
    val count = longPreferencesKey("anzahl")

    /** The key of the string set that holds name, or null. */
    fun find(prefs: Preferences, name: String): Preferences.Key<*>? =
        prefs.asMap().entries.firstOrNull { (it.value as? Set<*>)?.contains(name) == true }?.key

    fun remove(prefs: MutablePreferences, name: String) {
        for ((key, value) in prefs.asMap().entries.toList()) {
            if (value is Set<*> && name in value) {
                prefs[stringSetPreferencesKey(key.name)] = value.filterIsInstance<String>().toSet() - name
            }
        }
    }
}
