/*
 * Adds ICO support to Fresco's pipeline. FormatChecker recognizes the data by a fixed signature at
 * its start and reports the shared ICO format. Decoder then turns such data into a
 * CloseableStaticBitmap using ico4a's ICODecoder. Fresco's custom-format API links a checker and a
 * decoder through the same ImageFormat object, which is why both refer to ICO.
 */
package com.brivirio.messenger.common.ext;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatCheckerUtils;
import com.facebook.imagepipeline.bitmaps.SimpleBitmapReleaser;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.decoder.ImageDecoder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;

import divstar.ico4a.codec.ico.ICODecoder;

public class IcoFormat {

    /**
     * The format's name and file extension; determineFormat returns this one shared instance on a
     * match.
     */
    public static final ImageFormat ICO = new ImageFormat("ICO", "ico");

    public static class FormatChecker implements ImageFormat.FormatChecker {
        /**
         * Signature compared with the first bytes of the data; its length also tells Fresco how
         * many bytes to read before calling determineFormat.
         */
        private static final byte[] HEADER ={
                (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00
        };

        @Override
        public int getHeaderSize() {
            return HEADER.length;
        }

        @Nullable
        @Override
        public ImageFormat determineFormat(final byte[] headerBytes, final int headerSize) {
            // With fewer bytes than the signature the data cannot match, so null is returned,
            // meaning the data is not recognized as ICO.
            if (headerSize < getHeaderSize()) {
                return null;
            }
            if (ImageFormatCheckerUtils.startsWithPattern(headerBytes, HEADER)) {
                return ICO;
            }
            return null;
        }
    }

    public static class Decoder implements ImageDecoder {

        @Override
        public CloseableImage decode(
                EncodedImage encodedImage,
                int length,
                QualityInfo qualityInfo,
                ImageDecodeOptions options) {

            CloseableStaticBitmap ico = null;
            // Any exception while reading, including get(0) on an empty image list, is caught and
            // leaves ico null, and that null is what the decoder returns.
            try {
                // Only the first of the images ICODecoder reads from the stream is kept.
                Bitmap firstImage = (Bitmap) ICODecoder.read(encodedImage.getInputStream()).get(0);
                // Full quality and rotation 0 are reported for the resulting bitmap.
                ico = new CloseableStaticBitmap(firstImage, SimpleBitmapReleaser.getInstance(), ImmutableQualityInfo.FULL_QUALITY, 0);
            } catch (Exception e){
            }
            return ico;
        }
    }
}
