/*
 * Chooses the SystemMessageSet subclass for a language by comparing its short code with each known
 * constant's code in turn, and returns a new instance bound to the given ContactsManager. A code
 * that matches none falls back to English.
 */
package com.brivirio.messenger.module.localization.systemmessages;

import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.module.localization.Language;

public class SystemMessageLocalizer {

    public static SystemMessageSet getSystemMessageSet(ContactsManager contactsManager, Language language) {

        // Comparing codes rather than constants means the result follows the codes as they stand;
        // if SYSTEM's code had been set to "de", SYSTEM would get the German set. A null language
        // throws here.
        if (language.getShortLocaleName().equals(Language.RU.getShortLocaleName())) {
            return new SystemMessageSetRussian(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.DE.getShortLocaleName())) {
            return new SystemMessageSetGerman(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.EN.getShortLocaleName())) {
            return new SystemMessageSetEnglish(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.FR.getShortLocaleName())) {
            return new SystemMessageSetFrance(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.CH.getShortLocaleName())) {
            return new SystemMessageSetChina(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.ES.getShortLocaleName())) {
            return new SystemMessageSetSpanish(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.TK.getShortLocaleName())) {
            return new SystemMessageSetTurkish(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.IT.getShortLocaleName())) {
            return new SystemMessageSetItalian(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.AR.getShortLocaleName())) {
            return new SystemMessageSetArabic(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.PT.getShortLocaleName())) {
            return new SystemMessageSetPortuguese(contactsManager);
        }
        if (language.getShortLocaleName().equals(Language.HU.getShortLocaleName())) {
            return new SystemMessageSetHungarian(contactsManager);
        }
        // Reached by SYSTEM while its code is empty, since no other constant starts with an empty
        // code.
        return new SystemMessageSetEnglish(contactsManager);
    }
}
