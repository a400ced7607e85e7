/*
 * Wraps an included search layout: it binds the input field, attaches the caller's text watcher,
 * and offers methods to read, set, clear and test the query.
 */
package com.brivirio.messenger.module.home;

import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.HideMenuHelper;

public class SearchPanelHelper extends HideMenuHelper {

    @Bind(R.id.searchInput) EditText mSearchInputView;

    public SearchPanelHelper(View includedView, TextWatcher textWatcher) {
        super(includedView);
        ButterKnife.bind(this, includedView);
        // Because the watcher is attached here, setQuery and cleanQuery also trigger it as the
        // text changes.
        mSearchInputView.addTextChangedListener(textWatcher);
    }

    // 검색어
    public String getQuery() {
        return mSearchInputView.getText().toString();
    }

    public void setQuery(String query) {
        mSearchInputView.setText(query);
    }

    public void cleanQuery() {
        mSearchInputView.setText("");
    }

    public boolean isQueryEmpty() {
        // Only zero-length text counts as empty; spaces do not.
        return TextUtils.isEmpty(mSearchInputView.getText().toString());
    }

    @Override
    protected boolean isUseNewAnimation() {
        return false;
    }
}
