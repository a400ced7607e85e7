/*
 * Screen listing every attachment of one type for a contact or a bubble, grouped under date
 * headers. startFor packs the target id, mode and type into the intent, and onCreate reads them
 * back, loads the attachments through the message manager and builds one list that mixes date
 * header rows with attachment wrappers. Audio and files are shown as a vertical list, while images
 * and videos use a three-column grid in which each header fills a whole row. The list goes to
 * FullMediaInfoAdapter with this activity as the click listener, and clicks are routed as on the
 * info fragment.
 */
package com.brivirio.messenger.module.gallery.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.gallery.viewer.MediaViewerActivity;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AttachmentsListActivity extends BaseActivity implements OnMediaAttachmentClickListener {
	@Bind ( R.id.recyclerView )
	protected RecycleViewAutoFit mRecyclerView;

	/**
	 * Gives the screen title; any type without a case gets the unknown-media string.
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
	private static final String ARG_KEY_TARGET_ID ="arg_key_target_id";
	private static final String ARG_KEY_FOR_CONTACT ="arg_key_for_contact";
	private static final String ARG_KEY_ATTACHMENT_TYPE ="arg_key_attachment_type";

	private MessageManager mMessageManager;
	private AttachmentType mAttachmentType;

	private long mTargetId;
	private boolean mIsForContact;
	/**
	 * The type is stored as a Serializable extra and read back in onCreate with
	 * getSerializableExtra and a cast.
	 */
	public static void startFor(Context context, long id, boolean isForContact, AttachmentType attachmentType) {
		Intent i=new Intent(context,AttachmentsListActivity.class);
		i.putExtra(ARG_KEY_ATTACHMENT_TYPE, attachmentType);
		i.putExtra(ARG_KEY_TARGET_ID, id);
		i.putExtra(ARG_KEY_FOR_CONTACT, isForContact);
		context.startActivity(i);
	}


    @Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.activity_attachments_list );
        initActionBar(true);
		// Binding must follow setContentView so that the recycler view exists to be found.
		ButterKnife.bind ( this );

		mMessageManager = getCoreService ( ).getMessageManager ( );
		// Missing extras give id -1 and bubble mode, since the boolean defaults to false.
		mTargetId = getIntent ( ).getLongExtra ( ARG_KEY_TARGET_ID , -1 );
		mIsForContact = getIntent ( ).getBooleanExtra ( ARG_KEY_FOR_CONTACT , false );
		mAttachmentType = (AttachmentType) getIntent ( ).getSerializableExtra (ARG_KEY_ATTACHMENT_TYPE );
		setTitle (getString(getStringRes(mAttachmentType)));

		List<AttachmentMessageWrapper<AttachmentBase>> attachments = mIsForContact ? getCoreService ( ).getMessageManager ( ).findAllAttachmentsForContact ( mTargetId, mAttachmentType, true ) : getCoreService ( ).getMessageManager ( ).findAllAttachments ( mTargetId,Collections.singletonList (mAttachmentType), true );
		// Holds attachments interleaved with date headers
		final List attachmentsWithDate = new ArrayList<> (  );
		// Audio and files use the vertical list with no grid manager set here; other types get the
		// grid.
		if (AttachmentType.AUDIO.equals(mAttachmentType)||AttachmentType.FILE.equals(mAttachmentType)){
			mRecyclerView.setDisplayType (RecycleViewAutoFit.DisplayType.VERTICAL );
		}else{
			mRecyclerView.setDisplayType (RecycleViewAutoFit.DisplayType.GRID );
			// The span lookup reads the same list given to the adapter, so a row index maps to a
			// header (span 3) or an item (span 1); the list is filled before setAdapter runs.
			GridLayoutManager gridManager=new GridLayoutManager(this,3);
			gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int i) {
					// Date headers take the whole row
					return (attachmentsWithDate.get(i) instanceof FullMediaInfoAdapter.MediaInfoAll)?3:1;
				}
			});
			mRecyclerView.setLayoutManager (gridManager);
		}
		// The range check compares each attachment's second-based time with the previous
		// attachment's time, and a header goes in whenever it reports them out of range.
		long prevTime=0;
		for(AttachmentMessageWrapper<AttachmentBase> attach:attachments){
			// Message time is in milliseconds and is divided down to whole seconds, e.g. 1500 ms
			// gives 1.
			long timeStamp=attach.getMessage().getTime().getTime()/1000;
			if(!DateTimeUtils.checkTimestampInRange(prevTime,timeStamp)){
				Date date=attach.getMessage().getTime();
				String day;
				// Headers say today or yesterday where that applies, or else show the day number,
				// full month name and four-digit year.
				if(DateTimeUtils.isToday(date))day=getString(R.string.today);
				else if(DateTimeUtils.isYesterday(date))day=getString(R.string.yesterday);
				else day=DateTimeUtils.dateToString(date,"d. MMMM yyyy");
				attachmentsWithDate.add(new FullMediaInfoAdapter.MediaInfoAll(day));
			}
			attachmentsWithDate.add(attach);
			// Updated after every attachment, so each check is against the item just before it,
			// not the one that started the current header.
			prevTime=timeStamp;
		}

		FullMediaInfoAdapter adapter = new FullMediaInfoAdapter( attachmentsWithDate );
		// The adapter is given the type and this activity as the listener before it is attached to
		// the view.
		adapter.setAttachmentType (mAttachmentType);
		adapter.setOnAttachListener ( this );

		mRecyclerView.setAdapter ( adapter );
	}

	@Override
	public void onMediaAttachmentClick(AttachmentMessageWrapper msg, List<View> viewsToAnimate) {
		// Same routing as the info fragment; types without a case do nothing.
		final AttachmentType type = msg.getAttachment ( ).getType ( );
		switch (type) {
			case IMAGE:
				Uri uri = ImageUtil.getUriForString(FileUtils.createLocalFileNameFor(msg.getMessage ( ), FileUtils.IO.READ));
				if(mIsForContact)
					MediaViewerActivity.startForContact( msg.getMessage ( ), mTargetId, this, uri, msg.getMessage ( ).getId ( ), viewsToAnimate, AttachmentType.IMAGE);
				else
					MediaViewerActivity.startForBubble( msg.getMessage ( ), mTargetId, this, uri, msg.getMessage ( ).getId ( ), viewsToAnimate, AttachmentType.IMAGE);
				break;
			case VIDEO:
				Message videoMsg = msg.getMessage ( );
				// Assumes the extracted attachment of a VIDEO message is an AttachmentVideo.
				AttachmentVideo videoAttach = (AttachmentVideo) MessageUtils.extractAttachment ( videoMsg );
				String localFileNameFor = FileUtils.createLocalFileNameFor ( videoMsg, FileUtils.IO.READ );

				// Streams and not yet downloaded videos are handled by the message manager
				if(videoAttach.isContinuous() || !FileUtils.isFileExists(localFileNameFor)) {
					// Passes false for streams and true for non-stream videos whose file is not on
					// disk.
					mMessageManager.clickOnAttach ( videoMsg, this,!videoAttach.isContinuous() );
					return;
				}

				Uri videoUri = ImageUtil.getUriForString ( localFileNameFor );
				long startId = videoMsg.getId ( );


				// Opens with the message's bubble id whatever the mode, as the fragment does.
				MediaViewerActivity.startForBubble ( videoMsg, videoMsg.getBubbleId ( ), this, videoUri, startId, viewsToAnimate, AttachmentType.VIDEO);
				break;
			case AUDIO:
			case FILE:
				getCoreService ( ).getMessageManager ( ).clickOnAttach ( msg.getMessage ( ), this, true );
				break;
		}
	}

	/**
	 * Does nothing, so an "all" click on this screen opens no further list.
	 */
	@Override
	public void onAllAttachmentClick(AttachmentType attachmentType) {

	}
}
