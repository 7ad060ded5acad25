package stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.garlevel.face.FaceUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the face finder of garlevel_face: the bitmap's face as {@link Frames.Grey#face()}
 * finds it, wherever it lies: on a photographed card, the card's portrait.
 */
@Implements(FaceUtil.class)
public class ShadowFaceUtil {

    @Implementation
    protected static boolean init(String path) {
        return true;
    }

    private static Rect face(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        return Frames.of(bitmap).face();
    }

    @Implementation
    protected static boolean findFaceInBitmap(Bitmap bitmap, int angle, int[] face) {
        Rect box = face(bitmap);
        if (box == null) {
            return false;
        }
        face[0] = box.left;
        face[1] = box.top;
        face[2] = box.right;
        face[3] = box.bottom;
        return true;
    }

    /** The face with a quarter of its size around it, so that it can be found again in the cut. */
    @Implementation
    protected static Bitmap findFaceInBitmap1(Bitmap bitmap, int angle, Bitmap.Config config) {
        Rect box = face(bitmap);
        if (box == null) {
            return null;
        }
        box.inset(-box.width() / 4, -box.height() / 4);
        return Frames.of(bitmap).toBitmap(box);
    }
}
