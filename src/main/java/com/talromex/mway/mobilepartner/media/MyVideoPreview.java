/*
 * Shows the local camera preview and ties the camera held by MyCameraProducer to this surface's
 * lifecycle. When the surface is created, the camera is opened with the fixed 15 fps and 320x240
 * settings and with this view's holder. Each surface change fetches that camera, sets its preview
 * size and rotation, and starts the preview, and destroying the surface releases it. Every failure
 * is logged and swallowed rather than passed to the caller.
 */
package com.talromex.mway.mobilepartner.media;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talromex.mway.mobilepartner.MainApplication;

/**
 * Local camera preview surface. Opens the camera when the surface is created and releases it when destroyed.
 */
public class MyVideoPreview extends SurfaceView implements SurfaceHolder.Callback {

    public static final String TAG = "*** MyVideoPreview ***";
    /**
     * These settings are static, so every instance opens the camera with the same rate and size.
     */
    private static int fps = 15; // 15fps
    private static int width = 320; // 320*240
    private static int height = 240;
    private SurfaceHolder holder = null;
    /**
     * Handed to openCamera, but its body is empty, so frames are not handled here.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
        }
    };

    public MyVideoPreview(Context context) {
        super(context);
        this.holder = this.getHolder();
        this.holder.addCallback(this);// 添加一个SurfaceHolder.Callback对象到这个SurfaceHolder。
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 中这是一个遗留的常量,不再需要和应该避免,
                                                                     // 但被保留以便原有的应用程序仍然可以编译.
        this.setZOrderOnTop(true);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Log.e(TAG, "********** MyCameraProducer open camera" + " ***** fps=" + fps
                    + ", width=" + width + ", height=" + height);
            // Passes the holder field stored by the constructor, not the holder argument of this
            // callback.
            MyCameraProducer.openCamera(fps, width, height, this.holder, previewCallback);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "Destroy Preview");
        try {
            MyCameraProducer.releaseCamera();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "Surface Changed Callback");
        // A null camera makes startCameraPreview do nothing, so no preview starts.
        Camera mCameraInstance = MyCameraProducer.getCamera();
        try {
            startCameraPreview(mCameraInstance);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Applies the preview size and the display orientation, then starts the preview.
     */
    private void startCameraPreview(Camera mCameraInstance) {
        if (mCameraInstance != null) {
            // A failure here is only logged, so the preview still starts with whatever size the
            // camera already had.
            try {
                Camera.Parameters parameters = mCameraInstance.getParameters();
                parameters.setPreviewSize(width, height);
                mCameraInstance.setParameters(parameters);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            Configuration conf = MainApplication.getContext().getResources()
                    .getConfiguration(); // 获取设置的配置信息
            // Portrait rotates the display 90 degrees and landscape uses 0. Any other orientation
            // value skips the rotation call before the preview starts.
            switch (conf.orientation) {
                case Configuration.ORIENTATION_PORTRAIT: {
                    MyCameraProducer.setDisplayOrientation(mCameraInstance, 90);
                    Log.d(TAG, "Orientation=portrait");
                    break;
                }
                case Configuration.ORIENTATION_LANDSCAPE: {
                    MyCameraProducer.setDisplayOrientation(mCameraInstance, 0);
                    Log.d(TAG, "Orientation=landscape");
                    break;
                }
            }
            mCameraInstance.startPreview();
        }
    }
}
