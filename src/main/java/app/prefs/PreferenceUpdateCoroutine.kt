/*
 * Runs a suspend lambda that edits the preferences, casts its result to MutablePreferences, and
 * freezes it before returning it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun PreferenceUpdateCoroutine(
    inner: suspend (MutablePreferences) -> Preferences,
    prefs: MutablePreferences
): Preferences {
    val updated = inner.invoke(prefs) as MutablePreferences
    updated.freeze()
    return updated
}
