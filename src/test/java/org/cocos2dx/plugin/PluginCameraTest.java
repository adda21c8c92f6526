package org.cocos2dx.plugin;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;

import org.cocos2dx.cpp.CameraPluginExample;
import org.cocos2dx.cpp.CameraPluginExample.GameActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginCameraTest {

    private ActivityController<GameActivity> controller;
    private PluginCamera plugin;

    private void start(String cameras) {
        CameraPluginExample.setUpDevice(cameras);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        plugin = new PluginCamera(controller.get());
        plugin.initCamera();
        idle(0);
    }

    private void open(String facing, String anyFacing) throws Exception {
        plugin.openCamera(new JSONObject().put("facing", facing).put("any_facing", anyFacing));
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private FrameLayout cocosFrameLayout() {
        return (FrameLayout) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private CameraPreview preview() {
        return (CameraPreview) cocosFrameLayout().getChildAt(0);
    }

    private int displayOrientation() {
        return shadowOf(preview().getCamera()).getDisplayOrientation();
    }

    @Test
    public void openTakesTheLowestCameraOfThatFacingAndPutsThePreviewBehindTheGame() throws Exception {
        start("back:90,front:270,front:90");
        open("front", "false");

        assertTrue(plugin.getIsCameraActive());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(2, cocosFrameLayout().getChildCount());
        assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) preview().getLayoutParams()).gravity);
        // front sensor 270 on a screen at 0, mirrored
        assertEquals(90, displayOrientation());
    }

    @Test
    public void anyFacingFallsBackToCameraZeroElseNothingOpens() throws Exception {
        start("front:270");
        open("back", "false");
        assertFalse(plugin.getIsCameraActive());
        assertEquals(1, cocosFrameLayout().getChildCount());

        open("back", "true");
        assertTrue(plugin.getIsCameraActive());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void closeReleasesTheCameraAndRemovesThePreview() throws Exception {
        start("back:90");
        open("back", "false");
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
        assertTrue(plugin.isCameraFacingSupported("other"));
    }

    @Test
    public void resumeReopensTheCameraOfThePause1000msLater() throws Exception {
        start("back:90,front:270");
        open("front", "false");

        controller.pause();
        assertFalse(plugin.getIsCameraActive());
        controller.resume();
        idle(999);
        assertFalse(plugin.getIsCameraActive());
        idle(1);
        assertTrue(plugin.getIsCameraActive());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aSecondPauseOrAnExplicitCloseCancelsTheReopen() throws Exception {
        start("back:90");
        open("back", "false");

        controller.pause();
        controller.resume();
        idle(500);
        controller.pause();
        idle(1000);
        assertFalse(plugin.getIsCameraActive());

        // without the close, this resume would reopen the camera of the first pause
        controller.resume();
        plugin.closeCamera();
        idle(1000);
        assertFalse(plugin.getIsCameraActive());
    }

    @Test
    public void theDisplayOrientationFollowsAScreenRotation() throws Exception {
        start("back:90");
        open("back", "false");
        assertEquals(90, displayOrientation());

        CameraPluginExample.rotate(270);
        assertEquals(180, displayOrientation());
    }

    @Test
    public void pluginInfo() {
        start("back:90");
        assertEquals("1.0", plugin.getPluginVersion());
        assertEquals("", plugin.getSDKVersion());
        plugin.setDebugMode(true);
        assertEquals("PluginCamera doesn't support debug mode", ShadowLog.getLogsForTag("PluginCamera").get(0).msg);
    }
}
