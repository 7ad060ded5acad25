package stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.garlevel.face.FaceUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the face finder of garlevel_face: a face is the subject of the bitmap (see
 * {@link Frames}) when its centre lies in the middle half of the bitmap.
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
        Rect box = Frames.of(bitmap).subject();
        if (box == null
                || Math.abs(box.centerX() - bitmap.getWidth() / 2) > bitmap.getWidth() / 4
                || Math.abs(box.centerY() - bitmap.getHeight() / 2) > bitmap.getHeight() / 4) {
            return null;
        }
        return box;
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
