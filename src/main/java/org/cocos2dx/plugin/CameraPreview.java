/*
 * Shows a live camera feed in a SurfaceView. open claims a camera by id, picks a supported preview
 * size (preferring the picture's aspect ratio and close to the parent's area) and starts the
 * preview; close stops and releases it. The surface callbacks restart the preview whenever the
 * surface gets a non-zero size. onMeasure sizes the view from the chosen preview size and the
 * orientation given to setDisplayOrientation. _active marks an open camera and _previewActive a
 * running preview; most camera calls return early without a camera, but getOptimalPreviewSize and
 * setDisplayOrientation need one open.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private final String TAG = "CAMERA";

    /**
     * True from a successful open until close; while true, a size update stops and restarts the
     * preview.
     */
    private boolean _active;
    /**
     * Set only once startPreview succeeds and cleared only by a successful stopPreview;
     * setDisplayOrientation reads it to decide whether to pause the preview.
     */
    private boolean _previewActive;
    /**
     * -1 until open is first called; afterwards it keeps the last requested id, even after close
     * or a failed open.
     */
    private int _cameraId = -1;
    /**
     * Degrees last passed to setDisplayOrientation, read by onMeasure to decide whether preview
     * width and height run crosswise to the view.
     */
    private int _displayOrientation;
    private SurfaceHolder _holder;
    private Camera _camera;

    public CameraPreview(Context context) {
        super(context);

        // Registering for callbacks lets surfaceChanged start the preview once the surface has a
        // real size.
        _holder = getHolder();
        _holder.addCallback(this);
    }

    public void open(int cameraId){
        // Opening replaces any camera already held, releasing it first.
        if (_camera != null) {
            close();
        }

        try {
            _cameraId = cameraId;
            // If this throws, _camera stays null and _active stays false, so every other method
            // treats the camera as closed.
            _camera = Camera.open(cameraId);
            _active = true;
            // _active is already true here, so this call both sizes the preview to the parent and
            // starts it; a view with no parent gets a 0x0 target.
            updateCameraPreviewSize(0, 0);
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
    }

    public void close() {
        if (_camera == null) {
            return;
        }

        // The preview is stopped before release, and _camera is nulled so later calls see no
        // camera; _cameraId is kept.
        stopPreview();
        _active = false;
        _camera.release();
        _camera = null;
    }

    private void startPreview() {
        if (_camera == null) {
            return;
        }
        try {
            // The holder must be bound before startPreview for frames to reach this view.
            _camera.setPreviewDisplay(_holder);
            _camera.startPreview();

            _previewActive = true;
        } catch (Exception e) {
            // On failure _previewActive keeps its old value and the error is only logged.
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    private void stopPreview() {
        if (_camera == null) {
            return;
        }

        try {
            // A failed stop is ignored and leaves _previewActive unchanged.
            _camera.stopPreview();
            _previewActive = false;
        } catch (Exception e){
            // intentionally left blank
        }
    }


    private void updateCameraPreviewSize(int w, int h) {
        if (_camera == null) {
            return;
        }

        // Zero means use the parent's current size; with no parent view the values stay 0, making
        // the target area 0.
        if (w == 0 || h == 0) {
            View parent = null;

            if (getParent() instanceof View) {
                parent = (View)getParent();
            }

            if (parent != null) {
                w = parent.getWidth();
                h = parent.getHeight();
            }
        }

        Camera.Size previewSize = getOptimalPreviewSize(w, h);
        // Zero fields only come from the last-resort branch of getOptimalPreviewSize with a zero
        // target; then the parameters are left alone.
        if (previewSize.width == 0 || previewSize.height == 0) {
            return;
        }

        // Android expects the preview to be stopped before its size changes, so it is stopped here
        // and restarted below.
        if (_active) {
            stopPreview();
        }

        Camera.Parameters params = _camera.getParameters();
        params.setPreviewSize(previewSize.width, previewSize.height);
        // The picture size is set to match, so photos get the preview's dimensions and later calls
        // to getOptimalPreviewSize keep this aspect ratio.
        params.setPictureSize(previewSize.width, previewSize.height);
        _camera.setParameters(params);

        if (_active) {
            startPreview();
        }
    }

    /**
     * Without an open camera it measures as a plain view. Otherwise it sizes the view to cover all
     * available space at the preview's aspect ratio, so it may exceed its bounds; the centred
     * layout crops it. Example: preview 1280x720 at 90 degrees in 1080x2000 gives factors 1.5 and
     * 1.5625, so the view measures 1125x2000.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (_camera == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        Camera.Parameters params = _camera.getParameters();
        int previewWidth = params.getPreviewSize().width;
        int previewHeight = params.getPreviewSize().height;

        // Camera sizes are given landscape; at 90 or 270 degrees the preview's height runs across
        // the view, which the formulas below assume, so at 0 or 180 the values are swapped first.
        if (_displayOrientation == 0 || _displayOrientation == 180) {
            int temp = previewWidth;
            previewWidth = previewHeight;
            previewHeight = temp;
        }

        float widthFactor = (float)width / previewHeight;
        float heightFactor = (float)height / previewWidth;
        float scaleFactor = Math.max(widthFactor, heightFactor);

        // Zoom & crop preview to center
        setMeasuredDimension(View.MeasureSpec.makeMeasureSpec((int)(previewHeight * scaleFactor), MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int)(previewWidth * scaleFactor), MeasureSpec.EXACTLY));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Callbacks with no surface or a zero size are ignored, since a preview cannot be shown
        // there.
        if (_holder.getSurface() == null || width == 0 || height == 0){
            return;
        }

        // stop preview before making changes
        stopPreview();

        // start preview with new settings
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    /**
     * Needs an open camera. Keeps supported sizes within 0.05 of the picture aspect ratio, or all
     * sizes if none match, then picks among them by area against the target w*h.
     */
    public Camera.Size getOptimalPreviewSize(int w, int h) {
        final double ASPECT_TOLERANCE = 0.05;

        // Maintain aspect ratio of selected picture size
        Camera.Size pictureSize = _camera.getParameters().getPictureSize();
        // Example: a 4000x3000 picture gives 1.333, so 1440x1080 (1.333) is kept and 1280x720
        // (1.778) is dropped.
        float pictureAspectRatio = (float)pictureSize.width / pictureSize.height;

        List<Camera.Size> sizes = _camera.getParameters().getSupportedPreviewSizes();

        // Filter preview sizes with closest aspect ratio
        List<Camera.Size> sameAspectRatioSizes = new ArrayList<Camera.Size>();
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - pictureAspectRatio) < ASPECT_TOLERANCE) {
                sameAspectRatioSizes.add(size);
            }
        }

        // Continue with matching sizes
        if (!sameAspectRatioSizes.isEmpty()) {
            sizes = sameAspectRatioSizes;
        }


        // All three start at the first size; get(0) requires at least one supported size.
        Camera.Size optimalSize = sizes.get(0);
        Camera.Size largestSize = sizes.get(0);
        Camera.Size defaultSize = sizes.get(0);

        int optimalArea = optimalSize.width * optimalSize.height;
        int largestArea = largestSize.width * largestSize.height;
        int targetArea = w * h;

        for (Camera.Size size : sizes) {
            int area = size.width * size.height;

            // A size replaces the current choice only if it reaches the target area and is
            // smaller. Example: sizes 1920x1080, 1280x720, 640x360 with target 800x480 (384000)
            // pick 1280x720; 640x360 is below the target.
            if (area >= targetArea && area < optimalArea) {
                optimalSize = size;
                optimalArea = area;
            }

            if (area > largestArea) {
                largestSize = size;
                largestArea = area;
            }
        }

        // The first two fallbacks only reject sizes with a zero side.
        if (optimalSize.width != 0 && optimalSize.height != 0) {
            return optimalSize;
        }

        if (largestSize.width != 0 && largestSize.height != 0) {
            return largestSize;
        }

        // Last resort writes the requested dimensions into the first size object of the local list
        // and returns it.
        defaultSize.width = w;
        defaultSize.height = h;

        return defaultSize;
    }


    public Camera getCamera() { return _camera; }

    public int getCameraId() {
        return _cameraId;
    }

    public boolean isActive() { return _active; }

    public boolean isPreviewActive() {return _previewActive; }

    public void setDisplayOrientation(int orientation) {
        // Stops the camera directly, leaving _previewActive set so the preview is restarted below;
        // _camera must be open, since it is used without a null check.
        if (_previewActive) {
            _camera.stopPreview();
        }

        _displayOrientation = orientation;
        _camera.setDisplayOrientation(_displayOrientation);

        if (_previewActive) {
            _camera.startPreview();
        }
    }
}
