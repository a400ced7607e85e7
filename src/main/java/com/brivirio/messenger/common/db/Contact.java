/*
 * Plain data holder for a contact row. It has only fields, getters, setters, a no-arg constructor,
 * an id-only constructor and a full constructor that takes every field in declaration order.
 * Unlike Call and Poll it holds no DaoSession and resolves no relations, so it behaves the same
 * whether it is attached or not.
 */
package com.brivirio.messenger.common.db;


import java.io.Serializable;
import java.util.Date;

/**
 * Entity mapped to table "CONTACT".
 * A person from the phone book and/or the server. rawId is the phone book raw contact id;
 * the columns from PUBLIC_KEY on were added by later schema steps and come last.
 */
public class Contact implements Serializable {

    /**
     * Every field is a boxed or reference type, so any of them may be null. Unboxing an unset
     * Boolean, Integer or Long value, as in if (contact.getIsMe()), throws NullPointerException.
     * All field types are serializable JDK types, so a whole contact serializes without extra
     * code.
     */
    private Long id;
    private Long rawId;
    private String name;
    private String nickname;
    private String phoneNumber;
    private String email;
    /**
     * The Date fields hold the caller's object itself: the constructor and setters store the
     * reference and the getters return it, so changing a returned Date changes this contact.
     */
    private Date birthday;
    private String status;
    private String avatarUrl;
    private Boolean isMe;
    private Boolean isBubbleContact;
    private Boolean isVip;
    private Boolean isBlocked;
    private Boolean isInPhoneBook;
    private Boolean isSubscribed;
    private Integer lastBirthdayNotif;
    private Long lastServerUpdate;
    private Date lastOnline;
    private Boolean isOnline;
    private String publicKey;
    private String userHash;
    private Boolean isExcludeMute;
    private Date avatarRotationStart;
    private Long avatarRotationPeriod;
    private String avatarsList;
    private Boolean isVerified;

    /**
     * Leaves every field null.
     */
    public Contact() {
    }

    /**
     * Sets only id; every other field stays null.
     */
    public Contact(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the field order exactly. Many arguments share a type (String, Boolean,
     * Date), so swapped arguments still compile and land in the wrong field.
     */
    public Contact(Long id, Long rawId, String name, String nickname, String phoneNumber, String email, Date birthday, String status, String avatarUrl, Boolean isMe, Boolean isBubbleContact, Boolean isVip, Boolean isBlocked, Boolean isInPhoneBook, Boolean isSubscribed, Integer lastBirthdayNotif, Long lastServerUpdate, Date lastOnline, Boolean isOnline, String publicKey, String userHash, Boolean isExcludeMute, Date avatarRotationStart, Long avatarRotationPeriod, String avatarsList, Boolean isVerified) {
        this.id = id;
        this.rawId = rawId;
        this.name = name;
        this.nickname = nickname;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.birthday = birthday;
        this.status = status;
        this.avatarUrl = avatarUrl;
        this.isMe = isMe;
        this.isBubbleContact = isBubbleContact;
        this.isVip = isVip;
        this.isBlocked = isBlocked;
        this.isInPhoneBook = isInPhoneBook;
        this.isSubscribed = isSubscribed;
        this.lastBirthdayNotif = lastBirthdayNotif;
        this.lastServerUpdate = lastServerUpdate;
        this.lastOnline = lastOnline;
        this.isOnline = isOnline;
        this.publicKey = publicKey;
        this.userHash = userHash;
        this.isExcludeMute = isExcludeMute;
        this.avatarRotationStart = avatarRotationStart;
        this.avatarRotationPeriod = avatarRotationPeriod;
        this.avatarsList = avatarsList;
        this.isVerified = isVerified;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRawId() {
        return rawId;
    }

    public void setRawId(Long rawId) {
        this.rawId = rawId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Setters store values as given; nothing here checks the format of the phone number, email or
     * any other field.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /**
     * Returns the Boolean object, which is null when unset; Boolean.TRUE.equals(contact.getIsMe())
     * treats null as false without unboxing.
     */
    public Boolean getIsMe() {
        return isMe;
    }

    public void setIsMe(Boolean isMe) {
        this.isMe = isMe;
    }

    public Boolean getIsBubbleContact() {
        return isBubbleContact;
    }

    public void setIsBubbleContact(Boolean isBubbleContact) {
        this.isBubbleContact = isBubbleContact;
    }

    public Boolean getIsVip() {
        return isVip;
    }

    public void setIsVip(Boolean isVip) {
        this.isVip = isVip;
    }

    public Boolean getIsBlocked() {
        return isBlocked;
    }

    public void setIsBlocked(Boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public Boolean getIsInPhoneBook() {
        return isInPhoneBook;
    }

    public void setIsInPhoneBook(Boolean isInPhoneBook) {
        this.isInPhoneBook = isInPhoneBook;
    }

    public Boolean getIsSubscribed() {
        return isSubscribed;
    }

    public void setIsSubscribed(Boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public Integer getLastBirthdayNotif() {
        return lastBirthdayNotif;
    }

    public void setLastBirthdayNotif(Integer lastBirthdayNotif) {
        this.lastBirthdayNotif = lastBirthdayNotif;
    }

    public Long getLastServerUpdate() {
        return lastServerUpdate;
    }

    public void setLastServerUpdate(Long lastServerUpdate) {
        this.lastServerUpdate = lastServerUpdate;
    }

    public Date getLastOnline() {
        return lastOnline;
    }

    public void setLastOnline(Date lastOnline) {
        this.lastOnline = lastOnline;
    }

    public Boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getUserHash() {
        return userHash;
    }

    public void setUserHash(String userHash) {
        this.userHash = userHash;
    }

    public Boolean getIsExcludeMute() {
        return isExcludeMute;
    }

    public void setIsExcludeMute(Boolean isExcludeMute) {
        this.isExcludeMute = isExcludeMute;
    }

    public Date getAvatarRotationStart() {
        return avatarRotationStart;
    }

    public void setAvatarRotationStart(Date avatarRotationStart) {
        this.avatarRotationStart = avatarRotationStart;
    }

    public Long getAvatarRotationPeriod() {
        return avatarRotationPeriod;
    }

    public void setAvatarRotationPeriod(Long avatarRotationPeriod) {
        this.avatarRotationPeriod = avatarRotationPeriod;
    }

    public String getAvatarsList() {
        return avatarsList;
    }

    public void setAvatarsList(String avatarsList) {
        this.avatarsList = avatarsList;
    }

    public Boolean getIsVerified() {
        return isVerified;
    }

    public void setIsVerified(Boolean isVerified) {
        this.isVerified = isVerified;
    }

}
