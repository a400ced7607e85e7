/*
 * Holds the binding shared by the popup chat delegates, which subclasses build on. bindView runs
 * up to three steps: it fills member text, wires click and long-click listeners on base holders,
 * and then shows or hides the reply preview. The adapter sets the bubble color and the
 * display-name flag through setters, and the per-message color arrives on holder.color. Protected
 * helpers give subclasses click listeners for loading states and attachments, plus a drawee
 * hierarchy and a thumbnail image request.
 */
package com.brivirio.messenger.module.popup.adapter.delegate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.local.SettingsHelper;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.module.chat.MessageCheckedLayout;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ShowNameProvider;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.module.popup.adapter.holder.PopupBaseMessageHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupChatViewHolder;
import com.brivirio.messenger.module.popup.adapter.holder.PopupMemberMessageViewHolder;
import com.brivirio.messenger.module.settings.font.FontInfo;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.FontUtil;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

import org.slf4j.Logger;

public abstract class BasePopupChatAdapterDelegate implements PopupChatAdapterDelegate {

    protected Logger logger = LoggerProvider.getLogger(getClass());
    protected Context mContext;
    protected StyleUtils mStyleUtils;
    protected ChatAdapter.ChatListener mChatListener;
    /**
     * The adapter-wide color, applied to the MessageCheckedLayout. The sender name prefix uses the
     * per-message color instead.
     */
    protected int mColor;
    private boolean mIsNeedDisplayName;
    protected DesignType mDesignType;
    protected ShowNameProvider mShowNameProvider;
    private SettingsHelper mSettingsHelper;
    /**
     * The font family and size are read once in the constructor. A later settings change only
     * takes effect in delegates created afterwards.
     */
    private FontInfo mCurrentFont;
    private float mFontSize;
    protected MessageManager mMessageManager;

    public BasePopupChatAdapterDelegate(
            Context context,
            StyleUtils styleUtils,
            SettingsHelper settingsHelper,
            ChatAdapter.ChatListener chatListener,
            ShowNameProvider showNameProvider,
            MessageManager messageManager) {
        mContext = context;
        mStyleUtils = styleUtils;
        mSettingsHelper = settingsHelper;
        mChatListener = chatListener;
        mCurrentFont = mSettingsHelper.getSetting("font_family", Settings.DEFAULT_FONT_FAMILY);
        // The size is stored as an int setting, truncated with intValue, and then held as a float
        // for setTextSize.
        mFontSize = mSettingsHelper.getSetting("font_size", 14).intValue();
        mDesignType = BriviRioApplication.getInstance().getCoreService().getDesignType();
        this.mShowNameProvider = showNameProvider;
        this.mMessageManager = messageManager;
    }

    /**
     * A holder that is both a member holder and a base holder goes through both steps. The reply
     * step runs for every holder.
     */
    @Override
    public void bindView(Message messageInRecord, PopupChatViewHolder holder, int position) {

        int color = holder.color;

        if (holder instanceof PopupMemberMessageViewHolder) {
            bindMember(messageInRecord, (PopupMemberMessageViewHolder) holder, position, color);
        }

        if (holder instanceof PopupBaseMessageHolder) {
            bindBase(messageInRecord, (PopupBaseMessageHolder) holder, position);
        }
        bindReply(holder, position, messageInRecord, color);
    }

