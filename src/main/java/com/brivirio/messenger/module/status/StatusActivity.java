/*
 * Lets the user pick or type a status text and save it to their profile. onCreate binds the views,
 * wires the adapter and StatusHelper, and fills the input with the current profile status.
 * onPostCreate then seeds the default statuses on first use and loads the stored list. Tapping a
 * row copies its text into the input, and a long press opens StatusDeleteDialog; confirming it
 * removes the row from the adapter and the database. The OK item shows only while the input is
 * non-blank, and saving updates the profile and remembers new texts.
 */
package com.brivirio.messenger.module.status;

import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Status;
import com.brivirio.messenger.common.db.dao.StatusDao;
import com.brivirio.messenger.common.local.Profile;
import com.brivirio.messenger.common.ui.BriviRioEmojEditText;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.event.profile.MyProfileUploadedEvent;
import com.brivirio.messenger.core.manager.ProfileManager;
import com.brivirio.messenger.utils.StringUtils;

import java.util.List;

public class StatusActivity extends BaseActivity implements StatusAdapter.StatusItemListener,
        AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * Request code passed to StatusDeleteDialog; the dialog callbacks below do not check it
     * because this is the only dialog the screen opens.
     */
    private static final int REQUEST_CODE_STATUS_DELETE_DIALOG = 1;

    @Bind(R.id.statusTextInput)
    protected BriviRioEmojEditText mStatusInput;

    @Bind(R.id.statusKeyboardSwitch)
    protected ImageButton mEmojiconButton;

    @Bind(R.id.statusList)
    protected RecyclerView mRecyclerView;

    private MenuItem mMenuOk;
    private StatusAdapter mStatusAdapter;
    private StatusHelper mStatusHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        ButterKnife.bind(this);

        initActionBar(true);
        setTitle(R.string.title_status);

        mStatusAdapter = new StatusAdapter();
        mStatusAdapter.setClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mStatusAdapter);

        StatusDao statusDao = getBriviRioApplication().getDaoSession().getStatusDao();
        mStatusHelper = new StatusHelper(this, statusDao);

        ProfileManager profileManager = getCoreService().getProfileManager();
        // This runs before the text watcher is attached in onPostCreate, so the initial fill does
        // not trigger it; the OK item first gets its visibility in onCreateOptionsMenu.
        mStatusInput.setText(profileManager.getMyProfile().getStatus());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        mStatusInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                // mMenuOk is null until the options menu has been created, so edits made before
                // then are skipped.
                if (mMenuOk != null) mMenuOk.setVisible(isCanSave());
            }
        });

        // Defaults are seeded only when the table is completely empty, so deleted defaults stay
        // gone unless every row has been removed.
        if (mStatusHelper.noStatuses()) {
            mStatusHelper.initDefaults();
        }

        List<Status> statusList = mStatusHelper.loadStatuses();
        mStatusAdapter.setData(statusList);
    }

    @OnClick(R.id.statusKeyboardSwitch)
    protected void onSwitchKeyboardClick() {
        switchKeyboard();
    }

    @Override
    protected void onEmojiconsVisible(boolean visible) {
        if (visible) {
            mEmojiconButton.setImageResource(R.drawable.ic_keyboard_vector);
        } else {
            mEmojiconButton.setImageResource(R.drawable.ic_smile_vector);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_status_edit, menu);

        mMenuOk = menu.findItem(R.id.action_status_ok);
        mMenuOk.setVisible(isCanSave());

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The item is looked up again on each preparation so that mMenuOk points at the current
        // menu's item.
        mMenuOk = menu.findItem(R.id.action_status_ok);
        mMenuOk.setVisible(isCanSave());

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isCanSave() {
        return ! StringUtils.isBlank(mStatusInput.getText().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_status_ok) {
            // The item is hidden while the input is blank, and this check is repeated so that a
            // blank or whitespace-only status is never saved.
            if (isCanSave()) {
                applyNewStatus(mStatusInput.getText().toString());
                // on 'save' event
                finish();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isNeedEmoji() {
        return true;
    }

    private void applyNewStatus(String newStatus) {
        ProfileManager profileManager = getCoreService().getProfileManager();

        Profile myProfile = profileManager.getMyProfile();
        myProfile.setStatus(newStatus);
        profileManager.saveMyProfile(myProfile, MyProfileUploadedEvent.ProfileScope.STATUS, null);

        // analytics
        getAnalyticsManager().sendAction("Apply status");

        // The text is stored in the list only if no row has exactly the same text, so saving "At
        // work" twice adds one row.
        if (! mStatusHelper.hasStatus(newStatus)) {
            // saved with -1 localeResId, so it is not re-localized
            mStatusHelper.addNew(newStatus);
        }
    }

    public void onEventMainThread(MyProfileUploadedEvent myProfileUploadedEvent) {
        // Only a successful upload of the STATUS scope closes the screen; failures and uploads of
        // other profile scopes leave it open.
        if (myProfileUploadedEvent.isOk() && myProfileUploadedEvent.getData() == MyProfileUploadedEvent.ProfileScope.STATUS) {
            // close once the new status is uploaded
            finish();
        }
    }

    @Override
    public void onItemClick(Status item) {
        // This only fills the input; the profile does not change until OK is pressed.
        mStatusInput.setText(item.getText());
    }

    @Override
    public void onDeleteClick(Status item) {
        StatusDeleteDialog.newInstance(item, REQUEST_CODE_STATUS_DELETE_DIALOG)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * StatusDeleteDialog labels the first button Cancel and returns no data for it, so nothing is
     * removed.
     */
    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {

    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {
        Status removeItem = (Status) data.getSerializable(StatusDeleteDialog.ARG_KEY_STATUS);

        List<Status> list = mStatusAdapter.getData();
        // The position is read before removal so that notifyItemRemoved gets the row's old index;
        // indexOf matches by Status equality against the instance read back from the dialog's
        // bundle.
        int position = list.indexOf(removeItem);
        list.remove(removeItem);

        mStatusAdapter.notifyItemRemoved(position);
        mStatusHelper.delete(removeItem);
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {

    }
}
