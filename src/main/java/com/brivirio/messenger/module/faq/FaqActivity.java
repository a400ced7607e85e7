/*
 * Shows a full-screen overlay of FaqElement highlights over the calling screen and reports back
 * which tag was shown. A caller uses displayFaq to pack the element list, the tag and an optional
 * title resource into an intent, start this activity for a result and mark the tag as shown in
 * SettingsHelperPref. onCreate reads those extras back and hands the elements to FaqView. Tapping
 * the overlay or pressing back returns the tag with RESULT_OK, while the skip button stores
 * FAQ_TAG_SKIP and finishes without setting a result.
 */
package com.brivirio.messenger.module.faq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.utils.AndroidUtil;

import java.io.Serializable;
import java.util.List;

public class FaqActivity extends BaseActivity {

    /**
     * Tags name each tutorial screen; displayFaq saves the given tag as a true setting, and the
     * result intent echoes it back under ARG_KEY_TAG.
     */
    public static final String FAQ_TAG_SETTINGS_DESIGN = "faq_tag_settings_design";
    public static final String FAQ_TAG_SETTINGS_DESIGN_CHANGE = "faq_tag_settings_design_change";
    public static final String FAQ_TAG_CHANGE_COLOR = "faq_tag_change_color";
    public static final String FAQ_TAG_MENU_SETTINGS = "faq_tag_menu_settings";
    public static final String FAQ_TAG_HOME_SCREEN_CREATE_BUBBLE_MENU = "faq_tag_home_screen_create_bubble_menu";
    public static final String FAQ_TAG_HOME_SCREEN = "faq_tag_home_screen";
    public static final String FAQ_TAG_CONTACT_QUICK_SEARCH = "faq_tag_contact_quick_search";
    public static final String FAQ_TAG_CREATE_SUB_GROUP = "faq_tag_create_sub_group";
    public static final String FAQ_TAG_CREATE_SUB_GROUP_FROM_HOME_SCREEN = "faq_tag_create_sub_group_from_home_screen";
    public static final String FAQ_TAG_TOPIC_CREATED = "faq_tag_topic_created";
    public static final String FAQ_TAG_SUBGROUP_NAME = "faq_tag_subgroup_name";
    public static final String FAQ_TAG_SKIP = "faq_tag_skip";

    /**
     * Extra keys are prefixed with the class's simple name, for example "FaqActivity.ARG_KEY_TAG";
     * this key is public so callers can read the tag from the result intent.
     */
    public static final String ARG_KEY_TAG =  FaqActivity.class.getSimpleName() + ".ARG_KEY_TAG";
    private static final String ARG_KEY_FAQ_ELEMENTS = FaqActivity.class.getSimpleName() + ".ARG_KEY_FAQ_ELEMENTS";
    private static final String ARG_KEY_TITLE_RES_ID = FaqActivity.class.getSimpleName() + ".ARG_KEY_TITLE_RES_ID";
    /**
     * Request code passed to startActivityForResult, which callers match in onActivityResult.
     */
    public  static final int REQUEST_CODE_FAQ_ACTIVITY = 89;

    @Bind(R.id.faqView)
    FaqView mFaqView;
    @Bind(R.id.rootView)
    ViewGroup mRootView;
    @Bind(R.id.faqTitle)
    TextView mTitleView;

    private List<FaqElement> mFaqElements;

    /**
     * The list is cast to Serializable, so the List passed in must implement it or the cast throws
     * ClassCastException; nothing is started or saved while the caller is finishing.
     */
    public static void displayFaq(Activity activity, List<FaqElement> faqElements, String tag) {

        Intent podWindowIntent = new Intent(activity, FaqActivity.class);
        podWindowIntent.putExtra(ARG_KEY_FAQ_ELEMENTS, (Serializable) faqElements);
        podWindowIntent.putExtra(ARG_KEY_TAG, tag);
        if (!activity.isFinishing()) {
            activity.startActivityForResult(podWindowIntent, REQUEST_CODE_FAQ_ACTIVITY);
            activity.overridePendingTransition(R.anim.faq_in, R.anim.faq_out);
            // The tag is recorded only inside the isFinishing check, so a finishing caller leaves
            // the setting untouched.
            SettingsHelperPref.newInstance(activity).setSetting(tag, true);
        }
    }

    /**
     * Same as the three-argument overload but also carries a string resource id for the title;
     * onCreate sets the title only when this extra is present.
     */
    public static void displayFaq(Activity activity, List<FaqElement> faqElements, int titleResId, String tag) {

        Intent podWindowIntent = new Intent(activity, FaqActivity.class);
        podWindowIntent.putExtra(ARG_KEY_FAQ_ELEMENTS, (Serializable) faqElements);
        podWindowIntent.putExtra(ARG_KEY_TITLE_RES_ID, titleResId);
        podWindowIntent.putExtra(ARG_KEY_TAG, tag);
        if (!activity.isFinishing()) {
            activity.startActivityForResult(podWindowIntent, REQUEST_CODE_FAQ_ACTIVITY);
            activity.overridePendingTransition(R.anim.faq_in, R.anim.faq_out);
            SettingsHelperPref.newInstance(activity).setSetting(tag, true);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        ButterKnife.bind(this);

        AndroidUtil.lockOrientation(this);
        getSupportActionBar().hide();

        // Unchecked cast back to the list that displayFaq stored under the same key.
        mFaqElements = (List<FaqElement>) getIntent().getSerializableExtra(ARG_KEY_FAQ_ELEMENTS);
        mFaqView.setFaqElements(mFaqElements);
        // A tap anywhere on the overlay dismisses it and returns the tag this activity was started
        // with.
        mFaqView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(
                    ARG_KEY_TAG, getIntent().getStringExtra(ARG_KEY_TAG));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // getExtras() holds at least the tag and elements when started through displayFaq; without
        // the title extra the title view is left as inflated.
        if (getIntent().getExtras().containsKey(ARG_KEY_TITLE_RES_ID)) {
            // The -1 default never applies because the key's presence was just checked.
            mTitleView.setText(getIntent().getIntExtra(ARG_KEY_TITLE_RES_ID, -1));

            // A lone element with an upward arrow has its arrow and caption drawn below it by
            // FaqView, and this case moves the title to the bottom of its FrameLayout parent. The
            // params object is changed in place without setLayoutParams, which takes effect
            // because onCreate runs before the first layout pass.
            if (mFaqElements.size() == 1 && mFaqElements.get(0).getArrowDirection() == FaqElement.ARROW_DIRECTION_TOP){
                FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) mTitleView.getLayoutParams();
                titleParams.gravity = Gravity.BOTTOM;
            }
        }

    }

    /**
     * Back returns the same tag and RESULT_OK as a tap, so callers can treat both alike; setResult
     * has to run before super.onBackPressed closes the activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(
                ARG_KEY_TAG,
                getIntent().getStringExtra(ARG_KEY_TAG));
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Skip saves FAQ_TAG_SKIP and never calls setResult, so the caller gets the default
     * RESULT_CANCELED.
     */
    @OnClick(R.id.skipIntro)
    void onClickSkipIntro() {
        SettingsHelperPref.newInstance(this).setSetting(FAQ_TAG_SKIP, true);
        finish();
    }

    /**
     * Tap and skip both end here, so they share the faq_in/faq_out animation used when the overlay
     * opened.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.faq_in, R.anim.faq_out);
    }
}
