/*
 * Tests PluginCamera the way the game uses it. start registers the cameras, builds and resumes
 * GameActivity, makes the plug-in and calls initCamera, while open and takePhoto hand the plug-in
 * its options as JSON. The results are read back from the Cocos FrameLayout's children, from
 * Robolectric's camera shadows and from files written to a temporary folder. Each call is followed
 * by idling the main looper before anything is checked, because the preview, the delayed reopen
 * and the saved photo appear only after work posted there has run.
 */
package org.cocos2dx.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import javax.imageio.ImageIO;

import host.ShadowCameraDevice;

import org.cocos2dx.cpp.CameraPluginExample;
import org.cocos2dx.cpp.CameraPluginExample.GameActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PluginCameraTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<GameActivity> controller;
    private PluginCamera plugin;

    /**
     * idle(0) runs whatever initCamera and the activity's start posted.
     */
    private void start(String cameras) {
        CameraPluginExample.setUpDevice(cameras);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        plugin = new PluginCamera(controller.get());
        plugin.initCamera();
        idle(0);
    }

    /**
     * Both options are passed as strings, and anyFacing is "true" or "false".
     */
    private void open(String facing, String anyFacing) throws Exception {
        plugin.openCamera(new JSONObject().put("facing", facing).put("any_facing", anyFacing));
        idle(0);
    }

    /**
     * idleFor moves the clock on and runs only the tasks due by then, so idle(999) leaves a task
     * set for 1000 ms still waiting.
     */
    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private FrameLayout cocosFrameLayout() {
        return (FrameLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Child 0 is drawn first, so the preview lies behind the game's view at index 1.
     */
    private CameraPreview preview() {
        return (CameraPreview) cocosFrameLayout().getChildAt(0);
    }

    /**
     * Gives the degrees last passed to the camera's setDisplayOrientation, as ShadowCameraDevice
     * records them.
     */
    private int displayOrientation() {
        return shadowOf(preview().getCamera()).getDisplayOrientation();
    }

    /**
     * Makes an all-black image of the given size, so that a saved photo's dimensions can be
     * checked after it is decoded.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Gives the camera its picture, then asks for a photo of it. */
    private boolean takePhoto(byte[] picture, String ratio, String maxSide, String detectFacesCount) throws Exception {
        ShadowCameraDevice.setPicture(picture);
        return plugin.takePhoto(new JSONObject().put("path", new File(folder.getRoot(), "photo.jpg").getPath())
                .put("ratio", ratio).put("max_side", maxSide).put("detect_faces_count", detectFacesCount));
    }

    /**
     * idle(0) comes first so that the posted picture callback and the save, which setUpDevice's
     * executor runs inline, are finished before the file is read.
     */
    private BufferedImage savedPhoto() throws Exception {
        idle(0);
        return ImageIO.read(new File(plugin.getPhotoPath()));
    }

    /** Keeps the last bitmap that was saved, so that the matrix it was made with can be read. */
    @Implements(Bitmap.class)
    public static class ShadowSavedBitmap extends ShadowLegacyBitmap {
        /**
         * The field is static, so its value outlives a test; it is read right after the save that
         * set it.
         */
        static Bitmap saved;

        @RealObject
        Bitmap bitmap;

        @Implementation
        @Override
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
            // The bitmap is recorded before compressing, so it stays set even if compress fails.
            saved = bitmap;
            return super.compress(format, quality, stream);
        }
    }

    @Test
    public void openTakesTheLowestCameraOfThatFacingAndPutsThePreviewBehindTheGame() throws Exception {
        start("back:90,front:270,front:90");
        open("front", "false");

        assertTrue(plugin.getIsCameraActive());
        // Camera ids follow the spec order, so the front cameras are 1 and 2, and the lowest of
        // them is 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The two children are the game's view and the preview.
        assertEquals(2, cocosFrameLayout().getChildCount());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) preview().getLayoutParams()).gravity);
        // front sensor 270 on a screen at 0, mirrored
        assertEquals(90, displayOrientation());
    }

    @Test
    public void anyFacingFallsBackToCameraZeroElseNothingOpens() throws Exception {
        start("front:270");
        // The only camera faces front, so no back camera is found and nothing is added to the
        // FrameLayout.
        open("back", "false");
        assertFalse(plugin.getIsCameraActive());
        assertEquals(1, cocosFrameLayout().getChildCount());

        // With any_facing true, camera 0 opens even though it faces front.
        open("back", "true");
        assertTrue(plugin.getIsCameraActive());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void closeReleasesTheCameraAndRemovesThePreview() throws Exception {
        start("back:90");
        open("back", "false");
        // The camera is taken while it is open, because after closing, preview() no longer finds
        // it.
        Camera camera = preview().getCamera();

        plugin.closeCamera();
        idle(0);

        assertFalse(plugin.getIsCameraActive());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, cocosFrameLayout().getChildCount());
    }

    @Test
    public void facingIsSupportedOnlyWhenACameraHasExactlyThatFacing() {
        start("back:90");
        assertTrue(plugin.isCameraFacingSupported("back"));
        assertFalse(plugin.isCameraFacingSupported("front"));
        // A facing named neither back nor front answers true.
        assertTrue(plugin.isCameraFacingSupported("other"));
    }

    @Test
    public void resumeReopensTheCameraOfThePause1000msLater() throws Exception {
        start("back:90,front:270");
        open("front", "false");

        // Pausing closes the camera at once; resuming schedules the reopen for 1000 ms later, so
        // the camera is still closed at 999 ms.
        controller.pause();
        assertFalse(plugin.getIsCameraActive());
        controller.resume();
        idle(999);
        assertFalse(plugin.getIsCameraActive());
        idle(1);
        assertTrue(plugin.getIsCameraActive());
        // The camera that reopens is the front one, id 1, which was open at the pause, not camera
        // 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aSecondPauseOrAnExplicitCloseCancelsTheReopen() throws Exception {
        start("back:90");
        open("back", "false");

        controller.pause();
        controller.resume();
        idle(500);
        // A second pause 500 ms after the resume cancels the pending reopen, so nothing has opened
        // by 1500 ms.
        controller.pause();
        idle(1000);
        assertFalse(plugin.getIsCameraActive());

        // without the close, this resume would reopen the camera of the first pause
        controller.resume();
        // Closing right after the resume drops the reopen that the resume scheduled.
        plugin.closeCamera();
        idle(1000);
        assertFalse(plugin.getIsCameraActive());
    }

    @Test
    public void theDisplayOrientationFollowsAScreenRotation() throws Exception {
        start("back:90");
        open("back", "false");
        assertEquals(90, displayOrientation());

        // The back sensor sits at 90 and the screen is turned to 270, so the display orientation
        // changes from 90 to 180.
        CameraPluginExample.rotate(270);
        assertEquals(180, displayOrientation());
    }

    @Test
    public void pluginInfo() {
        start("back:90");
        assertEquals("1.0", plugin.getPluginVersion());
        // No SDK version is reported, and setDebugMode only writes a log line under the tag
        // PluginCamera.
        assertEquals("", plugin.getSDKVersion());
        plugin.setDebugMode(true);
        assertEquals("PluginCamera doesn't support debug mode", ShadowLog.getLogsForTag("PluginCamera").get(0).msg);
    }

    @Test
    public void aPhotoIsSavedTurnedToTheScreenAndItsPathHandedOutOnce() throws Exception {
        start("back:90");
        open("back", "false");
        // The path is empty until a photo has been saved.
        assertEquals("", plugin.getPhotoPath());

        // takePhoto answers true while a camera is open. A ratio and max_side of 0 leave the size
        // alone, so a 64x48 picture turned by the back sensor's 90 is saved at 48x64.
        assertTrue(takePhoto(jpeg(64, 48), "0", "0", "0"));
        // The picture callback and the save run only once the main looper idles.
        idle(0);
        String path = plugin.getPhotoPath();
        BufferedImage photo = ImageIO.read(new File(path));

        assertEquals(new File(folder.getRoot(), "photo.jpg").getPath(), path);
        assertEquals(48, photo.getWidth());
        assertEquals(64, photo.getHeight());
        // Once the path has been read, it is not handed out again.
        assertEquals("", plugin.getPhotoPath());
    }

    @Test
    public void aPhotoIsCroppedToRatioAndScaledToEvenSidesWithinMaxSide() throws Exception {
        start("back:90");
        open("back", "false");

        // 80x48 turned is 48x80; at ratio 0.75 it keeps 48x64
        takePhoto(jpeg(80, 48), "0.75", "0", "0");
        BufferedImage cropped = savedPhoto();
        assertEquals(48, cropped.getWidth());
        assertEquals(64, cropped.getHeight());

        // 3000 scaled to 1001 is odd, so 1000
        takePhoto(jpeg(3000, 3000), "0", "1001", "0");
        BufferedImage scaled = savedPhoto();
        assertEquals(1000, scaled.getWidth());
        assertEquals(1000, scaled.getHeight());
    }

    /**
     * Installs ShadowSavedBitmap for this test alone, so that the saved bitmap and the matrix it
     * was made from can be read.
     */
    @Test
    @Config(shadows = ShadowSavedBitmap.class)
    public void aFrontCamerasPhotoIsMirrored() throws Exception {
        start("front:270");
        open("front", "false");

        takePhoto(jpeg(64, 48), "0", "0", "0");
        savedPhoto();

        float[] values = new float[9];
        // This is the matrix the saved bitmap was created from, and it carries both the turn and
        // the mirror.
        Matrix matrix = shadowOf(ShadowSavedBitmap.saved).getCreatedFromMatrix();
        matrix.getValues(values);
        // a mirror turns the matrix's determinant negative
        assertTrue(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_Y] - values[Matrix.MSKEW_X] * values[Matrix.MSKEW_Y] < 0);
    }

    @Test
    public void noCameraAnswersFalseAndAnUnwritablePathOrACameraGoneBeforeThePhotoGivesAnError() throws Exception {
        start("back:90");
        // No camera has been opened yet, so takePhoto answers false at once.
        assertFalse(takePhoto(jpeg(64, 48), "0", "0", "0"));

        open("back", "false");
        // The folder "missing" does not exist, so the write fails and the path reads [error].
        plugin.takePhoto(new JSONObject().put("path", new File(folder.getRoot(), "missing/photo.jpg").getPath()));
        idle(0);
        assertEquals("[error]", plugin.getPhotoPath());

        assertTrue(takePhoto(jpeg(64, 48), "0", "0", "0"));
        // Pausing before the main looper runs the queued takePicture closes the camera first, and
        // this also ends in [error].
        controller.pause();
        idle(0);
        assertEquals("[error]", plugin.getPhotoPath());

        controller.resume();
        // The resume reopens the camera after 1000 ms, so the next photo has a camera to use.
        idle(1000);
        assertTrue(takePhoto(jpeg(64, 48), "0", "0", "0"));
        shadowOf(getMainLooper()).runOneTask(); // takePicture, and the camera goes before the picture comes
        controller.pause();
        idle(0);
        assertEquals("[error]", plugin.getPhotoPath());
    }

    @Test
    public void theFacesInThePhotoAreHandedOutOnce() throws Exception {
        start("back:0");
        open("back", "false");
        // The photo is processed in the background while the game polls its path.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A public-domain NASA portrait, 160x160, unturned so that its pixels stay.
        takePhoto(Files.readAllBytes(Paths.get(getClass().getResource("/face.jpg").toURI())), "0", "0", "3");
        // Polls for up to 1000 rounds of 10 ms idling and 10 ms sleeping, about 20 seconds in all,
        // until the background result has been posted back and the path is set.
        for (int i = 0; i < 1000 && plugin.getPhotoPath().isEmpty(); i++) {
            idle(10);
            Thread.sleep(10);
        }

        // The faces are handed out as the text of a JSON array.
        JSONArray faces = new JSONArray(plugin.getDetectedFaces());
        assertEquals(1, faces.length());
        JSONObject face = faces.getJSONObject(0);
        // her eyes are near (57, 65) and (101, 67) from the top, so Y is near 94 from the bottom
        assertEquals(57, face.getDouble("leftEyePointX"), 6);
        assertEquals(101, face.getDouble("rightEyePointX"), 6);
        // The eyes lie on average 66 pixels from the top of the 160-pixel-high picture, and 160 -
        // 66 gives 94.
        assertEquals(94, face.getDouble("leftEyePointY"), 6);
        // Both eyes are placed at the same height, so their Y values are exactly equal.
        assertEquals(face.getDouble("leftEyePointY"), face.getDouble("rightEyePointY"), 0);
        assertTrue(face.getDouble("confidence") > 0.4 && face.getDouble("confidence") <= 1);
        // No pose is reported, so poseZ reads 0.
        assertEquals(0, face.getDouble("poseZ"), 0);
        // Like the path, the faces are handed out only once.
        assertEquals("", plugin.getDetectedFaces());
    }

    @Test
    public void aPictureWithNoFaceGivesNoFaces() throws Exception {
        start("back:0");
        open("back", "false");
        // A black picture taken with detect_faces_count 3 gives an empty JSON array rather than an
        // empty string.
        takePhoto(jpeg(64, 48), "0", "0", "3");
        idle(0);
        assertEquals("[]", plugin.getDetectedFaces());
    }
}
