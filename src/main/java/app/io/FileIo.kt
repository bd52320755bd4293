/*
 * Reads one preference with a default for a missing one.
 */
package app.io

import androidx.datastore.preferences.core.Preferences

object FileIo {
    fun <T> read(prefs: Preferences, key: Preferences.Key<T>, default: T): T = prefs[key] ?: default
}
