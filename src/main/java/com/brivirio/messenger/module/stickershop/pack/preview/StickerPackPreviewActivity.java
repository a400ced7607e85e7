/*
 * Shows one sticker pack passed in through an intent extra, loads its full sticker list into a
 * four-column grid, and lets the user long-press and drag over stickers to see an enlarged
 * preview. The right button downloads a paid pack or starts a purchase for the user, and the left
 * button picks a contact to receive the pack as a gift. Purchases go through BillingProcessor:
 * purchase, then onActivityResult, then onProductPurchased, then a server checkPayment, then
 * either updatePack or sendStickerGift. mGiftForContact decides who receives the pack. The event
 * bus stays registered from onStart to onStop so download events can refresh the buttons and the
 * progress bar.
 */
package com.brivirio.messenger.module.stickershop.pack.preview;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiSticker;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.server.facade.impl.sticker.DataObject;
import com.brivirio.messenger.common.server.response.HasPack;
import com.brivirio.messenger.common.server.response.ResponseMessageStatus;
import com.brivirio.messenger.common.ui.AnimatorListenerAdapter;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.CustomGrigLayoutManager;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.OkDialog;
import com.brivirio.messenger.core.event.sticker.StickerCreatedAndDownloadedEvent;
import com.brivirio.messenger.core.event.sticker.StickerPackCreatedEvent;
import com.brivirio.messenger.core.manager.StickerManager;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.utils.ErrorUtils;
import com.brivirio.messenger.utils.StickerUtils;

import io.reactivex.functions.Consumer;

import java.text.MessageFormat;
import java.util.List;

public class StickerPackPreviewActivity extends BaseActivity implements BillingProcessor.IBillingHandler {

    /**
     * start writes the serialized pack under this key and onCreate reads it back, so the activity
     * must be launched with this extra present.
     */
    private static final String ARG_KEY_STICKER_PACK = "arg_key_sticker_pack";
    /**
     * Matched in onActivityResult to recognise a contact chosen for a gift.
     */
    private static final int REQUEST_CODE_SELECT_CONTACT = 6;
    /**
     * Passed to PaymentErrorDialog whenever the server rejects a purchase or the payment check
     * fails.
     */
    private static final int REQUEST_CODE_PAYMENT_ERROR_DIALOG = 7;

    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;
    @Bind(R.id.title)
    protected TextView mTitle;
    @Bind(R.id.description)
    protected TextView mDescription;
    @Bind(R.id.image)
    protected BrivirioImageView mBrivirioImageView;
    @Bind(R.id.left_button)
    protected Button mLeftButton;
    @Bind(R.id.right_button)
    protected Button mRightButton;
    @Bind(R.id.progressBar)
    protected ContentLoadingProgressBar mProgressBar;
    @Bind(R.id.layout_sticker_preview)
    protected ViewGroup mLayoutStickerPreview;
    @Bind(R.id.stickerPackDownloadProgressBar)
    protected ProgressBar mStickerDownloadProgressBar;


    /**
     * At first this holds the pack from the intent. The getPack response in onCreate replaces it
     * with the server's full pack.
     */
    private ApiStickerPack mStickerPack;
    /**
     * The sticker currently shown in the preview. It is compared by reference, so moving within
     * the same cell does not reload the image.
     */
    private ApiSticker mPreviewEmojicon;
    /**
     * Set to true by a long press on a sticker and cleared on ACTION_UP. While it is true, finger
     * moves update the preview and grid scrolling is blocked.
     */
    private boolean mPreviewEnabled;
    private CustomGrigLayoutManager mGrigLayoutManager;

    public static void start(Context context, ApiStickerPack stickerPack) {
        Intent intent = new Intent(context, StickerPackPreviewActivity.class);
        intent.putExtra(ARG_KEY_STICKER_PACK, stickerPack);
        context.startActivity(intent);
    }

    /**
     * Reacts only to successful events whose server id matches this pack. The buttons are then
     * recomputed, because the pack may now be stored locally.
     */
    public void onEventMainThread(StickerPackCreatedEvent event) {
        if (event.isOk() && event.getData().getServerId().equals(mStickerPack.getId())) {
            updateState();
        }
    }

    /**
     * The event data is compared to the pack id, and only a matching event refreshes the download
     * bar.
     */
    public void onEventMainThread(StickerCreatedAndDownloadedEvent event) {
        logger.debug("StickerCreatedAndDownloadedEvent ids {}, {}", event.getData(), mStickerPack.getId());
        if(event.getData().equals(mStickerPack.getId())) {
            updateDownloadData();
        }
    }

