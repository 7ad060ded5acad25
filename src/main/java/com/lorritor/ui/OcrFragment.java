/*
 * Drives a camera screen that captures the front and then the back of an identity card, either
 * automatically from preview frames or from a photo taken in a separate activity, and uploads each
 * side through IdCardUploader. The camera opens when the preview surface is created. Each preview
 * frame is copied into dataBuffer, and a worker thread started in initSdk runs this fragment's run
 * loop, passing the newest copy to the OCR detector under threadLock and posting results to
 * mHandler. When the detector's listener reports a card, startDetect stops detection, the image
 * floats into its thumbnail slot and is uploaded, and the upload callbacks then move to the back
 * side, retry with a flip animation, or call returnResult. isScanningFront, startDetect and
 * detectTimeout decide which frames are examined, and dInfo is shared between the worker and the
 * UI thread.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.upload.IdCardUploader;
import com.lorritor.component.OCRComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.DebugLog;
import com.lorritor.util.ErrorCode;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Rotate3dAnimation;
import com.lorritor.util.Size;
import com.lorritor.util.Utils;
import com.garlevel.face.DetectionInfo;
import com.garlevel.face.FaceUtil;
import com.garlevel.face.LLog;
import com.garlevel.face.OCR;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 证件识别界面
 */
public class OcrFragment extends BaseFragment implements Runnable {
    /**
     * Vibrator pattern of alternating wait and vibrate times in milliseconds: no delay, 70 on, 10
     * off, 40 on. It is played with repeat index -1, so it runs once per call.
     */
    private final static long[] VIBRATE_PATTERN = new long[]{
            0, 70, 10, 40
    };

    private static final float BITMAP_DEFAULT_LEVEL = 6.0f;
    private ImageView ivFront;
    private ImageView ivFloat;
    private ImageView ivBack;
    private TextView tvFrontAndBackTips;
    private TextView tvTakeCardTips;
    private TextView tvTipLongTime;
    private View vFront;
    private View vBack;
    private View vTips;
    private View vDemo;
    private View vDetecting;
    private View vBottom;
    private View vFloat;
    private TextView photoBtn;
    private FrameLayout previewFrame;
    private static OCR mSdk;
    /**
     * Handed to mSdk.getFrame when the guide rectangle is computed. It is reset to
     * ORIENTATION_PORTRAIT when the first preview frame arrives, and that is the value reported
     * through onFirstFrame.
     */
    protected int mFrameOrientation = ORIENTATION_PORTRAIT;
    /**
     * Passed as the last argument of every cardDet call made by the worker loop.
     */
    private final float MIN_FOCUS_SCORE = 29.5f;
    private final String TAG = "OcrFragment";
    private DetectionInfo lastDetectionInfo;
    private boolean startScan = true;
    /**
     * Display copy of the captured front, shown in the floating image and then in ivFront, and
     * recycled in onDestroyView.
     */
    private Bitmap bmFront;
    /**
     * Latest back image. Each new capture recycles the previous one before replacing it, and the
     * OCR_BACK message uploads whatever this holds at that moment.
     */
    private Bitmap bmBack;
    //初始是识别证件的正面
    private boolean isScanningFront = true;

    /**
     * Timeout runnable posted 15 s after an upload starts waiting. It is never removed on its own,
     * only by clearing every callback and message on mHandler.
     */
    private Runnable longTimeTask;
    /**
     * Created in onCreate and set to null in onDestroy under threadLock. The worker thread posts
     * to it and treats null as the signal to stop.
     */
    private Handler mHandler;
    /**
     * Display rotation read once in initSdk. It sets the preview display orientation in openCamera
     * and is passed to the overlay guide in setCameraParameter.
     */
    private int rotation;
    Camera camera;
    Size cameraSize;
    int cameraOrientation;
    SurfaceView surfaceView;
    /**
     * Volatile because the autofocus callback writes it while triggerAutoFocus reads it on the
     * worker thread. It stays false until the first autofocus finishes.
     */
    private volatile boolean focusCompleted;//对焦是否完成
    /**
     * Cleared when a side is captured, by the detector or by a manual photo, and set again by
     * switchBackCard or at the end of the reset flip animation. While it is false, preview frames
     * are not copied.
     */
    private volatile boolean startDetect = true;//是否开始进行图像边缘数据的处理
    /**
     * Set when showTipsDialog opens, and while it is true every preview frame is dropped. Only the
     * OK button at exactly three back failures clears it.
     */
    private volatile boolean detectTimeout = false;
    private long focusStartedAt;//开始对焦的时间
    private long focusCompletedAt;//结束对焦的时间
    private OverlayView mOverlay;

    private static final int DETECTED_SIMPLE_NUM = 10;
    private float mLastScore;
    private float mBitmapMaxLevel = 12f;
    private int mDetectedCount;
    private float mTotalScore;

    private int mBackCount = 0;
    /**
     * On the first failure initCamera asks the user about the camera permission. Any later failure
     * ends the flow with AUTHORITY_FAILD.
     */
    private boolean firstCameraFail = true;//第一次初始化相机失败


    /**
     * Kept so hideLongTimeDialog can dismiss the most recent timeout dialog when an upload answer
     * arrives.
     */
    AlertDialog timeoutDialog = null;

    /**
     * Detection result filled by mSdk.cardDet on the worker thread and read on the UI thread by
     * the handler and the overlay. detSuccess also stores the front bitmaps in it for upload.
     */
    private DetectionInfo dInfo;

    /**
     * Queued reset request. It is set when a reset is wanted while a flip is still running, or by
     * a failed upload, and it is checked at the end of the float and flip animations.
     */
    private boolean needResetImg = false;
    /**
     * True from the start of the first flip half until the second half ends, so resetImageView
     * never starts two flips at once.
     */
    private boolean resettingImg = false;

    /**
     * Start time in milliseconds for getExpendTime. It stays 0 until the front animation ends or a
     * front photo is taken by hand.
     */
    long expendTimeStart = 0;

    OCRComponent mOcrComponent;

    /**
     * Last camera size setting. It is -1 until a stored or server value is known, and each server
     * value is compared against it in onConfigBack.
     */
    private int cameraConfig = -1;
    /**
     * Shared-preference key under which the setting is stored as a decimal string.
     */
    private final String CAMERA_SIZE_CONFIG = "CAMERE_SIZE_CONFIG";

