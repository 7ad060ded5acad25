/*
 * Rotates a view in 3D by building each frame's matrix with an android.graphics.Camera. The angle
 * moves linearly from fromDegrees to toDegrees over the interpolated time while the view is moved
 * along Z, and the result is pivoted about centerX, centerY.
 */
package com.lorritor.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its X or Y axis through centerX, centerY, moving it depthZ away; with
 * reverse the depth shrinks back to 0 as the turn ends, otherwise it grows from 0.
 */
public class Rotate3dAnimation extends Animation {
    /**
     * Any other axis value rotates about X.
     */
    public static final int ROTATE_Y_AXIS = 1;

    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final int axis;
    private final boolean reverse;
    /**
     * Created in initialize, so applyTransformation relies on the animation framework calling
     * initialize first.
     */
    private Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
                             float depthZ, int axis, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.axis = axis;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime runs from 0 to 1: from 0 to 180 at 0.5 gives 90 degrees.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        // save and restore bracket the camera changes so each frame starts from an untouched
        // camera rather than adding to the last one.
        camera.save();
        // With depthZ 300 at time 0.25, reverse gives 300 × 0.75 = 225, otherwise 300 × 0.25 = 75.
        camera.translate(0.0f, 0.0f, depthZ * (reverse ? 1.0f - interpolatedTime : interpolatedTime));
        if (axis == ROTATE_Y_AXIS) {
            camera.rotateY(degrees);
        } else {
            camera.rotateX(degrees);
        }
        camera.getMatrix(matrix);
        camera.restore();
        // Moves the pivot to the origin before the rotation and back after it, so the view turns
        // about centerX, centerY and not its top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