    /**
     * Visibility is set in both directions because holders are reused. A holder last bound to a
     * reply would otherwise keep showing it.
     */
    private void bindReply(PopupChatViewHolder holder, int position, Message message, int color) {

        // Holders whose layout has no reply area skip this step entirely.
        if (holder.mReplyToArea == null) {
            return;
        }

        var replyMessage = mMessageManager.findReplyMessage(message);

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
            ChatHelper.fillReplyView(mContext, replyMessage, holder.mReplyToArea, true);
        }
    }

    private void bindMember(
            final Message message,
            PopupMemberMessageViewHolder holder,
            final int position,
            int color) {

        // The font is loaded again on every bind.
        var typeface = FontUtil.loadFont(mContext, mCurrentFont);
        holder.mMessageTextView.setTypeface(typeface);
        holder.mMessageTextView.setTextSize(mFontSize);

        MessageCheckedLayout messageCheckedLayout = (MessageCheckedLayout) holder.itemView;
        messageCheckedLayout.setColor(mColor);

        // The text is built in passes: mention spans first, then makeFontTips applied to the text
        // read back from the view.
        var text = MentionHelper.replaceHashWithSpan(mContext, message.getText());
        holder.mMessageTextView.setText(text);

        var textForegroundColor = ContextCompat.getColor(mContext, R.color.text_foreground_color);
        holder.mMessageTextView.setText(
                StringUtils.makeFontTips(
                        holder.mMessageTextView.getText(), false, textForegroundColor));

        // Example: a contact named Ann gives the prefix "Ann: " in the per-message color, followed
        // by the message text.
        if (mIsNeedDisplayName) {
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            String contactName = ContactsUtil.getContactName(message.getContact()) + ": ";
            ssb.append(StringUtils.getColoredTextSpannable(contactName, contactName, color))
                    .append(holder.mMessageTextView.getText());

            holder.mMessageTextView.setText(ssb);
        }

        // This check runs after the prefix is added. With names on, the text always contains at
        // least ": ", so the view stays visible.
        boolean visible =
                !TextUtils.isEmpty(holder.mMessageTextView.getText().toString());
        holder.mMessageTextView.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Linkify runs last, so links are detected in the final text, including any prefix.
        Linkify.addLinks(holder.mMessageTextView, Linkify.ALL);
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public void setNeedDisplayName(boolean isNeedDisplayName) {
        this.mIsNeedDisplayName = isNeedDisplayName;
    }

    /**
     * The listeners capture the message and position at bind time. Each rebind replaces them, so
     * they match the current item. Every long-click handler reports onMessageLongClick and
     * consumes the event.
     */
    private void bindBase(
            final Message message,
            final PopupBaseMessageHolder baseMessageHolder,
            final int position) {

        baseMessageHolder.itemView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mChatListener.onMessageLongClick(message, position);
                        return true;
                    }
                });

        baseMessageHolder.mMessageTextView.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mChatListener.onMessageLongClick(message, position);
                        return true;
                    }
                });

        // Taps on the text or on the message area open the attachment with index -1, passing the
        // holder's transition views.
        View.OnClickListener messageAttachClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mChatListener.onMessageAttachClick(
                                message, position, -1, baseMessageHolder.getViewsForTransition());
                    }
                };

        baseMessageHolder.mMessageTextView.setOnClickListener(messageAttachClickListener);
        baseMessageHolder.mMessageArea.setOnClickListener(messageAttachClickListener);

        // Setting an empty listener makes itemView clickable, so it absorbs taps without any
        // action.
        baseMessageHolder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {}
                });

        baseMessageHolder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {}
                });

        baseMessageHolder.mMessageArea.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mChatListener.onMessageLongClick(message, position);
                        return true;
                    }
                });

        // Single-bubble mode centers the message area; otherwise it is only centered vertically.
        if (baseMessageHolder.mMsgAreaContainer != null) {
            if (mShowNameProvider.isSingleBubble()) {
                baseMessageHolder.mMsgAreaContainer.setGravity(Gravity.CENTER);
            } else {
                baseMessageHolder.mMsgAreaContainer.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
    }

    /**
     * States 0 and 3 call retry, and states 1, 2 and 4 call cancel. Any other state does nothing
     * when clicked.
     */
    protected View.OnClickListener getLoadingListener(
            final Message message, final int position, final int loadingState) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (loadingState) {
                    case 0:
                        mChatListener.onRetryClick(message);
                        break;
                    case 1:
                        mChatListener.onCancelMessageLoadClick(message);
                        break;
                    case 2:
                        mChatListener.onCancelMessageLoadClick(message);
                        break;
                    case 3:
                        mChatListener.onRetryClick(message);
                        break;
                    case 4:
                        mChatListener.onCancelMessageLoadClick(message);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * The attachment index and target views are fixed when the listener is created and passed
     * unchanged on every click.
     */
    protected View.OnClickListener getAttachClickListener(
            final Message message,
            final List<View> targetViews,
            final int position,
            final int attachIndex) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChatListener.onMessageAttachClick(message, position, attachIndex, targetViews);
            }
        };
    }

    /**
     * Uses index -1 and the holder's transition views as they are when the listener is built.
     */
    protected View.OnClickListener getAttachClickListener(
            final Message message,
            final PopupBaseMessageHolder baseMessageHolder,
            final int position) {

        return getAttachClickListener(
                message, baseMessageHolder.getViewsForTransition(), position, -1);
    }

    /**
     * Builds a hierarchy with the given placeholder, center-crop scaling and a 100 ms fade.
     */
    protected GenericDraweeHierarchy getGenericDraweeHierarchy(
            Drawable placeholderDrawable, boolean overlayProgressBar) {
        return new GenericDraweeHierarchyBuilder(mContext.getResources())
                .setPlaceholderImage(placeholderDrawable)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFadeDuration(100)
                .build();
    }

    /**
     * Returns null when the string cannot be turned into a Uri, so callers must handle a missing
     * request.
     */
    protected ImageRequest getImageRequestForThumbnail(String previewUrl) {

        Uri uri = ImageUtil.getUriForString(previewUrl);

        if (uri == null) {
            return null;
        }

        // Local thumbnail previews are enabled and progressive rendering is off, so the image
        // appears only once fully decoded.
        ImageRequestBuilder builder =
                ImageRequestBuilder.newBuilderWithSource(uri)
                        .setLocalThumbnailPreviewsEnabled(true)
                        .setProgressiveRenderingEnabled(false);

        return builder.build();
    }

    /**
     * When hidden, INVISIBLE is used rather than GONE, so the blackout view keeps its layout
     * space.
     */
    protected void updateBlackOutView(View blackOutView, boolean showBlackout) {
        if (showBlackout) {
            blackOutView.setVisibility(View.VISIBLE);
        } else {
            blackOutView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean hasMessagePreview(Message message) {
        return StringUtils.isNotBlank(message.getPreviewUrl());
    }

    /**
     * The default does nothing; subclasses that hold resources override it.
     */
    @Override
    public void onViewRecycled(PopupChatViewHolder holder) {}
}
