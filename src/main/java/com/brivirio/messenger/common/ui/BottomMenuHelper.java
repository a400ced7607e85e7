/*
 * Wraps a screen's bottom navigation bar. The constructor binds five buttons from the given root
 * view, and getters expose them. hideAllIcons hides four of them, and release detaches all click
 * listeners and drops the view references. The poll manager is fetched from the application's core
 * service at construction.
 */
package com.brivirio.messenger.common.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.core.manager.PollManager;
import com.brivirio.messenger.utils.AndroidUtil;

public class BottomMenuHelper {
    @Bind(R.id.ibNavSetting)
    protected View mSettingButton;
    @Bind(R.id.ibNavHome)
    protected ImageButton mHomeButton;
    @Bind(R.id.ibNavSearch)
    protected View mSearchButton;
    @Bind(R.id.ibNavCenterButton)
    protected ImageView mCenterButton;
    @Bind(R.id.ibNavContacts)
    protected ImageButton mContactsButton;
    private PollManager mPollManager;

    public BottomMenuHelper(View rootView) {
        // Binding must happen first, because every button field is null until ButterKnife fills it
        // from rootView.
        ButterKnife.bind(this, rootView);
        mPollManager = BriviRioApplication.getInstance().getCoreService().getPollManager();
    }

    public View getSettingButton() {
        return mSettingButton;
    }

    public ImageButton getHomeButton() {
        return mHomeButton;
    }

    public View getSearchButton() {
        return mSearchButton;
    }

    public ImageView getCenterButton() {
        return mCenterButton;
    }

    public ImageButton getContactsButton() {
        return mContactsButton;
    }

    /**
     * The center button stays visible and only the other four are hidden. INVISIBLE keeps their
     * space in the layout, so the bar does not reflow.
     */
    public void hideAllIcons() {
        mSettingButton.setVisibility(View.INVISIBLE);
        mHomeButton.setVisibility(View.INVISIBLE);
        mSearchButton.setVisibility(View.INVISIBLE);
        mContactsButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Once this runs, every getter returns null and hideAllIcons would throw, so call it only when
     * the menu is no longer used.
     */
    public void release() {
        AndroidUtil.clearClickListener(mSettingButton);
        AndroidUtil.clearClickListener(mHomeButton);
        AndroidUtil.clearClickListener(mSearchButton);
        AndroidUtil.clearClickListener(mCenterButton);
        AndroidUtil.clearClickListener(mContactsButton);

        mSettingButton = null;
        mHomeButton = null;
        mSearchButton = null;
        mCenterButton = null;
        mContactsButton = null;
    }
}
