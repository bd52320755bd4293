/*
 * A single callback whose behaviour is chosen by kind. It records a name in DataStore preferences
 * (0), starts saving a downloaded file (1), hands a reply to the main handler (2), answers a
 * request with an identifier, deadline and QR text (3), or stores push settings in
 * SharedPreferences (4). The constructors fill three Any? fields, and each branch casts them back.
 * Each kind's constructor and its branch must therefore agree on which object sits in which field,
 * or a cast fails at runtime.
 */
package app.remote

import android.content.SharedPreferences
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import app.api.DeviceSupport
import app.api.DownloadSaver
import app.api.MediaFiles
import app.api.RequestTimeoutTask
import app.api.UpdateManager
import app.api.ReplyCallback
import app.api.ResponseDeliveryTask
import app.api.WebMessageSender
import app.component.ComponentContainer
import androidx.datastore.preferences.core.stringSetPreferencesKey
import app.io.FileIo
import com.projectmomus.android.HauptActivity
import com.projectmomus.android.WerkDienst
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.regex.Pattern

class PushRequestTask : (Any?) -> Any? {
    /**
     * Meaning depends on kind: the Set<String> preferences key for 0, the message JSON for 1, the
     * String callback for 2, a JSON holding "oeffentlich" for 3, and SharedPreferences for 4.
     */
    val target: Any?
    val kind: Int
    /**
     * Holds the new name (0), the ComponentContainer (1), the WerkDienst (2), the ReplyCallback
     * (3) or the "stand" value (4). The next field likewise holds the compared name, the sender,
     * the pending request, the WerkDienst or the push key.
     */
    val secondary: Any?
    val input: Any?

