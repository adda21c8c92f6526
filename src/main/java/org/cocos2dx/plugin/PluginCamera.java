/*
 * Bridges calls from the game engine to the Android camera. initCamera must run first: on the main
 * thread it creates the CameraPreview, a pause/resume listener that closes the camera on pause and
 * reopens it a second after resume, and an orientation listener. openCamera and closeCamera run on
 * the main thread, inserting the preview behind the engine's view and removing it again. takePhoto
 * captures a JPEG; a background task then decodes it, crops, mirrors, rotates and scales it,
 * writes it to the requested path and can detect faces. Results travel through two volatile
 * strings that getPhotoPath and getDetectedFaces return once and then clear.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCamera {

    private final String TAG = "PluginCamera";
    private CameraPreview camPreview;
    private OrientationEventListener orientationEventListener;
    private int lastRotation;
    /**
     * Set by the background task to the written file, or "[error]" by returnError; volatile so a
     * polling thread sees the write.
     */
    private volatile String photoWrittenPath = null;
    /**
     * JSON array string of detected faces, "[]" on error; left unchanged when no face detection
     * was requested.
     */
    private volatile String detectedFacesJSON = null;
    /**
     * Camera to reopen after a pause, -1 for none; explicit openCamera and closeCamera clear it so
     * a later resume does not reopen.
     */
    private int beforePauseCameraId = -1;
    private boolean activityPaused = false;
    /**
     * Pending reopen posted by onResume, kept so onPause can cancel it.
     */
    private Runnable restoreDelayedRunnable = null;

    /**
     * The context is ignored; openCamera, closeCamera and getIsCameraActive dereference camPreview
     * and orientationEventListener, which only initCamera creates.
     */
    public PluginCamera(Context context){
    }

    public void initCamera() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                camPreview = new CameraPreview(PluginWrapper.getContext());

                PluginWrapper.addListener(new PluginListener() {
                    @Override
                    public void onResume() {
                        // Cleared here so the delayed restore can tell whether another pause
                        // arrived during the delay.
                        activityPaused = false;

                        // Restore the camera that was open before the pause after a short delay
                        restoreDelayedRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Skips the restore when nothing was open or the activity paused
                                // again before the delay ran.
                                if (beforePauseCameraId == -1 || activityPaused) {
                                    return;
                                }

                                openCameraInternal(beforePauseCameraId);
                                beforePauseCameraId = -1;
                                restoreDelayedRunnable = null;
                            }
                        };
                        // Reopening is delayed by 1000 ms through the engine frame layout's
                        // message queue.
                        getCocosFrameLayout().postDelayed(restoreDelayedRunnable, 1000);
                    }

                    @Override
                    public void onPause() {
                        activityPaused = true;

                        // Cancel a pending restore
                        if (restoreDelayedRunnable != null) {
                            getCocosFrameLayout().removeCallbacks(restoreDelayedRunnable);
                            restoreDelayedRunnable = null;
                        }

                        // Recorded only when -1: if a pause cancels a pending restore, the camera
                        // is already closed, and recording again would overwrite the remembered id
                        // with -1.
                        if (beforePauseCameraId == -1) {
                            beforePauseCameraId = camPreview.isActive()
                                    ? camPreview.getCameraId()
                                    : -1;
                        }

                        // Releases the camera while paused; onResume reopens it from
                        // beforePauseCameraId.
                        closeCameraInternal();
                    }

                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        return false;
                    }

                    @Override
                    public void onDestroy() {

                    }
                });


                Activity activity = getActivity();
                // Baseline so the orientation listener reacts only when the screen rotation
                // actually changes.
                lastRotation = getScreenRotation(activity);

                orientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        Activity activity = getActivity();
                        int newRotation = getScreenRotation(activity);

                        // The sensor reports every small tilt; only a change between 0, 90, 180
                        // and 270 re-orients and re-lays out the preview.
                        if (newRotation != lastRotation && camPreview != null) {
                            // Orientation is set before the layout so the remeasure triggered by
                            // new layout params sees the new display orientation.
                            setCameraDisplayOrientation(activity, camPreview);
                            layoutCameraPreview(activity, camPreview);

                            lastRotation = newRotation;
                        }
                    }
                };
            }
        });
    }

    public void openCamera(final JSONObject parameters) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Defaults apply when keys are missing; because getString throws at the first
                // missing key, a missing "facing" also leaves "any_facing" at its default.
                String facing = "back";
                String anyFacing = "true";

                try {
                    facing = parameters.getString("facing");
                    anyFacing = parameters.getString("any_facing");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int facingId = cameraFacingFromString(facing);
                // parseBoolean yields true only for "true" in any case; any other value disables
                // the fallback to another facing.
                boolean allowAnyFacing = Boolean.parseBoolean(anyFacing);
                int cameraId = findCameraId(facingId, allowAnyFacing);

                // With no matching camera nothing changes, and any open camera stays open.
                if (cameraId == -1) {
                    return;
                }

                // Clears a remembered pause state so a later resume does not reopen a different
                // camera.
                beforePauseCameraId = -1;
                closeCameraInternal();
                openCameraInternal(cameraId);
            }
        });
    }

    private void openCameraInternal(int cameraId) {
        // The view is attached before open so the preview size can be taken from the frame
        // layout's size.
        addCameraPreview();
        camPreview.open(cameraId);
        setCameraDisplayOrientation(getActivity(), camPreview);
        layoutCameraPreview(getActivity(), camPreview);

        // Start listening for orientation changes
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    public void closeCamera() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                beforePauseCameraId = -1;
                closeCameraInternal();
            }
        });
    }

    private void closeCameraInternal() {
        // Only an open camera has its view removed; the listener is disabled either way.
        if (camPreview.isActive()) {
            camPreview.close();
            removeCameraPreview();
        }

        // Stop listening for orientation changes
        orientationEventListener.disable();
    }

    public boolean takePhoto(final JSONObject parameters) {

        // This check runs on the calling thread; true only means the capture was queued, and the
        // outcome is read later through getPhotoPath.
        if (camPreview == null || ! camPreview.isActive()) {
            return false;
        }

        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked on the main thread because the camera may have closed in between; the
                // error markers then tell the poller the photo failed.
                if (camPreview == null || !camPreview.isActive()) {
                    returnError();
                    return;
                }

                // Only the JPEG callback is given, so no shutter or raw data is handled.
                camPreview.getCamera().takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] bytes, Camera camera) {
                        // Android stops the preview after a capture, so it is restarted before
                        // processing.
                        camera.startPreview();

                        String path = null;
                        // Defaults mean no crop (ratio 0), no size limit (max_side 0) and no face
                        // detection (count 0); the first missing key leaves it and every later key
                        // at these defaults.
                        String ratioString = "0.0";
                        String maxSideString = "0";
                        String faceDetectCountString = "0";

                        try {
                            path = parameters.getString("path");
                            ratioString = parameters.getString("ratio");
                            maxSideString = parameters.getString("max_side");
                            faceDetectCountString = parameters.getString("detect_faces_count");
                        } catch (JSONException e) {

                        }

                        float ratio = Float.parseFloat(ratioString);
                        int maxSide = Integer.parseInt(maxSideString);
                        int faceDetectCount = Integer.parseInt(faceDetectCountString);

                        // Decoding, processing, writing and face detection run off the main
                        // thread.
                        new AsyncProcessBitmapTask(path, ratio, maxSide, faceDetectCount).execute(bytes);
                    }
                });
            }
        });

        return true;
    }

    public String getPhotoPath() {
        // Returns each result once and clears it; "" means no new result yet.
        if (photoWrittenPath != null) {
            String path = photoWrittenPath;
            photoWrittenPath = null;
            return path;
        }

        return "";
    }

    public String getDetectedFaces() {
        // Read-and-clear like getPhotoPath; poll this after the path, since the task stores faces
        // first.
        if (detectedFacesJSON != null) {
            String facesJSON = detectedFacesJSON;
            detectedFacesJSON = null;
            return facesJSON;
        }

        return "";
    }

    public boolean getIsCameraActive() {
        return camPreview.isActive();
    }

    public boolean isCameraFacingSupported(String facingString) {
        // Asks for the exact facing only, without the fallback to another camera.
        int cameraId = findCameraId(cameraFacingFromString(facingString), false);
        return cameraId != -1;
    }

    public void setDebugMode(boolean debug) {
        Log.d(TAG, "PluginCamera doesn't support debug mode");
    }

    private Activity getActivity() {
        Context context = PluginWrapper.getContext();

        // Returns null when the plugin context is not an Activity; callers here use the result
        // without a check.
        if (context instanceof Activity) {
            return (Activity)context;
        }

        Log.e(TAG, "Invalid context!");
        return null;
    }

    private void returnError() {
        // Faces are set before the path so a poller that sees "[error]" also finds "[]" for faces.
        detectedFacesJSON = "[]";
        photoWrittenPath = "[error]";
    }

    private int cameraFacingFromString(String facingString) {
        if (facingString != null) {
            // Null and any unknown string map to the back camera.
            if (facingString.equals("front")) {
                return Camera.CameraInfo.CAMERA_FACING_FRONT;
            }

            if (facingString.equals("back")) {
                return Camera.CameraInfo.CAMERA_FACING_BACK;
            }
        }

        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    private void addCameraPreview() {
        if (camPreview == null) {
            return;
        }

        // Already attached views are left where they are, so repeated opens do not add it twice.
        if (camPreview.getParent() != null) {
            return;
        }

        // Added at index 0, then the other children are moved after it so the engine's view draws
        // on top.
        getCocosFrameLayout().addView(camPreview, 0);

        // Ensure Cocos2D doesn't render over CameraPreview
        sendViewToBack(camPreview);
    }

    private void removeCameraPreview() {
        if (camPreview == null) {
            return;
        }

        // The cast relies on the preview being attached only to the engine's FrameLayout by
        // addCameraPreview.
        FrameLayout parent = (FrameLayout)camPreview.getParent();

        if (parent != null) {
            parent.removeView(camPreview);
        }
    }

    private void setCameraDisplayOrientation(Activity activity, CameraPreview camPreview) {
        if (camPreview.getCamera() == null) {
            return;
        }

        camPreview.setDisplayOrientation(calculateCameraDisplayOrientation(activity, camPreview));
    }

    /**
     * Returns -1 without a camera, which getProcessedBitmap treats as the camera having closed.
     */
    private int calculateCameraDisplayOrientation(Activity activity, CameraPreview camPreview) {
        if (camPreview.getCamera() == null) {
            return -1;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camPreview.getCameraId(), info);

        int degrees = getScreenRotation(activity);
        int result;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor at 270 and screen at 0 give 270, then (360-270)%360 = 90,
            // undoing the mirrored view.
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back example: sensor at 90 and screen at 90 give (90-90+360)%360 = 0.
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    private void layoutCameraPreview(Activity activity, CameraPreview camPreview) {
        if (camPreview.getCamera() == null) {
            return;
        }

        // WRAP_CONTENT lets onMeasure choose the oversized preview size, and centring keeps the
        // crop even on both sides; setting params also requests a new layout after rotation.
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        layout.gravity = Gravity.CENTER;

        camPreview.setLayoutParams(layout);
    }

    private int getScreenRotation(Activity activity) {
        // Surface constants are mapped to degrees; any other value counts as 0.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }

    private FrameLayout getCocosFrameLayout() {
        Activity activity = getActivity();

        // Find Cocos2D frame layout
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The engine's view is taken to be the first child of the content view; the cast fails if
        // it is not a FrameLayout.
        return (FrameLayout)content.getChildAt(0);
    }

    private int findCameraId(int desiredCameraFacing, boolean allowAnyFacing) {
        int selectedCameraId = -1;

        int numberCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Find camera with desired facing
        for (int i = 0; i < numberCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == desiredCameraFacing) {
                selectedCameraId = i;
                break;
            }
        }

        // If desired camera doesn't exist, use first camera
        if (selectedCameraId == -1 && allowAnyFacing && numberCameras > 0) {
            selectedCameraId = 0;
        }

        return selectedCameraId;
    }

    private Bitmap getProcessedBitmap(Bitmap bitmap, float ratio, int maxSize) {
        Activity activity = getActivity();
        // Rotation is worked out now, from the current screen rotation, and is -1 if the camera
        // closed since the capture.
        int cameraRotation = calculateCameraDisplayOrientation(activity, camPreview);

        if (cameraRotation == -1) {
            return null;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camPreview.getCameraId(), info);

        boolean isMirrored = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

        // Get bitmap size
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // If no processing is needed, return original bitmap
        if (cameraRotation == 0 &&
                !isMirrored &&
                ratio == 0 &&
                (maxSize == 0 || bitmapWidth <= maxSize && bitmapHeight <= maxSize)) {
            return bitmap;
        }

        // get width/height taking rotation into account
        // (90 and 270 degrees swap width and height)
        boolean rotationSwapsWidthAndHeight =
                cameraRotation == 90 || cameraRotation == 270;

        // Crop at ratio
        int left = 0;
        int top = 0;
        int width = bitmapWidth;
        int height = bitmapHeight;

        if (ratio > 0) {
            float bitmapRatio = (float)bitmapWidth / bitmapHeight;

            // The ratio is meant for the rotated output, but cropping happens before rotation, so
            // for 90 or 270 degrees it is inverted.
            if (rotationSwapsWidthAndHeight) {
                ratio = 1 / ratio;
            }

            // Bitmap is wider
            if (bitmapRatio > ratio) {
                int correctedWidth = Math.round(height * ratio);
                left = (width - correctedWidth) / 2;
                width = correctedWidth;
            } else {
                int correctedHeight = Math.round(width / ratio);
                top = (height - correctedHeight) / 2;
                height = correctedHeight;
            }
        }

        // get center of bitmap
        int centerX = bitmapWidth / 2;
        int centerY = bitmapHeight / 2;

        // Apply filters to bitmap
        Matrix matrix = new Matrix();

        // Mirror flip
        if (isMirrored) {
            matrix.postScale(-1, 1, centerX, centerY);
        }

        // Rotate
        if (cameraRotation != 0) {
            matrix.postRotate(cameraRotation, centerX, centerY);
        }

        // Scale down to maxSize
        float scaleDownX = 1;
        float scaleDownY = 1;

        // Check if scale down is needed
        if (maxSize > 0) {
            // The limit applies to the longest side of the crop. Example: a 3000x3000 crop with
            // max 1024 scales by 1024/3000, giving 1024x1024.
            int longestSide = Math.max(width, height);

            if (longestSide > maxSize) {
                scaleDownX = scaleDownY = (float)maxSize / longestSide;
            }
        }

        // Scaling comes after rotation, so for 90 or 270 degrees the output width comes from the
        // crop height and the other way round.
        int scaledWidth = Math.round(rotationSwapsWidthAndHeight ? height * scaleDownY : width * scaleDownX);
        int scaledHeight = Math.round(rotationSwapsWidthAndHeight ? width * scaleDownX : height * scaleDownY);

        // Odd output sides are shrunk by one pixel so both sides end up even, even without a size
        // limit. Example: a 2999-wide crop at rotation 0 gets scaleDownX = 2998/2999.
        if (scaledWidth % 2 != 0) {
            scaleDownX = (float)(scaledWidth - 1) / (rotationSwapsWidthAndHeight ? height : width);
        }

        if (scaledHeight % 2 != 0) {
            scaleDownY = (float)(scaledHeight - 1) / (rotationSwapsWidthAndHeight ? width : height);
        }

        // Apply scale down
        if (scaleDownX != 1 || scaleDownY != 1) {
            matrix.postScale(scaleDownX, scaleDownY, centerX, centerY);
        }

        // The crop rectangle is taken from the original bitmap and the matrix is applied to it;
        // the last argument turns on filtering.
        return Bitmap.createBitmap(bitmap, left, top, width, height, matrix, true);
    }

    private JSONArray facesArrayToJSONArray(FaceDetector.Face[] faces, int numberOfFaces, float bitmapHeight) {
        JSONArray facesJSON = new JSONArray();

        // Only the first numberOfFaces slots are filled by the detector, so only those are read.
        for (int i = 0; i < numberOfFaces; i++) {
            FaceDetector.Face face = faces[i];
            JSONObject faceJSON = new JSONObject();

            PointF midPoint = new PointF();
            face.getMidPoint(midPoint);

            // Flip Y coordinate
            if (bitmapHeight > 0) {
                // Flips to a bottom-left origin. Example: height 1000 and midpoint y 300 give 700.
                midPoint.y = bitmapHeight - midPoint.y;
            }

            float eyeDistance = face.eyesDistance();

            try {
                faceJSON.put("confidence", face.confidence());
                // Eye positions are estimated as the midpoint plus or minus half the eye distance,
                // on the same y.
                faceJSON.put("leftEyePointX", midPoint.x - eyeDistance / 2);
                faceJSON.put("leftEyePointY", midPoint.y);
                faceJSON.put("rightEyePointX", midPoint.x + eyeDistance / 2);
                faceJSON.put("rightEyePointY", midPoint.y);
                faceJSON.put("poseX", face.pose(FaceDetector.Face.EULER_X));
                faceJSON.put("poseY", face.pose(FaceDetector.Face.EULER_Y));
                faceJSON.put("poseZ", face.pose(FaceDetector.Face.EULER_Z));
            } catch (JSONException e) {
                // On failure the partly filled object is still appended.
                Log.e(TAG, "Failed to serialize detected face");
            }

            facesJSON.put(faceJSON);
        }

        return facesJSON;
    }

    private void sendViewToBack(View child){
        final ViewParent viewParent = child.getParent();
        final ViewGroup parent = viewParent instanceof ViewGroup ? (ViewGroup)viewParent : null;

        if (parent == null) {
            return;
        }

        // Siblings are collected first because removing while iterating would shift the indices.
        final int childCount = parent.getChildCount();
        final ArrayList<View> views = new ArrayList<View>();

        for (int i = 0; i < childCount; i++) {
            final View child2 = parent.getChildAt(i);

            if (child2 != child) {
                views.add(child2);
            }
        }

        for (final View view : views) {
            // Each removed sibling is appended at the end, in its old order, leaving this child
            // first and so drawn behind them.
            parent.removeView(view);
            parent.addView(view);
        }
    }

    private class AsyncProcessBitmapTask extends AsyncTask<byte[], Void, Void> {
        String _path;
        float _ratio;
        int _maxSide;
        int _detectFacesCount;

        public AsyncProcessBitmapTask(
                String path,
                float ratio,
                int maxSide,
                int detectFacesCount) {

            _path = path;
            _ratio = ratio;
            _maxSide = maxSide;
            _detectFacesCount = detectFacesCount;
        }

        @Override
        protected Void doInBackground(byte[]... bytes) {
            byte[] imageData = bytes[0];

            // Convert bytes to bitmap
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 is the bitmap format FaceDetector.findFaces works on.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inScaled = false;
            options.inDither = false;

            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            // Undecodable data reports an error through the shared result fields instead of
            // throwing.
            if (bitmap == null){
                returnError();
                return null;
            }

            // Apply filters
            Bitmap processedBitmap = getProcessedBitmap(bitmap, _ratio, _maxSide);

            // The camera went away before the picture could be turned
            if (processedBitmap == null) {
                returnError();
                return null;
            }

            try {
                // If the file cannot be written, getPhotoPath gives "[error]".
                FileOutputStream outputStream = new FileOutputStream(_path);
                processedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.close();

            } catch (IOException e) {

                e.printStackTrace();
                returnError();
                return null;
            }

            if (_detectFacesCount > 0) {
                // The detector is sized to the processed bitmap and returns at most the requested
                // number of faces.
                FaceDetector faceDetector = new FaceDetector(processedBitmap.getWidth(), processedBitmap.getHeight(), _detectFacesCount);
                FaceDetector.Face[] faces = new FaceDetector.Face[_detectFacesCount];
                int numberOfDetectedFaces = faceDetector.findFaces(processedBitmap, faces);

                JSONArray facesJSON = facesArrayToJSONArray(
                        faces,
                        numberOfDetectedFaces,
                        processedBitmap.getHeight()
                );

                // Stored before the path below, matching the order in returnError.
                detectedFacesJSON = facesJSON.toString();
            }

            // Published after the faces, so a caller that sees the path can read them at once.
            photoWrittenPath = _path;

            return null;
        }
    }

    public String getPluginVersion() {
        // Fixed version string; the SDK version below is always empty.
        return "1.0";
    }

    public String getSDKVersion() {
        return "";
    }
}
