/*
 * Lets the user edit their own profile: nickname, email, a birthday with a visibility toggle, the
 * main avatar, a gallery of extra avatars and the interval at which avatars rotate. Every edit
 * goes into the one Profile held in mProfile: text watchers and the birthday checkbox update it
 * live, and the save menu item validates it, adds the birthday read from three spinners and hands
 * it to ProfileManager. The screen finishes once a FULL-scope MyProfileUploadedEvent arrives. A
 * new image passes through a picker, a filter screen and UCrop, chained by request codes in
 * onActivityResult, before it is uploaded, and the resulting MyAvatarUploadedEvent updates the
 * profile and rebuilds the avatar list. Actions chosen in the avatar viewer come back through the
 * same onActivityResult as custom result codes.
 */
package com.brivirio.messenger.module.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.local.Profile;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.event.profile.MyAvatarUploadedEvent;
import com.brivirio.messenger.core.event.profile.MyProfileUploadedEvent;
import com.brivirio.messenger.core.manager.ProfileManager;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.PhoneUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.google.android.material.textfield.TextInputLayout;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Also serves as the selection listener for the month and year spinners, the avatar list's action
 * listener and the button listener for the interval dialog.
 */
public class ProfileEditActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, OnAvatarActionListener, AbstractDialogFragment.OnDialogButtonClickListener {
    public static final int REQUEST_CODE_PROFILE_EDIT = 28;

    /**
     * Earliest year in the year spinner, so year position 0 is 1920 and position n is 1920 + n.
     */
    private static final int START_YEAR = 1920;
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads to restore the edited profile
     * and the checkbox state.
     */
    private static final String KEY_PROFILE = "key_profile_editing";
    private static final String KEY_IS_SHOW_MY_BIRTHDAY = "key_is_show_my_birthday";

    /**
     * Request codes chain the image flow: the picker result (2) opens the filter screen, and its
     * result (4) opens UCrop. Code 60 is the avatar viewer, which answers with result code 5, 6 or
     * 7.
     */
    private static final int REQUEST_SELECT_PROFILE_IMAGE = 2;
    private static final int REQUEST_CODE_FILTER = 4;
    private static final int REQUEST_CODE_PROFILE_AVATAR = 60;

    private static final int REQUEST_CODE_CHANGE_INTERVAL_DIALOG = 5;

    /**
     * Resumes a selection that waited for the permissions requested in selectImageIfHasPermission.
     */
    private static final int REQUEST_PERMISSION_SELECT_PROFILE_IMAGE = 3;
    @Bind(R.id.name)
    TextInputLayout mNameView;
    @Bind(R.id.phoneNumber)
    TextView mPhoneNumberView;
    @Bind(R.id.email)
    TextInputLayout mEmailView;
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
    @Bind(R.id.blurView)
    protected ImageView mBlurView;
    @Bind(R.id.birthDayCheckBox)
    protected CheckBox mBirthdayCheckBox;

    @Bind(R.id.birthDaySpinnerContainer)
    protected View mSpinnersContainer;
    @Bind(R.id.avatarsRecyclerView)
    protected RecyclerView mAvatarsRecyclerView;
    @Bind(R.id.intervalButton)
    protected Button mIntervalButton;
    @Bind(R.id.avatarAdd)
    protected View mAvatarAdd;

    private MenuItem mSaveMenuItem;

    /**
     * The working copy that every edit writes into. It is serialized on recreation and sent on
     * save.
     */
    private Profile mProfile;
    /**
     * mDays is the same list object that backs mDayAdapter, so updateDays must change it in place.
     * mYears maps year spinner positions to year values.
     */
    private List<Integer> mDays;
    private List<Integer> mYears;
    private ArrayAdapter mDayAdapter;
    private SettingsHelperPref mSettingsHelperPref;
    private ProfileManager mProfileManager;
    private ImageLoader mImageLoader;
    private ProfileAvatarAdapter mProfileAvatarAdapter;

    /**
     * Whether the birthday is shown and saved. It starts true when the profile already has a
     * birthday and then follows the checkbox.
     */
    private boolean mIsShowMyBirthday;
    /**
     * Set by the first updateProfileView, so later resumes leave the user's spinner choices alone.
     */
    private boolean mBirthdaySpinnersSet;

