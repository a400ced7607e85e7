/*
 * Shows a confirmation dialog that cannot be cancelled, for deleting a chat bubble, and passes the
 * chosen bubble back through buildData. newInstance puts the removed bubble and an optional parent
 * bubble into the arguments. initContentView reads them back and takes its color, avatar and
 * message from the parent when one is given. Otherwise it uses the removed bubble. It sets mColor
 * before updateMainAvatar runs, because the fallback avatar circle is tinted with that color.
 */
package com.brivirio.messenger.module.chat;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.module.settings.font.FontInfo;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.FontUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.text.MessageFormat;

public class ChatDeleteDialog extends AbstractDialogFragment {
    /**
     * Public because the removed bubble is stored under this key both in the arguments and in the
     * result bundle, so a receiver reads it back with this same key.
     */
    public static final String ARG_KEY_REMOVED_BUBBLE = "ChatDeleteDialog.ARG_KEY_REMOVED_BUBBLE";
    /**
     * This key is only present when newInstance got a non-null parent; initContentView checks it
     * with containsKey.
     */
    private static final String ARG_KEY_PARENT_BUBBLE = "ChatDeleteDialog.ARG_KEY_PARENT_BUBBLE";

    private TextView mThemeNameView;
    private BrivirioCircleImageView mAvatarView;
    private TextView mChatShortNameView;
    private ImageView mBackgroundView;
    private TextView mMessageText;
    private Typeface mTypeFaceLight;
    private Bubble mRemovedBubble;
    /**
     * Comes from the parent bubble when there is one, otherwise from the removed bubble. It tints
     * both the header background and the fallback avatar circle.
     */
    private int mColor;

    /**
     * The request code and three string resource ids go in under fixed keys. A null parentBubble
     * leaves its key out entirely rather than storing null.
     */
    public static ChatDeleteDialog newInstance(Bubble removedBubble, Bubble parentBubble, int requestCode) {
        ChatDeleteDialog deleteDialog = new ChatDeleteDialog();
        Bundle bundle = new Bundle();

        bundle.putInt("arg_key_request_code", requestCode);
        bundle.putInt("arg_key_dialog_title_res", R.string.chat_delete_dialog_title);
        bundle.putInt("arg_key_button1_text_res", R.string.chat_delete_dialog_delete_button_text);
        bundle.putInt("arg_key_button2_text_res", R.string.chat_delete_dialog_save_button_text);

        bundle.putSerializable(ARG_KEY_REMOVED_BUBBLE, removedBubble);
        if (parentBubble != null) {
            bundle.putSerializable(ARG_KEY_PARENT_BUBBLE, parentBubble);
        }

        deleteDialog.setArguments(bundle);

        return deleteDialog;
    }

    @Override
    protected Bundle buildData(View contentView) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_KEY_REMOVED_BUBBLE, mRemovedBubble);

        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back presses and outside touches no longer dismiss the dialog, so the user has to choose
        // one of its buttons.
        setCancelable(false);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View initContentView() {
        mRemovedBubble = (Bubble) getArguments().getSerializable(ARG_KEY_REMOVED_BUBBLE);
        Bubble parentBubble = null;
        if (getArguments().containsKey(ARG_KEY_PARENT_BUBBLE)) {
            parentBubble = (Bubble) getArguments().getSerializable(ARG_KEY_PARENT_BUBBLE);
        }

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.content_chat_delete_dialog, null);

        mThemeNameView = rootView.findViewById(R.id.themeName);
        mAvatarView = rootView.findViewById(R.id.avatar);
        mChatShortNameView = rootView.findViewById(R.id.contactShortName);
        mBackgroundView = rootView.findViewById(R.id.tabBackgroundFirst);
        mMessageText = rootView.findViewById(R.id.messageText);
        mTypeFaceLight = FontUtil.loadFont(getContext(), FontInfo.SOURCE_SANS_PRO_LIGHT);

        // When a parent is given, it decides the color, avatar and message type. Removing a topic
        // under a single chat therefore shows that contact's avatar.
        Bubble bubble = parentBubble != null ? parentBubble : mRemovedBubble;
        // This must run before updateMainAvatar, which reads mColor for its fallback circle.
        mColor = BubbleUtils.getBubbleColor(getContext(), bubble);

        updateMainAvatar(bubble);

        // Background
        Drawable backgroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shape_chat_tab_first_selected);
        // newDrawable().mutate() gives a copy with its own state, so setColor does not recolor
        // other drawables loaded from the same resource.
        GradientDrawable drawable = (GradientDrawable) backgroundDrawable.getConstantState().newDrawable().mutate();
        drawable.setColor(mColor);
        mBackgroundView.setImageDrawable(drawable);

        // The topic line appears only when removing a child under a parent, and the template is
        // filled with the removed bubble's name.
        if (parentBubble != null) {
            String topicNameTemplate = getString(R.string.chat_delete_dialog_topic_name_template);
            mThemeNameView.setText(MessageFormat.format(topicNameTemplate, mRemovedBubble.getName()));
            mThemeNameView.setVisibility(View.VISIBLE);
        } else {
            mThemeNameView.setVisibility(View.GONE);
        }

        // Message
        String messageText = "";
        // Only SINGLE and GROUP set text. Any other type, such as BROADCAST, keeps the empty
        // message.
        switch (bubble.getType()) {
            case SINGLE:
                String messageSingleTemplate = getString(R.string.chat_delete_dialog_message_single_template);
                // With a parent the placeholder is filled with the subgroup string, and without
                // one with the group string.
                String payloadName = getString(parentBubble != null ? R.string.subgroup : R.string.group);
                messageText = MessageFormat.format(messageSingleTemplate, bubble.getName(), payloadName);
                break;
            case GROUP:
                messageText = getString(R.string.chat_delete_dialog_message_group);
                break;
        }

        mMessageText.setText(messageText);

        return rootView;
    }

    /**
     * Picks the avatar URL by bubble type. A blank URL, or a type not handled by the switch, falls
     * back to a colored circle showing the short name.
     */
    private void updateMainAvatar(Bubble bubble) {
        String avatarUrl = null;
        switch (bubble.getType()) {
            case SINGLE:
                avatarUrl = AvatarUtils.getCurrentAvatarUrl(BubbleUtils.extractSingleContact(bubble));
                break;
            case GROUP:
                avatarUrl = bubble.getAvatarUrl();
                break;
            case BROADCAST:
                avatarUrl = bubble.getAvatarUrl();
                break;
        }
        if (!StringUtils.isNotBlank(avatarUrl)) {
            // mutate() keeps this color change from reaching other drawables that share the
            // resource's state.
            GradientDrawable drawable = (GradientDrawable) ContextCompat.getDrawable(getContext(), R.drawable.shape_circle_chat).mutate();
            drawable.setColor(mColor);
            mAvatarView.setImageDrawable(drawable);

            mChatShortNameView.setText(BubbleUtils.getShortName(bubble));
            mChatShortNameView.setVisibility(View.VISIBLE);
        } else {
            // The short name is hidden so only the loaded image is shown in the avatar view.
            mChatShortNameView.setVisibility(View.GONE);
            BriviRioApplication.getImageLoader().displayImage(avatarUrl, mAvatarView);
        }
    }
}
