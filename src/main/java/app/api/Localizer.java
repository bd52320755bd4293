/*
 * Translates the app's German strings into English when the chosen language, or the device
 * language if none is chosen, is not German. setLanguage stores an explicit choice or null, and
 * translate reads it on every call, so a change applies to the next lookup.
 */
package app.api;

import java.util.Locale;
import java.util.Map;

public abstract class Localizer {
    /**
     * volatile so a change made on one thread is seen by translate on other threads; null means
     * follow the device locale.
     */
    public static volatile String language;
    public static final Object translations;

    public static String translate(String str) {
        String languageS = language;
        if (languageS == null) {
            // No explicit choice: German for German devices, English otherwise.
            if ("de".equals(Locale.getDefault().getLanguage())) {
                languageS = "de";
            } else {
                languageS = "en";
            }
        }
        // Example: with language en, translate("Anrufe") returns Calls; strings missing from the
        // table, and every lookup in German, return the input unchanged.
        if (languageS.equals("en")) {
            String translated = (String) ((Map) translations).get(str);
            if (translated != null) {
                str = translated;
            }
        }
        return str;
    }

    public static boolean setLanguage(String str) {
        // Any value other than de or en, including null, resets to following the device; returns
        // true only when the stored value actually changed.
        if (str == null || !str.equals("de") && !str.equals("en")) {
            str = null;
        }
        if (java.util.Objects.equals(str, language)) {
            return false;
        }
        language = str;
        return true;
    }

    static {
        translations = kotlin.collections.MapsKt.mapOf(new kotlin.Pair[]{new kotlin.Pair("Nachrichten", "Messages"), new kotlin.Pair("Anrufe", "Calls"), new kotlin.Pair("Laufendes Gespräch", "Ongoing call"), new kotlin.Pair("Neue Nachrichten holen", "Fetching new messages"), new kotlin.Pair("Holt neue Nachrichten", "Fetching new messages"), new kotlin.Pair("Neue Nachricht", "New message"), new kotlin.Pair("Neuigkeiten", "News"), new kotlin.Pair("Du", "You"), new kotlin.Pair("Anruf", "Call"), new kotlin.Pair("Videoanruf", "Video call"), new kotlin.Pair("Momus-Anruf", "Momus call"), new kotlin.Pair("Momus-Videoanruf", "Momus video call"), new kotlin.Pair("Bild", "Photo"), new kotlin.Pair("Video", "Video"), new kotlin.Pair("Datei", "File"), new kotlin.Pair("Sticker", "Sticker"), new kotlin.Pair("Annehmen", "Accept"), new kotlin.Pair("Ablehnen", "Decline"), new kotlin.Pair("Auflegen", "Hang up")});
    }
}
