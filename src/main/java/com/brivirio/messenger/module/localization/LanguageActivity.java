/*
 * Shows a settings screen of checkable rows, one per language from LanguageManager, with the row
 * whose code matches the current language checked. Checking a row sends an analytics action and
 * hands the language to the manager to save and restart. onCreate must load the current language
 * and the list before setContentView calls initContentView, because building the rows reads both
 * fields.
 */
package com.brivirio.messenger.module.localization;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.LanguageManager;

import java.util.List;

public class LanguageActivity extends BaseActivity {

    private LanguageManager mLanguageManager;
    private List<Language> mLanguageList;
    private Language mSelectedLanguage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLanguageManager = getCoreService().getLanguageManager();
        mSelectedLanguage = mLanguageManager.getCurrentLanguage();
        mLanguageList = mLanguageManager.getLanguages();
        setContentView(initContentView());
        initActionBar(true);
        setTitle(R.string.settings_language);
    }

    protected View initContentView() {
        final ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.content_dialog_language, null);
        final ViewGroup contentView = layout.findViewById(R.id.contentView);

        for (final Language language : mLanguageList) {
            final SettingsCompoundItemView item = new SettingsCompoundItemView(this);
            // Compares codes, not constants, so SYSTEM (empty code) is checked only when the
            // current language's code is also empty.
            item.setChecked(language.getShortLocaleName().equals(mSelectedLanguage.getShortLocaleName()));
            String title = getString(language.getLangNameResId());
            // SYSTEM takes its title from the description set on it, not from its resource; if no
            // description was set, the title is null.
            if (language.equals(Language.SYSTEM)) {
                title = language.getDescription();
            }
            item.setTitle(title);
            item.setListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (language != null) {
                            getAnalyticsManager().sendAction("Set language " + language.getShortLocaleName());
                        }
                        mLanguageManager.saveLanguageAndRestart(language, LanguageActivity.this);
                    } else {
                        item.setChecked(true);
                    }
                }
            });
            contentView.addView(item);
            // The height is set after addView because the parent assigns default layout params
            // when the view is added; before that getLayoutParams() can return null.
            item.getLayoutParams().height =
                    getResources().getDimensionPixelSize(R.dimen.settings_view_height_small);
        }

        return layout;
    }
}
