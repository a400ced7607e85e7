/*
 * First sign-in step: collects a country code and a phone number, validates and normalizes them
 * with libphonenumber, and asks the shared SignInModel to send an SMS code. The country spinner
 * and the code field keep each other in sync, and the phone field decides whether Continue is
 * enabled. When the model reports success, the SMS code screen is pushed; on failure, an error
 * toast is shown. The fragment is the model's callback only while resumed. It may prefill the
 * fields from the device once the read-phone-state and get-accounts permissions are granted.
 */
package com.brivirio.messenger.module.signin;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.utils.AccountUtils;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.ErrorUtils;
import com.brivirio.messenger.utils.LocationUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.Phone;
import com.brivirio.messenger.utils.StringUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Arrays;
import java.util.List;

public class SignInPhoneFragment extends BaseFragment implements SignInModel.RequestCodeCallback {

    private static final int REQUEST_CODE_READ_PHONE_STATE = 1;
    private static final int REQUEST_CODE_GET_ACCOUNTS = 2;

    @Bind(R.id.countrySpinner)
    protected Spinner mCountrySpinner;

    @Bind(R.id.code)
    protected EditText mCodeView;

    @Bind(R.id.phone)
    protected EditText mPhoneView;

    @Bind(R.id.continueButton)
    protected View mContinueButton;

