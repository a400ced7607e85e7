// Stand-in for the library me.littlecheesecake.croplayout (not served by any registry here),
// written from the callers in this tree: only the members they use.
package me.littlecheesecake.croplayout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import me.littlecheesecake.croplayout.model.ScalableBox;

/**
 * An image loaded from a file plus its crop box. The box is kept in pixels of the image;
 * getViewWidth/getViewHeight give the size the image is shown at, 0 until an EditPhotoView has
 * laid it out.
 */
public class EditableImage {

    private Bitmap mOriginalImage;
    private ScalableBox mBox;
    private int mViewWidth;
    private int mViewHeight;

    /**
     * @throws IllegalArgumentException when the file cannot be decoded
     */
    public EditableImage(String localPath) {
        mOriginalImage = BitmapFactory.decodeFile(localPath);
        if (mOriginalImage == null) {
            throw new IllegalArgumentException("cannot decode image " + localPath);
        }
    }

    public ScalableBox getBox() {
        return mBox;
    }

    public void setBox(ScalableBox box) {
        mBox = box;
    }

    public int getViewWidth() {
        return mViewWidth;
    }

    public int getViewHeight() {
        return mViewHeight;
    }

    void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
    }

    /**
     * Width and height of the image in pixels.
     */
    public int[] getActualSize() {
        return new int[]{mOriginalImage.getWidth(), mOriginalImage.getHeight()};
    }

    Bitmap getOriginalImage() {
        return mOriginalImage;
    }

    /**
     * Turns the image 90 degrees clockwise; the box is reset to the whole image.
     */
    void rotateOriginalImage() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(mOriginalImage, 0, 0, mOriginalImage.getWidth(), mOriginalImage.getHeight(), matrix, true);
        if (rotated != mOriginalImage) {
            mOriginalImage.recycle();
        }
        mOriginalImage = rotated;
        mBox = new ScalableBox(0, 0, rotated.getWidth(), rotated.getHeight());
    }

    /**
     * Writes the part of the image inside the box as JPEG to folder/fileName. A box with no area
     * crops nothing away. Returns the written path, or null when writing failed.
     */
    public String cropOriginalImage(String folderPath, String fileName) {
        int width = mOriginalImage.getWidth();
        int height = mOriginalImage.getHeight();
        int x1 = 0;
        int y1 = 0;
        int x2 = width;
        int y2 = height;
        if (mBox != null) {
            x1 = clamp(Math.min(mBox.getX1(), mBox.getX2()), width);
            x2 = clamp(Math.max(mBox.getX1(), mBox.getX2()), width);
            y1 = clamp(Math.min(mBox.getY1(), mBox.getY2()), height);
            y2 = clamp(Math.max(mBox.getY1(), mBox.getY2()), height);
            if (x2 - x1 <= 0 || y2 - y1 <= 0) {
                x1 = 0;
                y1 = 0;
                x2 = width;
                y2 = height;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(mOriginalImage, x1, y1, x2 - x1, y2 - y1);
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (cropped != mOriginalImage) {
                cropped.recycle();
            }
        }
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
