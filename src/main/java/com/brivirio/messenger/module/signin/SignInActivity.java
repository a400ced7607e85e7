/*
 * Hosts the sign-in screens in one portrait container and owns the SignInModel they share.
 * onCreate picks the first screen: the profile screen when the intent built by
 * prepareToFillProfile carries the flag, and the welcome screen otherwise. Each later screen is
 * pushed through switchContent. onStart binds the model, which initModel builds from the core
 * service's sign-in facade and the settings preferences loaded in onCreate, and fragments reach it
 * through getSignInModel.
 */
package com.brivirio.messenger.module.signin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.retain.ModelInitializer;
import com.brivirio.messenger.common.server.facade.impl.SignInFacade;
import com.brivirio.messenger.common.ui.base.BaseActivity;

public class SignInActivity extends BaseActivity implements ModelInitializer<SignInModel> {

    /**
     * Back-stack size at which back closes the activity instead of popping; every screen is pushed
     * onto the stack, so one entry means only the first screen is showing.
     */
    public static final int COUNT_AT_STACK_WHEN_EXIT = 1;

    private static final String NEED_FILL_PROFILE = "need_fill_profile";
    private static final String TAG_MODEL_SIGN = "model_sign_in";

    private SettingsHelperPref mSettingsHelperPref;
    private SignInModel mModel;

    public static Intent prepareToFillProfile(final Context context) {
        Intent intent = new Intent(context, SignInActivity.class);
        intent.putExtra(NEED_FILL_PROFILE, true);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mSettingsHelperPref = BriviRioApplication.getInstance().getSettingsHelperPref();

        setContentView(R.layout.activity_signin);

        ButterKnife.bind(this);

        // On recreation the fragment manager restores the shown fragment, so a new one is added
        // only on a first launch.
        if (savedInstanceState == null) {
            final boolean needFillProfile = getIntent().getBooleanExtra(NEED_FILL_PROFILE, false);

            if (needFillProfile) {
                switchContent(new SignInProfileFragment(), true);
            } else {
                switchContent(new WelcomeFragment(), false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        bindModel();
    }

    private void bindModel() {
        // Passes this activity as the ModelInitializer, so initModel supplies the model stored
        // under TAG_MODEL_SIGN.
        mModel = getModelInit(TAG_MODEL_SIGN, this);
    }

    public void switchContent(final Fragment fragment, final boolean isAdd) {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        // With isAdd the whole back stack is popped first, so the new fragment becomes the only
        // entry and back from it finishes the activity.
        if (isAdd) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        final FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right_alpha, R.anim.slide_out_left_alpha, R.anim.slide_in_left_alpha, R.anim.slide_out_right_alpha);

        ft.addToBackStack(fragment.getClass().getSimpleName());
        ft.replace(R.id.fragmentContainer, fragment).commit();
    }

    @Override
    public SignInModel initModel() {
        SignInFacade signInFacade = getCoreService().getSignInFacade();

        SignInModel signInModel = new SignInModel(signInFacade, mSettingsHelperPref);
        return signInModel;
    }

    public SignInModel getSignInModel() {
        return mModel;
    }

    @Override
    public void onBackPressed() {
        // For example, welcome, then phone, then SMS code gives three entries; back pops to two,
        // then to one, and the next back finishes instead of leaving the container empty.
        if (getSupportFragmentManager().getBackStackEntryCount() == COUNT_AT_STACK_WHEN_EXIT) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
