/*
 * Turns a context menu item into an unattached row view that the caller adds to its menu.
 */
package com.brivirio.messenger.utils;

import android.view.LayoutInflater;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.core.manager.ContextMenuManager;

/**
 * Builds the rows of the bubble context menus.
 */
public class MenuUtils {

    private MenuUtils() {
    }

    /**
     * Inflates a compound row (a SettingsCompoundItemView with a switch) for compound items and a
     * plain SettingsItemView otherwise, titled with the item's name. The row is not attached to a
     * parent.
     */
    public static SettingsItemView inflateItemView(ContextMenuManager.ContextMenuItem item, LayoutInflater inflater) {
        // Both layouts must have a SettingsItemView as their root, or the cast below throws
        // ClassCastException.
        int layout = item.isCompound() ? R.layout.menu_item_compound : R.layout.menu_item_simple;
        // A null root with attachToRoot false returns the layout's root view itself, so its layout
        // parameters are set when the caller adds it.
        SettingsItemView view = (SettingsItemView) inflater.inflate(layout, null, false);
        view.setTitle(item.getName());
        return view;
    }
}
