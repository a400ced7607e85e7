/*
 * Shows a screen titled with one bubble's name. The bubble id arrives as a starter argument; the
 * layout is inflated and its title view bound, then the bubble is loaded through the core
 * service's bubble manager.
 */
package com.brivirio.messenger.module.chat;

import activitystarter.Arg;
import activitystarter.MakeActivityStarter;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.utils.BubbleUtils;

@MakeActivityStarter
public class ChatDebugActivity extends BaseActivity {

    @Bind( R.id.title )
    TextView mTitle;

    /**
     * Boxed Long filled from saved state or the launching intent by ChatDebugActivityStarter.fill;
     * it stays null if neither supplies a value.
     */
    @Arg
    Long bubbleId;

    @Override
    protected void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_chat_debug );
        // Binding has to follow setContentView, because mTitle is looked up in the inflated
        // layout.
        ButterKnife.bind( this );

        initActionBar( true );
        Bubble bubble = getCoreService().getBubbleManager().load( bubbleId );
        mTitle.setText( "Settings for bubble " + BubbleUtils.getBubbleName( bubble ));

    }
}
