/*
 * Callbacks the activity hosting ClampItemsFragment implements: one per menu item tap, plus
 * isNeedVote to show or hide the vote item.
 */
package com.brivirio.messenger.module.chat.clamp;

public interface ClampListener {

    void onGalleryViewClick();

    void onAudioViewClick();

    void onContactViewClick();

    void onDocumentViewClick();

    void onLocationViewClick();

    void onPhotoViewClick();

    void onVideoViewClick();

    void onSearchViewClick();

    void onGifRecViewClick();

    void onVoteViewClick();

    void onGamesClick();

    boolean isNeedVote();
}
