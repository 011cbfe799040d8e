package com.talromex.mway.mobilepartner.media;

import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Owns the one camera used for the local video preview. All members are static: at most one
 * camera is open at a time.
 */
public class MyCameraProducer {

    private static final String TAG = MyCameraProducer.class.getCanonicalName();

    /**
     * Null while no camera is open.
     */
    private static Camera instance = null;

    public static Camera getCamera() {
        return instance;
    }

    /**
     * Opens the front camera (the first camera when there is none), shows its preview on the
     * holder and sends frames to the callback. The preview itself is started by the caller. A
     * camera left open by an earlier call is released first.
     */
    public static void openCamera(int fps, int width, int height, SurfaceHolder holder,
            Camera.PreviewCallback callback) throws Exception {
        releaseCamera();

        Camera camera = null;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = Camera.open(i);
                break;
            }
        }
        if (camera == null) {
            camera = Camera.open();
        }
        if (camera == null) {
            throw new Exception("no camera");
        }
        instance = camera;

        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewFrameRate(fps);
            parameters.setPreviewSize(width, height);
            camera.setParameters(parameters);
        } catch (Exception e) {
            // The camera keeps its own rate and size.
            Log.e(TAG, e.toString());
        }

        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(callback);
    }

    /**
     * Stops the preview and frees the camera; does nothing when none is open.
     */
    public static void releaseCamera() throws Exception {
        Camera camera = instance;
        instance = null;
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

    public static void setDisplayOrientation(Camera camera, int degrees) {
        if (camera != null) {
            camera.setDisplayOrientation(degrees);
        }
    }
}
