package stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.garlevel.face.ImageUtil;
import com.garlevel.face.LLBitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the image helpers of garlevel_face: NV21 frames become portrait bitmaps, scored by
 * the detail (luma spread) of the region asked for.
 */
@Implements(ImageUtil.class)
public class ShadowImageUtil {

    @Implementation
    protected static boolean byte2BitmapByCheck(LLBitmap llBitmap, byte[] nv21Data, int width, int height, int roiX,
                                                int roiY, int roiWidth, int roiHeight, float minScore,
                                                Bitmap.Config config, int cameraType) {
        Frames.Grey grey = Frames.portrait(nv21Data, width, height);
        Rect roi = new Rect(roiX, roiY, roiX + roiWidth, roiY + roiHeight);
        float score = grey.detail(roi);
        if (score < minScore) {
            return false;
        }
        llBitmap.bitmap = grey.toBitmap(roi);
        llBitmap.score = score;
        return llBitmap.bitmap != null;
    }
}
