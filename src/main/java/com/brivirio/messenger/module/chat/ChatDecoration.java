/*
 * Gives every chat list item the same bottom spacing. The spacing is read once, in pixels, from a
 * dimension resource when the decoration is built, and then returned for each item regardless of
 * its position or content.
 */
package com.brivirio.messenger.module.chat;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;

import org.slf4j.Logger;

public class ChatDecoration extends RecyclerView.ItemDecoration {

    private IDecorationInfo mDecorationInfo;
    private int mDefaultBottom;
    private final Logger logger = LoggerProvider.getLogger( getClass() );

    public ChatDecoration( Context context, IDecorationInfo decorationInfo ) {
        mDecorationInfo = decorationInfo;
        mDefaultBottom = context.getResources().getDimensionPixelSize( R.dimen.default_member_message_margin_bottom );
    }

    @Override
    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state ) {
        // Only the bottom offset is set; the left, top and right offsets are not touched here.
        outRect.bottom = mDefaultBottom;
    }
}