    /**
     * Converts the manager's (done, total) pair into a percentage using integer math. For example,
     * 3 of 12 gives 3*100/12 = 25. A null pair means no download is known, so the bar is hidden.
     */
    private void updateDownloadData() {
        Pair<Integer, Integer> downloadPair = mStickerManager.getDownloadState(mStickerPack.getId());
        if(downloadPair == null) {
            mStickerDownloadProgressBar.setVisibility(View.GONE);
        } else {
            mStickerDownloadProgressBar.setVisibility(View.VISIBLE);
            int progress = 0;
            // If either value is zero, progress stays at 0. This also prevents division by zero
            // when the total is 0.
            if(downloadPair.first != 0 && downloadPair.second != 0) {
                progress = downloadPair.first * 100/ downloadPair.second;
            }
            logger.debug("updateDownloadData {}", progress);

            mStickerDownloadProgressBar.setProgress(progress);
            // A finished download hides the bar again instead of leaving it full.
            if(progress == 100) {
                mStickerDownloadProgressBar.setVisibility(View.GONE);
            }

        }
    }


    private StickerManager mStickerManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sticker_pack_preview);
        initActionBar(true);
        ButterKnife.bind(this);

        setTitle(R.string.sticker_shop);
        mStickerDownloadProgressBar.setVisibility(View.GONE);
        mStickerManager = getCoreService().getStickerManager();
        // The billing callbacks (onBillingInitialized, onProductPurchased, onBillingError) come
        // back to this activity.
        bp = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        // mStickerPack must be set before the title, the description and updateState read it.
        mStickerPack = (ApiStickerPack) getIntent().getSerializableExtra(ARG_KEY_STICKER_PACK);
        setTitle(mStickerPack.getTitle());
        mTitle.setText(mStickerPack.getTitle());
        mDescription.setText(mStickerPack.getDescription());
        getCoreService().getImageLoader().displayImage(mStickerPack.getIconLink(), mBrivirioImageView);


        // The first button state comes from the intent's copy of the pack, before the server reply
        // arrives.
        updateState();

        // The layout manager is kept in a field so the touch listener can turn scrolling off while
        // a preview is showing.
        mRecyclerView.setLayoutManager(mGrigLayoutManager = new CustomGrigLayoutManager(getApplicationContext(), 4));
        mProgressBar.setVisibility(View.VISIBLE);
        // The spinner stays visible until either callback runs. Success swaps in the server pack
        // and fills the grid with its stickers, sorted by priority. Failure logs the error and
        // shows it as a toast. The subscription is kept in mCompositeDisposable.
        mCompositeDisposable.add(getCoreService().getApiManager().getPack(mStickerPack, true).subscribe(new Consumer<DataObject<ApiStickerPack>>() {
            @Override
            public void accept(DataObject<ApiStickerPack> apiStickerPackData) throws Exception {
                mProgressBar.setVisibility(View.GONE);
                mStickerPack = apiStickerPackData.getData();

                List<ApiSticker> sticker = mStickerPack.getStickers();
                List<ApiSticker> result = getCoreService().getStickerManager().sortByPriorityApiSticker(sticker);

                StickerPreviewAdapter adapter = new StickerPreviewAdapter(result);
                mRecyclerView.setAdapter(adapter);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.error("error", throwable);
                mProgressBar.setVisibility(View.GONE);
                toast(ErrorUtils.parseErrors(StickerPackPreviewActivity.this, throwable));
            }
        }));



        // Detects a long press on the grid. A long press shows the sticker under the finger and
        // turns on preview mode, but only when a sticker is actually hit.
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            private boolean hasAnim;

            @Override
            public void onLongPress(MotionEvent e) {
                ApiSticker sticker = getEmojiconByEvent(mRecyclerView, e);
                updateListener(sticker);
                if(sticker != null) {
                    mPreviewEnabled = true;
                }
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                getEmojiconByEvent(mRecyclerView, e);

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                if (distanceY != 0 && !hasAnim) {
                    new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            hasAnim = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            hasAnim = false;
                        }
                    };
                    return super.onScroll(e1, e2, distanceX, distanceY);
                } else
                    return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });


        // This listener sees every touch before the RecyclerView handles it. Each event first goes
        // to the gesture detector so that long presses are recognised. ACTION_UP ends the preview,
        // and ACTION_MOVE makes the preview follow the finger from cell to cell.
        mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                boolean b = gestureDetector.onTouchEvent(e);
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    updateListener(null);
                    mPreviewEnabled = false;
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    if (mPreviewEnabled) {
                        ApiSticker sticker = getEmojiconByEvent(mRecyclerView, e);
                        updateListener(sticker);
                    }
                }

                // While a preview is showing, the grid stops scrolling and parent views are asked
                // not to intercept. Without this, dragging would scroll the grid instead of
                // switching stickers.
                if (mPreviewEnabled) {
                    mGrigLayoutManager.setScrollEnabled(false);
                    mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    mGrigLayoutManager.setScrollEnabled(true);
                    mRecyclerView.getParent().requestDisallowInterceptTouchEvent(false);
                }

                logger.debug("onTouch b {}, mPreviewEnabled {}, event {}", b, mPreviewEnabled, e);
                // Returns the detector's result. A true value would send the rest of the gesture
                // to onTouchEvent, which is empty.
                return b;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

        });
    }

    @Override
    public boolean isNeedEmoji() {
        return true;
    }


    private ViewGroup getStickerPreviewView() {
        return mLayoutStickerPreview;
    }

    /**
     * Hides the preview overlay. It does nothing if the overlay view is absent.
     */
    @Override
    protected void hideEmojiconPreview() {
        ViewGroup stickerPreviewView = getStickerPreviewView();
        if (stickerPreviewView == null)
            return;

        stickerPreviewView.setVisibility(View.GONE);
    }

    /**
     * Makes the overlay visible and loads the sticker into its R.id.sticker image. The scale
     * animation runs only when isStickerPreviewOpened() is false. updateListener sets
     * mStickerPreviewOpened to true only after this call returns.
     */
    protected void showEmojiconPreview(ApiSticker sticker) {

        ViewGroup stickerPreviewView = getStickerPreviewView();
        if (stickerPreviewView == null)
            return;

        stickerPreviewView.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) stickerPreviewView.findViewById(R.id.sticker);
        StickerUtils.loadStickerImage(imageView, sticker);

        if(!isStickerPreviewOpened())
            imageView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));
    }

    /**
     * Switches the preview only when the sticker object changes. Null hides the overlay and clears
     * the opened flag; a sticker shows it and sets the flag. The last value is always stored, so a
     * repeat of the same sticker costs nothing.
     */
    private void updateListener(ApiSticker sticker) {

        if (mPreviewEmojicon != sticker) {
            if (sticker == null) {
                hideEmojiconPreview();
                mStickerPreviewOpened = false;
            } else {
                showEmojiconPreview(sticker);
                mStickerPreviewOpened = true;
            }
        }
        mPreviewEmojicon = sticker;
    }


    /**
     * Hit-tests the event point against the grid's visible children, using the child bounds
     * relative to the RecyclerView. Edges are inclusive, so a point on a shared border matches the
     * child with the lower index. It returns the object tagged under R.string.emoji_item on the
     * cell's emojicon_icon view, or null if no cell contains the point.
     */
    private ApiSticker getEmojiconByEvent(RecyclerView mEmojiconListView, MotionEvent e) {

        int x = (int) e.getX();
        int y = (int) e.getY();

        int childCount = mEmojiconListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mEmojiconListView.getChildAt(i);

            if (view == null) {
                return null;
            }

            int top = view.getTop();
            int bottom = view.getBottom();
            int left = view.getLeft();
            int right = view.getRight();

            if (top <= y && bottom >= y && left <= x && right >= x) {
                View emoji_icon = view.findViewById(R.id.emojicon_icon);
                Object tag = emoji_icon.getTag(R.string.emoji_item);

                return (ApiSticker) tag;
            }
        }
        return null;
    }


    /**
     * Sets the right button from the pack's state. A paid and stored pack hides the button. A paid
     * pack that is not stored shows "download". An unpaid pack that is not free shows the pack's
     * price. Any other case hides the button. The left gift button is hidden only for free packs.
     */
    private void updateState() {
        boolean payed = StickerUtils.isPayed(mStickerPack);
        boolean hasLocally = StickerUtils.hasLocally(mStickerPack);
        boolean free = StickerUtils.isFree(mStickerPack);

        mRightButton.setVisibility(View.VISIBLE);
        if (payed && hasLocally) {
            mRightButton.setText(R.string.sticker_pack_delete);
            mRightButton.setVisibility(View.GONE);

        } else if (payed && !hasLocally) {
            mRightButton.setText(R.string.sticker_pack_download);

        } else if (!payed && !free) {
            // This price comes from the pack itself. onBillingInitialized may later replace it
            // with the store's price text.
            mRightButton.setText(MessageFormat.format(getString(R.string.get_for_template), mStickerPack.getPrice()));
        } else {
            mRightButton.setVisibility(View.GONE);
        }

        if(StickerUtils.isFree(mStickerPack)) {
            mLeftButton.setVisibility(View.GONE);
        } else {
            mLeftButton.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Registration in onStart, paired with unregistration in onStop, limits the
        // onEventMainThread handlers to the time the activity is visible.
        getCoreService().getEventBus().register(this);
    }

    @Override
    protected void onStop() {
        getCoreService().getEventBus().unregister(this);

        super.onStop();
    }

    /**
     * The gift recipient. It is set when a contact is chosen and cleared by rightButton and at the
     * end of onProductPurchased. Null means the purchase is for the current user.
     */
    private Contact mGiftForContact;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // BillingProcessor gets the first chance at every result, so purchase flow results never
        // reach the contact branch.
        if(bp.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        if(requestCode == REQUEST_CODE_SELECT_CONTACT && resultCode == RESULT_OK) {
            mGiftForContact = (Contact) data.getSerializableExtra("contact_result");

			// Runs the server check 200 ms later on a Handler bound to the main thread. The chosen
			// contact is already stored in mGiftForContact at that point.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					checkIfFriendHasPack();
				}
			}, 200);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks the server whether the chosen contact already owns this pack. If so, it shows a dialog,
     * or a toast once the activity is destroyed. If not, it starts the gift purchase. Errors are
     * logged and shown as a toast.
     */
    private void checkIfFriendHasPack() {

        getCoreService().getApiManager().hasStickerPack(mStickerPack.getId(), mGiftForContact.getUserHash()).subscribe(new Consumer<DataObject<HasPack>>() {
            @Override
            public void accept(DataObject<HasPack> hasPackDataObject) throws Exception {
                if (hasPackDataObject.getData().isHasPack()) {
                    if (!isDestroyed())
                        OkDialog.newInstance(0, R.string.user_already_has_stickerpack, 1233).show(getSupportFragmentManager(), null);
                    else
                        Toast.makeText(BriviRioApplication.getInstance(), R.string.user_already_has_stickerpack, Toast.LENGTH_LONG).show();
                } else {
                    payForFriend();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.error("error when checkIfFriendHasPack", throwable);
                toast(ErrorUtils.parseErrors(StickerPackPreviewActivity.this, throwable));
            }
        });
    }

    /**
     * Consumes any earlier purchase of this product first, so the same in-app product can be
     * bought again. The result arrives through onActivityResult and then onProductPurchased, while
     * mGiftForContact still names the recipient.
     */
    protected void payForFriend() {

		boolean consume = bp.consumePurchase(mStickerPack.getProductId());
		logger.debug("onActivityResult consume {}", consume);

        bp.purchase(this, mStickerPack.getProductId());

    }

    /**
     * Created in onCreate and released in onDestroy.
     */
    private BillingProcessor bp;

    @Override
    public void onDestroy() {
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }

    /**
     * Opens the contact picker. The picked contact comes back in onActivityResult under
     * REQUEST_CODE_SELECT_CONTACT.
     */
    @OnClick(R.id.left_button)
    protected void leftClick() {
        Intent intent = ContactsActivity.prepareForSingleChat(this);
        ContactsActivity.showOnlyBobConContacts(intent);
        startActivityForResult(intent, REQUEST_CODE_SELECT_CONTACT);
    }


    /**
     * Clears any pending gift first, so a purchase started here goes to the current user.
     */
    @OnClick(R.id.right_button)
    protected void rightButton() {

        mGiftForContact = null;
        boolean hasLocally = StickerUtils.hasLocally(mStickerPack);
        boolean payed = StickerUtils.isPayed(mStickerPack);

        if(payed && hasLocally) {
            // Already bought and downloaded: nothing to do.
            return;
        }  else if(payed && !hasLocally) {
            toast("Download started");
            // Starts the pack download. The StickerCreatedAndDownloadedEvent handler then reports
            // its progress.
            getCoreService().getStickerManager().updatePack(mStickerPack.getId(), null);
        }  else if(!payed) {
            // Like payForFriend, this consumes any earlier purchase before buying, so the product
            // can be bought again.
            boolean consume = bp.consumePurchase(mStickerPack.getProductId());
            logger.debug("rightButton consume {}", consume);
            bp.purchase(this, mStickerPack.getProductId());
        }  else {
            toast("unknown");
        }
    }

    /**
     * Sends the store's purchase token to the server for the recipient: the gift contact's hash,
     * or the user's own hash. If the server confirms, an own purchase is downloaded through
     * updatePack and a gift is sent through sendStickerGift. A rejection or an error shows
     * PaymentErrorDialog, or a toast once the activity is destroyed.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

        logger.debug("onProductPurchased {}, {}", productId, details);

        final String myHash = getCoreService().getProfileManager().getMyHash();
        // The recipient is copied into final locals because mGiftForContact is cleared below,
        // before the server replies.
        final String finalToHash = mGiftForContact != null ? mGiftForContact.getUserHash() : myHash;
        final Contact forContact = mGiftForContact;
        final ProgressDialog progressDialog = getProgressDialog(false);
        progressDialog.show();
        getCoreService().getApiManager().checkPayment(mStickerPack, finalToHash, details.purchaseInfo.purchaseData.purchaseToken)
                .subscribe(new Consumer<DataObject<ResponseMessageStatus>>() {
                    @Override
                    public void accept(DataObject<ResponseMessageStatus> dataObject) throws Exception {
                        if (!isDestroyed()) {
                            progressDialog.cancel();
                        }

                        if (dataObject.getData().isOk()) {
                            if (!isDestroyed()) {
                                toast(dataObject.getData().getStatus());
                            }
                            // The hashes are compared, so a gift bought for the user's own hash is
                            // treated as an own purchase.
                            boolean isForMe = myHash.equals(finalToHash);
                            if (isForMe) {
                                getCoreService().getStickerManager().updatePack(mStickerPack.getId(), isForMe);
                            } else {
                                getCoreService().getSystemAttachmentManager().sendStickerGift(forContact, mStickerPack);
                            }
                        } else {
                            logger.debug("pay error,", dataObject.getData().getMessage());
                            if (!isDestroyed()) {
                                PaymentErrorDialog.newInstance(REQUEST_CODE_PAYMENT_ERROR_DIALOG).show(getSupportFragmentManager(), null);
                            } else {
                                BriviRioApplication app = BriviRioApplication.getInstance();
                                Toast.makeText(app, app.getString(R.string.sticker_pay_error_title) + " " + app.getString(R.string.sticker_pay_error_sub_title), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("onProductPurchased ", throwable);
                        if (!isDestroyed()) {
                            progressDialog.cancel();
                            PaymentErrorDialog.newInstance(REQUEST_CODE_PAYMENT_ERROR_DIALOG).show(getSupportFragmentManager(), null);
                        } else {
                            BriviRioApplication app = BriviRioApplication.getInstance();
                            Toast.makeText(app, app.getString(R.string.sticker_pay_error_title) + " " + app.getString(R.string.sticker_pay_error_sub_title), Toast.LENGTH_LONG).show();
                        }
                    }
                });

        // The field is cleared right away; the callbacks use forContact and finalToHash captured
        // above.
        mGiftForContact = null;
    }

    @Override
    public void onPurchaseHistoryRestored() {
        logger.debug("onPurchaseHistoryRestored");
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        logger.error("onBillingError code " + errorCode, error);
    }

    /**
     * Once billing is ready, the price label is replaced with the store's localized price text,
     * but only for unpaid, non-free packs. If the store has no details for the product, the label
     * keeps the price from the pack.
     */
    @Override
    public void onBillingInitialized() {
        logger.debug("onBillingInitialized");
		SkuDetails skuDetails = bp.getPurchaseListingDetails(mStickerPack.getProductId());
		if(skuDetails == null) {
			return;
		}

		boolean payed = StickerUtils.isPayed(mStickerPack);
		boolean free = StickerUtils.isFree(mStickerPack);
		if(free) {
			return;
		}
		if(!payed) {
	        mRightButton.setText(MessageFormat.format(getString(R.string.get_for_template), skuDetails.priceText));
		}
    }





}
