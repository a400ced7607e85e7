/*
 * Shows one bubble for editing: its color can be changed from a row of swatches, and new topics
 * can be added under it through a slide-in nav circle. onCreate builds the views in a fixed order,
 * loads the bubble by the id passed through prepareFor, and wires the swatches, the center button
 * and the topic name field. Color changes and topic creation go through BubbleManager. The
 * event-bus handlers, registered only between onStart and onStop, reload the bubble when it, one
 * of its topics or one of its member contacts changes. Clicking the bubble or a satellite opens
 * the chat and closes this screen.
 */
package com.brivirio.messenger.module.bubbble;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.BottomMenuHelper;
import com.brivirio.messenger.common.ui.TextWatcherAdapter;
import com.brivirio.messenger.core.event.bubble.BubbleCreatedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.faq.FaqElement;
import com.brivirio.messenger.module.home.view.BaseBubbleView;
import com.brivirio.messenger.module.home.view.BubbleListener;
import com.brivirio.messenger.module.home.view.bubble.BubbleCircleView;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BubbleEditActivity extends BubbleContextActivity implements OnColorChangeListener, BubbleListener {

    /**
     * Request code for the contact picker started for group topics; onActivityResult matches on it
     * to finish creating the topic.
     */
    private static final int REQUEST_SELECT_CONTACTS = 40;

    public static final String ARG_KEY_BUBBLE_ID_FOR_EDIT = "arg_key_bubble_id_for_edit";

    /**
     * Extra that makes the nav circle start open on a fresh launch; a restored state takes
     * precedence over it.
     */
    private static final String ARG_KEY_AUTO_OPEN_BOTTOM = "arg_key_auto_open_bottom";

    @Bind(R.id.colorsLayout)
    LinearLayout mColorsLayout;

    @Bind(R.id.bubbleViewLayout)
    LinearLayout mBubbleViewLayout;

    @Bind(R.id.bottomMenu)
    protected View mBottomMenu;
    @Bind(R.id.nav_bar_circle)
    View mNavBarCircle;

    @Bind(R.id.topicCanNotCreateHint)
    TextView mCanNotCreateTopicHint;

    @Bind(R.id.bottom_container)
    View mBottomContainer;

    @Bind(R.id.nav_bar_container)
    ViewGroup mNavBarContainer;

    /**
     * Replaced on every updateDesign call, so it always refers to the view currently inside
     * mBubbleViewLayout.
     */
    private BaseBubbleView mBubbleView;
    private GradientDrawable mCircleDrawable;

    private BubbleEditNavMenuHelper mBubbleEditNavMenuHelper;

    private BottomMenuHelper mBottomMenuHelper;

    /**
     * Read once in onCreate, with -1 when the extra is absent; every reload through updateBubble
     * uses this id.
     */
    private long mBubbleId;

    private Bubble mBubble;

    private BubbleManager mBubbleManager;

    private SettingsHelperPref mSettingsHelperPref;

    /**
     * Restored from the saved state or set by the auto-open extra, then applied by
     * initNavCircleState.
     */
    private boolean mIsNavCircleVisible;

    /**
     * Recomputed by initNavMenu on each reload; toggleKeyboard does nothing while it is false.
     */
    private boolean mIsCanAddTopic;

    private static final String KEY_SAVED_ARG_IS_NAV_CIRCLE_VISIBLE = "key_saved_arg_is_nav_circle_visible";

    /**
     * The extras written here are read back in onCreate: the id through getLongExtra and the flag
     * through getBooleanExtra.
     */
    public static Intent prepareFor(Context context, Long bubbleId, boolean openBottom) {
        Intent intent = new Intent(context, BubbleEditActivity.class);
        intent.putExtra(ARG_KEY_BUBBLE_ID_FOR_EDIT, bubbleId);
        intent.putExtra(ARG_KEY_AUTO_OPEN_BOTTOM, openBottom);
        return intent;
    }

    public static Intent prepareFor(Context context, Long bubbleId) {
        return prepareFor(context, bubbleId, false);
    }

    /**
     * Reloads when the updated bubble is this one or one of its topics. The topic-created hint is
     * checked on every successful update, even one for an unrelated bubble.
     */
    public void onEventMainThread(BubbleUpdatedEvent event) {
        if (event.isOk()) {
            Long bubbleParentId = event.getData().getParentId();
            Long bubbleId = event.getData().getId();

            // A null parent becomes -1 so the primitive comparison below cannot unbox null.
            bubbleParentId = bubbleParentId == null ? -1 : bubbleParentId;

            if ((mBubbleId == bubbleParentId) || (mBubbleId == bubbleId)) {
                updateBubble();
                mBubbleView.setBubble(mBubble);
            }

            // The hint is shown only when the current bubble has exactly one topic and is drawn as
            // a circle, because it is anchored at the first satellite's coordinates.
            if ((mBubbleView instanceof BubbleCircleView) && (mBubble.getChildren() != null && (mBubble.getChildren().size() == 1))) {
                List<FaqElement> elements = new ArrayList<>();
                elements.add(new FaqElement.Builder().withActivity(BubbleEditActivity.this)
                        .view(mBubbleView)
                        .offsetCoordinates(((BubbleCircleView) mBubbleView).getFirstSatelliteCoordinates())
                        .text(getString(R.string.faq_topic_created))
                        .lineSize(90)
                        .arrowDirection(1)
                        .withPadding()
                        .mirror()
                        .build());
                showFaqIfNeed("faq_tag_topic_created", elements, 0);
            }
        }
    }

    /**
     * Only a bubble created directly under this one triggers a reload. equals is used because the
     * parent id is a boxed Long.
     */
    public void onEventMainThread(BubbleCreatedEvent event) {
        if (event.isOk()) {
            Long bubbleParentId = event.getData().getParentId();
            if (bubbleParentId != null && bubbleParentId.equals(mBubbleId)) {
                updateBubble();
                mBubbleView.setBubble(mBubble);
            }
        }
    }

    /**
     * Scans this bubble's members for the updated contact and reloads only on a match, so contact
     * updates for other bubbles cost no reload.
     */
    public void onEventMainThread(ContactUpdateEvent event) {
        if (event.isOk()) {
            if (mBubble == null) return;

            boolean isMyMemberUpdate = false;
            for (BubbleMember bubbleMember : mBubble.getBubbleMemberList()) {
                if (bubbleMember.getContactId().equals(event.getData().getId())) {
                    isMyMemberUpdate = true;
                    break;
                }
            }
            if (isMyMemberUpdate) {
                updateBubble();
                mBubbleView.setBubble(mBubble);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order below matters: the bound views must exist before the helpers use them.
        setContentView(R.layout.activity_bubble_edit);
        ButterKnife.bind(this);

        initActionBar(true);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_vector);

        mSettingsHelperPref = getCoreService().getSettingsHelperPref();
        mBubbleManager = getCoreService().getBubbleManager();
        mBottomMenuHelper = new BottomMenuHelper(findViewById(android.R.id.content));
        mBottomMenuHelper.hideAllIcons();
        // The center button opens or closes the topic menu. It also moves the keyboard, but only
        // once the subgroup-name hint has been recorded in the settings.
        mBottomMenuHelper.getCenterButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBubbleEditNavMenuHelper.toggleMenu();
                if (mSettingsHelperPref.getSetting("faq_tag_subgroup_name", false)) {
                    toggleKeyboard();
                }
            }
        });

        // A saved state wins over the intent flag, so a rotation keeps whatever circle state the
        // user left.
        if (null != savedInstanceState) {
            mIsNavCircleVisible = savedInstanceState.getBoolean(KEY_SAVED_ARG_IS_NAV_CIRCLE_VISIBLE);
        } else if (getIntent().getBooleanExtra(ARG_KEY_AUTO_OPEN_BOTTOM, false)) {
            mIsNavCircleVisible = true;
        }

        // Must run before updateBubble, because updateBubble calls initNavMenu, which needs
        // mBubbleEditNavMenuHelper and mCanNotCreateTopicHint created here.
        initNavBarDesign();

        mBubbleId = getIntent().getLongExtra(ARG_KEY_BUBBLE_ID_FOR_EDIT, -1);
        updateBubble();

        mCircleDrawable = ColorFilterUtil.getColoredCircle(this, ContextCompat.getColor(this,
                R.color.colorPrimaryDark));

        // The i-th swatch gets the i-th BubbleColor, so the layout must not have more children
        // than the enum has values, or the index goes out of bounds.
        for (int i = 0; i < mColorsLayout.getChildCount(); ++i) {
            View v = mColorsLayout.getChildAt(i);
            // Each swatch gets its own mutated copy of the circle drawable, so setting one
            // swatch's color does not recolor the others that share the constant state.
            GradientDrawable gradientDrawable = (GradientDrawable) mCircleDrawable.getConstantState().newDrawable().mutate();
            final BubbleColor bubbleColor = BubbleColor.values()[i];
            gradientDrawable.setColor(ContextCompat.getColor(this,
                    bubbleColor.getColorResId()));
            v.setBackground(gradientDrawable);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onColorChange(bubbleColor);
                }
            });
        }

        updateDesign();

        // Applies the stored color once at startup: it tints the OK button and writes the same
        // color back through the manager.
        changeColor(mBubble.getColor());

        // OK starts disabled and is enabled only while the topic name is not blank, which matches
        // the check in onOkButtonClick.
        mBubbleEditNavMenuHelper.setOkEnable(false);
        mBubbleEditNavMenuHelper.getTopicNameView().addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                String topicName = editable.toString();
                mBubbleEditNavMenuHelper.setOkEnable(StringUtils.isNotBlank(topicName));
            }
        });

        initBackgroundAndToolbar();
        initNavMenu();
        initNavCircleState();
    }

    /**
     * Only BUSINESSV2 changes the window background and tints the back arrow; every other design
     * keeps the theme defaults and the arrow set in onCreate.
     */
    private void initBackgroundAndToolbar() {
        DesignType type = getDesignType();

        switch (type) {
            case BUSINESSV2:
                getWindow().getDecorView().setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.bg_business_view)));
                Drawable backButtonDrawable = ContextCompat.getDrawable(this, R.drawable.ic_back_vector);
                backButtonDrawable.setColorFilter(ContextCompat.getColor(this, R.color.business_text), PorterDuff.Mode.SRC_ATOP);
                getSupportActionBar().setHomeAsUpIndicator(backButtonDrawable);
                break;
            case BUSINESS:
            default:
                break;
        }
    }

    /**
     * Swaps in the nav-bar layout for the current design, so the circle and hint references set by
     * ButterKnife are looked up again from the newly inflated views.
     */
    private void initNavBarDesign() {
        mNavBarContainer.removeAllViews();

        DesignType type = getDesignType();

        if (DesignType.BUSINESSV2.equals(type)) {
            mNavBarContainer.addView(
                    LayoutInflater.from(this).inflate(R.layout.navbar_create_topic_business, mNavBarContainer, false));
        } else {
            mNavBarContainer.addView(
                    LayoutInflater.from(this).inflate(R.layout.navbar_create_topic, mNavBarContainer, false));
        }

        mNavBarCircle = ButterKnife.findById(this, R.id.nav_bar_circle);

        mCanNotCreateTopicHint = ButterKnife.findById(this, R.id.topicCanNotCreateHint);

        // Lifts the circle by the bottom menu height so the menu does not cover it.
        int bottomMenuHeight = getResources().getDimensionPixelSize(R.dimen.bottom_menu_height);
        ((ViewGroup.MarginLayoutParams) mNavBarCircle.getLayoutParams()).bottomMargin = bottomMenuHeight;

        // The menu callbacks rotate the center button in and out in step with the menu and route
        // OK to onOkButtonClick.
        mBubbleEditNavMenuHelper = new BubbleEditNavMenuHelper(mNavBarCircle) {
            @Override
            protected boolean isUseNewAnimation() {
                return false;
            }

            @Override
            public void onOkClick() {
                onOkButtonClick();
            }

            @Override
            public void onBeforeShow() {
                Animation animation = AnimationUtils.loadAnimation(BubbleEditActivity.this,
                        R.anim.rotate_in_add_button);
                mBottomMenuHelper.getCenterButton().startAnimation(animation);
            }

            @Override
            public void onAfterShow() {
                // The subgroup-name hint is shown only to admins, because only admins see the name
                // field on group bubbles.
                if (mBubbleManager.isMeAdminOf(mBubble)) {
                    List<FaqElement> elements = new ArrayList<>();
                    elements.add(new FaqElement.Builder().withActivity(BubbleEditActivity.this)
                            .view(mBubbleEditNavMenuHelper.getTopicNameView())
                            .text(getString(R.string.faq_set_subgroup_name))
                            .withPadding()
                            .build());
                    showFaqIfNeed("faq_tag_subgroup_name", elements, 0);
                }
            }

            @Override
            public void onBeforeHide() {
                Animation animation = AnimationUtils.loadAnimation(BubbleEditActivity.this,
                        R.anim.rotate_out_add_button);
                mBottomMenuHelper.getCenterButton().startAnimation(animation);
            }
        };

    }

    private void initNavMenu() {
        // A topic can be added when the bubble is a single chat or the user administers it, and it
        // has fewer than 8 topics. For example, 7 topics allows it, while 8 hides the name field
        // and OK and shows the max-count hint.
        boolean isSingleOrAdmin = BubbleType.SINGLE.equals(mBubble.getType()) || isIAdminOf(mBubble);

        boolean tooManyChildren = mBubble.getChildren().size() >= 8;

        mIsCanAddTopic = isSingleOrAdmin && !tooManyChildren;

        if (mIsCanAddTopic) {
            mBubbleEditNavMenuHelper.getOkButton().setVisibility(View.VISIBLE);
            mBubbleEditNavMenuHelper.getTopicNameView().setVisibility(View.VISIBLE);
            mCanNotCreateTopicHint.setVisibility(View.GONE);
        } else {
            mBubbleEditNavMenuHelper.getOkButton().setVisibility(View.GONE);
            mBubbleEditNavMenuHelper.getTopicNameView().setVisibility(View.GONE);
            // When both limits apply, the max-count message is chosen.
            mCanNotCreateTopicHint.setText(
                    tooManyChildren ? R.string.create_topic_max_count : R.string.create_topic_only_admin);
            mCanNotCreateTopicHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the rotate-in or rotate-out animation with zero duration, so on creation the center
     * button matches the circle's visibility without a visible transition.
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
        animation.setDuration(0);
        mBottomMenuHelper.getCenterButton().startAnimation(animation);
    }

    /**
     * Reloads the bubble from the manager and refreshes the topic-add rules. Callers still have to
     * pass the result to mBubbleView themselves.
     */
    private void updateBubble() {
        mBubble = mBubbleManager.getBubble(mBubbleId);
        mBubble.resetChildren();
        initNavMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are handled only while the screen is started, so the handlers never run against a
        // stopped activity.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate on recreation.
        outState.putBoolean(KEY_SAVED_ARG_IS_NAV_CIRCLE_VISIBLE, mIsNavCircleVisible);
        super.onSaveInstanceState(outState);
    }

    /**
     * The bubble layout depends on the design type; any type without a case falls back to the
     * circle layout, the only one the satellite-based hints work with.
     */
    private void updateDesign() {
        int layoutRes = R.layout.content_edit_bubble_circle_item;

        DesignType type = getDesignType();

        switch (type) {
            case BUSINESS:
                layoutRes = R.layout.layout_home_standard_edit_item;

                break;
            case BUSINESSV2:
                layoutRes = R.layout.layout_home_business_edit_item;

                break;
            default:
                break;
        }

        mBubbleViewLayout.removeAllViews();

        mBubbleView = (BaseBubbleView) getLayoutInflater().inflate(layoutRes, null, false);
        mBubbleViewLayout.addView(mBubbleView);

        mBubbleView.setHallo(mSettingsHelperPref.getSetting("halo_effect", true));

        // Clicks and long clicks on the bubble and its satellites come back to the BubbleListener
        // methods below.
        mBubbleView.setListener(this);

        mBubbleView.setBubble(mBubble);
    }

    /**
     * First tints the OK button, then gives the new color to the bubble and every topic, saves
     * each through the manager, and redraws from a fresh reload.
     */
    private void changeColor(int color) {
        {
            final GradientDrawable gradientDrawable = (GradientDrawable) mCircleDrawable.getConstantState().newDrawable().mutate();
            gradientDrawable.setColor(color);
            mBubbleEditNavMenuHelper.getOkButton().setBackground(gradientDrawable);
        }

        {
            mBubbleView.getBubble().setColor(color);

            // Topics are saved before the parent, so the reload below sees every child already
            // recolored.
            for (Bubble bubble : mBubble.getChildren()) {
                bubble.setColor(color);
                mBubbleManager.update(bubble);
            }

            mBubbleManager.update(mBubble);

            updateBubble();
            mBubbleView.setBubble(mBubble);
            mBubbleView.invalidate();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The satellite cache is cleared on every focus change, so the satellites are drawn again
        // after the height fix.
        if(mBubbleView instanceof BubbleCircleView) {
            Map<Long, Pair<String, Paint>> cache = ((BubbleCircleView) mBubbleView).getSatelliteCache();
            if(cache != null) {
                cache.clear();
            }
        }

        // The layout is measured on focus, not in onCreate, since the view has its real size only
        // once the window is shown.
        fixViewHeight(mBubbleViewLayout);
        mBubbleView.update();

        // Focus loss stops here, after the redraw, so hints appear only when the window gains
        // focus.
        if (!hasFocus) return;

        List<FaqElement> elements = new ArrayList<>();
        elements.add(new FaqElement.Builder().withActivity(this)
                .view(mColorsLayout)
                .text(getString(R.string.faq_change_color))
                .withPadding()
                .lineSize(90)
                .arrowDirection(1)
                .mirror()
                .build());
        // showFaqIfNeed returns false when the color hint is not shown; only then, and only for
        // admins, is the create-subgroup hint offered. Otherwise that hint follows from
        // onActivityResult when the color hint closes.
        if (!showFaqIfNeed("faq_tag_change_color", elements, 0) && mBubbleManager.isMeAdminOf(mBubble)) {
            List<FaqElement> faqElementList = new ArrayList<>();
            faqElementList.add(new FaqElement.Builder().withActivity(this)
                    .view(mBottomMenuHelper.getCenterButton())
                    .text(getString(R.string.faq_create_subgroup))
                    .lineSize(90)
                    .build());
            showFaqIfNeed("faq_tag_create_sub_group", faqElementList, R.string.faq_create_subgroup_title);
        }
    }

    /**
     * Limits the layout to a square: at 1080 wide and 1500 high, the height becomes 1080. A layout
     * already wider than it is tall is left unchanged.
     */
    public void fixViewHeight(LinearLayout linearLayout) {
        int height = linearLayout.getHeight();
        int width = linearLayout.getWidth();

        if (height > width) {
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            params.height = width;
            linearLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onColorChange(BubbleColor bubbleColor) {
        // Resolves the enum's resource to a color int, because changeColor stores raw color
        // values.
        changeColor(ContextCompat.getColor(this, bubbleColor.getColorResId()));
    }

    @Override
    public void onAdd(Bubble parentBubble) {
        // Does the same as the center button, so a tap on the bubble's add control and on the
        // button behave alike.
        mBubbleEditNavMenuHelper.toggleMenu();
        if (mSettingsHelperPref.getSetting("faq_tag_subgroup_name", false)) {
            toggleKeyboard();
        }
    }

    /**
     * Shows the keyboard on the topic field when the helper reports the menu as closed and hides
     * it otherwise, only while a topic can be added.
     */
    private void toggleKeyboard() {
        if (mIsCanAddTopic) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (!mBubbleEditNavMenuHelper.isOpen()) {
                mBubbleEditNavMenuHelper.getTopicNameView().requestFocus();
                inputMethodManager.showSoftInput(mBubbleEditNavMenuHelper.getTopicNameView(), InputMethodManager.SHOW_IMPLICIT);
            } else {
                inputMethodManager.hideSoftInputFromWindow(mBubbleEditNavMenuHelper.getTopicNameView()
                        .getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onBubbleDisplayed(Bubble bubble) {

    }

    @Override
    public void onBubbleClick(Bubble bubble) {
        // The chat is opened and this screen is closed, so Back from the chat does not return
        // here.
        startActivity(BaseChatActivity.prepareFor(this, bubble.getId()));
        finish();
    }

    @Override
    public void onBubbleLongClick(Bubble bubble) {
        openBubbleContextMenu(bubble, true);
    }

    @Override
    public void onBubbleInfoClick(Bubble bubble) {

    }

    @Override
    public void onSatelliteItemClick(Bubble bubble) {

        // A satellite is a topic, so the chat opens on its parent with the topic id.
        startActivity(BaseChatActivity.prepareFor(this, bubble.getParentId(), bubble.getId()));
        finish();
    }

    @Override
    public void onSatelliteItemLongClick(Bubble bubble) {
        openBubbleContextMenu(bubble, true);
    }

    /**
     * Blank names are ignored and the name is trimmed. A single bubble gets its topic at once,
     * while a group first needs members, so the contact picker is started and the topic is created
     * in onActivityResult.
     */
    void onOkButtonClick() {
        String topicName = mBubbleEditNavMenuHelper.getTopicNameView().getText().toString();
        if (StringUtils.isBlank(topicName)) return;
        topicName = topicName.trim();

        mBubbleEditNavMenuHelper.setOkEnable(false);

        switch (mBubble.getType()) {
            case SINGLE: {
                mBubbleManager.createSingleTopic(mBubble, topicName.toString());
                // The field is cleared only in the single case; for a group it keeps the name so
                // onActivityResult can read it back.
                mBubbleEditNavMenuHelper.getTopicNameView().setText("");
            }
            break;

            case GROUP: {
                Intent intent = ContactsActivity.prepareForMultiSelect(this);
                ContactsActivity.showContactsForTheme(intent, mBubbleId, true, topicName, mBubble.getColor());
                startActivityForResult(intent, REQUEST_SELECT_CONTACTS);
            }
            break;

            default:
                break;
        }
        // Reloads after either case so the new topic, or the changed count, affects the view and
        // the add rules.
        updateBubble();
        mBubbleView.setBubble(mBubble);
        mBubbleView.invalidate();
        // Re-enables OK disabled above, so a second tap during creation has no effect.
        mBubbleEditNavMenuHelper.setOkEnable(true);
        AndroidUtil.hideSoftKeyBoard(this);

        mBubbleEditNavMenuHelper.hideMenu(true);
        initNavMenu();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_CONTACTS:
                    // The picker returns the chosen contacts under "contact_result". The topic
                    // name is read from the field again, untrimmed.
                    List selectedContactList = (List) data.getSerializableExtra("contact_result");

                    EditText topicNameView = mBubbleEditNavMenuHelper.getTopicNameView();
                    String topicName = topicNameView.getText().toString();

                    mBubbleManager.createGroupTopicFromUI(selectedContactList, topicName.toString(), mBubble);

                    getAnalyticsManager().sendAction("Create topic");

                    topicNameView.setText("");
                    break;
                // This result carries a tag; when the color hint closes for an admin, the
                // create-subgroup hint is chained to it.
                case 89:
                    String resultTag = data.getStringExtra("FaqActivity.ARG_KEY_TAG");
                    if (resultTag.equals("faq_tag_change_color") &&
                            mBubbleManager.isMeAdminOf(mBubble)) {
                        List<FaqElement> faqElementList = new ArrayList<>();
                        faqElementList.add(new FaqElement.Builder().withActivity(this)
                                .view(mBottomMenuHelper.getCenterButton())
                                .text(getString(R.string.faq_create_subgroup))
                                .lineSize(90)
                                .build());
                        showFaqIfNeed("faq_tag_create_sub_group", faqElementList, R.string.faq_create_subgroup_title);
                    }
                    break;
                default:
                    // Results that are not handled, and those not OK, go to the base activity.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onKeyboardOpen(int duration) {
        // While the keyboard is open, the circle moves down by one container height and the bottom
        // menu by two. For example, with a 150 px container the circle moves 150 px and the menu
        // 300 px.
        ViewCompat.setTranslationY(mNavBarCircle, mBottomContainer.getHeight());
        ViewCompat.setTranslationY(mBottomMenu, mBottomContainer.getHeight() * 2);
    }

    @Override
    protected void onKeyboardClose() {
        // Returns both views to where the layout places them.
        ViewCompat.setTranslationY(mNavBarCircle, 0);
        ViewCompat.setTranslationY(mBottomMenu, 0);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open topic menu and leaves the screen only when the menu is already
        // closed.
        if (mBubbleEditNavMenuHelper.isOpen()) {
            mBubbleEditNavMenuHelper.hideMenu(true);
        } else {
            super.onBackPressed();
        }
    }
}
