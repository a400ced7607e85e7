package com.brivirio.messenger.module.draw;

/**
 * Told about touches on a {@link FreeDrawView} and about the elements added to it.
 */
public interface PathDrawnListener {

    /**
     * A stroke was finished, or a text, sticker or image was added.
     */
    void onNewPathDrawn(IDraw drawPath);

    /**
     * A finger went down on the view.
     */
    void onTouchDown();

    /**
     * The last finger left the view.
     */
    void onTouchUp();

    /**
     * A new free-hand stroke was started.
     */
    void onPathStart();
}
