/*
 * Drives the two-step SMS sign-in: requestCode sends the phone number and sigIn sends the received
 * code, both through SignInFacade. Results go to the registered RequestCodeCallback or
 * SingInCallback. The phone number is kept in memory and in the "my_phone" setting, so sigIn can
 * still find it in a rebuilt model. A successful sign-in keeps the password in memory and in the
 * token keeper, and stores the hash in settings. One mIsWorking flag is shared by both steps, so
 * this model runs only one server call at a time.
 */
package com.brivirio.messenger.module.signin;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.SignInFacade;
import com.brivirio.messenger.common.server.facade.impl.SignInResponse;
import com.brivirio.messenger.common.server.response.ResponseStatus;
import com.brivirio.messenger.utils.StringUtils;

import java.util.Date;

import org.slf4j.Logger;

public class SignInModel {

    private static final Logger logger = LoggerProvider.getLogger(SignInModel.class);

    private SignInFacade mSignInFacade;
    private SettingsHelperPref mSettingsHelperPref;

    private String mPhone;
    private String mPassword;
    private RequestCodeCallback mRequestCodeCallback;
    private SingInCallback mSingInCallback;

    /**
     * Set before a facade call and cleared in both the success and error branches; a call made
     * while it is true is dropped with only a debug log and no callback. Volatile so that a write
     * from a facade callback is visible to the next caller's check.
     */
    private volatile boolean mIsWorking;

    public SignInModel(final SignInFacade signInFacade, final SettingsHelperPref settingsHelperPref) {
        mSignInFacade = signInFacade;
        mSettingsHelperPref = settingsHelperPref;
    }

    /**
     * Sets the callback notified about the result of the SMS code request
     */
    public void setRequestCodeCallback(final RequestCodeCallback requestCodeCallback) {
        mRequestCodeCallback = requestCodeCallback;
    }

    /**
     * Sets the callback notified about the result of signing in with the SMS code
     */
    public void setSingInCallback(final SingInCallback singInCallback) {
        mSingInCallback = singInCallback;
    }

    public String getPhone() {
        // Falls back to the stored phone when the in-memory value is blank, as in a model that
        // never ran requestCode.
        if (StringUtils.isBlank(mPhone)) {
            mPhone = mSettingsHelperPref.getSetting("my_phone", "");
        }

        return mPhone;
    }

    public String getPassword() {
        return mPassword;
    }

    public void requestCodeAgain() {
        // Resends to the last persisted number rather than to mPhone.
        requestCode(mSettingsHelperPref.getSetting("my_phone", ""));
    }

    public void requestCode(String phone) {
        if (mIsWorking) {
            logger.debug("requestCode already working");
            return;
        }

        mPhone = phone;

        // The number and the request time in milliseconds are saved before the facade call, so
        // they stay saved even if the request later fails.
        mSettingsHelperPref.setSetting("my_phone", phone);
        mSettingsHelperPref.setSetting("key_sms_request_time", new Date().getTime());

        mIsWorking = true;

        mSignInFacade.requestCode(phone, new FacadeCallback<ResponseStatus>() {
            @Override
            public void onSuccess(final ResponseStatus response) {
                if (response.isOk()) {
                    // The callback is null while no screen is registered, for example between the
                    // phone screen's onPause and onResume; the result is then dropped, but the
                    // flag is still cleared.
                    if (mRequestCodeCallback != null) {
                        mRequestCodeCallback.onCodeRequested();
                    }
                } else {
                    // A not-ok status is reported to the listener as a code error.
                    logger.error("requestCode response not ok");
                    if (mRequestCodeCallback != null) {
                        mRequestCodeCallback.onCodeError(null);
                    }
                }

                mIsWorking = false;
            }

            @Override
            public void onError(final Throwable e) {
                if (mRequestCodeCallback != null) {
                    mRequestCodeCallback.onCodeError(e);
                }

                mIsWorking = false;
            }
        });
    }

    public void sigIn(final String code) {
        if (mIsWorking) {
            logger.debug("sigIn already working");
            return;
        }

        mIsWorking = true;
        // getPhone supplies the number saved by requestCode, reading it from settings if this
        // model instance never saw it.
        mSignInFacade.signIn(getPhone(), code, new FacadeCallback<SignInResponse>() {

            @Override
            public void onSuccess(final SignInResponse response) {
                final String password = response.getPassword();
                final String hash = response.getHash();

                // Success needs both a non-blank password and a non-blank hash; a response missing
                // either is reported as onSignError(null), so listeners must accept a null
                // throwable.
                if (StringUtils.isNotBlank(password) && StringUtils.isNotBlank(hash)) {
                    mPassword = password;
                    BriviRioApplication.getInstance().getCoreService().getTokenKeeper().setPassword(password);

                    mSettingsHelperPref.setSetting("my_hash", hash);

                    if (mSingInCallback != null) {
                        mSingInCallback.onSignIn();
                    }
                } else {
                    if (mSingInCallback != null) {
                        mSingInCallback.onSignError(null);
                    }
                }

                mIsWorking = false;
            }

            @Override
            public void onError(final Throwable e) {
                if (mSingInCallback != null) {
                    mSingInCallback.onSignError(e);
                }

                mIsWorking = false;
            }
        });
    }


    public interface RequestCodeCallback {
        void onCodeRequested();

        void onCodeError(Throwable e);
    }

    public interface SingInCallback {
        void onSignIn();

        void onSignError(Throwable e);
    }
}
