/*
 * Lets the user pick one of three chat designs, toggle a halo effect and choose the generation
 * color, storing each choice through mSettingsHelper. onCreate inflates and binds the views.
 * onPostCreate then installs the design and color listeners and calls updateView to mark the
 * stored design. Picking a design or a color stores it and jumps to MainActivity through
 * gotToMainActivity. The color dialog reports back through onExtraViewClick, matched by
 * REQUEST_CODE_COLOR_GENERATION, and onWindowFocusChanged hands a hint about the design rows to
 * showFaqIfNeed.
 */
package com.brivirio.messenger.module.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.ColorDialog;
import com.brivirio.messenger.module.faq.FaqElement;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class DesignSettingsActivity extends BaseSettingsActivity implements AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * Passed to ColorDialog and compared again in onExtraViewClick, so a result carrying this code
     * is read as the new generation color.
     */
    private static final int REQUEST_CODE_COLOR_GENERATION = 16;

    @Bind(R.id.settingsDesignBubbles)
    protected SettingsCompoundItemView mBubbles;

    @Bind(R.id.settingsDesignStandard)
    protected SettingsCompoundItemView mStandard;

    @Bind(R.id.settingsDesignBusiness)
    protected SettingsCompoundItemView mBusiness;

    @Bind(R.id.settingsDesignHaloEffect)
    protected SettingsCompoundItemView mHaloEffect;

    @Bind(R.id.settingsDesignColorGeneration)
    protected SettingsItemView mColorGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_design);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_design);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The three design rows act as one group. When a row turns on, its listener stores its
        // design, sets the halo row's visibility and leaves for MainActivity. In every case it
        // sets the other two rows to the opposite of its own state.
        mBubbles.setListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    getAnalyticsManager().sendAction("Set bubbles design");
                    // Only the bubble design shows the halo-effect row; the other two listeners
                    // hide it.
                    mSettingsHelper.setSetting("design_type", DesignType.BUBBLE);

                    mHaloEffect.setVisibility(View.VISIBLE);
                    gotToMainActivity();
                }
                mStandard.setChecked(!b);
                mBusiness.setChecked(!b);
            }
        });

        mStandard.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    getAnalyticsManager().sendAction("Set standard design");
                    // The row named standard stores DesignType.BUSINESS, while mBusiness below
                    // stores BUSINESSV2, and updateView uses this same mapping when reading the
                    // setting back.
                    mSettingsHelper.setSetting("design_type", DesignType.BUSINESS);

                    mHaloEffect.setVisibility(View.GONE);
                    gotToMainActivity();
                }
                mBubbles.setChecked(!b);
                mBusiness.setChecked(!b);
            }
        });

        mBusiness.setListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    getAnalyticsManager().sendAction("Set business design");
                    mSettingsHelper.setSetting("design_type", DesignType.BUSINESSV2);

                    mHaloEffect.setVisibility(View.GONE);
                    gotToMainActivity();
                }
                mBubbles.setChecked(!b);
                mStandard.setChecked(!b);
            }
        });

        // Fills the color subtitle before any click. The next line passes the halo row to
        // initSettingsCompound with the "halo_effect" key and a default of true.
        showGenerationColor(mColorGeneration, "color_generation", Settings.DEFAULT_COLOR_GENERATION);
        initSettingsCompound(mHaloEffect, "halo_effect", true);

        // Set after ButterKnife.bind, so this listener replaces the one bound to
        // onChangeColorGenerationClick. The dialog receives the stored color as current and offers
        // only the colors from BubbleColor.getOnlyBubbleColor().
        mColorGeneration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BubbleColor current = mSettingsHelper.getSetting("color_generation", Settings.DEFAULT_COLOR_GENERATION);
                ColorDialog.newInstance(BubbleColor.getOnlyBubbleColor(), current, R.string.color_generation_dialog_title, R.string.color_generation_dialog_subtitle, REQUEST_CODE_COLOR_GENERATION).show(getSupportFragmentManager(), null);
            }
        });
        updateView();
    }


    /**
     * A stored BubbleColor.NONE shows the random-color label, and any other color shows its own
     * name resource.
     */
    private void showGenerationColor(SettingsItemView item, String key, BubbleColor defaultColor) {
        BubbleColor current = mSettingsHelper.getSetting(key, defaultColor);
        item.setSubtitle(current == BubbleColor.NONE ? getString(R.string.color_generation_random) : getString(current.getNameResId()));
    }

    private void updateView() {
        DesignType designType = getDesignType();
        boolean haloEffect = mSettingsHelper.getSetting("halo_effect", true);
        // Checks the row for the stored design and sets the halo row's visibility to match.
        // BUSINESS checks the standard row and hides halo, BUBBLE checks the bubbles row and shows
        // it, and BUSINESSV2 checks the business row and hides it. A design not listed changes no
        // row.
        switch (designType) {
            case BUSINESS:
                mStandard.setChecked(true);
                mHaloEffect.setVisibility(View.GONE);
                break;
            case BUBBLE:
                mBubbles.setChecked(true);
                mHaloEffect.setVisibility(View.VISIBLE);
                break;
            case BUSINESSV2:
                mBusiness.setChecked(true);
                mHaloEffect.setVisibility(View.GONE);
                break;
        }

        // Applied after the switch whatever the design, so the halo switch holds its stored state
        // even while the row is hidden.
        mHaloEffect.setChecked(haloEffect);
    }

    @OnClick(R.id.settingsDesignFont)
    protected void onFontClick() {
        openActivity(FontSettingsActivity.class);
    }

    @OnClick(R.id.settingsDesignColorGeneration)
    protected void onChangeColorGenerationClick() {
        CommonUtil.showNotAvailable(this);
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {
        switch (requestCode) {
            case REQUEST_CODE_COLOR_GENERATION:
                // The dialog puts the chosen color under "arg_key_auto_bubble_color". Once it is
                // stored, the subtitle is redrawn from storage before the activity leaves for
                // MainActivity.
                BubbleColor color = (BubbleColor) data.getSerializable("arg_key_auto_bubble_color");
                mSettingsHelper.setSetting("color_generation", color);
                showGenerationColor(mColorGeneration, "color_generation", Settings.DEFAULT_COLOR_GENERATION);
                gotToMainActivity();
                break;
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing MainActivity in the task
     * rather than stacking a new one on top, and finish() closes this screen as well.
     */
    private void gotToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Neither dialog button is acted on; only onExtraViewClick changes a setting here.
     */
    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {

    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {

    }

    /**
     * Runs on every focus change. Each time it builds a single hint anchored to the standard row
     * and passes it to showFaqIfNeed under a fixed tag.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        List<FaqElement> elements = new ArrayList<>();
        elements.add(new FaqElement.Builder().withActivity(this).view(mStandard).text(getString(R.string.faq_settings_change_design)).lineSize(90).arrowDirection(1).mirror().build());
        showFaqIfNeed("faq_tag_settings_design_change", elements, 0);
    }
}