    private IdCardUploader mUploader;
    /**
     * Receives every upload and config outcome from mUploader and drives the screen. It shows the
     * waiting state, switches to the back side after a good front, escalates repeated back
     * failures and applies the camera size setting.
     */
    private IdCardUploader.UploadCallback mUploadCallback = new IdCardUploader.UploadCallback() {
        @Override
        public void onWaiting(boolean isShow) {
            // While waiting, a fresh timeout task is scheduled for 15 s and the detecting view
            // replaces the tips. When waiting ends, every pending callback and message on mHandler
            // is removed, including the timeout and any queued autofocus or capture message.
            if (isShow) {
                longTimeTask = getLongTask();
                mHandler.postDelayed(longTimeTask, 15000);
                vTips.setVisibility(View.INVISIBLE);
                vDetecting.setVisibility(View.VISIBLE);
            } else {
                mHandler.removeCallbacksAndMessages(null);
                vTips.setVisibility(View.VISIBLE);
                vDetecting.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onUploadFailed(BaseResponse response) {
            // Nothing is shown or logged once the fragment has been detached.
            if (!isAdded())
                return;
            if (response != null)
                LogEngine.addOcrLog(LogBeanFactory.getBodyBean("uploadFailed",
                                LogEnum.LogLevel.W
                                , "msg", response.getRet_msg()
                                , "ret_code", response.getRet_code())
                        , isScanningFront);
            // A connect-timeout code shows the generic network text. Any other failure shows the
            // server's message, and a null response also falls back to the network text.
            if (response != null && response.getRet_code().equals(ErrorCode.ERROR_CONNECT_TIMEOUT)) {
                showTipMessage(getStringSafely(R.string.super_net_error));
            } else {
                showTipMessage(response != null ? response.getRet_msg() : getStringSafely(R.string.super_net_error));
            }
            mUploader.setRequestId(0);
            // Setting the flag before resetImageView makes the flip call rescan when it finishes.
            // If a flip is already running, the flag alone queues that work.
            needResetImg = true;
            resetImageView();
        }

        @Override
        public void onFrontSend(final BaseResponse response) {
            // A late front answer is dropped when the fragment is detached, hidden, or already
            // scanning the back.
            if (!isAdded()) {
                return;
            }
            if (!isVisible()) {
                return;
            }
            if (!isScanningFront) {
                return;
            }
            try {
                // Success vibrates, removes the manual-entry button and switches to the back.
                // Failure shows a tip and rescans, then below it also logs and flips the front
                // placeholder back in; the end of that flip sets startDetect, so frames are
                // examined again.
                if (response.isSuccess()) {
                    vibratePhone();
                    mHost.cancelRightButton();
                    switchBackCard();
                } else {
                    showTipMessage(getStringSafely(R.string.super_detect_failed));
                    DebugLog.e(response.getRet_msg());
                    rescan();
                }
                if (response != null && !response.isSuccess()) {
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed",
                            LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed", "ret_code", response.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
                }
                if (!response.isSuccess()) {
                    resetImageView();
                }
                hideLongTimeDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBackSend(BaseResponse response) {
            // On success the preview is hidden and returnResult is called. On failure the back
            // placeholder flips back and the fail count picks the outcome: exactly 3 opens a
            // dialog that halts frames, and exactly 5 ends the flow with OCR_TIME_OUT. Any other
            // count shows a tip and rescans, so counts of 4 or 6 take the tip path.
            if (response.isSuccess()) {
                vibratePhone();
                surfaceView.setVisibility(View.INVISIBLE);
                showFloatBack();
            } else {
                resetImageView();
                if (mUploader.getBackFailTimes() == 3) {
                    showTipsDialog(getStringSafely(R.string.super_scan_back_pls));
                } else if (mUploader.getBackFailTimes() == 5) {
                    mHost.optionBack(AuthBuilder.OPTION_ERROR, new BaseResponse(BaseResponse.ResponseError.OCR_TIME_OUT).toJson());
                } else if (response.getRet_code().equals("410006")) {
                    showTipMessage(response.getRet_msg() + "");
                    rescan();
                } else {
                    showTipMessage(getStringSafely(R.string.super_detect_failed));
                    rescan();
                }
                if (response != null)
                    LogEngine.addOcrLog(LogBeanFactory.getBodyBean("identifyFailed",
                            LogEnum.LogLevel.E, "msg", "identifyFailed", "retMsg", "identifyFailed", "ret_code", response.getRet_code(), "type", isManual ? "manual" : "ocr"), isScanningFront);
            }
            hideLongTimeDialog();
        }

        // Milliseconds since expendTimeStart; for example, a start of 10,000 and a current time of
        // 13,500 give 3,500. Before any start time is set the field is 0, so the full current
        // epoch time is returned.
        @Override
        public long getExpendTime() {
            // expendTimeStart is set when the front animation ends, or when the front is
            // photographed by hand.
            return new Date().getTime() - expendTimeStart;
        }

        @Override
        public void onConfigBack(BaseResponse baseResponse) {
            try {
                // A missing configValue or text that is not an integer is swallowed by the empty
                // catch and leaves the setting unchanged.
                JSONObject obj = new JSONObject(baseResponse.toJson());
                String size = obj.getString("configValue");
                if (!TextUtils.isEmpty(size)) {
                    int cameraConfigSize = Integer.parseInt(size);
                    // Only a changed size resets the preview margin, closes the camera and is
                    // stored.
                    if (cameraConfigSize != cameraConfig) {
                        cameraConfig = cameraConfigSize;
                        //还原预览区域
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
                        lp.topMargin = 0;
                        previewFrame.setLayoutParams(lp);
                        // Whether a camera is open has to be read before closeCamera, which always
                        // sets camera to null.
                        boolean previewing = camera != null;
                        closeCamera();
                        //重新设置: a running preview opens again on the new layout
                        if (previewing) {
                            initCamera(surfaceView.getHolder());
                        }
                        // Restarts tip timing and sets the detector's side type again after the
                        // camera restart.
                        rescan();
                        Utils.saveSharedPref(mHost, CAMERA_SIZE_CONFIG, String.valueOf(cameraConfigSize));
                    }
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Ties the camera's life to the preview surface: a new surface opens it and a destroyed one
     * closes it. Size changes are ignored.
     */
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            initCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            closeCamera();
        }
    };


    /**
     * The component travels in the arguments bundle, so onCreate reads it from there rather than
     * from a constructor.
     */
    public static OcrFragment newInstance(OCRComponent component) {
        OcrFragment idcardFragment = new OcrFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("component", component);
        idcardFragment.setArguments(bundle);
        return idcardFragment;
    }

    /**
     * The order matters: the component must be read before the uploader is built from it, and the
     * stored size setting is parsed with "-1" as the default. queryConfig may later call
     * onConfigBack. initSdk starts the worker before initHandler runs; the worker reads mHandler
     * only after a preview frame has been copied, and it ends if it finds null.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOcrComponent = getArguments().getParcelable("component");
        mUploader = new IdCardUploader(mUploadCallback, mHost, mOcrComponent);
        cameraConfig = Integer.parseInt(Utils.getSharedPref(mHost, CAMERA_SIZE_CONFIG, cameraConfig + ""));
        mUploader.queryConfig();
        initSdk();
        initHandler();
    }

    /**
     * Builds the view. The camera is not opened here but when the preview surface created in
     * initLayout becomes available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.super_fragment_idcard, container, false);
        findView(res);
        initLayout();
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so the photo button can launch the camera activity again after returning from
        // it.
        opCamera = false;
    }

    @Override
    public void onDestroy() {
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("finish",
                LogEnum.LogLevel.I, "msg", "finish"), isScanningFront);
        LogEngine.submitOcr();
        // The worker checks isRunning only at the top of each pass, so a pass already under way
        // can still finish.
        isRunning = false;
        // mSdk is static, so it is released here, and also in initSdk before a new one is built.
        // Under threadLock, so the worker is never inside cardDet or its handler calls meanwhile.
        synchronized (threadLock) {
            if (mSdk != null) {
                mSdk.setOcrDetListener(null);
                mSdk.release();
                mSdk = null;
            }
            // The worker reads mHandler under the same lock and returns when it finds it null.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mUploader.invalidateRequest();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private void initHandler() {
        // Handler() with no Looper binds to the thread running onCreate, which is the main thread.
        // Every case below therefore runs on the UI thread, while the worker and the detector
        // listener only post message codes.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent by detSuccess after the front was captured. The upload uses the bitmaps
                    // it stored in dInfo.
                    case OCR_FRONT:
                        hideAgreeLayout();
                        showFloatFront();
                        // Marks the upload as automatic, which the failure and timeout logs record
                        // as "ocr".
                        isManual = false;
                        mUploader.uploadIdCard(dInfo.frontBitmap, dInfo.frontFaceBitmap);
                        break;
                    case OCR_BACK:
                        showFloatBackPare();
                        isManual = false;
                        mUploader.uploadBackImage(bmBack);
                        break;
                    // Posted by initCamera, switchBackCard and onActivityResult. It runs a single
                    // autofocus whose completion sets focusCompleted, after which the worker may
                    // refocus on its own. With no camera it does nothing, and any exception is
                    // swallowed.
                    case MSG_AUTO_FOCUS:
                        if (camera != null) {
                            try {
                                camera.autoFocus(mAutoFocusCallback);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case InvalidCard:
                        if (isScanningFront)
                            showTipMessage(getStringSafely(R.string.super_id_scan_front));
                        else
                            showTipMessage(getStringSafely(R.string.super_id_scan_back));
                        break;
                    case ImageToBright:
                        Log.e(TAG, "ImageTo:图片过亮");
                        break;
                    case ImageToDark:
                        // The dark tip is shown only while detection is running, so a message
                        // queued just before a capture is ignored.
                        if (startDetect) {
                            showTipMessage(getStringSafely(R.string.super_to_dark));
                        }
                        break;
                    case EdgeUpdate:
                        // Passes the shared dInfo itself to the overlay, not a snapshot.
                        scanCallBack.onEdgeUpdate(dInfo);
                        break;
                    case CardDetected:
                        scanCallBack.onCardDetected(dInfo);
                        break;
                }
            }
        };
    }

    private void initSdk() {
        // mSdk is static and can outlast the fragment that built it, so any existing instance is
        // released before a new one is made.
        if (mSdk != null) {
            mSdk.release();
            mSdk = null;
        }
        rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        mSdk = new OCR();
        dInfo = new DetectionInfo();
        // isRunning is set before the thread starts, so its first loop check sees true.
        isRunning = true;
        // The worker runs this fragment's own run method.
        new Thread(this).start();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init",
                LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    private void findView(View view) {
        previewFrame = view.findViewById(R.id.preview);
        tvFrontAndBackTips = view.findViewById(R.id.tv_front_back_tips);
        tvTakeCardTips = view.findViewById(R.id.tv_take_card_tips);
        vFront = view.findViewById(R.id.v_front);
        vBack = view.findViewById(R.id.v_back);
        ivFront = view.findViewById(R.id.iv_front);
        vTips = view.findViewById(R.id.v_tips);
        vDetecting = view.findViewById(R.id.v_detecting);
        vBottom = view.findViewById(R.id.v_bottom);
        vFloat = view.findViewById(R.id.v_float);
        tvTipLongTime = view.findViewById(R.id.tv_tip_long_time);
        ivFloat = view.findViewById(R.id.iv_float);
        ivBack = view.findViewById(R.id.iv_back);
        vDemo = view.findViewById(R.id.tv_demo);
        photoBtn = view.findViewById(R.id.photo_btn);
        photoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoBtnClick(v);
            }
        });
        showAgree(view);
    }

    private void initLayout() {
        // The preview surface is built in code and added before the overlay. The overlay is a
        // later child of the same FrameLayout, so it draws on top of the surface.
        surfaceView = new SurfaceView(getActivity());
        FrameLayout.LayoutParams surfLp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(surfLp);
        previewFrame.addView(surfaceView, surfaceView.getLayoutParams());
        mOverlay = new OverlayView(getActivity(), null);
        ViewGroup.LayoutParams overLayLp =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mOverlay.setLayoutParams(overLayLp);
        previewFrame.addView(mOverlay);
        // The surface is only created once the view is attached to a window, after onCreateView
        // returns, so registering the callback here still receives surfaceCreated.
        surfaceView.getHolder().addCallback(mSurfaceCallback);
        tvTakeCardTips.setText(getString(R.string.super_take_card, getString(R.string.super_id_card)));
        vBack.setVisibility(View.VISIBLE);
        // The manual-entry button appears only when the component allows it. Otherwise the right
        // button is set blank with no listener.
        if (mOcrComponent.isHandable()) {
            mHost.setRightButton(getStringSafely(R.string.super_card_manual), 0, new SuperActivity.OnRightClickListener() {
                @Override
                public void click() {
                    mHost.showCardManual(mUploader.getSessionId());
                }
            });
        } else {
            mHost.setRightButton("", 0, null);
        }

        if (!AuthBuilder.ISMANUALOCR) {
            photoBtn.setVisibility(View.INVISIBLE);
        }
    }

    private Runnable getLongTask() {
        // Returns a new runnable each time, so each wait gets its own timeout. When it fires it
        // cancels the upload and offers to rescan or to stop.
        return new Runnable() {
            @Override
            public void run() {
                if (mHost == null)
                    return;
                mUploader.setRequestId(0);
                mUploader.cancelUpload();
                showLongTimeDialog(getStringSafely(R.string.super_long_time_tip));
            }
        };
    }

    private void showLongTimeDialog(String msg) {
        if (mHost == null)
            return;
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("timeout",
                LogEnum.LogLevel.I, "msg", "time_out", "type", isManual ? "manual" : "ocr"), isScanningFront);
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        // Not cancelable, so the user must pick one of the two buttons.
        builder.setCancelable(false);
        builder.setTitle(msg);
        // Rescan restores the tip area, flips the placeholder back in (which resumes detection at
        // its end) and resets tip timing.
        builder.setPositiveButton(getStringSafely(R.string.super_rescan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                vDetecting.setVisibility(View.INVISIBLE);
                vTips.setVisibility(View.VISIBLE);
                resetImageView();
                rescan();
            }
        });
        builder.setNegativeButton(getStringSafely(R.string.super_do_next_time), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mHost.finish();
            }
        });
        // show() returns the dialog, which is kept so hideLongTimeDialog can close it.
        timeoutDialog = builder.show();
    }

    public void hideLongTimeDialog() {
        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            timeoutDialog.dismiss();
        }
    }

    private void showFloatFront() {
        // The captured front is put in the floating view first. The flight into the thumbnail is
        // posted, so it reads view sizes after this change has had a chance to lay out.
        vFloat.setVisibility(View.VISIBLE);
        ivFloat.setImageBitmap(bmFront);
        tvTipLongTime.setVisibility(View.GONE);
        vFloat.post(new Runnable() {
            @Override
            public void run() {
                showFrontAnimator(ivFront);
            }
        });
    }

    private void showFrontAnimator(final ImageView imageView) {
        // Scale is the thumbnail height over the floating image height; for example, a 100-pixel
        // slot and a 400-pixel float give 0.25.
        float scale = imageView.getHeight() * 1.0f / ivFloat.getHeight();
        // Scaling is about the view centre, so the left edge moves inward by width * (1 - scale) /
        // 2. With a 600-pixel width and scale 0.25 that is 225 pixels, which is subtracted so the
        // left edges meet.
        float x = vFront.getLeft() - ivFloat.getLeft() - ivFloat.getWidth() * (1 - scale) / 2;
        // Both heights are ints, so the division is integer arithmetic done before conversion;
        // heights of 800 and 201 give 500, not 500.5.
        float y = (vFloat.getHeight() + vFront.getHeight()) / 2;
        ViewPropertyAnimator animator = vFloat.animate().translationX(x)
                .translationY(y).scaleX(scale).scaleY(scale);
        animator.setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // At the end the thumbnail shows the front, and the floating view is hidden and
                // returned to identity scale and position for its next use.
                imageView.setImageBitmap(bmFront);
                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1.0f);
                vFloat.setScaleY(1.0f);
                vFloat.setTranslationX(0);
                vFloat.setTranslationY(0);
                if (getActivity() != null) {
                    // The back side's timing starts here, and any reset that arrived during the
                    // flight is carried out now. Both steps are skipped if the fragment has lost
                    // its activity.
                    expendTimeStart = new Date().getTime();
                    if (needResetImg) {
                        resetImageView();
                    }
                }
            }
        });

        animator.start();
    }

    private void showFloatBack() {
        tvTipLongTime.setVisibility(View.GONE);
        // The null check covers a handler already cleared by onDestroy. Clearing it stops pending
        // autofocus and capture messages before returnResult runs.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        mUploader.returnResult();
    }

    private void rescan() {
        // Restarts the tip clock at the current time, so the next invalid-card or dark tip waits a
        // full TIP_SLIP_TIME of 4500 ms.
        isFirstTips = false;
        tipsTime = System.currentTimeMillis();
        // Type 0 is the front and 1 the back. This is the same mapping onInitCamera uses, and
        // these are the two dInfo.cardType cases that detSuccess handles.
        mSdk.setType(isScanningFront ? 0 : 1);
    }

    private void showExitDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(msg);
        builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mHost.finish();
            }
        });
        builder.create().show();
    }

    private void showTipsDialog(String msg) {
        if (!isAdded()) {
            return;
        }
        // Stops all preview frames from reaching the detector while the dialog is up.
        detectTimeout = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(mHost);
        builder.setCancelable(false);
        builder.setTitle(msg);
        builder.setPositiveButton(getStringSafely(R.string.super_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The fail count is read again when OK is pressed. At 3 detection resumes with a
                // rescan, at 5 the host finishes, and at any other count the dialog closes with
                // frames still stopped.
                if (mUploader.getBackFailTimes() == 3) {
                    detectTimeout = false;
                    dialog.cancel();
                    vDetecting.setVisibility(View.INVISIBLE);
                    vTips.setVisibility(View.VISIBLE);
                    rescan();
                } else if (mUploader.getBackFailTimes() == 5) {
                    mHost.finish();
                }
            }
        });
        builder.show();
    }

    /**
     * Counts camera openings. The first asks for four permissions including phone state; every
     * later one asks only for storage and camera.
     */
    private int permissionTimes = 0;
    /**
     * Set by setCameraParameter and read only when triggerAutoFocus first builds focusRect, so
     * later layout changes do not move the focus area.
     */
    int cardCenterX;

    /**
     * 初始化摄像头部分,加上了权限的判断，
     * 权限是，读取手机状态，写sd，读sd
     *
     * @param holder
     */
    void initCamera(SurfaceHolder holder) {
        // openCamera must run first because it sets cameraSize, which setCameraParameter needs.
        // When openCamera returns early for a permission request, cameraSize is still null and
        // setCameraParameter returns at once. The autofocus message is still posted and does
        // nothing unless a camera is open by then.
        try {
            openCamera(holder);
            setCameraParameter(rotation);
            // The first autofocus waits 1.5 s; its completion sets focusCompleted, which
            // triggerAutoFocus needs.
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1500);
        } catch (Exception e) {
            // Any exception, including a missing camera or no 4:3 preview size, releases whatever
            // was opened before the failure is reported.
            closeCamera();
            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("cameraError",
                    LogEnum.LogLevel.I, "msg", e.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1, isScanningFront);
            e.printStackTrace();
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                Toast.makeText(getActivity(), "启动相机失败，请重启手机再试", Toast.LENGTH_SHORT).show();
                BaseResponse baseResponse = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(AuthBuilder.OPTION_ERROR, baseResponse.toJson());
            }
        }
    }

    void openCamera(SurfaceHolder holder) throws Exception {
        // When requestPermission returns true, no camera is opened here; onPermissionSucceed later
        // calls initCamera again.
        if (permissionTimes == 0) {
            permissionTimes++;
            if (PermissionTool.requestPermission(this, new String[]{Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE)) {
                return;
            }
        } else if (PermissionTool.requestPermission(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CODE)) {
            return;
        }
        // An open camera is kept, so a second surfaceCreated or permission callback does not open
        // it twice.
        if (camera != null) {
            return;
        }
        holder.setKeepScreenOn(true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // A null camera, or a failed permission check below, is turned into an exception so that
        // initCamera handles it.
        camera = Utils.openCamera(false, info);
        if (camera == null) {
            throw new Exception("no camera");
        }
        if (isHasPermission(camera)) {
            camera.setPreviewDisplay(holder);
        } else {
            throw new Exception("no camera");
        }
        int degrees = 0;
        // Maps the display rotation constant to degrees. Any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        cameraRotation = info.orientation;
        // Adding 360 before the modulo keeps the result non-negative. A sensor at 90 with the
        // display at ROTATION_90 gives 0; with ROTATION_270 it gives (90 - 270 + 360) % 360 = 180.
        int result = (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
        Camera.Parameters params = camera.getParameters();
        // With no 4:3 size this is null and the next line throws, which initCamera treats as a
        // camera failure.
        Camera.Size previewSize = getPreviewSize(params);
        params.setPreviewSize(previewSize.width, previewSize.height);
        // Continuous focus is the starting mode. triggerAutoFocus later switches to single
        // autofocus on a focus area.
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        params.setZoom(0);
        camera.setParameters(params);
        // The worker passes these sizes to cardDet with every frame, and setCameraParameter uses
        // them for the detection region.
        mPreviewWidth = previewSize.width;
        mPreviewHeight = previewSize.height;
        cameraSize = new Size(previewSize.width, previewSize.height);
        cameraOrientation = info.orientation;
        // Each preview frame goes to mPreviewCallback, which copies it only while detection is on.
        camera.setPreviewCallback(mPreviewCallback);
        params = camera.getParameters();
        // Bits per pixel are divided by 8 in integer arithmetic. A 12-bit format gives 1, so a
        // 1280x960 preview makes 1280 * 960 * 1 * 3 = 3,686,400 bytes.
        int bytesPerPixel = ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
        int bufSize = previewSize.width * previewSize.height * bytesPerPixel * 3;
        byte[] mCallbackBuffer = new byte[bufSize];
        camera.setParameters(params);
        camera.addCallbackBuffer(mCallbackBuffer);
        onInitCamera(bufSize);
        camera.startPreview();
    }

    /**
     * Runs before startPreview, so the detector is set up, listening and told which side to look
     * for before the first frame reaches the worker.
     */
    void onInitCamera(int bufSize) {
        mSdk.init(getActivity());
        mSdk.setOcrDetListener(ocrDetListener);
        mSdk.setType(isScanningFront ? 0 : 1);
    }

    int cardCenterY = 0;

    /**
     * Lays out the preview and the guide once the camera is open. It returns early when no camera
     * size is known yet.
     */
    void setCameraParameter(int rotation) {
        if (cameraSize == null) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        // The preview size is landscape while the view is portrait, so the view width matches the
        // preview height. A width of 1080 with a 1280x960 preview gives 1080 * 1280 / 960 = 1440.
        int surfaceViewHeight = surfaceView.getWidth() * cameraSize.width / cameraSize.height;
        lp.height = surfaceViewHeight;
        surfaceView.setLayoutParams(lp);
        if (mOverlay != null) {
            // With a 960 preview height the region is 720 tall, measured from the top of the
            // frame.
            int height = mPreviewHeight * 3 / 4;//3:4
            mSdk.setRoi(0, 0, mPreviewHeight, height);
            // The region's bottom edge is converted to view pixels and the top of the bottom bar
            // is subtracted. 720 * 1440 / 1280 = 810, so a bar starting at 760 gives 50 and lifts
            // the demo view by 50.
            int delta = height * surfaceViewHeight / mPreviewWidth - vBottom.getTop();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vDemo.getLayoutParams();
            params.topMargin -= delta;
            vDemo.setLayoutParams(params);
            mOverlay.setCameraPreviewRect(new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom()));
            Rect rect = new Rect();
            // getFrame writes the guide rectangle for this view and preview size into rect.
            mSdk.getFrame(surfaceViewHeight, surfaceView.getWidth(), mPreviewWidth, mPreviewHeight, mFrameOrientation, rect);
            // Maps the guide frame's vertical centre from view pixels into the -1000..1000 range
            // used by Camera.Area. Example: a centre at 720 in a 1440-pixel-tall view gives 0, and
            // one at 1080 gives 500. The result sets the horizontal bounds of focusRect.
            cardCenterX = rect.centerY() * 2000 / surfaceViewHeight - 1000;
            mOverlay.setGuideAndRotation(rect, rotation);
        }
        camera.startPreview();
    }

    /**
     * Called by the detector on a match. It branches on dInfo.cardType, not on the type argument,
     * and any other card type does nothing. startDetect is cleared before the message is sent, so
     * no further frames are copied while the upload runs.
     */
    OCR.OcrDetListener ocrDetListener = new OCR.OcrDetListener() {

        @Override
        public boolean detSuccess(int type, Bitmap bg, Bitmap face, float score, float retScore, float codeScore) {
            switch (dInfo.cardType) {
                case 0://身份证正面
                    startDetect = false;
                    // The front is kept twice: in dInfo for the upload and in bmFront for the
                    // screen.
                    dInfo.frontBitmap = Bitmap.createBitmap(bg);
                    dInfo.frontFaceBitmap = Bitmap.createBitmap(face);
                    bmFront = Bitmap.createBitmap(bg);
                    mHandler.sendEmptyMessage(OCR_FRONT);
                    break;
                case 1://身份证反面
                    startDetect = false;
                    // The previous back image is recycled before it is replaced.
                    if (bmBack != null && !bmBack.isRecycled())
                        bmBack.recycle();
                    bmBack = Bitmap.createBitmap(bg);
                    mHandler.sendEmptyMessage(OCR_BACK);
                    break;
            }
            return true;
        }
    };


    /**
     * The autofocus and preview callbacks are cleared before stopping, so no callback arrives for
     * a released camera. Errors are ignored, and the finally block sets camera to null even if
     * release throws, which lets openCamera try again.
     */
    void closeCamera() {
        try {
            if (camera != null) {
                camera.autoFocus(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {

        } finally {
            camera = null;
        }
    }

    /**
     * Sorts the supported sizes widest first and returns the first with a 4:3 ratio, or null when
     * there is none. 1280x960 passes because 3 * 1280 = 4 * 960 = 3840, while 1920x1080 does not.
     */
    protected Camera.Size getPreviewSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // The sort reorders the list returned by getSupportedPreviewSizes in place.
        Collections.sort(sizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                return rhs.width - lhs.width;
            }
        });
        Camera.Size result = null;
        for (Camera.Size size : sizes) {
            if (3 * size.width == 4 * size.height) {
                result = size;
                break;
            }
        }
        return result;
    }

    /**
     * Posted through the view, so it runs on the UI thread whatever thread calls it. The text is
     * hidden again 1.5 s after it appears.
     */
    private void showTipMessage(final String msg) {
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvTipLongTime.setText(msg);
                tvTipLongTime.setVisibility(View.VISIBLE);
                tvTipLongTime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvTipLongTime.setVisibility(View.GONE);
                    }
                }, 1500);
            }
        }, 1);
    }

