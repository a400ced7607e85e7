/*
 * Routes a list of messages being forwarded to a bubble. Depending on the first message's
 * attachment, it either resends the whole list through MessageManager and opens the chat, or first
 * sends the user to an image selection editor or a video cut screen. It is built from either a
 * Fragment or an Activity, and that source decides which overload of the editor starters is used.
 * The Context is taken from whichever was given, and init pulls the managers from the application.
 */
package com.brivirio.messenger.module.resend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentFile;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.gallery.edit.SelectionEditActivity;
import com.brivirio.messenger.module.gallery.entity.ThumbItem;
import com.brivirio.messenger.module.video.VideoCutActivity;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.MessageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SharingHelper {

    /**
     * Only one of the two source fields is set, depending on which constructor was used.
     */
    private Activity mSourceActivity;
    private Fragment mSourceFragment;

    private BubbleManager mBubbleManager;
    private MessageManager mMessageManager;
    private Context mContext;


    public SharingHelper(Fragment fragment) {
        mSourceFragment = fragment;
        // The fragment must be attached so that getContext returns a context, because init casts
        // its application context right away.
        mContext = fragment.getContext();
        init();
    }

    public SharingHelper(Activity activity) {
        mSourceActivity = activity;
        mContext = activity;
        init();
    }


    private void init() {
        BriviRioApplication application = (BriviRioApplication) mContext.getApplicationContext();
        mBubbleManager = application.getCoreService().getBubbleManager();
        mMessageManager = application.getCoreService().getMessageManager();
    }

    public void handleSharing(List<Message> messages, Bubble bubble) {
        handleSharing(messages, bubble, null);
    }

    /**
     * The first message alone decides the path, so a mixed list is treated as if every item had
     * that attachment type. A null or empty list, or an attachment of any other type, does
     * nothing.
     */
    public void handleSharing(List<Message> messages, Bubble bubble, @Nullable Long chatMessageId) {
        if (messages != null && !messages.isEmpty()) {
            AttachmentBase firstAttachment = MessageUtils.extractAttachment(messages.get(0));
            if (firstAttachment == null) {
                mMessageManager.resendMessages(bubble, messages);
                openChat(bubble, chatMessageId);
            } else if (firstAttachment instanceof AttachmentImage) {
                openImageEditActivity(messages, bubble);
            } else if (firstAttachment instanceof AttachmentVideo) {
                // Only a single video goes to the cut screen; two or more are resent as they are.
                if (messages.size() == 1) {
                    openVideoEditActivity(messages, bubble, (AttachmentVideo) firstAttachment);
                } else {
                    mMessageManager.resendMessages(bubble, messages);
                    openChat(bubble, chatMessageId);
                }
            } else if (firstAttachment instanceof AttachmentAudio) {
                mMessageManager.resendMessages(bubble, messages);
                openChat(bubble, chatMessageId);
            } else if (firstAttachment instanceof AttachmentFile) {
                mMessageManager.resendMessages(bubble, messages);
                openChat(bubble, chatMessageId);
            }
        }
    }

    private void openChat(Bubble bubble, Long chatMessageId) {
        // With a chatMessageId, the overload that also takes the message id is used; otherwise
        // only the bubble id is passed.
        startActivity(chatMessageId != null ? BaseChatActivity.prepareFor(mContext, chatMessageId, bubble.getId()) : BaseChatActivity.prepareFor(mContext, bubble.getId()));
    }

    private void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    private void openImageEditActivity(List<Message> messages, Bubble bubble) {
        List<ThumbItem> thumbItems = new ArrayList<>();
        for (Message message : messages) {
            AttachmentBase attachment = MessageUtils.extractAttachment(message);
            if (attachment != null) {
                switch (attachment.getType()) {
                    case IMAGE:
                        String attachmentUrl = ((AttachmentImage) attachment).getUrl();
                        // Remote URLs match this prefix, https included. They are replaced by the
                        // file URI of the local path that createLocalFileNameFor gives for
                        // reading, while other URLs are used as they are. Every thumb gets -1 as
                        // its first argument.
                        if (attachmentUrl.startsWith("http")) {
                            String localFile = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                            String thumbUrl = Uri.fromFile(new File(localFile)).toString();
                            thumbItems.add(new ThumbItem(-1, thumbUrl));
                        } else {
                            thumbItems.add(new ThumbItem(-1, attachmentUrl));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // The fragment is preferred when both are set, and with neither set no editor opens.
        if (mSourceFragment != null) {
            SelectionEditActivity.startWith(thumbItems, mSourceFragment, bubble);
        } else if (mSourceActivity != null) {
            SelectionEditActivity.startWith(thumbItems, mSourceActivity, bubble);
        }
    }

    private void openVideoEditActivity(List<Message> messages, Bubble bubble, AttachmentVideo attachmentVideo) {
        // Only the first video attachment's URL is passed to the cut screen.
        Uri attachmentUri = Uri.parse(attachmentVideo.getUrl());
        if (mSourceFragment != null) {
            VideoCutActivity.startFor(mSourceFragment, attachmentUri, bubble);
        } else if (mSourceActivity != null) {
            VideoCutActivity.startFor(mSourceActivity, attachmentUri, bubble);
        }
    }
}
