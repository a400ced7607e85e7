/*
 * Enumerates three contact scopes, each one carrying the string resource used for its label.
 */
package com.brivirio.messenger.common.local;

import com.brivirio.messenger.R;

public enum ContactScope {
    EACH(R.string.contact_scope_each),
    ONLY_MY_CONTACTS(R.string.contact_scope_only_my),
    NOBODY(R.string.contact_scope_nobody);

    private int mNameResId;

    ContactScope(int nameResId) {
        mNameResId = nameResId;
    }

    public int getNameResId() {
        return mNameResId;
    }
}
