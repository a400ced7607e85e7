/*
 * Holds a shared-contacts attachment: an avatar string, a list of ContactItem entries and a flag,
 * passed along with the sender jid that goes to AttachmentBase. getType always reports CONTACT.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

import java.util.List;

public class AttachmentContact extends AttachmentBase {

    private String avatar;
    private boolean isBriviRio;
    private List<ContactItem> contacts;

    public AttachmentContact() {}

    public AttachmentContact(String jidFrom, String avatar, List<ContactItem> contacts, boolean isBriviRio) {
        super(jidFrom);
        this.avatar = avatar;
        // The caller's list is kept as is, not copied, so later changes to that list show up in
        // this attachment, and getContacts hands out the same list.
        this.contacts = contacts;
        this.isBriviRio = isBriviRio;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean getIsBriviRio() {
        return isBriviRio;
    }

    public void setIsBriviRio(boolean briviRio) {
        isBriviRio = briviRio;
    }

    public List<ContactItem> getContacts() {
        return contacts;
    }

    public void setContacts(List<ContactItem> contacts) {
        this.contacts = contacts;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.CONTACT;
    }
}
