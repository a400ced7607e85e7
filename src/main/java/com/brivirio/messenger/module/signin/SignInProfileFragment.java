/*
 * Second sign-in step where the user sets a nickname, an optional birthday and an avatar, then
 * saves the profile and moves on to contact invites or the main screen. onResume loads the stored
 * profile from ProfileManager into mProfile and the form; the continue button copies the form back
 * into mProfile and saves it. The outcome arrives asynchronously as MyProfileUploadedEvent, which
 * the handlers only receive while registered on the event bus between onStart and onStop. Avatar
 * changes run as a chain: permission check, image chooser, background processing, a square UCrop
 * crop, then upload, with each step's result routed through onActivityResult by request code.
 */
package com.brivirio.messenger.module.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.local.Profile;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.event.profile.MyAvatarUploadedEvent;
import com.brivirio.messenger.core.event.profile.MyProfileUploadedEvent;
import com.brivirio.messenger.core.manager.ConnectionManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.ProfileManager;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.profile.DeleteSingleImageActivity;
import com.brivirio.messenger.module.tutorial.TutorialActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.CommonUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SignInProfileFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    /**
     * Earliest year in the year spinner; the list runs from here to the current year, so a year's
     * spinner position is year minus START_YEAR, e.g. the default 1980 sits at position 60.
     */
    private static final int START_YEAR = 1920;
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell results
     * apart, so they must stay distinct from each other and from UCrop.REQUEST_CROP.
     */
    private static final int REQUEST_SELECT_PROFILE_IMAGE = 2;
    private static final int REQUEST_PERMISSION_SELECT_PROFILE_IMAGE = 3;
    private static final int REQUEST_CODE_INVITE_FRIENDS = 4;

    @Bind(R.id.profileName)
    protected TextInputLayout mProfileName;

    @Bind(R.id.continueButton)
    protected View mContinueButton;

    @Bind(R.id.daySpinner)
    protected Spinner mDaySpinner;

    @Bind(R.id.monthSpinner)
    protected Spinner mMonthSpinner;

    @Bind(R.id.yearSpinner)
    protected Spinner mYearSpinner;

    @Bind(R.id.profileImage)
    protected ImageView mProfileImage;

    @Bind(R.id.imageProgressBar)
    protected ProgressBar mImageProgressBar;

    @Bind(R.id.profileImageAddButton)
    protected View mProfileImageAddButton;

    @Bind(R.id.birthDayCheckBox)
    protected CheckBox mBirthDayCheck;

    @Bind(R.id.birthDayLabel)
    protected View mBirthDayLabel;

    @Bind(R.id.birthDaySpinners)
    protected ViewGroup mBirthDaySpinners;

    private ContactsManager mContactsManager;
    private ProfileManager mProfileManager;
    /**
     * Working copy of the user's profile, reloaded in updateProfileView; it is null until the
     * first onResume, which is why selectImageIfHasPermission checks for null.
     */
    private Profile mProfile;
    private List<Integer> mYears;
    /**
     * mDays is the list held by mDayAdapter, so updateDays edits it in place; assigning a new list
     * here would leave the adapter showing the old one.
     */
    private List<Integer> mDays;
    private ImageLoader mImageLoader;

    private SettingsHelperPref mSettingsHelperPref;

    private ArrayAdapter<Integer> mDayAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = BriviRioApplication.getImageLoader();
        mProfileManager = getCoreService().getProfileManager();
        mSettingsHelperPref = getCoreService().getSettingsHelperPref();
        mContactsManager = getCoreService().getContactsManager();

        ((BriviRioApplication) getActivity().getApplication()).oneSignalSendTag();
        getCoreService().getStickerManager().updateStickers();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_signin_profile, container, false);
        // Must run before any use of the @Bind fields below, since it fills them from the
        // just-inflated layout.
        ButterKnife.bind(this, v);

        final int currentYear = Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR);

        mYears = createNumberList(START_YEAR, currentYear);

        final List<String> months = Arrays.asList(getContext().getResources().getStringArray(R.array.months));

        // The initial day list is sized for month index 0 and START_YEAR, matching the month and
        // year spinners' first positions; updateDays resizes it once a month or year is selected.
        mDays = createNumberList(1, DateTimeUtils.dayOfMonth(0, START_YEAR));

        mDayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, mDays);
        mDayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDaySpinner.setAdapter(mDayAdapter);

        final ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, months);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMonthSpinner.setAdapter(monthAdapter);

        final ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, mYears);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYearSpinner.setAdapter(yearAdapter);

        // Only month and year get this listener, as those are what change the number of days; the
        // day spinner has none.
        mMonthSpinner.setOnItemSelectedListener(this);
        mYearSpinner.setOnItemSelectedListener(this);

        // The checkbox only toggles visibility; whether a birthday is saved is decided in
        // onContinueClick by reading isChecked.
        mBirthDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mBirthDayLabel.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mBirthDaySpinners.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        getCoreService().getEventBus().register(this);
        BriviRioApplication.getInstance().setForeground(true);
        // The string passed to tryConnect names the caller; onContinueClick passes its own label
        // for the same call.
        getCoreService().getConnectionManager().tryConnect("SignInProfileFragment onStart");
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the chooser, crop screen or permission
        // dialog, so the form is refilled from the stored profile each time.
        updateProfileView();
        AndroidUtil.addNewAccount(getActivity());
    }

    private void updateProfileView() {
        // Overwrites mProfile and the name field, so a typed but unsaved nickname is replaced.
        mProfile = mProfileManager.getMyProfile();
        mProfileName.getEditText().setText(mProfile.getNickname());
        String imageUrl = mProfile.getAvatarUrl();
        if(imageUrl != null && !imageUrl.isEmpty()) {
            mImageLoader.displayImage(imageUrl, mProfileImage);
        } else {
            mProfileImage.setImageResource(R.drawable.ic_no_photo_purple_vector);
        }

        Date birthday = mProfile.getBirthday();
        if (birthday != null) {
            // The day is shifted by one because day 1 sits at spinner position 0, e.g. day 15
            // selects position 14; the month value is used directly as the month spinner position.
            final int day = DateTimeUtils.getField(mProfile.getBirthday(), Calendar.DAY_OF_MONTH);
            final int month = DateTimeUtils.getField(mProfile.getBirthday(), Calendar.MONTH);
            final int year = DateTimeUtils.getField(mProfile.getBirthday(), Calendar.YEAR);

            mDaySpinner.setSelection(day - 1);
            mMonthSpinner.setSelection(month);
            // The position found equals year minus START_YEAR, e.g. 1985 gives 65.
            mYearSpinner.setSelection(mYears.indexOf(year));
        } else {
            // With no stored birthday only the year is preset; day and month keep their current
            // positions.
            mYearSpinner.setSelection(mYears.indexOf(1980));
        }
    }

    /**
     * Rebuilds the day list from the month and year spinners' selected positions, clearing and
     * refilling the list that mDayAdapter shares before notifying it to redraw.
     */
    private void updateDays() {
        mDays.clear();
        mDays.addAll(createNumberList(1, DateTimeUtils.dayOfMonth(mMonthSpinner.getSelectedItemPosition(), mYearSpinner.getSelectedItemPosition())));
        mDayAdapter.notifyDataSetChanged();
    }

    /**
     * Returns start through end inclusive, e.g. (1, 3) gives [1, 2, 3]; when start exceeds end the
     * list is empty.
     */
    private List<Integer> createNumberList(int start, int end) {
        List<Integer> result = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            result.add(i);
        }
        return result;
    }

    @OnClick(R.id.profileImageAddButton)
    protected void onProfileAddButtonClick() {
        selectImageIfHasPermission();
    }

    @OnClick(R.id.profileImage)
    protected void onProfileImageClick() {
        selectImageIfHasPermission();
    }

    @OnClick(R.id.continueButton)
    protected void onContinueClick() {
        ConnectionManager connectionManager = getCoreService().getConnectionManager();
        // The reconnect is started but not awaited; the save below proceeds either way.
        if (!connectionManager.isConnected()) {
            connectionManager.tryConnect("SignInProfileFragment onContinueClick");
        }

        String name = mProfileName.getEditText().getText().toString();
        // A blank name stops the whole save, birthday and status included, and only shows a
        // message.
        if (StringUtils.isNotBlank(name)) {
            mProfile.setNickname(name);
            // Inputs stay disabled until MyProfileUploadedEvent arrives: a failure re-enables
            // them, while a successful FULL save leaves them disabled as the screen moves on.
            showProgress(true);
            if (mBirthDayCheck.isChecked()) {
                // Spinner positions turn back into a date: day position plus one, month position
                // as-is, year from the selected item, e.g. positions 14 and 2 with 1990 give day
                // 15 of month index 2. With the box unchecked, any birthday already in mProfile is
                // kept unchanged.
                final Date birthday = DateTimeUtils.getDate(
                        mDaySpinner.getSelectedItemPosition() + 1,
                        mMonthSpinner.getSelectedItemPosition(),
                        (Integer) mYearSpinner.getSelectedItem()
                );
                mProfile.setBirthday(birthday);
            }

            // A profile without a status gets the first entry of default_statuses; an empty array
            // leaves it blank.
            if (StringUtils.isBlank(mProfile.getStatus())) {
                String[] defaultStatuses = getResources().getStringArray(R.array.default_statuses);
                if (defaultStatuses != null && defaultStatuses.length > 0) {
                    mProfile.setStatus(defaultStatuses[0]);
                }
            }

            // FULL is the scope the success branch of onEventMainThread(MyProfileUploadedEvent)
            // checks before leaving this screen.
            mProfileManager.saveMyProfile(mProfile, MyProfileUploadedEvent.ProfileScope.FULL, null);
        } else {
            CommonUtil.showMessage(getContext(), R.string.profile_name_required);
        }
    }

    /**
     * true disables the name field, continue button, date spinners and profile image; false
     * enables them again.
     */
    private void showProgress(boolean b) {
        mProfileName.getEditText().setEnabled(!b);
        mContinueButton.setEnabled(!b);
        mDaySpinner.setEnabled(!b);
        mMonthSpinner.setEnabled(!b);
        mYearSpinner.setEnabled(!b);
        mProfileImage.setEnabled(!b);
    }

    /**
     * The progress bar shown for the crop upload is hidden whatever the outcome; only success
     * refreshes the form, which also re-reads name and birthday from the stored profile.
     */
    public void onEventMainThread(MyAvatarUploadedEvent ev) {
        if (ev.isOk()) {
            updateProfileView();
        }
        mImageProgressBar.setVisibility(View.GONE);
    }

    public void onEventMainThread(MyProfileUploadedEvent ev) {
        // Three outcomes: a successful FULL save leaves the screen, a successful AVATAR save only
        // refreshes the image, and anything else, failures included, re-enables the inputs.
        if (ev.isOk() && ev.getData() == MyProfileUploadedEvent.ProfileScope.FULL) {

            // With contact permission the user first gets a multi-select picker for invites, and
            // navigation to MainActivity waits for its result in onActivityResult; without it the
            // app goes straight to MainActivity and the tutorial.
            if (PermissionUtil.isCanReadContacts(getContext())) {
                Intent intent = ContactsActivity.prepareForMultiSelect(getContext());
                ContactsActivity.showForInvite(intent);
                startActivityForResult(intent, REQUEST_CODE_INVITE_FRIENDS);
            } else {
                startActivity(new Intent(getActivity(), MainActivity.class));
                getActivity().finish();
                TutorialActivity.start(getContext());
            }
        } else {
            if (ev.isOk() && ev.getData() == MyProfileUploadedEvent.ProfileScope.AVATAR) {
                mProfile = mProfileManager.getMyProfile();
                String imageUrl = mProfile.getAvatarUrl();
                if(imageUrl != null && !imageUrl.isEmpty()) {
                    mImageLoader.displayImage(imageUrl, mProfileImage);
                } else {
                    mProfileImage.setImageResource(R.drawable.ic_no_photo_purple_vector);
                }
            } else {
                showProgress(false);
            }
        }
    }

    /**
     * Both storage permissions are required; otherwise they are requested, and
     * onRequestPermissionsResult calls back here once granted, so the chooser opens without
     * another tap.
     */
    private void selectImageIfHasPermission() {
        final Context context = getContext();
        if (PermissionUtil.isCanReadStorage(context) && PermissionUtil.isCanMakePhotoStorage(getContext())) {
            // A null mProfile, before the first onResume, is treated the same as having no avatar.
            if (mProfile == null || StringUtils.isBlank(mProfile.getAvatarUrl())) {
                ImageUtil.selectImage(this, REQUEST_SELECT_PROFILE_IMAGE);
            } else {
                // an existing avatar can also be removed from the chooser
                Intent intent = new Intent(context, DeleteSingleImageActivity.class);
                ImageUtil.selectImage(this, REQUEST_SELECT_PROFILE_IMAGE, intent);
            }
        } else {
            PermissionUtil.requestPermissionForMakePhotoStorage(this, REQUEST_PERMISSION_SELECT_PROFILE_IMAGE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The profile is already saved by this point, so the app moves to MainActivity whatever
        // the invite result, and SMS failures are only logged. This block has no else, so code 4
        // also continues into the chain below and ends in super.onActivityResult.
        if (requestCode == REQUEST_CODE_INVITE_FRIENDS) {
            startActivity(new Intent(getActivity(), MainActivity.class));
            getActivity().finish();
            TutorialActivity.start(getContext());

            if (resultCode == Activity.RESULT_OK) {
                // The picker returns its selection as a serializable list under the key
                // contact_result.
                List<Contact> selectedInvites = (List<Contact>) data.getSerializableExtra("contact_result");
                if (selectedInvites != null && !selectedInvites.isEmpty()) {
                    try {
                        // Numbers are joined with ';' into one smsto: URI so a single SENDTO
                        // intent carries every recipient, e.g. two contacts give
                        // smsto:first;second.
                        StringBuilder phones = new StringBuilder();
                        for (Contact contact : selectedInvites) {
                            if (phones.length() != 0) {
                                phones.append(';');
                            }
                            phones.append(contact.getPhoneNumber());
                        }
                        Intent intentSend = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phones.toString()));
                        intentSend.putExtra("sms_body", getString(R.string.invite_message));
                        getActivity().startActivityForResult(intentSend, 500);
                    } catch (Exception e) {
                        logger.error("send invites", e);
                    }
                }
            }
        }

        // result code 2: the avatar was removed in DeleteSingleImageActivity
        if (requestCode == REQUEST_SELECT_PROFILE_IMAGE && resultCode == DeleteSingleImageActivity.RESULT_DELETE) {
            // The avatar is cleared in mProfile, in ProfileManager and in the image view, which
            // falls back to the placeholder.
            mProfile.setAvatarUrl(null);
            mProfileManager.updateMyAvatarUrl(null);
            showImage(null);
        } else if (requestCode == REQUEST_SELECT_PROFILE_IMAGE && resultCode == Activity.RESULT_OK) {
            // When the result carries no data URI, the image is read from
            // FileUtils.getPhotoOutputUri() instead.
            Uri imageUri = data != null && data.getData() != null ? data.getData() : FileUtils.getPhotoOutputUri();
            selectImage(imageUri);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // The cropped file is decoded for an immediate local preview while the same URI is
            // uploaded; the progress bar shown here is hidden by
            // onEventMainThread(MyAvatarUploadedEvent).
            final Uri resultUri = UCrop.getOutput(data);
            File targetFile = new File(resultUri.getPath());
            final Bitmap bitmap = BitmapFactory.decodeFile(targetFile.getAbsolutePath());

            mImageProgressBar.setVisibility(View.VISIBLE);
            showImage(bitmap);
            mProfileManager.uploadMyAvatar(resultUri, false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for this request code retries the selection; a denial goes to super and the
        // user has to tap again.
        if (requestCode == REQUEST_PERMISSION_SELECT_PROFILE_IMAGE && PermissionUtil.isPermissionGranted(grantResults)) {
            selectImageIfHasPermission();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Does the file work on a new thread. activity and cacheDir are read before it starts, and the
     * worker changes the UI only through showImageProgress and showImageProcessingError, which
     * post to the main looper.
     */
    private void selectImage(final Uri imageUri) {
        final FragmentActivity activity = getActivity();
        final File cacheDir = activity.getCacheDir();
        new Thread(new Runnable() {
            @Override
            public void run() {
                showImageProgress(true);

                // The crop output always goes to the same cache file named cropped, so each new
                // crop replaces the previous one.
                final Uri destinationUri = Uri.fromFile(new File(cacheDir, "cropped"));
                final String path = FileUtils.getOrCreateRealPathFromURI(activity, imageUri);
                // decodeFile returns the path of the file to crop, or null, which is reported with
                // a toast instead of opening the crop screen.
                final String resultPath = ImageUtil.decodeFile(new File(path), 640, 640, 1000L, 100, cacheDir);

                if (resultPath != null) {
                    // Passing the fragment sends the crop result to this fragment's
                    // onActivityResult under UCrop.REQUEST_CROP, and the crop is fixed to a
                    // square.
                    UCrop.of(Uri.fromFile(new File(resultPath)), destinationUri)
                            .withAspectRatio(1, 1)
                            .start(activity, SignInProfileFragment.this);
                } else {
                    showImageProcessingError();
                }

                // The bar is hidden once the crop screen has been launched or the error posted,
                // not when cropping ends.
                showImageProgress(false);
            }
        }).start();
    }

    /**
     * Toasts must be shown on the main thread, so the worker in selectImage posts the message to
     * the main looper.
     */
    private void showImageProcessingError() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(SignInProfileFragment.this.getActivity(), R.string.error_when_processing_image, Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * A null bitmap, as after deleting the avatar, shows the placeholder drawable.
     */
    private void showImage(Bitmap bitmap) {
        if (bitmap != null) {
            mProfileImage.setImageBitmap(bitmap);
        } else {
            mProfileImage.setImageResource(R.drawable.ic_no_photo_purple_vector);
        }
    }

    /**
     * Posting to the main looper lets the background thread in selectImage change the progress
     * bar's visibility.
     */
    private void showImageProgress(final boolean isProcessing) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                mImageProgressBar.setVisibility(isProcessing ? View.VISIBLE : View.GONE);
            }

        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateDays();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
