/*
 * Shows details of a sub-group bubble: name and last info in a collapsing toolbar, its avatar or a
 * placeholder, a media info fragment and, in debug mode, member details. onCreate stops early if
 * the base class's onCreate has already begun finishing. Otherwise it sets the layout, binds views
 * and calls displayGroupInfo, which reads the inherited mBubble. The options menu adds a rename
 * action that goes to the inherited onMenuAction. The delete and image tap handlers are overridden
 * only to attach click bindings and keep the base behaviour.
 */
package com.brivirio.messenger.module.contact;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.module.gallery.info.AbstractMediaInfoFragment;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.google.android.material.appbar.SubtitleCollapsingToolbarLayout;

import java.text.MessageFormat;

public class ContactSubGroupInfoActivity extends BaseContactSubGroupInfoActivity {

    @Bind(R.id.image)
    protected ImageView mImageView;
    @Bind(R.id.toolbarLayout)
    protected SubtitleCollapsingToolbarLayout mToolbarLayout;
    @Bind(R.id.hash) protected TextView mHash;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning here skips setContentView and binding, so displayGroupInfo is never reached
        // and no bound field is touched.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_contact_sub_group_info);

        initActionBar(true);
        ButterKnife.bind(this);

        setTitle(R.string.contact_sub_group_info_activity_title);
        // The collapsing toolbar fades its scrim over 300 ms, as on the contact info screen.
        mToolbarLayout.setScrimAnimationDuration(300L);
        displayGroupInfo();
    }


    @Override
    protected void displayGroupInfo() {
        mToolbarLayout.setTitle(BubbleUtils.getBubbleName(mBubble));
        mToolbarLayout.setSubtitle(BubbleUtils.getLastInfo(this, mBubble));

        final ImageLoader imageLoader = BriviRioApplication.getImageLoader();
        final String avatarUrl = mBubble.getAvatarUrl();
        // Uses the bubble's own avatar URL. A blank URL shows the no-photo vector.
        if (StringUtils.isNotBlank(avatarUrl)) {
            imageLoader.displayImage(avatarUrl, mImageView);
        } else {
            mImageView.setImageResource(R.drawable.ic_profile_no_photo_vector);
        }

        final AbstractMediaInfoFragment mediaInfoFragment = AbstractMediaInfoFragment.getInstanceForBubble(mBubble.getId(), getDesignType());
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        // replace swaps out any existing fragment, so calling displayGroupInfo again does not
        // stack fragments.
        supportFragmentManager.beginTransaction().replace(R.id.mediaInfoContainer, mediaInfoFragment).commit();

        final boolean debugEnabled = BriviRioApplication.getInstance().isDebugEnabled();
        mHash.setVisibility(debugEnabled ? View.VISIBLE : View.GONE);
        // In debug mode, the text shows the member record of the single contact extracted from
        // this bubble: markForSend, key, and the bubble's jid.
        if (debugEnabled) {
            final BubbleMember bubbleMember = BubbleUtils.findBubbleMember(BubbleUtils.extractSingleContact(mBubble), mBubble);
            mHash.setText(MessageFormat.format("markForSend {0}\nkey {1}\njid {2}", bubbleMember.getMarkForSend(), bubbleMember.getKey(), mBubble.getJid()));
        }
    }

    /**
     * Public entry to renaming; it reuses the inherited menu action with RENAME for the current
     * bubble and null as the third argument.
     */
    public void rename() {
        onMenuAction(ContextMenuManager.ContextAction.RENAME, mBubble, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class's items are kept and the bubble edit menu is added after them. Returning
        // true makes the menu show.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_bubble_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only rename is handled here; any other item falls through to the base class.
        switch (item.getItemId()) {
            case R.id.action_menu_rename:
                rename();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both overrides exist to carry the click bindings and defer fully to the base class.
     */
    @Override
    @OnClick(R.id.subGroupDeleteButton)
    public void deleteGroup() {
        super.deleteGroup();
    }

    @Override
    @OnClick(R.id.image)
    protected void onImageClick() {
        super.onImageClick();
    }
}
