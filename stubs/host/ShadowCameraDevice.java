/*
 * Stand-in for the camera device, under Robolectric: a shadow of Camera on top of Robolectric's
 * ShadowCamera. takePicture stops the preview and later, on the main looper, hands the jpeg
 * callback the picture that the host gave with setPicture (no bytes when none was given).
 * setDisplayOrientation records the display orientation and leaves the sensor's orientation alone.
 */
package host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

    private static byte[] sPicture = new byte[0];

    @RealObject
    private Camera realCamera;
    private int displayOrientation;

    public static void setPicture(byte[] jpeg) {
        sPicture = jpeg;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        // The shutter and raw callbacks are ignored here, whereas a real Camera calls the shutter
        // callback, when one is given, at the moment of capture.
        stopPreview();
        if (jpeg != null) {
            final byte[] picture = sPicture;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    jpeg.onPictureTaken(picture, realCamera);
                }
            });
        }
    }

    @Implementation
    @Override
    protected void setDisplayOrientation(int degrees) {
        displayOrientation = degrees;
    }

    @Override
    public int getDisplayOrientation() {
        return displayOrientation;
    }
}
