/*
 * Shows one image attachment of a message in a zoomable view, with the message text as a caption
 * below it. getNewInstance stores the attachment in the fragment arguments; onCreateView reads it
 * back, binds the views, and loads either the downloaded local file or the remote thumbnail. While
 * the fragment is started it listens on the event bus. When a download for this attachment's
 * message succeeds, it reloads the image from the local file. If the file is missing when the view
 * is created, a single tap requests its download.
 */
package com.brivirio.messenger.module.gallery.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.common.ui.zoom.DefaultZoomableController;
import com.brivirio.messenger.common.ui.zoom.ZoomDoubleTabListener;
import com.brivirio.messenger.common.ui.zoom.ZoomableController;
import com.brivirio.messenger.common.ui.zoom.ZoomableDraweeView;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloaded;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.StringUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;

public class ImageViewerFragment extends BaseFragment {

    // region Constants

    private static final String ARG_KEY_IMAGE_ATTACHMENT =
            "com.brivirio.messenger.module.gallery.viewer.arg_key_image_attachment";

    // endregion

    // region UI

    @Bind(R.id.imageViewerImageView)
    ZoomableDraweeView mImageView;

    @Bind(R.id.description)
    TextView mDescriptionView;

    // endregion

    // region Variables

    private AttachmentMessageWrapper<AttachmentImage> mAttachmentImageWrapper;

    // endregion

    // region Constructors

    public static ImageViewerFragment getNewInstance(AttachmentMessageWrapper<AttachmentImage> imageAttachmentWrapper) {
        ImageViewerFragment fragment = new ImageViewerFragment();

        Bundle arguments = new Bundle();
        // Putting the wrapper in the arguments rather than in a field lets the fragment be rebuilt
        // from its arguments after recreation; onCreateView reads it back from there.
        arguments.putSerializable(ARG_KEY_IMAGE_ATTACHMENT, imageAttachmentWrapper);
        fragment.setArguments(arguments);

        return fragment;
    }

    // endregion

    // region Events

    public void onEventMainThread(MessageAttachmentDownloaded event) {
        // Only successful downloads of this fragment's own message trigger a reload.
        // mAttachmentImageWrapper is already set here because registration happens in onStart,
        // which runs after onCreateView.
        if (event.isOk() && event.getData().equals(mAttachmentImageWrapper.getMessage())) {
            updateView(mAttachmentImageWrapper);
        }
    }

    // endregion

    // region Lifecycle

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photo_viewer, container, false);
        ButterKnife.bind(this, view);

        mImageView.setAllowTouchInterceptionWhileZoomed(false);
        ZoomableController zoomableController = mImageView.getZoomableController();
        // ZoomDoubleTabListener needs the default controller type, so any other controller gets no
        // double-tap handling.
        if (zoomableController instanceof DefaultZoomableController) {
            mImageView.setZoomDoubleTabListener(
                    new ZoomDoubleTabListener((DefaultZoomableController) zoomableController));
        }

        Bundle args = getArguments();
        mAttachmentImageWrapper = (AttachmentMessageWrapper<AttachmentImage>) args.getSerializable(ARG_KEY_IMAGE_ATTACHMENT);

        String localFileNameFor = FileUtils.createLocalFileNameFor(mAttachmentImageWrapper.getMessage(),
                FileUtils.IO.READ);
        // Checked once here: the tap listener below is attached only when the file is absent at
        // the moment the view is created.
        boolean fileDownloaded = FileUtils.isFileExists(localFileNameFor);

        updateView(mAttachmentImageWrapper);

        if (!fileDownloaded) {
            // A tap on a not yet downloaded image starts its download
            mImageView.setTapListener(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    getCoreService().getFileDownloadManager().downloadAttach(
                            mAttachmentImageWrapper.getMessage(),
                            getContext(),
                            false, true);

                    return true;
                }
            });
        }

        CharSequence processedDescription = StringUtils.makeFontTips(
                MentionHelper.replaceHashWithSpan(getContext(), mAttachmentImageWrapper.getMessage().getText()),
                false,
                ContextCompat.getColor(getContext(), R.color.text_foreground_color));
        mDescriptionView.setText(processedDescription);
        // TextUtils.isEmpty also treats null as empty, so a message without text hides the caption
        // with GONE and it takes no layout space.
        mDescriptionView.setVisibility(TextUtils.isEmpty(processedDescription) ? View.GONE : View.VISIBLE);

        return view;
    }

    // endregion

    // region Internal methods

    private void updateView(AttachmentMessageWrapper<AttachmentImage> imageAttachmentWrapper) {
        // Prefers the downloaded local file and falls back to the attachment's thumbnail URL. Each
        // call builds a fresh Fresco controller that replaces the one on the view, which is how
        // the download event swaps the thumbnail for the full image.
        String localFileNameFor = FileUtils.createLocalFileNameFor(imageAttachmentWrapper.getMessage(),
                FileUtils.IO.READ);
        boolean fileDownloaded = FileUtils.isFileExists(localFileNameFor);

        Uri resource = null;
        if (fileDownloaded) {
            resource = ImageUtil.getUriForString(localFileNameFor);
        } else {
            resource = ImageUtil.getUriForString(imageAttachmentWrapper.getAttachment().getThumbnailUrl());
        }
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(resource)
                .setAutoPlayAnimations(true)
                .build();
        mImageView.setController(controller);
    }

    // endregion

    // region Overrides of BaseFragment

    @Override
    public void onStart() {
        super.onStart();

        // Registration is tied to the started state, so a download that finishes while the
        // fragment is stopped does not refresh it until its view is created again.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, mirroring the registration after super.onStart.
        getCoreService().getEventBus().unregister(this);

        super.onStop();
    }

    // endregion
}