    private List<String> mCountries;
    /**
     * Position just picked in the spinner, or -1 when none is pending; it lets the code field's
     * watcher tell a spinner-driven text change from typing.
     */
    private int mPositionFromSpinner = -1;


    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCountries = Arrays.asList(getActivity().getResources().getStringArray(R.array.countries));

    }
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signin_phone, container, false);
        ButterKnife.bind(this, view);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, mCountries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountrySpinner.setAdapter(adapter);
        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Recorded before setText, so the text watcher that setText fires reselects this
                // exact position instead of looking the country up again by number.
                mPositionFromSpinner = position;
                String number = LocationUtil.getCountryNumber(position, getContext());
                mCodeView.setText(number);
                mCodeView.setSelection(mCodeView.getText().length());

            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent) {
            }
        });

        mCodeView.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                // A pending spinner pick is used once and reset. Otherwise the typed code is
                // looked up, and -1, meaning no matching country, leaves the selection alone.
                if(mPositionFromSpinner != -1){
                    mCountrySpinner.setSelection(mPositionFromSpinner);
                    mPositionFromSpinner = -1;
                }else{
                    int position = LocationUtil.findCountryPositionByNumber(s.toString().trim(), getContext());
                    if(position != -1){
                        mCountrySpinner.setSelection(position);
                    }
                }
            }
        });

        mPhoneView.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                updateContinueEnabled();
            }
        });


        // Starts from the device's current country, then overwrites both fields with the device
        // phone number when permissions already allow reading it. Otherwise getPhoneNumber asks
        // for the permissions and the fields keep the country default.
        int position = LocationUtil.getCurrentCountryPosition(getContext());
        mCountrySpinner.setSelection(position);
        mCodeView.setText(LocationUtil.getCountryNumber(position, getContext()));
        updatePhoneFields(getPhoneNumber());

        return view;
    }

    private void updateContinueEnabled() {
        // Only the phone field gates the button; an empty country code is caught later in
        // requestCode.
        boolean isEnabled = StringUtils.isNotBlank(mPhoneView.getText().toString());
        mContinueButton.setEnabled(isEnabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The callback is set only while resumed and cleared in onPause, so a result arriving in
        // between is dropped by the model; updateContinueEnabled re-applies the phone-field rule
        // after any earlier disabling.
        getModel().setRequestCodeCallback(this);
        updateContinueEnabled();
    }

    @Override
    public void onPause() {
        super.onPause();
        getModel().setRequestCodeCallback(null);
    }

    private SignInModel getModel() {
        return ((SignInActivity) getActivity()).getSignInModel();
    }

    @OnClick(R.id.continueButton)
    protected void onContinue() {
        requestCode();
    }

    private void requestCode() {
        // Inputs are disabled for the request; every failure branch below goes through
        // showCheckNumberMessage, which enables them again.
        showProgress(true);

        AndroidUtil.hideSoftKeyBoard(getActivity());

        String countryCode = mCodeView.getText().toString();
        String phone = mPhoneView.getText().toString();

        if(StringUtils.isBlank(countryCode)){
            showCheckNumberMessage();
            return;
        }

        PhoneNumberUtil instance = PhoneNumberUtil.getInstance();
        try {
            // Integer.valueOf throws NumberFormatException for a non-numeric code, which is caught
            // below. Example: code 1 and a valid national number 2015550123 give region US and
            // E.164 +12015550123, so 12015550123 is sent.
            String country = instance.getRegionCodeForCountryCode(Integer.valueOf(countryCode));

            Phonenumber.PhoneNumber numberProto = instance.parseAndKeepRawInput(phone, country);
            if(instance.isValidNumber(numberProto)) {
                String formatE164 = instance.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.E164);

                // strip the leading '+' from the E.164 number before requesting the code
                getModel().requestCode(formatE164.replace("+",""));

            }else {
                showCheckNumberMessage();
            }
        }catch (NumberParseException | NumberFormatException e) {
            Log.e(SignInPhoneFragment.class.getSimpleName(),"Error while parse number", e);
            showCheckNumberMessage();
        }
    }

    private void showCheckNumberMessage(){
        Toast.makeText(getContext(), R.string.please_check_you_number, Toast.LENGTH_SHORT).show();
        showProgress(false);
    }

    @Override
    public void onCodeRequested() {
        // The SMS code screen is pushed with isAdd false, so this screen stays on the back stack
        // and back returns to it.
        showProgress(false);
        ((SignInActivity) getActivity()).switchContent(new SignInSmsCodeFragment(), false);
    }

    @Override
    public void onCodeError(final Throwable e) {
        logger.error("onCodeError", e);
        showProgress(false);

        // e is null when the server answered with a not-ok status; a toast appears only when
        // ErrorUtils yields non-empty text, and the inputs are re-enabled either way.
        String errorText = ErrorUtils.parseErrors(getContext(), e);
        if (!TextUtils.isEmpty(errorText)) {
            Toast.makeText(getContext(), errorText, Toast.LENGTH_SHORT).show();
        }
    }

    private void showProgress(final boolean show) {
        mPhoneView.setEnabled(!show);
        mCodeView.setEnabled(!show);
        mCountrySpinner.setEnabled(!show);
        mContinueButton.setEnabled(!show);
    }

    private Phone getPhoneNumber() {
        Context context = getContext();

        // Permissions are asked one at a time, read-phone-state first and then get-accounts. Each
        // grant re-runs this method through onRequestPermissionsResult, which asks for the next
        // missing permission, so the number is read only after both are granted.
        if (!PermissionUtil.isCanReadPhoneState(context)) {
            PermissionUtil.requestPermissionForReadPhoneState(this, REQUEST_CODE_READ_PHONE_STATE);

            return null;
        } else if (!PermissionUtil.isCanGetAccounts(context)) {
            PermissionUtil.requestPermissionForGetAccounts(this, REQUEST_CODE_GET_ACCOUNTS);

            return null;
        } else {

            return AccountUtils.getPhoneNumber(getContext());
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_READ_PHONE_STATE:
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    updatePhoneFields(getPhoneNumber());
                } else {
                    // A denial leaves the fields as they are and shows a notice.
                    Toast.makeText(getContext(), getString(R.string.contacts_permission_denied), Toast.LENGTH_LONG).show();
                }

                break;
            case REQUEST_CODE_GET_ACCOUNTS:
                if (PermissionUtil.isPermissionGranted(grantResults)) {
                    updatePhoneFields(getPhoneNumber());
                } else {
                    Toast.makeText(getContext(), getString(R.string.contacts_permission_denied), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                break;
        }
    }

    private void updatePhoneFields(final Phone phone) {
        // Null, which is returned while permissions are pending, leaves the fields unchanged.
        if (phone != null) {
            mCodeView.setText(phone.getCountryCode());
            mPhoneView.setText(phone.getNumber());
        }
    }
}
