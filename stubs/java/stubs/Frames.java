/*
 * Grey keeps luma row by row. portrait() sends frame pixel (x, y) to portrait column
 * frameHeight-1-y, row x, and paint() applies the inverse, so a box painted in portrait
 * coordinates reads back where it was placed. subject() sets its threshold at the border mean plus
 * 30 and grows one box over every pixel at or above it. For example, a 170 face on a 40 background
 * gives a threshold of 70, and the face's box is found. face() accepts a box whose sides are
 * within 4:3 of each other; otherwise it looks again inside that box. plain() sets the chroma half
 * of a frame to 128.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Shared by the garlevel_face stand-ins: reads NV21 camera frames and bitmaps as grey images in
 * portrait (the frame turned a quarter clockwise, as the screens show it), and finds the subject
 * in them: the box of pixels at least {@link #CONTRAST} brighter than the image's border. It also
 * paints frames, as a camera would deliver them, for the tests and the example.
 */
public class Frames {
    public static final int CONTRAST = 30;

    /** A grey image, row by row. */
    public static class Grey {
        public final int width;
        public final int height;
        public final int[] luma;

        Grey(int width, int height) {
            this.width = width;
            this.height = height;
            this.luma = new int[width * height];
        }

        int at(int x, int y) {
            return luma[y * width + x];
        }

        /** Mean luma inside the box. */
        public int mean(Rect box) {
            long sum = 0;
            int count = 0;
            for (int y = Math.max(0, box.top); y < Math.min(height, box.bottom); y++) {
                for (int x = Math.max(0, box.left); x < Math.min(width, box.right); x++) {
                    sum += at(x, y);
                    count++;
                }
            }
            return count == 0 ? 0 : (int) (sum / count);
        }

        /** Standard deviation of the luma inside the box: how much detail it holds. */
        public float detail(Rect box) {
            int mean = mean(box);
            double sum = 0;
            int count = 0;
            for (int y = Math.max(0, box.top); y < Math.min(height, box.bottom); y++) {
                for (int x = Math.max(0, box.left); x < Math.min(width, box.right); x++) {
                    sum += (at(x, y) - mean) * (at(x, y) - mean);
                    count++;
                }
            }
            return count == 0 ? 0 : (float) Math.sqrt(sum / count);
        }

        /** Mean luma of the outermost rows and columns. */
        int border() {
            long sum = 0;
            for (int x = 0; x < width; x++) {
                sum += at(x, 0) + at(x, height - 1);
            }
            for (int y = 0; y < height; y++) {
                sum += at(0, y) + at(width - 1, y);
            }
            return (int) (sum / (2 * width + 2 * height));
        }