    /**
     * Decides where the next cropped image goes: true makes it the main avatar, false adds it to
     * the gallery. It is set back to true after each crop.
     */
    private boolean mForMain = true;
    /**
     * Hold the arguments of a selection that had to wait for permissions.
     * onRequestPermissionsResult replays them.
     */
    private boolean mBeforePermissionForMain;
    private String mBeforePermissionUrl;

    /**
     * A main upload replaces the avatar URL and stops rotation (null start, period 0), while a
     * gallery upload takes its gallery list from the event. The profile is then saved with
     * AVATAR_INFO scope, the view refreshed, and the avatar list rebuilt and scrolled to its last
     * item. When the event is not ok nothing changes, but the progress bar is still hidden.
     */
    public void onEventMainThread(MyAvatarUploadedEvent event) {
        if(event.isOk()) {
            String url = event.getData();
            if(!event.isForGallery()) {
                mProfile.setAvatarUrl(url);
                mProfile.setRotationStart(null);
                mProfile.setRotationPeriod(0);
            } else {
                mProfile.setProfileAvatars(event.getProfileAvatars());
            }
            mProfileManager.saveMyProfile(mProfile, MyProfileUploadedEvent.ProfileScope.AVATAR_INFO, null);
            updateProfileView();

            initAvatars();
            final int index = mAvatarsRecyclerView.getAdapter().getItemCount() - 1;
            mAvatarsRecyclerView.scrollToPosition(index);
        }
        mImageProgressBar.setVisibility(View.GONE);
    }

    /**
     * Only a successful FULL-scope save, as sent by the save menu item, closes the screen. Any
     * other result, whether failed or of another scope, re-enables the form that
     * showProgress(true) disabled.
     */
    public void onEventMainThread(MyProfileUploadedEvent event) {
        if (event.isOk() && event.getData() == MyProfileUploadedEvent.ProfileScope.FULL) {
            finish();
        } else {
            showProgress(false);
        }
    }

    /**
     * Views are bound first. mProfile then comes from the saved state on recreation, or from
     * ProfileManager on first launch, and it must be set before initAvatars reads it. Each spinner
     * gets its adapter before the month and year listeners are attached.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        ButterKnife.bind(this);

        mImageLoader = getCoreService().getImageLoader();
        mSettingsHelperPref = getCoreService().getSettingsHelperPref();
        mProfileManager = getCoreService().getProfileManager();

        if (savedInstanceState != null) {
            mProfile = (Profile) savedInstanceState.getSerializable(KEY_PROFILE);
            mIsShowMyBirthday = savedInstanceState.getBoolean(KEY_IS_SHOW_MY_BIRTHDAY);
        } else {
            // On first launch the birthday section is shown only if a birthday already exists.
            mProfile = mProfileManager.getMyProfile();
            mIsShowMyBirthday = mProfile.getBirthday() != null;
        }

        initAvatars();

        initActionBar(true);

        setTitle(R.string.edit_profile_activity_title);

        // Runs from 1920 through the current year inclusive, so a current year Y gives Y - 1919
        // entries.
        mYears = createNumberList(START_YEAR, Calendar.getInstance(Locale.getDefault()).get(Calendar.YEAR));
        List<String> mMonths = Arrays.asList(getResources().getStringArray(R.array.months));
        // The initial day list is sized by DateTimeUtils.dayOfMonth for month position 0 and
        // START_YEAR. updateDays resizes it once a month or year is selected.
        mDays = createNumberList(1, DateTimeUtils.dayOfMonth(0, START_YEAR));

        mDayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mDays);
        mDayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mDaySpinner.setAdapter(mDayAdapter);

        ArrayAdapter<String> monthsSpAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, mMonths);
        monthsSpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMonthSpinner.setAdapter(monthsSpAdapter);

        ArrayAdapter<Integer> yearsSpAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, mYears);
        yearsSpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYearSpinner.setAdapter(yearsSpAdapter);

        // Only month and year trigger updateDays; the day spinner has no listener.
        mMonthSpinner.setOnItemSelectedListener(this);
        mYearSpinner.setOnItemSelectedListener(this);

        mNameView.getEditText().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                mProfile.setNickname(editable.toString());
            }
        });

        mEmailView.getEditText().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                String email = editable.toString();
                // Text that fails AndroidUtil.isValidEmail is stored as null rather than as typed,
                // so saving while the field is invalid sends no email.
                if (AndroidUtil.isValidEmail(email)) {
                    mProfile.setEmail(email);
                } else {
                    mProfile.setEmail(null);
                }
            }
        });

        // Unchecking hides the spinners, and the save handler then stores a null birthday.
        mBirthdayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mIsShowMyBirthday = isChecked;
                mSpinnersContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Builds a fresh adapter from AvatarUtils.getAvatars(mProfile) on every call, so the list
     * reflects the current profile. The add button is shown only while AvatarUtils allows more
     * avatars; the list's left margin is then the avatar size dimension, and 0 otherwise. The
     * method then scrolls to the last item and refreshes the interval button.
     */
    private void initAvatars() {
        mProfileAvatarAdapter = new ProfileAvatarAdapter(new ArrayList<ProfileAvatar>());
        mProfileAvatarAdapter.setOnAvatarActionListener(ProfileEditActivity.this);

        List<ProfileAvatar> profileAvatarList = mProfileAvatarAdapter.getData();
        profileAvatarList.clear();

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mAvatarsRecyclerView.getLayoutParams();
        if(AvatarUtils.isAllowAddMoreAvatars(mProfile)) {
            mAvatarAdd.setVisibility(View.VISIBLE);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.contact_avatar_size_new);
        } else {
            mAvatarAdd.setVisibility(View.GONE);
            params.leftMargin = 0;
        }

