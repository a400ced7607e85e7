/*
 * Shows the file picker's mixed list in a RecyclerView, where String entries become section header
 * rows and FileItem entries become file rows with an icon, title, subtitle and extension badge.
 * Each row's view type comes from the class of its list entry, and onBindViewHolder then fills the
 * matching holder. Taps and long presses go to a FileItemListener, and in multi-choice mode a tap
 * is reported as a check. The selection list is held by reference, so the owner changes it and
 * calls notifyDataSetChanged to redraw the check marks.
 */
package com.brivirio.messenger.module.attach.file;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.module.chat.MessageCheckedLayout;
import com.brivirio.messenger.utils.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

public class FileAdapter extends ArrayRecyclerAdapter<Object, RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_FILE = 1;

    private ImageLoader mImageLoader;

    /**
     * The adapter only reads this list, checking each bound file row against it.
     */
    private List<FileItem> mSelectedItems = new ArrayList<>();

    private FileItemListener mFileItemListener;

    private boolean mIsMultiChoiceMode;

    public FileAdapter(List<Object> data) {
        super(data);
        mImageLoader = BriviRioApplication.getImageLoader();
    }

    public void setFileItemListener(FileItemListener fileItemListener) {
        mFileItemListener = fileItemListener;
    }

    /**
     * Keeps the caller's list itself, so the caller's later additions and removals show on the
     * next bind.
     */
    public void setSelectedItems(List<FileItem> selectedItems) {
        mSelectedItems = selectedItems;
    }

    public boolean isMultiChoiceModeEnabled() {
        return mIsMultiChoiceMode;
    }

    /**
     * Rows already bound follow the new value on their next tap, because the click listener reads
     * this field when the tap happens.
     */
    public void setMultiChoiceMode(boolean multiChoiceMode) {
        mIsMultiChoiceMode = multiChoiceMode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_FILE:
                return new FileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_file, parent, false));
            case TYPE_HEADER:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false));
        }

        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // Strings map to header rows and FileItems to file rows, so a list ["Recent", item] gives
        // types 0 then 1.
        Object object = getItemAtPosition(position);
        if (object instanceof String) {
            return TYPE_HEADER;
        } else if (object instanceof FileItem) {
            return TYPE_FILE;
        }

        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();

        Object object = getItemAtPosition(position);
        if (object instanceof FileItem) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;

            final FileItem model = (FileItem) object;

            fileViewHolder.title.setText(model.getTitle());
            fileViewHolder.subTitle.setText(model.getSubTitle());

            String extension = "";
            if (!TextUtils.isEmpty(model.getExtension())) {
                // Upper-cases the extension and keeps at most four characters, so "pdf" shows as
                // "PDF" and "markdown" as "MARK".
                extension = model.getExtension().toUpperCase().substring(0, Math.min(model.getExtension().length(), 4));
            }

            fileViewHolder.extension.setText(extension);

            // A non-zero icon is a drawable resource id, drawn small with the badge hidden.
            // Otherwise the icon takes the square file_picker_size and shows either a thumbnail or
            // the extension badge.
            if (model.getIcon() != 0) {
                fileViewHolder.icon.getLayoutParams().width = AndroidUtil.dp(context, 18.3f);
                fileViewHolder.icon.getLayoutParams().height = AndroidUtil.dp(context, 15.7f);
                fileViewHolder.icon.requestLayout();
                fileViewHolder.icon.setImageResource(model.getIcon());
                fileViewHolder.extension.setVisibility(View.GONE);
            } else {
                int size = context.getResources().getDimensionPixelSize(R.dimen.file_picker_size);
                fileViewHolder.icon.getLayoutParams().width = size;
                fileViewHolder.icon.getLayoutParams().height = size;
                fileViewHolder.icon.requestLayout();
                // Clearing the drawable keeps a recycled row from still showing the previous row's
                // image when this item has no thumbnail.
                fileViewHolder.icon.setImageDrawable(null);
                if (TextUtils.isEmpty(model.getThumb())) {
                    fileViewHolder.extension.setVisibility(View.VISIBLE);
                } else {
                    mImageLoader.displayImage(model.getThumb(), fileViewHolder.icon);
                    fileViewHolder.extension.setVisibility(View.GONE);
                }
            }

            // The listeners are set again on every bind so that they capture this row's model.
            // mFileItemListener is used without a null check, so it must be set before any row can
            // be tapped.
            fileViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsMultiChoiceMode) {
                        mFileItemListener.onFileItemChecked(model);
                    } else {
                        mFileItemListener.onFileItemClick(model);
                    }
                }
            });

            fileViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mFileItemListener.onFileItemLongClick(model);
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            });

            // The row's root view must be a MessageCheckedLayout. Its checked state comes from
            // whether the shared selection list contains the model.
            int color = ContextCompat.getColor(context, R.color.briviRioPurple);
            ((MessageCheckedLayout) fileViewHolder.itemView).setColor(color);
            ((MessageCheckedLayout) fileViewHolder.itemView).setChecked(mSelectedItems.contains(model));
        } else if (object instanceof String) {
            ((HeaderViewHolder) holder).header.setText((String) object);
        }
    }

    class FileViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.icon)
        BrivirioImageView icon;

        @Bind(R.id.title)
        TextView title;
        @Bind(R.id.subtitle)
        TextView subTitle;
        @Bind(R.id.extension)
        TextView extension;

        public FileViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.header)
        TextView header;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
