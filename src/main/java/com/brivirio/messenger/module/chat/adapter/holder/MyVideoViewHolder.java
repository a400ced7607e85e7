/*
 * Video row holder that adds an optional length label to the inherited media views.
 */
package com.brivirio.messenger.module.chat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;

import com.brivirio.messenger.R;

import java.util.Collections;
import java.util.List;

public class MyVideoViewHolder extends MyMediaViewHolder {

    @Nullable
    @Bind(R.id.attachmentLength)
    public TextView attachmentLength;

    public MyVideoViewHolder(View v) {
        super(v);
    }

    /**
     * Offers only the inherited image view for the transition. Since that field is nullable, the
     * single list element may be null.
     */
    @Override
    public List<View> getViewsForTransition() {
        return Collections.singletonList((View) imageView);
    }

}
