/*
 * Shadows Camera so that open records the camera in sOpened and gives it three preview sizes. show
 * draws a bitmap, centred and scaled, as a greyscale NV21 frame at the current preview size, then
 * hands it to that camera's preview callback. show reads sOpened, so a camera must be opened
 * first, and each call advances the shared frame counter to the next scale. The nested Preview
 * shadow gives a SurfaceView a holder with a surface. It fires that holder's created and changed
 * callbacks after the first layout with a non-zero size.
 */
package com.brivirio.messenger;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The device's camera as the host answers it: Robolectric's camera, which also keeps the camera
 * that the app opened, so that a picture held before its lens reaches the app as a preview frame
 * (NV21, the camera's preview size, the picture in the middle of the view).
 */
@Implements(Camera.class)
public class HostCamera extends ShadowCamera {

    private static Camera sOpened;

    @Implementation
    protected static Camera open() {
        // The no-argument form goes through the same setup with camera 0.
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        // Each open replaces sOpened, so show always feeds the most recently opened camera.
        sOpened = ShadowCamera.open(cameraId);
        Camera.Parameters parameters = sOpened.getParameters();
        ShadowParameters sizes = Shadow.extract(parameters);
        // Starts the supported-size list before the three sizes are added.
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(1920, 1080);
        sizes.addSupportedPreviewSize(1280, 720);
        sizes.addSupportedPreviewSize(640, 480);
        // Written back so the camera keeps the sizes added above.
        sOpened.setParameters(parameters);
        return sOpened;
    }

    /** The phone has one camera, on its back (its preview sizes a phone camera's), its sensor turned as a phone's is. */
    @Implementation
    protected static int getNumberOfCameras() {
        return 1;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }

    /** How far the hand holds the picture from the lens, frame by frame: its size on the frame. */
    private static final float[] SCALES = {1f, 1.25f, 1.5f, 1.75f};
    /**
     * One counter across all calls, picking scales in turn.
     */
    private static int sFrames;

    /**
     * The opened camera sees the picture held close, on white, a little nearer or farther in each frame
     * (the lens blends neighbouring pixels): its next preview frame.
     */
    static void show(Bitmap picture) {
        // A camera must have been opened first; with sOpened null this call fails.
        Camera.Size size = sOpened.getParameters().getPreviewSize();
        // Example: the first call uses 1, the fourth 1.75, the fifth 1 again.
        float scale = SCALES[sFrames++ % SCALES.length];
        int width = picture.getWidth();
        int height = picture.getHeight();
        float[] grey = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = picture.getPixel(x, y);
                // Weighted luma in 0 to 255, e.g. pure red gives 255×299/1000 = 76.245.
                grey[y * width + x] = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000f;
            }
        }
        // NV21 is a full Y plane followed by interleaved chroma at a quarter of the pixels, so
        // width×height×3/2 bytes; 640×480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // Y 255 with neutral chroma 128 makes the background colourless white.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        int shownWidth = Math.round(width * scale);
        int shownHeight = Math.round(height * scale);
        int left = (size.width - shownWidth) / 2;
        // A negative offset means the scaled picture is wider or taller than the frame, e.g. 1000
        // pixels wide at scale 1 on 640 gives left -180.
        int top = (size.height - shownHeight) / 2;
        // Row and column bounds clip the picture to the frame for either sign of the offset.
        for (int y = Math.max(0, -top); y < Math.min(shownHeight, size.height - top); y++) {
            // Maps the centre of output row y back to a source row, clamped to the picture.
            float sy = Math.max(0, Math.min(height - 1f, (y + 0.5f) / scale - 0.5f));
            int y0 = (int) sy;
            // On the last row y1 equals y0, so that row blends with itself.
            int y1 = Math.min(height - 1, y0 + 1);
            for (int x = Math.max(0, -left); x < Math.min(shownWidth, size.width - left); x++) {
                float sx = Math.max(0, Math.min(width - 1f, (x + 0.5f) / scale - 0.5f));
                int x0 = (int) sx;
                int x1 = Math.min(width - 1, x0 + 1);
                float upper = grey[y0 * width + x0] + (grey[y0 * width + x1] - grey[y0 * width + x0]) * (sx - x0);
                float lower = grey[y1 * width + x0] + (grey[y1 * width + x1] - grey[y1 * width + x0]) * (sx - x0);
                // Bilinear blend written into the Y plane only; the chroma stays neutral.
                frame[(top + y) * size.width + left + x] = (byte) Math.round(upper + (lower - upper) * (sy - y0));
            }
        }
        ((ShadowCamera) Shadow.extract(sOpened)).invokePreviewCallback(frame);
    }

    /**
     * The window's surface for a camera preview: once the view is laid out, the window creates its
     * surface at the view's size and tells the holder's callbacks (Robolectric's holder has no surface
     * and tells none).
     */
    @Implements(SurfaceView.class)
    public static class Preview extends ShadowSurfaceView {

        @RealObject
        private SurfaceView mView;

        /**
         * One surface per view, returned on every holder query.
         */
        private final Surface mSurface = Shadow.newInstanceOf(Surface.class);
        private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return mSurface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return mHolder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            // Waits for a layout with non-zero size, then removes itself so the callbacks fire
            // once per attach.
            mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mView.getWidth() == 0 || mView.getHeight() == 0) {
                        return;
                    }
                    mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Iterates over a copy, so a callback that adds or removes callbacks does not
                    // disturb the loop.
                    for (SurfaceHolder.Callback callback : new ArrayList<>(mHolder.getCallbacks())) {
                        callback.surfaceCreated(mHolder);
                    }
                    // Reports RGBA_8888 and the view's current size as the surface's format and
                    // dimensions.
                    mHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, mView.getWidth(), mView.getHeight());
                }
            });
        }
    }
}
