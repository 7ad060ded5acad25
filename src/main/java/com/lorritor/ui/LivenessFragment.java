/*
 * Runs a guided face-liveness check on the camera preview and reports the outcome to the host
 * activity. Preview frames are copied into a shared buffer under lockObject, and a background
 * thread running run() passes the newest one to the FaceAr engine: first it scores face crops
 * until five count and the best image is chosen, then it checks each action of a randomly chosen
 * sequence. That thread reaches the UI only through the handler's FACE_* messages, and onEndLiving
 * either advances to the next step or discards the attempt and builds a new sequence. Each passed
 * action's frame is uploaded by sendBitmap; after the last action, sendLiving uploads the best
 * image and submitLiving posts it with the action history. Frames are ignored until the start
 * button's three-second countdown sets isStart.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.request.HttpRequester;
import com.lorritor.request.TaskManager;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.LivingComponent;
import com.lorritor.module.Action;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.module.SuperBean;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.DebugLog;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.FVSdk;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Size;
import com.lorritor.util.Utils;
import com.google.gson.Gson;
import com.garlevel.face.FaceAr;
import com.garlevel.face.FaceInfo;
import com.garlevel.face.ImageUtil;
import com.garlevel.face.LLBitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活体检测
 */
public class LivenessFragment extends BaseFragment implements Runnable {
    /**
     * Set when the countdown ends and cleared on final success and in onDestroy; preview frames
     * are dropped while it is false, and it is one of the conditions in the flag passed to
     * faceDet.
     */
    boolean isStart = false;
    boolean isRestart = false;
    private final static String FLAG_USER_UN_CHECK = "0";
    private final static String FLAG_USER_CHECK = "1";
    private static final String NAME_CHECK = "1";
    private static final String FACE_CHECK = "2";
    private static final String NAME_FACE_CHECK = "0";
    /**
     * Threshold handed to ImageUtil.byte2BitmapByCheck when a face crop is scored; the detection
     * loop counts a crop only when its returned score is non-zero.
     */
    private static final float MIN_FOCUS_SCORE = 15F;
    /**
     * Static, so it is shared with the static releaseSdk; it is replaced or released only while
     * holding lockObject, and the detection thread stops once it finds it null.
     */
    private static FaceAr mSdk;
    private Camera mCamera;
    /**
     * Chosen in openCamera; onEndLiving and sendBitmap also decode stored NV21 frames with these
     * dimensions, so it must match the preview format set on the camera.
     */
    private Size previewSize;
    private View vTip;
    private View vTipFocus;
    private TextView tvTip;
    private TextView tvLongTimeTip;
    private TextView tvTimer;
    private TextView btnAuthPass;
    private TextView tv_agree;
    private ImageView ivTip;
    private ImageView ivMask;
    View tvStart;
    TextView tv_tip_start;
    private SurfaceView surfaceView;
    /**
     * Exactly five step indicators exist, and setCustomLivingTypes indexes them by action
     * position, so a sequence may hold at most five actions.
     */
    private TextView[] mSteps;
    /**
     * Index of the current action in both livingTypeArray and poses; it is incremented after each
     * success and set back to 0 whenever an attempt fails.
     */
    private int mPosition = 0;
    private String idNo;
    private String idName;
    /**
     * While it is zero, the first frame after the start only sets it and is then discarded, so
     * processing begins with the next frame.
     */
    private long nextTime = 0;
    /**
     * Stamped when the start button is pressed; submitLiving reports the whole seconds elapsed
     * since then as expend_time.
     */
    private long mLiveBegin;
    /**
     * Number of failed attempts, sent as fail_times with the final submission.
     */
    private int mLiveTimes = 0;
    /**
     * Each entry snapshots one attempt (action ordinals and per-action times); an entry is added
     * on every failure and once on completion, and the list is serialized as action_history.
     */
    private ArrayList<Action> mActions = new ArrayList<>();
    /**
     * Appends the ordinal of every action as it is announced, e.g. "13" for two actions with
     * ordinals 1 and 3; it is emptied after each failed attempt.
     */
    private StringBuilder mAction = new StringBuilder();
    /**
     * Comma-separated milliseconds each action took, such as "2350,4100", measured from
     * mTimeLiveBegin in onEndLiving.
     */
    private StringBuilder mActionTime = new StringBuilder();
    /**
     * Once true, surfaceCreated no longer reopens the camera and a late failure no longer resets
     * the sequence.
     */
    private boolean isLiveSucceed = false;//是否活体检测成功
    /**
     * True until the first action tip is shown; showTip then swaps the focus hint for the tip
     * panel, and FACE_BEST starts the first action only while it is still true.
     */
    private boolean isFirst = true;
    /**
     * Guards openCamera against opening twice; releaseCamera clears it so the next surfaceCreated
     * can reopen.
     */
    private boolean isCameraOpen = false;
    private boolean isTimeChanged = false;
    boolean isCollect = false;

    /**
     * The component is passed through the fragment arguments so it survives recreation;
     * onCreateView reads it back.
     */
    public static LivenessFragment newInstance(LivingComponent livingComponent) {
        LivenessFragment fragment = new LivenessFragment();
        Bundle args = new Bundle();
        args.putParcelable("component", livingComponent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.super_fragment_live, container, false);
        // A missing component falls back to a default LivingComponent, so later code can read
        // mLivingComponent without null checks.
        this.mLivingComponent = getArguments().getParcelable("component");
        if (mLivingComponent == null) {
            mLivingComponent = new LivingComponent();
        }
        initLayout(view);
        return view;
    }


