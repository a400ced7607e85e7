/*
 * Shows a list that mixes media attachments of messages with text rows, choosing a row layout for
 * each item. getItemViewType maps each item to one of five view types. onCreateViewHolder inflates
 * the matching layout and holder, and onBindViewHolder casts the item back and hands it to that
 * type's bind helper. Image and video rows load thumbnails and take the message id as transition
 * name; audio and document rows get a tinted icon and text. Clicks go to the listener from
 * setOnAttachListener, and text rows report the type from setAttachmentType, so both setters must
 * run before rows are bound.
 */
package com.brivirio.messenger.module.gallery.info;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.DocType;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.extension.attachment.AttachmentBase;
import com.brivirio.messenger.core.extension.attachment.AttachmentFile;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;
import com.brivirio.messenger.core.extension.attachment.AttachmentVideo;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MediaUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FullMediaInfoAdapter
        extends ArrayRecyclerAdapter<Object, FullMediaInfoAdapter.MediaInfoHolder> {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; the two
     * switches must stay in step.
     */
    private static final int VIEW_TYPE_IMAGE = 1;
    private static final int VIEW_TYPE_VIDEO = 2;
    private static final int VIEW_TYPE_AUDIO = 3;
    private static final int VIEW_TYPE_DOCUMENT = 4;
    private static final int VIEW_TYPE_ALL = 5;


    /**
     * Read once from the application's core service when the adapter is created.
     */
    private DesignType mDesignType = BriviRioApplication.getInstance().getCoreService().getDesignType();
    /**
     * Checked only at bind time: rows bound while this is null get no click handler until they are
     * bound again.
     */
    private OnMediaAttachmentClickListener mListener;
    /**
     * Reported by text-row clicks; null until setAttachmentType is called.
     */
    private AttachmentType mAttachmentType;

    /**
     * Items are either AttachmentMessageWrapper instances for media rows or MediaInfoAll instances
     * for text rows.
     */
    public FullMediaInfoAdapter(List<Object> items) {
        super(items);
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a wrapper whose attachment type is IMAGE gives 1 and a MediaInfoAll gives
        // 5. Any other item, or an attachment type not listed, falls through to 0.
        Object mediaInfo = getData().get(position);
        if (mediaInfo instanceof AttachmentMessageWrapper) {
            AttachmentBase attachmentBase = ((AttachmentMessageWrapper) mediaInfo).getAttachment();

            switch (attachmentBase.getType()) {
                case IMAGE:
                    return VIEW_TYPE_IMAGE;
                case VIDEO:
                    return VIEW_TYPE_VIDEO;
                case AUDIO:
                    return VIEW_TYPE_AUDIO;
                case FILE:
                    return VIEW_TYPE_DOCUMENT;
            }
        } else if (mediaInfo instanceof MediaInfoAll) {
            return VIEW_TYPE_ALL;
        }
        return 0;
    }

    /**
     * Each media type has its own layout from the get*Res helpers. The holder constructor binds
     * the row's child views, so the layout must contain every id its holder binds.
     */
    @Override
    public MediaInfoHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_IMAGE:
                return new ImageInfoHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(getImageRes(), parent, false));
            case VIEW_TYPE_VIDEO:
                return new VideoInfoHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(getVideoRes(), parent, false));
            case VIEW_TYPE_AUDIO:
                return new AudioInfoHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(getAudioRes(), parent, false));
            case VIEW_TYPE_DOCUMENT:
                return new DocumentInfoHolder(LayoutInflater
                        .from(parent.getContext())
                        .inflate(getDocumentRes(), parent, false));
            case VIEW_TYPE_ALL:
                View view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_item_all_attachments_date, parent, false);
                view.findViewById(R.id.all_text);

                return new AllHolder(view);
        }
        return null;
    }

    /**
     * Dispatches on the holder class rather than the view type, so each branch assumes the item at
     * pos has the type its holder was created for.
     */
    @Override
    public void onBindViewHolder(MediaInfoHolder holder, final int pos) {
        Context context = holder.itemView.getContext();
        if (holder instanceof ImageInfoHolder) {
            AttachmentMessageWrapper attachment = (AttachmentMessageWrapper) (getData().get(pos));
            ImageInfoHolder imageHolder = (ImageInfoHolder) holder;
            bindImageHolder((ImageInfoHolder) holder, attachment, context);

            // Built outside the listener; each click passes a fresh mutable ArrayList copy that
            // holds only the thumbnail view.
            final List<View> uncastedList = Collections.singletonList(imageHolder.imageThumb);

            if (mListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is read from the data at pos when clicked, using the position
                        // captured when the row was bound.
                        mListener.onMediaAttachmentClick(
                                ((AttachmentMessageWrapper) getData().get(pos)),
                                (ArrayList<View>) new ArrayList<>(uncastedList));
                    }
                });
            }
        } else if (holder instanceof VideoInfoHolder) {
            AttachmentMessageWrapper<AttachmentVideo> attachment = (AttachmentMessageWrapper<AttachmentVideo>) (getData().get(pos));
            VideoInfoHolder videoHolder = (VideoInfoHolder) holder;
            // The message is passed as well, because its id becomes the thumbnail's tag and
            // transition name.
            bindVideoHolder((VideoInfoHolder) holder, (AttachmentVideo) attachment.getAttachment(), attachment.getMessage(), context);

            final List<View> viewList = Collections.singletonList(videoHolder.imageThumb);
            if (mListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onMediaAttachmentClick(
                                ((AttachmentMessageWrapper) getData().get(pos)),
                                (ArrayList<View>) new ArrayList<>(viewList));
                    }
                });

            }
        } else if (holder instanceof AudioInfoHolder) {
            AttachmentMessageWrapper<AttachmentAudio> attachment = (AttachmentMessageWrapper<AttachmentAudio>) (getData().get(pos));

            bindAudioHolder((AudioInfoHolder) holder, (AttachmentAudio) attachment.getAttachment(), context);

            if (mListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Audio and document clicks pass null in place of a view list.
                        mListener.onMediaAttachmentClick(
                                ((AttachmentMessageWrapper) getData().get(pos)),
                                null);
                    }
                });
            }
        } else if (holder instanceof DocumentInfoHolder) {
            AttachmentMessageWrapper<AttachmentFile> attachment = (AttachmentMessageWrapper) (getData().get(pos));

            bindDocumentHolder((DocumentInfoHolder) holder, (AttachmentFile) attachment.getAttachment(), context);
            if (mListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onMediaAttachmentClick(
                                ((AttachmentMessageWrapper) getData().get(pos)),
                                null);
                    }
                });
            }
        } else if (holder instanceof AllHolder) {
            // Text rows show the stored string and, when clicked, report the adapter-wide
            // attachment type rather than the item.
            MediaInfoAll m = (MediaInfoAll) getData().get(pos);
            ((AllHolder) holder).text.setText(m.text);
            if (mListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onAllAttachmentClick(mAttachmentType);
                    }
                });
            }
        }
    }

    /**
     * Picks the icon and fallback label from the audio type. A RECORD with no name shows the mic
     * icon and the audio_type_record string, while a TRACK with a name shows the track icon and
     * that name. The duration comes from the attachment length, formatted through MediaUtil.
     */
    private void bindAudioHolder(AudioInfoHolder audioHolder, AttachmentAudio audio, Context context) {
        int imageRes = 0;
        String audioName = "";
        switch (audio.getAudioType()) {
            case RECORD:
                imageRes = R.drawable.ic_mic_info_vector;
                audioName = context.getString(R.string.audio_type_record);
                break;
            case TRACK:
                imageRes = R.drawable.ic_audio_track_info_vector;
                audioName = context.getString(R.string.audio_type_track);
                break;
        }
        // Copying the constant state and mutating gives a private drawable, so the tint does not
        // carry over to other users of the same resource.
        Drawable audioIcon = ContextCompat
                .getDrawable(context, imageRes)
                .getConstantState().newDrawable().mutate();
        DrawableCompat
                .setTint(audioIcon, ContextCompat.getColor(context, R.color.colorPrimaryDark));
        audioHolder.audioIcon.setImageDrawable(audioIcon);
        audioHolder.audioDuration.setText(MediaUtil
                .getStringDuration(audio.getLength()));
        audioHolder.audioName.setText((audio.getName() != null) ? audio.getName() : audioName);
    }

    /**
     * Tints one document icon by the DocType found from the file name. When DocType finds no type,
     * the tint is the second_dark color.
     */
    private void bindDocumentHolder(DocumentInfoHolder documentHolder, AttachmentFile file, Context context) {
        DocType docType = DocType.getTypeByName(file.getName());

        // Holds a resolved color int, which is what setTint takes.
        int tintResId = ContextCompat
                .getColor(context, (docType == null) ? R.color.second_dark : docType.getColorResId());

        Drawable documentIcon = ContextCompat
                .getDrawable(context, R.drawable.ic_document_vector)
                .getConstantState().newDrawable().mutate();
        DrawableCompat
                .setTint(documentIcon, tintResId);
        documentHolder.documentIcon.setImageDrawable(documentIcon);
        documentHolder.documentName.setText(file.getName());
    }

    /**
     * Shows the formatted length, loads the thumbnail URL through a new Fresco controller, and
     * tags the thumbnail with the message id.
     */
    private void bindVideoHolder(VideoInfoHolder videoHolder, AttachmentVideo video, Message message, Context context) {
        videoHolder.videoDuration.setText(MediaUtil
                .getStringDuration(video.getLength()));
        AbstractDraweeController imageController = Fresco.newDraweeControllerBuilder()
                .setUri(ImageUtil.getUriForString(video.getThumbnailUrl()))
                .build();
        videoHolder.imageThumb.setController(imageController);
        videoHolder.imageThumb.setLegacyVisibilityHandlingEnabled(true);
        videoHolder.imageThumb.setTag(message.getId());
        // Image rows use the same transition name scheme: the message id as text.
        ViewCompat.setTransitionName(videoHolder.imageThumb, message.getId().toString());
    }

    /**
     * Prefers the local copy: the path is built from the message for reading, and only when no
     * file exists there is the attachment's thumbnail URL loaded. Both are requested at 512 by
     * 512.
     */
    private void bindImageHolder(ImageInfoHolder imageInfoHolder, final AttachmentMessageWrapper<AttachmentBase> attachment, Context context) {
        String imagePath = FileUtils.createLocalFileNameFor(attachment.getMessage(), FileUtils.IO.READ);
        if (FileUtils.isFileExists(imagePath)) {
            BriviRioApplication.getImageLoader().displayImage(imagePath, imageInfoHolder.imageThumb, false, null, new ImageSize(512, 512), true);
        } else {
            // This fallback casts to AttachmentImage, so a wrapper shown in an image row must hold
            // one.
            AttachmentImage attachmentImage = (AttachmentImage) attachment.getAttachment();
            BriviRioApplication.getImageLoader().displayImage(attachmentImage.getThumbnailUrl(), imageInfoHolder.imageThumb, false, null, new ImageSize(512, 512), true);
        }
        imageInfoHolder.imageThumb.setLegacyVisibilityHandlingEnabled(true);
        ViewCompat.setTransitionName(imageInfoHolder.imageThumb, attachment.getMessage().getId().toString());
    }

    /**
     * Layout ids for the four media row types, used only by onCreateViewHolder.
     */
    private int getImageRes() {
        return R.layout.list_item_media_info_image_all;
    }

    private int getVideoRes() {
        return R.layout.list_item_media_info_video_all;
    }

    private int getAudioRes() {
        return R.layout.list_item_media_info_audio_all;
    }

    private int getDocumentRes() {
        return R.layout.list_item_media_info_document_all;
    }

    /**
     * Must be set before rows are bound, since onBindViewHolder attaches click handlers only when
     * a listener exists.
     */
    public void setOnAttachListener(OnMediaAttachmentClickListener listener) {
        mListener = listener;
    }

    class ImageInfoHolder extends MediaInfoHolder {
        @Bind(R.id.thumb)
        SimpleDraweeView imageThumb;

        public ImageInfoHolder(final View itemView) {
            super(itemView);
        }
    }

    class AudioInfoHolder extends MediaInfoHolder {
        @Bind(R.id.audioIcon)
        ImageView audioIcon;
        @Bind(R.id.audioDuration)
        TextView audioDuration;
        @Bind(R.id.audioName)
        TextView audioName;

        public AudioInfoHolder(View itemView) {
            super(itemView);
        }
    }

    class VideoInfoHolder extends MediaInfoHolder {
        @Bind(R.id.thumb)
        SimpleDraweeView imageThumb;
        @Bind(R.id.attachmentInfoString)
        TextView videoDuration;

        public VideoInfoHolder(View itemView) {
            super(itemView);
        }
    }

    class DocumentInfoHolder extends MediaInfoHolder {
        @Bind(R.id.documentIcon)
        ImageView documentIcon;
        @Bind(R.id.documentName)
        TextView documentName;

        public DocumentInfoHolder(View itemView) {
            super(itemView);
        }
    }

    class MediaInfoHolder extends RecyclerView.ViewHolder {
        public MediaInfoHolder(View itemView) {
            super(itemView);
            // This fills the subclass @Bind fields during super(). Subclass fields must therefore
            // have no initializers, which would run afterwards and overwrite the bound views.
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Its text field is declared after the constructor but is still filled by the base
     * constructor's bind call.
     */
    class AllHolder extends MediaInfoHolder {

        public AllHolder(View itemView) {
            super(itemView);
        }

        @Bind(R.id.all_text)
        TextView text;

    }

    /**
     * A text row item; AllHolder shows its text unchanged.
     */
    public static class MediaInfoAll {
        public String text;

        public MediaInfoAll(String s) {
            text = s;
        }
    }

    /**
     * Value passed to onAllAttachmentClick when a text row is clicked.
     */
    public void setAttachmentType(AttachmentType type) {
        mAttachmentType = type;
    }
}
