/*
 * Stand-in for the platform's face-detection library, which is native and absent under
 * Robolectric: a shadow of FaceDetector's natives fft_detect and fft_get_face alone, handing on to
 * OpenIMAJ's Haar cascade detector (its bundled frontal-face cascade, then its eye cascade inside
 * each face box). The rest of FaceDetector runs as it is.
 */
package host;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.openimaj.image.FImage;
import org.openimaj.image.processing.face.detection.DetectedFace;
import org.openimaj.image.processing.face.detection.HaarCascadeDetector;
import org.openimaj.math.geometry.shape.Rectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(FaceDetector.class)
public class ShadowFaceDetectorLibrary {

    private static final int MIN_FACE_SIZE = 20;
    /**
     * Where the eye cascade does not find two eyes in the upper half of the face box, the midpoint
     * between the eyes lies this far down the box, and the eyes this far apart, in parts of its
     * side.
     */
    private static final float EYES_DOWN = 0.4f;
    private static final float EYES_APART = 0.4f;

    /** For each face found by fft_detect: midpoint x and y, eye distance, confidence. */
    private final List<float[]> faces = new ArrayList<float[]>();

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Pixel by pixel: Robolectric's getPixels fails on a bitmap it made through a Matrix.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = bitmap.getPixel(x, y);
            }
        }
        FImage image = new FImage(pixels, width, height);

        faces.clear();
        HaarCascadeDetector eyeDetector = HaarCascadeDetector.BuiltInCascade.eye.load();
        for (DetectedFace face : new HaarCascadeDetector(MIN_FACE_SIZE).detectFaces(image)) {
            Rectangle box = face.getBounds();
            float midX = box.x + box.width / 2;
            float midY = box.y + box.height * EYES_DOWN;
            float eyesDistance = box.width * EYES_APART;

            List<DetectedFace> eyes = eyeDetector.detectFaces(
                    image.extractROI((int) box.x, (int) box.y, (int) box.width, (int) (box.height / 2)));
            if (eyes.size() >= 2) {
                eyes.sort(Comparator.comparingDouble(eye -> eye.getBounds().x));
                Rectangle left = eyes.get(0).getBounds();
                Rectangle right = eyes.get(eyes.size() - 1).getBounds();
                float leftX = left.x + left.width / 2;
                float leftY = left.y + left.height / 2;
                float rightX = right.x + right.width / 2;
                float rightY = right.y + right.height / 2;
                midX = box.x + (leftX + rightX) / 2;
                midY = box.y + (leftY + rightY) / 2;
                eyesDistance = (float) Math.hypot(rightX - leftX, rightY - leftY);
            }

            // OpenIMAJ reports how many detections were merged into the face: the more, the surer.
            float merged = face.getConfidence();
            faces.add(new float[] {midX, midY, eyesDistance, merged / (merged + 1)});
        }
        return faces.size();
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        float[] found = faces.get(i);
        ReflectionHelpers.setField(face, "mMidPointX", found[0]);
        ReflectionHelpers.setField(face, "mMidPointY", found[1]);
        ReflectionHelpers.setField(face, "mEyesDist", found[2]);
        ReflectionHelpers.setField(face, "mConfidence", found[3]);
        // The platform's library sets no pose either.
        ReflectionHelpers.setField(face, "mPoseEulerX", 0f);
        ReflectionHelpers.setField(face, "mPoseEulerY", 0f);
        ReflectionHelpers.setField(face, "mPoseEulerZ", 0f);
    }
}
