/*
 * Enumerates the languages the app offers, each pairing a short locale code with a string resource
 * for its display name; SYSTEM carries an empty code. Enum constants are single instances, so a
 * code or description set on one is seen by every caller that holds it.
 */
package com.brivirio.messenger.module.localization;

import com.brivirio.messenger.R;

public enum Language {
        SYSTEM("", R.string.language_system),
        EN("en", R.string.language_english),
        DE("de", R.string.language_german),
        RU("ru", R.string.language_russian),
        FR("fr", R.string.language_france),
        CH("ch", R.string.language_china),
        ES("es", R.string.language_spanish),
        TK("tk", R.string.language_turkish),
        IT("it", R.string.language_italian),
        AR("ar", R.string.language_arabic),
        PT("pt", R.string.language_portuguese),
        HU("hu", R.string.language_hungarian);

    private final int langNameResId;
    /**
     * Mutable despite living on an enum constant: the pickers and SystemMessageLocalizer match
     * languages by this code, so changing it changes which row is checked and which message set is
     * chosen.
     */
    private String shortLocaleName;
    /**
     * Null until set; the pickers show it as SYSTEM's title in place of the resource string.
     */
    private String description;

    Language(String shortLocaleName,
             int langNameResId) {
        this.shortLocaleName = shortLocaleName;
        this.langNameResId = langNameResId;
    }

    public int getLangNameResId() {
        return langNameResId;
    }

    public String getShortLocaleName() {
        return shortLocaleName;
    }

    public void setShortLocaleName(String shortLocaleName) {
        this.shortLocaleName = shortLocaleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