        /** The subject's box, or null when nothing stands out from the border. */
        public Rect subject() {
            int threshold = border() + CONTRAST;
            Rect box = null;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (at(x, y) >= threshold) {
                        if (box == null) {
                            box = new Rect(x, y, x + 1, y + 1);
                        } else {
                            box.union(x, y, x + 1, y + 1);
                        }
                    }
                }
            }
            return box;
        }

        /**
         * The face's box, or null: the subject when it is about as high as wide; in a subject that
         * isn't (a card), what stands out inside it (the card's portrait).
         */
        public Rect face() {
            Rect box = subject();
            if (box != null && !faceShaped(box)) {
                Rect inner = cut(box).subject();
                if (inner != null) {
                    inner.offset(box.left, box.top);
                }
                box = inner;
            }
            return box == null || !faceShaped(box) ? null : box;
        }

        private static boolean faceShaped(Rect box) {
            return box.width() * 3 <= box.height() * 4 && box.height() * 3 <= box.width() * 4;
        }

        /** The box cut out as a bitmap (the whole image for null), clamped to the image. */
        public Bitmap toBitmap(Rect box) {
            Rect r = box == null ? new Rect(0, 0, width, height) : new Rect(box);
            if (!r.intersect(0, 0, width, height)) {
                return null;
            }
            int[] pixels = cut(r).luma;
            for (int i = 0; i < pixels.length; i++) {
                int v = pixels[i];
                pixels[i] = 0xFF000000 | v << 16 | v << 8 | v;
            }
            return Bitmap.createBitmap(pixels, r.width(), r.height(), Bitmap.Config.ARGB_8888);
        }

        /** The box, which lies inside the image, as a grey image of its own. */
        private Grey cut(Rect box) {
            Grey grey = new Grey(box.width(), box.height());
            for (int y = 0; y < box.height(); y++) {
                for (int x = 0; x < box.width(); x++) {
                    grey.luma[y * box.width() + x] = at(box.left + x, box.top + y);
                }
            }
            return grey;
        }
    }

    /** The frame's Y plane turned a quarter clockwise: portrait width = frame height. */
    public static Grey portrait(byte[] nv21, int frameWidth, int frameHeight) {
        Grey grey = new Grey(frameHeight, frameWidth);
        for (int y = 0; y < frameHeight; y++) {
            for (int x = 0; x < frameWidth; x++) {
                grey.luma[x * frameHeight + (frameHeight - 1 - y)] = nv21[y * frameWidth + x] & 0xff;
            }
        }
        return grey;
    }

    public static Grey of(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return of(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    /** ARGB pixels, row by row, as grey. */
    static Grey of(int width, int height, int[] pixels) {
        Grey grey = new Grey(width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey.luma[i] = ((p >> 16 & 0xff) + (p >> 8 & 0xff) + (p & 0xff)) / 3;
        }
        return grey;
    }

    // ---- painting frames, as a camera delivers them ----

    /** An NV21 frame of one luma, chroma neutral. */
    public static byte[] plain(int frameWidth, int frameHeight, int luma) {
        byte[] nv21 = new byte[frameWidth * frameHeight * 3 / 2];
        java.util.Arrays.fill(nv21, 0, frameWidth * frameHeight, (byte) luma);
        java.util.Arrays.fill(nv21, frameWidth * frameHeight, nv21.length, (byte) 128);
        return nv21;
    }

    /** Paints a box given in portrait coordinates. */
    public static byte[] paint(byte[] nv21, int frameWidth, int frameHeight, Rect portraitBox, int luma) {
        for (int py = Math.max(0, portraitBox.top); py < Math.min(frameWidth, portraitBox.bottom); py++) {
            for (int px = Math.max(0, portraitBox.left); px < Math.min(frameHeight, portraitBox.right); px++) {
                nv21[(frameHeight - 1 - px) * frameWidth + py] = (byte) luma;
            }
        }
        return nv21;
    }

    /**
     * A card of the given luma on a darker table, in the upper part of the view; the front side
     * has a brighter portrait in its right third.
     */
    public static byte[] card(int frameWidth, int frameHeight, int luma, boolean front) {
        int pw = frameHeight;
        int cardWidth = pw * 8 / 10;
        int cardHeight = cardWidth * 54 / 86;
        Rect box = new Rect(pw / 10, frameWidth / 3 - cardHeight / 2, pw / 10 + cardWidth, frameWidth / 3 + cardHeight / 2);
        byte[] nv21 = paint(plain(frameWidth, frameHeight, Math.max(0, luma - 120)), frameWidth, frameHeight, box, luma);
        if (front) {
            int third = cardWidth / 3;
            int size = third * 6 / 10;
            int left = box.right - third + (third - size) / 2;
            int top = box.centerY() - size / 2;
            paint(nv21, frameWidth, frameHeight, new Rect(left, top, left + size, top + size), Math.min(255, luma + 60));
        }
        return nv21;
    }

    /**
     * A face on a dark background, moved sideways by shift (a fraction of the width, negative to
     * the left); closed eyes darken its upper band, a smile brightens its lower band.
     */
    public static byte[] face(int frameWidth, int frameHeight, float shift, boolean eyesClosed, boolean smiling) {
        int pw = frameHeight;
        int size = pw / 2;
        int left = (pw - size) / 2 + (int) (shift * pw);
        int top = frameWidth / 2 - size / 2;
        byte[] nv21 = paint(plain(frameWidth, frameHeight, 40), frameWidth, frameHeight,
                new Rect(left, top, left + size, top + size), 170);
        int band = size / 3;
        if (eyesClosed) {
            paint(nv21, frameWidth, frameHeight, new Rect(left + size / 6, top + band / 2, left + size * 5 / 6, top + band), 110);
        }
        if (smiling) {
            paint(nv21, frameWidth, frameHeight, new Rect(left + size / 4, top + 2 * band + band / 4, left + size * 3 / 4, top + 2 * band + band * 3 / 4), 235);
        }
        return nv21;
    }
}
