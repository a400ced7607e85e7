/*
 * Plain data holder for the user's profile, with a getter and setter for every field, so the JSON
 * mapper reads and writes it field by field. The transient blank flag is the only state that is
 * not stored, and the constructors decide it: the no-argument one gives a real profile,
 * Profile(true) the placeholder. Avatar rotation is described jointly by profileAvatars,
 * rotationPeriod and rotationStart.
 */
package com.brivirio.messenger.common.local;

import com.brivirio.messenger.module.profile.ProfileAvatar;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The user's own profile, stored as JSON under the "my_profile" setting and mirrored in the
 * vCard on the server. Dates are written by the shared mapper as epoch milliseconds.
 */
public class Profile implements Serializable {

    /**
     * Declared explicitly, so Java serialization does not derive the version from the class shape,
     * and adding a field keeps older serialized forms readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Marks a placeholder that stands for "no profile stored yet". It is never written to JSON,
     * so every stored profile reads back as not blank.
     */
    private transient boolean mBlank;

    private String nickname;
    private String email;
    private String status;
    private String avatarUrl;
    private String publicKey;
    private Date birthday;
    private List<ProfileAvatar> profileAvatars;
    /**
     * Interval of the avatar rotation, 0 when the avatars do not rotate.
     */
    private long rotationPeriod;
    private Date rotationStart;

    /**
     * Delegates with false, so a profile built this way reports isBlank() as false.
     */
    public Profile() {
        this(false);
    }

    /**
     * @param blank true for the placeholder returned when no profile is stored
     */
    public Profile(boolean blank) {
        mBlank = blank;
    }

    /**
     * The placeholder has every field unset, meaning nulls and 0 for rotationPeriod, so callers
     * can test this before reading fields.
     */
    public boolean isBlank() {
        return mBlank;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public List<ProfileAvatar> getProfileAvatars() {
        return profileAvatars;
    }

    public void setProfileAvatars(List<ProfileAvatar> profileAvatars) {
        this.profileAvatars = profileAvatars;
    }

    public long getRotationPeriod() {
        return rotationPeriod;
    }

    public void setRotationPeriod(long rotationPeriod) {
        this.rotationPeriod = rotationPeriod;
    }

    public Date getRotationStart() {
        return rotationStart;
    }

    public void setRotationStart(Date rotationStart) {
        this.rotationStart = rotationStart;
    }

    @Override
    public String toString() {
        // Leaves out publicKey and profileAvatars; blank shows the transient flag, which is not
        // stored.
        return "Profile{" +
                "nickname='" + nickname + '\'' +
                ", email='" + email + '\'' +
                ", status='" + status + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", birthday=" + birthday +
                ", rotationPeriod=" + rotationPeriod +
                ", rotationStart=" + rotationStart +
                ", blank=" + mBlank +
                '}';
    }
}
