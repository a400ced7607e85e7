/*
 * Fluent builder for Contact: initDefaults creates the contact with neutral defaults, the with
 * methods set identity, avatar, key and flag fields one at a time, and build returns that same
 * instance. Any with call made before initDefaults throws NullPointerException, since it writes
 * through the field that initDefaults fills.
 */
package com.brivirio.messenger.core.builder;

import com.brivirio.messenger.common.db.Contact;

// Use initDefaults() to start the builder with default values
public class ContactBuilder {

    private Contact mContact;

    /**
     * Each run replaces any contact built earlier. Every flag, including verified, online and
     * blocked, starts false, and the counters and rotation period start at zero. Last online, the
     * avatar list and the rotation start are null.
     */
    public ContactBuilder initDefaults(){
        mContact = new Contact();

        mContact.setIsBubbleContact(false);
        mContact.setIsMe(false);
        mContact.setIsVip(false);
        mContact.setIsBlocked(false);
        mContact.setIsInPhoneBook(false);
        mContact.setIsSubscribed(false);
        mContact.setLastBirthdayNotif(0);
        mContact.setLastServerUpdate(0l);
        mContact.setLastOnline(null);
        mContact.setIsOnline(false);
        mContact.setIsExcludeMute(false);
        mContact.setAvatarsList(null);
        mContact.setAvatarRotationPeriod(0l);
        mContact.setAvatarRotationStart(null);
        mContact.setIsVerified(false);

        return this;
    }

    public ContactBuilder withName(String name){
        mContact.setName(name);
        return  this;
    }

    public ContactBuilder withUserHash(String userHash){
        mContact.setUserHash(userHash);
        return  this;
    }

    public ContactBuilder withNickname(String nick){
        mContact.setNickname(nick);
        return  this;
    }

    public ContactBuilder withPhoneNumber(String phoneNumber){
        mContact.setPhoneNumber(phoneNumber);
        return  this;
    }

    public ContactBuilder withRawId(Long rawId){
        mContact.setRawId(rawId);
        return  this;
    }

    public ContactBuilder withAvatar(String avatarUrl){
        mContact.setAvatarUrl(avatarUrl);
        return  this;
    }

    public ContactBuilder withIsMe(boolean isMe){
        mContact.setIsMe(isMe);
        return  this;
    }

    public ContactBuilder withInPhoneBook(boolean isInPhoneBook){
        mContact.setIsInPhoneBook(isInPhoneBook);
        return  this;
    }

    public ContactBuilder withIsBubbleContact(boolean isBubbleContact){
        mContact.setIsBubbleContact(isBubbleContact);
        return  this;
    }

    public ContactBuilder withPublicKey(String key){
        mContact.setPublicKey(key);

        return this;
    }
    /**
     * No copy is made, so calling with methods after build still changes the returned Contact.
     */
    public Contact build(){
        return  mContact;
    }
}
