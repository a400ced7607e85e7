/*
 * Lets the user choose a font family and a font size, with a preview text that shows both.
 * onCreate reads the stored "font_family" and "font_size", builds one checkable row per FontInfo
 * value into mFontLayout and sets the seek bar from the stored size. The row listeners and the
 * seek bar listener write each change straight back through mSettingsHelper. clearOtherCompound
 * lets the rows behave as a single choice.
 */
package com.brivirio.messenger.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.ui.BaseSettingsActivity;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.module.settings.font.FontInfo;
import com.brivirio.messenger.utils.FontUtil;

public class FontSettingsActivity extends BaseSettingsActivity {


    @Bind(R.id.fontLayout)
    protected LinearLayout mFontLayout;

    @Bind(R.id.fontExampleView)
    protected TextView mFontExampleView;

    @Bind(R.id.fontSizeSeek)
    protected SeekBar mSizeSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_font);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_font);
        FontInfo currentFont = mSettingsHelper.getSetting("font_family", Settings.DEFAULT_FONT_FAMILY);
        mFontExampleView.setTypeface(FontUtil.loadFont(this, currentFont));

        // One row is built per FontInfo constant, each titled and drawn in its own typeface, and
        // only the row equal to the stored font starts checked.
        for (final FontInfo fontInfo : FontInfo.values()) {
            final SettingsCompoundItemView compoundItem = new SettingsCompoundItemView(this);
            compoundItem.setChecked(fontInfo.equals(currentFont));
            compoundItem.setTitle(getString(fontInfo.getNameResId()));
            compoundItem.setTitleTypeface(FontUtil.loadFont(this, fontInfo));

            // Selecting a row updates the preview and stores the font, then clears every row,
            // including this one, so the row is checked again afterwards. An uncheck is answered
            // by checking the row again, so the row stays checked.
            compoundItem.setListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        mFontExampleView.setTypeface(FontUtil.loadFont(FontSettingsActivity.this, fontInfo));
                        mSettingsHelper.setSetting("font_family", fontInfo);
                        clearOtherCompound();
                        compoundItem.setChecked(true);
                    }
                    else {
                        compoundItem.setChecked(true);
                    }

                }
            });

            mFontLayout.addView(compoundItem);
        }
        // The default of 14 matches the seek bar's zero point, so a missing setting gives progress
        // 0. A stored 18 gives progress 4.
        Integer fontSize = mSettingsHelper.getSetting("font_size", 14);
        ActivityCompat.getColor(this, R.color.header);
        getResources().getDimension(R.dimen.seekbar_drawable_height);

        // The seek bar starts at the minimum font size of 14
        mSizeSeekBar.setProgress(fontSize - 14);
        mFontExampleView.setTextSize(fontSize);
        // Each move maps progress back to a size and stores it at once, not only when a drag ends.
        // For example, progress 6 sets the preview to 20 sp and stores 20, which leaves the
        // tracking callbacks with nothing to do.
        mSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mFontExampleView.setTextSize(14 + progress);
                mSettingsHelper.setSetting("font_size", 14 + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Unchecks every SettingsCompoundItemView child of mFontLayout and skips children of any other
     * type.
     */
    private void clearOtherCompound() {
        int childCount = mFontLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mFontLayout.getChildAt(i);
            if (view instanceof SettingsCompoundItemView) {
                ((SettingsCompoundItemView) view).setChecked(false);
            }
        }
    }
}
