/*
 * Implemented by parents that ViewAnimationUtils uses to obtain their ViewRevealManager.
 */
package com.brivirio.messenger.common.ui.animation;

public interface RevealViewGroup {

    ViewRevealManager getViewRevealManager();
}
