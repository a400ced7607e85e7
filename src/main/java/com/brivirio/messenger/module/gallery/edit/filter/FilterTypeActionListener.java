/*
 * Callback that FilterAdapter invokes with the filter type of a tapped cell.
 */
package com.brivirio.messenger.module.gallery.edit.filter;

public interface FilterTypeActionListener {
    void onFilterTypeClick(FilterType type);
}
