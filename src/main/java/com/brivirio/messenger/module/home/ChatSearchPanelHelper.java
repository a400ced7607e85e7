/*
 * A search panel that adds close, arrow-down and arrow-up views and hands them out through
 * getters, so the owner attaches its own click handling.
 */
package com.brivirio.messenger.module.home;

import android.text.TextWatcher;
import android.view.View;

import butterknife.Bind;

import com.brivirio.messenger.R;

public class ChatSearchPanelHelper extends SearchPanelHelper {

    @Bind(R.id.close) View mCloseButton;
    @Bind(R.id.arrowDown) View mArrowDownButton;
    @Bind(R.id.arrowUp) View mArrowUpButton;

    public ChatSearchPanelHelper(View includedView, TextWatcher textWatcher) {
        // ButterKnife picks the binder by runtime class, so the three buttons are already set when
        // this returns.
        super(includedView, textWatcher);
    }

    public View getArrowDownButton() {
        return mArrowDownButton;
    }

    public View getArrowUpButton() {
        return mArrowUpButton;
    }

    public View getCloseButton() {
        return mCloseButton;
    }
}
