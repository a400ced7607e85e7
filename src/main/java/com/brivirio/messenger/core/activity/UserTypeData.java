/*
 * Carries one mutable record that pairs a bubble and a contact with a boolean isType flag and an
 * UploadingStateExtension.Type. The constructor fixes the bubble and the contact, while the flag
 * and the upload type can be replaced through setters afterwards.
 */
package com.brivirio.messenger.core.activity;

import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.core.extension.UploadingStateExtension;

public class UserTypeData{
    private Bubble bubble;
    private Contact contact;
    private boolean isType;
    private UploadingStateExtension.Type uploadingType;


    public UserTypeData(Bubble bubble, Contact contact, boolean isType, UploadingStateExtension.Type uploadingType) {
        this.bubble = bubble;
        this.contact = contact;
        this.isType = isType;
        this.uploadingType = uploadingType;
    }

    public Bubble getBubble() {
        return bubble;
    }

    public void setType(boolean type) {
        isType = type;
    }

    public boolean isType() {
        return isType;
    }

    public Contact getContact() {
        return contact;
    }

    public UploadingStateExtension.Type getUploadingType() {
        return uploadingType;
    }

    public void setUploadingType(UploadingStateExtension.Type uploadingType) {
        this.uploadingType = uploadingType;
    }

    @Override
    public String toString() {
        // Only the two mutable fields are printed; the bubble and the contact are left out of the
        // text.
        return "UserTypeData{" +
                "isType=" + isType +
                ", uploadingType=" + uploadingType +
                '}';
    }
}
