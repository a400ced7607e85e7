/*
 * Renders a mixed list of attachment wrappers and MediaInfoAll entries as RecyclerView rows.
 * getItemViewType maps each item to one of five view types by its class and attachment type.
 * onCreateViewHolder inflates a layout chosen by the design type, which is read once at
 * construction. onBindViewHolder sets margins and fills the row through a per-type bind helper.
 * Clicks go to the listener set by setOnAttachListener, and the "all" row passes the type set by
 * setAttachmentType, so both setters should run before rows bind.
 */
package com.brivirio.messenger.module.gallery.info;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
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

/**
 * Items are held as Object so attachment wrappers and MediaInfoAll entries can share one list; the
 * class of the item at each position decides its view type.
 */
public class MediaInfoAdapter extends ArrayRecyclerAdapter<Object, MediaInfoAdapter.MediaInfoHolder> {

    /**
     * View type ids returned by getItemViewType; 0 is returned for anything unmatched and has no
     * case in onCreateViewHolder.
     */
    private static final int VIEW_TYPE_IMAGE = 1;
    private static final int VIEW_TYPE_VIDEO = 2;
    private static final int VIEW_TYPE_AUDIO = 3;
    private static final int VIEW_TYPE_DOCUMENT = 4;
    private static final int VIEW_TYPE_ALL = 5;

    /**
     * Passed unchanged to onAllAttachmentClick; it stays null until setAttachmentType is called.
     */
    private AttachmentType mAttachmentType;
    /**
     * Checked at bind time: rows bound while this is null get no click handler, and setting it
     * later affects only rows bound afterwards.
     */
    private OnMediaAttachmentClickListener mListener;
    /**
     * Read once in the constructor, so a later design change does not alter this adapter's layouts
     * or margins.
     */
    private DesignType mDesignType;

    public MediaInfoAdapter(List<Object> attachmets) {
        super(attachmets);
        mDesignType = BriviRioApplication.getInstance().getCoreService().getDesignType();
    }

