/*
 * Holds one contact chosen for attaching: its name, photo and avatar strings, a list of
 * ContactValueSelection entries, and a flag for whether the contact is a BriviRio user. It is
 * Serializable, so serializing it at runtime also requires every list entry to be serializable.
 */
package com.brivirio.messenger.common.local;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactForAttach implements Serializable {

    private String mName;
    private String mPhoto;
    private String mAvatar;
    /**
     * Starts as an empty list, so getContacts stays non-null until setContacts is passed null.
     * setContacts stores the caller's list as is, so later changes to that list show up here.
     */
    private List<ContactValueSelection> mContacts = new ArrayList<>();
    private boolean isBriviRio;

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public List<ContactValueSelection> getContacts() {
        return mContacts;
    }

    public void setContacts(List<ContactValueSelection> mContacts) {
        this.mContacts = mContacts;
    }

    public void setPhoto(String photo) {
        mPhoto = photo;
    }

    public String getPhoto(){
        return mPhoto;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String mAvatar) {
        this.mAvatar = mAvatar;
    }

    public boolean isBriviRio() {
        return isBriviRio;
    }

    public void setIsBriviRio(boolean isBriviRio) {
        this.isBriviRio = isBriviRio;
    }
}
