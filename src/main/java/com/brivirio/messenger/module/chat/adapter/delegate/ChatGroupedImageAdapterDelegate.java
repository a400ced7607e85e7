/*
 * Renders a grouped message (a GroupedMessage holding several image messages) as one chat row with
 * up to four image slots, in one layout for the user's own rows and another for other members'
 * rows. The adapter asks this delegate which view types, messages and holders it handles, has it
 * inflate the holder, and then calls bindView. bindView wires the row-level clicks, fills slots 0
 * to 3 through the matching initViewForMessage overload, and shows a "+ N" overlay on the fourth
 * slot when the group has more images. The payload overload refreshes only the selection state or
 * a single slot picked by message id. If the bound message is mPickedMessage, a pulsing background
 * animation is started and kept on the holder so that onViewRecycled can cancel it.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.GroupedMessage;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.AnimatorListenerAdapter;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.module.chat.MessageCheckedLayout;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberGroupedImageMessageViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyGroupedImageMessageViewHolder;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter delegate for grouped image rows; shared state such as mChatListener, mIsMultiChoiceMode,
 * mPickedMessage, mColor and mMessageManager comes from BaseChatAdapterDelegate.
 */
public class ChatGroupedImageAdapterDelegate extends BaseChatAdapterDelegate {

    /**
     * Queried only by the member-side slot renderer for download progress and completion; the
     * own-side renderer reads upload progress from mMessageManager instead.
     */
    private final FileDownloadManager mFileDownloadManager;

    /**
     * All shared dependencies go to the base class; only the download manager is kept here.
     */
    public ChatGroupedImageAdapterDelegate(Context context, ChatAdapter.ChatListener listener, StyleUtils styleUtils, SettingsHelper settingsHelper, MessageManager manager, FileDownloadManager fileDownloadManager, ShowNameProvider showNameProvider) {
        super(context, listener, styleUtils, settingsHelper, showNameProvider, manager);
        mFileDownloadManager = fileDownloadManager;
    }

    @Override
    public boolean isCanHandle(int viewType) {
        // 28: my grouped image message, 29: member grouped message
        return viewType == ChatViewTypes.VIEW_TYPE_MY_GROUPED_IMAGE_MESSAGE || viewType == ChatViewTypes.VIEW_TYPE_MEMBER_GROUPED_IMAGE_MESSAGE;
    }

    @Override
    public boolean isCanHandle(Message message) {
        // Matches any GroupedMessage whether or not it is the user's own; getTypeOf then chooses
        // between the two layouts.
        return message instanceof GroupedMessage;
    }

    @Override
    public boolean isCanHandle(ChatViewHolder holder) {
        // Accepts holders of either layout, so recycling and payload binds for both row kinds are
        // routed here.
        return holder instanceof MemberGroupedImageMessageViewHolder || holder instanceof MyGroupedImageMessageViewHolder;
    }

