/*
 * Implements all three TextWatcher callbacks as no-ops; an instance can be registered on a text
 * view as it is, and a subclass replaces only the callbacks whose edits it reacts to.
 */
package com.brivirio.messenger.common.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Empty implementation, so subclasses override only the text callbacks they need.
 */
public class TextWatcherAdapter implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
