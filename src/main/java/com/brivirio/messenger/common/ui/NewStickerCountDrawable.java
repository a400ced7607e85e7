/*
 * A CircleDrawable whose count is the sticker manager's not-viewed count, read from the
 * application's core service on every getCount call.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;

import com.brivirio.messenger.BriviRioApplication;

public class NewStickerCountDrawable extends CircleDrawable {

    public NewStickerCountDrawable(Context context, int size, int fontSize) {
        super(context, size, fontSize);
    }

    @Override
    public int getCount() {
        return BriviRioApplication.getInstance().getCoreService().getStickerManager().getNotViwedCount();
    }
}
