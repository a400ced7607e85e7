/*
 * Shows the image messages of one chat as a vertical list, opened from a chat screen with a
 * shared-element transition, and lets the user act on selected messages through an action-mode
 * menu. onCreate reloads each passed message by id, builds the inner Adapter and scrolls to the
 * tapped message. The Adapter sends each row to an image or a text delegate, chosen by view type
 * and by holder class. Event-bus handlers, registered only between onStart and onStop, rebind
 * single rows through updateProgress or drop rows. One selection list is shared by the activity,
 * the action mode and every delegate. On exit the screen returns a message id as its result and
 * can remap the shared element.
 */
package com.brivirio.messenger.module.chat.grouped;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.SharedElementCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.db.TagMessage;
import com.brivirio.messenger.common.db.dao.DaoSession;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.common.ui.OnSharedViewListener;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.DeleteMessageDialog;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.RemoveMessagesHolder;
import com.brivirio.messenger.core.event.bubble.BubbleClearEvent;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloadFailed;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloaded;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentLoading;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentLoadingCancel;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentOpenedByOtherUser;
import com.brivirio.messenger.core.event.bubble.MessageDeletedEvent;
import com.brivirio.messenger.core.event.bubble.MessageDeliveredEvent;
import com.brivirio.messenger.core.event.bubble.MessageDisplayedEvent;
import com.brivirio.messenger.core.event.bubble.MessageRemovedEvent;
import com.brivirio.messenger.core.event.bubble.MessageSendEvent;
import com.brivirio.messenger.core.event.bubble.MessageUpdateEvent;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.manager.FileDownloadManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.TagManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.chat.ChatHelper;
import com.brivirio.messenger.module.chat.ChatUtils;
import com.brivirio.messenger.module.chat.MessageCheckedLayout;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.chat.adapter.ChatAdapterDelegate;
import com.brivirio.messenger.module.chat.adapter.holder.BaseMessageHolder;
import com.brivirio.messenger.module.chat.adapter.holder.ChatSecurityHolder;
import com.brivirio.messenger.module.chat.adapter.holder.ChatViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.DateDividerHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberImageViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberMessageViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberStickerHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MemberStickerV2Holder;
import com.brivirio.messenger.module.chat.adapter.holder.MyImageViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyMessageViewHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyStickerHolder;
import com.brivirio.messenger.module.chat.adapter.holder.MyStickerV2Holder;
import com.brivirio.messenger.module.gallery.viewer.MediaViewerActivity;
import com.brivirio.messenger.module.message.MessageInfoActivity;
import com.brivirio.messenger.module.tag.TagsDialog;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.DraweeTransition;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.listener.BaseRequestListener;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the ChatListener that the delegates call for clicks and display reports, as the
 * ActionMode.Callback for the selection menu, and as the button listener for the delete and tag
 * dialogs; all three paths read and change mSelectedMessages.
 */
