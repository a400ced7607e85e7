package com.brivirio.messenger.module.chat.mention;

import android.text.style.ForegroundColorSpan;

/**
 * Colours a mention ("@Name") in the message being typed and remembers whom it names. Before
 * sending, the span's text is replaced with "@" + the user hash.
 */
public class MentionSpan extends ForegroundColorSpan {

    private String mUserHash;
    private String mName;

    public MentionSpan(int color) {
        super(color);
    }

    public String getUserHash() {
        return mUserHash;
    }

    public void setUserHash(String userHash) {
        mUserHash = userHash;
    }

    /**
     * The display name shown after "@".
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
