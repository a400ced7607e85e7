/*
 * Drives the sign-in step where the user enters the six-digit SMS code. Continue is enabled only
 * for a six-character code, and the code goes to the hosting activity's SignInModel. A successful
 * sign-in leads to a profile load and then to the profile screen. A countdown, computed from a
 * request time kept in settings, shows the remaining wait and swaps to a Resend button at zero.
 * Model callbacks and event-bus registration are attached in onResume and removed in onPause, so
 * results reach only a resumed fragment. A flag set in the permission result makes the next
 * onResume switch screens.
 */
package com.brivirio.messenger.module.signin;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.event.profile.MyProfileLoadedEvent;
import com.brivirio.messenger.core.manager.ConnectionManager;
import com.brivirio.messenger.core.manager.ProfileManager;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.CommonUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.ErrorUtils;
import com.brivirio.messenger.utils.PermissionUtil;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;

public class SignInSmsCodeFragment extends BaseFragment implements SignInModel.SingInCallback,
        SignInModel.RequestCodeCallback {

    /**
     * Request code passed with the contacts permission request and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_READ_CONTACTS = 41;

    private static final int SMS_CODE_LENGTH = 6;

    private static final int TIMER_VALUE_MINUTES = 5;
    /**
     * 5 * 1000 * 60 = 300000 ms, the wait between a code request and when Resend is offered.
     */
    private static final int TIMER_VALUE_MILLISECONDS = TIMER_VALUE_MINUTES * 1000 * 60;

    private static final int ONE_SECOND_IN_MILLISECOND = 1000;

    @Bind(R.id.smsCounter)
    TextView mTimerView;

    @Bind(R.id.resendButton)
    Button mResendButton;

    @Bind(R.id.smsCode)
    protected TextInputLayout mSmsCodeView;

    @Bind(R.id.continueButton)
    protected View mContinueButton;

    /**
     * Set once the contacts permission dialog returns, whether granted or denied; the next
     * onResume clears it and moves to the profile screen instead of re-attaching model callbacks.
     */
    private boolean mIsContactsPermissionRequested;
    /**
     * Milliseconds left on the countdown; the timer runnable lowers it by one second per tick.
     */
    private long mDoneTime;
    /**
     * Epoch milliseconds of the last code request, read from settings; it is 0 when no value has
     * been stored.
     */
    private long mSmsRequestTime;
    /**
     * MessageFormat pattern that receives the mm:ss remaining-time string as its argument.
     */
    private String mTimerTemplate;
    private SettingsHelperPref mSettingsHelperPref;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so that both are ready before onCreateView starts the timer.
        mTimerTemplate = getString(R.string.sign_in_sms_timer_template);
        mSettingsHelperPref = BriviRioApplication.getInstance().getSettingsHelperPref();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_sms, container, false);
        ButterKnife.bind(this, view);
        // Re-checks the code length on every edit, so Continue follows the text as it is typed or
        // pasted.
        mSmsCodeView.getEditText().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                updateContinueEnabled();
            }
        });
        // The Handler is created on the thread running onCreateView, so each tick runs on that
        // same UI thread and may touch views.
        mTimerHandler = new Handler();
        mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick subtracts a fixed second instead of re-reading the clock, for example
                // 300000 becomes 299000 and is shown as 04:59.
                mDoneTime -= ONE_SECOND_IN_MILLISECOND;
                if (mDoneTime > 0) {
                    String dateString = DateTimeUtils.dateToString(new Date(mDoneTime), "mm:ss");
                    mTimerView.setText(MessageFormat.format(mTimerTemplate, dateString));
                    // Reposts itself, and the chain stops only when mDoneTime reaches zero or
                    // below, at which point Resend replaces the counter.
                    mTimerHandler.postDelayed(this, ONE_SECOND_IN_MILLISECOND);
                } else
                    enableTimer(false);
            }
        };
        initTimer();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because onResume registers too, and registering the same subscriber twice would
        // fail or duplicate delivery.
        if (!getCoreService().getEventBus().isRegistered(this))
            getCoreService().getEventBus().register(this);

        BriviRioApplication.getInstance().setForeground(true);
        getCoreService().getConnectionManager().tryConnect("SignInSmsCodeFragment onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!getCoreService().getEventBus().isRegistered(this))
            getCoreService().getEventBus().register(this);
        // Runs on the resume that follows the permission dialog, so the screen switch happens only
        // after that dialog has closed.
        if (mIsContactsPermissionRequested) {
            mIsContactsPermissionRequested = false;
            ((SignInActivity) getActivity()).switchContent(new SignInProfileFragment(), true);
        } else {
            getModel().setSingInCallback(this);
            getModel().setRequestCodeCallback(this);
            // Refreshes Continue in case the text changed while callbacks were detached.
            updateContinueEnabled();
        }
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onStart or onResume, and the model callbacks are cleared
        // with it.
        getCoreService().getEventBus().unregister(this);
        getModel().setSingInCallback(null);
        getModel().setRequestCodeCallback(null);
        super.onPause();
    }

    private void updateContinueEnabled() {
        String code = mSmsCodeView.getEditText().getText().toString();
        // toString never returns null, so only the length matters: "12345" leaves Continue
        // disabled and "123456" enables it.
        boolean enable = code != null && code.length() == SMS_CODE_LENGTH;
        mContinueButton.setEnabled(enable);
    }

    private SignInModel getModel() {
        // Assumes the fragment is hosted by SignInActivity, which owns the SignInModel shared
        // across the sign-in steps.
        return ((SignInActivity) getActivity()).getSignInModel();
    }

    @Override
    public void onSignIn() {
        ConnectionManager connectionManager = getCoreService().getConnectionManager();
        ProfileManager profileManager = getCoreService().getProfileManager();
        // When offline, this only starts a connection attempt and no profile load begins here;
        // when online, the load's result arrives as a MyProfileLoadedEvent.
        if (!connectionManager.isConnected())
            connectionManager.tryConnect("SignInSmsCodeFragment onSignIn");
        else
            profileManager.loadMyProfile(null);
    }

    /**
     * Finishes sign-in after the profile load. With contacts permission, it imports the phone
     * book, runs bubble discovery unless the setting says it is done, and switches to the profile
     * screen. Without permission, it asks for it and waits for onRequestPermissionsResult.
     */
    public void onEventMainThread(MyProfileLoadedEvent event) {
        boolean isOk = event.isOk();
        logger.debug("onEventMainThread MyProfileLoadedEvent ok {}", isOk);
        if (isOk) {
            if (PermissionUtil.isCanReadContacts(getContext())) {
                getCoreService().getContactsManager().updateFromPhoneBook();
                // Defaults to false, so discovery runs on each sign-in until the setting is stored
                // as true.
                if (!mSettingsHelperPref.getSetting("KEY_BUBBLES_DISCOVERED", false)) {
                    getCoreService().getBubbleManager().discoveryBubblesFromServer();
                }
                ((SignInActivity) getActivity()).switchContent(new SignInProfileFragment(), true);
            } else
                PermissionUtil.requestPermissionForReadContacts(this, REQUEST_CODE_READ_CONTACTS);

        } else
            CommonUtil.showMessage(getContext(), R.string.service_not_available);
        // Re-enables the code field and Continue in every branch, including failure, so the user
        // can retry.
        showProgress(false);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_READ_CONTACTS:
                // Either branch sets the flag below, so a denial still moves on to the profile
                // screen, just without the phone-book import.
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    getCoreService().getContactsManager().updateFromPhoneBook();
                    if (!mSettingsHelperPref.getSetting("KEY_BUBBLES_DISCOVERED", false)) {
                        getCoreService().getBubbleManager().discoveryBubblesFromServer();
                    }
                } else
                    Toast.makeText(getContext(), getString(R.string.contacts_permission_denied), Toast.LENGTH_LONG).show();
                mIsContactsPermissionRequested = true;
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(SmsCodeEvent event) {
        // Fills the field from the event and submits at once, without the six-character check that
        // gates Continue.
        mSmsCodeView.getEditText().setText(event.getData());
        requestPassword();
    }

    @Override
    public void onSignError(Throwable t) {
        logger.error("onSignError", t);
        showProgress(false);
        // A toast is shown only when parseErrors yields non-empty text; otherwise the failure is
        // only logged.
        String error = ErrorUtils.parseErrors(getContext(), t);
        if (!TextUtils.isEmpty(error))
            Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
    }

    @OnClick(R.id.continueButton)
    protected void onContinue() {
        requestPassword();
    }

    @OnClick(R.id.resendButton)
    protected void onResendSms() {
        // The outcome comes back through onCodeRequested or onCodeError.
        getModel().requestCodeAgain();
    }

    private void requestPassword() {
        // The code field and Continue are disabled before the request is sent, so the code cannot
        // be submitted twice. Success arrives in onSignIn and failure in onSignError, which
        // re-enables them.
        showProgress(true);
        AndroidUtil.hideSoftKeyBoard(getActivity());
        String code = mSmsCodeView.getEditText().getText().toString();
        getModel().sigIn(code);
    }

    /**
     * true disables the code field and Continue, false enables both again.
     */
    private void showProgress(boolean mBusy) {
        mSmsCodeView.getEditText().setEnabled(!mBusy);
        mContinueButton.setEnabled(!mBusy);
    }

    private long getDoneTime() {
        // Example: a request made 60 s ago leaves 300000 - 60000 = 240000 ms; a stored time of 0
        // gives a large negative value, so no countdown starts.
        return TIMER_VALUE_MILLISECONDS - (new Date().getTime() - mSmsRequestTime);
    }

    private void enableTimer(boolean enable) {
        if (enable) {
            // The text is cleared because the first tick only comes one second later, and
            // otherwise an old value would show meanwhile.
            mTimerView.setText("");
            mTimerView.setVisibility(View.VISIBLE);
            mResendButton.setVisibility(View.GONE);
        } else {
            mTimerView.setVisibility(View.GONE);
            mResendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both are created in onCreateView and used by initTimer, which must run after them.
     */
    private Handler mTimerHandler;
    private Runnable mTimerRunnable;

    /**
     * Recomputes the remaining time from the stored request time. A positive value starts ticking
     * after one second; zero or less shows Resend straight away.
     */
    public void initTimer() {
        mSmsRequestTime = mSettingsHelperPref.getSetting("key_sms_request_time", 0L);
        mDoneTime = getDoneTime();
        if (mDoneTime > 0) {
            enableTimer(true);
            mTimerHandler.postDelayed(mTimerRunnable, ONE_SECOND_IN_MILLISECOND);
        } else
            enableTimer(false);
    }

    @Override
    public void onCodeRequested() {
        // Restarts the countdown from the request time in settings, the same way as when the view
        // was created.
        initTimer();
    }

    @Override
    public void onCodeError(Throwable e) {
        // The timer is hidden first, so Resend is offered again even when e is null and nothing
        // else happens.
        enableTimer(false);
        if (e == null)
            return;
        logger.error("onCodeError", e);
        // UnknownHostException is itself an IOException, so both branches show the same
        // need-internet message.
        if (e instanceof UnknownHostException)
            CommonUtil.showNeedInternet(getContext());
        else if (e instanceof IOException)
            CommonUtil.showNeedInternet(getContext());
        else
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
