/*
 * Replaces Robolectric's AccountManager shadow with one static list shared by every instance, so
 * an account added through any context is seen by all. The Resetter empties the list between
 * tests.
 */
package com.brivirio.messenger;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's account service as the host has it: one store of accounts for the whole device,
 * whichever context asks (Robolectric's own shadow keeps one store per AccountManager instance).
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * Shared by all shadow instances and guarded by synchronizing on the list itself.
     */
    private static final List<Account> sAccounts = new ArrayList<>();

    @Resetter
    public static void reset() {
        sAccounts.clear();
    }

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        synchronized (sAccounts) {
            // An account equal to one already stored is refused with false, so the list never
            // holds duplicates.
            if (sAccounts.contains(account)) {
                return false;
            }
            return sAccounts.add(account);
        }
    }

    @Implementation
    @Override
    protected Account[] getAccountsByType(String type) {
        synchronized (sAccounts) {
            // A null type returns every account; otherwise only exact type matches are returned,
            // in the order they were added.
            return sAccounts.stream().filter(a -> type == null || a.type.equals(type)).toArray(Account[]::new);
        }
    }
}