    @Override
    public MediaInfoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Each case inflates with attachToRoot false so RecyclerView attaches the view itself;
        // passing the parent still gives RecyclerView layout params, which extend
        // MarginLayoutParams as processMargin requires.
        switch (viewType) {
            case VIEW_TYPE_IMAGE:
                v = LayoutInflater.from(parent.getContext()).inflate(getImageRes(), parent, false);
                return new ImageInfoHolder(v);

            case VIEW_TYPE_VIDEO:
                v = LayoutInflater.from(parent.getContext()).inflate(getVideoRes(), parent, false);
                return new VideoInfoHolder(v);

            case VIEW_TYPE_AUDIO:
                v = LayoutInflater.from(parent.getContext()).inflate(getAudioRes(), parent, false);
                return new AudioInfoHolder(v);

            case VIEW_TYPE_DOCUMENT:
                v = LayoutInflater.from(parent.getContext()).inflate(getDocumentRes(), parent, false);
                return new DocumentInfoHolder(v);

            case VIEW_TYPE_ALL:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_all_attachments, parent, false);
                v.findViewById(R.id.all_text);
                return new AllHolder(v);
        }
        // Reached only for type 0, that is, for an item that is neither a known attachment type
        // nor a MediaInfoAll.
        return null;
    }

    /**
     * BUBBLE, BUSINESS and any other design share the plain layout; only BUSINESSV2 gets the
     * business variant. getVideoRes, getAudioRes and getDocumentRes follow the same split.
     */
    private int getImageRes() {
        switch (mDesignType) {
            case BUBBLE:
            case BUSINESS:
                return R.layout.list_item_media_info_image;

            case BUSINESSV2:
                return R.layout.list_item_media_info_image_business;

            default:
                return R.layout.list_item_media_info_image;
        }
    }

    private int getVideoRes() {
        switch (mDesignType) {
            case BUBBLE:
            case BUSINESS:
                return R.layout.list_item_media_info_video;

            case BUSINESSV2:
                return R.layout.list_item_media_info_video_business;

            default:
                return R.layout.list_item_media_info_video;
        }
    }

    private int getAudioRes() {
        switch (mDesignType) {
            case BUBBLE:
            case BUSINESS:
                return R.layout.list_item_media_info_audio;

            case BUSINESSV2:
                return R.layout.list_item_media_info_audio_business;

            default:
                return R.layout.list_item_media_info_audio;
        }
    }

    private int getDocumentRes() {
        switch (mDesignType) {
            case BUBBLE:
            case BUSINESS:
                return R.layout.list_item_media_info_document;

            case BUSINESSV2:
                return R.layout.list_item_media_info_document_business;

            default:
                return R.layout.list_item_media_info_document;
        }
    }

    /**
     * Dispatches on the holder's class, which onCreateViewHolder picked from getItemViewType, so
     * the cast of the item at position matches the holder. Each branch sets margins, binds content
     * and, if a listener exists, installs a click handler.
     */
    @Override
    public void onBindViewHolder(MediaInfoHolder holder, final int position) {
        Context context = holder.itemView.getContext();
        if (holder instanceof ImageInfoHolder) {
            processMargin(context, holder.itemView, position);
            AttachmentMessageWrapper<AttachmentBase> item = (AttachmentMessageWrapper<AttachmentBase>) getData().get(position);
            final ImageInfoHolder imageInfoHolder = ((ImageInfoHolder) holder);
            bindImageHolder(imageInfoHolder, item, context);

            // The thumbnail is wrapped in an immutable single-element list and copied into a new
            // ArrayList on each click, so the listener gets a mutable list of its own every time.
            final List<View> uncastedList = Collections.<View>singletonList(imageInfoHolder.imageThumb);
            if (mListener != null)
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is fetched when the click happens, using the position captured
                        // when the row was bound.
                        mListener.onMediaAttachmentClick((AttachmentMessageWrapper) getData().get(position), new ArrayList<>(uncastedList));
                    }
                });
        } else if (holder instanceof VideoInfoHolder) {
            processMargin(context, holder.itemView, position);
            AttachmentMessageWrapper<AttachmentVideo> item = (AttachmentMessageWrapper<AttachmentVideo>) getData().get(position);
            VideoInfoHolder videoInfoHolder = ((VideoInfoHolder) holder);
            AttachmentVideo attachmentVideo = item.getAttachment();
            Message message = item.getMessage();
            // Unlike the image branch, the video binder takes the attachment and the message
            // separately; the message supplies the id used for the tag and transition name.
            bindVideoHolder(videoInfoHolder, attachmentVideo, message, context);
            final List<View> uncastedList = Collections.<View>singletonList(videoInfoHolder.imageThumb);
            if (mListener != null)
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onMediaAttachmentClick((AttachmentMessageWrapper) getData().get(position), new ArrayList<>(uncastedList));
                    }
                });
        } else if (holder instanceof AudioInfoHolder) {
            processMargin(context, holder.itemView, position);
            AttachmentMessageWrapper<AttachmentAudio> item = (AttachmentMessageWrapper<AttachmentAudio>) getData().get(position);
            AudioInfoHolder audioInfoHolder = ((AudioInfoHolder) holder);
            AttachmentAudio audio = item.getAttachment();
            bindAudioHolder(audioInfoHolder, audio, context);
            if (mListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Audio and document clicks pass null in place of a view list, since these
                        // rows have no thumbnail view to hand over.
                        mListener.onMediaAttachmentClick((AttachmentMessageWrapper) getData().get(position), null);
                    }
                });
            }
        } else if (holder instanceof DocumentInfoHolder) {
            processMargin(context, holder.itemView, position);
            AttachmentMessageWrapper<AttachmentFile> item = (AttachmentMessageWrapper<AttachmentFile>) getData().get(position);
            DocumentInfoHolder documentInfoHolder = ((DocumentInfoHolder) holder);
            AttachmentFile document = item.getAttachment();
            bindDocumentHolder(documentInfoHolder, document, context);

            if (mListener != null)
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onMediaAttachmentClick((AttachmentMessageWrapper) getData().get(position), null);
                    }
                });
        } else if (holder instanceof AllHolder) {
            processMargin(context, holder.itemView, position);
            // A MediaInfoAll item supplies only display text; its click reports the adapter-wide
            // mAttachmentType, not anything taken from the item.
            MediaInfoAll item = (MediaInfoAll) getData().get(position);
            ((AllHolder) holder).text.setText(item.text);
            if (mListener != null)
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onAllAttachmentClick(mAttachmentType);
                    }
                });
        }
    }

    /**
     * Runs only for BUBBLE and BUSINESS: the first item gets padding_extra_small on the left, the
     * last gets it on the right, and every other edge gets padding_2. With 3 items, position 0
     * gets small left and padding_2 right, and position 2 gets padding_2 left and small right; a
     * single item gets small on both sides. Other designs keep the layout's own margins.
     */
    private void processMargin(Context context, View v, int position) {
        if (DesignType.BUBBLE.equals(mDesignType) || DesignType.BUSINESS.equals(mDesignType)) {
            //left
            if (position == 0) {
                ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin =
                        context.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
            } else {
                ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).leftMargin =
                        context.getResources().getDimensionPixelSize(R.dimen.padding_2);
            }
            //right
            if (position == getItemCount() - 1) {
                ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin =
                        context.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
            } else {
                ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).rightMargin =
                        context.getResources().getDimensionPixelSize(R.dimen.padding_2);
            }
        }
    }

    /**
     * The audio type picks both the icon and the fallback label; RECORD and TRACK each set both.
     * For any other type resId stays 0, so setImageResource clears the icon, and the label stays
     * empty.
     */
    private void bindAudioHolder(AudioInfoHolder audioInfoHolder, AttachmentAudio audio, Context context) {

        @DrawableRes int resId = 0;
        String playerType = "";

        switch (audio.getAudioType()) {
            case RECORD:
                resId = R.drawable.ic_mic_info_vector;
                playerType = context.getString(R.string.audio_type_record);
                break;
            case TRACK:
                resId = R.drawable.ic_audio_track_info_vector;
                playerType = context.getString(R.string.audio_type_track);
                break;
        }
        audioInfoHolder.audioIcon.setImageResource(resId);
        audioInfoHolder.audioDuration.setText(MediaUtil.getStringDuration(audio.getLength()));
        // The stored name is shown when present; otherwise the record or track label from
        // resources is shown.
        audioInfoHolder.audioName.setText(audio.getName() != null ? audio.getName() : playerType);
    }

    /**
     * The extension label prefers the DocType's extension, falls back to parsing the file name,
     * and is then upper-cased, so a DocType extension "pdf" reads "PDF". The color comes from the
     * DocType, or second_dark when the name matches none, and tints both the label and the icon.
     */
    private void bindDocumentHolder(DocumentInfoHolder documentInfoHolder, AttachmentFile document, Context context) {
        DocType docType = DocType.getTypeByName(document.getName());

        String documentExtension = docType != null ? docType.getExtension() : "";
        // This fallback also covers a matched DocType whose extension is empty, not only an
        // unknown type.
        if (TextUtils.isEmpty(documentExtension)) {
            documentExtension = FileUtils.getExtension(document.getName());
        }
        if (!TextUtils.isEmpty(documentExtension)) {
            documentExtension = documentExtension.toUpperCase();
        }

        final int colorResId = docType != null ? docType.getColorResId() : R.color.second_dark;
        final int color = ContextCompat.getColor(context, colorResId);

        documentInfoHolder.documentExtension.setTextColor(color);

        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_document_vector);
        // Creating a new drawable from the constant state and then mutating it gives this row its
        // own tint state, so tinting it does not recolor other icons loaded from the same
        // resource.
        icon = icon.getConstantState().newDrawable();
        icon = icon.mutate();
        DrawableCompat.setTint(icon, color);
        documentInfoHolder.documentIcon.setImageDrawable(icon);

        documentInfoHolder.documentExtension.setText(documentExtension);
        documentInfoHolder.documentName.setText(document.getName());
    }

    /**
     * The duration is formatted by MediaUtil from the attachment length. The thumbnail loads
     * through a new Fresco controller built for the thumbnail URL.
     */
    private void bindVideoHolder(VideoInfoHolder videoInfoHolder, AttachmentVideo attachmentVideo, Message message, Context context) {
        videoInfoHolder.videoDuration.setText(MediaUtil.getStringDuration(attachmentVideo.getLength()));

        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(ImageUtil.getUriForString(attachmentVideo.getThumbnailUrl()))
                .build();

        videoInfoHolder.imageThumb.setController(controller);

        videoInfoHolder.imageThumb.setLegacyVisibilityHandlingEnabled(true);
        // The tag and the transition name both come from the message id, as in image rows, so a
        // shared-element transition can find this thumbnail by that id.
        videoInfoHolder.imageThumb.setTag(message.getId());
        ViewCompat.setTransitionName(videoInfoHolder.imageThumb, message.getId().toString());
    }

    /**
     * Shows the message's local file when it exists and otherwise the image attachment's thumbnail
     * URL, requesting 512 by 512 in both cases. The cast to AttachmentImage relies on this holder
     * being created only for IMAGE items.
     */
    private void bindImageHolder(ImageInfoHolder holder, AttachmentMessageWrapper<AttachmentBase> attachment, Context context) {
        String file = FileUtils.createLocalFileNameFor(attachment.getMessage(), FileUtils.IO.READ);
        if (FileUtils.isFileExists(file)) {
            BriviRioApplication.getImageLoader().displayImage(file, holder.imageThumb, false, null, new ImageSize(512, 512), true);
        } else {
            AttachmentImage attachmentImage = (AttachmentImage) attachment.getAttachment();
            BriviRioApplication.getImageLoader().displayImage(attachmentImage.getThumbnailUrl(), holder.imageThumb, false, null, new ImageSize(512, 512), true);
        }
        holder.imageThumb.setLegacyVisibilityHandlingEnabled(true);
        ViewCompat.setTransitionName(holder.imageThumb, attachment.getMessage().getId().toString());
    }

    /**
     * Wrappers map by attachment type and MediaInfoAll maps to VIEW_TYPE_ALL; any other attachment
     * type or object falls through to 0.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getData().get(position);
        if (item instanceof AttachmentMessageWrapper) {
            AttachmentBase attachment = (AttachmentBase) ((AttachmentMessageWrapper) item).getAttachment();
            switch (attachment.getType()) {
                case IMAGE:
                    return VIEW_TYPE_IMAGE;
                case VIDEO:
                    return VIEW_TYPE_VIDEO;
                case AUDIO:
                    return VIEW_TYPE_AUDIO;
                case FILE:
                    return VIEW_TYPE_DOCUMENT;
            }
        } else if (item instanceof MediaInfoAll) {
            return VIEW_TYPE_ALL;
        }

        return 0;
    }

    public void setOnAttachListener(OnMediaAttachmentClickListener listener) {
        mListener = listener;
    }

    public void setAttachmentType(AttachmentType attachmentType) {
        this.mAttachmentType = attachmentType;
    }

    class MediaInfoHolder extends RecyclerView.ViewHolder {

        public MediaInfoHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class ImageInfoHolder extends MediaInfoHolder {
        @Bind(R.id.thumb)
        SimpleDraweeView imageThumb;

        public ImageInfoHolder(View v) {
            super(v);
        }
    }

    /**
     * Shares the thumb id with ImageInfoHolder, so video layouts must provide it too.
     */
    class VideoInfoHolder extends MediaInfoHolder {
        @Bind(R.id.thumb)
        SimpleDraweeView imageThumb;

        @Bind(R.id.attachmentInfoString)
        TextView videoDuration;

        public VideoInfoHolder(View v) {
            super(v);
        }
    }

    class AudioInfoHolder extends MediaInfoHolder {

        @Bind(R.id.audioIcon)
        ImageView audioIcon;

        @Bind(R.id.audioDuration)
        TextView audioDuration;

        @Bind(R.id.audioName)
        TextView audioName;

        public AudioInfoHolder(View v) {
            super(v);
        }
    }

    class DocumentInfoHolder extends MediaInfoHolder {

        @Bind(R.id.documentIcon)
        ImageView documentIcon;

        @Bind(R.id.documentExtension)
        TextView documentExtension;

        @Bind(R.id.documentName)
        TextView documentName;

        public DocumentInfoHolder(View v) {
            super(v);
        }
    }

    class AllHolder extends MediaInfoHolder {

        @Bind(R.id.all_text)
        TextView text;

        public AllHolder(View v) {
            super(v);
        }
    }

    /**
     * Item type for the "all" row; its text is shown as given and is a public, mutable field.
     */
    public static class MediaInfoAll {
        public MediaInfoAll(String text) {
            this.text = text;
        }

        public String text;
    }

}