        profileAvatarList.addAll(AvatarUtils.getAvatars(mProfile));

        mAvatarsRecyclerView.setNestedScrollingEnabled(true);
        GridLayoutManager mNewContactsLayoutManager = new GridLayoutManager(ProfileEditActivity.this, 1, LinearLayoutManager.HORIZONTAL, false);
        mAvatarsRecyclerView.setLayoutManager(mNewContactsLayoutManager);
        mAvatarsRecyclerView.setAdapter(mProfileAvatarAdapter);

        final int index = mAvatarsRecyclerView.getAdapter().getItemCount() - 1;
        mAvatarsRecyclerView.scrollToPosition(index);

        updateInterval();
    }

    /**
     * A period of 0 means no rotation and shows the plain prompt. Otherwise the plural form is
     * chosen by the count DateTimeUtils derives from the seconds, then filled with the formatted
     * interval. The click listener is set again on each call.
     */
    private void updateInterval() {
        long interval = mProfile.getRotationPeriod();
        if(interval == 0) {
            mIntervalButton.setText(R.string.interval_change_avatar);
        } else {
            int count = DateTimeUtils.secondsToHumanReadableForPluralCount(this, interval);
            mIntervalButton.setText(MessageFormat.format(getResources().getQuantityString(R.plurals.change_avatars_every_template, count), DateTimeUtils.formatInterval(this, interval)));
        }
        mIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIntervalDialog();
            }
        });
    }

    /**
     * Opens the dialog seeded with the current period. Its answer arrives in onButtonTwoClick
     * under REQUEST_CODE_CHANGE_INTERVAL_DIALOG.
     */
    private void showIntervalDialog() {
        ChangeIntervalDialog.newInstance(getString(R.string.change_interval),
                getString(R.string.dialog_change_interval_subtitle), REQUEST_CODE_CHANGE_INTERVAL_DIALOG,
                mProfile.getRotationPeriod()).show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saves the checkbox state rather than mIsShowMyBirthday; the checkbox listener keeps the
        // two equal.
        if (state != null) {
            state.putSerializable(KEY_PROFILE, mProfile);
            state.putBoolean(KEY_IS_SHOW_MY_BIRTHDAY, mBirthdayCheckBox.isChecked());
        }
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The onEventMainThread handlers receive events only while registered, that is between
        // onStart and onStop.
        getCoreService().getEventBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies mProfile to the fields on each resume, which replaces whatever the views
        // showed. The birthday spinners are set from mProfile only the first time.
        updateProfileView();
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    private void updateProfileView() {
        // The phone number is read from settings under my_phone and is display only; it is not
        // part of the edited profile.
        String phoneNumber = mSettingsHelperPref.getSetting("my_phone", "");
        mNameView.getEditText().setText(mProfile.getNickname());
        mEmailView.getEditText().setText(mProfile.getEmail());
        mPhoneNumberView.setText(PhoneUtil.phoneFormat(phoneNumber));

        // Null makes showImage show the profile's current avatar or the placeholder.
        showImage(null);

        if (!mBirthdaySpinnersSet && mProfile.getBirthday() != null) {

            // Spinner positions are 0-based, so day 15 maps to position 14. Calendar.MONTH is
            // already 0-based and matches the months array. The year is looked up in mYears, so
            // 1985 gives position 65, and a year outside the list gives -1.
            int day = DateTimeUtils.getField(mProfile.getBirthday(), Calendar.DATE) - 1;
            int month = DateTimeUtils.getField(mProfile.getBirthday(), Calendar.MONTH);
            int year = DateTimeUtils.getField(mProfile.getBirthday(), Calendar.YEAR);

            mDaySpinner.setSelection(day);
            mMonthSpinner.setSelection(month);
            mYearSpinner.setSelection(mYears.indexOf(year));
        } else if (!mBirthdaySpinnersSet) {
            // Without a birthday the year spinner starts at 1980, which is position 60.
            mYearSpinner.setSelection(mYears.indexOf(1980));
        }
        mBirthdaySpinnersSet = true;

        // setChecked fires the checkbox listener only on a change, and that listener sets the same
        // visibility.
        mSpinnersContainer.setVisibility(mIsShowMyBirthday ? View.VISIBLE : View.GONE);
        mBirthdayCheckBox.setChecked(mIsShowMyBirthday);
    }

    private void updateDays() {
        // Both values are spinner positions, passed as they are to DateTimeUtils.dayOfMonth. The
        // list is refilled in place and the adapter notified so that the day spinner redraws.
        int month = mMonthSpinner.getSelectedItemPosition();
        int year = mYearSpinner.getSelectedItemPosition();
        mDays.clear();
        mDays.addAll(createNumberList(1, DateTimeUtils.dayOfMonth(month, year)));
        mDayAdapter.notifyDataSetChanged();
    }

    /**
     * Returns start to end inclusive, so an end below the start gives an empty list.
     */
    private List<Integer> createNumberList(int startInclusive, int endInclusive) {
        List<Integer> res = new ArrayList<>();
        for (int i = startInclusive; i <= endInclusive; ++i) {
            res.add(i);
        }
        return res;
    }

    @OnClick(R.id.profileImage)
    protected void onProfileAddButtonClick() {
        // Tapping the main image edits the main avatar. Passing its URL lets the picker also offer
        // DeleteSingleImageActivity for that image.
        selectImageIfHasPermission(AvatarUtils.getCurrentAvatarUrl(mProfile), true);
    }

    /**
     * With both permissions the picker opens: a plain picker when there is no URL, or one that
     * includes a DeleteSingleImageActivity intent for an existing image. Without them the
     * arguments are kept and permission is requested. mForMain changes only when the picker
     * actually opens.
     */
    private void selectImageIfHasPermission(String url, boolean forMain) {
        if (PermissionUtil.isCanReadStorage(this) && PermissionUtil.isCanMakePhotoStorage(this)) {
            mForMain = forMain;
            if(mProfile == null || StringUtils.isBlank(url)) {
                ImageUtil.selectImage(this, REQUEST_SELECT_PROFILE_IMAGE);
            } else {
                Intent i = DeleteSingleImageActivity.newIntent(this, url);
                ImageUtil.selectImage(this, REQUEST_SELECT_PROFILE_IMAGE, i);
            }
        } else {
            mBeforePermissionUrl = url;
            mBeforePermissionForMain = forMain;
            PermissionUtil.requestPermissionForMakePhotoStorage(this, REQUEST_PERMISSION_SELECT_PROFILE_IMAGE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_edit, menu);
        // Kept so showProgress can switch the save item to its progress state.
        mSaveMenuItem = menu.findItem(R.id.action_profile_edit);
        DrawableUtils.tint(this, mSaveMenuItem.getIcon(), StyleUtils.getMenuColorRes(getDesignType()));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Any item other than save goes to the base class.
        if (id != R.id.action_profile_edit) {
            return super.onOptionsItemSelected(item);
        }

        // Only the nickname is checked; when it is blank a toast shows and nothing is saved.
        if (isProfileValid(mProfile)) {
            showProgress(true);

            // The birthday is built from the day position + 1, the month position as it is, and
            // the year value: positions 14 and 2 with year 1985 become getDate(15, 2, 1985). An
            // unchecked box gives null.
            final Date d = mBirthdayCheckBox.isChecked() ?
                DateTimeUtils.getDate(mDaySpinner.getSelectedItemPosition() + 1,
                        mMonthSpinner.getSelectedItemPosition(), (int) mYearSpinner.getSelectedItem()) :
            null;

            mProfile.setBirthday(d);
            // The screen stays open until the FULL-scope MyProfileUploadedEvent arrives. RESULT_OK
            // is set now so the caller gets it when finish runs.
            mProfileManager.saveMyProfile(mProfile, MyProfileUploadedEvent.ProfileScope.FULL, null);
            setResult(RESULT_OK);
        }
        // Returns false even after handling the save item.
        return false;
    }

    private boolean isProfileValid(Profile profile) {
        if(StringUtils.isBlank(profile.getNickname())) {
            Toast.makeText(this, R.string.error_empty_nick_name, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result code 2: the current image was deleted from the image picker
        if (requestCode == REQUEST_SELECT_PROFILE_IMAGE && resultCode == DeleteSingleImageActivity.RESULT_DELETE) {
            // The deleted URL comes back in ARG_DATA. A main avatar is cleared on both the profile
            // and ProfileManager, while a gallery item is dropped from the profile's gallery list
            // and the trimmed list is sent. Either way the item also leaves the adapter's data.
            String url = data.getStringExtra("ARG_DATA");
            List<ProfileAvatar> profileAvatars = AvatarUtils.getAvatars(mProfile);
            ProfileAvatar deleteItem = AvatarUtils.removeFromProfileAvatarList(profileAvatars, url);

            if(deleteItem.isMain()) {
                mProfile.setAvatarUrl(null);
                showImage(null);
                mProfileManager.updateMyAvatarUrl(null);
            } else {
                List<ProfileAvatar> profileAvatarList = mProfile.getProfileAvatars();
                profileAvatarList.remove(deleteItem);
                mProfileManager.updateAvatarGallery(profileAvatarList);
            }

            mProfileAvatarAdapter.getData().remove(deleteItem);
            mProfileAvatarAdapter.notifyDataSetChanged();
            return;
        }

        if (requestCode == REQUEST_SELECT_PROFILE_IMAGE && resultCode == RESULT_OK) {
            Uri uri;

            // When the result carries no data URI, the FileUtils photo output URI is used instead.
            if (data != null && data.getData() != null) {
                uri = data.getData();
            } else {
                uri = FileUtils.getPhotoOutputUri();
            }
            // The next step is the filter screen, which answers under REQUEST_CODE_FILTER.
            selectImage(uri);
        } else if (requestCode == REQUEST_CODE_FILTER && resultCode == RESULT_OK) {
            openUcropActivity((Uri) data.getParcelableExtra("arg_key_uri"));
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) { // Image  Edit done and OK
            // Only a main upload shows the cropped file in the main image at once. The progress
            // bar stays until MyAvatarUploadedEvent hides it, and uploadMyAvatar gets true only
            // when mForMain is false.
            final Uri croppedUri = UCrop.getOutput(data);
            final File imageFile = new File(croppedUri.getPath());
            mImageProgressBar.setVisibility(View.VISIBLE);
            logger.debug("ucrop ok, forMain {}", mForMain);
            if(mForMain) {
                showImage(imageFile.getAbsolutePath());
                mProfileManager.uploadMyAvatar(croppedUri, false);
            } else {
                mProfileManager.uploadMyAvatar(croppedUri, true);
            }
            // Reset so the next selection defaults to the main avatar.
            mForMain = true;
            setResult(RESULT_OK);
        }else if (requestCode == REQUEST_CODE_PROFILE_AVATAR) {
            // 5: make main, 6: delete this avatar, 7: change this avatar
            if(resultCode == 5) {
                // Result 5 stops rotation. For a gallery item, the item leaves the gallery, the
                // current main avatar (if any) joins the gallery under a new random id, and the
                // picked item becomes the main avatar and moves to the end of the adapter's data.
                // For the main item, only the rotation data is cleared on ProfileManager.
                ProfileAvatar removeItem = (ProfileAvatar) data.getSerializableExtra("arg_key_selected_profile_avatar");

                mProfile.setRotationStart(null);
                mProfile.setRotationPeriod(0);

                if(!removeItem.isMain()) {
                    List<ProfileAvatar> profileAvatarList = mProfile.getProfileAvatars();
                    profileAvatarList.remove(removeItem);
                    if(!TextUtils.isEmpty(mProfile.getAvatarUrl())) {
                        profileAvatarList.add(new ProfileAvatar(UUID.randomUUID().toString(), mProfile.getAvatarUrl(), false));
                    }
                    mProfileManager.updateMyAvatarAndGallery(removeItem.getAvatarUrl(), profileAvatarList, mProfile.getRotationPeriod(), mProfile.getRotationStart());
                    mProfileAvatarAdapter.getData().remove(removeItem);
                    mProfileAvatarAdapter.getData().add(removeItem);
                    mProfileAvatarAdapter.notifyDataSetChanged();
                    mProfile.setAvatarUrl(removeItem.getAvatarUrl());
                    showImage(removeItem.getAvatarUrl());
                } else {
                    mProfileManager.updateAvatarGalleryData(0, null);
                }
                updateInterval();

            } else if(resultCode == 6) {
                // Runs the same deletion as the picker's delete result, keyed by the URL of the
                // viewer's selected avatar. showImage(null) then shows what remains, or the
                // placeholder.
                ProfileAvatar removeItem = (ProfileAvatar) data.getSerializableExtra("arg_key_selected_profile_avatar");

                List<ProfileAvatar> profileAvatars = AvatarUtils.getAvatars(mProfile);
                ProfileAvatar deleteItem = AvatarUtils.removeFromProfileAvatarList(profileAvatars, removeItem.getAvatarUrl());

                if(deleteItem.isMain()) {
                    mProfile.setAvatarUrl(null);
                    showImage(null);
                    mProfileManager.updateMyAvatarUrl(null);
                } else {
                    List<ProfileAvatar> profileAvatarList = mProfile.getProfileAvatars();
                    profileAvatarList.remove(deleteItem);
                    mProfileManager.updateAvatarGallery(profileAvatarList);
                }

                mProfileAvatarAdapter.getData().remove(deleteItem);
                mProfileAvatarAdapter.notifyDataSetChanged();
                showImage(null);
            } else if(resultCode == 7) {
                ProfileAvatar removeItem = (ProfileAvatar) data.getSerializableExtra("arg_key_selected_profile_avatar");
                // Result 7 carries an image that is already cropped. A main avatar is re-uploaded
                // as main; a gallery item is removed from the gallery and its replacement uploaded
                // for the gallery. The old entry leaves the adapter, and the progress bar waits
                // for MyAvatarUploadedEvent.
                Uri croppedUri = data.getParcelableExtra("arg_key_cropped_image");

                List<ProfileAvatar> profileAvatars = AvatarUtils.getAvatars(mProfile);
                ProfileAvatar deleteItem = AvatarUtils.removeFromProfileAvatarList(profileAvatars, removeItem.getAvatarUrl());

                if(deleteItem.isMain()) {
                    mProfileManager.uploadMyAvatar(croppedUri, false);
                } else {
                    List<ProfileAvatar> profileAvatarList = mProfile.getProfileAvatars();
                    profileAvatarList.remove(removeItem);
                    mProfileManager.updateAvatarGallery(profileAvatarList);
                    mProfileManager.uploadMyAvatar(croppedUri, true);
                }

                mProfileAvatarAdapter.getData().remove(deleteItem);
                mProfileAvatarAdapter.notifyDataSetChanged();
                mImageProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant, replays the saved selection and clears the saved state; a denial goes to the
        // base class.
        if (requestCode == REQUEST_PERMISSION_SELECT_PROFILE_IMAGE && PermissionUtil.isPermissionGranted(grantResults)) {
            selectImageIfHasPermission(mBeforePermissionUrl, mBeforePermissionForMain);
            mBeforePermissionUrl = null;
            mBeforePermissionForMain = false;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Opens the filter screen for the chosen image.
     */
    private void selectImage(final Uri uri) {
        ProfileAvatarFilterActivity.startFor(this, uri, REQUEST_CODE_FILTER);
    }

    /**
     * Path resolution and the UCrop launch run on a worker thread, and progress changes go through
     * showImageProgress, which posts to the main thread. The crop is square (1:1) and is always
     * written to the same cache file, cropped, replacing the previous one.
     */
    private void openUcropActivity(final Uri uri){
        final File cacheDir = getCacheDir();
        final ProfileEditActivity activity = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                showImageProgress(true);
                Uri destinationUri = Uri.fromFile(new File(cacheDir, "cropped"));
                String inputImagePath = FileUtils.getOrCreateRealPathFromURI(activity, uri);
                logger.debug("selectImage destination uri {} path {}", destinationUri, inputImagePath);
                UCrop.Options options = new UCrop.Options();
                options.setOvalDimmedLayer(true);
                options.setShowCropGrid(false);
                options.setShowCropFrame(false);
                options.setNextRes(R.drawable.ic_check_vector);
                UCrop.of(Uri.fromFile(new File(inputImagePath)), destinationUri)
                        .withAspectRatio(1, 1)
                        .withOptions(options)
                        .start(activity);
                showImageProgress(false);
            }
        }).start();
    }

    /**
     * A non-null path shows that image and a blurred copy. Null falls back to the profile's
     * current avatar URL, or to the placeholder when that URL is null or empty.
     */
    private void showImage(String path) {
        if(path != null) {
            mImageLoader.displayImage(path, mProfileImage);
            mImageLoader.displayBlurredImage(path, mBlurView);
        } else {
            String url = AvatarUtils.getCurrentAvatarUrl(mProfile);
            if(url == null || url.isEmpty()) {
                mProfileImage.setImageResource(R.drawable.ic_no_photo_purple_vector);
            } else {
                mImageLoader.displayImage(url, mProfileImage);
                mImageLoader.displayBlurredImage(url, mBlurView);
            }
        }
    }

    private void showImageProgress(boolean isProcessing) {
        // Posting to the main looper lets the worker thread in openUcropActivity toggle the
        // progress bar.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mImageProgressBar.setVisibility(isProcessing? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Fires for month and year changes, including the selections made in updateProfileView.
        updateDays();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Disables the inputs and switches the save item while a save runs. MyProfileUploadedEvent
     * calls it with false to undo this.
     */
    private void showProgress(boolean show) {
        setOptionMenuItemProgress(mSaveMenuItem, show);
        mNameView.setEnabled(!show);
        mPhoneNumberView.setEnabled(!show);
        mEmailView.setEnabled(!show);
        mDaySpinner.setEnabled(!show);
        mMonthSpinner.setEnabled(!show);
        mYearSpinner.setEnabled(!show);
        mProfileImage.setEnabled(!show);
    }

    @Override
    public void onAvatarClick(ProfileAvatar avatar) {
        // The viewer's chosen action comes back under REQUEST_CODE_PROFILE_AVATAR with result code
        // 5, 6 or 7.
        startActivityForResult(ProfileAvatarsViewerActivity.prepareFor(this, avatar), REQUEST_CODE_PROFILE_AVATAR);
    }

    @Override
    public boolean onAvatarLongClick(ProfileAvatar avatar) {
        // Returns true, so a long click is consumed and does nothing.
        return true;
    }

    @OnClick(R.id.avatarAdd)
    @Override
    public void onAvatarAddClick() {
        // No URL and forMain false mean the picked image is added to the gallery.
        selectImageIfHasPermission(null, false);
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {

    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {

    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {
        // Stores the chosen period with a rotation start of now, sends both to ProfileManager,
        // then rebuilds the avatar list and the interval label. A missing interval extra reads as
        // 0, which means no rotation.
        if(requestCode == REQUEST_CODE_CHANGE_INTERVAL_DIALOG) {
            long interval = data.getLong("ARG_KEY_INTERVAL", 0);
            mProfile.setRotationPeriod(interval);
            mProfile.setRotationStart(new Date());
            mProfileManager.updateAvatarGalleryData(mProfile.getRotationPeriod(), mProfile.getRotationStart());
            initAvatars();
            showImage(null);
        }
    }
}
