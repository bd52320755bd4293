/*
 * Copies the preferences into a new unfrozen MutablePreferences, lets a suspend lambda edit that
 * copy, and returns it, leaving the original untouched.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun CopyPreferencesCoroutine(
    inner: suspend (MutablePreferences) -> Unit,
    prefs: MutablePreferences
): Preferences {
    val map = LinkedHashMap(prefs.asMap())
    val copy = MutablePreferences(map, false)
    inner.invoke(copy)
    return copy
}
