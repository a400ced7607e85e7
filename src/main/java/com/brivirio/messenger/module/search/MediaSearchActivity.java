/*
 * Hosts four tabbed media search fragments and a horizontal strip of the items the user has
 * picked, then returns those picks to the caller as a result. Selection lives in the static list
 * sItemsToSend, which every instance shares and which is both the data and the selection set of
 * the strip adapter. onItemToggle adds or removes items and refreshes the strip, header and send
 * button. A submitted query goes to whichever fragment is showing, and the send button or a
 * finished viewer copies the list into the result intent, clears it and finishes.
 */
package com.brivirio.messenger.module.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;
import com.brivirio.messenger.common.ui.TabPagerAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.search.viewer.MediaSearchViewerActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaSearchActivity extends BaseActivity implements SearchItemClickListener {

  @Bind(R.id.viewPager) protected ViewPager mViewPager;
  @Bind(R.id.tabs) protected TabLayout mTabLayout;

  @Bind(R.id.totalSelectedArea) protected ViewGroup mTotalSelectedArea;
  @Bind(R.id.searchTotalSelected) protected RecyclerView mSearchTotalRecycler;
  @Bind(R.id.totalHeader) protected TextView mTotalHeader;

  @Bind(R.id.fab) protected FloatingActionButton mFab;

  @Bind(R.id.search_view) protected MaterialSearchView mSearchView;

  private TabPagerAdapter mPagerAdapter;
  /**
   * Static, so the last non-blank query outlives the activity and is restored as the title in
   * onResume.
   */
  private static String mQuery;

  public static final String ARG_KEY_SELECTED_ITEMS = "MediaSearchActivity.ARG_KEY_SELECTED_ITEMS";
  /**
   * Held as a double; onItemToggle compares the list size against it, so at most 20 items can be
   * selected.
   */
  public static final double SELECTED_ITEMS_LIMIT = 20;

  /**
   * Static and shared across instances, so picks survive recreation of the activity until send or
   * onActivityResult clears the list.
   */
  private static final List<SearchItem> sItemsToSend = new ArrayList<>();
  protected MediaSearchAdapter mAdapter;

  public String getQuery() {
    return mQuery;
  }

  public static List<SearchItem> getItemsToSend() {
    return sItemsToSend;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_media_search);
    ButterKnife.bind(this);

    initActionBar(true);
    setTitle(R.string.memdia_search_activity_title);

    // Four pages are added below, so a limit of 5 keeps all of them attached instead of destroying
    // the pages that are off screen.
    mViewPager.setOffscreenPageLimit(5);

    mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    mPagerAdapter.addFragment(new GifSearchFragment(), getString(R.string.media_search_giphy_tab_title));
    mPagerAdapter.addFragment(new ImageSearchFragment(), getString(R.string.media_search_bing_tab_title));
    mPagerAdapter.addFragment(new FreesoundSearchFragment(), getString(R.string.media_search_freesound_tab_title));
    mPagerAdapter.addFragment(new YoutubeSearchFragment(), getString(R.string.media_search_youtube_tab_title));

    mViewPager.setAdapter(mPagerAdapter);
    mTabLayout.setupWithViewPager(mViewPager);
    mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

    // Treats the first child of the TabLayout as the strip holding one LinearLayout child per tab;
    // giving each tab weight 1 makes the tabs share the strip width equally when there is room.
    ViewGroup slidingTabStrip = (ViewGroup) mTabLayout.getChildAt(0);

    for(int i = 0; i < mTabLayout.getTabCount(); i++) {
      View tab = slidingTabStrip.getChildAt(i);
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tab.getLayoutParams();
      layoutParams.weight = 1;
      tab.setLayoutParams(layoutParams);
    }

    // sItemsToSend is passed both as the displayed data and as the selection, so every item in the
    // strip renders as selected, and tapping its check toggles it off through onItemSelectClick.
    mAdapter = new MediaSearchAdapter(sItemsToSend, sItemsToSend, this, true);
    mSearchTotalRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    mSearchTotalRecycler.setAdapter(mAdapter);

    // Send
    mFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        send();
      }
    });

    // search
    mSearchView.setVoiceSearch(false);
    mSearchView.setEllipsize(true);
    mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        onSearchRequest(query);
        mSearchView.closeSearch();
        return true;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the search view itself; searching happens only on
        // submit.
        return false;
      }
    });

    mSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
      @Override
      public void onSearchViewShown() {

      }

      @Override
      public void onSearchViewClosed() {

      }
    });
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open search box, and it only leaves the activity when the box is
    // already closed.
    if (mSearchView.isSearchOpen()) {
      mSearchView.closeSearch();
    } else {
      super.onBackPressed();
    }
  }

  private void send() {
    Intent intent = new Intent();
    // The copy is taken before clearing because the static list is reused by later instances; the
    // intent carries this ArrayList copy as a Serializable extra.
    ArrayList<SearchItem> itemsToSend = new ArrayList<>(sItemsToSend);
    sItemsToSend.clear();
    intent.putExtra(MediaSearchActivity.ARG_KEY_SELECTED_ITEMS, itemsToSend);
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Restores the title from the static query, for example after recreation, and brings the strip
    // and header back in line with the shared list, which may have changed while another activity
    // was on top.
    if (StringUtils.isNotBlank(mQuery)) {
      setTitle(mQuery);
    }

    boolean noItems = sItemsToSend.isEmpty();
    mTotalSelectedArea.setVisibility(noItems ? View.GONE : View.VISIBLE);
    mTotalHeader.setText(MessageFormat.format(getString(R.string.media_search_selected_items_template), sItemsToSend.size()));
  }

  @Override
  public boolean onCreateOptionsMenu (Menu menu) {
    getMenuInflater().inflate(R.menu.menu_activity_media_search, menu);
    DrawableUtils.tint(this, menu.findItem(R.id.action_search_track).getIcon(), StyleUtils.getMenuColorRes(getDesignType()));
    // The FAB is otherwise changed only in onItemToggle, so it is shown here when items survive
    // from an earlier instance.
    enableDoneMenuItem(!sItemsToSend.isEmpty());

    MenuItem item = menu.findItem(R.id.action_search_track);

    // Links the search view to the menu action so that tapping the action opens the search box.
    mSearchView.setMenuItem(item);

    return true;
  }

  /**
   * A blank query does not replace the stored one, so the title keeps the previous query (null if
   * there was none), yet the blank text is still passed to the current fragment's search.
   */
  private void onSearchRequest(String query) {
    if (StringUtils.isNotBlank(query)) {
      mQuery = query;
    }
    setTitle(mQuery);
    getCurrentFragment().search(query);
  }

  private AbstractMediaSearchFragment getCurrentFragment() {
    // Fetches the fragment at the pager's current index from the adapter; the cast needs every
    // page to be an AbstractMediaSearchFragment.
    return ((AbstractMediaSearchFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem()));
  }

  public void enableDoneMenuItem(boolean enable) {
    // Uses INVISIBLE rather than GONE, so the button keeps its place in the layout while hidden.
    mFab.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Matching is by URL through findIntotal: a URL already in the list is removed, otherwise the
   * item is added while fewer than 20 are held, and a 21st pick shows a toast and leaves the list
   * unchanged. Afterwards the current fragment and the strip are redrawn, and the header, strip
   * visibility and send button follow the new size; going from 1 item to 0 hides both the strip
   * and the button.
   */
  public void onItemToggle(SearchItem item) {
    synchronized (sItemsToSend) {
      SearchItem itemInTotal = findIntotal(item);
      if (itemInTotal != null) {
        sItemsToSend.remove(itemInTotal);
      } else {
        if (sItemsToSend.size() < SELECTED_ITEMS_LIMIT) {
          sItemsToSend.add(item);
        } else {
          Toast.makeText(this, MessageFormat.format(getString(R.string.send_photo_limit_message_template),
              SELECTED_ITEMS_LIMIT),
              Toast.LENGTH_LONG).show();
        }
      }

      getCurrentFragment().updateView();
      mAdapter.notifyDataSetChanged();

      boolean noItems = sItemsToSend.isEmpty();
      mTotalSelectedArea.setVisibility(noItems ? View.GONE : View.VISIBLE);
      enableDoneMenuItem(!noItems);
      mTotalHeader.setText(MessageFormat.format(getString(R.string.media_search_selected_items_template), sItemsToSend.size()));
    }
  }

  @Nullable
  protected SearchItem findIntotal(SearchItem item) {
    for (SearchItem searchItem : sItemsToSend) {
      // Returns the stored instance, not the argument, so the remove in onItemToggle deletes the
      // exact object held in the list.
      if (searchItem.getUrl().equals(item.getUrl())) {
        return searchItem;
      }
    }
    return null;
  }

  @Override
  public void onItemClick(SearchItem item, int position) {
    // YouTube results open their URL in a browser; other items open the viewer over mAdapter's
    // data, with the current picks and the tapped position.
    if (item.getSource().equals("youtube")) {
      AndroidUtil.viewInBrowser(this, item.getUrl());
    } else {
      MediaSearchViewerActivity.start(mAdapter.getData(), getItemsToSend(), position, this);
    }
  }

  @Override
  public void onItemSelectClick(SearchItem item, int position) {
    onItemToggle(item);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the viewer request with RESULT_OK is handled, and data must then be non-null.
    if (resultCode == RESULT_OK && requestCode == MediaSearchViewerActivity.REQUEST_CODE_MEDIA_SEARCH_VIEWER) {
      //noinspection unchecked
      Collection<SearchItem> continueItems = (Collection<SearchItem>)data.getSerializableExtra("MediaSearchViewerActivity.ARG_KEY_SELECTED_ITEMS_CONTINUE");
      // With a continue list, the picks are rebuilt by toggling each returned item in order, so
      // the limit and URL matching apply; an item whose URL appears twice is added and then
      // removed. Without it, the returned selection replaces the list as it is and is sent
      // straight back to the caller.
      if (continueItems != null) {
        sItemsToSend.clear();
        for(SearchItem item: continueItems) {
          onItemToggle(item);
        }
      } else {
        sItemsToSend.clear();
        sItemsToSend.addAll((Collection<SearchItem>)data.getSerializableExtra("MediaSearchViewerActivity.ARG_KEY_SELECTED_ITEMS"));
        send();
      }
    }
  }
}
