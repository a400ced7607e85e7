/*
 * Holds two kinds of copy state. copyMessagesToClipboard writes message text straight to the
 * system clipboard. copyMessage and copyMessages instead keep an in-app list of Message objects
 * under mCopySync, together with the id of the bubble they came from. A bubble id of 0 means "no
 * bubble", which is what the single-argument overloads and clear set. Separate string and sharing
 * flags are stored but not guarded by the lock.
 */
package com.brivirio.messenger.core.manager;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.module.chat.mention.MentionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * class that handles copy operation
 */
public class ClipboardManager extends BaseManager {

	/**
	 * Guards mCopiedMessages and mBubbleId. mTmpData and isSharing are read and written without
	 * it.
	 */
	private final Object mCopySync = new Object();
	private String mTmpData;
	private boolean isSharing;

	public ClipboardManager(CoreService coreService) {
		super(coreService);
	}

	@Override
	public void allManagersCreated() {
	}

	private final List<Message> mCopiedMessages = new ArrayList<Message>();

	private long mBubbleId;

	public String getTmpData() {
		return mTmpData;
	}

	public void setTmpData(String mTmpData) {
		this.mTmpData = mTmpData;
	}

	public boolean isTmpDataNotEmpty() {

		return (mTmpData != null);
	}

	public int copyMessagesToClipboard(List<Message> messageItems) {
		// Joins each message's text with the platform line separator and no trailing separator.
		// Messages "a", "b" and "c" become "a", newline, "b", newline, "c".
		StringBuilder sb = new StringBuilder();
		String newLineAppend = System.getProperty("line.separator");
		final int count = messageItems.size();
		int index = 0;
		for (Message message : messageItems) {
			// The text passes through MentionHelper first. toString then keeps only plain
			// characters, so any spans are lost.
			CharSequence text = MentionHelper.replaceHashWithSpan(getContext(), message.getText());
			sb.append(text);
			if (index < count - 1) {
				sb.append(newLineAppend);
			}
			index++;
		}
		final String sbString = sb.toString();

		//depending on SDK version, e.g. with latest version, you have to get new ClipboardManager type object, this one should be
		// imported from android.content i.e. android.content.ClipboardManager
		if (Build.VERSION.SDK_INT < 11) {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(sbString);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("Copied Text", sbString);
			clipboard.setPrimaryClip(clip);
		}
		return messageItems.size();
	}

	public int copyMessage(Message message) {
		return copyMessage(message, 0);
	}

	/**
	 * Each call replaces the previous copy: the list is cleared, so it never accumulates across
	 * calls.
	 */
	public int copyMessage(Message message, long id) {
		synchronized (mCopySync) {
			mBubbleId = id;
			mCopiedMessages.clear();
			mCopiedMessages.add(message);
			return mCopiedMessages.size();
		}
	}

	public int copyMessages(List<Message> messageItems) {
		return copyMessages(messageItems, 0);
	}

	public int copyMessages(List<Message> messageItems, long id) {
		synchronized (mCopySync) {
			mBubbleId = id;
			mCopiedMessages.clear();
			mCopiedMessages.addAll(messageItems);
			return messageItems.size();
		}
	}

	public boolean isNotEmpty() {
		synchronized (mCopySync) {
			return !mCopiedMessages.isEmpty();
		}
	}

	public List<Message> getMessage() {
		synchronized (mCopySync) {
			// Returns a read-only view of the live list, not a snapshot. Later copy or clear calls
			// change what holders of the view see.
			return Collections.unmodifiableList(mCopiedMessages);
		}
	}

	public void clear() {
		synchronized (mCopySync) {
			mCopiedMessages.clear();
			isSharing = false;
			mBubbleId = 0;
		}
	}

	public boolean isSharing() {
		return isSharing;
	}

	public void setSharing(boolean sharing) {
		isSharing = sharing;
	}

	/**
	 * True only when the last copy passed a nonzero bubble id and clear has not run since.
	 */
	public boolean hasMessagesForBubble() {
		return mBubbleId != 0;
	}

	public long getBubbleId() {
		return mBubbleId;
	}
}
