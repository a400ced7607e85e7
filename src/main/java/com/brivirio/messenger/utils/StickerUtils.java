/*
 * Provides helpers for sticker packs and sticker images, built on the StickerManager reached
 * through the application's core service. Pack checks look up the local copy by server id, so paid
 * status comes from the stored record, while price alone decides whether a pack is free. Images
 * load with Glide, trying the local icon file first and falling back once to the remote icon link.
 * loadStickerIfNeed either shows a stored icon or starts an async download, and sticker server ids
 * also map to single Unicode characters.
 */
package com.brivirio.messenger.utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.common.db.StickerPack;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiSticker;
import com.brivirio.messenger.common.server.facade.impl.sticker.ApiStickerPack;
import com.brivirio.messenger.core.extension.attachment.AttachmentStickerV2;
import com.brivirio.messenger.core.manager.StickerManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import org.slf4j.Logger;

public class StickerUtils {

    private static final Logger logger = LoggerProvider.getLogger(StickerUtils.class.getSimpleName());

    public static boolean hasLocally(ApiStickerPack stickerPack) {
        StickerPack localStickerPack = BriviRioApplication.getInstance().getCoreService().getStickerManager().getStickerPackByServerId(stickerPack.getId());
        return localStickerPack != null;
    }

    /**
     * A pack not stored locally counts as unpaid; otherwise the stored flag decides.
     */
    public static boolean isPayed(ApiStickerPack stickerPack) {
        StickerPack localStickerPack = BriviRioApplication.getInstance().getCoreService().getStickerManager().getStickerPackByServerId(stickerPack.getId());
        if (localStickerPack == null) {
            return false;
        } else {
            return localStickerPack.getIsPayed();
        }
    }

    /**
     * The passed object's own flag is not read. The manager is queried again by its server id, so
     * the stored record wins.
     */
    public static boolean isPayed(StickerPack stickerPack) {
        StickerPack localStickerPack = BriviRioApplication.getInstance().getCoreService().getStickerManager().getStickerPackByServerId(stickerPack.getServerId());
        if (localStickerPack == null) {
            return false;
        } else {
            return localStickerPack.getIsPayed();
        }
    }

    public static boolean isFree(ApiStickerPack stickerPack) {
        // The null check has to come first, because comparing the price with 0 unboxes it.
        return stickerPack.getPrice() == null || stickerPack.getPrice() == 0;
    }

    public static boolean isFree(StickerPack stickerPack) {
        return stickerPack.getPrice() == null || stickerPack.getPrice() == 0;
    }

    public static void loadStickerImage(final ImageView imageView, final Sticker sticker) {
        loadStickerImage(imageView, sticker, true);
    }

    public static void loadStickerImage(final ImageView imageView, final Sticker sticker, final boolean shouldLoadAgain) {
        // With shouldLoadAgain true the source is the local icon File, and with false it is the
        // remote link. The retry passes false, so a failed link load ends there instead of
        // looping.
        Object source = shouldLoadAgain ? BriviRioApplication.getInstance().getCoreService().getStickerManager().createFileForIcon(sticker) : sticker.getIconLink();
        Glide.with(BriviRioApplication.getInstance())
                .load(source)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if (shouldLoadAgain) {
                            // local file failed, retry with the icon link (posted: Glide takes no
                            // new load from inside its callback)
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadStickerImage(imageView, sticker, false);
                                }
                            });
                        }
                        // Returning false leaves failure handling to Glide, so the target still
                        // gets its normal error callback.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(imageView);
    }

    /**
     * API stickers are loaded straight from their link, with no local file and no fallback.
     */
    public static void loadStickerImage(final ImageView imageView, final ApiSticker sticker) {
        Glide.with(BriviRioApplication.getInstance())
                .load(sticker.getIconLink())
                .into(imageView);
    }

    public static void loadStickerIfNeed(ImageView imageView, AttachmentStickerV2 attachment) {
        StickerManager stickerManager = BriviRioApplication.getInstance().getCoreService().getStickerManager();
        // Continues only when loadStickerPackIfNeed returns true.
        if (stickerManager.loadStickerPackIfNeed(attachment.getStickerPackId(), attachment.getStickerId())) {
            Sticker sticker = stickerManager.find(attachment.getStickerPackId(), attachment.getStickerId());
            if (sticker != null) {
                File file = stickerManager.createFileForIcon(sticker);
                // When the icon file exists, it is shown through the file-first loader. Otherwise
                // an async download starts and the view is left as it is.
                if (file.exists()) {
                    loadStickerImage(imageView, sticker);
                } else {
                    stickerManager.downloadStickerIfNeedAsync(sticker);
                }

            } else {
                logger.error("sticker pack id {}, sticker id {}: is null", attachment.getStickerPackId(), attachment.getStickerId());
            }
        }
    }

    public static String generateUnicodeForSticker(Sticker sticker) {
        return generateUnicodeForSticker(sticker.getServerId());
    }

    public static String generateUnicodeForSticker(long stickerServerId) {
        // The code point is the server id plus 130000, so id 5 gives 130005. That lies above the
        // 16-bit range, so the String holds a surrogate pair of two chars. Ids above 984111 exceed
        // the Unicode maximum 0x10FFFF and make the constructor throw IllegalArgumentException.
        int [] codePoint = { (int)(stickerServerId + 130000) };
        String emojiString = new String(codePoint,0,codePoint.length);
        return emojiString;
    }

    public static int getStickerDrawable(String stickerUnicode){
        // The argument is not read; every sticker string maps to the same drawable.
        return R.drawable.ic_logo_shadow;
    }

}
