/*
 * One value of a contact card: a ContactType, the value as text and a flag. It is serializable on
 * its own and does not extend AttachmentBase. The no-argument constructor leaves the type and
 * value null and the flag false. Setters store their values without checks.
 */
package com.brivirio.messenger.core.extension.attachment;

import java.io.Serializable;

/**
 * One value of a shared contact card: a phone number, e-mail, organisation or web address, and
 * whether that phone number belongs to a user of the app.
 */
public class ContactItem implements Serializable {

    private ContactType type;
    private String value;
    private boolean isBriviRio;

    public ContactItem() {
    }

    public ContactItem(ContactType type, String value, boolean isBriviRio) {
        this.type = type;
        this.value = value;
        this.isBriviRio = isBriviRio;
    }

    public ContactType getType() {
        return type;
    }

    public void setType(ContactType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isBriviRio() {
        return isBriviRio;
    }

    /**
     * The setter keeps the flag's full name, setIsBriviRio, while the getter is isBriviRio.
     */
    public void setIsBriviRio(boolean isBriviRio) {
        this.isBriviRio = isBriviRio;
    }
}
