/*
 * Holds one contact value with its ContactType and two flags, selection and app membership, as a
 * Serializable object whose flags callers change through the setters.
 */
package com.brivirio.messenger.common.local;

import com.brivirio.messenger.core.extension.attachment.ContactType;

import java.io.Serializable;

/**
 * One value of a phone book contact offered for attaching, with the user's choice. Values start
 * selected; the user unticks the ones to leave out.
 */
public class ContactValueSelection implements Serializable {

    /**
     * Serializing an instance needs a serializable ContactType whenever mType is not null.
     */
    private ContactType mType;
    private String mValue;
    /**
     * Stays false until setIsBriviRio is called; nothing in this class works it out.
     */
    private boolean mIsBriviRio;
    private boolean mIsSelected = true;

    public ContactValueSelection(ContactType type, String value) {
        mType = type;
        mValue = value;
    }

    public ContactType getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * True when the phone number belongs to a user of the app.
     */
    public boolean isBriviRio() {
        return mIsBriviRio;
    }

    public void setIsBriviRio(boolean isBriviRio) {
        mIsBriviRio = isBriviRio;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
