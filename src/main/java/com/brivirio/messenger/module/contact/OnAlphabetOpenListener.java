/*
 * Callback for a request to open the alphabet view.
 */
package com.brivirio.messenger.module.contact;

public interface OnAlphabetOpenListener {
    void onAlphabetNeedOpen();
}
