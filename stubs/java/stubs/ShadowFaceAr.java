package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;

import com.garlevel.face.FaceAr;
import com.garlevel.face.FaceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the liveness engine of garlevel_face. The face is the subject of the frame (see
 * {@link Frames}); its sideways offset turns the head (beyond a tenth of the width), a dark eye
 * band closes the eyes, a bright mouth band smiles. faceDet answers 1 when the frame performs the
 * action set by setType (a shake needs a left and a right turn), 0 when it shows a face that
 * doesn't, and -1, after onLoseFace, when it shows none.
 */
@Implements(FaceAr.class)
public class ShadowFaceAr {
    @RealObject
    private FaceAr real;
    private int type;
    private boolean seenLeft;
    private boolean seenRight;

    @Implementation
    protected void init(String modelDir) {
    }

    @Implementation
    protected void setType(int types) {
        type = types;
        seenLeft = false;
        seenRight = false;
    }

    @Implementation
    protected int faceDet(byte[] nv21, int width, int height, FaceInfo faceInfo, boolean isMirror) {
        Frames.Grey grey = Frames.portrait(nv21, width, height);
        Rect box = grey.subject();
        faceInfo.hasFace = box != null && box.width() > grey.width / 8;
        if (!faceInfo.hasFace) {
            faceInfo.isFaceToScreen = false;
            reflector(FaceArReflector.class, real).onLoseFace();
            return -1;
        }
        float dx = (box.centerX() - grey.width / 2f) / grey.width;
        float dy = (box.centerY() - grey.height / 2f) / grey.height;
        faceInfo.faceX = box.left;
        faceInfo.faceY = box.top;
        faceInfo.faceSize = Math.max(box.width(), box.height());
        faceInfo.angle = (int) (dx * 180);
        faceInfo.isHorizontalCenter = Math.abs(dx) <= 0.1f;
        faceInfo.isVerticalCenter = Math.abs(dy) <= 0.1f;
        faceInfo.isFaceToScreen = faceInfo.isHorizontalCenter;
        boolean left = dx < -0.1f;
        boolean right = dx > 0.1f;
        seenLeft |= left;
        seenRight |= right;
        int w = box.width();
        int h = box.height();
        int middle = grey.mean(new Rect(box.left + w / 6, box.top + h / 3, box.right - w / 6, box.top + 2 * h / 3));
        int eyes = grey.mean(new Rect(box.left + w / 6, box.top + h / 6, box.right - w / 6, box.top + h / 3));
        int mouth = grey.mean(new Rect(box.left + w / 4, box.top + 2 * h / 3 + h / 12, box.right - w / 4, box.top + 2 * h / 3 + h / 4));
        boolean done;
        switch (type) {
            case FaceAr.LLFaceARDetectorFaceToLeft:
                done = left;
                break;
            case FaceAr.LLFaceARDetectorFaceToRight:
                done = right;
                break;
            case FaceAr.LLFaceARDetectorSwingHead:
                done = seenLeft && seenRight;
                break;
            case FaceAr.LLFaceARDetectorBlink:
                done = eyes < middle - Frames.CONTRAST;
                break;
            case FaceAr.LLFaceARDetectorSmile:
                done = mouth > middle + Frames.CONTRAST;
                break;
            default:
                done = false;
        }
        return done ? 1 : 0;
    }

    @Implementation
    protected void nRelease() {
    }

    @ForType(FaceAr.class)
    interface FaceArReflector {
        void onLoseFace();
    }
}
