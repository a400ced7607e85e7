/*
 * Keeps the user's own profile in sync between a locally stored Profile setting ("my_profile") and
 * the XMPP vCard on the server. loadMyProfile reads the vCard, merges its fields into the stored
 * profile, updates the own contact and posts MyProfileLoadedEvent; saveMyProfile goes the other
 * way and writes the profile into a new vCard. Both run as jobs on the connection thread, so
 * callers learn the outcome through ResultListener and event-bus events, not return values. The
 * update* helpers each read the stored profile, change a few fields and pass it to saveMyProfile.
 * The manager references are set only in allManagersCreated, which must run before the loading,
 * saving, avatar and token methods are used.
 */
package com.brivirio.messenger.core.manager;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.brivirio.messenger.common.MapperProvider;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.local.Profile;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.APIFacade;
import com.brivirio.messenger.common.server.facade.impl.StringValueResponse;
import com.brivirio.messenger.common.server.response.TokenResponse;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.event.profile.MyAvatarUploadedEvent;
import com.brivirio.messenger.core.event.profile.MyProfileLoadedEvent;
import com.brivirio.messenger.core.event.profile.MyProfileUploadedEvent;
import com.brivirio.messenger.module.profile.ProfileAvatar;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ProfileManager extends BaseManager {

    private ContactsManager mContactsManager;
    /**
     * Phone and hash are filled lazily by their getters from settings; while the cached value is
     * blank, each call reads the setting again.
     */
    private String mMyPhone;
    private String mMyHash;
    private com.brivirio.messenger.core.manager.security.SecurityManager mSecurityManager;
    private ConnectionManager mConnectionManager;
    private APIFacade mAPIFacade;

    public ProfileManager(CoreService coreService) {
        super(coreService);
    }

    @Override
    public void allManagersCreated() {
        // These references stay null until this callback runs, so any method that uses them before
        // then fails with a NullPointerException.
        this.mContactsManager = this.mCoreService.getContactsManager();
        this.mSecurityManager = this.mCoreService.getSecurityManager();
        this.mConnectionManager = this.mCoreService.getConnectionManager();
        this.mAPIFacade = this.mCoreService.getApiFacade();
    }

    public String getMyPhone() {
        if (StringUtils.isBlank(mMyPhone)) {
            mMyPhone = mSettingsHelperPref.getSetting("my_phone", "");
        }
        return mMyPhone;
    }

    public String getMyHash() {
        if (StringUtils.isBlank(mMyHash)) {
            mMyHash = mSettingsHelperPref.getSetting("my_hash", "");
        }
        return mMyHash;
    }

    /**
     * Appends a fixed domain suffix to the hash; if no hash is stored yet, the result is the bare
     * suffix.
     */
    public String getMyJid() {
        return getMyHash() + "@messenger.example";
    }

    /**
     * Runs on the connection thread and finishes the listener exactly once: onEnd after success
     * (possibly after a key upload), onFailed after any exception.
     */
    public void loadMyProfile(@Nullable ResultListener resultListener) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    VCard vCard = mXmppClient.getVCardManager().loadVCard();
                    // The stored profile is the base, so any field left unset below keeps its
                    // local value; a fresh Profile is used when nothing is saved.
                    Profile profile = mSettingsHelperPref.getSetting("my_profile", new Profile());
                    // Uses the vCard first name when the nickname is blank.
                    profile.setNickname(StringUtils.isNotBlank(vCard.getNickName()) ? vCard.getNickName() : vCard.getFirstName());
                    profile.setEmail(vCard.getEmailHome());
                    profile.setStatus(vCard.getField("STATUS"));
                    profile.setAvatarUrl(vCard.getField("AVATAR"));

                    String pubKey = null;

                    // Three cases: a newly generated key is taken and queued for upload; a vCard
                    // without PUBKEY makes the locally stored key (if any) the one to upload;
                    // otherwise the server key overwrites the local one and nothing is uploaded.
                    String fromFile = mSecurityManager.generatePainKeysIfNeed();
                    if (fromFile != null) {
                        logger.debug("GENERATED NEW PUB KEY, OLD NOT FOUND");
                        profile.setPublicKey(fromFile);
                        pubKey = fromFile;
                    } else if (vCard.getField("PUBKEY") == null) {
                        logger.debug("VCARD PUBLIC KEY NOT FOUND");
                        pubKey = profile.getPublicKey();
                    } else {
                        profile.setPublicKey(vCard.getField("PUBKEY"));
                    }

                    // Birthdays use ddMMyyyy, so "05031990" becomes 5 March 1990; a malformed
                    // value throws ParseException, skips everything below and reports the whole
                    // load as failed, while an absent field keeps the old birthday.
                    String birthdayString = vCard.getField("BDAY");
                    if (birthdayString != null) {
                        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
                        Date date = format.parse(birthdayString);
                        profile.setBirthday(date);
                    }

                    // A decode error is only logged and keeps the previous avatar list, whereas a
                    // blank field clears it.
                    String profileAvatarsJson = vCard.getField("AVATAR_LIST");
                    if (StringUtils.isNotBlank(profileAvatarsJson)) {
                        try {
                            Type listOfAvatarsType = Types.newParameterizedType(List.class, ProfileAvatar.class);
                            JsonAdapter<List<ProfileAvatar>> listJsonAdapter = MapperProvider.getMapper().adapter(listOfAvatarsType);
                            List<ProfileAvatar> avatars = listJsonAdapter.fromJson(profileAvatarsJson);
                            profile.setProfileAvatars(avatars);
                        } catch (Exception e) {
                            logger.error("Error while decode FIELD_AVATAR_LIST", e);
                        }
                    } else {
                        profile.setProfileAvatars(null);
                    }

                    // "3600" becomes 3600L; a blank field resets to 0, and an unparsable one keeps
                    // the previous period.
                    String rotationPeriod = vCard.getField("ROTATION_PERIOD");
                    if (StringUtils.isNotBlank(rotationPeriod)) {
                        try {
                            profile.setRotationPeriod(Long.parseLong(rotationPeriod));
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("Error while decode FIELD_ROTATION_PERIOD " + rotationPeriod, e);
                        }
                    } else {
                        profile.setRotationPeriod(0L);
                    }

                    // The value is epoch milliseconds, so "0" becomes 1 January 1970 UTC; a blank
                    // field clears the start date.
                    String rotationStart = vCard.getField("ROTATION_START");
                    if (StringUtils.isNotBlank(rotationStart)) {
                        try {
                            long rotationStartLong = Long.parseLong(rotationStart);
                            Date rotationStartDate = new Date(rotationStartLong);
                            profile.setRotationStart(rotationStartDate);
                        } catch (Exception e) {
                            e.printStackTrace();
                            logger.error("Error while decode FIELD_ROTATION_START " + rotationStart, e);
                        }
                    } else {
                        profile.setRotationStart(null);
                    }

                    // The contact and stored profile are updated before the event is posted, so
                    // listeners that call getMyProfile see the new values.
                    mContactsManager.updateMyContact(profile, mSettingsHelperPref.getSetting("my_phone", ""));
                    mSettingsHelperPref.setSetting("my_profile", profile);
                    mEventBus.post(new MyProfileLoadedEvent());
                    logger.debug("my profile loaded");

                    // When a key has to be uploaded, the listener is passed on and finishes only
                    // after that save, so onEnd is not called here as well.
                    if (pubKey != null)
                        updateMyPublicKey(pubKey, resultListener);
                    else
                        if (resultListener != null) {
                            resultListener.onEnd();
                        }
                } catch (Exception e) {
                    logger.error("Error while loadStickerImage my profile", e);
                    mEventBus.post(new MyProfileLoadedEvent(e));
                    if (resultListener != null) {
                        resultListener.onFailed();
                    }
                }
            }

            @Override
            public String getLogString() {
                return "loadMyProfile()";
            }
        }, JobPriority.HIGHEST);
    }

    /**
     * A null profile means the stored profile is saved as it is, which republishes the local
     * state.
     */
    public void saveMyProfile(Profile profile1, MyProfileUploadedEvent.ProfileScope scope, ResultListener resultListener) {
        mCoreService.runOnConnectionThread(new LogRunnable() {
            @Override
            public void run() {
                try {
                    // The vCard is built from scratch, so the server copy ends up with only the
                    // fields set below; with no birthday, no BDAY field is written.
                    VCard vCard = new VCard();
                    Profile profile = profile1;
                    if(profile == null) {
                        profile = mSettingsHelperPref.getSetting("my_profile", new Profile());
                    }

                    vCard.setField("STATUS", profile.getStatus());
                    vCard.setNickName(profile.getNickname());
                    vCard.setEmailHome(profile.getEmail());
                    vCard.setField("AVATAR", profile.getAvatarUrl());
                    vCard.setField("PUBKEY", profile.getPublicKey());

                    List<ProfileAvatar> profileAvatarsWithoutOld = AvatarUtils.getAvatarsWithoutMain(profile.getProfileAvatars());
                    // A raw List adapter serializes whatever list comes back from
                    // getAvatarsWithoutMain, so that list, not the full gallery, goes into
                    // AVATAR_LIST.
                    JsonAdapter<List> listJsonAdapter = MapperProvider.getMapper().adapter(List.class);
                    String profileAvatarsToJson = listJsonAdapter.toJson(profileAvatarsWithoutOld);
                    vCard.setField("AVATAR_LIST", profileAvatarsToJson);

                    // The period is always written, as "0" when unset; the start is written as
                    // epoch milliseconds, or as null when missing, which loadMyProfile reads back
                    // as no start.
                    vCard.setField("ROTATION_PERIOD", String.valueOf(profile.getRotationPeriod()));
                    vCard.setField("ROTATION_START", profile.getRotationStart() == null ? null : String.valueOf(profile.getRotationStart().getTime()));

                    Date birthday = profile.getBirthday();
                    if (birthday != null) {
                        // This is the same pattern loadMyProfile parses, so a saved birthday reads
                        // back unchanged.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy");
                        String birthdayStr = simpleDateFormat.format(birthday);
                        vCard.setField("BDAY", birthdayStr);
                    }

                    // Local state is changed before saveVCard, so if the server save throws,
                    // settings and contact already hold the new profile while the failure event is
                    // posted.
                    mContactsManager.updateMyContact(profile, mSettingsHelperPref.getSetting("my_phone", ""));
                    mSettingsHelperPref.setSetting("my_profile", profile);
                    mXmppClient.getVCardManager().saveVCard(vCard);

                    // The scope lets listeners tell which part of the profile changed.
                    mEventBus.post(new MyProfileUploadedEvent(scope));
                    if (resultListener != null) {
                        resultListener.onEnd();
                    }
                } catch (Exception e) {
                    logger.error("Error while save my profile", e);
                    mEventBus.post(new MyProfileUploadedEvent(e));
                    if (resultListener != null) {
                        resultListener.onFailed();
                    }
                }
            }

            @Override
            public String getLogString() {
                return "saveMyProfile()";
            }
        }, JobPriority.HIGHEST);
    }

    public Profile getMyProfile() {
        return mSettingsHelperPref.getSetting("my_profile", new Profile(true));
    }

    /**
     * Compresses the image, uploads it, and then either adds the returned URL to the gallery or
     * makes it the main avatar; the outcome is reported only through MyAvatarUploadedEvent.
     */
    public void uploadMyAvatar(Uri uri, boolean toGallery) {
        try {
            if (uri.getScheme() == null) {
                uri = Uri.parse("file://" + uri.toString());
            }

            String compressedFilePath = ImageUtil.compressImage(getContext(), uri);
            File fileAvatar = new File(compressedFilePath);
            getUploadFacade().uploadAvatar(fileAvatar, new FacadeCallback<StringValueResponse>() {

                @Override
                public void onSuccess(StringValueResponse response) {
                    // The gallery branch only adds the URL to the profile from getMyProfile and
                    // sends the list in the event; no saveMyProfile call is made on this path.
                    if(toGallery) {
                        Profile myProfile = getMyProfile();
                        addToAvatarGallery(myProfile, response.getValue());

                        MyAvatarUploadedEvent myAvatarForGalleryUploadedEvent = new MyAvatarUploadedEvent(response.getValue());
                        myAvatarForGalleryUploadedEvent.setProfileAvatars(myProfile.getProfileAvatars());
                        myAvatarForGalleryUploadedEvent.setForGallery(true);
                        mEventBus.post(myAvatarForGalleryUploadedEvent);
                    } else {
                        // The main-avatar branch goes through updateMyAvatarUrl, which saves the
                        // profile with AVATAR scope.
                        updateMyAvatarUrl(response.getValue());
                        mEventBus.post(new MyAvatarUploadedEvent(response.getValue()));
                    }
                }

                @Override
                public void onError(Throwable e) {
                    logger.error("Error while upload my avatar", e);
                    // Only Exception subclasses produce a failure event; other Throwables are only
                    // logged.
                    if (e instanceof Exception) {
                        mEventBus.post(new MyAvatarUploadedEvent((Exception) e));
                    }
                }
            });

        } catch (Exception e) {
            // Failures before the upload starts, such as during compression, are only printed, so
            // no MyAvatarUploadedEvent is posted.
            e.printStackTrace();
        }
    }

    /**
     * Changes only the passed profile and creates the list on first use; each entry gets a random
     * UUID id, so adding the same URL twice yields two entries.
     */
    public void addToAvatarGallery(Profile profile, String url) {
        if(profile.getProfileAvatars() == null) {
            profile.setProfileAvatars(new ArrayList<>());
        }
        profile.getProfileAvatars().add(new ProfileAvatar(UUID.randomUUID().toString(), url, false));
    }

    /**
     * Like the helpers below, reads the stored profile, changes a few fields and saves it in the
     * background without a listener.
     */
    public void updateMyAvatarUrl(String avatarUrl) {
        Profile profile = getMyProfile();
        profile.setAvatarUrl(avatarUrl);
        saveMyProfile(profile, MyProfileUploadedEvent.ProfileScope.AVATAR, null);
    }

    public void updateAvatarGallery(List<ProfileAvatar> profileAvatars) {
        Profile profile = getMyProfile();
        profile.setProfileAvatars(profileAvatars);
        saveMyProfile(profile, MyProfileUploadedEvent.ProfileScope.AVATAR, null);
    }

    public void updateMyAvatarAndGallery(String avatarUrl, List<ProfileAvatar> profileAvatars, long avatarPeriod, Date periodStart) {
        Profile profile = getMyProfile();
        profile.setAvatarUrl(avatarUrl);
        profile.setProfileAvatars(profileAvatars);
        profile.setRotationPeriod(avatarPeriod);
        profile.setRotationStart(periodStart);
        saveMyProfile(profile, MyProfileUploadedEvent.ProfileScope.AVATAR, null);
    }

    /**
     * Uses AVATAR_INFO scope because only the rotation settings change, not the images.
     */
    public void updateAvatarGalleryData(long avatarPeriod, Date periodStart) {
        Profile profile = getMyProfile();
        profile.setRotationPeriod(avatarPeriod);
        profile.setRotationStart(periodStart);
        saveMyProfile(profile, MyProfileUploadedEvent.ProfileScope.AVATAR_INFO, null);
    }

    /**
     * Passes the listener on, so a caller of loadMyProfile is finished only after the key has been
     * saved.
     */
    public void updateMyPublicKey(String publicKey, ResultListener resultListener) {
        logger.debug("updateMyPublicKey {}", publicKey);
        Profile profile = getMyProfile();
        profile.setPublicKey(publicKey);
        saveMyProfile(profile, MyProfileUploadedEvent.ProfileScope.PUBLIC_KEY, resultListener);
    }

    public void updateMyFirebaseTokenIfNeed() {
        // Does nothing until login credentials exist.
        if (!mConnectionManager.isHasLoginPassword()) {
            return;
        }
        boolean tokenSent = mSettingsHelperPref.
                getSetting("KEY_PUSH_TOKEN_SENT_PLACEHOLDER_1.4.358", false);
        // The sent flag becomes true only in onSuccess, so a failed send is tried again on the
        // next call.
        if (tokenSent)
            return;
        String token = mSettingsHelperPref.getSetting("KEY_PUSH_TOKEN", "");
        logger.debug("try to send token for version {}, token {}", "1.4.358", token);

        mAPIFacade.saveUserToken(token, "1.4.358", new FacadeCallback<TokenResponse>() {
            @Override
            public void onSuccess(TokenResponse response) {
                logger.debug("token successfully sent, {}", token);
                mSettingsHelperPref.setSetting("KEY_PUSH_TOKEN_SENT_PLACEHOLDER_1.4.358", true);
            }

            @Override
            public void onError(Throwable e) {
                logger.error("updateMyFirebaseTokenIfNeed ", e);
            }
        });
    }
}