    override fun invoke(result: Any?): Any? {
        // Reused across branches: in kind 0 it is the key name of the set that loses its smallest
        // entry, and in kind 1 it is the file name taken from "adresse".
        var name = ""
        when (kind) {
            0 -> {
                val prefs = result as MutablePreferences
                val lastKey = PushKeys.last
                val last = FileIo.read(prefs, lastKey, "")
                val newName = secondary as String
                val setKey = target as Preferences.Key<Set<String>>
                // The name matches the last one recorded, so nothing is counted again. The name is
                // only re-added to the set when its stored entry carries a name other than input.
                if (last == newName) {
                    val newPreferences = PushKeys.find(prefs, newName)
                    if (newPreferences != null && newPreferences.name != input as String) {
                        PushKeys.remove(prefs, newName)
                        val updatedNames = HashSet<String>(
                            FileIo.read(
                                prefs,
                                setKey,
                                HashSet<String>()
                            )
                        )
                        updatedNames.add(newName)
                        prefs[setKey] = updatedNames
                    }
                } else {
                    val countKey = PushKeys.count
                    var version = FileIo.read(prefs, countKey, 0L)
                    // Eviction fires when adding one would reach 30. A count of 29 drops one entry
                    // and goes to 28, and the add below brings it back to 29, so this path never
                    // stores more than 29.
                    if (version + 1L == 30L) {
                        // Drop the smallest stored entry across all string sets to make room.
                        val updatedVersion = FileIo.read(prefs, countKey, 0L)
                        var updatedState: Set<String> = HashSet()
                        var oldest: String? = null
                        // Scans every Set-valued preference, not only setKey. It keeps the
                        // lexicographically smallest string plus the key and set it came from, and
                        // on ties the first one found stays.
                        for (entry in prefs.asMap().entries) {
                            val value = entry.value
                            if (value is Set<*>) {
                                val strings = value as Set<String>
                                for (item in strings) {
                                    if (oldest != null && oldest.compareTo(item) <= 0) continue
                                    name = entry.key.name
                                    oldest = item
                                    updatedState = strings
                                }
                            }
                        }
                        // Works on a copy, so the stored set is replaced under the found key name
                        // rather than edited in place.
                        val state = HashSet<String>(updatedState)
                        state.remove(oldest)
                        prefs[stringSetPreferencesKey(name)] = state
                        version = updatedVersion - 1L
                        prefs[countKey] = version
                    }
                    val setVersions = HashSet<String>(
                        FileIo.read(
                            prefs,
                            setKey,
                            HashSet<String>()
                        )
                    )
                    setVersions.add(newName)
                    prefs[setKey] = setVersions
                    prefs[countKey] = version + 1L
                    // Recording newName as last makes a repeat call with the same name take the
                    // branch above.
                    prefs[lastKey] = newName
                }
                return null
            }
            1 -> {
                val text = result as String
                // Malformed JSON becomes null and falls through to the error reply below.
                val json = runCatching { JSONObject(text) }.getOrNull()
                if (json != null) {
                    val adresse = json.optString("adresse")
                    if (adresse != null) {
                        // Only the last path segment is used: "a/b/c.png" gives "c.png", and a
                        // value without '/' is kept whole.
                        name = adresse.substringAfterLast('/', adresse)
                    }
                }
                val bridge = secondary as ComponentContainer
                val sender = input as WebMessageSender
                // A file path in the media directory is built only for a successful response whose
                // name passes isValidName.
                if (json != null && json.optBoolean("ok") && MediaFiles.isValidName(name)) {
                    val datei = File(MediaFiles.storageDir(bridge.activity as HauptActivity), name)
                    val meldung = target as JSONObject
                    val typ = meldung.optString("typ")
                    val typConst = if (typ.isEmpty()) MediaFiles.mimeType(datei) else typ
                    val anzeigeName = meldung.optString("name")
                    // Replaces slashes, backslashes and control characters U+0000 to U+001F with
                    // '_', cuts to 120 characters, and falls back to a default name when the
                    // result is empty; for example "a/b" becomes "a_b".
                    val verboten = Pattern.compile("[/\\\\\\u0000-\\u001f]")
                    val cleaned = verboten.matcher(anzeigeName).replaceAll("_")
                    val shortened = cleaned.take(120)
                    val safeName = if (shortened.isEmpty()) "Momus-Datei" else shortened
                    // The save is run on the container's executor, not on the thread that
                    // delivered the result.
                    val ladeTask = DownloadSaver(
                        bridge,
                        safeName,
                        typConst,
                        datei,
                        sender,
                        meldung
                    )
                    (bridge.executor as ExecutorService).execute(ladeTask)
                } else {
                    // Sends the parsed response JSON back as it is, or a German error message when
                    // parsing failed.
                    val meldungText = json?.toString()
                        ?: ComponentContainer.error("Die Datei lie\u00df sich nicht laden.")
                    sender.invoke(meldungText)
                }
            }
            2 -> {
                val text = result as String
                val dienst = secondary as WerkDienst
                // Posting to mainHandler makes the delivery run on that handler's thread instead
                // of the one that completed the request.
                dienst.mainHandler.post(
                    ResponseDeliveryTask(
                        dienst,
                        input as RequestTimeoutTask,
                        target as (Any?) -> Unit,
                        text
                    )
                )
            }
            3 -> {
                val payload = result as JSONObject
                val kennung = payload.optString("kennung")
                val ok = payload.optBoolean("ok")
                val callback = secondary as ReplyCallback
                // Success needs both ok and a non-empty kennung. "frist" defaults to 300000 when
                // absent, and the qr text joins a fixed prefix, kennung and the target's
                // "oeffentlich" with colons.
                if (ok) {
                    if (kennung.length != 0) {
                        callback.invoke(
                            JSONObject().put("ok", true).put("kennung", kennung)
                                .put("frist", payload.optLong("frist", 300000L))
                                .put("qr", "MOMUS1:" + kennung + ":" + (target as JSONObject).optString("oeffentlich"))
                        )
                        // Returns early so the error reply below is not sent as well.
                        return Unit
                    }
                }
                val fehlerTyp = payload.optString("fehler", "Gerade nicht m\u00f6glich.")
                // Every failure replies through errorResponse with the response's "fehler" text or
                // the default text.
                callback.invoke(UpdateManager.errorResponse(fehlerTyp))
            }
            else -> {
                // A result that is not a JSONObject counts as a failure and is only logged.
                val json = result as? JSONObject
                if (json != null && json.optBoolean("ok")) {
                    // apply writes asynchronously; a null push key given to putString removes the
                    // stored value, which the log reports as removed.
                    val editor = (target as SharedPreferences).edit()
                        .putString("stand", secondary as String?)
                    val pushKey = input as String?
                    editor.putString("pushkey", pushKey).apply()
                    DeviceSupport.log("[push] Pusher " + (if (pushKey == null) "entfernt" else "gesetzt"))
                } else {
                    DeviceSupport.log("[push] Pusher nicht gesetzt: " + json?.optString("fehler"))
                }
            }
        }
        // Kind 0 returns null above, and the other kinds end here with Unit.
        return Unit
    }

    /**
     * Push-settings form for kind 4: the preferences go to target, the stand value to secondary
     * and the push key to input.
     */
    constructor(
        context: SharedPreferences?,
        from: String?,
        to: String?
    ) {
        kind = 4
        target = context
        secondary = from
        input = to
    }

    /**
     * General form for kinds 1 to 3. The arguments cross over: context goes to secondary, service
     * to input and data to target.
     */
    constructor(
        context: Any?,
        service: Any?,
        data: Any?,
        kind: Int
    ) {
        this.kind = kind
        secondary = context
        input = service
        target = data
    }

    /**
     * Kind 0 form: from is the name to record, to is compared against the stored entry's name, and
     * cat is the set key the name is added to.
     */
    constructor(
        category: PushKeys,
        from: String,
        to: String,
        cat: Preferences.Key<*>
    ) {
        kind = 0
        secondary = from
        input = to
        target = cat
    }
}
