/*
 * Callbacks for undo and redo state: the count callbacks pass totals, and onUndo passes the
 * removed element itself.
 */
package com.brivirio.messenger.module.draw;

/**
 * Told when the number of elements that can be undone or redone on a {@link FreeDrawView} changes.
 */
public interface PathRedoUndoChangeListener {

    void onUndoCountChanged(int undoCount);

    void onRedoCountChanged(int redoCount);

    /**
     * The element was removed by an undo.
     */
    void onUndo(IDraw drawPath);
}
