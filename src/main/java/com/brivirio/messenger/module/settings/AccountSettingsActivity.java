/*
 * Shows the user's formatted phone number, sends a remote period check when the screen is created,
 * and deletes the account after a yes/no confirmation. The delete button opens a YesNoDialog, and
 * its second button reports back through onButtonTwoClick. That method asks the contacts manager
 * to delete the account and, once the manager calls back, relaunches the app from the splash
 * screen and ends the process. The period check retries itself on error, using
 * mPeriodUpdateTryCount as its request budget.
 */
package com.brivirio.messenger.module.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.FacadeCallback;
import com.brivirio.messenger.common.server.facade.impl.PeriodResponse;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.YesNoDialog;
import com.brivirio.messenger.core.manager.AccountDeleteListener;
import com.brivirio.messenger.module.splash.SplashActivity;
import com.brivirio.messenger.utils.PhoneUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AccountSettingsActivity extends BaseSettingsActivity implements AbstractDialogFragment.OnDialogButtonClickListener {

    public static final int MAX_TRY_PERIOD_UPDATE_COUNT = 6;

    private static final int REQUEST_CODE_ACCOUNT_DELETE = 1;

    private DateFormat mDateFormat;

    @Bind(R.id.accountMobileNumber)
    protected TextView mNumber;

    @Bind(R.id.deleteAccountButton)
    protected Button mDeleteButton;

    /**
     * This is the remaining request budget for updatePeriod, and onCreate resets it to the maximum
     * before the first request.
     */
    private volatile int mPeriodUpdateTryCount = MAX_TRY_PERIOD_UPDATE_COUNT;

    public AccountSettingsActivity() {
        mDateFormat = SimpleDateFormat.getDateInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_account);
        initActionBar(true);
        ButterKnife.bind(this);
        setTitle(R.string.title_account);
        String myPhone = getCoreService().getProfileManager().getMyPhone();
        myPhone = PhoneUtil.phoneFormat(myPhone);
        mNumber.setText(myPhone);
        mPeriodUpdateTryCount = MAX_TRY_PERIOD_UPDATE_COUNT;
        updatePeriod();
    }

    private void updatePeriod() {
        // The count is decremented before each request, and a retry happens only while it stays
        // above zero, which caps the work at six requests. The counts after each decrement run 5,
        // 4, 3, 2, 1, 0, and an error at 0 stops the retries.
        mPeriodUpdateTryCount--;
        getCoreService().getApiFacade().checkPeriod(new FacadeCallback<PeriodResponse>() {
            @Override
            public void onSuccess(PeriodResponse response) {
                Integer remainingActivePeriod = response.getRemainingActivePeriod();
                // A null period is skipped, so the add never unboxes null.
                if (remainingActivePeriod != null) {
                    Calendar.getInstance().add(Calendar.SECOND, remainingActivePeriod);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (mPeriodUpdateTryCount > 0) {
                    updatePeriod();
                }
            }
        });
    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle args) {
        return;
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle args) {
        // requestCode is not checked, so the second button of any dialog that reports to this
        // listener deletes the account.
        getCoreService().getContactsManager().deleteMyAccount(new AccountDeleteListener() {
            @Override
            public void onAccountDeleted() {
                restart(getApplicationContext(), AccountSettingsActivity.this);
            }
        });
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle args) {
        return;
    }

    @OnClick(R.id.deleteAccountButton)
    protected void onDeleteAccountClick() {
        // The dialog reports back with REQUEST_CODE_ACCOUNT_DELETE.
        YesNoDialog dialog = YesNoDialog.newInstance(R.string.account_delete_dialog_title,
                R.string.account_delete_dialog_subtitle, REQUEST_CODE_ACCOUNT_DELETE);
        dialog.show(getSupportFragmentManager(), null);
    }

    // Schedules a relaunch of the splash screen and then kills the process.
    private void restart(Context context, Activity activity) {
        Intent mStartActivity = new Intent(context, SplashActivity.class);
        mStartActivity.putExtra("need_update_db_entities", true);
        int mPendingIntentId = 123456;
        // FLAG_CANCEL_CURRENT cancels any pending intent with the same request code, so the
        // relaunch carries this intent's extra.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm fires 100 ms after the current wall-clock time and starts the splash screen in
        // a new process.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // finishAffinity closes this activity and those below it in the task before System.exit
        // ends the process; the alarm set above still fires after the exit.
        activity.finishAffinity();
        System.exit(0);
    }
}
