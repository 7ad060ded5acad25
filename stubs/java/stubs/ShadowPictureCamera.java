package stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for a camera's sensor on top of Robolectric's ShadowCamera (registered in
 * robolectric.properties): takePicture delivers, as JPEG, the NV21 scene that the test or the
 * example holds in front of the camera, at the picture size set in the parameters.
 */
@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    /** What is in front of the camera: an NV21 frame of {@link #sceneWidth} x {@link #sceneHeight}. */
    public static byte[] scene;
    public static int sceneWidth;
    public static int sceneHeight;

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (scene == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        // the sensor's landscape image: the scene's luma
        int[] pixels = new int[sceneWidth * sceneHeight];
        for (int i = 0; i < pixels.length; i++) {
            int v = scene[i] & 0xff;
            pixels[i] = 0xFF000000 | v << 16 | v << 8 | v;
        }
        Bitmap picture = Bitmap.createBitmap(pixels, sceneWidth, sceneHeight, Bitmap.Config.ARGB_8888);
        Camera.Size size = camera.getParameters().getPictureSize();
        picture = Bitmap.createScaledBitmap(picture, size.width, size.height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Callbacks run synchronously on the caller's thread, raw is never invoked, and no running
        // preview is required, whereas Android's Camera posts callbacks asynchronously, calls raw
        // (possibly with null data) and throws without a preview.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
