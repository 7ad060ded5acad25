package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.garlevel.face.DetectionInfo;
import com.garlevel.face.OCR;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the card engine of the native library garlevel_face (registered in
 * robolectric.properties). A card is the subject of the frame (see {@link Frames}); its mean
 * luma gives the light: under 70 dark, over 230 bright. A card in good light gets all four edges,
 * the side set by setType, and a call to detSuccess with the card, and the portrait cut from its
 * right third, taken from the frame, once for each setType.
 */
@Implements(OCR.class)
public class ShadowOCR {
    static final int DARK = 70;
    static final int BRIGHT = 230;

    @RealObject
    private OCR real;
    private int type;
    /** Set by setType; a detection answers once per setType, as a scan of one side. */
    private boolean armed;

    @Implementation
    protected void init(String path1, String path2) {
    }

    @Implementation
    protected void setType(int type) {
        this.type = type;
        armed = true;
    }

    @Implementation
    protected boolean cardDet(byte[] nv21Data, int width, int height, DetectionInfo info, float minFocusScore,
                              Bitmap.Config config) {
        Frames.Grey grey = Frames.portrait(nv21Data, width, height);
        Rect card = grey.subject();
        boolean found = card != null && card.width() > grey.width / 2;
        info.topEdge = info.bottomEdge = info.leftEdge = info.rightEdge = found;
        info.isNeedFocus = false;
        if (!found) {
            info.lightType = 0;
            return false;
        }
        int light = grey.mean(card);
        info.lightType = light < DARK ? -1 : light > BRIGHT ? 1 : 0;
        info.cardType = type;
        if (info.lightType != 0) {
            return false;
        }
        if (!armed) {
            return true;
        }
        armed = false;
        Bitmap cardBitmap = grey.toBitmap(card);
        Bitmap face = grey.toBitmap(new Rect(card.right - card.width() / 3, card.top, card.right, card.bottom));
        float focus = grey.detail(card);
        return reflector(OcrReflector.class, real).detSuccess(type, cardBitmap, face, focus, light, minFocusScore);
    }

    /** The guide frame in view pixels: a card-shaped box 4/5 of the view wide, in its upper part. */
    @Implementation
    protected void getFrame(int viewHeight, int viewWidth, int width, int height, int offset, Rect frame) {
        int guideWidth = viewWidth * 4 / 5;
        int guideHeight = guideWidth * 54 / 86;
        int centerY = viewHeight / 3;
        frame.set((viewWidth - guideWidth) / 2, centerY - guideHeight / 2, (viewWidth + guideWidth) / 2,
                centerY + guideHeight / 2);
    }

    @Implementation
    protected void setRoi(int x, int y, int width, int height) {
    }

    @Implementation
    protected void release() {
    }

    @ForType(OCR.class)
    interface OcrReflector {
        boolean detSuccess(int type, Bitmap cardBitmap, Bitmap faceBitmap, float focusScore, float brightScore,
                           float minFocusScore);
    }
}
