/*
 * The static starters pack a message id, a URI, attachment type names and either a bubble id or a
 * contact id into the intent, optionally with a shared-element transition. onCreate loads every
 * matching attachment from the core MessageManager and picks the first page from the saved index
 * or the tapped message. It then hands the list to an inner PagerAdapter that builds each page in
 * code. A page-change listener keeps the title as "position/total". Each page loads an image into
 * a Fresco SimpleDraweeView; video pages add a centred play icon and open the video player on a
 * tap.
 */
package com.brivirio.messenger.module.gallery.viewer;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.OnSharedViewListener;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;
import com.brivirio.messenger.core.extension.attachment.AttachmentPreviewed;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.videoplayer.VideoPlayerActivity;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pages through the images and videos of a chat (or of a contact's main chat), starting at the
 * tapped message. Images are shown from the downloaded file, or from their thumbnail until then;
 * a video page shows its preview and plays the video on a tap.
 */
public class MediaViewerActivity extends BaseActivity {

    /**
     * Intent extra keys. ARG_KEY_BUBBLE_ID and ARG_KEY_CONTACT_ID are alternatives, and whether
     * the contact key is present decides which query runs.
     */
    private static final String ARG_KEY_MESSAGE_ID = "MediaViewerActivity.ARG_KEY_MESSAGE_ID";
    private static final String ARG_KEY_BUBBLE_ID = "MediaViewerActivity.ARG_KEY_BUBBLE_ID";
    private static final String ARG_KEY_CONTACT_ID = "MediaViewerActivity.ARG_KEY_CONTACT_ID";
    private static final String ARG_KEY_TYPES = "MediaViewerActivity.ARG_KEY_TYPES";
    private static final String ARG_KEY_URI = "MediaViewerActivity.ARG_KEY_URI";
    /**
     * The saved page index, which wins over the message id when the activity is recreated.
     */
    private static final String KEY_SAVED_INDEX = "MediaViewerActivity.KEY_SAVED_INDEX";

    private ViewPager mViewPager;
    /**
     * Starts empty rather than null; onCreate replaces it with the query result.
     */
    private List<AttachmentMessageWrapper<AttachmentPreviewed>> mAttachments = new ArrayList<>();

    /**
     * Shows the media of the given types of a bubble and its sub-chats.
     */
    public static void startForBubble(Message message, long bubbleId, Context context, Uri uri, long currentMessageId,
            List<View> sharedViews, AttachmentType... types) {
        Intent intent = new Intent(context, MediaViewerActivity.class);
        intent.putExtra(ARG_KEY_BUBBLE_ID, bubbleId);
        start(intent, message, context, uri, currentMessageId, sharedViews, types);
    }

    /**
     * Shows the media of the given types of a contact's main chat.
     */
    public static void startForContact(Message message, long contactId, Context context, Uri uri, long currentMessageId,
            List<View> sharedViews, AttachmentType... types) {
        Intent intent = new Intent(context, MediaViewerActivity.class);
        intent.putExtra(ARG_KEY_CONTACT_ID, contactId);
        start(intent, message, context, uri, currentMessageId, sharedViews, types);
    }

    private static void start(Intent intent, Message message, Context context, Uri uri, long currentMessageId,
            List<View> sharedViews, AttachmentType... types) {
        // Uses the message's own id and falls back to currentMessageId when the message or its id
        // is null; findIndex later looks this id up in the list.
        intent.putExtra(ARG_KEY_MESSAGE_ID, message != null && message.getId() != null ? message.getId() : currentMessageId);
        intent.putExtra(ARG_KEY_URI, uri);
        // Types travel as enum names and are turned back with valueOf; a name no longer in
        // AttachmentType makes valueOf throw IllegalArgumentException.
        ArrayList<String> typeNames = new ArrayList<>();
        for (AttachmentType type : types) {
            typeNames.add(type.name());
        }
        intent.putStringArrayListExtra(ARG_KEY_TYPES, typeNames);

        // The transition needs an Activity and at least one shared view; otherwise the activity is
        // started plainly.
        if (context instanceof Activity && sharedViews != null && !sharedViews.isEmpty()) {
            List<Pair<View, String>> pairs = new ArrayList<>();
            for (View sharedView : sharedViews) {
                // Views without a transition name are left out, so the pair array can be shorter
                // than sharedViews, or even empty.
                if (sharedView.getTransitionName() != null) {
                    pairs.add(Pair.create(sharedView, sharedView.getTransitionName()));
                }
            }
            @SuppressWarnings("unchecked")
            Pair<View, String>[] array = pairs.toArray(new Pair[pairs.size()]);
            // Only this branch starts for a result, with request code 0; the plain branch below
            // uses startActivity.
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((Activity) context, array);
            ((Activity) context).startActivityForResult(intent, 0, options.toBundle());
            // A caller that implements OnSharedViewListener is given currentMessageId, which can
            // differ from the id put in the intent.
            if (context instanceof OnSharedViewListener) {
                ((OnSharedViewListener) context).onSharedViewListener(currentMessageId);
            }
        } else {
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // Android throws.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_media_viewer);
        initActionBar(true);

        MessageManager messageManager = getCoreService().getMessageManager();
        List<AttachmentType> types = new ArrayList<>();
        // A missing list and an empty list both fall back to images and videos below.
        ArrayList<String> typeNames = getIntent().getStringArrayListExtra(ARG_KEY_TYPES);
        if (typeNames != null) {
            for (String name : typeNames) {
                types.add(AttachmentType.valueOf(name));
            }
        }
        if (types.isEmpty()) {
            types.addAll(Arrays.asList(AttachmentType.IMAGE, AttachmentType.VIDEO));
        }

        // Checked with hasExtra, so any contact id wins over the bubble id; without it, the bubble
        // id is read and defaults to -1.
        if (getIntent().hasExtra(ARG_KEY_CONTACT_ID)) {
            long contactId = getIntent().getLongExtra(ARG_KEY_CONTACT_ID, -1);
            mAttachments = messageManager.<AttachmentPreviewed>findAllAttachmentsForContact(contactId, types, true);
        } else {
            long bubbleId = getIntent().getLongExtra(ARG_KEY_BUBBLE_ID, -1);
            mAttachments = messageManager.<AttachmentPreviewed>findAllAttachments(bubbleId, types, true);
        }

        // A saved index brings back the page shown before recreation; only a fresh start searches
        // for the tapped message.
        int index;
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(KEY_SAVED_INDEX, 0);
        } else {
            index = findIndex(getIntent().getLongExtra(ARG_KEY_MESSAGE_ID, -1));
        }

        mViewPager = (ViewPager) findViewById(R.id.mediaViewerPager);
        mViewPager.setAdapter(new MediaPagerAdapter());
        // The page is set before the listener is added, so no callback fires for it and
        // updateTitle is called directly.
        mViewPager.setCurrentItem(index);
        updateTitle(index);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Without a pager nothing is saved, and recreation then starts from the tapped message.
        if (mViewPager != null) {
            outState.putInt(KEY_SAVED_INDEX, mViewPager.getCurrentItem());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Linear scan that returns 0, the first page, when the id is absent or the list is empty.
     */
    private int findIndex(long messageId) {
        for (int i = 0; i < mAttachments.size(); i++) {
            Long id = mAttachments.get(i).getMessage().getId();
            // The null check comes first because comparing a null Long with a long would unbox it
            // and throw NullPointerException.
            if (id != null && id == messageId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * "3/10" for the third of ten items.
     */
    private void updateTitle(int position) {
        // An empty result gets an empty title instead of "1/0".
        if (mAttachments.isEmpty()) {
            setTitle("");
        } else {
            setTitle((position + 1) + "/" + mAttachments.size());
        }
    }

    private class MediaPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mAttachments.size();
        }

        /**
         * Each page view is its own key object, because instantiateItem returns the page it added.
         */
        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            final AttachmentMessageWrapper<AttachmentPreviewed> wrapper = mAttachments.get(position);
            final Message message = wrapper.getMessage();
            FrameLayout page = new FrameLayout(container.getContext());

            SimpleDraweeView imageView = new SimpleDraweeView(container.getContext());
            // FIT_CENTER scales the whole picture to fit the page without cropping.
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();
            imageView.setHierarchy(hierarchy);
            page.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // The local file for the message's attachment; it is used only for images.
            String path = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
            boolean isVideo = wrapper.getAttachment() instanceof AttachmentVideo;
            String thumbnailUrl = wrapper.getAttachment().getThumbnailUrl();
            // A video's local file holds the video, so video pages always use the thumbnail.
            // Images use the thumbnail only until the file exists, and a page with neither shows
            // nothing.
            if (!isVideo && FileUtils.isFileExists(path)) {
                imageView.setImageURI(ImageUtil.getUriForString(path));
            } else if (StringUtils.isNotBlank(thumbnailUrl)) {
                imageView.setImageURI(ImageUtil.getUriForString(thumbnailUrl));
            }

            if (isVideo) {
                ImageView playView = new ImageView(container.getContext());
                playView.setImageResource(R.drawable.ic_video_play_vector);
                page.addView(playView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                // The whole page reacts to taps, not just the icon.
                page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VideoPlayerActivity.start(MediaViewerActivity.this, (AttachmentVideo) wrapper.getAttachment(),
                                message.getId());
                    }
                });
            }
            // The page must be added to the container here and returned, so that isViewFromObject
            // can match it.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page so that pages leaving the pager's range do not pile up.
            container.removeView((View) object);
        }
    }
}
