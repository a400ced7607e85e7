/*
 * Lets the user pick the contacts and chats that stay audible while muting is on, using two tabs.
 * onCreate fills a contacts tab and a chats tab with the managers' current exclude-mute lists,
 * connects the tabs to a ViewPager, and sends every search keystroke to both tabs. On the confirm
 * action, onOptionsItemSelected reads each tab's selected and removed items, sets their
 * exclude-mute flag, saves them through the matching manager and finishes with RESULT_OK. Back and
 * home close an open search before leaving, and back also lets the visible tab consume the press
 * first.
 */
package com.brivirio.messenger.module.bubbble.select;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.TabPagerAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.google.android.material.tabs.TabLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

/**
 * Activity for choosing the contacts and chats that are excluded from muting
 */
public class DoNotDisturbContactsAndBubblesActivity extends BaseActivity {

    @Bind(R.id.tabs)
    protected TabLayout mTabLayout;

    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;

    @Bind(R.id.main_content)
    protected ViewGroup mMainContent;

    @Bind(R.id.search_view)
    protected MaterialSearchView mSearchView;

    /**
     * Holds both tabs in the order they were added: contacts at index 0 and chats at index 1.
     * onPageSelected and onBackPressed depend on that order.
     */
    private TabPagerAdapter mTabPagerAdapter;
    /**
     * Holds the latest search text. It is null before any typing and after the search view closes,
     * and getSearchQuery returns it.
     */
    private String mSearchQuery;
    private BaseBubbleListFragment<Bubble> mBubblesFragment;
    private BaseBubbleListFragment<Contact> mContactFragment;
    private ContactsManager mContactsManager;
    private BubbleManager mBubbleManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before ButterKnife.bind, and bind must run before initDesign,
        // which reads mMainContent.
        setContentView(R.layout.activity_bubble_select);
        initActionBar(true);
        ButterKnife.bind(this);

        setTitle(R.string.contacts_activity_title);

        initDesign();

        mContactsManager = getCoreService().getContactsManager();
        mBubbleManager = getCoreService().getBubbleManager();

        mTabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // Each tab starts with the items that are already flagged, so the user sees the current
        // choice and can change it.
        mContactFragment = new ContactSelectFragment();
        mContactFragment.setSelectedItems(mContactsManager.getExcludeMute());
        mTabPagerAdapter.addFragment(mContactFragment, getString(R.string.bubble_select_contacts));
        mBubblesFragment = new BubbleSelectFragment();
        mBubblesFragment.setSelectedItems(mBubbleManager.getExcludeMute());
        mTabPagerAdapter.addFragment(mBubblesFragment, getString(R.string.bubble_select_chats));

        // The adapter must be set before setupWithViewPager so that the tab strip is filled from
        // the two added fragments.
        mViewPager.setAdapter(mTabPagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabPagerAdapter.notifyDataSetChanged();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Position 1 is the chats tab, given the add order above; every other position
                // gives the screen the contacts title.
                if (position == 1) {
                    setTitle(R.string.bubble_select_chats);
                } else {
                    setTitle(R.string.bubble_select_contacts);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mSearchView.setVoiceSearch(false);
        mSearchView.setEllipsize(true);
        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Both tabs filter on every keystroke, not only the visible one, so switching tabs
                // shows results that already match. Returning true marks the change as handled.
                mSearchQuery = newText;
                mContactFragment.setSearchQuery(newText);
                mContactFragment.updateViews(newText);
                mBubblesFragment.setSearchQuery(newText);
                mBubblesFragment.updateViews(newText);
                return true;
            }
        });
        mSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                // Resets the value that getSearchQuery returns once searching ends.
                mSearchQuery = null;
            }
        });

        updateOkView();
    }

    public void initDesign() {
        // Only BUSINESSV2 replaces the background with a solid color; every other design type
        // keeps the layout's own background.
        DesignType designType = getDesignType();
        switch (designType) {
            case BUSINESSV2:
                mMainContent.setBackground(new ColorDrawable(ContextCompat.getColor(this, R.color.bg_business_view)));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_contacts_bubbles_select, menu);

        // The search icon is tinted with the menu color for the current design type. It is then
        // given to the search view so that tapping it opens the search bar.
        DrawableUtils.tint(this, menu.findItem(R.id.action_search_track).getIcon(),
                StyleUtils.getMenuColorRes(getDesignType()));
        MenuItem item = menu.findItem(R.id.action_search_track);
        mSearchView.setMenuItem(item);
        menu.findItem(R.id.action_select_contacts_bubbles).setVisible(true);

        return true;
    }

    @Override
    public void onBackPressed() {
        // The visible tab gets the first chance to consume back. If it declines, an open search is
        // closed; only when no search is open does the activity go back.
        BaseBubbleListFragment baseFragment = (BaseBubbleListFragment) mTabPagerAdapter.getItem(mViewPager.getCurrentItem());

        if (!baseFragment.handleBackPressed()) {
            if (mSearchView.isSearchOpen()) {
                mSearchView.closeSearch();
            } else {
                super.onBackPressed();
            }
        }
    }

    private boolean hasChanges() {
        // Returns true when any of the four lists, selected or removed in either tab, is
        // non-empty.
        return !mContactFragment.getSelectedItems().isEmpty() || !mContactFragment.getRemovedItems().isEmpty() ||
                !mBubblesFragment.getSelectedItems().isEmpty() || !mBubblesFragment.getRemovedItems().isEmpty();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home works like back: it closes an open search first and finishes only
                // otherwise.
                if (mSearchView.isSearchOpen()) {
                    mSearchView.closeSearch();
                } else {
                    finish();
                }
                return false;

            case R.id.action_select_contacts_bubbles:
                // Selected items are flagged exclude-mute and removed items are unflagged. Each
                // one is saved through its own manager before the result is set.
                for (Contact contact : mContactFragment.getSelectedItems()) {
                    contact.setIsExcludeMute(true);
                    mContactsManager.update(contact);
                }
                for (Contact contact : mContactFragment.getRemovedItems()) {
                    contact.setIsExcludeMute(false);
                    mContactsManager.update(contact);
                }
                for (Bubble bubble : mBubblesFragment.getSelectedItems()) {
                    bubble.setIsExcludeMute(true);
                    mBubbleManager.update(bubble);
                }
                for (Bubble bubble : mBubblesFragment.getRemovedItems()) {
                    bubble.setIsExcludeMute(false);
                    mBubbleManager.update(bubble);
                }
                // RESULT_OK with an empty intent only signals success; the changed flags were
                // already stored through the managers above.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    public void updateOkView() {

    }
}
