/*
 * Full-screen pager for browsing media search results and selecting some of them. start puts all
 * items, the opening index and the current selection into an intent and launches the activity for
 * a result. onCreate reads these extras back, builds the pager and syncs the check icon and
 * counter. The check icon toggles the current item in mSelectedItems. Send and back both finish
 * with RESULT_OK and return the selection under different keys.
 */
package com.brivirio.messenger.module.search.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;
import com.brivirio.messenger.common.ui.base.BaseActivity;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;

public class MediaSearchViewerActivity extends BaseActivity {

    public final static String ARG_KEY_CURRENT_ITEM_INDEX = "MediaSearchViewerActivity.ARG_KEY_CURRENT_ITEM_INDEX";
    public final static String ARG_KEY_SEARCH_ITEMS = "MediaSearchViewerActivity.ARG_KEY_SEARCH_ITEMS";
    public final static String ARG_KEY_SELECTED_ITEMS = "MediaSearchViewerActivity.ARG_KEY_SELECTED_ITEMS";

    /**
     * Result key used by back, so the caller can tell "keep selecting" apart from a send.
     */
    public final static String ARG_KEY_SELECTED_ITEMS_CONTINUE = "MediaSearchViewerActivity.ARG_KEY_SELECTED_ITEMS_CONTINUE";


    /**
     * Lets the caller's onActivityResult recognize results from this viewer.
     */
    public final static int REQUEST_CODE_MEDIA_SEARCH_VIEWER = 91;

    // Upper bound for the number of items that can be selected at once
    private final static double MAX_SELECTABLE_ITEM = 20.0;

    /**
     * Both lists are cast to Serializable, so their runtime types must implement it (for example
     * ArrayList), or the cast throws ClassCastException.
     */
    public static void start(List<SearchItem> allItems, List<SearchItem> selectedItems, int currentItem, Activity activity) {
        Intent starter = new Intent(activity, MediaSearchViewerActivity.class);
        starter.putExtra(ARG_KEY_SEARCH_ITEMS, (Serializable) allItems);
        starter.putExtra(ARG_KEY_CURRENT_ITEM_INDEX, currentItem);
        starter.putExtra(ARG_KEY_SELECTED_ITEMS, (Serializable) selectedItems);
        activity.startActivityForResult(starter, REQUEST_CODE_MEDIA_SEARCH_VIEWER);
    }

    private List<SearchItem> mAllItems;
    @Bind(R.id.viewPager)
    ViewPager mViewPager;
    @Bind(R.id.check)
    ImageView mCheckView;
    @Bind(R.id.back)
    View mBackView;
    @Bind(R.id.send)
    View mSendView;
    @Bind(R.id.counter)
    TextView mCounterView;

    private MediaSearchViewerPagerAdapter mPagerAdapter;
    /**
     * Mutated in place by checkOnClick and onSend; contains and remove depend on SearchItem's
     * equals.
     */
    private List<SearchItem> mSelectedItems;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_search_viewer);
        ButterKnife.bind(this);
        initActionBar(true);

        mAllItems = (List<SearchItem>) getIntent().getSerializableExtra(ARG_KEY_SEARCH_ITEMS);
        mSelectedItems = (List<SearchItem>) getIntent().getSerializableExtra(ARG_KEY_SELECTED_ITEMS);
        // With no index extra the viewer opens on the first item.
        int currentItem = getIntent().getIntExtra(ARG_KEY_CURRENT_ITEM_INDEX, 0);

        mPagerAdapter = new MediaSearchViewerPagerAdapter(getSupportFragmentManager(), mAllItems);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(currentItem);
        // Keeps one page on each side of the current page alive.
        mViewPager.setOffscreenPageLimit(1);

        // The counter reflects the incoming selection before any interaction.
        updateCounter();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shows a 1-based position, e.g. page index 2 of 5 items is formatted with 3 and
                // 5.
                setTitle(position, mPagerAdapter.getCount());
                // Each page change re-reads membership, so the icon follows the item rather than
                // the last tap.
                checkItem(mSelectedItems.contains(getCurrentItem()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOnClick();
            }
        });
        // Any exception from the first icon sync is logged, and onCreate goes on.
        try {
            checkItem(mSelectedItems.contains(getCurrentItem()));
        } catch (Exception ex) {
            logger.error("check item error", ex);
        }
    }

    /**
     * Toggles the current item. Removal is always allowed. Adding is refused once the limit is
     * reached: with 19 selected, 19 < 20.0 adds a 20th; with 20 selected the toast is shown.
     */
    private void checkOnClick() {
        SearchItem searchItem = getCurrentItem();
        if (mSelectedItems.contains(searchItem)) {
            checkItem(false);
            mSelectedItems.remove(searchItem);
        } else if (mSelectedItems.size() < MAX_SELECTABLE_ITEM) {
            checkItem(true);
            mSelectedItems.add(searchItem);
        } else {
            // The limit is passed to the string template as its first format argument.
            Toast.makeText(this,
                    MessageFormat.format(getString(R.string.send_photo_limit_message_template), Double.valueOf(MAX_SELECTABLE_ITEM)),
                    Toast.LENGTH_LONG).show();
        }
        // Runs on all three paths, including the refusal, where the count is unchanged.
        updateCounter();
    }

    private void updateCounter() {
        // INVISIBLE when nothing is selected keeps the counter's layout space.
        mCounterView.setVisibility(mSelectedItems.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        mCounterView.setText(String.valueOf(mSelectedItems.size()));
    }

    private void setTitle(int position, int size) {
        setTitle(MessageFormat.format(getString(R.string.image_viewer_activity_template), position + 1, size));
    }

    private SearchItem getCurrentItem() {
        // The pager's adapter is built on the same mAllItems list, so the pager position indexes
        // it directly.
        return mAllItems.get(mViewPager.getCurrentItem());
    }

    private void checkItem(boolean selected) {
        if(selected){
            mCheckView.setImageResource(R.drawable.ic_media_search_selected_vector);
        }else{
            mCheckView.setImageResource(R.drawable.ic_media_search_unselected_vector);
        }
    }

    @OnClick(R.id.send)
    void onSend() {
        Intent i = new Intent();
        // Sending with nothing checked returns just the visible item, added to mSelectedItems
        // itself.
        if(mSelectedItems.size() == 0) mSelectedItems.add(getCurrentItem());
        i.putExtra(ARG_KEY_SELECTED_ITEMS, (Serializable) mSelectedItems);
        setResult(RESULT_OK, i);
        finish();
    }

    @OnClick(R.id.back)
    void onBack() {
        Intent i = new Intent();
        // Back also returns RESULT_OK, carrying the selection under the continue key, so the
        // caller can keep it without sending.
        i.putExtra(ARG_KEY_SELECTED_ITEMS_CONTINUE, (Serializable) mSelectedItems);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onBackPressed() {
        onBack();
    }

    @Override
    public void finish() {
        // Stops the shared online player whenever the viewer closes, whether by send or by back.
        getCoreService().getOnlinePlayerManager().stop();
        super.finish();
    }
}
