/*
 * Shows sticker packs as rows with icon, title, price, a check mark for paid packs and a marker
 * for unviewed ones. A full bind fills every view and reports the pack to the listener, while the
 * price text comes from updatePrice, which reads a per-product cache of store prices. On a cache
 * miss, requestSku asks the billing processor on another thread, caches the answer, then posts a
 * price-only refresh back to the main thread. setBillingProcessor must be called before any
 * non-free row is bound.
 */
package com.brivirio.messenger.module.stickershop.pack;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.utils.StickerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerPackAdapter extends ArrayRecyclerAdapter<ApiStickerPack, StickerPackViewHolder> {

    /**
     * Payload that makes a rebind redo only the price text.
     */
    private static final String UPDATE_PRICE = "UPDATE_PRICE";

    /**
     * Store price text keyed by product id; written by requestSku, read by updatePrice.
     */
    private Map<String, String> mCachedPrices = new HashMap<>();

    private ImageLoader mImageLoader = BriviRioApplication.getImageLoader();
    private ApiStickerPackListener mListener;
    private BillingProcessor mBillingProcessor;

    public StickerPackAdapter(List<ApiStickerPack> data) {
        super(data);
    }

    public void setBillingProcessor(BillingProcessor billingProcessor) {
        mBillingProcessor = billingProcessor;
    }

    public void setListener(ApiStickerPackListener listener) {
        mListener = listener;
    }

    @Override
    public StickerPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StickerPackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sticker_pack, parent, false));
    }

    @Override
    public void onBindViewHolder(StickerPackViewHolder holder, int position) {
        final ApiStickerPack item = getItemAtPosition(position);

        mImageLoader.displayImage(item.getIconLink(), holder.preview);
        holder.name.setText(item.getTitle());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onStickerPackClick(item);
                }
            }
        });

        updatePrice(item, holder);

        boolean isPayed = StickerUtils.isPayed(item);

        // Paid packs show the check icon; others hide it so a recycled row does not keep the icon
        // of an earlier pack.
        if (isPayed) {
            holder.action.setImageResource(R.drawable.ic_purple_check_vector);
            holder.action.setVisibility(View.VISIBLE);
        } else {
            holder.action.setVisibility(View.GONE);
        }

        holder.newView.setVisibility(item.isViewed() ? View.GONE : View.VISIBLE);

        // Called on every full bind, so the listener sees the same pack again each time its row is
        // rebound.
        if (mListener != null) {
            mListener.onStickerPackDisplayed(item);
        }
    }

    /**
     * Free packs get the free label; otherwise the cached store price if present, else the pack's
     * own price with EUR appended. A store lookup starts only when billing is initialized and no
     * price is cached, and it starts again on later binds for as long as the lookup returns
     * nothing.
     */
    private void updatePrice(ApiStickerPack item, StickerPackViewHolder holder) {
        if (StickerUtils.isFree(item)) {
            holder.price.setText(R.string.free);
        } else if (mBillingProcessor.isInitialized()) {
            String productId = item.getProductId();
            String price = mCachedPrices.get(productId);

            if (price != null) {
                holder.price.setText(price);
            } else {
                holder.price.setText(item.getPrice() + " EUR");
                requestSku(item);
            }
        } else {
            holder.price.setText(item.getPrice() + " EUR");
        }
    }

    @Override
    public void onBindViewHolder(StickerPackViewHolder holder, int position, List<Object> payloads) {
        // A price-only refresh skips the image load, the click setup and the displayed callback;
        // any other bind goes to the superclass.
        if (payloads.contains(UPDATE_PRICE)) {
            ApiStickerPack item = getItemAtPosition(position);

            updatePrice(item, holder);
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    /**
     * Runs the store lookup on the core service's connection thread; a null result leaves the
     * cache untouched. The row index is read after caching, and notifyItemChanged is posted to the
     * main looper because RecyclerView updates must run on the main thread.
     */
    protected void requestSku(final ApiStickerPack stickerPack) {
        if (mBillingProcessor.isInitialized()) {

            BriviRioApplication.getInstance().getCoreService().runOnConnectionThread(new LogRunnable() {
                @Override
                public void run() {
                    SkuDetails details = mBillingProcessor.getPurchaseListingDetails(stickerPack.getProductId());

                    if (details != null) {
                        mCachedPrices.put(stickerPack.getProductId(), details.priceText);

                        final int idx = getData().indexOf(stickerPack);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(idx, UPDATE_PRICE);
                            }
                        });
                    }
                }

                @Override
                public String getLogString() {
                    return "requestSku";
                }
            }, 200);
        }
    }
}