    @Override
    public ChatViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than the two handled ones, so callers must check
        // isCanHandle(viewType) first.
        ChatViewHolder viewHolder = null;
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ChatViewTypes.VIEW_TYPE_MY_GROUPED_IMAGE_MESSAGE:
                viewHolder = new MyGroupedImageMessageViewHolder(layoutInflater.inflate(R.layout.list_item_chat_my_grouped_image_message, parent, false));
                break;
            case ChatViewTypes.VIEW_TYPE_MEMBER_GROUPED_IMAGE_MESSAGE:
                viewHolder = new MemberGroupedImageMessageViewHolder(layoutInflater.inflate(R.layout.list_item_chat_member_grouped_message, parent, false));
                break;
        }

        return viewHolder;
    }

    @Override
    public int getTypeOf(Message message) {
        if (message instanceof GroupedMessage) {
            // getIsMy picks the layout: an own grouped message gets the "my" type, anything else
            // the member type.
            return message.getIsMy() ?
                    ChatViewTypes.VIEW_TYPE_MY_GROUPED_IMAGE_MESSAGE : ChatViewTypes.VIEW_TYPE_MEMBER_GROUPED_IMAGE_MESSAGE;
        }

        // -1 tells the caller that this delegate does not handle the message.
        return -1;
    }

    @Override
    public void bindView(final Message message, final ChatViewHolder absHolder, final int position) {
        // The base class binds the parts shared by all rows before the group-specific views are
        // filled.
        super.bindView(message, absHolder, position);
        // The cast assumes isCanHandle(message) passed; any other Message would throw
        // ClassCastException here.
        final GroupedMessage groupedMessage = (GroupedMessage) message;

        if (absHolder instanceof MyGroupedImageMessageViewHolder) {
            final MyGroupedImageMessageViewHolder holder = (MyGroupedImageMessageViewHolder) absHolder;

            // Both layouts' root views are expected to implement Checkable and to be
            // MessageCheckedLayout, because both casts are unchecked.
            updateSelectionView((Checkable) holder.itemView, message);
            ((MessageCheckedLayout) holder.itemView).setColor(mColor);

            // One listener is shared by the row and the message area, so a long-press on either
            // reports the whole group at this adapter position.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mChatListener.onMessageLongClick(message, position);
                    return true;
                }
            };

            holder.itemView.setOnLongClickListener(longClickListener);
            holder.mMessageArea.setOnLongClickListener(longClickListener);

            // Row taps only toggle selection in multi-choice mode; outside it they do nothing, and
            // opening an image is handled per slot in initViewForMessage.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsMultiChoiceMode) {
                        mChatListener.onMessageChecked(message, position);
                    }
                }
            });

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsMultiChoiceMode) {
                        mChatListener.onMessageChecked(message, position);
                    }
                }
            };

            // The message area gets the same selection-only behaviour as the row itself.
            holder.mMessageArea.setOnClickListener(onClickListener);

            // index is the slot number handed to initViewForMessage, counting from 0.
            int index = 0;
            int size = groupedMessage.getGroupedMessages().size();

            // Only the first four messages get a slot, so the loop stops at index 4; size still
            // counts every message for the overlay below.
            for (Message msg : groupedMessage.getGroupedMessages()) {
                if (index >= 4) {
                    break;
                }

                initViewForMessage(groupedMessage, msg, holder, index, size);
                index++;
            }

            // The overlay text counts the images that have no slot: size 6 gives "+ 2" over slot
            // 3, while size 4 or less hides the text and blackout4.
            if (size == 4) {
                holder.more.setVisibility(View.GONE);
                holder.blackout4.setVisibility(View.GONE);
            } else if (size > 4) {
                holder.more.setVisibility(View.VISIBLE);
                holder.blackout4.setVisibility(View.VISIBLE);
                holder.more.setText("+ " + (size - 4));
            } else {
                holder.more.setVisibility(View.GONE);
                holder.blackout4.setVisibility(View.GONE);
            }
        } else if (absHolder instanceof MemberGroupedImageMessageViewHolder) {
            final MemberGroupedImageMessageViewHolder holder = (MemberGroupedImageMessageViewHolder) absHolder;

            updateSelectionView((Checkable) holder.itemView, message);

            // Member rows also bind the avatar, the short-name fallback and the user name through
            // the base helper, using the holder's colour.
            bindMemberMessage(position, message, holder.color, holder.mAvatarView, holder.mContactShortNameView, holder.mUserName, null);

            ((MessageCheckedLayout) holder.itemView).setColor(mColor);

            // Same long-press and selection wiring as the own-message branch, applied to the
            // member layout's views.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mChatListener.onMessageLongClick(message, position);
                    return true;
                }
            };

            holder.itemView.setOnLongClickListener(longClickListener);
            holder.mMessageArea.setOnLongClickListener(longClickListener);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsMultiChoiceMode) {
                        mChatListener.onMessageChecked(message, position);
                    }
                }
            });

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mIsMultiChoiceMode) {
                        mChatListener.onMessageChecked(message, position);
                    }
                }
            };

            holder.mMessageArea.setOnClickListener(onClickListener);

            // Slot filling and overflow overlay work exactly as for own messages; the member
            // layout keeps its own progress and time views per slot.
            int index = 0;
            int size = groupedMessage.getGroupedMessages().size();

            for (Message msg : groupedMessage.getGroupedMessages()) {
                if (index >= 4) {
                    break;
                }

                initViewForMessage(groupedMessage, msg, holder, index, size);
                index++;
            }

            if (size == 4) {
                holder.more.setVisibility(View.GONE);
                holder.blackout4.setVisibility(View.GONE);
            } else if (size > 4) {
                holder.more.setVisibility(View.VISIBLE);
                holder.blackout4.setVisibility(View.VISIBLE);
                holder.more.setText("+ " + (size - 4));
            } else {
                holder.more.setVisibility(View.GONE);
                holder.blackout4.setVisibility(View.GONE);
            }
        }


        // Highlights only the row whose message equals mPickedMessage, using the holder's colour
        // as the peak.
        if (mPickedMessage != null && mPickedMessage.equals(message)) {

            // init color animations
            int endColor = absHolder.color;
            // Each pulse fades from transparent up to the holder colour and back, through an ARGB
            // evaluator.
            int startColor = Color.TRANSPARENT;
            // First fade-in runs from 0 to 1 s.
            ValueAnimator animator1 = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
            animator1.setDuration(1000);
            animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    absHolder.itemView.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                }
            });
            animator1.start();

            // Fade-out starts after a 1 s delay, so it runs from 1 to 2 s.
            ValueAnimator animator2 = ValueAnimator.ofObject(new ArgbEvaluator(), endColor, startColor);
            animator2.setDuration(1000);
            animator2.setStartDelay(1000);
            animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    absHolder.itemView.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                }
            });
            animator2.start();

            // Cloned animators copy the duration and update listeners, so with delays of 2 s and 3
            // s they repeat the pulse: two flashes over 4 s in total.
            ValueAnimator cloned1 = animator1.clone();
            cloned1.setStartDelay(2000);
            cloned1.start();
            ValueAnimator cloned = animator2.clone();
            cloned.setStartDelay(3000);
            cloned.start();

            List<ValueAnimator> animators = new ArrayList<>();
            animators.add(animator1);
            animators.add(cloned1);
            animators.add(animator2);
            animators.add(cloned);

            // The end listener sits on the last animator only, ending at 4 s; cancel() calls
            // onAnimationCancel before onAnimationEnd, so the flag keeps mPickedMessage set when
            // the animation is cancelled.
            cloned.addListener(new AnimatorListenerAdapter() {

                boolean cancel;

                @Override
                public void onAnimationEnd(Animator animation) {
                    logger.debug("onAnimationEnd cancel{}", cancel);
                    if (!cancel) {
                        // Clearing the pick after a full run stops a later rebind of this row from
                        // flashing again.
                        mPickedMessage = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancel = true;
                }
            });

            // Stored on the holder so onViewRecycled can stop every animator before the view shows
            // another message.
            absHolder.mValueAnimators = animators;
        }
    }

    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        // Cancelling stops the update listeners from painting this holder's background after it is
        // reused; clearing and nulling drop the animator references.
        List<ValueAnimator> animators = holder.mValueAnimators;
        if (animators != null) {
            for (ValueAnimator valueAnimator : animators) {
                valueAnimator.cancel();
            }
            animators.clear();
        }
        holder.mValueAnimators = null;
    }

    @Override
    public void bindView(Message message, ChatViewHolder holder, int position, List<Object> payloads) {
        // The "update_selection" payload refreshes only the checked state, without reloading any
        // image.
        if (payloads.contains("update_selection")) {
            if (holder instanceof MyGroupedImageMessageViewHolder) {
                final MyGroupedImageMessageViewHolder myHolder = (MyGroupedImageMessageViewHolder) holder;
                updateSelectionView((Checkable) myHolder.itemView, message);
            } else if (holder instanceof MemberGroupedImageMessageViewHolder) {
                final MemberGroupedImageMessageViewHolder memberHolder = (MemberGroupedImageMessageViewHolder) holder;
                updateSelectionView((Checkable) memberHolder.itemView, message);
            }
        }

        for (Object payload : payloads) {
            if (payload instanceof String) {
                String payloadText = (String) payload;
                // Expects a payload such as "updategroupedmessage_42": the text after the first
                // underscore is parsed as the message id, 42 here.
                if (payloadText.contains("updategroupedmessage")) {
                    long messageId = Long.parseLong(payloadText.split("_")[1]);

                    final GroupedMessage groupedMessage = (GroupedMessage) message;
                    List<Message> messages = groupedMessage.getGroupedMessages();

                    // Only the slot of the matching inner message is redrawn; indexOf returns its
                    // position in the group, and initViewForMessage ignores positions above 3, so
                    // updates for images without a slot change nothing.
                    for (Message msg : messages) {
                        if (messageId == msg.getId()) {
                            int index = messages.indexOf(msg);

                            if (holder instanceof MyGroupedImageMessageViewHolder) {
                                final MyGroupedImageMessageViewHolder myHolder = (MyGroupedImageMessageViewHolder) holder;
                                initViewForMessage(groupedMessage, msg, myHolder, index, messages.size());
                            } else if (holder instanceof MemberGroupedImageMessageViewHolder) {
                                final MemberGroupedImageMessageViewHolder memberHolder = (MemberGroupedImageMessageViewHolder) holder;
                                initViewForMessage(groupedMessage, msg, memberHolder, index, messages.size());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills one member-row slot: idx selects the image, progress, time and blackout views, the
     * attachment's download state drives the progress view and blackout, and the chosen image
     * source is loaded through Fresco with the thumbnail as a low-res preview.
     */
    private void initViewForMessage(final GroupedMessage groupedMessage, final Message message, final MemberGroupedImageMessageViewHolder holder, final int idx, int size) {
        // Only four slots exist, so indexes 4 and above are ignored.
        if (idx > 3) {
            return;
        }

        SimpleDraweeView imageView = null;
        LoadingProgressViewV2 progress = null;
        TextView time = null;
        View blackout = null;

        switch (idx) {
            case 0:
                imageView = holder.image1;
                progress = holder.progress1;
                time = holder.time1;
                blackout = holder.blackout1;

                break;
            case 1:
                imageView = holder.image2;
                progress = holder.progress2;
                time = holder.time2;
                blackout = holder.blackout2;
                break;
            case 2:
                imageView = holder.image3;
                progress = holder.progress3;
                time = holder.time3;
                blackout = holder.blackout3;
                break;
            // In slot 3 the "+ N" overlay covers the tile when there are more than four images, so
            // progress4 and time4 are hidden and progress and time stay null, which makes every
            // later progress and time step skip this slot.
            case 3:
                imageView = holder.image4;
                blackout = holder.blackout4;

                if (size <= 4) {
                    progress = holder.progress4;
                    time = holder.time4;

                    holder.progress4.setVisibility(View.VISIBLE);
                    holder.time4.setVisibility(View.VISIBLE);
                } else {
                    holder.progress4.setVisibility(View.GONE);
                    holder.time4.setVisibility(View.GONE);
                }
                break;
        }

        // The time label is tinted with the holder colour; transition names come from the message
        // id, for example 42 gives "42_time".
        if (time != null) {
            time.setText(DateTimeUtils.getFormatIntervalForChat(message.getTime()));
            setMemberTimeBackground(time, holder.color);
            ViewCompat.setTransitionName(time, message.getId().toString() + "_time");
        }

        imageView.setLegacyVisibilityHandlingEnabled(true);
        // The image view is tagged with the inner message id, and its transition name is that id,
        // for example "42".
        imageView.setTag(message.getId());
        ViewCompat.setTransitionName(imageView, message.getId().toString());
        // The cast assumes the inner message's attachment is an AttachmentImage; a null result
        // falls through to the placeholder at the end.
        AttachmentImage attachment = (AttachmentImage) MessageUtils.extractAttachment(message);

        logger.debug("initViewForMessage member {}, {}, {}", message.getId(), attachment, message.getAttachmentPayload());
        if (attachment != null) {
            // The thumbnail URL is the default source; it is replaced by the local file only when
            // the download has completed and the file exists.
            String thumbnail = attachment.getThumbnailUrl();

            FileDownloadManager.CompletedModel completedModel = mFileDownloadManager.getDownloadStateCompletedModel(attachment, message);

            // Download state sets the progress view: while downloading, first is the current
            // amount and second the maximum, so 0 of 500 gives state 1 and 120 of 500 gives state
            // 2, with the blackout shown.
            if (mFileDownloadManager.isInProgress(message)) {
                Pair<Integer, Integer> progressValues = mFileDownloadManager.getDownloadState(message);

                if (progress != null) {
                    progress.setMax(progressValues.second);
                    progress.setProgress(progressValues.first);
                    if (progressValues.first > 0) {
                        progress.setLoadingState(2);
                    } else {
                        progress.setLoadingState(1);
                    }
                }
                updateBlackOutView(blackout, true);
            } else if (mFileDownloadManager.isCompleted(completedModel)) {
                if (progress != null) {
                    progress.setLoadingState(-1);
                }

                if (completedModel.isExists()) {
                    thumbnail = completedModel.getLocalFileName();
                }

                updateBlackOutView(blackout, false);
            } else if (MessageUtils.isNeedManualResend(message)) {
                if (progress != null) {
                    progress.setLoadingState(3);
                }

                updateBlackOutView(blackout, true);
            } else {
                if (progress != null) {
                    progress.setLoadingState(0);
                }

                FileUtils.formatFileSize(attachment.getSize());
                updateBlackOutView(blackout, false);
            }

            if (progress != null) {
                progress.setOnClickListener(getLoadingListener(message, 0, progress.getLoadingState()));
            }

            final Uri uri1 = UriUtil.parseUriOrNull(thumbnail);

            Uri uri = UriUtil.isNetworkUri(uri1) ?
                    uri1 :
                    Uri.fromFile(new File(thumbnail));

            final LoadingProgressViewV2 finalProgress = progress;
            // Only an IllegalArgumentException from the image pipeline moves the progress view to
            // state 3 and rebinds its click handler for that state; every failure is logged.
            BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFailure(String id, Throwable throwable) {
                    super.onFailure(id, throwable);
                    if (throwable instanceof IllegalArgumentException) {
                        if (finalProgress != null) {
                            finalProgress.setLoadingState(3);
                            finalProgress.setOnClickListener(getLoadingListener(message, 0, finalProgress.getLoadingState()));
                        }
                    }

                    logger.error("image load failure " + String.valueOf(uri), throwable);
                }
            };

            boolean isGif = AttachmentImage.ImageType.ANIMATED.equals(attachment.getImageType());
            boolean isEmpty = TextUtils.isEmpty(message.getText());
            // The hierarchy depends on whether the image is animated and on whether the message
            // has text while the user name is visible.
            imageView.setHierarchy(getNewGenericDraweeHierarchy(null, isGif, !(isEmpty) && (holder.mUserName.getVisibility() == View.VISIBLE)));
            // The full source is loaded with the attachment's thumbnail as a low-res request, and
            // animated images play automatically.
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setLowResImageRequest(getImageRequestForThumbnail(attachment.getThumbnailUrl()))
                    .setControllerListener(controllerListener)
                    .setAutoPlayAnimations(true);

            if (isGif) {
                if (isEmpty) {
                    int width = mContext.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
                } else {
                    int width = mContext.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
                }
            }

            imageView.setController(controllerBuilder.build());
        }

        // Tapping the progress view cancels a download that is running; otherwise it opens the
        // attachment through the base click listener, with this slot's image as the source view.
        if (progress != null) {
            final SimpleDraweeView finalImageView = imageView;
            progress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mFileDownloadManager.isInProgress(message)) {
                        mChatListener.onCancelMessageLoadClick(message);
                    } else {
                        List<View> sourceViews = new ArrayList<>();
                        sourceViews.add(finalImageView);
                        getAttachClickListener(message, sourceViews, 0, 0).onClick(v);
                    }
                }
            });
        }

        final SimpleDraweeView finalImageView2 = imageView;
        final TextView finalTime = time;

        // In multi-choice mode an image tap toggles the whole group (position -1); otherwise it
        // opens the group viewer at this slot's index.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsMultiChoiceMode) {
                    mChatListener.onMessageChecked(groupedMessage, -1);
                } else {
                    List<View> sourceViews = new ArrayList<>();
                    int attachIndex = idx;
                    // The overflow tile opens the viewer at index 0 and passes the first three
                    // images and their times as sources; for example, with 6 images, tapping "+ 2"
                    // starts at the first image.
                    if (idx == 3 && size > 4) {
                        attachIndex = 0;
                        sourceViews.add(holder.image1);
                        sourceViews.add(holder.time1);
                        sourceViews.add(holder.image2);
                        sourceViews.add(holder.time2);
                        sourceViews.add(holder.image3);
                        sourceViews.add(holder.time3);
                    } else {
                        sourceViews.add(finalImageView2);
                        if (finalTime != null) {
                            sourceViews.add(finalTime);
                        }
                    }

                    mChatListener.onMessageAttachClick(groupedMessage, -1, attachIndex, sourceViews);
                }
            }
        });

        // A long-press on any image reports the whole group, so the action menu always targets the
        // grouped message.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatListener.onMessageLongClick(groupedMessage, -1);
                return true;
            }
        });

        // Without an attachment a placeholder drawable is shown and taps are disabled, while the
        // long-press listener set above stays in place.
        if (attachment == null) {
            imageView.setImageDrawable(AppCompatResources.getDrawable(mContext, R.drawable.ic_crop_original_vector));
            imageView.setOnClickListener(null);
        }
    }

    /**
     * Fills one own-row slot: besides the image and progress views it binds a delivery status icon
     * and a time-status container, and the progress view follows the message's upload status
     * instead of download state.
     */
    private void initViewForMessage(final GroupedMessage groupedMessage, final Message message, final MyGroupedImageMessageViewHolder holder, final int idx, int size) {
        if (idx > 3) {
            return;
        }

        SimpleDraweeView imageView = null;
        LoadingProgressViewV2 progress = null;
        TextView time = null;
        View blackout = null;
        ImageView status = null;
        View timeStatusContainer = null;

        switch (idx) {
            case 0:
                imageView = holder.image1;
                progress = holder.progress1;
                time = holder.time1;
                blackout = holder.blackout1;
                status = holder.status1;
                timeStatusContainer = holder.timeStatusContainer1;

                break;
            case 1:
                imageView = holder.image2;
                progress = holder.progress2;
                time = holder.time2;
                blackout = holder.blackout2;
                status = holder.status2;
                timeStatusContainer = holder.timeStatusContainer2;

                break;
            case 2:
                imageView = holder.image3;
                progress = holder.progress3;
                time = holder.time3;
                blackout = holder.blackout3;
                status = holder.status3;
                timeStatusContainer = holder.timeStatusContainer3;

                break;
            // When there are more than four images the overflow overlay covers slot 3, so its
            // time-status container is hidden and progress, time, status and container stay null.
            case 3:
                imageView = holder.image4;
                blackout = holder.blackout4;

                if (size <= 4) {
                    progress = holder.progress4;
                    time = holder.time4;
                    status = holder.status4;
                    timeStatusContainer = holder.timeStatusContainer4;

                    holder.timeStatusContainer4.setVisibility(View.VISIBLE);
                } else {
                    holder.timeStatusContainer4.setVisibility(View.GONE);
                }
                break;
        }

        // Own rows get no member-colour background on the time label; the transition name still
        // follows the pattern "<id>_time".
        if (time != null) {
            time.setText(DateTimeUtils.getFormatIntervalForChat(message.getTime()));
            ViewCompat.setTransitionName(time, message.getId().toString() + "_time");
        }

        if (status != null) {
            // The status icon is chosen by ChatHelper from the message's state.
            ChatHelper.setStatusDrawable(message, status, mContext);
        }

        if (timeStatusContainer != null) {
            // Container transition names follow the pattern "<id>_time_status_container", matching
            // the views sent as sources when an image is tapped.
            ViewCompat.setTransitionName(timeStatusContainer, message.getId().toString() + "_time_status_container");
        }

        imageView.setLegacyVisibilityHandlingEnabled(true);
        imageView.setTag(message.getId());
        ViewCompat.setTransitionName(imageView, message.getId().toString());

        AttachmentImage attachment = (AttachmentImage) MessageUtils.extractAttachment(message);

        if (attachment != null) {
            // Source priority: a readable local file if it exists, else the full URL if it is not
            // blank, else the thumbnail URL.
            String filePath = FileUtils.createLocalFileNameFor(attachment, message, FileUtils.IO.READ);
            String imageUrl;

            if (FileUtils.isFileExists(filePath)) {
                imageUrl = filePath;
            } else {
                if (StringUtils.isNotBlank(attachment.getUrl())) {
                    imageUrl = attachment.getUrl();
                } else {
                    imageUrl = attachment.getThumbnailUrl();
                }
            }

            BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFailure(String id, Throwable throwable) {
                    super.onFailure(id, throwable);
                    logger.error("Image load failure id is " + id, throwable);
                }
            };

            Uri uri = ImageUtil.getUriForString(imageUrl);

            boolean isGif = AttachmentImage.ImageType.ANIMATED.equals(attachment.getImageType());

            imageView.setHierarchy(getNewGenericDraweeHierarchy(null, isGif));
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                    .setLowResImageRequest(getImageRequestForThumbnail(attachment.getThumbnailUrl()))
                    .setControllerListener(controllerListener)
                    .setAutoPlayAnimations(true);

            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();

            // Animated images that are still uploading, being copied or being compressed show only
            // the thumbnail URL; in every other case, and always for still images, the full
            // request is used.
            if (isGif) {
                switch (message.getStatus()) {
                    case UPLOADING:
                    case COPY_TO_FOLDER:
                    case COMPRESSING:
                        controllerBuilder.setUri(attachment.getThumbnailUrl());
                        break;
                    default:
                        controllerBuilder.setImageRequest(imageRequest);
                        break;
                }
            } else {
                controllerBuilder.setImageRequest(imageRequest);
            }

            imageView.setController(controllerBuilder.build());
        }

        // Upload status sets the progress view and blackout. During upload, first is the amount
        // sent and second the total, so 0 of 100 gives state 1, 40 of 100 gives state 2 and 100 of
        // 100 gives state 4; a manual resend overrides all of these with state 3.
        switch (message.getStatus()) {
            case UPLOADING:
                if (progress != null) {
                    if (MessageUtils.isNeedManualResend(message)) {
                        progress.setLoadingState(3);
                    } else {
                        Pair<Integer, Integer> progressValues = mMessageManager.getUploadState(message);
                        progress.setProgress(progressValues.first);
                        progress.setMax(progressValues.second);
                        if (progressValues.first > 0) {
                            if (progressValues.first < progressValues.second) {
                                progress.setLoadingState(2);
                            } else {
                                progress.setLoadingState(4);
                            }
                        } else {
                            progress.setLoadingState(1);
                        }
                    }
                }
                updateBlackOutView(blackout, true);
                break;
            // Copying and compressing show state 1 (or 3 if a manual resend is needed) and keep
            // the blackout visible.
            case COPY_TO_FOLDER:
            case COMPRESSING:
                if (progress != null) {
                    if (MessageUtils.isNeedManualResend(message)) {
                        progress.setLoadingState(3);
                    } else {
                        progress.setLoadingState(1);
                    }
                }
                updateBlackOutView(blackout, true);
                break;
            // For any other status the blackout follows the resend check; when progress is null
            // (the overflow slot) the blackout is left as it is.
            default:
                if (progress != null) {
                    if (MessageUtils.isNeedManualResend(message)) {
                        progress.setLoadingState(3);
                        updateBlackOutView(blackout, true);
                    } else {
                        progress.setLoadingState(-1);
                        updateBlackOutView(blackout, false);
                    }
                }
                break;
        }

        if (progress != null) {
            // This runs after the status switch so the listener matches the loading state that was
            // just set.
            progress.setOnClickListener(getLoadingListener(message, 0, progress.getLoadingState()));
        }

        final SimpleDraweeView finalImageView = imageView;
        final TextView finalTime = time;
        final View finalTimeStatusContainer = timeStatusContainer;

        // Same tap behaviour as member rows, but the sources include the time-status containers so
        // the transitions can pair them by name.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsMultiChoiceMode) {
                    mChatListener.onMessageChecked(groupedMessage, -1);
                } else {
                    List<View> sourceViews = new ArrayList<>();
                    int attachIndex = idx;
                    if (idx == 3 && size > 4) {
                        attachIndex = 0;
                        sourceViews.add(holder.image1);
                        sourceViews.add(holder.timeStatusContainer1);
                        sourceViews.add(holder.image2);
                        sourceViews.add(holder.timeStatusContainer2);
                        sourceViews.add(holder.image3);
                        sourceViews.add(holder.timeStatusContainer3);
                    } else {
                        sourceViews.add(finalImageView);
                        if (finalTime != null) {
                            sourceViews.add(finalTime);
                        }

                        if (finalTimeStatusContainer != null) {
                            sourceViews.add(finalTimeStatusContainer);
                        }
                    }

                    mChatListener.onMessageAttachClick(groupedMessage, -1, attachIndex, sourceViews);
                }
            }
        });

        // A long-press on any image targets the whole grouped message with position -1.
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatListener.onMessageLongClick(groupedMessage, -1);
                return true;
            }
        });
    }
}
