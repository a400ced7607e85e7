/*
 * Static helpers for acting on a multi-selection of chat messages. A GroupedMessage is flattened
 * into its member messages before counting, copying or deleting. Copying goes through the app
 * ClipboardManager and then opens MainActivity, finishing the action mode. Deletion has two steps.
 * First showDeleteDialog builds a DeleteMessageDialog and targets it at a fragment. Then
 * removeMessagesFromDialog reads that dialog's arguments, deletes through MessageManager, prunes
 * the adapter, clears the selection, and dismisses both the dialog and the action mode.
 */
package com.brivirio.messenger.module.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.GroupedMessage;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.dialog.DeleteMessageDialog;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.manager.AnalyticsManager;
import com.brivirio.messenger.core.manager.ClipboardManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.MessageUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatUtils {

	public static final String MESSAGE_DELETE_DIALOG_TAG = "message_delete_dialog_tag";
	public static final int REQUEST_CODE_DELETE_MESSAGE_DIALOG = 1;
	public static final int REQUEST_CODE_TARGET_DIALOG = 2;

	public static final String TAGS_DIALOG_TAG = "tags_dialog_tag";
	public static final int REQUEST_CODE_TAGS_DIALOG = 3;

	/**
	 * True when every top-level selected message has an audio, video, image or file attachment; an
	 * empty list gives true. A GroupedMessage is judged by its own attachment type, not by its
	 * members.
	 */
	public static boolean isSelectedOnlyShareItems(List<Message> selectedMessages) {
		for(Message m: selectedMessages){
			if(!(m.getAttachmentType() == AttachmentType.AUDIO ||
					     m.getAttachmentType() == AttachmentType.VIDEO ||
					         m.getAttachmentType() == AttachmentType.IMAGE ||
					             m.getAttachmentType() == AttachmentType.FILE)){
				return false;
			}
		}
		return true;
	}

	public static boolean hasSelectedGroupedMessages(List<Message> selectedMessages) {
		for(Message m: selectedMessages){
			if(m instanceof GroupedMessage){
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts after flattening, e.g. a GroupedMessage of 3 plus one plain message gives 4.
	 */
	public static int calcSelectedMessagesSize(List<Message> selectedMessages) {
		return extractWithGroupMessages(selectedMessages).size();
	}

	public static List<Message> filterByGroupedMessages(List<Message> selectedMessages) {

		List<Message> resutMessages = new ArrayList<>();

		for(Message m: selectedMessages) {
			if(m instanceof GroupedMessage) {
				resutMessages.add(m);
			}
		}

		return resutMessages;
	}

	/**
	 * Replaces each GroupedMessage by its members, one level deep and in order, and keeps other
	 * messages; the group objects themselves are left out.
	 */
	public static List<Message> extractWithGroupMessages(List<Message> selectedMessages) {

		List<Message> resutMessages = new ArrayList<>();

		for(Message m: selectedMessages){
			if(m instanceof GroupedMessage){
				resutMessages.addAll(((GroupedMessage)m).getGroupedMessages());
			} else {
				resutMessages.add(m);
			}
		}

		return resutMessages;
	}

	public static void copyMessages(Context context, List<Message> selectedMessages, ActionMode mode, boolean isText) {

		if (selectedMessages == null || selectedMessages.isEmpty()) {
			return;
		}

		// The flattened list is used from here on, so one selected group of two images counts as
		// two messages.
		selectedMessages = extractWithGroupMessages(selectedMessages);

		ClipboardManager clipboardManager = BriviRioApplication.getInstance().getCoreService().getClipboardManager();

		if (isText) {
			int textCount = clipboardManager.copyMessagesToClipboard(selectedMessages);
			Toast.makeText(context, MessageFormat.format(context.getString(R.string.copied_message), textCount), Toast.LENGTH_SHORT).show();
		} else {
			// Only a single still image whose local file exists is copied with sharing turned on.
			// Every other case goes through startResend, which copies without setting sharing.
			if (selectedMessages != null && selectedMessages.size() == 1) {
				Message m = selectedMessages.get(0);

				if (AttachmentType.IMAGE.equals(m.getAttachmentType())) {
					AttachmentImage image = (AttachmentImage) MessageUtils.extractAttachment(m);
					//исключение для гифок
					if (!AttachmentImage.ImageType.ANIMATED.equals(image.getImageType())) {
						String saveImagePath = FileUtils.createLocalFileNameFor(m, false, m.getIsMy(), FileUtils.IO.READ, false);
						File imgFile = new File(saveImagePath);
						if (!imgFile.exists()) {
							startResend(context, mode, selectedMessages);
						} else {
							clipboardManager.copyMessages(selectedMessages);
							clipboardManager.setSharing(true);
							context.startActivity(new Intent(context, MainActivity.class));
							mode.finish();
						}
					} else {
						startResend(context, mode, selectedMessages);
					}
				} else {
					startResend(context, mode, selectedMessages);
				}
			} else {
				startResend(context, mode, selectedMessages);
			}
		}
	}

	/**
	 * Copies the messages, opens MainActivity and finishes the action mode; mode must not be null.
	 */
	public static void startResend(Context context, ActionMode mode, List<Message> selectedMessages) {
		ClipboardManager clipboardManager = BriviRioApplication.getInstance().getCoreService().getClipboardManager();
		clipboardManager.copyMessages(selectedMessages);
		context.startActivity(new Intent(context, MainActivity.class));
		mode.finish();
	}

	public static void removeMessagesFromDialog(Bundle arguments, MessageManager messageManager, List<Message> selectedMessages, ArrayRecyclerAdapter messagesListAdapter,
	                                            Context context, AnalyticsManager analyticsManager, DeleteMessageDialog dialog, ActionMode mode) {

		// Both flags come from the dialog arguments and default to false when absent.
		boolean deleteRemote = arguments.getBoolean("ARG_KEY_DELETE_REMOTE", false);

		List<Message> messagesWithGroup = extractWithGroupMessages(selectedMessages);

		messageManager.deleteMessages(
				messagesWithGroup,
				arguments.getBoolean("ARG_KEY_REMOVE_WITH_ATTACHMENT", false),
				deleteRemote);

		// The count and the group containers are taken from selectedMessages now, because that
		// list is cleared further down.
		int removedSize = calcSelectedMessagesSize(selectedMessages);
		List<Message> groupedMessages = filterByGroupedMessages(selectedMessages);

		List<Message> messagesForRemove = new ArrayList<>();

		// With remote delete, only other users' messages leave the adapter list and the user's own
		// stay; otherwise every flattened message is removed. Group containers are added in both
		// cases, since the flattened list lacks them. Example: a group of two own messages plus
		// one foreign message removes the foreign one and the group, while the toast reports 3.
		if(deleteRemote) {
			for(Message m: messagesWithGroup){
				if(!m.getIsMy()) {
					messagesForRemove.add(m);
				}
			}
		} else {
			messagesForRemove.addAll(messagesWithGroup);
		}

		messagesForRemove.addAll(groupedMessages);

		messagesListAdapter.getData().removeAll(messagesForRemove);

		Toast.makeText(context, MessageFormat.format(context.getString(R.string.deleted_messages_count_template), removedSize),
				Toast.LENGTH_SHORT).show();

		// The caller's selection list is emptied in place before the adapter is refreshed.
		selectedMessages.clear();
		messagesListAdapter.notifyDataSetChanged();

		if(deleteRemote) {
			analyticsManager.sendAction("Remote remove");
		}

		dialog.dismiss();
		mode.finish();

	}


	public static DeleteMessageDialog showDeleteDialog(List<Message> selectedMessages, Bubble bubble,
	                                                   Context context, FragmentManager fragmentManager,
	                                                   Fragment fragment) {

		// Every check below runs on the flattened list, so the members of a group count one by
		// one.
		List<Message> withGroupMessages = extractWithGroupMessages(selectedMessages);

		boolean containsAttachments = false;

		for (Message m : withGroupMessages) {
			if (MessageUtils.isMediaAttachment(m.getAttachmentType())) {
				containsAttachments = true;
				break;
			}
		}

		boolean hasRemoteRemove = MessageUtils.hasRemoteRemoved(withGroupMessages);
		boolean withRemoveFor = false;
		String removeForText = null;

		// The delete-for option appears only when every message is the user's own and
		// MessageUtils.hasRemoteRemoved reports false. The names are the parent and this bubble,
		// or this bubble and the main chat string when there is no parent.
		if(MessageUtils.isAllMy(withGroupMessages) && !hasRemoteRemove) {

			String firstName, secondName;

			if(bubble.getParent() != null) {
				firstName = bubble.getParent().getName();
				secondName = bubble.getName();
			} else {
				firstName = bubble.getName();
				secondName = context.getString(R.string.main_chat);
			}

			// SINGLE bubbles use the single template; every other type uses the group template.
			if(BubbleType.SINGLE.equals(bubble.getType())) {
				removeForText = MessageFormat.format(context.getString(R.string.delete_message_dialog_single_delete_for_template),
						firstName, secondName);
			} else {
				removeForText = MessageFormat.format(context.getString(R.string.delete_message_dialog_group_delete_for_template),
						firstName, secondName);
			}

			withRemoveFor = true;
		}

		String title, subTitle;

		// One message gets fixed single-message strings; more put the count in the title, e.g. 5.
		if (withGroupMessages.size() == 1) {
			title = context.getResources().getString(R.string.delete_message_dialog_title_single);
			subTitle = context.getResources().getString(R.string.delete_message_dialog_sub_title_single);
		} else {
			title = MessageFormat.format(context.getResources().getString(R.string.delete_message_dialog_title), withGroupMessages.size());
			subTitle = context.getResources().getString(R.string.delete_message_dialog_sub_title);
		}

		DeleteMessageDialog deleteMessageDialog = DeleteMessageDialog.newInstance(
				title, subTitle, 1, containsAttachments, withRemoveFor, removeForText
		);

		// The target fragment gets the dialog result under REQUEST_CODE_TARGET_DIALOG, and the tag
		// lets the fragment manager find the dialog again.
		deleteMessageDialog.setTargetFragment(fragment, REQUEST_CODE_TARGET_DIALOG);
		deleteMessageDialog.show(fragmentManager, MESSAGE_DELETE_DIALOG_TAG);

		return deleteMessageDialog;
	}

}
