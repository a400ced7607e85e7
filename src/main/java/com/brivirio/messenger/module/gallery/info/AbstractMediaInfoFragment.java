/*
 * Base fragment for the media info screen of either a contact or a bubble. The static factories
 * pick a concrete subclass by design type, and onCreate must run before anything else because it
 * fetches the managers and reads the target id that the other methods use. getAttachments loads
 * one attachment type for that target. Clicks open images, and videos already on disk, in
 * MediaViewerActivity, and pass streams, missing videos, audio and files to the message manager. A
 * click on an "all" entry opens AttachmentsListActivity for the same target, mode and type.
 */
package com.brivirio.messenger.module.gallery.info;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.gallery.viewer.MediaViewerActivity;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;

import java.util.Collections;
import java.util.List;

public abstract class AbstractMediaInfoFragment extends BaseFragment implements OnMediaAttachmentClickListener{
	/**
	 * Argument keys: if the contact key is present the fragment works in contact mode, otherwise
	 * the bubble key is read.
	 */
	public static final String ARG_KEY_CONTACT_ID="MediaInfosFragment.ARG_KEY_CONTACT_ID";
	public static final String ARG_KEY_BUBBLE_ID="MediaInfosFragment.ARG_KEY_BUBBLE_ID";

	protected MessageManager mMessageManager;
	protected ContactsManager mContactsManager;
	protected BubbleManager mBubbleManager;

	protected long mTargetId;
	/**
	 * True when the arguments carry the contact key; it decides how mTargetId is read and which
	 * viewer and query methods are used.
	 */
	protected boolean mIsForContact;

	/**
	 * BUBBLE and BUSINESS share the default subclass, and any other design type gets null, so
	 * callers must handle a null fragment.
	 */
	public static AbstractMediaInfoFragment getInstanceForContact(long id, DesignType mode) {
		switch (mode) {
			case BUBBLE:
			case BUSINESS:
				return DefaultMediaInfoFragment.getInstanceForContact(id);
			case BUSINESSV2:
				return BusinessV2MediaInfoFragment.getInstanceForContact(id);
		}
		return null;
	}

	public static AbstractMediaInfoFragment getInstanceForBubble(long id, DesignType mode) {
		switch (mode) {
			case BUBBLE:
			case BUSINESS:
				return DefaultMediaInfoFragment.getInstanceForBubble(id);
			case BUSINESSV2:
				return BusinessV2MediaInfoFragment.getInstanceForBubble(id);
		}
		return null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessageManager = getCoreService().getMessageManager();
		mBubbleManager = getCoreService().getBubbleManager();
		mContactsManager = getCoreService().getContactsManager();

		// getArguments() must be non-null here; in bubble mode a missing bubble key makes
		// Bundle.getLong return 0.
		mIsForContact = getArguments().containsKey(ARG_KEY_CONTACT_ID);
		logger.debug("onCreate {}", this);
		if (mIsForContact) {
			mTargetId = getArguments().getLong(ARG_KEY_CONTACT_ID);
		}else {
			mTargetId = getArguments().getLong(ARG_KEY_BUBBLE_ID);
		}
	}
	/**
	 * In contact mode the query takes the single type; in bubble mode it is wrapped in a
	 * one-element list for findAllAttachments.
	 */
	protected List<AttachmentMessageWrapper<AttachmentBase>> getAttachments(long targetId,AttachmentType type){
		List<AttachmentMessageWrapper<AttachmentBase>> attachments = mIsForContact ? mMessageManager.findAllAttachmentsForContact(targetId, type, true) : mMessageManager.findAllAttachments(targetId,Collections.singletonList(type), true);
		return attachments;
	}
	/**
	 * Label for the "all" entry of a type; any type without a case gets the unknown-media string.
	 */
	protected int getAllStringRes(AttachmentType type) {
		switch (type) {
			case IMAGE:
				return R.string.all_images;
			case VIDEO:
				return R.string.all_videos;
			case AUDIO:
				return R.string.all_audios;
			case FILE:
				return R.string.all_documents;
			default:
				return R.string.media_type_unknown;
		}
	}
	/**
	 * Plural label per type, with the same unknown-media fallback as getAllStringRes.
	 */
	protected int getStringRes(AttachmentType type){
		switch (type){
			case IMAGE:
				return R.string.media_type_images;
			case VIDEO:
				return R.string.media_type_videos;
			case AUDIO:
				return R.string.media_type_audios;
			case FILE:
				return R.string.media_type_documents;
			default:
				return R.string.media_type_unknown;
		}
	}

	@Override
	public void onMediaAttachmentClick(AttachmentMessageWrapper msg, List<View> viewsToAnimate) {
		// Types other than the four cases below fall through the switch and the click does
		// nothing.
		final AttachmentType type = msg.getAttachment().getType();
		switch (type) {
			case IMAGE:
				Uri uri = ImageUtil.getUriForString(FileUtils.createLocalFileNameFor(msg.getMessage(), FileUtils.IO.READ));
				if(mIsForContact)
					MediaViewerActivity.startForContact( msg.getMessage(), mTargetId, getContext(), uri, msg.getMessage().getId(), viewsToAnimate, AttachmentType.IMAGE);
				else
					MediaViewerActivity.startForBubble( msg.getMessage(), mTargetId, getContext(), uri, msg.getMessage().getId(), viewsToAnimate, AttachmentType.IMAGE);
				break;
			case VIDEO:
				Message videoMsg = msg.getMessage();
				// The cast assumes the attachment extracted from a VIDEO message is an
				// AttachmentVideo.
				AttachmentVideo videoAttach = (AttachmentVideo) MessageUtils.extractAttachment(videoMsg);
				String localFileNameFor = FileUtils.createLocalFileNameFor(videoMsg, FileUtils.IO.READ);

				// Streams and not yet downloaded videos are handled by the message manager
				if(videoAttach.isContinuous() || !FileUtils.isFileExists(localFileNameFor)) {
					// The third argument is false for streams and true for non-stream videos whose
					// local file is missing.
					mMessageManager.clickOnAttach(videoMsg, getActivity(),!videoAttach.isContinuous());
					return;
				}

				Uri videoUri = ImageUtil.getUriForString(localFileNameFor);
				long startId = videoMsg.getId();


				// Uses the message's own bubble id rather than mTargetId, so videos open
				// bubble-scoped even in contact mode.
				MediaViewerActivity.startForBubble(videoMsg, videoMsg.getBubbleId(), getContext(), videoUri, startId, viewsToAnimate, AttachmentType.VIDEO);
				break;
			case AUDIO:
			case FILE:
				mMessageManager.clickOnAttach(msg.getMessage(), getActivity(), true);
				break;
		}
	}
	@Override
	public void onAllAttachmentClick(AttachmentType attachmentType) {
		// Passes the same target id and mode, so the list screen runs the same attachment query.
		AttachmentsListActivity.startFor(getContext(),mTargetId,mIsForContact,attachmentType);
	}

}
