/*
 * Turns picked or captured images into upright, size-limited JPEG files and makes blurred
 * backgrounds from bitmaps. The choosers pair a gallery picker with a camera intent that writes to
 * FileUtils.getPhotoOutputUri(). decodeFile and compressImage both run decodeScaled and then
 * writeJpeg. decodeScaled reads the bounds, subsamples with calculateInSampleSize and applies one
 * matrix for the remaining scale and the EXIF rotation. Blurring shrinks the bitmap, then
 * alternates horizontal and vertical box passes over int arrays.
 */
package com.brivirio.messenger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Image helpers: picking, decoding, compressing and blurring.
 */
public class ImageUtil {

    /**
     * Longest side of images compressed for sending, in pixels.
     */
    public static final int MAX_IMAGE_SIZE = 1920;
    /**
     * JPEG quality of images compressed for sending.
     */
    public static final int COMPRESS_QUALITY = 85;

    /**
     * The bitmap is first shrunk by the downscale factor, then each box pass averages up to 2 *
     * radius + 1 pixels per axis. Example: a 1080 x 1920 source is blurred at 270 x 480 with
     * windows of up to 17 pixels. The call variant works at 135 x 240 with windows of up to 25.
     */
    private static final int BLUR_RADIUS = 8;
    private static final int BLUR_DOWNSCALE = 4;
    private static final int CALL_BLUR_RADIUS = 12;
    private static final int CALL_BLUR_DOWNSCALE = 8;
    /**
     * Black drawn over call backgrounds, 0..255.
     */
    private static final int CALL_DARKEN_ALPHA = 100;

    private static final Logger logger = LoggerProvider.getLogger(ImageUtil.class);

    private ImageUtil() {
    }

    // ---------------------------------------------------------------- uris and types

