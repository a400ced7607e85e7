/*
 * Generic store keyed by the Settings names. getSetting takes a fallback named defSetting, and its
 * result type is inferred from that argument.
 */
package com.brivirio.messenger.common.local;

public interface SettingsHelper {
    <T> void setSetting(String name, T setting);

    <T> T getSetting(String name, T defSetting);

    <T> void setSetting(String name, T setting, boolean isSync);

    void remove(String name);

    void clear();
}