    /**
     * Binds the views, wires the start button and registers the surface callback that drives the
     * camera's lifetime.
     */
    private void initLayout(View view) {
        tvStart = view.findViewById(R.id.tv_start);
        View vStart = view.findViewById(R.id.v_start);
        tv_tip_start = view.findViewById(R.id.tv_tip_start);
        tvTimer = view.findViewById(R.id.tv_timer);
        tv_agree = view.findViewById(R.id.tv_agree);
        tvStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new session starts with fresh failure counters; the countdown runs next and
                // only its end lets frames be processed.
                faceOutTimes = 0;
                timeOutTimes = 0;
                failTimes = 0;
                tv_tip_start.setVisibility(View.GONE);
                vStart.setVisibility(View.GONE);
                mLiveBegin = System.currentTimeMillis();
                showTimer(tvTimer);
            }
        });


        // Indicators are shown only for positions that have an action, in setCustomLivingTypes,
        // and are marked selected as each step passes.
        mSteps = new TextView[5];
        mSteps[0] = view.findViewById(R.id.tv_step_1);
        mSteps[1] = view.findViewById(R.id.tv_step_2);
        mSteps[2] = view.findViewById(R.id.tv_step_3);
        mSteps[3] = view.findViewById(R.id.tv_step_4);
        mSteps[4] = view.findViewById(R.id.tv_step_5);

        vTip = view.findViewById(R.id.v_tip);
        vTipFocus = view.findViewById(R.id.tv_focus);
        btnAuthPass = view.findViewById(R.id.btn_auth_pass);
        ivTip = view.findViewById(R.id.iv_tip);
        ivMask = view.findViewById(R.id.iv_mask);
        tvTip = view.findViewById(R.id.tv_tip);
        tvLongTimeTip = view.findViewById(R.id.tv_tip_long);
        surfaceView = view.findViewById(R.id.surface);
        // Opening and releasing the camera follow the surface: surfaceCreated opens it and
        // surfaceDestroyed releases it.
        surfaceView.getHolder().addCallback(callback);
        showAgree(view);
        // The title-bar icon reflects isVoiceEnable; switching voice off also stops the prompt
        // that is currently playing.
        mHost.setRightButton(null,
                mLivingComponent.isVoiceEnable ? R.drawable.super_voice_enable : R.drawable.super_voice_disable,
                new SuperActivity.OnRightClickListener() {
                    @Override
                    public void click() {
                        mLivingComponent.isVoiceEnable = !mLivingComponent.isVoiceEnable;
                        mHost.setRightButton(null,
                                mLivingComponent.isVoiceEnable ? R.drawable.super_voice_enable : R.drawable.super_voice_disable);
                        if (!mLivingComponent.isVoiceEnable && mSoundPool != null) {
                            mSoundPool.stop(mLastStreamId);
                        }
                    }
                });
    }

    /**
     * surfaceCreated skips reopening after a passed check; surfaceDestroyed always releases the
     * camera so it is not held while the view is gone.
     */
    SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (isLiveSucceed) {
                return;
            }
            holder.setKeepScreenOn(true);
            openCamera(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            releaseCamera();
        }
    };

    private SoundPool mSoundPool;
    private int mTurnLeftId;
    private int mTurnRightId;
    private int mTurnLeftAndRightId;
    private int mStartId;
    private int mRestartId;
    private int mSmileId;
    private int mLastStepId;
    private int mWinkId;
    private int mGoodJobId;
    private int mPassId;
    private int mLastStreamId;
    /**
     * Makes the start prompt play once per fragment instance rather than on every resume.
     */
    private boolean mIsStarted;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Remembered so playSound can let the restart prompt finish instead of cutting it off with the
     * next prompt.
     */
    private int mLastSoundId;
    private boolean isPlayFirstTip;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With one stream allowed, a new prompt takes the place of the one playing; the sound IDs
        // loaded here are the ones playActionTips and onEndLiving pass to playSound.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        mStartId = mSoundPool.load(getActivity(), R.raw.face_mp3_start, 1);
        mTurnLeftId = mSoundPool.load(getActivity(), R.raw.face_mp3_zuozhuantou, 1);
        mTurnRightId = mSoundPool.load(getActivity(), R.raw.face_mp3_youzhuantou, 1);
        mTurnLeftAndRightId = mSoundPool.load(getActivity(), R.raw.face_mp3_yaoyaotou, 1);
        mRestartId = mSoundPool.load(getActivity(), R.raw.face_mp3_restart, 1);
        mSmileId = mSoundPool.load(getActivity(), R.raw.face_mp3_weixiao, 1);
        mLastStepId = mSoundPool.load(getActivity(), R.raw.face_mp3_last, 1);
        mWinkId = mSoundPool.load(getActivity(), R.raw.face_mp3_zhayan, 1);
        mGoodJobId = mSoundPool.load(getActivity(), R.raw.face_mp3_good, 1);
        mPassId = mSoundPool.load(getActivity(), R.raw.face_mp3_success, 1);

    }

    /**
     * isRunning is set before the thread starts, because run() loops only while it is true; the
     * loop ends when isRunning is cleared or mSdk becomes null.
     */
    private void startDetThread() {
        isRunning = true;
        Thread detThread = new Thread(this);
        detThread.setName("NativeFaceThread");
        detThread.start();
    }

    /**
     * False while the fragment is paused, so the repeating FACE_GET_FAIL message keeps
     * rescheduling itself without showing its toast.
     */
    boolean isActionActive = true;

    /**
     * Each resume releases and recreates the engine and draws a new action sequence through
     * initSdk; the start prompt is delayed by one second and plays only on the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        isActionActive = true;
        surfaceView.getHolder().addCallback(callback);
        initSdk();
        if (!mIsStarted) {
            mIsStarted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    playSound(mStartId, 1, 1, 1, 0, 1F);
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isActionActive = false;
    }

    /**
     * Called once the requested permissions are granted, so the camera is opened with the current
     * holder before the resume logic runs.
     */
    @Override
    public void onPermissionSucceed() {
        openCamera(surfaceView.getHolder());
        onResume();
    }

    /**
     * @param soundID  声音资源
     * @param leftVol  左声道音量
     * @param rightVol 右声道音量
     * @param priority 优先级
     * @param loop     播放次数
     * @param rate     播放速度
     */
    private void playSound(int soundID, float leftVol, float rightVol,
                           int priority, int loop, float rate) {
        // Does nothing when voice is off; any exception is swallowed so a failed prompt never
        // interrupts detection.
        try {
            if (mLivingComponent.isVoiceEnable) {
                // The restart prompt is left playing, and with one stream the new prompt is still
                // started through the same pool.
                if (mLastSoundId != mRestartId) {//重启语音不打断，其余语音直接停止
                    mSoundPool.stop(mLastStreamId);
                }
                mLastSoundId = soundID;
                mLastStreamId = mSoundPool.play(soundID, leftVol, rightVol,
                        priority, loop, rate);
            }
        } catch (Exception e) {
        }
    }

    /**
     * One flag per action, set once the engine reports that action met; rebuilt all false whenever
     * a new sequence is chosen.
     */
    private ArrayList<Boolean> poses;
    private long cameraTimeBefore;

    /**
     * The old engine is released first, then the new one is created under lockObject so the
     * detection thread cannot use a half-initialized instance; a failing init is retried once
     * after a GC, and a second failure propagates.
     */
    private void initSdkOnly() {
        releaseSdk();
        // The detection pass holds lockObject while it uses mSdk.
        synchronized (lockObject) {
            mSdk = new FaceAr();
            try {
                mSdk.init(mHost, faceChangeListener);
            } catch (Exception e) {
                Runtime.getRuntime().gc();
                mSdk.init(mHost, faceChangeListener);
            }
        }
    }

    /**
     * Resets the failure count, builds a new engine and draws a new action sequence, so calling it
     * mid-session restarts from the first action.
     */
    private void initSdk() {
        failTimes = 0;
        initSdkOnly();

        setCustomLivingTypes();
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), 1);


    }

    /**
     * Records the action's ordinal and start time, shows its tip and prompt, then posts FACE_START
     * so detection is enabled only after the UI shows the new action.
     */
    private void playActionTips(FVSdk.FVLivingType livingType) {
        //界面已销毁
        if (!isAdded()) {
            return;
        }
        // Read by showLongTimeTip on every frame to decide whether the ten-second hint is due.
        mLiveType = livingType.ordinal();
        mTimeLiveBegin = System.currentTimeMillis();
        mAction.append(livingType.ordinal());
        //眨眼检测
        if (livingType == FVSdk.FVLivingType.FVLivingBlink) {
            showTip(getStringSafely(R.string.super_face_blink), R.drawable.super_ic_live_blink);
            playSound(mWinkId, 1, 1, 1, 0, 1F);
        }
        //微笑检测
        else if (livingType == FVSdk.FVLivingType.FVLivingSmile) {
            playSound(mSmileId, 1, 1, 1, 0, 1F);
            showTip(getStringSafely(R.string.super_face_smile), R.drawable.super_ic_live_smile);
        }
        //摇头检测
        else if (livingType == FVSdk.FVLivingType.FVLivingShake) {
            playSound(mTurnLeftAndRightId, 1, 1, 1, 0, 1F);
            showTip(getStringSafely(R.string.super_shake), R.drawable.super_ic_live_shake);
        }
        //向左转头检测
        else if (livingType == FVSdk.FVLivingType.FVLivingFaceToLeft) {
            playSound(mTurnLeftId, 1, 1, 1, 0, 1F);
            showTip(getStringSafely(R.string.super_face_left), R.drawable.super_ic_live_left);
        } else if (livingType == FVSdk.FVLivingType.FVLivingFaceToRight) {
            playSound(mTurnRightId, 1, 1, 1, 0, 1F);
            showTip(getStringSafely(R.string.super_face_right), R.drawable.super_ic_live_right);
        }
        // FACE_START is handled later on the handler's looper, so isDetecting becomes true only
        // after this method returns.
        handler.sendEmptyMessage(FACE_START);
        // The engine is told which action to check; if it was released, the tip still shows but
        // nothing is set.
        if (mSdk != null) mSdk.setType(livingType.valueOf());

    }

    /**
     * The first call switches the screen from the focus hint to the action panel; an
     * AnimationDrawable tip image is started so its frames play.
     */
    private void showTip(String s, int resId) {
        if (isFirst) {
            isFirst = false;
            vTip.setVisibility(View.VISIBLE);
            vTipFocus.setVisibility(View.GONE);
            ivMask.setImageResource(R.drawable.super_mask);
        }
        // The enlarged span covers characters 4 to 6, so text containing "45" is expected to have
        // the number at that position.
        if (s.contains("45")) {
            SpannableStringBuilder st = new SpannableStringBuilder(s);
            st.setSpan(new RelativeSizeSpan(1.5f), 4, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvTip.setText(st);
        } else {

            tvTip.setText(s);
        }
        ivTip.setImageResource(resId);
        ivTip.setBackgroundResource(R.drawable.super_oval_light);
        Drawable drawable = ivTip.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
            animationDrawable.start();
        }
    }

    /**
     * Draws the action sequence from one of three sources: the component's list, a single blink,
     * or a random default of three.
     */
    private void setCustomLivingTypes() {
        if (mLivingComponent != null && mLivingComponent.getLivingTypeArray() != null && mLivingComponent.getLivingCount() > 0) {
            int livingCount = mLivingComponent.getLivingCount();
            livingTypeArray = new ArrayList<>();
            // Draws livingCount distinct types from a copy of the configured list; with three left
            // and Math.random() 0.57, index is 57 % 3 = 0. livingCount must not exceed the list's
            // size.
            ArrayList<FVSdk.FVLivingType> arrayList = (ArrayList<FVSdk.FVLivingType>) mLivingComponent.getLivingTypeArray().clone();
            for (int i = livingCount; i > 0; i--) {
                int index = (int) (Math.random() * 100) % arrayList.size();
                livingTypeArray.add(arrayList.remove(index));
            }
        }
        // 是否单动作
        else if (mLivingComponent != null && mLivingComponent.isSingle()) {
            // Single-action mode always uses a blink.
            livingTypeArray = new ArrayList<>(1);
            livingTypeArray.add(FVSdk.FVLivingType.FVLivingBlink);
        } else {
            ArrayList<FVSdk.FVLivingType> arrayList = new ArrayList<>(5);
            arrayList.add(FVSdk.FVLivingType.FVLivingBlink);
            arrayList.add(FVSdk.FVLivingType.FVLivingSmile);

            // Default picks: one of blink and smile first, then one of the four left (the other of
            // blink and smile, left, right, shake), then one of the last three, giving three
            // distinct actions.
            Random random = new Random();
            livingTypeArray = new ArrayList<>(3);
            int index = random.nextInt(2);
            livingTypeArray.add(arrayList.remove(index));
            arrayList.add(FVSdk.FVLivingType.FVLivingFaceToLeft);
            arrayList.add(FVSdk.FVLivingType.FVLivingFaceToRight);
            arrayList.add(FVSdk.FVLivingType.FVLivingShake);
            index = random.nextInt(4);
            livingTypeArray.add(arrayList.remove(index));
            index = random.nextInt(3);

            livingTypeArray.add(arrayList.get(index));
            // After the shuffle, a shake followed directly by a turn is broken up: [Shake, Left,
            // Blink] becomes [Shake, Blink, Left], and [Smile, Shake, Right] becomes [Right,
            // Shake, Smile].
            Collections.shuffle(livingTypeArray);
            if (livingTypeArray.get(0) == FVSdk.FVLivingType.FVLivingShake && (livingTypeArray.get(1) == FVSdk.FVLivingType.FVLivingFaceToLeft
                    || livingTypeArray.get(1) == FVSdk.FVLivingType.FVLivingFaceToRight)) {
                FVSdk.FVLivingType tempType = livingTypeArray.get(1);
                livingTypeArray.set(1, livingTypeArray.get(2));
                livingTypeArray.set(2, tempType);
            } else if (livingTypeArray.get(1) == FVSdk.FVLivingType.FVLivingShake && (livingTypeArray.get(2) == FVSdk.FVLivingType.FVLivingFaceToLeft
                    || livingTypeArray.get(2) == FVSdk.FVLivingType.FVLivingFaceToRight)) {
                FVSdk.FVLivingType tempType = livingTypeArray.get(0);
                livingTypeArray.set(0, livingTypeArray.get(2));
                livingTypeArray.set(2, tempType);
            }
        }
        // One visible indicator and one false pose flag per action; positions past the list keep
        // their prior visibility.
        int len = livingTypeArray.size();
        poses = new ArrayList<>();
        for (int i = 0; i < len; i++) {
            mSteps[i].setVisibility(View.VISIBLE);
            poses.add(false);
        }
    }

    /**
     * Scales from 1 to 1, so nothing visibly changes; the set serves as a one-second delay whose
     * end event drives the next countdown digit.
     */
    private AnimatorSet getAnimatorSet(final TextView tv) {
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(tv, View.SCALE_X, 1, 1);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(tv, View.SCALE_Y, 1, 1);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator1, animator2);
        set.setDuration(1000);
        return set;
    }

    /**
     * Shows 3, 2, 1 a second apart; when the last second ends, detection is enabled and both
     * action timers are restarted from that moment.
     */
    private void showTimer(final TextView tv) {
        hideAgreeLayout();
        tv.setText("3");
        AnimatorSet set = getAnimatorSet(tv);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                tv.setText("2");
                AnimatorSet animatorSet = getAnimatorSet(tv);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        tv.setText("1");
                        AnimatorSet animatorSet1 = getAnimatorSet(tv);
                        animatorSet1.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                tv.setVisibility(View.GONE);
                                isStart = true;
                                realStartLive();
                                actionStartTime = System.currentTimeMillis();
                                actionFaceStartTime = System.currentTimeMillis();
                            }
                        });
                        animatorSet1.start();
                    }
                });
                animatorSet.start();

            }
        });
        set.start();
    }

    /**
     * Starts the first action at once only if the five scored frames already exist; otherwise
     * run() sends FACE_BEST when the fifth one is scored.
     */
    private void realStartLive() {
        if (scoredFrameCount >= CHECK_FIRST_IMAGE_COUNT) {
            handler.sendEmptyMessage(FACE_BEST);
        }
    }


    /**
     * The preview callback is cleared before stopPreview so no frame reaches onPreview after
     * release; mCamera is nulled even when release throws.
     */
    private void releaseCamera() {
        isCameraOpen = false;
        try {
            if (mCamera != null) {
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                mCamera.release();
                mCamera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mCamera = null;
        }
    }

    /**
     * Position -1 means reset: every indicator is cleared, pending FACE_NEXT messages are dropped
     * and a new sequence is drawn; FACE_ERROR posts its own FACE_NEXT after this, so only that
     * restart remains.
     */
    private void setStep(int position) {
        mPosition = position;
        if (mPosition == -1) {
            for (int i = 0; i < mSteps.length; i++) {
                mSteps[i].setSelected(false);
            }
            mPosition = 0;
            handler.removeMessages(FACE_NEXT);
            setCustomLivingTypes();
        } else {
            mSteps[mPosition].setSelected(true);
        }
    }

    /**
     * Returns early when requestPermission returns true, leaving onPermissionSucceed to call back;
     * later it keeps the holder and returns if a camera is already open.
     */
    private void openCamera(SurfaceHolder holder) {
        if (PermissionTool.requestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE)) {
            return;
        }
        mSurfaceHolder = holder;
        if (isCameraOpen) {
            return;
        }
        if (mCamera != null) {
            return;
        }
        try {
            int cameraCnt = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            // The first front-facing camera is preferred; camera 0 is used only when no front
            // camera exists.
            for (int i = 0; i < cameraCnt; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCamera = Camera.open(i);
                    break;
                }
            }
            if (mCamera == null) {
                mCamera = Camera.open(0);
                mCamera.setDisplayOrientation(cameraInfo.orientation);
                if (mCamera == null || !isHasPermission(mCamera)) {
                    mCamera = null;
                    throw new Exception("no camera");
                }
            } else {
                if (mCamera == null || !isHasPermission(mCamera)) {
                    mCamera = null;
                    throw new Exception("no camera");
                }
                // For the front camera the rotation is 360 minus the sensor orientation, e.g. 270
                // gives 90.
                mCamera.setDisplayOrientation(360 - cameraInfo.orientation);
            }
            mCamera.setPreviewDisplay(holder);
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            // Sizes are sorted by ascending width so the loop below takes the smallest 4:3 size at
            // least 640 wide; from 320x240, 640x480 and 1280x720 it picks 640x480, since 1280x720
            // is not 4:3.
            Collections.sort(sizeList, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return lhs.width - rhs.width;
                }
            });

            for (Camera.Size size : sizeList) {
                if (size.width >= 640 && size.width * 3 == 4 * size.height) {
                    previewSize = new Size(size.width, size.height);
                    break;
                }
            }
            if (previewSize == null) {
                Camera.Size size = parameters.getPreviewSize();
                previewSize = new Size(size.width, size.height);
            }
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;
            // 宽高等比缩放
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) surfaceView.getLayoutParams();
            // The preview is landscape while the view is portrait, so height over width is
            // compared to the view's aspect; with 640x480 in a 1080x1920 view, 0.75 > 0.5625 and
            // the width becomes 1920 * 0.75 = 1440, keeping the 3:4 picture unstretched.
            if (previewSize.height / (previewSize.width * 1.0) > surfaceView.getWidth() / (surfaceView.getHeight() * 1.0)) {
                layoutParams.width = (int) (surfaceView.getHeight() * (previewSize.height / (previewSize.width * 1.0)));
            } else {
                layoutParams.height = (int) (surfaceView.getWidth() * (previewSize.width / (previewSize.height * 1.0)));
            }

            surfaceView.setLayoutParams(layoutParams);

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // Frames arrive as NV21; every byte array copied in onPreview and decoded by ImageUtil
            // is in this format.
            parameters.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(parameters);

            // Kept in its own try so a camera that rejects continuous focus still opens and
            // previews.
            try {
                Camera.Parameters params = mCamera.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(params);

            } catch (Exception e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
            isCameraOpen = true;
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // Frames are dropped until the countdown has set isStart.
                    if (!isStart || isTimeChanged) {
                        return;
                    }
                    if (nextTime == 0) {
                        nextTime = System.currentTimeMillis() + 3000;
                        return;
                    } else {
                        try {
                            // A failure in one frame is logged and dropped; the next frame is
                            // handled normally.
                            if (isRestart) {
                                isRestart = false;
                                isCollect = false;
                            }
                            onPreview(data, camera);
                        } catch (Exception e) {
                            DebugLog.e("onPreviewFrame：ERROR ");
                            e.printStackTrace();
                        }
                    }
                    // Reached for every frame after the first one following the start, so the
                    // ten-second hint is checked at frame rate.
                    showLongTimeTip();
                }
            });
            // The detection thread starts only after the preview is running and frames can arrive.
            startDetThread();
        } catch (Exception e) {
            e.printStackTrace();
            if (mCamera != null)
                mCamera.release();
            mCamera = null;
            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("cameraError", LogEnum.LogLevel.I, "msg", e.getMessage(), "isFirst", String.valueOf(firstCameraFail)), 1);
            if (firstCameraFail) {
                firstCameraFail = false;
                showPermissionDeniedDialog(Manifest.permission.CAMERA);
            } else {
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(AuthBuilder.OPTION_ERROR, response.toJson());
            }
            return;
        }
        // Set only after a successful open; submitLiving reports the milliseconds since then as
        // sdk_expend_time.
        expendTimeStart = new Date().getTime();
    }

    /**
     * 活体检测失败次数
     */
    private int failTimes = 0;
    /**
     * failTimes is incremented by every FACE_ERROR and compared with this limit in onEndLiving.
     */
    public static int maxFailTimes = AuthBuilder.MAX_FAIL_TIMES;
    private boolean firstCameraFail = true;
    /**
     * Static counters are shared by all instances; they are reset when the start button is pressed
     * and after any passed action.
     */
    public static int timeOutTimes = 0;
    public static int maxTimeOutTimes = 5;

    public static int faceOutTimes = 0;
    public static int maxFaceOutTimes = 5;

    /**
     * Highest-scoring face crop so far; sendLiving uploads it as the main photo, and it is dropped
     * on each failure so the next attempt picks a new one.
     */
    private LLBitmap bestBitmap = null;

    public long expendTimeStart = 0;
    private LivingComponent mLivingComponent;
    private boolean isRunning = false;

    /**
     * Ring of the last 20 frame intervals, averaged into faceInfo.cameraTime.
     */
    private int[] cameraUseTime = new int[20];
    private int cameraUseTimeIndex = 0;
    private final String TAG = "livenessFragment";
    private FaceInfo faceInfo;
    /**
     * frameIndex counts frames copied in, threadIndex is the last one the thread handled; the
     * thread works only while frameIndex is ahead.
     */
    private int frameIndex = 0;
    private int threadIndex = 0;
    private int sendMessageFrame = 0;
    /**
     * Single shared frame buffer, written by onPreview and read by run(), both while holding
     * lockObject.
     */
    private byte[] data;
    private byte[] saveActionImageBuffer;
    private static final Object lockObject = new Object();

    /**
     * Unfilled ring slots count as zero, so early averages read low: five frames 33 ms apart give
     * 165 / 20 = 8.
     */
    void onPreview(byte[] data, Camera camera) {
        long now = System.currentTimeMillis();
        cameraUseTime[cameraUseTimeIndex % cameraUseTime.length] = (int) (now - this.cameraTimeBefore);
        this.cameraTimeBefore = now;
        cameraUseTimeIndex++;
        int cameraUseTimeSum = 0;

        for (int time : cameraUseTime) {
            cameraUseTimeSum += time;
        }

        if (faceInfo == null) {
            faceInfo = new FaceInfo();
        }
        faceInfo.cameraTime = cameraUseTimeSum / cameraUseTime.length;
        // The counters restart together before frameIndex overflows, so threadIndex never stays
        // ahead of it.
        if (frameIndex == Integer.MAX_VALUE) {
            frameIndex = 0;
            sendMessageFrame = 0;
            threadIndex = 0;
        }

        // The buffer is sized by the first frame, which assumes the preview size does not change
        // while it lives.
        if (this.data == null) {
            this.data = new byte[data.length];
        }
        // add lock, copy data
        synchronized (lockObject) {
            frameIndex++;
            System.arraycopy(data, 0, this.data, 0, data.length);
        }
    }

    private int[] useTime = new int[20];
    private int useTimeIndex = 0;
    private long timeBefore;
    /**
     * True from FACE_START until the action passes or fails; pose checks, timeouts and face-loss
     * handling depend on it.
     */
    private volatile boolean isDetecting = false;
    /**
     * Counts crops with a non-zero score; once it reaches CHECK_FIRST_IMAGE_COUNT (5), best-image
     * collection stops and action checking can begin.
     */
    private int scoredFrameCount = 0;
    private int CHECK_FIRST_IMAGE_COUNT = 5;
    /**
     * Set on failure, timeout or face loss and cleared by FACE_START, so no pose counts while a
     * restart is pending.
     */
    private boolean isRestarting = false;

    /**
     * 动作开始时间，用于超时判断
     */
    private long actionStartTime;

    /**
     * Runs on the detection thread; if several frames arrive during one pass, the later pass jumps
     * threadIndex to the newest and skips the rest.
     */
    @Override
    public void run() {

        while (isRunning) {
            if (threadIndex >= frameIndex || data == null) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            long now = System.currentTimeMillis();
            useTime[useTimeIndex % useTime.length] = (int) (now - timeBefore);
            timeBefore = now;
            useTimeIndex++;
            int useTimeSum = 0;
            for (int time : useTime) {
                useTimeSum += time;
            }
            faceInfo.frameTime = useTimeSum / useTime.length;
            threadIndex = frameIndex;

            synchronized (lockObject) {
                if (mSdk != null) {
                    // The final flag is true only when started, an action is active and the
                    // best-image quota is met.
                    int res = mSdk.faceDet(data, mPreviewWidth, mPreviewHeight, faceInfo, (isStart && isDetecting && scoredFrameCount >= CHECK_FIRST_IMAGE_COUNT));

                    // The focus area is the face square shrunk by 10 px on each side.
                    Rect rect = new Rect(faceInfo.faceX + 10, faceInfo.faceY + 10, faceInfo.faceX + faceInfo.faceSize - 10, faceInfo.faceY + faceInfo.faceSize - 10);

                    focusOnRect(rect);
                    // Rebuilt on every frame, so it lists only the current frame's problems.
                    faceInfo.errorString = "";

                    if (!faceInfo.hasFace) {
                        faceInfo.errorString = faceInfo.errorString + "\n没检测到人脸";
                    }

                    if (!faceInfo.isFaceToScreen) {
                        faceInfo.errorString = faceInfo.errorString + "\n没正对屏幕";
                    }
                    // Best-image phase: runs after the first five frames while fewer than five
                    // crops have scored and a face is present and facing the screen.
                    if (scoredFrameCount < CHECK_FIRST_IMAGE_COUNT && frameIndex > 5
                            && faceInfo.hasFace && faceInfo.isFaceToScreen) {
                        // The crop widens the face box by 10 px sideways and 100 px up and down.
                        Rect faceRect = new Rect(faceInfo.faceX - 10, faceInfo.faceY - 100,
                                faceInfo.faceX + faceInfo.faceSize + 10, faceInfo.faceY + faceInfo.faceSize + 100);
                        // 精准的人脸时
                        if (faceRect.bottom < mPreviewWidth + 60) {

                            LLBitmap llBitmap = new LLBitmap();
                            ImageUtil.byte2BitmapByCheck(llBitmap, data, mPreviewWidth, mPreviewHeight, faceRect, MIN_FOCUS_SCORE, Bitmap.Config.ARGB_8888);
                            // A new best crop also restarts the action timer so the timeout cannot
                            // fire during collection.
                            if (llBitmap.score != 0) {
                                scoredFrameCount++;// 优选算法：为了只处理5张最优的照片
                                if (bestBitmap == null || bestBitmap.score < llBitmap.score) {
                                    bestBitmap = llBitmap;
                                    actionStartTime = System.currentTimeMillis();
                                }
                                if (scoredFrameCount >= CHECK_FIRST_IMAGE_COUNT) {
                                    handler.sendEmptyMessage(FACE_BEST);
                                }
                            }

                            // Five-second fallback: armed on the first qualifying frame; after 5 s
                            // it reports failure if no crop scored, or starts with the best crop
                            // found so far.
                            if (actionFaceStartTime < 1) {
                                actionFaceStartTime = System.currentTimeMillis();
                            } else if (System.currentTimeMillis() - actionFaceStartTime >= 5000) {
                                actionFaceStartTime = 0;
                                if (bestBitmap == null) {
                                    handler.sendEmptyMessage(FACE_BEST_FAIL);
                                } else {
                                    //超过五秒获取不到最优图片，就不管及格分数就用
                                    handler.sendEmptyMessage(FACE_BEST);
                                }
                            }
                        }

                    } else {
                        // Any frame outside the best-image phase disarms the five-second fallback.
                        actionFaceStartTime = 0;
                    }
                    // Each action gets TIME_OUT (10 s) since actionStartTime; isActionTimeout lets
                    // only one FACE_TIMEOUT through per action until FACE_START clears it.
                    if (isDetecting && actionStartTime > 0 && System.currentTimeMillis() - actionStartTime > TIME_OUT) {
                        if (!isActionTimeout) {
                            actionStartTime = System.currentTimeMillis();
                            isActionTimeout = true;
                            isRestarting = true;
                            handler.sendEmptyMessage(FACE_TIMEOUT);
                        }
                    } else {
                        //获取到当前人脸的最优图片
                        if (isDetecting && scoredFrameCount >= CHECK_FIRST_IMAGE_COUNT) {
                            // res -1 is treated as leaving the frame; FACE_ERROR with arg1 0
                            // reaches onEndLiving as failType 1.
                            if (res == -1) { // 出框
                                handler.sendEmptyMessage(FACE_ERROR);
                            } else if (!isRestarting && mPosition >= 0 && mPosition < poses.size()) {
                                try {
                                    boolean lastPose = poses.get(mPosition);
                                    // The pose latches true, and only the change from false to
                                    // true counts, so further frames with res 1 cannot report the
                                    // same step twice.
                                    poses.set(mPosition, lastPose || res == 1);
                                    if (lastPose != poses.get(mPosition)) {
                                        // 状态改变时才更新超时
                                        actionStartTime = System.currentTimeMillis();
                                        if (handler != null) {
                                            // A copy is kept because data is overwritten by the
                                            // next preview frame. onEndLiving takes it out of
                                            // actionFrames by the same position.
                                            byte[] buffer = new byte[data.length];
                                            System.arraycopy(data, 0, buffer, 0, data.length);
                                            actionFrames.put(mPosition, buffer);
                                            // No pose counts until FACE_START announces the next
                                            // action; the engine still checks the one just passed.
                                            isDetecting = false;
                                            handler.sendEmptyMessage(FACE_SUCCESS);
                                        }
                                    }
                                } catch (Exception e) {

                                }
                            }

                        }
                    }


                } else {
                    // SDK 已释放，结束检测线程
                    return;
                }
            }


        }
    }

    //是否允许使用摄像头
    protected boolean useCamera = true;
    /**
     * Timestamp of the last focus request; focusOnRect runs at most once per 1.5 s.
     */
    long beforeAutoFocusTime = 0;
    long beforeSizeChangeTime = 0;
    int sizeChangeIndex = 1;
    private boolean isCameraRelease = false;
    private long mAutoFocusStartedAt = 9;

    /**
     * Called from the detection thread with the face box; it sets macro focus and a single
     * metering area at weight 1000, and any camera error is ignored.
     */
    protected void focusOnRect(Rect rect) {
        long now = System.currentTimeMillis();
        long interval = now - beforeAutoFocusTime;
        if (!useCamera || interval <= 1500 || isCameraRelease) {
            return;
        }
        beforeAutoFocusTime = now;
        mAutoFocusStartedAt = now;

        // 映射到相机区域坐标 [-1000, 1000]
        // Face edges near or past the frame border give values beyond ±1000, which the camera area
        // range does not allow.
        final int left = clamp(rect.top * 2000 / mPreviewWidth - 1000, -1000, 1000);
        final int top = clamp(rect.right * 2000 / mPreviewHeight - 1000, -1000, 1000);
        final int right = clamp(rect.bottom * 2000 / mPreviewWidth - 1000, -1000, 1000);
        final int bottom = clamp(rect.left * 2000 / mPreviewHeight - 1000, -1000, 1000);
        try {

            if (mCamera != null) {
                Camera.Parameters params = mCamera.getParameters();
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                if (params.getMaxNumMeteringAreas() > 0) { // check that metering areas are supported
                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                    Rect areaRect1 = new Rect(left, top, right, bottom);
                    meteringAreas.add(new Camera.Area(areaRect1, 1000));
                    params.setMeteringAreas(meteringAreas);
                }
                mCamera.setParameters(params);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Limits x to [min, max]: 1250 becomes 1000, -1300 becomes -1000.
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

    /**
     * Message codes exchanged between run(), the face listener and the handler; a FACE_EXIT
     * message carries in arg1 which of FACE_ERROR, FACE_TIMEOUT or FACE_OUT hit its limit.
     */
    private final int FACE_SUCCESS = 10001;
    private final int FACE_ERROR = 10002;
    private final int FACE_NEXT = 10003;
    private final int FACE_BEST = 10005;
    private final int FACE_TIMEOUT = 10006;
    private final int FACE_OUT = 10007;
    private final int FACE_START = 10004;
    private final int FACE_EXIT = 10009;
    private final int FACE_BEST_FAIL = 10011;
    private final int FACE_GET_FAIL = 10012;
    /**
     * Keyed by step position; filled on the detection thread and drained by onEndLiving, hence the
     * synchronized map.
     */
    Map<Integer, byte[]> actionFrames = Collections.synchronizedMap(new HashMap<Integer, byte[]>());


    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the fragment; every UI change started by the detection thread goes through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The counters reset before onEndLiving runs; the bounds check skips a message
                // whose position no longer exists.
                case FACE_SUCCESS:
                    //清空超时失败次数
                    faceOutTimes = 0;
                    timeOutTimes = 0;
                    if (livingTypeArray != null && livingTypeArray.size() > mPosition) {
                        onEndLiving(livingTypeArray.get(mPosition), true, 0);
                    }
                    break;
                case FACE_ERROR:// 动作失败

                    // Acts only while an action is active, so extra error messages for the same
                    // action are ignored; clearing the best image makes the five-crop collection
                    // run again before the next attempt.
                    if (isDetecting) {
                        failTimes++;//失败次数
                        isDetecting = false;
                        isRestarting = true;
                        bestBitmap = null;
                        scoredFrameCount = 0;
                        int res = msg.arg1;

                        // failType is 1 for an engine error (arg1 0), 2 for a timeout and 3 for a
                        // lost face; the retry starts 2 s later.
                        onEndLiving(livingTypeArray.get(mPosition), false, res == 0 ? 1 : res);
                        handler.sendEmptyMessageDelayed(FACE_NEXT, 2000);
                    }
                    break;
                case FACE_NEXT:// 开始下一个动作
                    // Guards against a position past the end of the sequence.
                    if (mPosition <= livingTypeArray.size() - 1) {
                        actionStartTime = System.currentTimeMillis();
                        playActionTips(livingTypeArray.get(mPosition));
                        actionStartTime = System.currentTimeMillis();
                    }
                    break;
                // Reopens detection for the announced action and clears the timeout and restart
                // guards.
                case FACE_START:
                    handler.removeMessages(FACE_GET_FAIL);
                    isDetecting = true;
                    isRestarting = false;
                    isActionTimeout = false;
                    break;
                case FACE_BEST:
                    handler.removeMessages(FACE_GET_FAIL);
                    // Only the first FACE_BEST starts the first action; later ones, sent after a
                    // retry's re-collection, change nothing because each retry already has its own
                    // FACE_NEXT.
                    if (isFirst) {
                        try {
                            // A null bestBitmap (fallback with no crop) throws here and is caught,
                            // so only the log line is skipped.
                            LogEngine.addLiveLog(LogBeanFactory.getBodyBean("startLive", LogEnum.LogLevel.I, "score", bestBitmap.score + ""), 0);
                        } catch (Exception e) {
                        }
                        handler.sendEmptyMessage(FACE_NEXT);
                    }
                    break;
                // A timeout is counted, then handled as an ordinary failure with arg1 2.
                case FACE_TIMEOUT:// 超时
                    timeOutTimes++;
                    Message message2 = handler.obtainMessage(FACE_ERROR);
                    message2.arg1 = 2;
                    handler.sendMessage(message2);
                    break;
                // A lost face is counted, then handled as an ordinary failure with arg1 3.
                case FACE_OUT:// 人脸丢失
                    faceOutTimes++;
                    Message message3 = handler.obtainMessage(FACE_ERROR);
                    message3.arg1 = 3;
                    handler.sendMessage(message3);
                    break;
                // Ends the flow with the error that matches the limit reached; an unknown arg1
                // produces no response and the flow continues.
                case FACE_EXIT:// 失败次数超限，退出sdk
                    handler.removeMessages(FACE_GET_FAIL);
                    int res = msg.arg1;
                    BaseResponse response = null;
                    switch (res) {
                        case FACE_ERROR:
                            response = new BaseResponse(BaseResponse.ResponseError.LIVE_OVER_TIMES);
                            break;
                        case FACE_TIMEOUT:
                            response = new BaseResponse(BaseResponse.ResponseError.LIVE_TIME_OUT);
                            break;
                        case FACE_OUT:
                            response = new BaseResponse(BaseResponse.ResponseError.LIVE_FACE_OUT);
                            break;
                        default:
                            break;
                    }
                    if (response != null) {
                        onFail(response.toJson());
                        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("liveException", LogEnum.LogLevel.E, "msg", "face_exit", "ret_code", response.getRet_code()), 1);

                    }

                    break;
                case FACE_BEST_FAIL://没有获取到合格照片
                    Toast.makeText(mHost, "有点模糊\n调整角度试一下,不要背光哦", Toast.LENGTH_SHORT).show();
                    LogEngine.addLiveLog(LogBeanFactory.getBodyBean("face_best_fail", LogEnum.LogLevel.E, "msg", "fail"), 1);
                    break;
                // Reposts itself every 5 s, so it repeats until FACE_START, FACE_BEST or FACE_EXIT
                // removes it; the toast shows only while resumed.
                case FACE_GET_FAIL:
                    if (isActionActive) {
                        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("face_get_fail", LogEnum.LogLevel.E, "msg", "fail"), 1);
                        Toast.makeText(mHost, "没有检测到脸\n请保持光线充足，脸部对准框框哦", Toast.LENGTH_SHORT).show();
                    }
                    handler.sendEmptyMessageDelayed(FACE_GET_FAIL, 5000);
                    break;
            }
        }
    };



    /**
     * 活体检测超时时间，单位：毫秒
     */
    private long TIME_OUT = 10000;

    /**
     * 是否超时
     */
    private boolean isActionTimeout = false;

    /**
     * 11 means no hint is pending, 10 means the hint is showing, any other value is the ordinal of
     * the current action.
     */
    private int mLiveType = 11;
    private long mTimeLiveBegin;
    private String flagOper;

    /**
     * Synchronized and called from handler messages; it logs how long the action took, hides the
     * long-time hint, then either advances or resets.
     */
    public synchronized void onEndLiving(FVSdk.FVLivingType livingType, boolean succeed, int failType) {
        DebugLog.e("onEndLiving:" + livingType.toString() + " succeed : " + succeed);
        if (mActionTime.length() != 0) {
            mActionTime.append(",");
        }
        mActionTime.append(System.currentTimeMillis() - mTimeLiveBegin);
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("liveActions", LogEnum.LogLevel.I, "takes", (System.currentTimeMillis() - mTimeLiveBegin) + "", "type", livingType.getFaceValue() + "", "success", succeed ? "1" : "0", "failType", failType + ""), 0);
        tvLongTimeTip.post(new Runnable() {
            @Override
            public void run() {
                tvLongTimeTip.setVisibility(View.GONE);
                mLiveType = 11;
            }
        });
        // With three actions, position 0 plays the good-job prompt, position 1 the last-step
        // prompt and position 2 the pass prompt; a single action matches size - 1 and plays the
        // pass prompt.
        if (succeed) {
            //清理无有动作超时的错误次数
            faceOutTimes = 0;
            timeOutTimes = 0;
            setStep(mPosition);
            if (mPosition == livingTypeArray.size() - 2) {
                playSound(mLastStepId, 1, 1, 1, 0, 1F);
                tvTip.setText(R.string.super_tip_step_2_succeed);
            } else if (mPosition == livingTypeArray.size() - 1) {
                playSound(mPassId, 1, 1, 1, 0, 1F);
                tvTip.setText(R.string.super_tip_step_3_succeed);
            } else {
                playSound(mGoodJobId, 1, 1, 1, 0, 1F);
                tvTip.setText(R.string.super_tip_step_1_succeed);
            }
            // Removed here so each stored frame is used once; the last frame is also frozen over
            // the preview as a mask.
            byte[] imgByte = actionFrames.remove(mPosition);
            if (mPosition == livingTypeArray.size() - 1) {
                setMask(ImageUtil.byte2Bitmap(imgByte, previewSize.width, previewSize.height));
            }
            ivTip.setImageResource(R.drawable.super_ic_right);
            sendBitmap(livingType, imgByte);
            // After the last action, the record is archived, the detection loop and frame handling
            // stop, and the best image is uploaded; otherwise the next action starts 2 s later.
            if (mPosition == livingTypeArray.size() - 1) {
                // 上传活体检测结果
                mActions.add(new Action(mAction, mActionTime));
                isLiveSucceed = true;
                isRunning = false;
                isStart = false;
                sendLiving();
                LogEngine.addLiveLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "msg", "finish"), 0);
            } else {
                mPosition++;
                handler.sendEmptyMessageDelayed(FACE_NEXT, 2000);
            }
        } else {
            // A failure after success changes nothing; otherwise the attempt is archived and a
            // whole new sequence starts from position 0.
            if (!isLiveSucceed) {
                mLiveTimes++;
                mActions.add(new Action(mAction, mActionTime));
                mAction.setLength(0);
                mActionTime.setLength(0);
                playSound(mRestartId, 1, 1, 1, 0, 1F);
                // The failure text depends on the failed position mod 3: 0 gives step_2_failed, 1
                // gives step_3_failed, 2 gives step_1_failed.
                if (mPosition % 3 == 0) {
                    tvTip.setText(R.string.super_tip_step_2_failed);
                } else if (mPosition % 3 == 1) {
                    tvTip.setText(R.string.super_tip_step_3_failed);
                } else {
                    tvTip.setText(R.string.super_tip_step_1_failed);
                }
                // Photos and saved frames from the failed attempt are discarded, so the next
                // attempt uploads its own.
                actionPhotos = new JSONObject();
                actionFrames.clear();
                setStep(-1);
                ivTip.setImageResource(R.drawable.super_ic_wrong);
                ivTip.setBackgroundResource(R.drawable.super_oval_bright);
                mPosition = 0;
                // Every timeout and face loss also passes through FACE_ERROR and raises failTimes,
                // so that limit is checked first; whichever limit applies, FACE_EXIT follows 1.5 s
                // later.
                if (failTimes >= maxFailTimes) {
                    Message message = handler.obtainMessage();
                    message.what = FACE_EXIT;
                    message.arg1 = FACE_ERROR;
                    handler.sendMessageDelayed(message, 1500);
                } else if (faceOutTimes >= maxFaceOutTimes) {
                    Message message = handler.obtainMessage();
                    message.what = FACE_EXIT;
                    message.arg1 = FACE_OUT;
                    handler.sendMessageDelayed(message, 1500);
                } else if (timeOutTimes >= maxTimeOutTimes) {
                    Message message = handler.obtainMessage();
                    message.what = FACE_EXIT;
                    message.arg1 = FACE_TIMEOUT;
                    handler.sendMessageDelayed(message, 1500);
                }
            }
        }
    }

    /**
     * Runs per frame: ten seconds into an action it shows the smile hint for a smile and the blink
     * hint otherwise, then hides it after 13 s; a smile started at t0 shows the hint near t0+10 s
     * and hides it near t0+13 s.
     */
    private void showLongTimeTip() {
        if (mLiveType == 11) {
            return;
        } else if (mLiveType == 10) {
            if (System.currentTimeMillis() - mTimeLiveBegin > 13000) {
                tvLongTimeTip.setVisibility(View.GONE);
                mLiveType = 11;
                return;
            }
        }
        if (System.currentTimeMillis() - mTimeLiveBegin > 10000) {
            if (tvLongTimeTip.isShown()) {
                return;
            }
            tvLongTimeTip.setVisibility(View.VISIBLE);
            if (mLiveType == FVSdk.FVLivingType.FVLivingSmile.ordinal()) {
                tvLongTimeTip.setText(R.string.super_tip_smile);
                mLiveType = 10;
            } else if (mLiveType != 10) {
                tvLongTimeTip.setText(R.string.super_tip_blink);
                mLiveType = 10;
            }
        }
    }


    /**
     * Maps each action's face value to the filename returned by its upload; reset on each failed
     * attempt.
     */
    private JSONObject actionPhotos = new JSONObject();

    /**
     * Skips a type already in actionPhotos or once more than five entries exist; entries are added
     * only after an upload succeeds, in onPostExecute.
     */
    public void sendBitmap(final FVSdk.FVLivingType livingType, final byte[] frameData) {
        if (actionPhotos.length() > 5 || actionPhotos.has(String.valueOf(livingType.getFaceValue()))) {
            return;
        }
        AsyncTask<Void, Void, BaseResponse> asyncTask = new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                Map<String, String> extra = new HashMap<>();
                // The NV21 frame is decoded to a bitmap, compressed to bytes and recycled before
                // the upload.
                Bitmap bitmap = ImageUtil.byte2Bitmap(frameData, previewSize.width, previewSize.height);
                byte[] bytes = Utils.bitmap2Bytes(bitmap);
                bitmap.recycle();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sign_time", AuthBuilder.SIGN_TIME);
                    jsonObject.put("sign", AuthBuilder.SIGN);
                    jsonObject.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
                    jsonObject.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
                    jsonObject.put("notify_url", AuthBuilder.URL_NOTIFY);
                    jsonObject.put("fp_info", DeviceUtil.INSTANCE.putParams(mHost));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The header carries the session fields from AuthBuilder plus device info, the
                // same set sendLiving sends.
                extra.put("header", jsonObject.toString());
                return HttpRequester.INSTANCE.uploadImage(bytes, extra);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                // A failed action-photo upload is ignored; that action is simply missing from
                // action_photo.
                if (!response.isSuccess()) {
                    return;
                }

                SendFileResponse res = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                try {
                    actionPhotos.put(String.valueOf(livingType.getFaceValue()), res.filename);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Shows loading, uploads the best crop, and on success hands its filename to submitLiving; on
     * failure it hides loading and reports the error to the host.
     */
    public void sendLiving() {
        mHost.toggleLoading(true);
        mHost.setProgress(getStringSafely(R.string.super_tip_process_0));
        AsyncTask<Void, Void, BaseResponse> task = new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... params) {
                byte[] bytes = Utils.bitmap2Bytes(bestBitmap.bitmap);
                Map<String, String> extra = new HashMap<>();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("sign_time", AuthBuilder.SIGN_TIME);
                    jsonObject.put("sign", AuthBuilder.SIGN);
                    jsonObject.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
                    jsonObject.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
                    jsonObject.put("notify_url", AuthBuilder.URL_NOTIFY);
                    jsonObject.put("fp_info", DeviceUtil.INSTANCE.putParams(mHost));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                extra.put("header", jsonObject.toString());

                return HttpRequester.INSTANCE.uploadImage(bytes, extra);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                if (response.isSuccess()) {
                    SendFileResponse res = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                    submitLiving(res.filename);
                } else {
                    mHost.setProgress("");
                    mHost.toggleLoading(false);
                    onFail(response.toJson());
                }
            }
        };
        task.execute();
    }


    /**
     * Posts the final result with the photo filename, action history, per-action photos and
     * timings; both outcomes are returned to the host as OPTION_LIVENESS with the response JSON.
     */
    public void submitLiving(final String livingPhoto) {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... v) {
                SuperBean bean = new SuperBean();
                bean.body.living_photo = livingPhoto;
                bean.body.action_history = new Gson().toJson(mActions);
                bean.body.action_photo = actionPhotos.toString();
                bean.body.sdk_expend_time = String.valueOf(new Date().getTime() - expendTimeStart);
                // Whole seconds since the start press, e.g. 23500 ms becomes 23.
                int expendTime = (int) ((System.currentTimeMillis() - mLiveBegin) / 1000);
                bean.body.expend_time = String.valueOf(expendTime);
                bean.body.fail_times = String.valueOf(mLiveTimes);
                return HttpRequester.INSTANCE.checkLiving(mHost, toJson(bean));
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                mHost.toggleLoading(false);
                mHost.hideProgress();
                mActions.clear();
                if (response.isSuccess()) {
                    isLiveSucceed = true;
                    mHost.optionBack(AuthBuilder.OPTION_LIVENESS, response.toJson());
                } else {
                    mHost.optionBack(AuthBuilder.OPTION_LIVENESS, response.toJson());
                }
            }
        }.execute();
    }

    /**
     * @param request 生成json字符串
     * @return json字符串
     */
    private String toJson(SuperBean request) {
        return new Gson().toJson(request);
    }


    private void onFail(String json) {
        mHost.optionBack(AuthBuilder.OPTION_ERROR, json);
    }

    /**
     * Takes the same lock as the detection pass, so the engine is never released mid-frame; the
     * thread then finds mSdk null and exits.
     */
    public static void releaseSdk() {
        synchronized (lockObject) {
            if (mSdk != null) {
                mSdk.release();
                mSdk = null;
            }
        }
    }

    /**
     * The engine goes first so the detection thread stops, then the camera, then the bitmaps and
     * the sound pool are freed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseSdk();
        releaseCamera();
        LogEngine.addLiveLog(LogBeanFactory.getBodyBean("closed", LogEnum.LogLevel.W, "msg", "closed"), 1);
        isRunning = false;
        isStart = false;
        ivMask.setImageBitmap(null);
        actionFrames.clear();
        if (bestBitmap != null && bestBitmap.bitmap != null) {
            bestBitmap.bitmap.recycle();
            bestBitmap.bitmap = null;
            bestBitmap = null;
        }
        if (mSoundPool != null) {
            mSoundPool.stop(mLastStreamId);
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    /**
     * Shows the frozen frame in the surface_mask view, flipped horizontally by scaleX -1.
     */
    private void setMask(Bitmap bitmap) {
        if (bitmap != null) {
            ImageView ivMask = getView().findViewById(R.id.surface_mask);
            ivMask.setImageBitmap(bitmap);
            ivMask.setScaleX(-1);
            ivMask.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checking the agreement enables the start button, shows the preview and starts the detection
     * thread if it is not running; unchecking disables them only while the start tip is still
     * visible.
     */
    @Override
    public void agreeChange(boolean b) {
        super.agreeChange(b);
        if (b) {
            tv_tip_start.setText(R.string.super_tip_live);
            tvStart.setEnabled(true);
            surfaceView.setVisibility(View.VISIBLE);
            if (!isRunning) {
                startDetThread();
            }
        } else {
            if (tv_tip_start.getVisibility() != View.GONE) {
                tv_tip_start.setText(R.string.super_no_agree);
                tvStart.setEnabled(false);
                surfaceView.setVisibility(View.INVISIBLE);
            }
        }
    }
    private ArrayList<FVSdk.FVLivingType> livingTypeArray;
    private String mPhoto;
    /**
     * Zero means the five-second best-image fallback is not armed.
     */
    private long actionFaceStartTime;


    /**
     * Engine callbacks; only face loss matters here.
     */
    private FaceAr.FaceChangeListener faceChangeListener = new FaceAr.FaceChangeListener() {
        @Override
        public void onDetFace(boolean isHasFace) {

        }

        @Override
        public void onLoseFace() {
            // Reports a lost face only during an active action past the best-image phase, and
            // setting isRestarting first stops a second FACE_OUT for the same action.
            if (isStart) {
                if (isDetecting && !isActionTimeout && !isRestarting && scoredFrameCount >= CHECK_FIRST_IMAGE_COUNT) {
                    isRestarting = true;
                    handler.sendEmptyMessage(FACE_OUT);
                }
            }

        }
    };
}
