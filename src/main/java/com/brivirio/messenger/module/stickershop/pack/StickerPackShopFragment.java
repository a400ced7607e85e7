/*
 * Shows the sticker packs of one category with their prices. create stores the category id;
 * onCreateView builds a billing processor, shows the progress bar and fetches the packs for that
 * id. On success the packs are sorted by priority and handed to a new StickerPackAdapter that
 * shares the billing processor and reports rows to this fragment. When billing finishes
 * initializing the whole list is rebound so prices can switch to store prices, and onDestroy
 * releases the processor.
 */
package com.brivirio.messenger.module.stickershop.pack;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.server.facade.impl.sticker.ResponseItems;
import com.brivirio.messenger.common.server.facade.impl.sticker.StickerCategory;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.module.stickershop.pack.preview.StickerPackPreviewActivity;
import com.brivirio.messenger.utils.ErrorUtils;

import io.reactivex.functions.Consumer;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StickerPackShopFragment extends BaseFragment implements ApiStickerPackListener, BillingProcessor.IBillingHandler {

    private static final String ARG_KEY_ID = "arg_key_id";

    /**
     * Only the category id is kept, in the arguments, so it survives fragment recreation and is
     * read back in onCreateView.
     */
    public static StickerPackShopFragment create(StickerCategory category) {
        StickerPackShopFragment fragment = new StickerPackShopFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_KEY_ID, category.getId());
        fragment.setArguments(args);

        return fragment;
    }

    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;

    @Bind(R.id.progressBar)
    protected ContentLoadingProgressBar mProgressBar;

    private BillingProcessor bp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_pack_shop, container, false);
        ButterKnife.bind(this, view);

        // Created per view with this fragment as handler, so onBillingInitialized can refresh the
        // list; released in onDestroy.
        bp = new BillingProcessor(getContext(), "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mProgressBar.setVisibility(View.VISIBLE);

        int categoryId = getArguments().getInt(ARG_KEY_ID);

        // The subscription goes into the base fragment's disposable container; both the success
        // and the error path hide the progress bar.
        mCompositeDisposable.add(getCoreService().getApiManager().getPacks(categoryId).subscribe(new Consumer<ResponseItems<List<ApiStickerPack>>>() {
            @Override
            public void accept(ResponseItems<List<ApiStickerPack>> response) throws Exception {
                mProgressBar.setVisibility(View.GONE);

                List<ApiStickerPack> items = response.getData().getItems();

                // Higher priority first; packs without priority go last and keep their relative order
                Collections.sort(items, new Comparator<ApiStickerPack>() {
                    @Override
                    public int compare(ApiStickerPack o1, ApiStickerPack o2) {
                        // Comparing o2 to o1 reverses the natural order: with o1 at priority 5 and
                        // o2 at 3 the result is negative, so 5 sorts first.
                        if (o1.getPriority() != null && o2.getPriority() != null) {
                            return o2.getPriority().compareTo(o1.getPriority());

                        } else if (o1.getPriority() != null) {
                            // o1 has a priority and o2 does not, so o1 goes first.
                            return -1;

                        } else if (o2.getPriority() != null) {
                            return 1;

                        } else {
                            return 0;
                        }
                    }
                });

                // The processor is set before setAdapter, since updatePrice calls it on the first
                // bind of any non-free pack.
                StickerPackAdapter adapter = new StickerPackAdapter(items);
                adapter.setBillingProcessor(bp);
                adapter.setListener(StickerPackShopFragment.this);

                mRecyclerView.setAdapter(adapter);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.error("error", throwable);

                mProgressBar.setVisibility(View.GONE);

                // Shows the error text that ErrorUtils builds from the throwable.
                toast(ErrorUtils.parseErrors(getContext(), throwable));
            }
        }));

        return view;
    }

    @Override
    public void onStickerPackClick(ApiStickerPack stickerPack) {
        StickerPackPreviewActivity.start(getContext(), stickerPack);
    }

    @Override
    public void onStickerPackDisplayed(ApiStickerPack stickerPack) {
        // Runs on every full row bind, so the sticker manager's viewPackIfNeed gets the same pack
        // each time its row is rebound.
        getCoreService().getStickerManager().viewPackIfNeed(stickerPack);
    }

    @Override
    public void onBillingInitialized() {
        // If the packs have not arrived yet there is nothing to rebind; an adapter made later
        // binds its rows with billing already initialized.
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

        if (adapter != null) {
            // A full rebind makes updatePrice take the billing branch and request store prices for
            // rows with no cached price.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onDestroy() {
        // bp is null when the view was never created.
        if (bp != null) {
            bp.release();
        }

        super.onDestroy();
    }
}