public class GroupedImagesListActivity extends BaseActivity implements
        ChatAdapter.ChatListener, ActionMode.Callback, AbstractDialogFragment.OnDialogButtonClickListener
{
    /**
     * Extra holding the serializable list of messages to show; onCreate reads it back as a List
     * and reloads each entry by its id.
     */
    public static final String ARG_KEY_ALL_MESSAGES = "ARG_KEY_ALL_MESSAGES";
    /**
     * Extra for the id of the tapped message, which onCreate uses to find the start position; the
     * reply action reuses this key in its result intent to return the chosen message id.
     */
    public static final String ARG_KEY_MESSAGE_ID = "ARG_KEY_MESSAGE_ID";
    /**
     * Extra for the chat id that onCreate loads mBubble from.
     */
    public static final String ARG_KEY_BUBBLE_ID = "ARG_KEY_BUBBLE_ID";

    /**
     * Extra for the Uri given to startFor; it is kept in adapterPosition and only used to build
     * the transition name searched for in finishAfterTransition.
     */
    public static final String ARG_KEY_ADAPTER_POSITION = "ARG_KEY_ADAPTER_POSITION";
    /**
     * Extra for the long id kept in current; the image row with that message id starts the
     * postponed enter transition.
     */
    public static final String ARG_KEY_CURRENT_TAG = "ARG_KEY_CURRENT_TAG";

    /**
     * Set by the generated ViewBinder during ButterKnife.bind, so it is null until setContentView
     * and bind have both run in onCreate.
     */
    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;

    /**
     * Chat loaded from the bubble id extra; its id filters event updates, its type and members
     * pick the row color, and its archived flag hides delete and blocks starting selection.
     */
    private Bubble mBubble;
    private MessageManager mMessageManager;
    private TagManager mTagManager;
    /**
     * Reloaded messages in the order they were passed; the photo count in the subtitle and the
     * exit result are read from this list.
     */
    private List<Message> mAllMessages;
    private Adapter mAdapter;

    /**
     * Selected messages in tap order. The same list object is handed to every delegate through
     * setSelectedMessages, so their check marks read it directly; that is why it is final and
     * cleared in place rather than replaced.
     */
    private final List<Message> mSelectedMessages = new ArrayList<>();

    /**
     * Recovered by fragment tag in onCreate after recreation, otherwise set by showDeleteDialog;
     * it is dismissed by the first dialog button and passed along when messages are removed.
     */
    private DeleteMessageDialog mDeleteDialog;
    private TagsDialog mTagsDialog;
    /**
     * Stays null until selection starts; updateActionMode returns early while it is null.
     */
    private ActionMode mActionMode;
    private LinearLayoutManager mLayoutManager;

    private static final String ARG_KEY_SAVED_SELECTED_MESSAGES = "arg_key_saved_selected_messages";

    /**
     * Uri from the launching screen; its text fills the transition_name string used to find the
     * return view on exit.
     */
    private Uri adapterPosition;

    /**
     * Message id whose image row configures the window transitions when bound;
     * finishAfterTransition compares it with the exit id.
     */
    private long current;

    /**
     * Index in mAllMessages of the message the screen opened on, counted in onCreate; if that
     * message is not in the list the count ends at mAllMessages.size().
     */
    private int mSelectedIdx;

    private FileDownloadManager mFileDownloadManager;

    /**
     * Starts this screen for a result under the reply request code. On API 21 and above every
     * passed view becomes a shared element under its own transition name, and afterwards the
     * caller, which must implement OnSharedViewListener, is given current.
     */
    public static void startFor(Bubble bubble, Message msg, ArrayList<Message> messages, Activity activity, Uri uri, long current, List<View> views)
    {
        Intent intent = new Intent(activity, GroupedImagesListActivity.class);
        intent.putExtra(ARG_KEY_MESSAGE_ID, msg.getId());
        // onCreate reads only the id of each serialized message and reloads the rest from the
        // message manager.
        intent.putExtra(ARG_KEY_ALL_MESSAGES, messages);
        intent.putExtra(ARG_KEY_BUBBLE_ID, bubble.getId());

        fillForTransition(intent, uri, current);

        // Below API 21 there are no scene transitions, so the activity starts plainly and the
        // views list is not read.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            activity.startActivityForResult(intent, BaseChatActivity.REQUEST_CODE_REPLY);
        }
        else
        {
            List<Pair<View, String>> pairs = new ArrayList<>();
            for(View view : views)
            {
                // Each view is paired with the transition name it already carries; the image rows
                // here name their views after the message id, so matching ids pair up.
                pairs.add(Pair.create(view, view.getTransitionName()));
            }

            // The pair list is turned into the array form makeSceneTransitionAnimation takes.
            ActivityOptions options = ActivityOptions
                    .makeSceneTransitionAnimation(activity, pairs.toArray(new Pair[pairs.size()]));

            activity.startActivityForResult(intent, BaseChatActivity.REQUEST_CODE_REPLY,
                    options.toBundle());

            ((OnSharedViewListener)activity).onSharedViewListener(current);
        }
    }
    /**
     * Puts the Uri and the current id into the intent, read back in onCreate under the same keys.
     */
    private static void fillForTransition(Intent intent, Uri uri, long current)
    {
        intent.putExtra(ARG_KEY_ADAPTER_POSITION, uri);
        intent.putExtra(ARG_KEY_CURRENT_TAG, current);
    }
    /**
     * Acts only when the cleared chat is this one; the adapter data is emptied and every row
     * redrawn.
     */
    public void onEventMainThread(BubbleClearEvent data)
    {
        if (data.isOk() && data.getData().getId().equals(mBubble.getId()))
        {
            mAdapter.getData().clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Send, delivered and displayed events carry the update_message_status payload, so the row is
     * rebound partially and only the status icon handled in BaseAdapterDelegate's payload bind is
     * redrawn.
     */
    public void onEventMainThread(MessageSendEvent data)
    {
        if (data.isOk())
        {
            updateProgress(data.getData(), "update_message_status");
        }
    }

    /**
     * No payload is passed, so the row gets a full rebind.
     */
    public void onEventMainThread(MessageUpdateEvent data)
    {
        if (data.isOk())
        {
            updateProgress(data.getData());
        }
    }

    public void onEventMainThread(MessageDeliveredEvent data)
    {
        if (data.isOk())
        {
            updateProgress(data.getData(), "update_message_status");
        }
    }

    public void onEventMainThread(MessageDisplayedEvent data)
    {
        if (data.isOk())
        {
            updateProgress(data.getData(), "update_message_status");
        }
    }

    /**
     * Removes the message from the adapter data by equals match, redraws all rows, then writes the
     * photo count subtitle from the size of mAllMessages.
     */
    public void onEventMainThread(MessageRemovedEvent data)
    {
        logger.debug("MessageRemovedEvent");
        if (data.isOk())
        {
            Message message = data.getData();
            mAdapter.getData().remove(message);
            mAdapter.notifyDataSetChanged();

            getSupportActionBar().setSubtitle(MessageFormat.format(getString(R.string.photos_template),
                    mAllMessages.size()));
        }
    }

    /**
     * Logs the message id, then fully rebinds its row so bindView reads the new download state,
     * which can switch an incoming image to its local file.
     */
    public void onEventMainThread(MessageAttachmentDownloaded event)
    {
        if (event.isOk())
        {
            Log.d("BUGAGA", MessageFormat
                    .format("Download completed for message with id = {0}", event.getData().getId()));
            updateProgress(event.getData());
        }
    }

    /**
     * A failed download gets a full rebind so the row shows whatever state the download manager
     * now reports.
     */
    public void onEventMainThread(MessageAttachmentDownloadFailed event)
    {
        if (event.isOk())
        {
            updateProgress(event.getData());
        }
    }

    /**
     * Full rebind of the row when another user opened the attachment.
     */
    public void onEventMainThread(MessageAttachmentOpenedByOtherUser event)
    {
        if (event.isOk())
        {
            updateProgress(event.getData());
        }
    }

    /**
     * Only media attachments are rebound; messages of other types are ignored.
     */
    public void onEventMainThread(MessageAttachmentLoading event)
    {
        if (event.isOk())
        {
            Message message = event.getData();
            if (MessageUtils.isMediaAttachment(message.getAttachmentType()))
            {
                updateProgress(message);
            }
        }
    }

    /**
     * Same media-only filter as the loading event, so a cancelled download redraws its row.
     */
    public void onEventMainThread(MessageAttachmentLoadingCancel event)
    {
        if (event.isOk())
        {
            Message message = event.getData();
            if (MessageUtils.isMediaAttachment(message.getAttachmentType()))
            {
                updateProgress(message);
            }
        }
    }

    /**
     * Drops the deleted message from the adapter data and redraws every row, since no position is
     * looked up.
     */
    public void onEventMainThread(MessageDeletedEvent event)
    {
        if (event.isOk())
        {
            logger.debug("MessageDeletedEvent {}", event.getData());
            mAdapter.getData().remove(event.getData());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Holds the enter transition until the row whose id equals current is drawn;
            // setStartPostTransition releases it from that row's pre-draw listener.
            postponeEnterTransition();
        }

        setContentView(R.layout.activity_grouped_images);
        initActionBar(true);
        // Must follow setContentView so the generated binder can find recyclerView in the inflated
        // layout.
        ButterKnife.bind(this);

        // Managers are taken from the CoreService once and kept for the activity's life.
        mMessageManager = getCoreService().getMessageManager();
        mTagManager = getCoreService().getTagManager();
        mFileDownloadManager = getCoreService().getFileDownloadManager();

        // After recreation the dialogs are still attached to the fragment manager; finding them by
        // tag reconnects the fields so the button callbacks can dismiss them.
        mDeleteDialog = (DeleteMessageDialog) getSupportFragmentManager()
                .findFragmentByTag("message_delete_dialog_tag");
        mTagsDialog = (TagsDialog) getSupportFragmentManager()
                .findFragmentByTag("tags_dialog_tag");

        long bubbleId = getIntent().getLongExtra(ARG_KEY_BUBBLE_ID, 0);
        mBubble = getCoreService().getBubbleManager()
                .load(bubbleId);
        String title = BubbleUtils.getBubbleName(mBubble);

        // The tapped message is reloaded by id; its contact id picks the member color and its id
        // sets the scroll position, so it must load.
        Message tagMessage = mMessageManager.load(getIntent().getLongExtra(ARG_KEY_MESSAGE_ID, 0));

        adapterPosition = getIntent().getParcelableExtra(ARG_KEY_ADAPTER_POSITION);
        current = getIntent().getLongExtra(ARG_KEY_CURRENT_TAG, 0);

        // Each passed message is reloaded from the store; ids that no longer load are logged and
        // skipped, so mAllMessages can be shorter than the passed list.
        List<Message> msgs = (List<Message>) getIntent().getSerializableExtra(ARG_KEY_ALL_MESSAGES);
        mAllMessages = new ArrayList<>();
        for(Message msg : msgs)
        {
            Message message = mMessageManager.load(msg.getId());

            if(message != null)
            {
                mAllMessages.add(message);
            }
            else
            {
                logger.error("msg with id {} not found", msg.getId());
            }
        }

        // Restores the selection saved in onSaveInstanceState; the list is cleared and refilled
        // because the field is final and is handed to the adapter further down.
        if (savedInstanceState != null)
        {
            mSelectedMessages.clear();
            mSelectedMessages
                    .addAll((List<Message>) savedInstanceState.getSerializable(ARG_KEY_SAVED_SELECTED_MESSAGES));
        }

        getSupportActionBar().setTitle(title);

        // The photos_template string is filled with the count of reloaded messages, for example 12
        // when twelve of them loaded.
        getSupportActionBar().setSubtitle(MessageFormat.format(getString(R.string.photos_template), mAllMessages
                .size()));

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets this activity as its ChatListener, so row taps and display reports come
        // back to onMessageLongClick, onMessageChecked, onMessageAttachClick and
        // onMessageDisplayed.
        mAdapter = new Adapter(this, mAllMessages, getCoreService()
                .getDaoSession(), this);
        // Rows start with the chat color; in a group chat the loop switches to the color of the
        // member who sent the tapped message, so every row uses that one color.
        int color = BubbleUtils.getBubbleColor(this, mBubble);
        if (BubbleType.GROUP.equals(mBubble.getType()))
        {
            List<BubbleMember> bubbleMembers = mBubble.getBubbleMemberList();
            for (BubbleMember bubbleMember : bubbleMembers)
            {
                if (bubbleMember.getContactId().equals(tagMessage.getContactId()))
                {
                    color = bubbleMember.getColor();
                }

            }
        }

        // Set before setAdapter so the delegates and holder.color already have it at the first
        // bind.
        mAdapter.setColor(color);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                // Rows being removed report NO_POSITION and get no offsets.
                int itemPosition = parent.getChildAdapterPosition(view);
                if (itemPosition == RecyclerView.NO_POSITION)
                {
                    return;
                }
                // The first row gets padding_small above and padding_extra_small below; every
                // later row gets padding_extra_small on both sides, so two neighbouring rows are
                // two extra-small paddings apart.
                if (itemPosition == 0)
                {
                    outRect.top = getResources().getDimensionPixelSize(R.dimen.padding_small);
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
                }
                else
                {
                    outRect.top = getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
                    outRect.bottom = getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
                }
            }
        });
        // Counts the rows before the one whose id matches the tapped message, e.g. a match at the
        // third message leaves 2.
        mSelectedIdx = 0;

        //recyclerview 초기 화면 설정...
        for(Message message : mAllMessages)
        {
            if(tagMessage.getId().equals(message.getId()))
            {
                break;
            }

            mSelectedIdx++;
        }
        // Scrolls to the tapped message.
        mRecyclerView.scrollToPosition(mSelectedIdx);

        // Hands over the shared list; from here on the delegates read selection straight from
        // mSelectedMessages.
        mAdapter.setSelectedMessages(mSelectedMessages);
        // A restored non-empty selection restarts the action mode with its count as title and
        // multi-choice on, so later taps keep toggling selection.
        if (mSelectedMessages.size() > 0)
        {
            mActionMode = startSupportActionMode(this);
            mActionMode.setTitle(String.valueOf(mSelectedMessages.size()));
            mAdapter.setMultiChoiceModeEnabled(true);

            updateActionMode();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The onEventMainThread handlers get events only between this register call and the
        // unregister in onStop.
        getCoreService().getEventBus().register(this);
    }

    @Override
    protected void onStop()
    {
        // Unregisters before super.onStop so no handler runs on the stopped activity.
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * No payload means the row gets a full rebind.
     */
    private void updateProgress(Message message)
    {
        updateProgress(message, null);
    }

    /**
     * Ignores messages of other chats by comparing bubble ids. The adapter update is posted to the
     * RecyclerView's queue instead of run in place; if it throws, it is posted once more, and a
     * second failure is only logged with the payload.
     */
    private void updateProgress(final Message message, final Object payload)
    {
        if (message.getBubbleId() == mBubble.getId().longValue())
        {
            // Posting runs the notify after the RecyclerView's current pass; a notify made while
            // it is computing a layout throws, and that case gets one more posted attempt.
            mRecyclerView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mAdapter.updateProgressForMessage(message, payload);
                    }
                    catch (Exception e)
                    {
                        mRecyclerView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    mAdapter.updateProgressForMessage(message, payload);
                                }
                                catch (Exception e1)
                                {
                                    logger.error("Error when update msg with payload " + payload, e1);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Returns the id of the message at mSelectedIdx under ARG_KEY_EXIT_POSITION with RESULT_OK.
     * When that id differs from current, the shared element is remapped to the view tagged with
     * the transition name built from adapterPosition. Any exception in these steps is dropped so
     * the finish still runs.
     */
    @Override
    public void finishAfterTransition()
    {
        try
        {
            // mSelectedIdx is only set in onCreate, so this is the message the screen opened on;
            // an index past the end throws and skips to the finish.
            long id = mAllMessages.get(mSelectedIdx).getId();
            Intent intent = new Intent();
            intent.putExtra("ARG_KEY_EXIT_POSITION", id);

            setResult(RESULT_OK, intent);

            if(current != id)
            {
                // The transition_name resource is filled with the Uri text, and findViewWithTag
                // matches a view whose tag equals that string.
                final String name = getString(R.string.transition_name, adapterPosition.toString());
                final View view = mRecyclerView.findViewWithTag(name);

                if(view != null)
                {
                    // Only a view that was found replaces the shared-element mapping; otherwise
                    // the framework's default mapping stays.
                    setSharedElementCallback(view);
                }
            }
        }
        catch (Exception e)
        {
        }

        // Runs in every case, also after an exception above.
        super.finishAfterTransition();
    }

    /**
     * Replaces the names and views the framework proposes with only the given view under its own
     * transition name, so exactly one element is shared.
     */
    @TargetApi(21)
    private void setSharedElementCallback(View view)
    {
        final View finalView = view;
        setEnterSharedElementCallback(new SharedElementCallback()
        {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements)
            {
                names.clear();
                sharedElements.clear();
                names.add(finalView.getTransitionName());
                sharedElements.put(finalView.getTransitionName(), finalView);
            }
        });
    }

    /**
     * Starts the postponed enter transition at the view's first pre-draw, when its size and
     * position are known. The listener removes itself first so it fires once, and returning false
     * cancels that one draw so the transition begins from the laid-out state.
     */
    @TargetApi(21)
    private void setStartPostTransition(View sharedView)
    {
        final View finalView = sharedView;

        sharedView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                finalView.getViewTreeObserver().removeOnPreDrawListener(this);

                startPostponedEnterTransition();
                return false;
            }
        });
    }

    /**
     * Sends a displayed receipt only for incoming messages that MessageUtils still counts as new;
     * the adapter calls this on each full bind of a row whose message has a contact.
     */
    @Override
    public void onMessageDisplayed(Message message, boolean first)
    {
        if (!message.getIsMy() && MessageUtils.isNewForMe(message))
        {
            mMessageManager.sendMessageDisplayed(mBubble, message);
        }
    }

    /**
     * Messages removed remotely cannot be selected. Selection starts only when multi-choice is off
     * and the chat is not archived; the pressed message is then toggled in through
     * onMessageChecked, which needs mActionMode set first.
     */
    @Override
    public void onMessageLongClick(Message message, int position)
    {
        if (message.getRemoteRemoved()) return;
        if (!mAdapter.isMultiChoiceModeEnabled() && !mBubble.getIsArchived())
        {
            // Multi-choice is switched on before the mode starts so taps on rows now go to
            // onMessageChecked.
            mAdapter.setMultiChoiceModeEnabled(true);
            mActionMode = startSupportActionMode(this);
            onMessageChecked(message, position);
        }
    }

    /**
     * Toggles the message in the shared selection, updates menu visibility and the check marks of
     * visible rows, then titles the mode with the size from ChatUtils.calcSelectedMessagesSize or
     * ends the mode when that is zero, which clears the selection in onDestroyActionMode.
     */
    @Override
    public void onMessageChecked(Message message, int position)
    {
        if (message.getRemoteRemoved()) return;
        // A selected message is removed and any other is appended, so the list keeps tap order.
        if (mSelectedMessages.contains(message))
        {
            mSelectedMessages.remove(message);
        }
        else
        {
            mSelectedMessages.add(message);
        }

        updateActionMode();

        // Only visible rows get the update_selection payload; rows bound later read the state from
        // the shared list in their full bind.
        updateVisibleItems("update_selection");
        int selectedMessagesSize = ChatUtils.calcSelectedMessagesSize(mSelectedMessages);
        if (selectedMessagesSize > 0)
        {
            mActionMode.setTitle(String.valueOf(selectedMessagesSize));
        }
        else
        {
            mActionMode.finish();
        }
    }

    @Override
    public void onChatNameClick(Message message)
    {
    }

    /**
     * Notifies the visible range inclusive with a payload so delegates do a partial bind, e.g.
     * first 3 and last 7 give start 3 and count 5.
     */
    private void updateVisibleItems(Object payload)
    {
        int first = mLayoutManager.findFirstVisibleItemPosition();
        int last = mLayoutManager.findLastVisibleItemPosition();
        mAdapter.notifyItemRangeChanged(first, last - first + 1, payload);
    }

    @Override
    public void onMessageContactAvatarClick(Message message, int position)
    {
    }

    /**
     * Handles image attachments only. With the local file present the media viewer opens on it,
     * with the given views as shared elements and image and video types; without it the message
     * manager's clickOnAttach handles the tap.
     */
    @Override
    public void onMessageAttachClick(Message message, int position, int index,
                                     List<View> view)
    {
        switch (message.getAttachmentType())
        {
            case IMAGE:
                String file = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                if (FileUtils.isFileExists(file))
                {
                    Uri uri = ImageUtil.getUriForString(file);
                    // This local current hides the field of the same name; it is the tapped
                    // message's id, not the one this screen opened with.
                    long current = message.getId();
                    MediaViewerActivity.startForBubble(message, message.getBubbleId(), this, uri, current, view, AttachmentType.IMAGE, AttachmentType.VIDEO);
                }
                else
                {
                    mMessageManager.clickOnAttach(message, this, false);
                }
                break;
        }
    }

    /**
     * Cancels through the message manager; the resulting cancel event rebinds the row.
     */
    @Override
    public void onCancelMessageLoadClick(Message message)
    {
        mMessageManager.cancelLoadingFor(message);
    }

    /**
     * Own messages have their canceled flag cleared and stored, then are resent. Incoming ones
     * restart the attachment download when an attachment can be extracted; otherwise nothing
     * happens.
     */
    @Override
    public void onRetryClick(Message message)
    {
        if (message.getIsMy())
        {
            message.setIsCanceled(false);
            mMessageManager.update(message);
            mMessageManager.resendMessage(message);
        }
        else
        {
            if (MessageUtils.extractAttachment(message) != null)
            {
                    mFileDownloadManager.downloadAttach(message, this, false, true);
            }
        }
    }

    @Override
    public void requestPermission(String[] permissions)
    {

    }

    @Override
    public void onSecurityChatClick()
    {
    }

    @Override
    public void onOpenStickerPack(long id)
    {
    }

    /**
     * Saves the selection as a Serializable; the cast holds because the field is an ArrayList, and
     * onCreate reads it back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putSerializable(ARG_KEY_SAVED_SELECTED_MESSAGES, (Serializable) mSelectedMessages);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up button goes through supportFinishAfterTransition, which on API 21 and above
            // reaches the finishAfterTransition override that sets the result.
            case android.R.id.home:
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the chat action menu and hides delete for archived chats; returning true lets the
     * mode start.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.menu_chat_action, menu);
        if (mBubble.getIsArchived())
        {
            MenuItem delete = menu.findItem(R.id.actionMessageDelete);
            delete.setVisible(false);
        }
        return true;
    }

    /**
     * Puts all eight items on the bar instead of the overflow; which of them show is decided in
     * updateActionMode, except delete, which only onCreateActionMode hides.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        MenuItem reply = menu.findItem(R.id.actionMessageReply);
        reply.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem info = menu.findItem(R.id.actionMessageInfo);
        info.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem delete = menu.findItem(R.id.actionMessageDelete);
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem save = menu.findItem(R.id.actionMessageSave);
        save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem favorite = menu.findItem(R.id.actionMessageFavorite);
        favorite.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem copy = menu.findItem(R.id.actionMessageCopy);
        copy.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem resend = menu.findItem(R.id.actionMessageResend);
        resend.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem share = menu.findItem(R.id.actionMessageShare);
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * Runs whenever the mode ends, from its close button or any finish call: multi-choice turns
     * off, the shared selection empties, and visible rows redraw their check marks.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        mAdapter.setMultiChoiceModeEnabled(false);
        mSelectedMessages.clear();
        updateVisibleItems("update_selection");
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
            // Info opens for the first selected message only, then the mode ends.
            case R.id.actionMessageInfo:
                if (!mSelectedMessages.isEmpty())
                {
                    MessageInfoActivity.start(mSelectedMessages.get(0), this);
                }
                mode.finish();
                return false;
            // Reply needs exactly one selection; its id goes back under ARG_KEY_MESSAGE_ID with
            // RESULT_OK and the screen closes with a plain finish rather than
            // finishAfterTransition.
            case R.id.actionMessageReply:
                if (mSelectedMessages.size() == 1)
                {
                    Intent result = new Intent();
                    result.putExtra(ARG_KEY_MESSAGE_ID, mSelectedMessages.get(0).getId());
                    setResult(RESULT_OK, result);
                    mode.finish();
                    finish();
                }
                else
                {
                    return false;
                }
                break;
            // Delete leaves the mode open; the delete dialog's second button finishes the work in
            // onButtonTwoClick.
            case R.id.actionMessageDelete:
                showDeleteDialog();
                break;
            // Copy and resend both call ChatUtils.copyMessages and differ only in the boolean;
            // only copy ends the mode here.
            case R.id.actionMessageCopy:
                ChatUtils.copyMessages(this, mSelectedMessages, mActionMode, true);
                mode.finish();
                break;
            // The tag dialog answers through onExtraViewClick, which ends the mode.
            case R.id.actionMessageFavorite:
                showTagDialog();
                break;
            case R.id.actionMessageResend:
                ChatUtils.copyMessages(this, mSelectedMessages, mActionMode, false);
                break;
            // Save moves the selection out of the hidden folder, then the mode ends.
            case R.id.actionMessageSave:
                moveMessageFromHideToNormalFolder();
                mode.finish();
                break;
            case R.id.actionMessageShare:
                shareMessage();
                mode.finish();
                break;
        }

        // Every path returns false, so the click is always reported as not handled.
        return false;
    }

    private void shareMessage()
    {
        // Any count other than exactly one selected message does nothing.
        if (mSelectedMessages.size() != 1)
        {
            return;
        }
        MediaUtil.share(mSelectedMessages.get(0), this);
    }

    /**
     * Passes the whole selection; updateActionMode shows this item only when
     * FileUtils.isHiddenGalleryAttachments accepts the selection.
     */
    private void moveMessageFromHideToNormalFolder()
    {
        mMessageManager.moveFromHideToOriginalFolder(mSelectedMessages);
    }

    /**
     * Keeps the returned dialog so both button callbacks can reach it.
     */
    private void showDeleteDialog()
    {
        mDeleteDialog = ChatUtils.showDeleteDialog(mSelectedMessages, mBubble, this,
                getSupportFragmentManager(), null);
    }

    private void showTagDialog()
    {
        // The id 3 given here comes back in onExtraViewClick, which is how the tag choice is
        // recognised.
        mTagsDialog = TagsDialog.newInstance(3);
        mTagsDialog.show(getSupportFragmentManager(), "tags_dialog_tag");
    }

    /**
     * For dialog id 1 the first button only dismisses mDeleteDialog.
     */
    @Override
    public void onButtonOneClick(int id, Bundle bundle)
    {
        if (id == 1)
        {
            mDeleteDialog.dismiss();
        }
    }

    /**
     * For dialog id 1 the second button removes the selection from mAllMessages, adds it to
     * RemoveMessagesHolder.LIST and rewrites the count subtitle before
     * ChatUtils.removeMessagesFromDialog deletes, e.g. 10 photos with 3 selected shows 7.
     */
    @Override
    public void onButtonTwoClick(int id, Bundle bundle)
    {
        if (id == 1)
        {
            mAllMessages.removeAll(mSelectedMessages);

            RemoveMessagesHolder.LIST.addAll(mSelectedMessages);
            getSupportActionBar().setSubtitle(MessageFormat.format(getString(R.string.photos_template),
                    mAllMessages.size()));

            ChatUtils.removeMessagesFromDialog(bundle, mMessageManager, mSelectedMessages,
                    mAdapter, this, getCoreService().getAnalyticsManager(), mDeleteDialog, mActionMode);
        }

    }

    /**
     * Only id 3, the tags dialog, is handled: the chosen Tag is read from the bundle, applied to
     * the selection, and the mode ends, which clears the selection.
     */
    @Override
    public void onExtraViewClick(int id, Bundle bundle)
    {
        if (id == 3)
        {
            Tag selectedTag = (Tag) bundle.getSerializable("arg_key_selected_tag");
            addTagToMessages(selectedTag);
            mActionMode.finish();
        }
    }

    private void addTagToMessages(Tag tag)
    {
        // The list to tag comes from ChatUtils.extractWithGroupMessages rather than the raw
        // selection; visible rows then redraw only their tag strip.
        List<Message> messages = ChatUtils.extractWithGroupMessages(mSelectedMessages);
        mTagManager.addTag(messages, tag);
        updateVisibleItems("update_tags");

        getAnalyticsManager().sendAction("Add tag to message");
    }

    /**
     * Recomputes item visibility from the current selection. A selection holding grouped messages
     * allows only favorite and resend. Otherwise reply, info and share need a single message, save
     * depends on hidden-gallery attachments, copy hides when media is present, and stickers or
     * polls hide more items.
     */
    private void updateActionMode()
    {
        if (mActionMode == null)
        {
            return;
        }
        MenuItem reply = mActionMode.getMenu().findItem(R.id.actionMessageReply);

        MenuItem info = mActionMode.getMenu().findItem(R.id.actionMessageInfo);
        MenuItem copy = mActionMode.getMenu().findItem(R.id.actionMessageCopy);

        MenuItem share = mActionMode.getMenu().findItem(R.id.actionMessageShare);
        MenuItem favorite = mActionMode.getMenu().findItem(R.id.actionMessageFavorite);
        MenuItem resend = mActionMode.getMenu().findItem(R.id.actionMessageResend);
        MenuItem save = mActionMode.getMenu().findItem(R.id.actionMessageSave);

        if (ChatUtils.hasSelectedGroupedMessages(mSelectedMessages))
        {
            reply.setVisible(false);

            info.setVisible(false);

            copy.setVisible(false);

            share.setVisible(false);
            favorite.setVisible(true);
            resend.setVisible(true);
            save.setVisible(false);
        }
        else
        {

            // E.g. two selected messages hide reply and info, while one own sent message shows
            // both.
            reply.setVisible((mSelectedMessages.size() == 1));

            share.setVisible(false);
            save.setVisible(FileUtils.isHiddenGalleryAttachments(mSelectedMessages));

            if (mSelectedMessages.size() > 1)
            {
                info.setVisible(false);
            }
            else if (mSelectedMessages.size() == 1)
            {
                Message message = mSelectedMessages.get(0);
                // Info is offered only for an own message whose status MessageUtils does not count
                // as unsent.
                if (message.getIsMy() && !MessageUtils.isNotSent(message.getStatus()))
                {
                    info.setVisible(true);

                }
                else
                {
                    info.setVisible(false);
                }
                // Share starts hidden and is shown again only for a single message that
                // ChatUtils.isSelectedOnlyShareItems accepts.
                share.setVisible(ChatUtils.isSelectedOnlyShareItems(mSelectedMessages));
            }
            else
            {
                info.setVisible(false);
            }

            if (MessageUtils.containsMedia(mSelectedMessages))
            {
                copy.setVisible(false);
            }
            else
            {
                copy.setVisible(true);
            }

            // The sticker and poll checks run last, so they override share, favorite and resend as
            // set above.
            if (MessageUtils.containsSticker(mSelectedMessages))
            {
                share.setVisible(false);
                favorite.setVisible(false);
                resend.setVisible(false);
            }
            if (MessageUtils.containsPoll(mSelectedMessages))
            {
                resend.setVisible(false);
            }
        }

    }

    @Override
    public void moveTo(final Message message)
    {
    }

    /**
     * Routes rows to delegates: getItemViewType takes the type from the delegate that claims the
     * message, onCreateViewHolder finds the delegate for that type, and both binds find the
     * delegate by holder class. Both lookups are cached after the first search. Color, selection
     * list and multi-choice flag are pushed to every BaseAdapterDelegate.
     */
    class Adapter extends ArrayRecyclerAdapter<Message, ChatViewHolder>
    {

        /**
         * HashSet order is unspecified, so each message and holder should be claimed by only one
         * delegate; the two registered here split on attachment type NONE versus IMAGE.
         */
        private final Set<ChatAdapterDelegate> mDelegates = new HashSet<>();
        /**
         * Cache from view type to delegate, filled by onCreateViewHolder.
         */
        private final Map<Integer, ChatAdapterDelegate> mMapViewTypeDelegate = new HashMap<>();
        /**
         * Cache from holder class to delegate, shared by the full and partial binds.
         */
        private final Map<Class, ChatAdapterDelegate> mMapHolderClassDelegate = new HashMap<>();
        /**
         * Attached to each message before binding so greenDAO can load its contact and tag
         * relations.
         */
        private DaoSession mDaoSession;

        private int mColor;
        private boolean mIsMultiChoiceMode;
        private ChatAdapter.ChatListener mChatListener;

        /**
         * Only the image and text delegates are registered, and the image one takes its managers
         * from the application's CoreService; a message of any other type gets view type -1, which
         * no delegate handles.
         */
        public Adapter(final Context context, List<Message> data, DaoSession session, ChatAdapter.ChatListener listener)
        {
            super(data);
            mDaoSession = session;
            mChatListener = listener;
            BriviRioApplication application = BriviRioApplication.getInstance();
            CoreService service = application.getCoreService();

            mDelegates.add(new ChatImageAdapterDelegateImpl(context, listener,
                    StyleUtils.getInstance(), service.getMessageManager(), service.getFileDownloadManager()));
            mDelegates.add(new ChatTextAdapterDelegateImpl(context, listener, StyleUtils.getInstance()));
        }


        /**
         * Passes the same list reference to each delegate, so later changes to it are seen without
         * calling again.
         */
        public void setSelectedMessages(List<Message> messages)
        {
            for (ChatAdapterDelegate delegate : mDelegates)
            {
                if (delegate instanceof BaseAdapterDelegate)
                {
                    ((BaseAdapterDelegate) delegate).setSelectedMessages(messages);
                }
            }
        }

        public void setColor(int color)
        {
            mColor = color;
            for (ChatAdapterDelegate delegate : mDelegates)
            {
                if (delegate instanceof BaseAdapterDelegate)
                {
                    ((BaseAdapterDelegate) delegate).setColor(mColor);
                }
            }
        }

        public void setMultiChoiceModeEnabled(boolean enabled)
        {
            mIsMultiChoiceMode = enabled;
            for (ChatAdapterDelegate delegate : mDelegates)
            {
                if (delegate instanceof BaseAdapterDelegate)
                {
                    ((BaseAdapterDelegate) delegate).setMultiChoiceMode(mIsMultiChoiceMode);
                }
            }
        }

        public boolean isMultiChoiceModeEnabled()
        {
            return mIsMultiChoiceMode;
        }

        /**
         * Finds the row with indexOf, whose -1 equals NO_POSITION, so a message not in the data
         * returns false. A payload gives a partial rebind, null a full one; true means a row was
         * notified.
         */
        public boolean updateProgressForMessage(Message message, Object payload)
        {
            int position = getData().indexOf(message);
            if (position == RecyclerView.NO_POSITION)
            {
                return false;
            }

            if (payload != null)
            {
                notifyItemChanged(position, payload);
            }
            else
            {
                notifyItemChanged(position);
            }

            Log.d(ChatAdapter.class.getSimpleName(), MessageFormat.format("updateProgressForMessage() indexOf:{0}, position{1}", position, position));

            return true;
        }

        /**
         * Looks up the delegate for the type in the cache, otherwise asks each delegate with
         * isCanHandle(int) and caches the first that accepts. A type no delegate accepts, such as
         * -1, yields null.
         */
        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            ChatAdapterDelegate delegate = mMapViewTypeDelegate.get(viewType);
            if (delegate == null)
            {
                for (ChatAdapterDelegate adapterDelegate : mDelegates)
                {
                    if (adapterDelegate.isCanHandle(viewType))
                    {
                        delegate = adapterDelegate;
                        mMapViewTypeDelegate.put(viewType, delegate);
                        break;
                    }
                }
            }
            return delegate != null ? delegate.createViewHolder(parent, viewType) : null;
        }

        /**
         * Returns the type from the first delegate that claims the message: text gives 1 for own
         * and 2 for incoming, image 3 for own and 4 for incoming, e.g. an incoming image is 4.
         */
        @Override
        public int getItemViewType(int position)
        {
            Message message = getItemAtPosition(position);
            for (ChatAdapterDelegate delegate : mDelegates)
            {
                if (delegate.isCanHandle(message))
                {
                    return delegate.getTypeOf(message);
                }
            }

            return -1;
        }

        /**
         * Lets the first delegate that claims the holder reset it; the image delegate hides the
         * blackout overlay.
         */
        @Override
        public void onViewRecycled(ChatViewHolder holder)
        {
            super.onViewRecycled(holder);
            for (ChatAdapterDelegate delegate : mDelegates)
            {
                if (delegate.isCanHandle(holder))
                {
                    delegate.onViewRecycled(holder);
                    break;
                }
            }
        }

        /**
         * With no payloads it falls back to the superclass for a full bind. Security and
         * date-divider holders ignore payloads. Otherwise the message gets the DAO session and the
         * delegate found by holder class refreshes only the parts named in the payloads.
         */
        @Override
        public void onBindViewHolder(ChatViewHolder holder, int position, List<Object> payloads)
        {
            if (payloads.isEmpty())
            {
                super.onBindViewHolder(holder, position, payloads);
            }
            else
            {
                if (holder instanceof ChatSecurityHolder)
                {
                    return;
                }
                else if (holder instanceof DateDividerHolder)
                {
                    return;
                }
                Message item = getItemAtPosition(position);
                item.__setDaoSession(mDaoSession);

                ChatAdapterDelegate delegate = mMapHolderClassDelegate.get(holder.getClass());
                if (delegate == null)
                {
                    for (ChatAdapterDelegate adapterDelegate : mDelegates)
                    {
                        if (adapterDelegate.isCanHandle(holder))
                        {
                            delegate = adapterDelegate;
                            mMapHolderClassDelegate.put(holder.getClass(), delegate);
                            break;
                        }
                    }
                }
                if (delegate != null)
                {
                    delegate.bindView(item, holder, position, payloads);
                }
            }
        }

        /**
         * Sets the DAO session and row color, binds through the delegate found by holder class,
         * then reports the message as displayed when it has a contact, which can send a receipt
         * through onMessageDisplayed.
         */
        @Override
        public void onBindViewHolder(ChatViewHolder holder, int position)
        {
            Message item = getItemAtPosition(position);
            item.__setDaoSession(mDaoSession);
            // holder.color is the tint BaseAdapterDelegate.bindView uses for incoming messages.
            holder.color = mColor;

            ChatAdapterDelegate delegate = mMapHolderClassDelegate.get(holder.getClass());
            if (delegate == null)
            {
                for (ChatAdapterDelegate adapterDelegate : mDelegates)
                {
                    if (adapterDelegate.isCanHandle(holder))
                    {
                        delegate = adapterDelegate;
                        mMapHolderClassDelegate.put(holder.getClass(), delegate);
                        break;
                    }
                }
            }
            if (delegate != null)
            {
                delegate.bindView(item, holder, position);
            }

            if (item.getContact() != null)
            {
                mChatListener.onMessageDisplayed(item, true);
            }
        }


    }

    /**
     * Shared binding for chat rows: a full bind covers own and member parts plus clicks, check
     * state, time and tags for BaseMessageHolder rows, and a partial bind reacts to the payload
     * strings update_selection, update_tags and update_message_status. Color, selection list and
     * multi-choice flag are set by the Adapter.
     */
    abstract static class BaseAdapterDelegate implements ChatAdapterDelegate
    {

        protected Context mContext;
        protected ChatAdapter.ChatListener mChatListener;
        protected StyleUtils mStyleUtils;
        protected int mColor;
        protected boolean mIsMultiChoiceMode;
        protected List<Message> mSelectedMessages;
        /**
         * The logger is named after the runtime subclass, so each delegate logs under its own
         * class name.
         */
        protected Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());


        public BaseAdapterDelegate(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils)
        {
            mContext = context;
            mChatListener = chatListener;
            mStyleUtils = styleUtils;
        }

        /**
         * Own messages are tinted briviRioPurple and others use the holder's color. Both branches
         * can apply to one holder: the first covers the own/member specific parts, and
         * bindBaseMessage covers anything that is a BaseMessageHolder.
         */
        @Override
        public void bindView(Message item, ChatViewHolder holder, int position)
        {
            // The computed color reaches only bindMemberMessage; bindMyMessage takes no color.
            int color = (item.getIsMy())?ContextCompat.getColor(mContext, R.color.briviRioPurple):holder.color;

            if (holder instanceof MyMessageViewHolder)
            {
                bindMyMessage(item, (MyMessageViewHolder) holder, position);
            }
            else if (holder instanceof MemberMessageViewHolder)
            {
                bindMemberMessage((MemberMessageViewHolder) holder, position, item, color);
            }

            if (holder instanceof BaseMessageHolder)
            {
                bindBaseMessage(position, item, (BaseMessageHolder) holder);
            }
        }

        /**
         * Each payload string is checked on its own, so one notify carrying several payloads
         * updates several parts. Selection touches BaseMessageHolder and sticker rows, tags only
         * BaseMessageHolder rows, and status only own message and own sticker rows.
         */
        @Override
        public void bindView(Message item, ChatViewHolder holder, int position, List<Object> payloads)
        {

            if (payloads.contains("update_selection"))
            {
                if (holder instanceof BaseMessageHolder)
                {
                    // The item view of these holders must implement Checkable, or this cast
                    // throws.
                    updateSelectionView((Checkable) ((BaseMessageHolder) holder).itemView, item);
                }
                else if (holder instanceof MyStickerHolder)
                {
                    updateSelectionView((Checkable) ((MyStickerHolder) holder).itemView, item);
                }
                else if (holder instanceof MemberStickerHolder)
                {
                    updateSelectionView((Checkable) ((MemberStickerHolder) holder).itemView, item);
                }
                else if (holder instanceof MyStickerV2Holder)
                {
                    updateSelectionView((Checkable) ((MyStickerV2Holder) holder).itemView, item);
                }
                else if (holder instanceof MemberStickerV2Holder)
                {
                    updateSelectionView((Checkable) ((MemberStickerV2Holder) holder).itemView, item);
                }
            }

            if (payloads.contains("update_tags"))
            {
                if (holder instanceof BaseMessageHolder)
                {
                    fillTag((BaseMessageHolder) holder, item);
                }
            }

            if (payloads.contains("update_message_status"))
            {

                if (holder instanceof MyMessageViewHolder)
                {
                    updateMyMessageStatus(item, ((MyMessageViewHolder) holder).mMessageStatusView);
                }
                else if (holder instanceof MyStickerHolder)
                {
                    updateMyMessageStatus(item, ((MyStickerHolder) holder).mMessageStatusView);
                }
                else if (holder instanceof MyStickerV2Holder)
                {
                    updateMyMessageStatus(item, ((MyStickerV2Holder) holder).mMessageStatusView);
                }
            }
        }

        /**
         * Overridable hook that at this level only tints the time label; the avatar and name views
         * it receives are not used here.
         */
        protected void bindMemberMessage(int position, Message item, int color, BrivirioImageView avatarView,
                                         TextView contactShortNameView, TextView userNameView, @Nullable View messageTimeView)
        {
            setMemberTimeBackground(messageTimeView, color);
        }

        private void bindMemberMessage(final MemberMessageViewHolder holder, final int position, final Message item,
                                       int color)
        {
            // Passes the holder's own views so an override can style them.
            bindMemberMessage(position, item, color, holder.mAvatarView, holder.mContactShortNameView, holder.mUserName, holder.mMessageTimeView);
        }

        /**
         * Views without a time label arrive as null and are skipped. A fresh drawable is built
         * from the resource's constant state before the color filter goes on.
         */
        protected void setMemberTimeBackground(@Nullable View view, int color)
        {
            if(view == null) return;

            Drawable background = ContextCompat.getDrawable(mContext, R.drawable.bg_chat_time_member).getConstantState().newDrawable();
            ColorFilterUtil.setColorFilter(color, background);
            view.setBackground(background);
        }

        /**
         * Redraws the status icon and shows the broadcast icon only for broadcast messages.
         */
        private void bindMyMessage(Message item, MyMessageViewHolder holder, int position)
        {
            updateMyMessageStatus(item, holder.mMessageStatusView);
            boolean broadcast = item.getIsBroadcast();

            holder.mBroadcastIcon.setVisibility(broadcast ? View.VISIBLE : View.GONE);
        }

        /**
         * Both the full bind and the status payload go through here, so the icon always comes from
         * ChatHelper.setStatusDrawable.
         */
        private void updateMyMessageStatus(Message item, ImageView messageStatusView)
        {
            ChatHelper.setStatusDrawable(item, messageStatusView, mContext);
        }

        /**
         * Before setSelectedMessages has run the list is null and the check state is left as it
         * is.
         */
        protected void updateSelectionView(Checkable view, Message item)
        {
            if (mSelectedMessages != null)
            {
                view.setChecked(mSelectedMessages.contains(item));
            }
        }

        /**
         * Wires a long press on the row or message area to start selection, a row tap that only
         * toggles during multi-choice, and a message-area tap that opens the attachment or
         * toggles. It then sets the check mark, the time text and the tags.
         */
        private void bindBaseMessage(final int position, final Message item, final BaseMessageHolder holder)
        {
            final BaseMessageHolder baseMessageHolder = holder;
            ((MessageCheckedLayout) holder.itemView).setColor(mColor);

            // Returning true consumes the long press, so no click follows it.
            View.OnLongClickListener longClickListener = new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    mChatListener.onMessageLongClick(item, position);
                    return true;
                }
            };

            holder.itemView.setOnLongClickListener(longClickListener);
            holder.mMessageArea.setOnLongClickListener(longClickListener);

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Outside multi-choice a tap on the row outside the message area does nothing.
                    if (mIsMultiChoiceMode)
                    {
                        mChatListener.onMessageChecked(item, position);
                    }
                }
            });

            View.OnClickListener clickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!mIsMultiChoiceMode)
                    {
                        // For images the row's imageView goes along as the only shared-element
                        // view; other types send null views.
                        if (AttachmentType.IMAGE.equals(item.getAttachmentType()))
                        {
                            mChatListener.onMessageAttachClick(item, position, -1,
                                    Collections
                                            .<View>singletonList(baseMessageHolder.itemView.findViewById(R.id.imageView)));
                        }
                        else
                        {
                            mChatListener.onMessageAttachClick(item, position, -1, null);
                        }
                    }
                    else
                    {
                        mChatListener.onMessageChecked(item, position);
                    }
                }
            };

            holder.mMessageArea.setOnClickListener(clickListener);

            updateSelectionView((Checkable) holder.itemView, item);

            // Debug builds put position, attempt count, short stanza id, status, chat time and
            // message id into the time label; MessageFormat groups numbers by locale, so id 12345
            // shows as 12,345 in English.
            if (BriviRioApplication.getInstance().isDebugEnabled())
            {
                holder.mMessageTimeView.setText(MessageFormat
                        .format("pos:{0}(att:{1}, id:{2}, {3}), {4}, {5}", position, item
                                        .getAttempts(), MessageUtils.shortStanzaId(item.getStanzaId()), item.getStatus(),
                                DateTimeUtils.getFormatIntervalForChat(item.getTime()), item
                                        .getId()));
            }
            else
            {
                String time = DateTimeUtils.getFormatIntervalForChat(item.getTime());
                holder.mMessageTimeView.setText(time);
            }

            fillTag(holder, item);
        }

        /**
         * Rebuilds the tag strip: it removes the old views without a layout pass, inflates one
         * content_chat_tag TextView per TagMessage reading "#", the tag text and a space, then
         * asks for one layout, e.g. tags work and trip give "#work " and "#trip ".
         */
        protected void fillTag(BaseMessageHolder holder, Message item)
        {
            ViewGroup tagContainer = getTagContainer(holder);
            tagContainer.removeAllViewsInLayout();

            List<TagMessage> list = item.getTagMessageList();
            for (TagMessage message : list)
            {
                TextView tagView = (TextView) LayoutInflater.from(mContext)
                        .inflate(R.layout.content_chat_tag, tagContainer, false);
                tagView.setText("#" + message.getTag().getText() + " ");
                tagContainer.addView(tagView);
            }
            tagContainer.requestLayout();
        }

        /**
         * Overridable so a holder type can keep its tags in another container.
         */
        protected LinearLayout getTagContainer(BaseMessageHolder holder)
        {
            return holder.mTagContainer;
        }

        /**
         * Maps the loading state at the time the listener is made: 1, 2 and 4 cancel the load, 0
         * and 3 retry, and any other value such as -1 ignores the tap. The state is copied in, so
         * the listener must be rebuilt after each setLoadingState.
         */
        protected View.OnClickListener getLoadingListener(final Message message, final int position, final int loadingState)
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    switch (loadingState)
                    {
                        case 1:
                            mChatListener.onCancelMessageLoadClick(message);
                            break;
                        case 0:
                            mChatListener.onRetryClick(message);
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
                    }
                }
            };
        }

        /**
         * Outside multi-choice images open with the given views and index -1, other types with idx
         * and no views; during multi-choice the tap toggles selection.
         */
        protected View.OnClickListener getAttachClickListener(final List<View> views, final Message message, final int adapterPosition, final int idx)
        {
            return new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (!mIsMultiChoiceMode)
                    {
                        if (AttachmentType.IMAGE.equals(message.getAttachmentType()))
                        {
                            mChatListener.onMessageAttachClick(message, adapterPosition, -1, views);
                        }
                        else
                        {
                            mChatListener.onMessageAttachClick(message, adapterPosition, idx, null);
                        }
                    }
                    else
                    {
                        mChatListener.onMessageChecked(message, adapterPosition);
                    }
                }
            };
        }
        /**
         * Same listener with index -1.
         */
        protected View.OnClickListener getAttachClickListener(final List<View> views, final Message message, final int adapterPosition)
        {
            return getAttachClickListener(views, message, adapterPosition, -1);
        }

        protected GenericDraweeHierarchy getNewGenericDraweeHierarchy(Drawable placeHolderDrawable, boolean isAnimated)
        {
            return getNewGenericDraweeHierarchy(placeHolderDrawable, isAnimated, false);
        }

        /**
         * Builds a center-crop hierarchy with a 100 ms fade and corners rounded by padding_small,
         * halved when half is set; integer division drops any remainder, e.g. 8 px gives 4 and 7
         * px gives 3.
         */
        protected GenericDraweeHierarchy getNewGenericDraweeHierarchy(Drawable placeHolderDrawable, boolean isAnimated, boolean half)
        {
            Resources res = mContext.getResources();
            int px = res.getDimensionPixelSize(R.dimen.padding_small);
            px = half ? px / 2 : px;

            return new GenericDraweeHierarchyBuilder(res)
                    .setPlaceholderImage(placeHolderDrawable)
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    .setPlaceholderImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    .setFadeDuration(100)
                    .setRoundingParams(RoundingParams.fromCornersRadius(px))
                    .build();
        }

        /**
         * Stores the reference it gets, so this delegate sees the activity's selection as it
         * changes.
         */
        public void setSelectedMessages(List<Message> messages)
        {
            mSelectedMessages = messages;
        }

        public void setColor(int color)
        {
            mColor = color;
        }

        /**
         * Read by the click listeners at tap time, so a change takes effect without rebinding.
         */
        public void setMultiChoiceMode(boolean enabled)
        {
            mIsMultiChoiceMode = enabled;
        }

        /**
         * Hiding uses INVISIBLE, so the overlay keeps its layout space.
         */
        protected void updateBlackOutView(View blackOut, boolean show)
        {
            blackOut.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * Returns null when ImageUtil cannot build a Uri from the string; otherwise a
         * non-progressive request with local thumbnail previews, used as the low-resolution
         * request and as the fallback after a failed load.
         */
        protected ImageRequest getImageRequestForThumbnail(String thumbnail)
        {
            Uri uri = ImageUtil.getUriForString(thumbnail);
            if (uri == null)
            {
                return null;
            }

            return ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setProgressiveRenderingEnabled(false)
                    .build();
        }


    }

    /**
     * Claims messages without an attachment, typing them 1 for own and 2 for incoming, but
     * inflates list_item_empty as a plain ChatViewHolder for both. Its holder check accepts only
     * the exact MyMessageViewHolder and MemberMessageViewHolder classes, so binds find no delegate
     * for these rows and they show the empty layout.
     */
    class ChatTextAdapterDelegateImpl extends BaseAdapterDelegate
    {
        public ChatTextAdapterDelegateImpl(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils)
        {
            super(context, chatListener, styleUtils);
        }

        @Override
        public ChatViewHolder createViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_empty, parent, false);
            return new ChatViewHolder(view);
        }

        @Override
        public boolean isCanHandle(Message message)
        {
            return AttachmentType.NONE.equals(message.getAttachmentType());
        }

        @Override
        public boolean isCanHandle(ChatViewHolder holder)
        {
            return holder.getClass().equals(MyMessageViewHolder.class)
                    || holder.getClass().equals(MemberMessageViewHolder.class);
        }

        @Override
        public int getTypeOf(Message message)
        {
            if (AttachmentType.NONE.equals(message.getAttachmentType()))
            {
                // E.g. an own text message is type 1 and an incoming one type 2.
                return message.getIsMy() ? 1 : 2;
            }
            return -1;
        }

        @Override
        public boolean isCanHandle(int viewType)
        {
            return viewType == 2
                    || viewType == 1;
        }

        @Override
        public void onViewRecycled(ChatViewHolder holder)
        {

        }
    }

    /**
     * Binds image rows of type 3 (own, MyImageViewHolder) and 4 (incoming, MemberImageViewHolder).
     * Incoming rows take their state from FileDownloadManager; own rows take it from the message
     * status and upload progress. The row whose id equals current sets the window's shared-element
     * transitions and releases the postponed enter.
     */
    class ChatImageAdapterDelegateImpl extends BaseAdapterDelegate
    {
        private int mDefaultPadding;
        private int mGifPadding;
        private final MessageManager mMessageManager;
        private final FileDownloadManager mFileDownloadManager;

        public ChatImageAdapterDelegateImpl(Context context, ChatAdapter.ChatListener chatListener, StyleUtils styleUtils,
                                            MessageManager messageManager, FileDownloadManager fileDownloadManager)
        {
            super(context, chatListener, styleUtils);
            mMessageManager = messageManager;
            mFileDownloadManager = fileDownloadManager;

            // The chat bubble background must be a nine-patch; its top padding becomes the even
            // padding of still images, while GIFs use padding_extra_small.
            NinePatchDrawable bg = (NinePatchDrawable) ContextCompat.getDrawable(mContext, R.drawable.bg_chat_message);

            Rect rect = new Rect();
            bg.getPadding(rect);

            mDefaultPadding = rect.top;
            mGifPadding = mContext.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
        }

        @Override
        public ChatViewHolder createViewHolder(ViewGroup parent, int viewType)
        {
            // Any type other than 3 or 4 returns null.
            ChatViewHolder holder = null;
            switch (viewType)
            {
                case 3:
                    holder = new MyImageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_chat_my_image_message_big, parent, false));
                    break;
                case 4:
                    holder = new MemberImageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_chat_member_image_message_big, parent, false));
                    break;
            }
            return holder;
        }

        @Override
        public boolean isCanHandle(Message message)
        {
            return AttachmentType.IMAGE.equals(message.getAttachmentType());
        }

        @Override
        public boolean isCanHandle(ChatViewHolder holder)
        {
            // Uses instanceof, so subclasses of the two image holders are also claimed.
            return (holder instanceof MemberImageViewHolder) || (holder instanceof MyImageViewHolder);
        }

        @Override
        public void bindView(final Message item, final ChatViewHolder holder, final int position)
        {
            // The base bind runs first for selection, clicks, time and tags; this method then adds
            // the image, loading state and layout.
            super.bindView(item, holder, position);
            final Resources res = mContext.getResources();

            if (holder instanceof MemberImageViewHolder)
            {
                final MemberImageViewHolder imageHolder = (MemberImageViewHolder) holder;
                final LoadingProgressViewV2 loadingView = imageHolder.progressView;
                final TextView progressTextView = imageHolder.infoStringView;
                final SimpleDraweeView imageView = imageHolder.imageView;
                final View gifIcon = imageHolder.attachmentGif;
                final View blackout = imageHolder.blackout;

                imageView.setLegacyVisibilityHandlingEnabled(true);
                // The tag holds the message id as a Long.
                imageView.setTag(item.getId());

                // Transition names are the message id and the id plus "_time", e.g. 57 and
                // 57_time, matching the id-based names on the launching screen's views.
                ViewCompat.setTransitionName(imageHolder.imageView, item.getId().toString());
                ViewCompat.setTransitionName(imageHolder.mMessageTimeView, item.getId().toString() + "_time");

                // An IMAGE message's attachment is cast to AttachmentImage; a null attachment
                // skips loading, state and layout.
                final AttachmentImage image = (AttachmentImage) MessageUtils.extractAttachment(item);
                String thumb = "";
                if (image != null)
                {
                    thumb = image.getThumbnailUrl();
                    final FileDownloadManager.CompletedModel model = mFileDownloadManager
                            .getDownloadStateCompletedModel(image, item);
                    
                    // States are checked in order: in progress, completed, needs manual resend,
                    // otherwise idle. In progress sets max and progress from the pair and state 2
                    // once bytes have arrived, else 1, e.g. (0, 500) gives 1 and (120, 500) gives
                    // 2, with blackout shown.
                    if (mFileDownloadManager.isInProgress(item))
                    {
                        androidx.core.util.Pair<Integer, Integer> progress = mFileDownloadManager
                                .getDownloadState(item);
                        loadingView.setMax(progress.second);
                        loadingView.setProgress(progress.first);

                        if (progress.first > 0)
                        {
                            loadingView.setLoadingState(2);
                        }
                        else
                        {
                            loadingView.setLoadingState(1);
                        }
                        updateBlackOutView(blackout, true);
                    }
                    else if (mFileDownloadManager.isCompleted(model))
                    {
                        loadingView.setLoadingState(-1);
                        updateBlackOutView(blackout, false);
                        // A completed download with an existing local file replaces the thumbnail
                        // url as the image source.
                        if (model.isExists())
                        {

                            thumb = model.getLocalFileName();
                        }
                    }
                    else if (MessageUtils.isNeedManualResend(item))
                    {
                        loadingView.setLoadingState(3);
                        updateBlackOutView(blackout, true);
                    }
                    else
                    {
                        // Idle rows show the file size and no blackout.
                        loadingView.setLoadingState(0);
                        progressTextView.setText(FileUtils.formatFileSize(image.getSize()));
                        updateBlackOutView(blackout, false);
                    }
                    // Built after the state is final, since getLoadingListener copies the state
                    // value.
                    loadingView.setOnClickListener(getLoadingListener(item, position, loadingView.getLoadingState()));

                    Uri uri = UriUtil.parseUriOrNull(thumb);
                    try
                    {
                        if (!UriUtil.isNetworkUri(uri))
                        {
                            uri = Uri.fromFile(new File(thumb));
                        }
                    }
                    catch (Exception e)
                    {
                        uri = null;
                        logger.error("parse uri error", e);
                    }

                    final Uri finalUri = uri;
                    // On an IllegalArgumentException the controller is swapped for one that loads
                    // only the thumbnail, and the row switches to state 3 with a retry listener
                    // and blackout; every failure is logged with the uri.
                    BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>()
                    {
                        @Override
                        public void onFailure(String id, Throwable throwable)
                        {
                            super.onFailure(id, throwable);
                            if (throwable instanceof IllegalArgumentException)
                            {
                                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(getImageRequestForThumbnail(image.getThumbnailUrl()))
                                        .setAutoPlayAnimations(true)
                                        .build();
                                imageView.setController(controller);
                                loadingView.setLoadingState(3);
                                loadingView.setOnClickListener(getLoadingListener(item, position, loadingView
                                        .getLoadingState()));

                                updateBlackOutView(blackout, true);
                            }

                            logger.error("image load failure " + finalUri, throwable);
                        }
                    };

                    boolean isAnimated = AttachmentImage.ImageType.ANIMATED.equals(image.getImageType());
                    boolean hasText = !TextUtils.isEmpty(item.getText());

                    GenericDraweeHierarchy draweeHierarchy = getNewGenericDraweeHierarchy(null, isAnimated);
                    imageView.setHierarchy(draweeHierarchy);

                    // The request listener applies the same state-3 switch at pipeline level for
                    // IllegalArgumentException; with no uri there is no main request and only the
                    // low-res thumbnail loads.
                    ImageRequest imageRequest = (uri != null)
                            ? ImageRequestBuilder.fromRequest(ImageRequest.fromUri(uri)).setRequestListener
                            (new BaseRequestListener()
                            {
                                @Override
                                public void onRequestFailure(ImageRequest request, String requestId, Throwable throwable, boolean isCancelled)
                                {
                                    logger.error("imageRequest image load failure " + request.getSourceUri(), throwable);
                                    if (throwable instanceof IllegalArgumentException)
                                    {
                                        loadingView.setLoadingState(3);
                                        loadingView.setOnClickListener(getLoadingListener(item, position, loadingView
                                                .getLoadingState()));

                                        updateBlackOutView(blackout, true);
                                    }
                                    super.onRequestFailure(request, requestId, throwable, isCancelled);
                                }
                            }).build()
                            : null;

                    // Fresco shows the low-res thumbnail until the main request arrives, and
                    // animations start playing on their own.
                    PipelineDraweeControllerBuilder builder =
                            Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(imageRequest)
                                    .setLowResImageRequest(getImageRequestForThumbnail(image.getThumbnailUrl()))
                                    .setControllerListener(listener)
                                    .setAutoPlayAnimations(true);

                    imageView.setController(builder.build());

                    int imageMargin;

                    // GIFs get small even padding, the overlay container and the GIF badge, with
                    // the bottom margin doubled when there is no caption, e.g. 4 px becomes 8 px;
                    // still images use the nine-patch padding and one extra-small margin.
                    if (isAnimated)
                    {
                        imageHolder.mMessageArea
                                .setPadding(mGifPadding, mGifPadding, mGifPadding, mGifPadding);

                        imageHolder.mBgOverlayContainer.setVisibility(View.VISIBLE);
                        gifIcon.setVisibility(View.VISIBLE);
                        imageMargin = !hasText ? res.getDimensionPixelSize(R.dimen.padding_extra_small) * 2
                                : res.getDimensionPixelSize(R.dimen.padding_extra_small);
                    }
                    else
                    {
                        imageHolder.mMessageArea
                                .setPadding(mDefaultPadding, mDefaultPadding, mDefaultPadding, mDefaultPadding);
                        imageHolder.mBgOverlayContainer.setVisibility(View.GONE);
                        gifIcon.setVisibility(View.GONE);
                        imageMargin = res.getDimensionPixelSize(R.dimen.padding_extra_small);
                    }

                    imageHolder.mBottomLayout
                            .setPadding(imageHolder.mBottomLayout.getPaddingLeft(), imageHolder.mBottomLayout
                                            .getPaddingTop(),
                                    imageMargin, imageMargin);

                    ViewGroup imageContainer = (ViewGroup) imageHolder.imageView.getParent();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageContainer.getLayoutParams();

                    // A captioned still image gets a padding_2 margin on all sides; GIFs and
                    // images without text get none.
                    int margin = hasText && !isAnimated ? res.getDimensionPixelSize(R.dimen.padding_2) : 0;
                    lp.setMargins(margin, margin, margin, margin);

                    imageHolder.mBottomLayout.requestLayout();
                    imageContainer.requestLayout();
                }

                final SimpleDraweeView finalImageView = imageView;
                // Set after the state-based listener, so it is the one in effect until a load
                // failure installs a state-3 listener: a tap cancels while downloading, otherwise
                // it opens the image with this view as shared element.
                imageHolder.progressView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mFileDownloadManager.isInProgress(item))
                        {
                            mChatListener.onCancelMessageLoadClick(item);
                        }
                        else
                        {
                            List<View> views = new ArrayList<>();
                            views.add(finalImageView);

                            getAttachClickListener(views, item, position).onClick(v);
                        }
                    }
                });

                // Only the row for current sets the window's enter and return transitions, using
                // Fresco's DraweeTransition with center crop at both ends, and releases the
                // postponed enter once it is drawn; the Long id is unboxed for the comparison.
                if(item.getId() == current && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    getWindow().setSharedElementEnterTransition(DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP,
                            ScalingUtils.ScaleType.CENTER_CROP));
                    getWindow().setSharedElementReturnTransition(DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP,
                            ScalingUtils.ScaleType.CENTER_CROP));

                    setStartPostTransition(imageView);
                }
            }
            else if (holder instanceof MyImageViewHolder)
            {
                final MyImageViewHolder imageHolder = (MyImageViewHolder) holder;
                // Starts from a white image before the new controller is set.
                imageHolder.imageView.setImageResource(R.color.white);
                imageHolder.imageView.setLegacyVisibilityHandlingEnabled(true);

                imageHolder.imageView.setTag(item.getId());
                ViewCompat.setTransitionName(imageHolder.imageView, item.getId().toString());
                // Names are the message id for the image and the id plus "_time_status_container"
                // for the time and status block.
                ViewCompat.setTransitionName(imageHolder.itemView.findViewById(R.id.time_status_container), item.getId().toString() + "_time_status_container");

                final AttachmentImage image = (AttachmentImage) MessageUtils.extractAttachment(item);

                LoadingProgressViewV2 loadingView = imageHolder.progressView;

                final View blackout = imageHolder.blackout;

                if (image != null)
                {
                    String imageUrl;
                    // Source order: the local file if it exists, then the full url if not blank,
                    // then the thumbnail url.
                    String file = FileUtils.createLocalFileNameFor(image, item, FileUtils.IO.READ);
                    if (FileUtils.isFileExists(file))
                    {
                        imageUrl = file;
                    }
                    else
                    {
                        if (StringUtils.isNotBlank(image.getUrl()))
                        {
                            imageUrl = image.getUrl();
                        }
                        else
                        {
                            imageUrl = image.getThumbnailUrl();
                        }
                    }


                    // Own rows only fall back to the thumbnail on an IllegalArgumentException;
                    // their loading state does not change here.
                    BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>()
                    {
                        @Override
                        public void onFailure(String id, Throwable throwable)
                        {
                            super.onFailure(id, throwable);
                            if (throwable instanceof IllegalArgumentException)
                            {
                                AbstractDraweeController controller =
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(getImageRequestForThumbnail(image.getThumbnailUrl()))
                                                .setAutoPlayAnimations(true)
                                                .build();

                                imageHolder.imageView.setController(controller);
                            }
                            logger.error("Image load failure id is " + id, throwable);
                        }
                    };

                    Uri uri = ImageUtil.getUriForString(imageUrl);
                    boolean isAnimated = AttachmentImage.ImageType.ANIMATED.equals(image.getImageType());
                    GenericDraweeHierarchy draweeHierarchy = getNewGenericDraweeHierarchy(null, isAnimated);

                    imageHolder.imageView.setHierarchy(draweeHierarchy);
                    PipelineDraweeControllerBuilder builder =
                            Fresco.newDraweeControllerBuilder()
                                    .setLowResImageRequest(getImageRequestForThumbnail(image.getThumbnailUrl()))
                                    .setControllerListener(listener)
                                    .setAutoPlayAnimations(true);

                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();

                    // While the message is being copied, compressed or uploaded, a GIF shows only
                    // its thumbnail url; other statuses and all still images use the main request.
                    if (isAnimated)
                    {

                        imageHolder.attachmentGif.setVisibility(View.VISIBLE);

                        switch (item.getStatus())
                        {
                            case COPY_TO_FOLDER:
                            case COMPRESSING:
                            case UPLOADING:
                                builder.setUri(image.getThumbnailUrl());
                                break;
                            default:
                                builder.setImageRequest(imageRequest);
                                break;
                        }
                        imageHolder.mMessageArea
                                .setPadding(mGifPadding, mGifPadding, mGifPadding, mGifPadding);

                        imageHolder.mBgOverlayContainer.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        builder.setImageRequest(imageRequest);
                        imageHolder.attachmentGif.setVisibility(View.GONE);

                        imageHolder.mMessageArea
                                .setPadding(mDefaultPadding, mDefaultPadding, mDefaultPadding, mDefaultPadding);
                        imageHolder.mBgOverlayContainer.setVisibility(View.GONE);
                    }

                    imageHolder.imageView.setController(builder.build());

                    boolean hasText = !TextUtils.isEmpty(item.getText());
                    ViewGroup imageContainer = (ViewGroup) imageHolder.imageView.getParent();
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageContainer.getLayoutParams();

                    int margin = hasText && !isAnimated ? mContext.getResources().getDimensionPixelSize(R.dimen.padding_2) : 0;
                    lp.setMargins(margin, margin, margin, margin);
                }

                // Own images take their loading state from the message status; each branch checks
                // for a manual resend first, which gives state 3.
                switch (item.getStatus())
                {
                    case UPLOADING:
                        if (MessageUtils.isNeedManualResend(item))
                        {
                            loadingView.setLoadingState(3);
                        }
                        else
                        {
                            // Upload progress gives state 1 at zero, 2 while partial and 4 once
                            // done reaches the total, e.g. (0, 800) gives 1, (300, 800) gives 2
                            // and (800, 800) gives 4.
                            androidx.core.util.Pair<Integer, Integer> progress = mMessageManager.getUploadState(item);
                            loadingView.setProgress(progress.first);
                            loadingView.setMax(progress.second);

                            if (progress.first > 0)
                            {
                                if (progress.first >= progress.second)
                                {
                                    loadingView.setLoadingState(4);
                                }
                                else
                                {
                                    loadingView.setLoadingState(2);
                                }
                            }
                            else
                            {
                                loadingView.setLoadingState(1);
                            }
                        }
                        updateBlackOutView(blackout, true);

                        break;
                    // Compressing and copying show state 1, or 3 when a manual resend is needed,
                    // always with blackout.
                    case COMPRESSING:
                    case COPY_TO_FOLDER:

                        if (MessageUtils.isNeedManualResend(item))
                        {
                            loadingView.setLoadingState(3);
                        }
                        else
                        {
                            loadingView.setLoadingState(1);
                        }

                        updateBlackOutView(blackout, true);

                        break;
                    // Other statuses hide the loader with -1 and the blackout, unless a manual
                    // resend is needed.
                    default:
                        if (MessageUtils.isNeedManualResend(item))
                        {
                            loadingView.setLoadingState(3);
                            updateBlackOutView(blackout, true);
                        }
                        else
                        {
                            loadingView.setLoadingState(-1);
                            updateBlackOutView(blackout, false);
                        }
                        break;
                }

                // Built after the state is final because the listener copies the state value.
                loadingView.setOnClickListener(getLoadingListener(item, position, loadingView.getLoadingState()));

                if(item.getId() == current && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    getWindow().setSharedElementEnterTransition(DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP,
                            ScalingUtils.ScaleType.CENTER_CROP));
                    getWindow().setSharedElementReturnTransition(DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP,
                            ScalingUtils.ScaleType.CENTER_CROP));

                    setStartPostTransition(imageHolder.imageView);
                }
            }
        }

        /**
         * Hides the blackout so a reused holder does not start with the overlay shown.
         */
        @Override
        public void onViewRecycled(ChatViewHolder holder)
        {

            if (holder instanceof MemberImageViewHolder)
            {
                MemberImageViewHolder memberHolder = (MemberImageViewHolder) holder;
                updateBlackOutView(memberHolder.blackout, false);
            }
            else if (holder instanceof MyImageViewHolder)
            {
                MyImageViewHolder myHolder = (MyImageViewHolder) holder;
                updateBlackOutView(myHolder.blackout, false);
            }
        }

        /**
         * E.g. an own image is type 3 and an incoming one type 4.
         */
        @Override
        public int getTypeOf(Message message)
        {
            if (AttachmentType.IMAGE.equals(message.getAttachmentType()))
            {
                return message.getIsMy() ? 3 : 4;
            }
            return -1;
        }

        @Override
        public boolean isCanHandle(int viewType)
        {
            return viewType == 4
                    || viewType == 3;
        }
    }
}
