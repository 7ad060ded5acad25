/*
 * Draws the camera overlay around a guide frame: a faint gradient inside the frame, a dark mask
 * over the rest of the preview, the frame outline, and green segments for each edge that
 * DetectionInfo reports. setCameraPreviewRect has to be called before setGuideAndRotation, because
 * the gradient drawable and the mask path are built only when the preview rect is already set.
 * onDraw uses both of them as soon as mGuide and the preview rect are non-null. setDetectionInfo
 * and setCheck change what the next redraw shows.
 */
package com.lorritor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.garlevel.face.DetectionInfo;

public class OverlayView extends View {

    /**
     * Indexed by (rotation / 90) % 4, so 0 gives TOP_BOTTOM, 90 gives LEFT_RIGHT, 180 gives
     * BOTTOM_TOP and 270 gives RIGHT_LEFT; the start of the white-to-black gradient turns with the
     * camera.
     */
    private static final GradientDrawable.Orientation[] GRADIENT_ORIENTATIONS = {
            GradientDrawable.Orientation.TOP_BOTTOM,
            GradientDrawable.Orientation.LEFT_RIGHT,
            GradientDrawable.Orientation.BOTTOM_TOP,
            GradientDrawable.Orientation.RIGHT_LEFT};

    /**
     * Stroke width in pixels for both the outline and the green segments; it is not scaled by
     * density.
     */
    private static final int GUIDE_STROKE_WIDTH = 4;
    private static final float CORNER_RADIUS_SIZE = 4 / 60f;
    private static final int BUTTON_TOUCH_TOLERANCE = 20;

    private float mScale = 1;
    private final Paint mGuidePaint;
    /**
     * 背景绘画
     */
    private final Paint mLockedBackgroundPaint;
    private final Paint mBackgroundPaint;

    private Rect mGuide;
    private RectF mRectF;

    private int mRotation;
    private int mRotationFlip = 1;

    private Bitmap mBitmap;
    private boolean isCheck;// 检测一次后置为false
    private Rect mCameraPreviewRect;
    private GradientDrawable mGradientDrawable;
    private Path mLockedBackgroundPath;

    private int guideColor = Color.WHITE;//引导边框绘画的颜色

    private Rect mTorchRect;
    private Rect mLogoRect;
    /**
     * Corner radius in pixels, converted from 20dp in the constructor (density 3 gives 60px). The
     * gradient, the mask cutout, the outline and the green arcs all share it, so they line up.
     */
    private float mRadius;

    private DetectionInfo mDInfo;
    /**
     * arcsEdges[i] is true when both edges meeting at corner i are detected, with corners ordered
     * top-left, top-right, bottom-right, bottom-left; linesEdges holds the edges in the order top,
     * right, bottom, left.
     */
    private boolean[] arcsEdges;
    private boolean[] linesEdges;

