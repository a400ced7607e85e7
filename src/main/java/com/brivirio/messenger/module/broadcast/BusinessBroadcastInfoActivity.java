/*
 * Shows a broadcast's name and a media info fragment for it, reading the broadcast from the
 * inherited mBubble. onCreate inflates the layout, binds views, sets up the action bar and title,
 * then fills the screen. The override updateBubble repeats the same fill. Only the BUSINESSV2
 * design adds a rename menu item, and choosing it hands a RENAME action to the parent's
 * onMenuAction.
 */
package com.brivirio.messenger.module.broadcast;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.module.gallery.info.AbstractMediaInfoFragment;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.StyleUtils;

public class BusinessBroadcastInfoActivity extends BaseBroadcastActivity {

    @Nullable
    @Bind(R.id.broadcastName)
    TextView mBroadcastNameView;
    @Nullable
    @Bind(R.id.recyclerView)
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast_info_business);
        // Binding must follow setContentView so the ids are found in the inflated layout; bound
        // earlier, both optional fields would stay null.
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.broadcast_info_activity_title);
        initView();
    }

    private void initView() {
        // The name view may be absent from this layout, so it is set only through the null check.
        setIfNotNull(mBroadcastNameView, mBubble.getName());
        AbstractMediaInfoFragment abstractMediaInfoFragment = AbstractMediaInfoFragment.getInstanceForBubble(mBubble.getId(), getDesignType());
        // replace rather than add, so a repeated fill leaves one media fragment in
        // mediaInfoContainer instead of stacking them.
        getSupportFragmentManager().beginTransaction().replace(R.id.mediaInfoContainer, abstractMediaInfoFragment).commit();
    }

    private void setIfNotNull(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (DesignType.BUSINESSV2.equals(getDesignType())) {
            getMenuInflater().inflate(R.menu.menu_bubble_edit, menu);
            // findItem relies on menu_bubble_edit holding action_menu_rename; its icon is tinted
            // with the menu colour for the current design.
            DrawableUtils.tint(this, menu.findItem(R.id.action_menu_rename).getIcon(), StyleUtils.getMenuColorRes(getDesignType()));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Rename passes the current broadcast with no extra argument; every other item falls
            // through to the parent.
            case R.id.action_menu_rename:
                onMenuAction(ContextMenuManager.ContextAction.RENAME, mBubble, null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    protected void updateBubble() {
        setIfNotNull(mBroadcastNameView, mBubble.getName());
        AbstractMediaInfoFragment abstractMediaInfoFragment = AbstractMediaInfoFragment.getInstanceForBubble(mBubble.getId(), getDesignType());
        getSupportFragmentManager().beginTransaction().replace(R.id.mediaInfoContainer, abstractMediaInfoFragment).commit();
    }
}
