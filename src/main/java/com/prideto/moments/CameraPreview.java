/*
 * Wraps an android.hardware.Camera in a SurfaceView. The constructor opens camera 0 and registers
 * this view as its holder's callback, so surfaceCreated starts the preview and surfaceDestroyed
 * stops it, releases the camera and clears the field. switchCamera releases the open camera, flips
 * cameraId between 0 and 1, reopens and restarts the preview on the same holder. mCamera is null
 * after a failed open or after the surface goes away, so every method that touches it checks
 * first, and getCameraInstance can hand out null.
 */
package com.prideto.moments;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the camera's preview and holds the open camera for VideoRecActivity. It opens the back
 * camera (id 0) and switches between it and the front camera (id 1).
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private Camera mCamera;
    /**
     * The id of the open camera; getVideoQuality and getCurrentRotation look up the profile and
     * sensor info of this id, so they follow switchCamera.
     */
    private int cameraId = 0;
    private final int previewWidth, previewHeight;

    public CameraPreview(Context context, int width, int height) {
        super(context);
        previewWidth = width;
        previewHeight = height;
        mCamera = openCamera(cameraId);
        getHolder().addCallback(this);
    }

    /**
     * Camera.open throws RuntimeException when the camera is absent or busy; that becomes null
     * here, which every caller must check.
     */
    private Camera openCamera(int id) {
        try {
            return Camera.open(id);
        } catch (RuntimeException e) {
            Log.d(TAG, "camera open error");
            return null;
        }
    }

    public Camera getCameraInstance() { return mCamera; }

    public int getCameraId() { return cameraId; }

    public Surface getSurf() { return getHolder().getSurface(); }

    /**
     * Closes the current camera and opens the other one (0 and 1), restarting the preview.
     */
    public void switchCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }
        cameraId = (cameraId == 0) ? 1 : 0;
        mCamera = openCamera(cameraId);
        startPreview(getHolder());
    }

    /**
     * The best CamcorderProfile quality the current camera has.
     */
    public int getVideoQuality() {
        return CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)
                ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW;
    }

    /**
     * The orientation hint for a recording: the camera sensor's orientation against the display's
     * rotation, mirrored for the front camera.
     */
    public int getCurrentRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation gives 0 to 3, so this is 0, 90, 180 or 270. Example: a back sensor at 90
        // with the display at ROTATION_90 gives (90 - 90 + 360) % 360 = 0; a front sensor at 270
        // gives (270 + 90) % 360 = 0.
        int degrees = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + degrees) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview(SurfaceHolder holder) {
        if (mCamera == null) return;
        try {
            Camera.Parameters params = mCamera.getParameters();
            // The requested size is set only when the camera lists it exactly; otherwise the
            // camera keeps its own default preview size.
            for (Camera.Size size : params.getSupportedPreviewSizes()) {
                if (size.width == previewWidth && size.height == previewHeight) {
                    params.setPreviewSize(previewWidth, previewHeight);
                    mCamera.setParameters(params);
                    break;
                }
            }
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // After this, startPreview skips work until switchCamera opens a camera again.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