    public OverlayView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        mScale = getResources().getDisplayMetrics().density / 1.5f;
        mGuidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mLockedBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLockedBackgroundPaint.clearShadowLayer();
        mLockedBackgroundPaint.setStyle(Paint.Style.FILL);
        // An alpha of 0xBB (187 of 255) makes the mask used after a check darker than the regular
        // 0x66 (102 of 255) mask below.
        mLockedBackgroundPaint.setColor(0xBB000000);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.clearShadowLayer();
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mBackgroundPaint.setColor(0x66000000);


        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                context.getResources().getDisplayMetrics());
    }

    public void setCheck(boolean check) {
        this.isCheck = check;
    }

    public void setGuideColor(int guideColor) {
        this.guideColor = guideColor;
    }

    public void setDetectionInfo(final DetectionInfo dInfo) {
        // A null info is ignored, so the previous detection result stays on screen.
        if (dInfo == null) {
            return;
        }
        mDInfo = dInfo;

        if (arcsEdges == null) {
            arcsEdges = new boolean[4];
        }
        arcsEdges[0] = mDInfo.leftEdge && mDInfo.topEdge;
        arcsEdges[1] = mDInfo.topEdge && mDInfo.rightEdge;
        arcsEdges[2] = mDInfo.rightEdge && mDInfo.bottomEdge;
        arcsEdges[3] = mDInfo.bottomEdge && mDInfo.leftEdge;

        if (linesEdges == null) {
            linesEdges = new boolean[4];
        }

        linesEdges[0] = mDInfo.topEdge;
        linesEdges[1] = mDInfo.rightEdge;
        linesEdges[2] = mDInfo.bottomEdge;
        linesEdges[3] = mDInfo.leftEdge;

        invalidate();
    }

    public void setCameraPreviewRect(final Rect cameraPreviewRect) {
        mCameraPreviewRect = cameraPreviewRect;
    }

    //设置引导区域和旋转角度，以及背景绘画的设置
    public void setGuideAndRotation(final Rect guide, final int rotation) {

        mRotation = rotation;

        // mGuide keeps the caller's Rect by reference, while mRectF copies its current
        // coordinates.
        mGuide = guide;
        //绘制区域为圆角矩形的设置
        mRectF = new RectF(mGuide.left, mGuide.top, mGuide.right, mGuide.bottom);
        // invalidate only schedules onDraw, so the drawable and path built below are ready by the
        // time it runs.
        invalidate();

        //相机位置旋转设置和封面背景的处理
        if( mRotation %180 != 0) {
            mRotationFlip = -1;
        } else {
            mRotationFlip = 1;
        }

        if( mCameraPreviewRect != null ) {
            int[] colors = new int[] {0xFFFFFFFF,Color.BLACK};

            //设置背景渐变色，并根据相机角度进行方位设置
            GradientDrawable.Orientation orientation = GRADIENT_ORIENTATIONS[(mRotation / 90) % 4];
            mGradientDrawable = new GradientDrawable(orientation, colors);
            mGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            // The gradient covers exactly the guide's bounds, with the same rounded corners as the
            // outline.
            mGradientDrawable.setBounds(mGuide);
            mGradientDrawable.setCornerRadius(mRadius);
            //透明度取值0～255
            mGradientDrawable.setAlpha(0x32);

            // The preview rect with the guide cut out: the dimmed area around the frame.
            mLockedBackgroundPath = new Path();
            // With EVEN_ODD, points inside both the preview rect and the rounded guide are covered
            // twice and stay unfilled, which leaves the hole; points covered once, between the two
            // shapes, are darkened.
            mLockedBackgroundPath.setFillType(Path.FillType.EVEN_ODD);
            mLockedBackgroundPath.addRect(new RectF(mCameraPreviewRect), Path.Direction.CW);
            mLockedBackgroundPath.addRoundRect(mRectF, mRadius, mRadius, Path.Direction.CW);
        }
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if( mGuide == null || mCameraPreviewRect == null) {
            return;
        }
        canvas.save();
        mGradientDrawable.draw(canvas);

        // The darker paint lasts a single frame: isCheck is cleared here, so the next redraw falls
        // back to mBackgroundPaint unless setCheck(true) is called again.
        if(mDInfo != null && isCheck){

            canvas.drawPath(mLockedBackgroundPath, mLockedBackgroundPaint);
            isCheck = false;
        } else {
            canvas.drawPath(mLockedBackgroundPath, mBackgroundPaint);
        }


        //白色边框，setGuideColor 可改
        //绘制引导矩形边缘
        mGuidePaint.clearShadowLayer();
        mGuidePaint.setStrokeWidth(GUIDE_STROKE_WIDTH);
        mGuidePaint.setColor(guideColor);
        mGuidePaint.setStyle(Paint.Style.STROKE);
        //区域圆角
        canvas.drawRoundRect(mRectF,mRadius,mRadius,mGuidePaint);


        mGuidePaint.clearShadowLayer();
        // The same paint is reused, so the stroke width and style set above still apply to the
        // green segments.
        mGuidePaint.setColor(Color.parseColor("#24b482"));

        //设置绿色绘画圆弧
        if (mDInfo != null) {

            //直线两端空出圆角
            if (mDInfo.topEdge) {
                canvas.drawLine(mGuide.left + mRadius, mGuide.top, mGuide.right- mRadius, mGuide.top, mGuidePaint);
                // The arc's box is a square of side 2 * mRadius in the corner. The cast binds
                // before the multiplication, so an mRadius of 52.5 gives 52 * 2 = 104.
                canvas.drawArc(getRectF(mGuide.left, mGuide.top, mGuide.left + (int) mRadius * 2, mGuide.top + (int) mRadius * 2),
                        225, 45, false, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.top, mGuide.right, mGuide.top + (int) mRadius * 2),
                        270, 45, false, mGuidePaint);
            }

            if (mDInfo.bottomEdge) {
                canvas.drawLine(mGuide.left + mRadius, mGuide.bottom, mGuide.right - mRadius, mGuide.bottom, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.left, mGuide.bottom - (int) mRadius * 2, mGuide.left + (int) mRadius * 2, mGuide.bottom),
                        90, 45, false, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.bottom - (int) mRadius * 2, mGuide.right, mGuide.bottom),
                        45, 45, false, mGuidePaint);
            }

            if (mDInfo.leftEdge) {
                canvas.drawLine(mGuide.left, mGuide.top + mRadius, mGuide.left, mGuide.bottom - mRadius, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.left, mGuide.top, mGuide.left + (int) mRadius * 2, mGuide.top + (int) mRadius * 2),
                        180, 45, false, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.left, mGuide.bottom - (int) mRadius * 2, mGuide.left + (int) mRadius * 2, mGuide.bottom),
                        135, 45, false, mGuidePaint);
            }

            if (mDInfo.rightEdge) {
                canvas.drawLine(mGuide.right, mGuide.top + mRadius, mGuide.right, mGuide.bottom - mRadius, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.top, mGuide.right, mGuide.top + (int) mRadius * 2),
                        315, 45, false, mGuidePaint);
                canvas.drawArc(getRectF(mGuide.right - (int) mRadius * 2, mGuide.bottom - (int) mRadius * 2, mGuide.right, mGuide.bottom),
                        0, 45, false,mGuidePaint);
            }
        }

        canvas.restore();
    }


    private RectF getRectF(int left, int top, int right, int bottom) {
        RectF rectF = new RectF();
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;
        return rectF;
    }

}
