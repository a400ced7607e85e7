/*
 * Binds chat message rows into their view holders, and concrete delegates extend this abstract
 * class. The full bindView dispatches on the holder's type. Own-message holders get status and a
 * link preview, member holders get avatar, name and a link preview, text holders get font, click
 * handlers, search highlighting, time and tags, and any holder with a reply area gets the quoted
 * message. The payload overload redraws only selection, tags or delivery status when the adapter
 * posts those keys. Search text, multi-choice mode, the selection list and the picked message are
 * pushed in through setters and read at the next bind, and onViewRecycled cancels the highlight
 * animators a bind started.
 */
package com.brivirio.messenger.module.chat.adapter.delegate;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.TagMessage;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.common.ui.AnimatorListenerAdapter;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.LinkTransformationMethod;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.module.chat.MessageCheckedLayout;
import com.brivirio.messenger.module.chat.UrlPreviewable;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ChatAdapterDelegate;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.adapter.holder.BaseMessageHolder;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberMessageViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberStickerHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberStickerV2Holder;
import com.brivirio.messenger.module.chat.adapter.holder.MyMessageViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyStickerHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyStickerV2Holder;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.module.settings.font.FontInfo;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.FontUtil;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public abstract class BaseChatAdapterDelegate implements ChatAdapterDelegate {

    /**
     * One instance is shared by every message text view this delegate binds, and it is attached
     * only when the text is shown.
     */
    protected final LinkTransformationMethod mLinkTransformationMethod;
    /**
     * getClass() resolves to the concrete subclass, so log lines carry the subclass's simple name.
     */
    protected Logger logger = LoggerProvider.getLogger(getClass().getSimpleName());

    protected Context mContext;
    protected ChatAdapter.ChatListener mChatListener;
    protected StyleUtils mStyleUtils;
    protected ShowNameProvider mShowNameProvider;
    protected MessageManager mMessageManager;
    protected DesignType mDesignType;
    /**
     * Colour handed to MessageCheckedLayout in bindBaseMessage; it is set through setColor and is
     * zero until then.
     */
    protected int mColor;
    protected boolean mIsMultiChoiceMode;
    /**
     * Selection is matched with contains, so it depends on Message.equals; while the list is null,
     * updateSelectionView leaves the check state as it is.
     */
    protected List<Message> mSelectedMessages;
    /**
     * Message to flash when it is bound; the highlight animation clears it only if the animation
     * runs to its end.
     */
    protected Message mPickedMessage;
    /**
     * Text highlighted in message bodies; a blank or null value disables highlighting.
     */
    protected String mSearchText;
    /**
     * Captured once in the constructor and used by getCalculatedSize to cap media sizes.
     */
    protected int mScreenWidth;
    protected int mScreenHeight;
    private SettingsHelper mSettingsHelper;
    /**
     * Font size and typeface are read from settings once at construction, so a settings change
     * reaches only a newly built delegate.
     */
    private float mFontSize;
    /**
     * Colour handed to StringUtils.makeFontTips for every message text.
     */
    private final int foregroundColor;
    private FontInfo mCurrentFont;
    private final Typeface tf;
    /**
     * Gates the sender name above member messages; it is false until setNeedDisplayName is called.
     */
    private boolean mIsNeedDisplayName;
    /**
     * Fixed colour used for the user's own messages instead of the holder's colour.
     */
    private int mMyMessageColor;

    /**
     * Reads settings, design type, colours and screen size once. The chatAdapter argument is used
     * only as the ShowNameProvider that decides name and avatar visibility.
     */
    public BaseChatAdapterDelegate(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils, SettingsHelper settingsHelper,
                                   ShowNameProvider chatAdapter, MessageManager messageManager) {
        mContext = context;
        mChatListener = chatListener;
        mStyleUtils = styleUtils;
        mSettingsHelper = settingsHelper;
        mCurrentFont = mSettingsHelper.getSetting("font_family", Settings.DEFAULT_FONT_FAMILY);
        mFontSize = mSettingsHelper.getSetting("font_size", 14).intValue();
        mDesignType = BriviRioApplication.getInstance().getCoreService().getDesignType();
        mShowNameProvider = chatAdapter;
        mMessageManager = messageManager;
        foregroundColor = ContextCompat.getColor(mContext, R.color.text_foreground_color);
        tf = FontUtil.loadFont(mContext, mCurrentFont);
        mLinkTransformationMethod = new LinkTransformationMethod();
        mScreenWidth = AndroidUtil.getScreenWidth();
        mScreenHeight = AndroidUtil.getScreenHeight();

        mMyMessageColor = ContextCompat.getColor(this.mContext, R.color.briviRioPurple);
    }

    @Override
    public void bindView(Message message, ChatViewHolder holder, int position) {
        // Own messages use the fixed colour and others use the colour the holder carries. That
        // colour feeds the avatar, name, time background and preview placeholder.
        int color;
        if (message.getIsMy()) {
            color = mMyMessageColor;
        } else {
            color = holder.color;
        }

        if (holder instanceof MyMessageViewHolder) {
            MyMessageViewHolder holderMyMessage = (MyMessageViewHolder) holder;
            bindMyMessage(message, holderMyMessage, position);

            // The preview placeholder is a flat drawable of the same colour, shown until the
            // preview image loads.
            bindPreview(message, holderMyMessage, position, new ColorDrawable(color));
        } else if (holder instanceof MemberMessageViewHolder) {
            MemberMessageViewHolder memberHolder = (MemberMessageViewHolder) holder;

            bindMemberMessage(memberHolder, position, message, color);
            bindPreview(message, memberHolder, position, new ColorDrawable(color));
        }

        // Independent of the branches above: any BaseMessageHolder also gets text, listeners, time
        // and tags here.
        if (holder instanceof BaseMessageHolder) {
            bindBaseMessage(position, message, (BaseMessageHolder) holder);
        }

        // Runs for every holder type; bindReply returns early itself when the holder has no reply
        // area.
        bindReply(holder, position, message, color);
    }

    /**
     * Partial rebind. Each recognised key updates one aspect, keys can appear together, and a
     * payload with none of them changes nothing.
     */
    @Override
    public void bindView(Message message, ChatViewHolder holder, int position, List<Object> payload) {
        if (payload.contains("update_selection")) {
            if (holder instanceof BaseMessageHolder) {
                BaseMessageHolder baseMessageHolder = (BaseMessageHolder) holder;
                // The cast requires the item view to implement Checkable, and the same holds for
                // each sticker branch below.
                updateSelectionView((Checkable) baseMessageHolder.itemView, message);
            } else if (holder instanceof MyStickerHolder) {
                MyStickerHolder stickerHolder = (MyStickerHolder) holder;
                updateSelectionView((Checkable) stickerHolder.itemView, message);
            } else if (holder instanceof MemberStickerHolder) {
                MemberStickerHolder stickerHolder = (MemberStickerHolder) holder;
                updateSelectionView((Checkable) stickerHolder.itemView, message);
            } else if (holder instanceof MyStickerV2Holder) {
                MyStickerV2Holder stickerV2Holder = (MyStickerV2Holder) holder;
                updateSelectionView((Checkable) stickerV2Holder.itemView, message);
            } else if (holder instanceof MemberStickerV2Holder) {
                MemberStickerV2Holder stickerV2Holder = (MemberStickerV2Holder) holder;
                updateSelectionView((Checkable) stickerV2Holder.itemView, message);
            }
        }
        if (payload.contains("update_tags")) {
            if (holder instanceof BaseMessageHolder) {
                BaseMessageHolder baseMessageHolder = (BaseMessageHolder) holder;
                // Text delegates rebind fully, which also refills the tags through
                // bindBaseMessage, while other delegates rebuild only the tag row.
                if (this instanceof ChatTextAdapterDelegateImpl) {
                    bindView(message, holder, position);
                } else {
                    fillTag(baseMessageHolder, message);
                }
            }
        }
        if (payload.contains("update_message_status")) {
            // Only own-message and own-sticker holders have a status icon; member holders ignore
            // this key.
            if (holder instanceof MyMessageViewHolder) {
                MyMessageViewHolder holderMyMessage = (MyMessageViewHolder) holder;
                updateMyMessageStatus(message, holderMyMessage.mMessageStatusView);
            } else if (holder instanceof MyStickerHolder) {
                MyStickerHolder holderMyMessage = (MyStickerHolder) holder;
                updateMyMessageStatus(message, holderMyMessage.mMessageStatusView);
            } else if (holder instanceof MyStickerV2Holder) {
                MyStickerV2Holder holderMyMessage = (MyStickerV2Holder) holder;
                updateMyMessageStatus(message, holderMyMessage.mMessageStatusView);
            }
        }
    }

    /**
     * Looks up the quoted message through MessageManager. When none is found, the reply area and
     * its optional divider are hidden, so a reused row shows no stale quote.
     */
    private void bindReply(ChatViewHolder holder, int position, Message message, int color) {
        if (holder.mReplyToArea == null) {
            return;
        }
        final Message replyMessage = mMessageManager.findReplyMessage(message);
        if (replyMessage == null) {
            holder.mReplyToArea.setVisibility(View.GONE);
            if (holder.mReplyDivider != null) {
                holder.mReplyDivider.setVisibility(View.GONE);
            }
        } else {
            holder.mReplyToArea.setVisibility(View.VISIBLE);
            if (holder.mReplyDivider != null) {
                holder.mReplyDivider.setVisibility(View.VISIBLE);
            }
            ChatHelper.fillReplyView(mContext, replyMessage, holder.mReplyToArea);
            // Tapping the quote asks the listener to move to the original message.
            holder.mReplyToArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mChatListener.moveTo(replyMessage);
                }
            });
        }
    }

    /**
     * Shared by member holders and by subclasses with their own views; it sets the avatar or
     * initials, the name and the tinted time background. Whether the avatar and name show comes
     * from the ShowNameProvider for this position.
     */
    protected void bindMemberMessage(int position, Message message, int color, BrivirioImageView avatarIv, TextView contactShortNameTv, TextView userNameTv, @Nullable View messageTimeView) {

        String currentAvatarUrl = AvatarUtils.getCurrentAvatarUrl(message.getContact());
        ChatHelper.setMemberAvatar(currentAvatarUrl, message.getContact(), avatarIv, contactShortNameTv, color);

        avatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens if no listener was given.
                if (mChatListener != null) {
                    mChatListener.onMessageContactAvatarClick(message, position);
                }
            }
        });

        boolean needShow = mShowNameProvider.isNeedShowNameAndAvatarForMessage(message, position);
        if (needShow) {
            avatarIv.setVisibility(View.VISIBLE);
            // When the avatar is hidden, INVISIBLE keeps its width so the bubble stays in the same
            // column, while a height of 0 stops it taking avatar-sized vertical space.
            avatarIv.getLayoutParams().height = mContext.getResources().getDimensionPixelSize(R.dimen.chat_avatar_size);
        } else {
            avatarIv.setVisibility(View.INVISIBLE);
            avatarIv.getLayoutParams().height = 0;
        }

        // Initials stand in for the avatar only when there is no avatar URL and the avatar is
        // meant to show.
        if (!StringUtils.isNotBlank(currentAvatarUrl) && needShow) {
            contactShortNameTv.setVisibility(View.VISIBLE);
        } else {
            contactShortNameTv.setVisibility(View.INVISIBLE);
        }

        // Single-bubble mode overrides the choices above and removes both views from the layout.
        if (mShowNameProvider.isSingleBubble()) {
            avatarIv.setVisibility(View.GONE);
            contactShortNameTv.setVisibility(View.GONE);
        }

        // The name shows only when setNeedDisplayName enabled it and the provider wants it for
        // this position, and it takes the sender colour.
        if (mIsNeedDisplayName && needShow) {
            userNameTv.setVisibility(View.VISIBLE);
            userNameTv.setText(ContactsUtil.getContactName(message.getContact()));
            userNameTv.setTextColor(color);
        } else {
            userNameTv.setVisibility(View.GONE);
        }

        userNameTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChatListener != null) {
                    mChatListener.onChatNameClick(message);
                }
            }
        });

        // The time view may be null, and setMemberTimeBackground then does nothing.
        setMemberTimeBackground(messageTimeView, color);
    }

    /**
     * Unpacks the member holder's views for the shared overload.
     */
    private void bindMemberMessage(MemberMessageViewHolder holder, int position, Message message, int color) {
        bindMemberMessage(position, message, color, holder.mAvatarView, holder.mContactShortNameView, holder.mUserName, holder.mMessageTimeView);
    }

    protected void setMemberTimeBackground(@Nullable View mMessageTimeView, int color) {
        if (mMessageTimeView == null) {
            return;
        }

        // Builds a separate drawable from the resource's constant state before tinting it with the
        // sender colour.
        Drawable background = ContextCompat.getDrawable(mContext, R.drawable.bg_chat_time_member).getConstantState().newDrawable();
        ColorFilterUtil.setColorFilter(color, background);
        mMessageTimeView.setBackground(background);
    }

    private void bindMyMessage(Message message, MyMessageViewHolder holder, int position) {
        updateMyMessageStatus(message, holder.mMessageStatusView);

        // GONE rather than INVISIBLE for non-broadcast messages, so a reused row drops both the
        // icon and its space.
        boolean isBroadcast = message.getIsBroadcast();

        holder.mBroadcastIcon.setVisibility(isBroadcast ? View.VISIBLE : View.GONE);
    }

    private void updateMyMessageStatus(Message message, ImageView mMessageStatusView) {
        ChatHelper.setStatusDrawable(message, mMessageStatusView, mContext);
    }

    /**
     * Overridable hook; setMyMessageBackground tints with whatever this returns.
     */
    protected int getMyMessageBackgroundColor() {
        return Color.parseColor("#dafac0");
    }

    protected void setMyMessageBackground(View messageTextView) {
        // Precondition: the view's background must be a NinePatchDrawable, or the cast throws.
        // SRC_IN paints the colour only where the nine-patch has pixels, keeping its shape and
        // transparency.
        NinePatchDrawable background = (NinePatchDrawable) messageTextView.getBackground();
        background.setColorFilter(new PorterDuffColorFilter(
                getMyMessageBackgroundColor(), PorterDuff.Mode.SRC_IN));
    }

    protected void updateSelectionView(Checkable holder, Message message) {
        if (mSelectedMessages != null) {
            holder.setChecked(mSelectedMessages.contains(message));
        }
    }

    /**
     * Applies font settings, click handling, selection state, the picked-message flash, processed
     * text, time and tags to a text row.
     */
    private void bindBaseMessage(int position, Message message, BaseMessageHolder holder) {
        holder.mMessageTextView.setTypeface(tf);
        holder.mMessageTextView.setTextSize(mFontSize);

        MessageCheckedLayout checkedLayout = ((MessageCheckedLayout) holder.itemView);
        checkedLayout.setColor(mColor);

        // The same listener is set on the row, the text and the area, and returning true consumes
        // the long press so no click follows it.
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mChatListener.onMessageLongClick(message, position);
                return true;
            }
        };
        holder.itemView.setOnLongClickListener(onLongClickListener);
        holder.mMessageTextView.setOnLongClickListener(onLongClickListener);

        holder.mMessageArea.setOnLongClickListener(onLongClickListener);
        // Row taps only toggle selection in multi-choice mode and do nothing outside it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsMultiChoiceMode) {
                    mChatListener.onMessageChecked(message, position);
                }
            }
        });
        // Taps on the text or message area open the attachment with loading -1 outside
        // multi-choice mode, or toggle selection inside it.
        final View.OnClickListener attachClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsMultiChoiceMode) {
                    mChatListener.onMessageAttachClick(message, position, -1, holder.getViewsForTransition());
                } else {
                    mChatListener.onMessageChecked(message, position);
                }
            }
        };
        holder.mMessageArea.setOnClickListener(attachClickListener);
        holder.mMessageTextView.setOnClickListener(attachClickListener);

        updateSelectionView((Checkable) holder.itemView, message);

        // The picked message flashes twice. Its background fades in over 0–1 s, out over 1–2 s, in
        // over 2–3 s and out over 3–4 s.
        if (mPickedMessage != null && mPickedMessage.equals(message)) {
            final int pickedColor = holder.color;
            // 0 as an ARGB int is fully transparent, so each fade runs between no background and
            // the holder colour.
            final Integer colorFrom = 0;
            final Integer colorTo = pickedColor;
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
            colorAnimation.setDuration(1000);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    holder.itemView.setBackgroundColor((Integer) animator.getAnimatedValue());
                }

            });
            colorAnimation.start();

            ValueAnimator colorAnimation1 = ValueAnimator.ofObject(new ArgbEvaluator(), colorTo, colorFrom);
            colorAnimation1.setDuration(1000);
            colorAnimation1.setStartDelay(1000);
            colorAnimation1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    holder.itemView.setBackgroundColor((Integer) animator.getAnimatedValue());
                }

            });
            colorAnimation1.start();

            // clone copies the update listeners, so the delayed copies also paint the background.
            // The end listener is added to colorAnimation3 afterwards, so only that step reports
            // its end.
            ValueAnimator colorAnimation2 = colorAnimation.clone();
            colorAnimation2.setStartDelay(2000);
            colorAnimation2.start();
            ValueAnimator colorAnimation3 = colorAnimation1.clone();
            colorAnimation3.setStartDelay(3000);
            colorAnimation3.start();

            List<ValueAnimator> valueAnimators = new ArrayList<>();
            valueAnimators.add(colorAnimation);
            valueAnimators.add(colorAnimation2);
            valueAnimators.add(colorAnimation1);
            valueAnimators.add(colorAnimation3);
            // Only the last step clears mPickedMessage, and only if it was not cancelled.
            // Cancelling calls onAnimationCancel before onAnimationEnd, so a row recycled
            // mid-flash keeps the message picked and flashes again when rebound.
            colorAnimation3.addListener(new AnimatorListenerAdapter() {

                boolean cancel;

                @Override
                public void onAnimationEnd(Animator animator) {
                    logger.debug("onAnimationEnd cancel{}", cancel);
                    if (!cancel) {
                        mPickedMessage = null;
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    cancel = true;
                }
            });

            // Stored on the holder so onViewRecycled can cancel all four.
            holder.mValueAnimators = valueAnimators;
        }

        String text = message.getText();
        CharSequence updateText = text;
        // Mention spans are built only for null text or text of at most 2000 characters; longer
        // text skips this step and is shown as is.
        if (updateText == null || updateText.length() <= 2000) {
            updateText = MentionHelper.replaceHashWithSpan(mContext, text);
        }
        if (StringUtils.isNotBlank(mSearchText) && StringUtils.isNotBlank(updateText)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(updateText);
            // Pattern.quote already escapes every special character of the search text.
            // Matching is case-insensitive on the original text, so the offsets fit the builder.
            Matcher matcher = Pattern.compile(Pattern.quote(mSearchText),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(updateText);
            while (matcher.find()) {
                // A new span is made for each match, because setting the same span object again
                // only moves it to the new range.
                BackgroundColorSpan highlightSpan = new BackgroundColorSpan(ContextCompat.getColor(mContext, R.color.briviRioYellow));
                builder.setSpan(highlightSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            updateText = builder;
        }

        CharSequence spanned = StringUtils.makeFontTips(updateText, false, foregroundColor);

        holder.mMessageTextView.setText(spanned);

        // When debug is enabled, the time label also shows position, attempts, short stanza id,
        // status and database id.
        if (BriviRioApplication.getInstance().isDebugEnabled()) {
            holder.mMessageTimeView.setText(MessageFormat.format("pos:{0}(att:{1}, id:{2}, {3}), {4}, ID {5}", position, message.getAttempts(),
                    MessageUtils.shortStanzaId(message.getStanzaId()), message.getStatus(), DateTimeUtils.getFormatIntervalForChat(message.getTime()), message.getId()));
        } else {
            String messageTime = DateTimeUtils.getFormatIntervalForChat(message.getTime());
            holder.mMessageTimeView.setText(messageTime);
        }

        fillTag(holder, message);

        // Visibility follows the processed text, so an empty message hides the text view. Link
        // handling is attached only when the view is shown, and LinkMovementMethod is what lets
        // link spans respond to taps.
        boolean isShowTextContainer = !TextUtils.isEmpty(updateText);
        holder.mMessageTextView.setVisibility(isShowTextContainer ? View.VISIBLE : View.GONE);
        if (isShowTextContainer) {
            holder.mMessageTextView.setTransformationMethod(mLinkTransformationMethod);
            holder.mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

    }

    protected void fillTag(BaseMessageHolder holder, Message message) {
        LinearLayout mTagContainer = getTagContainer(holder);
        // removeAllViewsInLayout skips a layout request for each removed view, and the single
        // requestLayout at the end covers the whole rebuild. Each tag becomes one inflated
        // TextView reading "#text " in list order, and an empty list leaves the row empty.
        mTagContainer.removeAllViewsInLayout();
        for (TagMessage tagMessage : message.getTagMessageList()) {
            TextView tagTv = (TextView) LayoutInflater.from(mContext).inflate(R.layout.content_chat_tag, mTagContainer, false);
            tagTv.setText("#" + tagMessage.getTag().getText() + " ");
            mTagContainer.addView(tagTv);
        }
        mTagContainer.requestLayout();
    }

    /**
     * Hook for subclasses whose tag row is elsewhere; fillTag fills whatever this returns.
     */
    protected LinearLayout getTagContainer(BaseMessageHolder holder) {
        return holder.mTagContainer;
    }

    /**
     * Cancels and drops the highlight animators so they stop painting a view that will show
     * another message. Holders of other types are left untouched.
     */
    @Override
    public void onViewRecycled(ChatViewHolder holder) {
        if (holder instanceof BaseMessageHolder) {
            BaseMessageHolder baseMessageHolder = (BaseMessageHolder) holder;

            List<ValueAnimator> valueAnimators = baseMessageHolder.mValueAnimators;
            if (valueAnimators != null) {
                for (ValueAnimator valueAnimator : valueAnimators) {
                    valueAnimator.cancel();
                }
                valueAnimators.clear();
            }
            baseMessageHolder.mValueAnimators = null;
        }
    }

    /**
     * Shows or hides the link preview card from the message's preview fields, loads its image
     * through Fresco and wires taps. The passed drawable is the image placeholder.
     */
    protected void bindPreview(final Message message, UrlPreviewable holder, final int position, Drawable drawable) {
        View mContainer = holder.getContainer();
        TextView mUrl = holder.getUrlView();
        TextView mTitle = holder.getTitleView();
        SimpleDraweeView mImage = holder.getImageView();

        boolean hasMessagePreview = hasMessagePreview(message);
        // Holders without a preview container skip all preview binding.
        if (mContainer != null) {
            mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mChatListener.onMessageLongClick(message, position);
                    return true;
                }
            });
            mContainer.setVisibility(hasMessagePreview ? View.VISIBLE : View.GONE);
            if (hasMessagePreview) {
                // The description view is hidden when the description is null, but setText still
                // runs, so a null clears the old text.
                if (message.getPreviewDescription() == null) {
                    mUrl.setVisibility(View.GONE);
                } else {
                    mUrl.setVisibility(View.VISIBLE);
                }
                mUrl.setText(message.getPreviewDescription());
                if (!TextUtils.isEmpty(message.getPreviewTitle())) {
                    // The title is parsed as HTML, so entities and tags in it render as formatted
                    // text; an empty title clears the view.
                    mTitle.setText(Html.fromHtml(message.getPreviewTitle()));
                } else {
                    mTitle.setText(null);
                }
                boolean imageVisible = StringUtils.isNotBlank(message.getPreviewImage());
                mImage.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
                if (imageVisible) {

                    BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            super.onFailure(id, throwable);
                            logger.error("Image loadStickerImage failure id is " + id, throwable);
                        }
                    };

                    GenericDraweeHierarchyBuilder builder =
                            new GenericDraweeHierarchyBuilder(mContext.getResources());

                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(
                            ImageUtil.getUriForString(message.getPreviewImage()));
                    // Decodes the preview at most 256x256 and rounds it into a circle with a 1 dp
                    // border, fading it in over 300 ms.
                    requestBuilder.setResizeOptions(new ResizeOptions(256, 256));

                    RoundingParams roundingParams = new RoundingParams();
                    roundingParams.setBorderColor(ContextCompat.getColor(mContext, R.color.briviRioBottomMenuWhite))
                            .setBorderWidth(AndroidUtil.dpToPx(1.0f))
                            .setRoundAsCircle(true);
                    final GenericDraweeHierarchy hierarchy = builder.setPlaceholderImage(drawable)
                            .setRoundingParams(roundingParams)
                            .setFadeDuration(300)
                            .build();
                    requestBuilder.setResizeOptions(new ResizeOptions(256, 256));
                    mImage.setHierarchy(hierarchy);
                    mImage.setController(Fresco.newDraweeControllerBuilder()
                            .setControllerListener(controllerListener)
                            .setImageRequest(requestBuilder.build())
                            .build());
                }
                // In multi-choice mode a tap toggles selection; otherwise it opens the preview URL
                // in a browser.
                mContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mIsMultiChoiceMode) {
                            mChatListener.onMessageChecked(message, position);
                        } else {
                            AndroidUtil.viewInBrowser(mContext, message.getPreviewUrl());
                        }
                    }
                });
            } else {
                // Cleared so a reused container keeps no listener bound to another message.
                mContainer.setOnClickListener(null);
            }
        }
    }

    /**
     * Maps the loading value to an action: 0 and 3 retry, 1, 2 and 4 cancel the load, and any
     * other value makes the tap do nothing. The value is captured when the listener is built, so a
     * state change needs a new listener.
     */
    protected View.OnClickListener getLoadingListener(final Message message, final int position, final int loading) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (loading) {
                    case 0:
                    case 3: {
                        mChatListener.onRetryClick(message);
                    }
                    break;

                    case 1:
                    case 2:
                    case 4: {
                        mChatListener.onCancelMessageLoadClick(message);
                    }
                    break;

                }
            }
        };
    }

    /**
     * Outside multi-choice mode, passes the loading value and the transition views to the
     * listener; inside it, the tap toggles selection.
     */
    protected View.OnClickListener getAttachClickListener(final Message message, final List<View> transitionViews, final int position, final int loading) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsMultiChoiceMode) {
                    mChatListener.onMessageAttachClick(message, position, loading, transitionViews);
                } else {
                    mChatListener.onMessageChecked(message, position);
                }
            }
        };
    }

    /**
     * Uses -1 as the loading value, as the text and area taps in bindBaseMessage do.
     */
    protected View.OnClickListener getAttachClickListener(final Message message, BaseMessageHolder holder, final int position) {
        return getAttachClickListener(message, holder.getViewsForTransition(), position, -1);
    }

    protected GenericDraweeHierarchy getNewGenericDraweeHierarchy(Drawable placeholder, boolean autoPlay) {
        return getNewGenericDraweeHierarchy(placeholder, autoPlay, false);
    }

    /**
     * The corner radius is padding_small in pixels, halved with integer division when lowRadius is
     * set (9 becomes 4). Both the image and the placeholder are center-cropped.
     */
    protected GenericDraweeHierarchy getNewGenericDraweeHierarchy(Drawable placeholder, boolean autoPlay, boolean lowRadius) {
        int cornerRadius = mContext.getResources().getDimensionPixelSize(R.dimen.padding_small);
        if (lowRadius) {
            cornerRadius = cornerRadius / 2;
        }
        final GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(mContext.getResources())
                .setPlaceholderImage(placeholder)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setPlaceholderImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFadeDuration(100)
                .setRoundingParams(RoundingParams.fromCornersRadius(cornerRadius))
                .build();
        return hierarchy;
    }

    /**
     * Returns null when ImageUtil yields no URI, so callers must check before using the request.
     * Local thumbnail previews are on and progressive rendering is off.
     */
    protected ImageRequest getImageRequestForThumbnail(String path) {
        Uri uri = ImageUtil.getUriForString(path);
        if (uri == null) {
            return null;
        }
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setLocalThumbnailPreviewsEnabled(true)
                .setProgressiveRenderingEnabled(false)
                .build();
        return imageRequest;
    }

    /**
     * Fits a media size into bounds taken from the smaller screen side. Unless both input sizes
     * are positive, the default media dimensions are returned unchanged.
     */
    protected ViewSize getCalculatedSize(int linkImageWidth, int linkImageHeight) {
        boolean hasWH = linkImageWidth > 0 && linkImageHeight > 0;
        int width = mContext.getResources().getDimensionPixelSize(R.dimen.message_chat_media_width);
        int height = mContext.getResources().getDimensionPixelSize(R.dimen.message_chat_media_height);
        if (hasWH) {
            // The width cap is 70% of the smaller screen side, e.g. 756 px for a 1080 px wide
            // screen. The height cap adds 100 dp to it, and both caps stop at 1280.
            int maxPhotoWidth = (int) (Math.min(mScreenWidth, mScreenHeight) * 0.7f);
            int maxPhotoHeight = maxPhotoWidth + AndroidUtil.dp(mContext, 100f);

            if (maxPhotoWidth > 1280) {
                maxPhotoWidth = 1280;
            }
            if (maxPhotoHeight > 1280) {
                maxPhotoHeight = 1280;
            }

            float photoW = linkImageWidth;
            float photoH = linkImageHeight;
            // scaleW sizes the image so its width equals maxPhotoWidth, e.g. 2000x1000 with a 756
            // px cap gives 756x378.
            float scaleW = photoW / maxPhotoWidth;

            width = (int) (photoW / scaleW);
            height = (int) (photoH / scaleW);
            if (width == 0) {
                width = AndroidUtil.dp(mContext, 150f);
            }
            if (height == 0) {
                height = AndroidUtil.dp(mContext, 150f);
            }
            // A result that is too tall has its height capped and its width shrunk by the same
            // factor. For example, 756x2268 with a 1280 cap gives a scale of about 1.77 and a
            // width of 426.
            if (height > maxPhotoHeight) {
                float scale = (float) height / maxPhotoHeight;
                height = maxPhotoHeight;
                width /= scale;
            } else if (height < AndroidUtil.dp(mContext, 120f)) {
                height = AndroidUtil.dp(mContext, 120f);
                float hScale = (float) linkImageHeight / height;
                float wScale = (float) linkImageWidth / hScale;
                if (wScale < maxPhotoWidth) {
                    width = (int) wScale;
                }
            }
        }
        return new ViewSize(width, height);
    }

    /**
     * INVISIBLE rather than GONE keeps the view's space while it is hidden.
     */
    protected void updateBlackOutView(View blackOutView, boolean show) {
        blackOutView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A preview exists only when the preview URL is not blank; a description, title or image alone
     * does not show it.
     */
    private boolean hasMessagePreview(Message message) {
        return StringUtils.isNotBlank(message.getPreviewUrl());
    }

    /**
     * The setters below only store state, and nothing is redrawn until the adapter rebinds rows.
     */
    public void setSearchText(String searchText) {
        this.mSearchText = searchText;
    }

    public void setNeedDisplayName(boolean needDisplayName) {
        this.mIsNeedDisplayName = needDisplayName;
    }

    public void setMultiChoiceMode(boolean isMultiChoice) {
        this.mIsMultiChoiceMode = isMultiChoice;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    /**
     * The list is kept by reference, so later changes to it are seen at the next bind.
     */
    public void setSelectedMessages(List<Message> selectedMessages) {
        this.mSelectedMessages = selectedMessages;
    }

    /**
     * A non-null message makes bindBaseMessage start the flash the next time that message is
     * bound.
     */
    public void setPickedMessage(Message mPickedMessage) {
        this.mPickedMessage = mPickedMessage;
    }

    public Message getPickedMessage() {
        return mPickedMessage;
    }

    /**
     * A non-static inner class, so it can only be created through a delegate instance; both sizes
     * stay mutable through its setters.
     */
    public class ViewSize {

        private int width;

        private int height;


        public ViewSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }

}
