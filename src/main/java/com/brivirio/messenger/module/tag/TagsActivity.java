/*
 * Shows the user's tags in a list and lets them create, open and delete tags. onCreate binds the
 * views, builds the TagAdapter, wires the bottom menu's center button to toggle a pop-up create
 * form built in initNavBarDesign, and sets the initial circle state. onResume then refills the
 * adapter from TagManager, seeding defaults when there are none. New names go through
 * onOkButtonClick, and deletions go through a confirmation dialog whose second button lands in
 * onButtonTwoClick. Each change updates TagManager and the adapter's list together, so the rows
 * stay in step with storage, while keyboard callbacks shift the circle and bottom menu.
 */
package com.brivirio.messenger.module.tag;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.BottomMenuHelper;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.manager.TagManager;
import com.brivirio.messenger.module.bubbble.TagCreateNavMenuHelper;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TagsActivity extends BaseActivity implements TagAdapter.TagItemListener
        , AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * Request codes handed to the dialogs and read back in onButtonTwoClick to tell which dialog's
     * button was pressed.
     */
    private static final int REQUEST_CODE_TAG_DELETE_DIALOG = 1;

    private static final int REQUEST_CODE_TAG_ADD_DIALOG = 2;

    private static final int REQUEST_CODE_TAG_ADD_ERROR_DIALOG = 3;

    /**
     * Key read from the saved state in onCreate for whether the create circle is shown; when it is
     * absent the field stays false and the circle starts hidden.
     */
    private static final String KEY_SAVED_ARG_IS_NAV_CIRCLE_VISIBLE = "key_saved_arg_is_nav_circle_visible";

    @Bind(R.id.recyclerTags)
    protected RecyclerView mRecyclerTags;

    @Bind(R.id.nav_bar_circle)
    View mNavBarCircle;

    @Bind(R.id.bottomMenu)
    protected View mBottomMenu;

    @Bind(R.id.nav_bar_container)
    protected ViewGroup mNavBarContainer;

    @Bind(R.id.bottom_container)
    View mBottomContainer;

    protected TagAdapter mTagAdapter;

    private TagCreateNavMenuHelper mTagCreateNavMenuHelper;

    /**
     * Set only from saved state in onCreate and read once by initNavCircleState.
     */
    private boolean mIsNavCircleVisible;

    private BottomMenuHelper mBottomMenuHelper;

    private TagManager mTagManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags);
        // Binding must follow setContentView, because each required view is looked up in the
        // inflated layout and a missing one throws.
        ButterKnife.bind(this);

        mTagManager = getCoreService().getTagManager();

        initActionBar(true);

        setTitle(R.string.title_tags);

        mTagAdapter = new TagAdapter(R.layout.list_item_tag, false);
        mTagAdapter.setItemListener(this);
        mRecyclerTags.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerTags.setAdapter(mTagAdapter);

        mBottomMenuHelper = new BottomMenuHelper(findViewById(android.R.id.content));
        mBottomMenuHelper.hideAllIcons();

        // mTagCreateNavMenuHelper is only assigned later in initNavBarDesign; the listener reads
        // it on a click, after onCreate has returned.
        mBottomMenuHelper.getCenterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTagCreateNavMenuHelper.toggleMenu();
            }
        });

        if(savedInstanceState != null){
            mIsNavCircleVisible = savedInstanceState.getBoolean(KEY_SAVED_ARG_IS_NAV_CIRCLE_VISIBLE);
        }

        // Order matters: initNavCircleState uses the circle view that initNavBarDesign looks up,
        // and the bottom menu helper created above.
        initNavBarDesign();
        initNavCircleState();
    }

    private void initNavBarDesign() {
        // The container is emptied first so a repeat call doesn't stack a second nav bar;
        // BUSINESSV2 gets its own nav bar layout and every other design gets the default one.
        mNavBarContainer.removeAllViews();
        DesignType designType = getDesignType();
        if (DesignType.BUSINESSV2.equals(designType)) {
            mNavBarContainer.addView(LayoutInflater.from(this).inflate(R.layout.navbar_create_tag_business, mNavBarContainer, false));
        } else {
            mNavBarContainer.addView(LayoutInflater.from(this).inflate(R.layout.navbar_create_tag, mNavBarContainer, false));
        }

        // Looked up again after the container is refilled, so the field refers to the circle in
        // the layout just inflated rather than an earlier one.
        mNavBarCircle = ButterKnife.findById(this, R.id.nav_bar_circle);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mNavBarCircle.getLayoutParams();
        // Raises the circle by the bottom menu's height so the menu doesn't cover it.
        params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_menu_height);

        // OK runs onOkButtonClick, and the show and hide hooks rotate the center button in and out
        // so its icon follows the form's state.
        mTagCreateNavMenuHelper = new TagCreateNavMenuHelper(mNavBarCircle) {
            @Override
            public void onOkClick() {
                onOkButtonClick();
            }

            @Override
            public void onBeforeShow() {
                Animation rotateIn = AnimationUtils.loadAnimation(TagsActivity.this, R.anim.rotate_in_add_button);
                mBottomMenuHelper.getCenterButton().startAnimation(rotateIn);
            }

            @Override
            public void onBeforeHide() {
                Animation rotateOut = AnimationUtils.loadAnimation(TagsActivity.this, R.anim.rotate_out_add_button);
                mBottomMenuHelper.getCenterButton().startAnimation(rotateOut);
            }

            @Override
            protected boolean isUseNewAnimation() {
                return false;
            }
        };
        // OK starts disabled because the name field starts empty; the watcher below turns it on
        // once the text is not blank.
        mTagCreateNavMenuHelper.setOkEnable(false);
        mTagCreateNavMenuHelper.setTagNameLength(R.integer.tag_name_max_length);


        mTagCreateNavMenuHelper.getTagNameView().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // For example "  " is blank and keeps OK disabled, while " a " enables it; the
                // name is trimmed again when OK is pressed.
                mTagCreateNavMenuHelper.setOkEnable(StringUtils.isNotBlank(text));
            }
        });
    }

    /**
     * Adds the typed name as a tag; when TagManager already has the name, it shows
     * TagAddErrorDialog instead and leaves the form open with its text.
     */
    private void onOkButtonClick() {
        String text = mTagCreateNavMenuHelper.getTagNameView().getText().toString().trim();

        if (!mTagManager.hasTag(text)) {
            Tag tag = mTagManager.addNew(text);
            mTagAdapter.getData().add(tag);
            // The tag is appended, so its index is the new count minus one: with three rows the
            // adapter now holds four, and row 3 is inserted.
            mTagAdapter.notifyItemInserted(mTagAdapter.getItemCount() - 1);
            mTagCreateNavMenuHelper.setOkEnable(true);

            AndroidUtil.hideSoftKeyBoard(this);

            mTagCreateNavMenuHelper.hideMenu(true);
            // Clearing the field fires the text watcher with an empty string, which turns OK off
            // again for the next entry.
            mTagCreateNavMenuHelper.getTagNameView().setText("");
        } else {
            TagAddErrorDialog dialog = TagAddErrorDialog.newInstance(text, REQUEST_CODE_TAG_ADD_ERROR_DIALOG);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults are seeded only when no tags exist, and the list is then reloaded on every
        // resume.
        if (mTagManager.noTags()) {
            mTagManager.initDefaults();
        }
        List<Tag> tags = mTagManager.loadTags();
        // A copy is passed in because the add and delete paths change the adapter's list in place.
        mTagAdapter.setData(new ArrayList<>(tags));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    /**
     * Matches the circle's visibility and the center button's rotation to mIsNavCircleVisible; a
     * zero duration applies the rotation without visible motion.
     */
    private void initNavCircleState() {
        Animation animation;
        if (mIsNavCircleVisible) {
            animation = AnimationUtils.loadAnimation(this, R.anim.rotate_in_add_button);
            mNavBarCircle.setVisibility(View.VISIBLE);
        } else {
            animation = AnimationUtils.loadAnimation(this, R.anim.rotate_out_add_button);
            mNavBarCircle.setVisibility(View.GONE);
        }
        animation.setDuration(0l);
        mBottomMenuHelper.getCenterButton().startAnimation(animation);
    }

    @Override
    public void onTagDeleteClick(Tag tag) {
        // Deletion waits for confirmation: the dialog carries the tag and
        // REQUEST_CODE_TAG_DELETE_DIALOG, and the removal happens in onButtonTwoClick.
        TagDeleteDialog dialog = TagDeleteDialog.newInstance(tag, REQUEST_CODE_TAG_DELETE_DIALOG);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onTagAddClick() {

    }

    @Override
    public void onItemClick(Tag tag) {
        TagMessagesActivity.start(tag, this);
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle otherData) {

    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle otherData) {

    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle otherData) {
        // Second-button presses are routed by request code; other codes, such as the add-error
        // dialog's, match no case and do nothing.
        switch (requestCode) {
            case REQUEST_CODE_TAG_DELETE_DIALOG:
                // The tag comes back under "arg_key_tag"; its index is taken before removal so
                // notifyItemRemoved gets the row it occupied.
                Tag tag = (Tag) otherData.getSerializable("arg_key_tag");
                List<Object> tags = mTagAdapter.getData();
                int position = tags.indexOf(tag);
                tags.remove(tag);
                mTagAdapter.notifyItemRemoved(position);
                mTagManager.delete(tag);
                break;
            case REQUEST_CODE_TAG_ADD_DIALOG:
                String msg = otherData.getString("arg_key_tag_new_text");
                // Same duplicate check as onOkButtonClick: an existing name shows the error dialog
                // instead of being added.
                if (!mTagManager.hasTag(msg)) {
                    Tag addedTag = mTagManager.addNew(msg);
                    mTagAdapter.getData().add(addedTag);
                    mTagAdapter.notifyItemInserted(mTagAdapter.getItemCount() - 1);
                } else {
                    TagAddErrorDialog dialog = TagAddErrorDialog.newInstance(msg, REQUEST_CODE_TAG_ADD_ERROR_DIALOG);
                    dialog.show(getSupportFragmentManager(), null);
                }
                break;
        }
    }

    @Override
    protected void onKeyboardOpen(int keyboardHeight) {
        // With the keyboard open, the circle moves down by one bottom-container height and the
        // bottom menu by two; for a 56 px container that is 56 px and 112 px.
        ViewCompat.setTranslationY(mNavBarCircle, mBottomContainer.getHeight());
        ViewCompat.setTranslationY(mBottomMenu, mBottomContainer.getHeight() * 2);
    }

    @Override
    protected void onKeyboardClose() {
        // Resets both offsets so the views return to their laid-out positions.
        ViewCompat.setTranslationY(mNavBarCircle, 0);
        ViewCompat.setTranslationY(mBottomMenu, 0);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open create form, and only leaves the screen when the form is
        // already closed.
        if(mTagCreateNavMenuHelper.isOpen()) {
            mTagCreateNavMenuHelper.hideMenu(true);
        }else{
            super.onBackPressed();
        }
    }
}
