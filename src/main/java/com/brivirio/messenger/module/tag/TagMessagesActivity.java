/*
 * Shows the messages filed under one tag, which arrives in the launching intent, and lets the user
 * search, select, copy, forward or untag them. findMessages reloads the tag's rows for the current
 * query and refills the list that the chat adapter renders, so each search change redraws the
 * screen. A long press opens an action mode, and each check toggles a message in a selection list
 * that the adapter also holds; ending the mode clears that list. Deleting goes through a yes/no
 * dialog whose second button removes the tag links and the rows. The selection and the query are
 * saved across recreation and restored before the first load.
 */
package com.brivirio.messenger.module.tag;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.db.TagMessage;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.common.server.facade.impl.sticker.DataObject;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.common.ui.dialog.YesNoDialog;
import com.brivirio.messenger.core.extension.attachment.AttachmentContact;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.core.extension.attachment.ContactItem;
import com.brivirio.messenger.core.extension.attachment.ContactType;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ClipboardManager;
import com.brivirio.messenger.core.manager.ColorManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.core.manager.TagManager;
import com.brivirio.messenger.module.archive.ArchiveBubbleActivity;
import com.brivirio.messenger.module.attach.ContactAttachInfoActivity;
import com.brivirio.messenger.module.attach.ContactItemFragment;
import com.brivirio.messenger.module.audio.SoundPlayerManager;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.module.gallery.viewer.MediaViewerActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.module.stickershop.pack.preview.StickerPackPreviewActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StyleUtils;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import io.reactivex.functions.Consumer;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TagMessagesActivity extends BaseActivity implements ChatAdapter.ChatListener, ActionMode.Callback, AbstractDialogFragment.OnDialogButtonClickListener {
    /**
     * Used both to show the delete dialog and to find it again after recreation in onCreate.
     */
    public static final String TAG_MESSAGE_DELETE_DIALOG_TAG = "TagMessagesActivity.TAG_MESSAGE_DELETE_DIALOG_TAG";
    /**
     * Passed to the yes/no dialog and matched in onButtonTwoClick to run the untagging.
     */
    public static final int REQUEST_CODE_DELETE_MESSAGE_DIALOG = 1;
    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;
    @Bind(R.id.search_view)
    protected MaterialSearchView mSearchView;
    /**
     * Handed to the adapter through setSelectedMessages. This class only clears and refills it in
     * place and never reassigns it.
     */
    private List<Message> mSelectedMessages = new ArrayList<>();
    private ChatAdapter mAdapter;
    private MessageManager mMessageManager;
    private TagManager mTagManager;
    private ActionMode mActionMode;
    private BubbleManager mBubbleManager;
    private ColorManager mColorManager;
    private SettingsHelperPref mSettingsHelperPref;
    private SoundPlayerManager mSoundPlayer;
    private Tag mSelectedTag;
    private static final String ARG_KEY_SELECTED_TAG = "TagMessagesActivity.ARG_KEY_SELECTED_TAG";
    private static final String ARG_KEY_SAVED_SELECTED_MESSAGES = "TagMessagesActivity.ARG_KEY_SAVED_SELECTED_MESSAGES";
    private static final String ARG_KEY_SAVED_QUERY = "TagMessagesActivity.ARG_KEY_SAVED_QUERY";
    private YesNoDialog mDeleteDialog;
    /**
     * Tag rows for the current tag and query; getSelectedTagMessages maps the selected messages
     * back to these rows when deleting.
     */
    private List<TagMessage> mTagMessages = new ArrayList<>();
    /**
     * Passed to the adapter at construction; findMessages clears and refills this same instance.
     */
    private List<Message> mMessages = new ArrayList<>();
    private static final int REQUEST_INVITE_CONTACT = 2;
    private static final int REQUEST_SEND_MESSAGE_TO_CONTACT = 3;

    /**
     * Current search text, passed as-is to findByTagId; it is set to null when the search view
     * closes.
     */
    private String mQuery;

    /**
     * onCreate dereferences this extra to build the title, so the tag must not be null.
     */
    public static void start(Tag tag, Context context) {
        Intent intent = new Intent(context, TagMessagesActivity.class);
        intent.putExtra(ARG_KEY_SELECTED_TAG, tag);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_messages);
        ButterKnife.bind(this);
        initActionBar(true);
        mMessageManager = getCoreService().getMessageManager();
        mTagManager = getCoreService().getTagManager();
        mBubbleManager = getCoreService().getBubbleManager();
        mColorManager = getCoreService().getColorManager();
        mSettingsHelperPref = getCoreService().getSettingsHelperPref();
        mSoundPlayer = getCoreService().getSoundPlayerManager();
        // Picks up a delete dialog left showing by an earlier instance after recreation; it is
        // null when none is showing.
        mDeleteDialog = (YesNoDialog) getSupportFragmentManager().findFragmentByTag(TAG_MESSAGE_DELETE_DIALOG_TAG);
        mSelectedTag = (Tag) getIntent().getSerializableExtra(ARG_KEY_SELECTED_TAG);
        // For example, tag text "work" becomes the title "#WORK".
        setTitle(MessageFormat.format("#{0}", mSelectedTag.getText()).toUpperCase());
        // Restored before the adapter is built and before the first findMessages, so the first
        // load already uses the saved query and selection.
        if (savedInstanceState != null) {
            mSelectedMessages.clear();
            mSelectedMessages.addAll((List<Message>) savedInstanceState.getSerializable(ARG_KEY_SAVED_SELECTED_MESSAGES));
            mQuery = savedInstanceState.getString(ARG_KEY_SAVED_QUERY);
        }
        // The adapter renders mMessages directly; findMessages and the delete path change that
        // list and then notify the adapter.
        mAdapter = new ChatAdapter(
                mMessages,
                this,
                getCoreService().getDaoSession(),
                mSettingsHelperPref,
                this,
                mSoundPlayer,
                getCoreService().getSystemAttachmentManager(),
                getCoreService().getFileDownloadManager(),
                getCoreService().getMessageManager(),
                null,
                new HashMap<>(),
                new HashMap<>()
        );
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setSelectedMessages(mSelectedMessages);
        mAdapter.setColor(ContextCompat.getColor(this, R.color.briviRioPurple));
        // A selection that survived recreation reopens the action mode with its count as title,
        // turns on multi-choice mode and reapplies copy visibility.
        if (mSelectedMessages.size() > 0) {
            mActionMode = startSupportActionMode(this);
            mActionMode.setTitle(String.valueOf(mSelectedMessages.size()));
            mAdapter.setMultiChoiceModeEnabled(true);
            updateActionMode();
        }
        // Initial load; the query is null unless one was restored.
        findMessages(mQuery);
        mSearchView.setVoiceSearch(false);
        mSearchView.setEllipsize(true);
        // Both submit and every text change store the text and run findMessages, so each keystroke
        // reloads the whole list.
        mSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mQuery = query;
                findMessages(mQuery);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mQuery = newText;
                findMessages(mQuery);
                return true;
            }
        });
        mSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {
                // Closing search drops the filter and reloads with a null query.
                mQuery = null;
                findMessages(mQuery);
            }
        });


    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and leaves the screen only when no search is open.
        if (mSearchView.isSearchOpen()) {
            mSearchView.closeSearch();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Gets the tag rows for the query, collects their message ids in row order, loads those
     * messages into the adapter's list, reapplies bubble colors and redraws everything. No
     * matching rows leave the list empty.
     */
    private void findMessages(String query) {
        mTagMessages = mTagManager.findByTagId(query, mSelectedTag.getId());
        List<Long> list = new ArrayList<>();
        for (TagMessage tagMessage : mTagMessages) {
            list.add(tagMessage.getMessageId());
        }
        // Clearing and refilling, rather than reassigning, keeps the list the adapter was built
        // with.
        mMessages.clear();
        mMessages.addAll(mMessageManager.findByIds(list));
        mAdapter.showBubbleColorForMembers(mColorManager, mBubbleManager);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The cast holds because the field is created as an ArrayList. Only the selection and the
        // query are saved, since the messages are reloaded from them.
        outState.putSerializable(ARG_KEY_SAVED_SELECTED_MESSAGES, (Serializable) mSelectedMessages);
        outState.putString(ARG_KEY_SAVED_QUERY, mQuery);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tag_messages, menu);
        // Tints the search icon with the design's menu color before handing the item to the search
        // view, which toggles from it.
        DrawableUtils.tint(this, menu.findItem(R.id.action_search_message).getIcon(), StyleUtils.getMenuColorRes(getDesignType()));
        MenuItem item = menu.findItem(R.id.action_search_message);
        mSearchView.setMenuItem(item);
        return true;
    }

    /**
     * With copyOnly, copies the selection to the clipboard and toasts the count the manager
     * returns. Otherwise it stores the messages through copyMessages, opens the main screen and
     * ends the action mode. A null or empty selection does nothing.
     */
    private void copyMessages(boolean copyOnly) {
        if (mSelectedMessages != null && !mSelectedMessages.isEmpty()) {
            ClipboardManager cm = getCoreService().getClipboardManager();
            if (copyOnly) {
                int count = cm.copyMessagesToClipboard(mSelectedMessages);
                Toast.makeText(this, MessageFormat.format(getString(R.string.copied_message), count), Toast.LENGTH_SHORT).show();
            } else {
                cm.copyMessages(mSelectedMessages);
                startActivity(new Intent(this, MainActivity.class));
                // Ending the mode runs onDestroyActionMode, which empties mSelectedMessages, so
                // this step must come after copyMessages has read the list.
                mActionMode.finish();
            }
        }
    }

    private void showDeleteDialog() {
        // The subtitle template gets the selected count; for example, 3 selected messages fill {0}
        // with 3.
        mDeleteDialog = YesNoDialog.newInstance(getString(R.string.delete_tag_message_dialog_title), MessageFormat.format(getString(R.string.delete_tag_message_dialog_sub_title_template),
                mSelectedMessages.size()), REQUEST_CODE_DELETE_MESSAGE_DIALOG);
        mDeleteDialog.show(getSupportFragmentManager(), TAG_MESSAGE_DELETE_DIALOG_TAG);
    }

    /**
     * Pairs each selected message with every tag row whose message id matches, so one message with
     * two rows yields both. The cost is selected times rows: 2 selected among 50 rows means 100
     * comparisons.
     */
    private List<TagMessage> getSelectedTagMessages() {
        List<TagMessage> list = new ArrayList<>();
        for (Message message : mSelectedMessages) {
            for (TagMessage tagMessage : mTagMessages) {
                if (tagMessage.getMessage().getId().equals(message.getId())) {
                    list.add(tagMessage);
                }
            }
        }
        return list;
    }

    /**
     * Hides the actionTagMessageCopy item when any selected message contains media and shows it
     * otherwise. It does nothing while no action mode is active.
     */
    private void updateActionMode() {
        if (mActionMode == null) {
            return;
        }
        Menu menu = mActionMode.getMenu();
        MenuItem resendItem = menu.findItem(R.id.actionTagMessageCopy);
        boolean hasMedia = MessageUtils.containsMedia(mSelectedMessages);
        if (hasMedia) {
            resendItem.setVisible(false);
        } else {
            resendItem.setVisible(true);
        }
    }

    @Override
    public void onMessageLongClick(Message message, int position) {
        // Once multi-choice mode is on, a long press does nothing more.
        if (mAdapter.isMultiChoiceModeEnabled()) {
            return;
        }
        // The order matters: the mode must exist before onMessageChecked sets its title or
        // finishes it.
        mAdapter.setMultiChoiceModeEnabled(true);
        mActionMode = startSupportActionMode(this);
        onMessageChecked(message, position);
    }

    @Override
    public void onMessageChecked(Message message, int position) {
        // contains and remove depend on Message equality to find the entry to toggle.
        if (mSelectedMessages.contains(message)) {
            mSelectedMessages.remove(message);
        } else {
            mSelectedMessages.add(message);
        }
        updateActionMode();
        mAdapter.notifyItemChanged(position);
        // The title shows the count. Unchecking the last message finishes the mode, which turns
        // multi-choice off and redraws.
        if (mSelectedMessages.size() > 0) {
            mActionMode.setTitle(String.valueOf(mSelectedMessages.size()));
        } else {
            mActionMode.finish();
        }
    }

    @Override
    public void onMessageAttachClick(Message message, int position, int view, List<View> views) {
        // When isBubbleExistsFor returns true, the chat opens at this message, or the archive
        // screen if that bubble is archived. Otherwise the attachment is handled here by its type.
        if (mTagManager.isBubbleExistsFor(message.getBubbleId())) {
            mAdapter.setPickedMessage(message);
            if (!mBubbleManager.load(message.getBubbleId()).getIsArchived()) {
                Intent intent = BaseChatActivity.prepareForMessage(this, message.getId());
                // NEW_TASK with CLEAR_TASK replaces the whole task with the chat, so back from it
                // does not return to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("com.brivirio.messenger.module.chat.EXTRA_SEARCH_QUERY", "");
                startActivity(intent);
            } else {
                startActivity(ArchiveBubbleActivity.prepareFor(this, message.getBubbleId()));
            }
        } else {
            AttachmentVideo attachmentVideo;
            AttachmentContact attachmentContact;
            String localPath;
            switch (message.getAttachmentType()) {
                case IMAGE:
                    // An image whose local file exists opens in the media viewer, which is given
                    // both image and video types. Otherwise clickOnAttach is called with false.
                    localPath = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                    if (FileUtils.isFileExists(localPath)) {
                        Uri uri = ImageUtil.getUriForString(localPath);
                        long id = message.getId();
                        MediaViewerActivity.startForBubble(message, message.getBubbleId(), this, uri, id,
                                views, AttachmentType.IMAGE, AttachmentType.VIDEO);
                    } else {
                        mMessageManager.clickOnAttach(message, this, false);
                    }
                    break;
                case FILE:
                    mMessageManager.clickOnAttach(message, this, true);
                    break;
                case VIDEO:
                    attachmentVideo = (AttachmentVideo) MessageUtils.extractAttachment(message);
                    localPath = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                    // A video is viewed locally only when it is not continuous and its file
                    // exists. Otherwise clickOnAttach gets the negation of isContinuous, so a
                    // continuous video passes false.
                    if (!attachmentVideo.isContinuous() && FileUtils.isFileExists(localPath)) {
                        Uri uri = ImageUtil.getUriForString(localPath);
                        long id = message.getId();
                        MediaViewerActivity.startForBubble(message, message.getBubbleId(), this, uri, id,
                                views, AttachmentType.IMAGE, AttachmentType.VIDEO);
                    } else {
                        mMessageManager.clickOnAttach(message, this, !attachmentVideo.isContinuous());
                    }
                    break;
                case CONTACT:
                    attachmentContact = (AttachmentContact) MessageUtils.extractAttachment(message);
                    // the clicked part of the contact attachment
                    switch (view) {
                        case 2:
                            // Builds an add-contact intent from the attachment's name, contact
                            // items and avatar.
                            Intent intent = getCoreService().getContactsManager().createIntentForAddContact(attachmentContact.getName(), attachmentContact.getContacts(), attachmentContact.getAvatar());
                            startActivity(intent);
                            break;
                        case 3:
                            // Opens the details screen for the whole contact attachment.
                            ContactAttachInfoActivity.start(attachmentContact, this);
                            break;
                        case 4:
                            // Collects phone values whose isBriviRio() is false. The picked number
                            // comes back to onExtraViewClick under REQUEST_INVITE_CONTACT.
                            ArrayList<String> smsInviteList = new ArrayList<>();
                            for (ContactItem contactItem : attachmentContact.getContacts()) {
                                if (ContactType.PHONE.equals(contactItem.getType()) && !contactItem.isBriviRio()) {
                                    smsInviteList.add(contactItem.getValue());
                                }
                            }
                            // The picker is shown even when no number qualifies and the list is
                            // empty.
                            ContactItemFragment.newInstance(REQUEST_INVITE_CONTACT, this.getString(R.string.contact_invite), smsInviteList, attachmentContact.getName()).show(getSupportFragmentManager(), "INVITE_CONTACT_TO_BRIVIRIO");
                            break;
                        case 1:
                            // Collects phone values whose isBriviRio() is true. The picked number
                            // comes back under REQUEST_SEND_MESSAGE_TO_CONTACT.
                            ArrayList<String> brivirioSendList = new ArrayList<>();
                            for (ContactItem contactItem : attachmentContact.getContacts()) {
                                if (ContactType.PHONE.equals(contactItem.getType()) && contactItem.isBriviRio()) {
                                    brivirioSendList.add(contactItem.getValue());
                                }
                            }
                            // The picker's result is read in onExtraViewClick, which starts a chat
                            // with the chosen number.
                            ContactItemFragment.newInstance(REQUEST_SEND_MESSAGE_TO_CONTACT, this.getString(R.string.contact_send_message), brivirioSendList, attachmentContact.getName()).show(getSupportFragmentManager(), "SEND_MESSAGE_TO_CONTACT");
                            break;
                    }
            }
        }
    }

    @Override
    public void onOpenStickerPack(long packId) {
        // Fetches the pack with getPack(packId, true), opens its preview on success and only logs
        // on failure. The subscription is kept in mCompositeDisposable.
        mCompositeDisposable.add(getCoreService().getApiManager()
                .getPack(packId, true)
                .subscribe(new Consumer<DataObject<ApiStickerPack>>() {
                    @Override
                    public void accept(DataObject<ApiStickerPack> stickerPackDataObject) throws Exception {
                        StickerPackPreviewActivity.start(TagMessagesActivity.this, stickerPackDataObject.getData());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.error("Error when load stickerpack", throwable);
                    }
                }));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflated once when each action mode starts; item visibility is changed later in
        // updateActionMode.
        mode.getMenuInflater().inflate(R.menu.menu_tag_message_action, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false reports that nothing was changed here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionTagMessageResend:
                // copyMessages(false) finishes the mode itself after forwarding.
                copyMessages(false);
                return true;
            case R.id.actionTagMessageDelete:
                // Only opens the dialog; the mode and the selection stay until the user answers.
                if (mSelectedMessages.size() > 0) {
                    showDeleteDialog();
                }
                return true;
            case R.id.actionTagMessageCopy:
                copyMessages(true);
                // The copy-only path leaves the mode open, so it is finished here, which also
                // clears the selection.
                mode.finish();
                return true;
        }
        return false;

    }

    @Override
    public void moveTo(Message message) {

    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, whether by back, after a copy or after a delete. It turns
        // off checkboxes, empties the shared selection and redraws every row.
        mAdapter.setMultiChoiceModeEnabled(false);
        mSelectedMessages.clear();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void requestPermission(String[] permissions) {

    }

    @Override
    public void onChatNameClick(Message message) {

    }

    @Override
    public void onSecurityChatClick() {

    }

    @Override
    public void onMessageContactAvatarClick(Message message, int position) {

    }

    @Override
    public void onMessageDisplayed(Message message, boolean isVisible) {

    }

    @Override
    public void onCancelMessageLoadClick(Message message) {

    }

    @Override
    public void onRetryClick(Message message) {

    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle data) {

    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle data) {
        switch (requestCode) {
            case REQUEST_CODE_DELETE_MESSAGE_DIALOG:
                // The second button confirms the delete: untag the matching rows, drop the
                // messages from the adapter's data, redraw, then end the mode. The finish call
                // comes last because it clears mSelectedMessages, which the two steps before it
                // read.
                mTagManager.removeTagMessage(getSelectedTagMessages());
                mAdapter.getData().removeAll(mSelectedMessages);
                mAdapter.notifyDataSetChanged();
                mActionMode.finish();
                break;
        }
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle data) {
        switch (requestCode) {
            case REQUEST_INVITE_CONTACT:
                // Opens an SMS compose screen for the picked number to invite the contact.
                String phone = ContactItemFragment.getPhoneFromData(data);
                AndroidUtil.showSMSIntent(this, phone);
                break;
            case REQUEST_SEND_MESSAGE_TO_CONTACT:
                phone = ContactItemFragment.getPhoneFromData(data);
                final String name = ContactItemFragment.getNameFromData(data);
                // Strips every non-digit; for example, "+44 20 7946 0000" becomes "442079460000".
                final String finalPhone = phone.replaceAll("[^0-9]", "");
                // Posted through a Handler on the current thread's looper, so the chat is started
                // or found with this number and name, then opened, after this callback returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Bubble bubble = getCoreService().getBubbleManager().startChatWith(finalPhone, name);
                        Intent intent = BaseChatActivity.prepareFor(TagMessagesActivity.this, bubble);
                        startActivity(intent);
                    }
                });


                break;
        }
    }
}
