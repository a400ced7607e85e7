package com.brivirio.messenger.module.gallery;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.brivirio.messenger.utils.ListUtils;

import java.io.IOException;
import java.util.List;

/**
 * A simple wrapper around a Camera and a SurfaceView that renders a preview of the Camera
 * to the surface.
 */
public class Preview extends ViewGroup implements SurfaceHolder.Callback {
    SurfaceHolder mHolder;
    SurfaceView mSurfaceView;


    private Camera mCamera;
    private List<Camera.Size> mSupportedPreviewSizes;
    private Camera.Size mPreviewSize;

    Preview(Context context) {
        super(context);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // Only very old platform versions need this call; newer ones pick the surface type
        // themselves and ignore it.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Does nothing until setCamera has filled in the size list, which happens only for a non-null
     * camera.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Now that the size is known, set up the camera parameters and begin
        // the preview.
        if (ListUtils.isEmpty(mSupportedPreviewSizes)) {
            return;
        }
        // Always uses the first size the camera reports and ignores the w and h passed in.
        mPreviewSize = mSupportedPreviewSizes.get(0);
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        requestLayout();

        // Parameters are applied before startPreview so the preview starts at the chosen size.
        mCamera.stopPreview();
        mCamera.setParameters(parameters);
        try {
            mCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        mCamera.startPreview();
    }

    /**
     * Passing the camera already held is ignored, so a repeated call does not release the camera
     * in use. Any other previous camera is stopped and released first, because this view owns the
     * camera it holds.
     */
    public void setCamera(Camera camera) {
        if (mCamera == camera) {
            return;
        }
        stopPreviewAndFreeCamera();
        mCamera = camera;

        if (mCamera != null) {
            List<Camera.Size> localSizes = mCamera.getParameters().getSupportedPreviewSizes();
            mSupportedPreviewSizes = localSizes;
            requestLayout();
            try {
                // An IOException is only printed, and startPreview below still runs.
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Start updating the preview surface.
            mCamera.startPreview();
        }
    }

    /**
     * When this function returns, mCamera will be null.
     */
    private void stopPreviewAndFreeCamera() {
        if (mCamera != null) {
            // The preview is stopped before release.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
