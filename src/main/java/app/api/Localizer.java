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
        translations = B0.t_2.r(new A0.d_2[]{new A0.d_2("Nachrichten", "Messages"), new A0.d_2("Anrufe", "Calls"), new A0.d_2("Laufendes Gespräch", "Ongoing call"), new A0.d_2("Neue Nachrichten holen", "Fetching new messages"), new A0.d_2("Holt neue Nachrichten", "Fetching new messages"), new A0.d_2("Neue Nachricht", "New message"), new A0.d_2("Neuigkeiten", "News"), new A0.d_2("Du", "You"), new A0.d_2("Anruf", "Call"), new A0.d_2("Videoanruf", "Video call"), new A0.d_2("Momus-Anruf", "Momus call"), new A0.d_2("Momus-Videoanruf", "Momus video call"), new A0.d_2("Bild", "Photo"), new A0.d_2("Video", "Video"), new A0.d_2("Datei", "File"), new A0.d_2("Sticker", "Sticker"), new A0.d_2("Annehmen", "Accept"), new A0.d_2("Ablehnen", "Decline"), new A0.d_2("Auflegen", "Hang up")});
    }
}
