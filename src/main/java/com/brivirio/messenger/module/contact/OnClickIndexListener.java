/*
 * Reports which index value the user clicked in IndexAdapter.
 */
package com.brivirio.messenger.module.contact;

public interface OnClickIndexListener {
    void onContactIndexClick(String index);
}
