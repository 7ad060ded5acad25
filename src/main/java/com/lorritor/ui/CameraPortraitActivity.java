/*
 * Captures a still photo, crops it to an on-screen card-shaped guide and returns the resulting
 * bytes in the result Intent. onCreate stacks a SurfaceView under a clickable OverlayView; the
 * surface callback opens the camera when the surface is created and closes it when it is
 * destroyed. initParameters picks the picture and preview sizes, resizes the surface and computes
 * guideRect, which the confirm step later uses to crop. Pressing capture stores the raw image in
 * bundle and slides the confirm and retake buttons apart; confirm decodes, rotates and crops the
 * image and finishes with RESULT_OK, while retake restores the live preview.
 */
package com.lorritor.ui;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraPortraitActivity extends Activity {
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageButton takepicture;
    private TextView re_takepicture;
    private TextView ok_takepicture;
    private Camera camera;
    private Bundle bundle;
    private Camera.Parameters parameters;
    Camera.Size sizePic;
    private boolean isFront = true;
    private TextView tvTip;
    private FrameLayout previewFrame;
    private OverlayView mOverlay;
    private View lyt_bottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_camera_portrait);
        lyt_bottom = findViewById(R.id.lyt_bottom);
        previewFrame = findViewById(R.id.preview);
        // The surface is added to the frame before the overlay, so the overlay draws on top of the
        // preview.
        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        previewFrame.addView(surfaceView,surfaceView.getLayoutParams());
        mOverlay= new OverlayView(this,null);
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mOverlay.setClickable(true);
        // Tapping anywhere on the overlay starts another autofocus.
        mOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    safelyAuto();
                }
            }
        });
        previewFrame.addView(mOverlay);

        // Push buffers are needed for camera preview on old platform versions and are ignored on
        // newer ones.
        surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceView.getHolder().setKeepScreenOn(true);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        re_takepicture = findViewById(R.id.re_takepicture);
        ok_takepicture = findViewById(R.id.ok_takepicture);
        takepicture = findViewById(R.id.takepicture);
        tvTip = findViewById(R.id.tip_);

        // isFront only selects the tip text and the log tags; the camera opened does not depend on
        // it.
        isFront = getIntent().getBooleanExtra("isFront", true);
        if (isFront) {
            tvTip.setText(R.string.super_ptoto_front);
        } else {
            tvTip.setText(R.string.super_ptoto_back);
        }
        LogEngine.addManualLog(LogBeanFactory.getBodyBean("init_" + (isFront ? "front" : "back"), LogEnum.LogLevel.I, "msg", "into"), 1);
    }

    Camera.AutoFocusCallback callback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // After a successful focus the cycle is cancelled; a failed focus is left as is, and
            // errors from the cancel are ignored.
            if (success) {
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                }

            }
        }
    };

    /**
     * autoFocus can throw, for instance when preview is not running; the error is only printed, so
     * focusing never interrupts the screen.
     */
    private void safelyAuto() {
        try {
            camera.autoFocus(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera != null) {
                safelyAuto();
            } else {
                Toast.makeText(CameraPortraitActivity.this, "打开相机失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder is stored first because openCamera binds the preview to it.
            surfaceHolder = holder;
            openCamera();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    }

    private void openCamera() {
        try {
            try {
                // Any error while opening leaves camera null, which the branch below reports with
                // a toast instead of propagating.
                camera = Utils.openCamera(false, new Camera.CameraInfo());
            } catch (Exception e) {
            }
            if (null != camera) {
                initParameters();
                camera.setPreviewDisplay(surfaceHolder);
                setCameraDisplayOrientation(camera);
                camera.startPreview();
            } else {
                Toast.makeText(this, "打开相机失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 延时对焦
        lyt_bottom.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    safelyAuto();
                }
            }
        }, 2000);
    }


    /**
     * Rotation applied to the preview; takePicture reuses it to turn the decoded image upright.
     */
    private int mCameraOrientation = 0;

    private void setCameraDisplayOrientation(Camera mCamera) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // cameraId is always 0, which never equals CAMERA_FACING_FRONT (1), so the back-facing
            // formula below is the one used.
            int cameraId = 0;
            if (cameraId < Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(cameraId, info);
            } else {
                Camera.getCameraInfo(Camera.getNumberOfCameras() - 1, info);
            }
            int result;
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = 360 - info.orientation;  // compensate the mirror
            } else {  // back-facing
                int newRotation = getPreviewDegree(this);

                // Example: sensor orientation 90 with the display at rotation 0 gives (90 - 0 +
                // 360) % 360 = 90; at display rotation 90 it gives 0.
                result = (info.orientation - newRotation + 360) % 360;
            }
            mCameraOrientation = result;
            mCamera.setDisplayOrientation(result);
        } else {
            mCameraOrientation = 90;
            mCamera.setDisplayOrientation(90);
        }

    }


    /**
     * The list is sorted widest first and the widest size becomes the fallback without being
     * checked; the first later size that is at least 640 wide and exactly 4:3 replaces it.
     * Example: 4000x3000, 1920x1080 and 1280x960 yield 1280x960, since 1280*3 equals 960*4 and
     * 1920x1080 fails the ratio.
     */
    private Camera.Size getPicSize(Camera.Parameters param) {
        int minWidth = 640;
        int targetHeight = 480;
        Camera.Size size = null;
        //按宽度降序排列
        List<Camera.Size> pictureSizes = param.getSupportedPictureSizes();
        // Sorting happens in place on the list returned by the parameters.
        Collections.sort(pictureSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                return o2.width - o1.width;
            }
        });
        for (Camera.Size candidate : pictureSizes) {
            if (size == null) {            //最大尺寸作为保底数值
                size = candidate;
            } else {
                if (candidate.width >= minWidth) {
                    if (candidate.width * 3 == candidate.height * 4) {
                        size = candidate;
                        break;
                    }
                }
            }
        }
        return size;
    }

    /**
     * Same widest-first scan as getPicSize but with no minimum width, returning the first 4:3 size
     * after the widest. Example: 1920x1080, 1280x720 and 640x480 yield 640x480.
     */
    private Camera.Size getPreSize(Camera.Parameters param, Camera.Size sizePic) {
        Camera.Size size = null;
        //按宽度降序排列
        List<Camera.Size> previewSizes = param.getSupportedPreviewSizes();
        Collections.sort(previewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });
        for (Camera.Size candidate : previewSizes) {
            if (size == null) {
                size = candidate;
            } else {
                if (candidate.width * 3 == candidate.height * 4) {
                    return candidate;
                }
            }
        }
        return size;
    }

    private void initParameters() {
        if (null != camera) {
            parameters = camera.getParameters();
            sizePic = getPicSize(parameters);
            // The preview size is chosen after the picture size, and both must be non-null for the
            // setters below.
            Camera.Size sizePre = getPreSize(parameters, sizePic);
            parameters.setPictureFormat(ImageFormat.JPEG);
            parameters.setPreviewSize(sizePre.width, sizePre.height);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            // The surface height is scaled by the preview's long-to-short ratio because the
            // landscape preview is shown rotated into portrait. Example: a 1080-wide surface with
            // a 640x480 preview becomes 1080 * 1.333 = 1440 tall.
            params.height = (int) (surfaceView.getWidth() * (sizePre.width / (sizePre.height * 1.0)));
            params.width = surfaceView.getWidth();
            surfaceView.setLayoutParams(params);

            parameters.setPictureSize(sizePic.width, sizePic.height);
            // A fixed-focus camera rejects the auto mode, and with it every other setting here.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            int rotation = getWindowManager().getDefaultDisplay().getRotation();

            if (mOverlay != null) {
                mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
                // The guide is inset 30 px on each side, keeps a 1.6 width-to-height ratio and is
                // centred vertically in the space above the bottom bar. Example: surface width
                // 1080 gives guide width 1020 and height 637; with the bar at 1600 the top is
                // (1600 - 637) / 2 = 481, giving (30, 481, 1050, 1118).
                final int padding = 30;
                int guide_width = surfaceView.getWidth() - (padding * 2);
                int guide_height = (int) (guide_width / 1.6);
                int top = (lyt_bottom.getTop() - guide_height) / 2;
                guideRect = new Rect(padding, top, guide_width + padding, top + guide_height);
                mOverlay.setGuideAndRotation(guideRect, rotation);
            }
            try {
                // A rejected parameter set is swallowed, so preview setup in openCamera still
                // continues.
                camera.setParameters(parameters);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps the display's Surface rotation constant to degrees; any other value leaves 0.
     */
    public static int getPreviewDegree(Activity activity) {
        int degree = 0;
        // 获得手机的方向
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degree = 0;
                break;
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
        }
        return degree;
    }


    public void btnOnclick(View v) {
        int id = v.getId();
        if (id == R.id.takepicture) {
            try {
                // 一秒内重复点击不拍照
                if (takePicTime < 1) {
                    takePicTime = System.currentTimeMillis();
                } else {
                    long now = System.currentTimeMillis();
                    long minInterval = 1000;
                    long interval = now - takePicTime;
                    if (minInterval > interval) {
                        return;
                    } else {
                        takePicTime = System.currentTimeMillis();
                    }
                }
                if (camera != null) {
                    camera.takePicture(null, null, new MyPictureCallback());
                }
            } catch (Exception e) {
            }
        } else if (id == R.id.ok_takepicture) {
            try {
                // Confirm and retake are ignored while the buttons are still sliding.
                if (!isAnimating) {
                    takePicture();
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("clickBtn_" + (isFront ? "front" : "back"), LogEnum.LogLevel.I, "type", "yes"), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (id == R.id.re_takepicture) {
            try {
                if (!isAnimating) {
                    // The picture callback closes the camera after a capture, so retake usually
                    // reopens it; the buttons are then moved back and hidden, leaving only the
                    // capture button.
                    if (null == camera) {
                        openCamera();
                    } else {
                        camera.startPreview();
                    }
                    takepicture.setVisibility(View.VISIBLE);
                    ok_takepicture.setTranslationX(0);
                    ok_takepicture.setClickable(true);
                    ok_takepicture.setVisibility(View.INVISIBLE);

                    re_takepicture.setTranslationX(0);
                    re_takepicture.setClickable(true);
                    re_takepicture.setVisibility(View.INVISIBLE);
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("clickBtn_" + (isFront ? "front" : "back"), LogEnum.LogLevel.I, "type", "no"), 0);

                }
            } catch (Exception e) {
            }

        } else if (id == R.id.supper_back) {
            // The camera is released before the activity finishes.
            closeCamera();
            finish();
            LogEngine.addManualLog(LogBeanFactory.getBodyBean("clickBtn_" + (isFront ? "front" : "back"), LogEnum.LogLevel.I, "type", "back"), 0);
        }
    }

    /**
     * Zero means no capture has been accepted yet.
     */
    long takePicTime;

    /**
     * Needs bundle filled by MyPictureCallback and guideRect set by initParameters. The sample
     * size is the picture width divided by 900 with integer division: 4000 gives 4 (a quarter of
     * each side), 1280 gives 1, and anything under 900 gives 0, which the decoder treats as 1.
     */
    private void takePicture() {
        byte[] bs = bundle.getByteArray("bytes");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sizePic.width / 900;

        Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length, options);

        // Extra rotation is applied only for the part of the orientation beyond 90, e.g. 270
        // rotates by 180; an orientation of 90 or less adds none.
        if (mCameraOrientation - 90 > 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(mCameraOrientation - 90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, false);
        }
        // 按引导框裁剪并旋转
        Matrix matrix = new Matrix();
        matrix.setRotate(90);
        final int guidePadding = 60;
        // The stored image is landscape, so the guide's vertical extent maps to x, its horizontal
        // extent is centred on the image's vertical middle, and the final 90 degree rotation turns
        // the crop upright. Scale is the image height over the guide width plus 60. Example: a
        // 1280x960 image with guide 1020x637 at top 481 gives scale 0.889, x 427, y 480 - 453 =
        // 27, width 566 and height 905, all within the image.
        float scale = bitmap.getHeight() * 1f / ((guideRect.width() + guidePadding) * 1f);
        int middle = bitmap.getHeight() / 2;
        int halfGuideWidth = (int) ((guideRect.width() * scale) / 2);
        bitmap = Bitmap.createBitmap(bitmap, (int) (guideRect.top * scale), middle - halfGuideWidth, (int) (guideRect.height() * scale)
                , (int) ((guideRect.height() * scale) * 1.6), matrix, false);

        // The camera is released before finishing, and the same bundle is returned with its bytes
        // entry replaced by the cropped image.
        closeCamera();
        Intent data = new Intent();
        bundle.putByteArray("bytes", Utils.bitmap2Bytes(bitmap));
        data.putExtras(bundle);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Stays null until initParameters runs with an overlay present.
     */
    private Rect guideRect;

    /**
     * Receives the JPEG data of a capture, keeps it in a fresh bundle for the confirm step, and
     * releases the camera, which is why retake has to reopen it.
     */
    private final class MyPictureCallback implements Camera.PictureCallback {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            try {
                if (data == null) {
                    return;
                }
                CameraPortraitActivity.this.bundle = new Bundle();
                bundle.putByteArray("bytes", data);
                re_takepicture.setVisibility(View.VISIBLE);
                ok_takepicture.setVisibility(View.VISIBLE);
                takepicture.setVisibility(View.GONE);
                // Each button slides outward by half its own width plus half the tip's width, over
                // 300 ms.
                int round = re_takepicture.getWidth() / 2 + tvTip.getWidth() / 2;
                re_takepicture.animate().setListener(mAnimatorListener).translationX(round * -1).setDuration(300).start();
                ok_takepicture.animate().setListener(mAnimatorListener).translationX(round).setDuration(300).start();
                closeCamera();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeCamera();
    }

    /**
     * Synchronized and guarded by the null check so repeated calls from the surface, back and
     * destroy paths release the camera once; nulling it tells the other methods the camera is
     * closed.
     */
    synchronized void closeCamera() {
        if (null != camera) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeCamera();
    }

    private boolean isAnimating = false;
    /**
     * Shared by both button animations: the flag is set when an animation starts and cleared when
     * one ends or is cancelled.
     */
    Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            isAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            isAnimating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            isAnimating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
}
