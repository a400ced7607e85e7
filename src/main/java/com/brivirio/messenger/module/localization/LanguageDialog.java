/*
 * Dialog version of the language picker. newInstance packs the current language, the list and a
 * request code into the arguments, onCreate reads them back, and initContentView builds one
 * checkable row per language. Checking a row closes the dialog with that language under
 * ARG_KEY_SELECTED_LANGUAGE; the dialog saves nothing, so the caller must act on the returned
 * bundle.
 */
package com.brivirio.messenger.module.localization;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;

import java.io.Serializable;
import java.util.List;

public class LanguageDialog extends AbstractDialogFragment {

    public static final String ARG_KEY_SELECTED_LANGUAGE = "ARG_KEY_SELECTED_LANGUAGE";
    public static final String ARG_KEY_LANGUAGE_LIST = "ARG_KEY_LANGUAGE_LIST";

    private Language mSelectedLanguage;
    private List<Language> mLanguageList;

    /**
     * The dialog must be built here: onCreate reads both fields only from these arguments.
     */
    public static LanguageDialog newInstance(Language selectedLanguage, List<Language> languages, int requestCode) {
        LanguageDialog dialog = new LanguageDialog();
        Bundle args = new Bundle();
        // These two keys are literal strings rather than constants of this class; renaming them
        // breaks whatever reads the request code and title.
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.language_dialog_title);
        args.putSerializable(ARG_KEY_SELECTED_LANGUAGE, selectedLanguage);
        // The list is cast to Serializable, so a List implementation that is not serializable
        // fails here with ClassCastException.
        args.putSerializable(ARG_KEY_LANGUAGE_LIST, (Serializable) languages);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSelectedLanguage = (Language) getArguments().getSerializable(ARG_KEY_SELECTED_LANGUAGE);
        mLanguageList = (List<Language>) getArguments().getSerializable(ARG_KEY_LANGUAGE_LIST);
    }

    @Override
    protected View initContentView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.content_dialog_language, null);
        for (final Language language : mLanguageList) {
            final SettingsCompoundItemView item = new SettingsCompoundItemView(getContext());
            // Matching is by code, as in LanguageActivity; SYSTEM's row is checked only when the
            // selected code is also empty.
            item.setChecked(language.getShortLocaleName().equals(mSelectedLanguage.getShortLocaleName()));
            String title = getString(language.getLangNameResId());
            if (language.equals(Language.SYSTEM)) {
                title = language.getDescription();
            }
            item.setTitle(title);
            item.setListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The chosen language travels under the same key that carries the initial
                        // selection.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(ARG_KEY_SELECTED_LANGUAGE, language);
                        closeWithData(bundle);
                    } else {
                        // Re-checks on uncheck so the current choice cannot be cleared without
                        // picking another.
                        item.setChecked(true);
                    }
                }
            });
            // Rows go straight into the inflated root with their default height, unlike
            // LanguageActivity, which adds them to an inner contentView and sets a fixed height.
            layout.addView(item);
        }
        return layout;
    }

    @Override
    protected Bundle buildData(View view) {
        // Nothing is built from the view; the result leaves only through closeWithData in the row
        // listener.
        return null;
    }
}