    /**
     * Scheduled once when the back side starts. After 10 s, if the back is still being scanned and
     * no tip is showing, a hint appears for 3 s.
     */
    private void showTipLongTimeBack() {
        tvTipLongTime.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isScanningFront && !tvTipLongTime.isShown()) {
                    tvTipLongTime.setText(R.string.super_tip_long_time);
                    tvTipLongTime.setVisibility(View.VISIBLE);
                    tvTipLongTime.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvTipLongTime.setVisibility(View.GONE);
                        }
                    }, 3000);
                }
            }
        }, 10 * 1000);
    }

    private void showTipFlip() {
        String msg = getStringSafely(R.string.super_take_back);
        tvFrontAndBackTips.setText(msg);
    }

    /**
     * Runs the whole camera setup again on the current surface.
     */
    @Override
    public void onPermissionSucceed() {
        initCamera(surfaceView.getHolder());
    }

    /**
     * Any failure to get or use the vibrator is ignored.
     */
    private void vibratePhone() {
        try {
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, -1);
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroyView() {
        // The views drop their bitmaps first, so nothing draws a recycled bitmap.
        ivFront.setImageBitmap(null);
        ivFloat.setImageBitmap(null);
        ivBack.setImageBitmap(null);
        if (dInfo != null) {
            if (dInfo.frontBitmap != null) {
                dInfo.frontBitmap.recycle();
                dInfo.frontBitmap = null;
            }
            if (dInfo.backBitmap != null) {
                dInfo.backBitmap.recycle();
                dInfo.backBitmap = null;
            }
            if (dInfo.frontFaceBitmap != null) {
                dInfo.frontFaceBitmap.recycle();
                dInfo.frontFaceBitmap = null;
            }
        }
        if (bmFront != null) {
            bmFront.recycle();
            bmFront = null;
        }
        if (bmBack != null) {
            bmBack.recycle();
            bmBack = null;
        }
        super.onDestroyView();
    }

    @Override
    public void agreeChange(boolean isAgree) {
        // Agreeing re-enables the photo button, shows the prompt for the current side and shows
        // the preview. Withdrawing hides them and hands the overlay a fresh, empty dInfo.
        if (isAgree) {
            opCamera = false;
            tvTakeCardTips.setVisibility(View.VISIBLE);
            if (isScanningFront) {
                tvFrontAndBackTips.setText(R.string.super_take_front);
            } else {
                showTipFlip();
            }
            surfaceView.setVisibility(View.VISIBLE);
        } else {
            tvTakeCardTips.setVisibility(View.GONE);
            tvFrontAndBackTips.setText(R.string.super_no_agree);
            if (dInfo != null) {
                dInfo = new DetectionInfo();
                mOverlay.setDetectionInfo(dInfo);
            }
            surfaceView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 失败时候重置图片
     */
    private void resetImageView() {
        // A reset that arrives mid-flip is only flagged; the running flip picks it up when it
        // ends.
        if (resettingImg) {
            needResetImg = true;
            return;
        }
        ImageView imageView;
        int resImgId;
        // The side being scanned decides which thumbnail flips back to its placeholder.
        if (isScanningFront) {
            imageView = ivFront;
            resImgId = R.drawable.super_ic_identity_front;
        } else {
            imageView = ivBack;
            resImgId = R.drawable.super_ic_identity_back;
        }
        resetImageAnimation(imageView, resImgId, null, null);
    }

    /**
     * Two-part flip of one thumbnail about its centre. The first animation's angles run 0 to 90,
     * then the image is swapped and a second animation runs 270 to 360, each taking 300 ms.
     * resettingImg stays set for the whole flip.
     */
    private void resetImageAnimation(final ImageView imageView, final int imgId, final View leftView, final View rightTip) {
        final float centerX = imageView.getWidth() / 2.0f;
        final float centerY = imageView.getHeight() / 2.0f;
        resettingImg = true;
        final Rotate3dAnimation rotate3dAnimation = new Rotate3dAnimation(0, 90, centerX, centerY, 0, Rotate3dAnimation.ROTATE_Y_AXIS, false);
        rotate3dAnimation.setDuration(300);
        rotate3dAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageResource(imgId);
                Rotate3dAnimation rotate3dAnimation = new Rotate3dAnimation(270, 360, centerX, centerY, 0, Rotate3dAnimation.ROTATE_Y_AXIS, true);
                rotate3dAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resettingImg = false;
                        // The end of the flip turns detection back on. A queued reset is turned
                        // into a rescan, not another flip.
                        startDetect = true;
                        if (needResetImg) {
                            needResetImg = false;
                            rescan();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                rotate3dAnimation.setDuration(300);
                imageView.startAnimation(rotate3dAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(rotate3dAnimation);
    }

    private void showBackAnimator(final ImageView imageView) {
        // Same geometry as showFrontAnimator, with vBack as the target. Unlike the front, the end
        // of this flight does not set expendTimeStart.
        float scale = imageView.getHeight() * 1.0f / ivFloat.getHeight();
        float x = vBack.getLeft() - ivFloat.getLeft() - ivFloat.getWidth() * (1 - scale) / 2;
        float y = (vFloat.getHeight() + vFront.getHeight()) / 2;

        ViewPropertyAnimator animator = vFloat.animate().translationX(x)
                .translationY(y).scaleX(scale).scaleY(scale);
        animator.setDuration(300);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                //设置滚动漂浮图片， 以及还原值
                imageView.setImageBitmap(bmBack);
                ivFloat.destroyDrawingCache();
                vFloat.setVisibility(View.INVISIBLE);
                vFloat.setScaleX(1.0f);
                vFloat.setScaleY(1.0f);
                vFloat.setTranslationX(0);
                vFloat.setTranslationY(0);
                if (getActivity() != null) {
                    if (needResetImg) {
                        resetImageView();
                    }
                }
            }
        });
        animator.start();

    }

    /**
     * Moves to the back side in a fixed order. The flag changes first so rescan sets type 1; then
     * detection is turned on, the tips are set and an autofocus is queued for 1 s later. The
     * front's logs are submitted before a new init log starts for the back.
     */
    private void switchBackCard() {
        isScanningFront = false;
        startDetect = true;
        rescan();
        showTipLongTimeBack();
        showTipFlip();
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
        LogEngine.submitOcr();
        LogEngine.addOcrLog(LogBeanFactory.getBodyBean("init",
                LogEnum.LogLevel.I, "msg", "into"), 1, isScanningFront);
    }

    private void showFloatBackPare() {
        ivFloat.setImageBitmap(bmBack);
        vFloat.setVisibility(View.VISIBLE);
        tvTipLongTime.setVisibility(View.GONE);
        isScanningFront = false;
        vFloat.post(new Runnable() {
            @Override
            public void run() {
                showBackAnimator(ivBack);
            }
        });
    }

    boolean opCamera = false;

    private void photoBtnClick(View v) {
        // The tag is concatenated with "", so an untagged button reads "null" and the first tap
        // only turns it into a camera button. Taps after that launch the camera.
        if ((photoBtn.getTag() + "").equals("camera"))//拍照
        {
            // Ignored while a capture or upload is in progress.
            if (!startDetect) {
                return;
            }
            // opCamera blocks a second launch. It also stays set on the not-agreed path, so taps
            // do nothing until onResume or agreeChange clears it.
            if (!opCamera) {
                opCamera = true;
            } else return;
            // The camera activity starts only when the agreement box is visible and checked. The
            // preview camera is released before that activity opens a camera.
            CheckBox checkBox = getView().findViewById(R.id.check_box_agree);
            if (checkBox != null && checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked()) {
                closeCamera();
            } else {
                Toast.makeText(mHost, getStringSafely(R.string.super_no_agree), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(getActivity(), CameraPortraitActivity.class);
            intent.putExtra("isFront", isScanningFront);
            // Request code 99 is matched in onActivityResult.
            startActivityForResult(intent, 99);
        } else//切换为相机拍照按钮
        {
            Drawable drawable = getResources().getDrawable(R.drawable.super_camera);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            photoBtn.setCompoundDrawables(drawable, null, null, null);
            photoBtn.setTag("camera");
            photoBtn.setText("点击相机进行拍照");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 99) {
            if (resultCode == Activity.RESULT_OK) {
                byte[] bytes = data.getByteArrayExtra("bytes");
                picFront(bytes);
            }
        }
        // Runs for every result, including a cancelled one. The autofocus is queued for 1 s later
        // and does nothing if no camera is open by then.
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_FOCUS, 1000);
        LogEngine.submitManual();
    }

    /**
     * Tells the logs whether the current upload came from a manual photo or from the detector.
     */
    private boolean isManual = false;

    /**
     * Manual path: the photo's bytes become the upload. A null array throws at bytes.length, and
     * that exception is only printed.
     */
    private void picFront(byte[] bytes) {
        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Stops frame detection while the photo is uploaded.
            startDetect = false;
            isManual = true;
            LogEngine.addManualLog(LogBeanFactory.getBodyBean("manual_" + (isScanningFront ? "front" : "back"),
                    LogEnum.LogLevel.I, "isFront", String.valueOf(isScanningFront)), 0);

            if (isScanningFront) {
                // A second decode of the same bytes gives the screen its own bitmap, separate from
                // the one uploaded.
                bmFront = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                FaceUtil.init(getActivity());
                // The face search runs twice: first on the whole photo, then on the face crop it
                // returned. If either finds nothing, the whole photo is sent as the face image.
                Bitmap faceBitmap = FaceUtil.findFaceInBitmap1(bitmap);
                if (faceBitmap == null) {
                    LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead"), 0);
                    faceBitmap = bitmap;
                } else {
                    Bitmap topFace = FaceUtil.findFaceInBitmap1(faceBitmap);
                    if (topFace == null) {
                        LogEngine.addManualLog(LogBeanFactory.getBodyBean("noHead_front", LogEnum.LogLevel.I, "msg", "noHead", "times", "2"), 0);
                        faceBitmap = bitmap;
                    }
                }
                hideAgreeLayout();
                ivFront.setImageBitmap(bmFront);
                // The back side's timing starts when a front photo is accepted.
                expendTimeStart = new Date().getTime();
                tvTipLongTime.setVisibility(View.GONE);
                mUploader.uploadIdCard(bitmap, faceBitmap);
            } else {
                // On the back, one bitmap serves both the thumbnail and the upload, after the
                // previous back image is recycled.
                if (bmBack != null && !bmBack.isRecycled())
                    bmBack.recycle();
                bmBack = bitmap;
                ivBack.setImageBitmap(bmBack);
                tvTipLongTime.setVisibility(View.GONE);
                isScanningFront = false;
                mUploader.uploadBackImage(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 相机预览帧回调，检测中时交给 onPreviewBack 处理
     */
    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Frames are dropped while detection is off or the timeout dialog is up. An exception
            // while copying is only printed.
            if (startDetect && !detectTimeout) {
                try {
                    onPreviewBack(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Built on the first refocus and kept. It spans 200 units horizontally around cardCenterX and
     * -100 to 100 vertically.
     */
    private Rect focusRect;
    /**
     * Latches so each side's image file is decoded at most once in onCardDetected.
     */
    boolean hasFront = false;
    boolean hasBack = false;

    /**
     * Receives detection updates forwarded by the handler. Edges go to the overlay, a detected
     * card vibrates the phone and reads each side's image file once, and the first-frame report is
     * ignored.
     */
    ScanCallBack scanCallBack = new ScanCallBack() {
        @Override
        public void onEdgeUpdate(DetectionInfo dInfo) {
            lastDetectionInfo = dInfo;
            mOverlay.setDetectionInfo(dInfo);
        }

        @Override
        public void onCardDetected(DetectionInfo dInfo) {
            try {
                Vibrator vibrator = (Vibrator) mHost.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(VIBRATE_PATTERN, -1);
            } catch (SecurityException e) {
            } catch (Exception e) {
            }
            if (!hasFront && dInfo.isHasFront) {
                BitmapFactory.decodeFile(dInfo.frontImagePath);
                hasFront = true;
            }
            if (!hasBack && dInfo.isHasBack) {
                BitmapFactory.decodeFile(dInfo.backImagePath);
                hasBack = true;
            }
        }

        @Override
        public void onFirstFrame(int orientation) {
        }
    };

    /**
     * Zero means no tip clock has started. The worker and rescan set it to the time of the last
     * tip or restart.
     */
    private long tipsTime;//上次提示的时间
    /**
     * The first tip waits 1.5 s less than later ones; rescan clears this flag.
     */
    private boolean isFirstTips = true;
    private final long TIP_SLIP_TIME = 4500;

    /**
     * 触发自动聚焦
     *
     * @return 是否触发
     */
    public boolean triggerAutoFocus(boolean force) {
        // Returns true when a refocus was attempted, even if it threw. It returns false when there
        // is no camera or the gate below is shut; the force argument does not change this.
        if (camera == null) {
            return false;
        }
        LLog.i(TAG, "triggerAutoFocus: ");
        long now = System.currentTimeMillis();
        // Refocuses only after the previous autofocus has reported back and at least 2000 ms have
        // passed since the last start. focusCompleted starts false, so nothing happens here until
        // the MSG_AUTO_FOCUS posted by initCamera has completed once.
        if (focusCompleted && now - focusStartedAt > 2000) {
            try {
                LLog.i(TAG, "triggerAutoFocus: do======");
                focusStartedAt = now;
                camera.cancelAutoFocus();

                Camera.Parameters parameters = camera.getParameters();

                // Example: cardCenterX 950 gives left 850 and right clamp(1050) = 1000, so the
                // area is narrowed at the edge and stays inside the -1000..1000 range that
                // Camera.Area requires.
                if (focusRect == null) {
                    focusRect = new Rect();
                    focusRect.left = clamp(cardCenterX - 100, -1000, 1000);
                    focusRect.top = -100;
                    focusRect.right = clamp(cardCenterX + 100, -1000, 1000);
                    focusRect.bottom = 100;
                }

                // Focus areas are set only on cameras that report support for them; other cameras
                // just run plain autofocus.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> areaList = new ArrayList<>();
                    // Weight 800 within Camera.Area's range of 1 to 1000.
                    areaList.add(new Camera.Area(focusRect, 800));
                    parameters.setFocusAreas(areaList);
                }

                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(parameters);
                camera.autoFocus(mAutoFocusCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     * Bounds x to [min, max]; clamp(-1200, -1000, 1000) gives -1000.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) {
            return max;
        }
        if (x < min) {
            return min;
        }
        return x;
    }

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            //对焦结束时的事件
            focusCompletedAt = System.currentTimeMillis();
            // Completion is recorded whether or not focus succeeded, so a failed focus does not
            // block later attempts.
            focusCompleted = true;
            if (success) {

                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private int cameraRotation;
    /**
     * Message codes for mHandler. They must stay distinct from the private detection codes 91 to
     * 98.
     */
    static final int MSG_AUTO_FOCUS = 1;
    static final int OCR_FRONT = 10002;
    static final int OCR_BACK = 10003;

    /**
     * Callback for detection events forwarded by the handler.
     */
    public interface ScanCallBack {

        void onEdgeUpdate(DetectionInfo data);

        void onCardDetected(DetectionInfo data);

        void onFirstFrame(int mFrameOrientation);
    }

    /**
     * Holds only the newest frame. It is allocated at the first frame's length and reused.
     */
    private byte[] dataBuffer;
    private long timeBefore = 0L;

    private void onPreviewBack(byte[] data) {
        // Incrementing frameIndex tells the worker that a new frame exists. Frames that arrive
        // while the worker is busy overwrite each other, so only the latest is examined.
        frameIndex++;
        if (mFirstPreviewFrame) {
            mFirstPreviewFrame = false;

            mFrameOrientation = ORIENTATION_PORTRAIT;
            if (null != scanCallBack)
                scanCallBack.onFirstFrame(mFrameOrientation);
        }
        // Copying under threadLock makes the camera callback wait while cardDet is reading the
        // buffer, so a frame is never half overwritten.
        synchronized (threadLock) {
            if (dataBuffer == null) {
                dataBuffer = new byte[data.length];
            }
            System.arraycopy(data, 0, dataBuffer, 0, data.length);
        }
    }


    private final int CardDetected = 98;
    private final int EdgeUpdate = 97;
    private final int ImageToDark = 96;
    private final int ImageToBright = 95;
    private final int InvalidCard = 91;

    /**
     * Never set back to true here, so onFirstFrame is reported once per fragment.
     */
    protected boolean mFirstPreviewFrame = true;
    volatile boolean isRunning = false;

    /**
     * Frame counters: the worker takes a frame when threadIndex < frameIndex and then catches up.
     * For example, if frames 5 to 7 arrive while frame 4 is checked, there is one more check and
     * threadIndex jumps to 7.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    private final Object threadLock = new Object();

    /**
     * Worker loop started by initSdk. It polls every 10 ms for a new frame, runs detection under
     * threadLock, posts UI updates to mHandler and asks for refocus. It ends when isRunning is
     * false or when mSdk or mHandler is found null.
     */
    @Override
    public void run() {
        while (isRunning) {
            if (threadIndex < frameIndex && dataBuffer != null) {
                long curTime = System.currentTimeMillis();
                LLog.i(TAG, "onPreview: 帧间隔=" + (curTime - timeBefore) + "ms");
                timeBefore = curTime;
                // threadIndex is updated before the lock is taken, so a frame counted after this
                // line triggers another pass.
                threadIndex = frameIndex;
                // cardDet reads dataBuffer under threadLock, so onPreviewBack cannot overwrite the
                // frame while it is being checked.
                synchronized (threadLock) {
                    // mSdk is null once onDestroy has released it.
                    if (mSdk == null)
                        return;
                    // cardDet fills dInfo with edge, lighting and focus state and returns whether
                    // the card passed.
                    boolean cardDet = mSdk.cardDet(dataBuffer, mPreviewWidth, mPreviewHeight, dInfo, MIN_FOCUS_SCORE);
                    if (mHandler != null) {
                        if (null != scanCallBack) {
                            mHandler.sendEmptyMessage(EdgeUpdate);
                        }

                        // Logs how many edges were found; for example, top and left give a count
                        // of 2.
                        if ((dInfo.topEdge) || (dInfo.bottomEdge)
                                || (dInfo.rightEdge) || (dInfo.leftEdge)) {
                            int hasCount = 0;
                            if (dInfo.topEdge)
                                hasCount++;
                            if (dInfo.bottomEdge)
                                hasCount++;
                            if (dInfo.leftEdge)
                                hasCount++;
                            if (dInfo.rightEdge)
                                hasCount++;
                            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("hasEdge",
                                    LogEnum.LogLevel.I, "count", hasCount + ""), true, isScanningFront);
                        }

                        // Tips are considered only once all edges are detected.
                        if (dInfo.detected()) {
                            LogEngine.addOcrLog(LogBeanFactory.getBodyBean("allEdge",
                                    LogEnum.LogLevel.I, "msg", "allEdge"), true, isScanningFront);
                            LogEngine.submitOcr();
                            // 3000 ms before the first tip and 4500 ms after it.
                            long slipTimeInterval = isFirstTips ? TIP_SLIP_TIME - 1500 : TIP_SLIP_TIME;

                            // Too bright gives no tip. For too dark or out of focus, once the
                            // clock has run for the interval the dark tip is sent and the clock
                            // restarts; if the clock was 0, it only starts.
                            if (dInfo.lightType == 1) {//过亮
                            } else if (dInfo.lightType == -1 || dInfo.isNeedFocus) {//过暗
                                if (tipsTime != 0 && System.currentTimeMillis() - tipsTime >= slipTimeInterval) {
                                    isFirstTips = false;
                                    tipsTime = System.currentTimeMillis();
                                    mHandler.sendEmptyMessage(ImageToDark);
                                } else if (tipsTime == 0) {
                                    tipsTime = System.currentTimeMillis();
                                }
                            } else if (!cardDet) {
                                // If the card is not accepted, nothing happens inside the
                                // interval; otherwise the invalid-card tip is sent and the clock
                                // restarts. After a rescan at time 0, a rejected frame at 1000 ms
                                // is silent and one at 4600 ms sends the tip.
                                if (tipsTime != 0 && System.currentTimeMillis() - tipsTime < slipTimeInterval) {
                                    if (tipsTime == 0) {
                                        tipsTime = System.currentTimeMillis();
                                    }
                                } else {
                                    isFirstTips = false;
                                    tipsTime = System.currentTimeMillis();
                                    mHandler.sendEmptyMessage(InvalidCard);
                                }
                            }
                        }
                        // Requested on every frame that needs focus. triggerAutoFocus allows a
                        // real refocus only after the last one has finished and at least 2 s have
                        // passed since it started.
                        if (dInfo.isNeedFocus) {
                            triggerAutoFocus(false);
                        }
                    } else {
                        // A null handler means onDestroy has run, so the worker ends.
                        return;
                    }
                }
            } else
                try {
                    // Sleeps 10 ms when no new frame is waiting.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
        }
    }
}