    /**
     * A local path ("/sdcard/a.jpg") becomes a file URI, anything else is parsed as a URI. Null or
     * empty gives null.
     */
    public static Uri getUriForString(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("/")) {
            return Uri.fromFile(new File(path));
        }
        return Uri.parse(path);
    }

    /**
     * True for a path or URI string ending in ".gif", or for a local file whose content starts with
     * the GIF signature.
     */
    public static boolean isGIF(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String clean = path;
        // The query is cut off first so that "photo.gif?w=200" still matches the extension test,
        // which Locale.US lower-casing makes case blind.
        int query = clean.indexOf('?');
        if (query >= 0) {
            clean = clean.substring(0, query);
        }
        if (clean.toLowerCase(Locale.US).endsWith(".gif")) {
            return true;
        }
        String localPath = clean.startsWith("file://") ? Uri.parse(clean).getPath() : clean;
        if (localPath == null || !localPath.startsWith("/")) {
            return false;
        }
        File file = new File(localPath);
        if (!file.isFile()) {
            return false;
        }
        byte[] header = new byte[4];
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // A file shorter than four bytes, or a read that returns fewer, gives false.
            return is.read(header) == 4 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8';
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(is);
        }
    }

    public static int rgb2color(int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }

    // ---------------------------------------------------------------- choosers

    public static void selectImage(Activity activity, int requestCode) {
        selectImage(activity, requestCode, null);
    }

    /**
     * Lets the user pick an image from the gallery or take a photo. The photo is written to
     * FileUtils.getPhotoOutputUri(), so a result without data means the camera was used. extra,
     * when not null, is offered as one more choice (for example a screen that deletes the current
     * image).
     */
    public static void selectImage(Activity activity, int requestCode, Intent extra) {
        activity.startActivityForResult(createImageChooser(activity, extra), requestCode);
    }

    public static void selectImage(Fragment fragment, int requestCode) {
        selectImage(fragment, requestCode, null);
    }

    public static void selectImage(Fragment fragment, int requestCode, Intent extra) {
        // requireContext fails when the fragment is not attached, so this must be called while it
        // is; the result goes to the fragment's onActivityResult.
        fragment.startActivityForResult(createImageChooser(fragment.requireContext(), extra), requestCode);
    }

    private static Intent createImageChooser(Context context, Intent extra) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);

        List<Intent> initial = new ArrayList<>();
        Intent camera = createCameraIntent(context);
        if (camera != null) {
            initial.add(camera);
        }
        if (extra != null) {
            initial.add(extra);
        }
        // The camera and the extra intent go in as EXTRA_INITIAL_INTENTS so they are listed beside
        // the gallery apps; with neither, the chooser holds only the picker. The null title leaves
        // the title to the system.
        Intent chooser = Intent.createChooser(pick, null);
        if (!initial.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial.toArray(new Parcelable[0]));
        }
        return chooser;
    }

    /**
     * The camera intent writing to FileUtils.getPhotoOutputUri(), or null when there is no camera
     * app or the file can't be shared with it.
     */
    private static Intent createCameraIntent(Context context) {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager pm = context.getPackageManager();
        // Without a package manager or an app that handles ACTION_IMAGE_CAPTURE, the camera choice
        // is left out rather than offered and failing.
        if (pm == null || camera.resolveActivity(pm) == null) {
            return null;
        }
        Uri output = FileUtils.getPhotoOutputUri();
        // When AndroidUtil.isGreaterOrN() holds, the file URI is swapped for a content URI of the
        // FileProvider with authority "<package>.provider", and the camera app gets read and write
        // grants for it. getUriForFile throws IllegalArgumentException for paths outside the
        // provider's roots, and the camera choice is then dropped.
        if (AndroidUtil.isGreaterOrN()) {
            try {
                output = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                        new File(output.getPath()));
            } catch (IllegalArgumentException e) {
                logger.error("camera output can't be shared", e);
                return null;
            }
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return camera;
    }

    /**
     * A chooser of audio files (any app that opens audio/*).
     */
    public static Intent prepareAudioChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return Intent.createChooser(intent, activity.getString(R.string.media_type_audios));
    }

    // ---------------------------------------------------------------- decode and compress

    /**
     * Largest power of two that keeps the decoded image at least reqWidth x reqHeight.
     */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Both halves must stay at or above the limit, so the shorter side decides. Example with a
        // 1920 x 1920 limit: 4000 x 3000 has halves 2000 x 1500, and 1500 < 1920 keeps the size at
        // 1. 8000 x 6000 doubles once to 2, stops at 3000 / 2 = 1500, and decodes at 4000 x 3000.
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes the image file scaled down to fit maxWidth x maxHeight, turned upright by its EXIF
     * orientation, and writes it as a JPEG into cacheDir. Starting at quality, the quality drops
     * in steps of 10 (down to 10) until the file is at most maxSizeKb kilobytes. Returns the path
     * of the new file, or null when the image can't be decoded or written.
     */
    public static String decodeFile(File file, int maxWidth, int maxHeight, long maxSizeKb, int quality, File cacheDir) {
        // The decoded bitmap is recycled in finally, also when writing fails, so it must not be
        // used after this method returns.
        Bitmap bitmap = decodeScaled(file.getAbsolutePath(), maxWidth, maxHeight);
        if (bitmap == null) {
            return null;
        }
        File out = new File(cacheDir, "decoded_" + UUID.randomUUID() + ".jpg");
        try {
            int q = quality;
            writeJpeg(bitmap, out, q);
            // Each round overwrites the same file, so out.length() is the size at the current
            // quality. Example from 85: the steps are 75, 65, ..., 15 and then 5, since 15 is
            // still above 10; from 90 the loop ends at 10. The last file is returned even when it
            // still exceeds maxSizeKb.
            while (out.length() > maxSizeKb * 1024 && q > 10) {
                q -= 10;
                writeJpeg(bitmap, out, q);
            }
            return out.getAbsolutePath();
        } catch (IOException e) {
            logger.error("decodeFile {}", file, e);
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Compresses the image for sending into a new file of the temporary folder. See the overload.
     */
    public static String compressImage(Context context, Uri uri) throws IOException {
        File out = new File(FileUtils.getTmpFolder(), "compressed_" + UUID.randomUUID() + ".jpg");
        return compressImage(context, uri, out.getAbsolutePath());
    }

    /**
     * Reads the image (file or content URI), scales it down to MAX_IMAGE_SIZE on its longer side,
     * turns it upright and writes it as a JPEG of quality COMPRESS_QUALITY to destinationPath.
     * Returns destinationPath.
     *
     * @throws IOException when the image can't be read, decoded or written
     */
    public static String compressImage(Context context, Uri uri, String destinationPath) throws IOException {
        // A URI without a scheme or with scheme "file" is read from its path directly. Other
        // schemes go through FileUtils.getOrCreateRealPathFromURI, and a null from it becomes an
        // IOException.
        String sourcePath = "file".equals(uri.getScheme()) || uri.getScheme() == null
                ? uri.getPath()
                : FileUtils.getOrCreateRealPathFromURI(context, uri);
        if (sourcePath == null) {
            throw new IOException("Can't read " + uri);
        }
        Bitmap bitmap = decodeScaled(sourcePath, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
        if (bitmap == null) {
            throw new IOException("Can't decode " + uri);
        }
        try {
            File out = new File(destinationPath);
            File parent = out.getParentFile();
            // Missing parent folders are created so writeJpeg can open the target; if creation
            // fails, opening the stream throws.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            writeJpeg(bitmap, out, COMPRESS_QUALITY);
            return out.getAbsolutePath();
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Decodes with the largest sample size that keeps at least maxWidth x maxHeight, scales the
     * rest of the way so the image fits in maxWidth x maxHeight, and applies the EXIF rotation.
     */
    private static Bitmap decodeScaled(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the dimensions; a file that can't be decoded leaves them
        // non-positive and gives null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        // Power-of-two sampling may leave the bitmap too large. Example: 4000 x 3000 decoded at
        // size 1 into 1920 x 1920 gives scale min(0.48, 0.64) = 0.48, so 1920 x 1440. The fit is
        // checked on the stored, unrotated dimensions.
        float scale = Math.min(1f, Math.min((float) maxWidth / decoded.getWidth(), (float) maxHeight / decoded.getHeight()));
        if (scale < 1f) {
            matrix.postScale(scale, scale);
        }
        // Scale and rotation share one matrix, so at most one extra bitmap is created; the scale
        // is applied before the rotation.
        int degrees = getExifRotation(path);
        if (degrees != 0) {
            matrix.postRotate(degrees);
        }
        if (matrix.isIdentity()) {
            return decoded;
        }
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // createBitmap can return its input unchanged, so the decoded bitmap is recycled only when
        // a new one was made.
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }

    private static int getExifRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three pure rotations are handled; a missing tag, ORIENTATION_NORMAL,
            // mirrored orientations and an unreadable file all give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static void writeJpeg(Bitmap bitmap, File out, int quality) throws IOException {
        // FileOutputStream truncates an existing file, which the quality loop in decodeFile relies
        // on. A false from compress becomes an IOException, and the stream is closed in either
        // case.
        OutputStream os = new FileOutputStream(out);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                throw new IOException("Can't write " + out);
            }
        } finally {
            os.close();
        }
    }

    // ---------------------------------------------------------------- blur

    /**
     * A blurred copy of the bitmap, at a quarter of its size; the source is left untouched.
     */
    public static Bitmap blurBitmap(Bitmap source) {
        return blur(source, BLUR_DOWNSCALE, BLUR_RADIUS);
    }

    /**
     * A strongly blurred and darkened copy for the call screen background, at an eighth of the
     * source size.
     */
    public static Bitmap blurBitmapForCall(Bitmap source) {
        Bitmap blurred = blur(source, CALL_BLUR_DOWNSCALE, CALL_BLUR_RADIUS);
        // Black at alpha 100 is drawn over the blurred pixels, darkening them by about 39%. blur
        // always returns a mutable bitmap, which the Canvas requires.
        new Canvas(blurred).drawColor(Color.argb(CALL_DARKEN_ALPHA, 0, 0, 0));
        return blurred;
    }

    /**
     * Scales the source down by downscale and runs three box blur passes of the given radius
     * (close to a Gaussian blur) over it.
     */
    private static Bitmap blur(Bitmap source, int downscale, int radius) {
        // Math.max(1, ...) keeps each side at least one pixel for sources smaller than the
        // downscale factor.
        int width = Math.max(1, source.getWidth() / downscale);
        int height = Math.max(1, source.getHeight() / downscale);
        Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
        // createScaledBitmap can return the source itself when the size is unchanged, or an
        // immutable bitmap. In either case a mutable ARGB_8888 copy is taken, so setPixels never
        // writes into the caller's bitmap.
        Bitmap result = small.isMutable() && small != source ? small : small.copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        // Each pass blurs rows from pixels into buffer and columns from buffer back into pixels,
        // so after every pass the result is in pixels again.
        for (int pass = 0; pass < 3; pass++) {
            boxBlurHorizontal(pixels, buffer, width, height, radius);
            boxBlurVertical(buffer, pixels, width, height, radius);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    private static void boxBlurHorizontal(int[] in, int[] out, int width, int height, int radius) {
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // The window is clipped at the row ends and count tracks how many pixels it holds,
                // so edge pixels average fewer neighbours. Example: radius 8 averages 9 pixels at
                // x = 0 and 17 in the middle.
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, x - radius); k <= Math.min(width - 1, x + radius); k++) {
                    int c = in[row + k];
                    // >>> keeps alpha unsigned; each channel adds at most 255 per pixel, so the
                    // sums can't overflow.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    count++;
                }
                out[row + x] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    private static void boxBlurVertical(int[] in, int[] out, int width, int height, int radius) {
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, y - radius); k <= Math.min(height - 1, y + radius); k++) {
                    int c = in[k * width + x];
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    count++;
                }
                out[y * width + x] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    private static void closeQuietly(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }
}
