/*
 * Lists the filter choices that FilterAdapter shows. NONE is the adapter's default selection.
 */
package com.brivirio.messenger.module.gallery.edit.filter;

public enum FilterType {
    NONE,
    SATURATION,
    SOK,
    SVE,
    SAI,
    NEG,
    BLOCK,
    START_LIT,
    BLUE_MESS,
    AWE_STRUCK_VIBE,
    LIME_SLUTTER,
    NIGHT_WISPER;
}
