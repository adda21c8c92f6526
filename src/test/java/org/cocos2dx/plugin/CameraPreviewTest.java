/*
 * Tests CameraPreview against a single back camera at sensor orientation 90, registered through
 * CameraPluginExample.setUpDevice. One test checks which preview size getOptimalPreviewSize picks
 * from the camera's listed sizes, and the other checks how the view measures itself. openCamera
 * opens camera 0 fresh before each test, and setSizes writes a size list and a picture size into
 * that camera's parameters before the preview reads them.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;
import android.view.View.MeasureSpec;

import org.cocos2dx.cpp.CameraPluginExample;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    private CameraPreview preview;

    @Before
    public void openCamera() {
        CameraPluginExample.setUpDevice("back:90");
        preview = new CameraPreview(RuntimeEnvironment.getApplication());
        preview.open(0);
    }

    /**
     * The sizes are given as "WxH" pairs joined by commas under "preview-size-values", the key
     * from which Camera.Parameters lists its supported preview sizes; the preview size is always
     * set to 1280x720, which gives the aspect used when measuring.
     */
    private void setSizes(String previewSizes, int pictureWidth, int pictureHeight) {
        Camera.Parameters params = preview.getCamera().getParameters();
        params.set("preview-size-values", previewSizes);
        params.setPictureSize(pictureWidth, pictureHeight);
        params.setPreviewSize(1280, 720);
        preview.getCamera().setParameters(params);
    }

    @Test
    public void theOptimalSizeIsTheSmallestOfThePicturesAspectThatReachesTheTarget() {
        setSizes("1920x1080,1280x960,1280x720,640x480", 4000, 3000);
        // The picture is 4:3, so only 1280x960 and 640x480 count; 640x480 is too small for
        // 1000x700, which leaves 1280x960.
        Camera.Size size = preview.getOptimalPreviewSize(1000, 700);
        assertEquals(1280, size.width);
        assertEquals(960, size.height);

        // no size of a square picture's aspect: all sizes count
        setSizes("1920x1080,1280x960,1280x720,640x480", 1000, 1000);
        // Every size counts now, and 1280x720 is the smallest that reaches 1000x700: 640x480 is
        // too small, and 1280x960 and 1920x1080 are larger.
        size = preview.getOptimalPreviewSize(1000, 700);
        assertEquals(1280, size.width);
        assertEquals(720, size.height);
    }

    @Test
    public void thePreviewCoversItsSpaceAtThePreviewsAspect() {
        setSizes("1280x720", 1280, 720);

        preview.setDisplayOrientation(90);
        // Turned by 90, the 1280x720 preview stands 720 wide and 1280 high; to cover 1080x2000 it
        // scales by the larger of 1080/720 = 1.5 and 2000/1280 = 1.5625, which gives 1125x2000.
        preview.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        assertEquals(1125, preview.getMeasuredWidth());
        assertEquals(2000, preview.getMeasuredHeight());

        preview.setDisplayOrientation(0);
        // Unturned, 1280x720 scaled by 2000/1280 to cover 2000x1080 comes out 2000x1125.
        preview.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY));
        assertEquals(2000, preview.getMeasuredWidth());
        assertEquals(1125, preview.getMeasuredHeight());

        // closed, it measures as a plain view
        preview.close();
        preview.measure(MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY));
        // An exact height spec is taken as given, and is no longer widened to the preview's
        // aspect.
        assertEquals(1080, preview.getMeasuredHeight());
    }
}
