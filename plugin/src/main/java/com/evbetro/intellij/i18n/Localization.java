/*
 * Looks up user-facing text by key in the "messages" resource bundle for the US locale, which
 * initialize() loads once, and can fill MessageFormat placeholders from arguments.
 */
package com.evbetro.intellij.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localization {

    private static ResourceBundle BUNDLE;

    /**
     * Repeated calls keep the first bundle loaded. If bind runs before this, the bundle is still
     * null and the single-key bind returns the "!NullReference: key!" marker.
     */
    public static void initialize() {
        if (BUNDLE != null) {
            return;
        }
        BUNDLE = ResourceBundle.getBundle("messages", Locale.US,
                Localization.class.getClassLoader());
    }

    public static String bind(String key) {
        try {
            return BUNDLE.getString(key);

        } catch (MissingResourceException e) {
            return "[UNLOCALIZED: " + key;
        } catch (NullPointerException e) {
            return "!NullReference: " + key + "!";
        }
    }

    public static String bind(String key, Object... args) {
        try {
            return MessageFormat.format(bind(key), args);
        } catch (MissingResourceException e) {
            return key;
        } catch (NullPointerException e) {
            return "!" + key + "!";
        }
    }
}
