/*
 * Runs the video-proof step as a small state machine over isRecording, isRecordFinish and
 * isDetectFace, which the record button's click handler reads to pick its action. A tap starts
 * MediaRecorder on the front camera; the progress animator or a second tap stops it. The camera is
 * then released, the clip loops in the same VideoView, and a background task samples frames for a
 * face. The first face frame is uploaded, which sets isAuthPass so the next tap uploads the whole
 * video. The server's answer goes to the host as OPTION_VIDEO.
 */
package com.lorritor.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lorritor.R;
import com.lorritor.request.HttpRequester;
import com.lorritor.request.TaskManager;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.VideoParameter;
import com.lorritor.component.VedioComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.SendFileResponse;
import com.lorritor.module.VideoUploadBean;
import com.lorritor.util.DebugLog;
import com.lorritor.util.DeviceUtil;
import com.lorritor.util.PermissionTool;
import com.lorritor.util.Utils;
import com.google.gson.Gson;
import com.garlevel.face.FaceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records a short front-camera video of the user reading a text, looks for a face in its frames,
 * uploads a face frame and then the video, and hands the result to the host.
 */
public class ProofVideoFragment extends BaseFragment {

    private final static String TAG = "ProofVideoFragment";
    /**
     * Type codes for getOutputMediaFile; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Opened by startCamera and set back to null by releaseCamera; playback, surface loss and
     * onDestroy all release it.
     */
    private Camera camera;
    /**
     * Filled for each camera probed in startCamera; after the loop it holds the front camera's
     * info when one was found, and its orientation drives the preview rotation and the recorder's
     * orientation hint.
     */
    private Camera.CameraInfo cameraInfo;
    private MediaRecorder mediaRecorder;
    private VideoView videoView;
    /**
     * Path of the current recording, set in prepareVideoRecorder and read by frame sampling,
     * playback and the video upload.
     */
    private String videoPath;

    /**
     * Wall-clock times in milliseconds; their difference times 1000 is the clip length in
     * microseconds that bounds frame sampling.
     */
    private long startRecordTime;
    private long stopRecordTime;
    private boolean isRecording = false;
    /**
     * Covers the preview until the user agrees, and shows a still frame over the video after
     * upload.
     */
    ImageView videoMask;

    /**
     * Compared with detectPassPercent in onPostExecute before the face result is looked at.
     */
    private final static double VIDEO_PASS_PERCENT = 0.000;

    /**
     * Drives the countdown bar and the automatic stop; stopRecord cancels it.
     */
    private ValueAnimator valueAnimator;
    /**
     * The countdown bar, scaled horizontally by the animator from full width to zero.
     */
    private View progressView;
    private TextView record;
    private TextView start;
    private View avatar;

    /**
     * Shown while the video uploads; being visible also blocks further upload taps in the click
     * handler.
     */
    private ProgressBar progressBar;
    /**
     * 是否已开始人像检测
     */
    private boolean isDetectFace;
    /**
     * 录制是否完成
     */
    private boolean isRecordFinish = true;
    /**
     * 认证请求数据是否准备完毕
     */
    private boolean isAuthPass;

    /**
     * Chosen in startCamera from the sorted supported sizes; a later call overwrites it.
     */
    private Camera.Size previewSize;
    /**
     * Chosen once and never reset, so later startCamera calls keep it; it sets the recorder frame
     * size and the playback view height.
     */
    private Camera.Size videoSize;
    /**
     * Share of sampled frames with a face, written on the background thread and read in
     * onPostExecute.
     */
    private double detectPassPercent;
    /**
     * Server file name of the uploaded face frame, sent as living_photo with the video.
     */
    private String userPhotoName;
    // 录制视频的时长
    private long videoTimeLimit = 2000;

    /**
     * Reading rate that turns text length into a duration: three characters per second.
     */
    private static final int TEXT_PER_SECOND = 3;

    private TextView textForVideoProof;

    private String linkOrderid;
    private String customerPhotoPath;

    private String idsafeOrderid;
    /**
     * Last frame of the clip, or the face frame when that can't be read; set on the detection
     * thread and shown by setMask after the upload.
     */
    Bitmap maskBitmap;
    /**
     * The component travels as a Parcelable argument, so it comes back with the fragment;
     * onCreateView reads it.
     */
    public static ProofVideoFragment newInstance(VedioComponent vedioComponent) {
        ProofVideoFragment fragment = new ProofVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("component", vedioComponent);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set in onCreateView and never null after it, since a missing argument becomes a default
     * VedioComponent.
     */
    VedioComponent mVedioComponent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recording state and paths survive configuration changes.
        setRetainInstance(true);
        // The limit comes from AuthBuilder.textForVideoProof, not from mVedioComponent's text,
        // which is what the screen shows.
        calculateVideoTimeByTextLength();
        // Done once, before any recording, because detectFace calls FaceUtil.findFaceInBitmap on
        // the sampled frames.
        FaceUtil.init(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Read here rather than in onCreate, so it runs again each time the view is recreated.
        mVedioComponent = getArguments().getParcelable("component");
        if (mVedioComponent == null) mVedioComponent = new VedioComponent();
        return inflater.inflate(R.layout.super_fragment_video_proof, container, false);

    }


    /**
     * Follows the VideoView surface lifecycle, which is what opens and closes the camera on first
     * display.
     */
    SurfaceHolder.Callback mCallBack = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Keeps the display on while the surface exists, covering recording and looped
            // playback.
            holder.setKeepScreenOn(true);
            // After detection has started, a recreated surface replays the recording instead of
            // reopening the camera.
            if (!isDetectFace) {
                startCamera(holder);
            } else {
                playVideo();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera is tied to this surface and cannot outlive it.
            releaseCamera();
        }
    };


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        videoView = view.findViewById(R.id.video_view);
        videoMask = view.findViewById(R.id.vieo_mask);
        textForVideoProof = view.findViewById(R.id.tv_text_for_video_proof);
        textForVideoProof.setText(mVedioComponent.getVideoText());
        progressView = view.findViewById(R.id.v_progress);
        // Registering the callback means surfaceCreated, not this method, opens the camera once
        // the surface exists.
        videoView.getHolder().addCallback(mCallBack);
        avatar = view.findViewById(R.id.iv_mask_avatar);
        start = view.findViewById(R.id.tv_start);
        record = view.findViewById(R.id.tv_record);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three states: ready to record, playback after detection (the tap uploads), and
                // recording (the tap stops).
                if (!isRecording && isRecordFinish && !isDetectFace) {
                    //点击开始录制视频
                    startVideoRecord();
                } else if (isRecordFinish && isDetectFace) {
                    //视频录制结束后，点击上传视频
                    if (isAuthPass && progressBar.getVisibility() == View.GONE) {
                        // Showing the bar first also blocks repeated taps, because this branch
                        // needs it hidden.
                        progressBar.setVisibility(View.VISIBLE);
                        uploadUserVideo();
                    }
                } else if (isRecording) {
                    //停止录制
                    onVideoRecordFinish();
                }
            }
        });
        // agreeChange enables the record button only after agreement; checkParameter may start a
        // customer-photo upload in the background.
        showAgree(view);
        checkParameter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The recorder is stopped and freed when the fragment leaves the foreground during a
        // recording.
        if (isRecording) {
            stopRecord();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers destruction without a prior surface loss; releaseCamera does nothing when camera
        // is already null.
        releaseCamera();
    }

    @Override
    public void onPermissionSucceed() {
        // Runs after the permissions requested in openCamera are granted, and opens the front
        // camera on the existing surface.
        startCamera(videoView.getHolder());
    }

    private void startCamera(SurfaceHolder surfaceHolder) {
        // The camera is opened only when a front-facing one is found; otherwise camera keeps its
        // previous value and the method returns if that is null.
        int cameraCount = Camera.getNumberOfCameras();
        cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camera = openCamera(i);
                break;
            }
        }
        if (camera == null) {
            return;
        }
        // Example: a sensor orientation of 270 gives a display rotation of 90.
        camera.setDisplayOrientation(360 - cameraInfo.orientation);
        // This Parameters object collects the changes that setParameters applies below.
        Camera.Parameters cameraParameters = camera.getParameters();
        // set FocusMode {continuous-video} if supported
        List<String> list = cameraParameters.getSupportedFocusModes();
        // Continuous-video focus keeps refocusing during recording without explicit focus calls;
        // the default mode stays when it isn't supported.
        if (list.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        // Only read for the supported and default sizes; the settings applied to the camera are in
        // cameraParameters.
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previews = parameters.getSupportedPreviewSizes();
        // Sorted by ascending width, so the first acceptable preview is the narrowest one at least
        // 640 wide, and previews.get(0) is the smallest size.
        Collections.sort(previews, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size size1, Camera.Size size2) {
                return size1.width - size2.width;
            }
        });
        // 选取视频尺寸，并选取宽度不小于640的非正方形预览尺寸
        for (Camera.Size size : previews) {
            // Level 0 wants width 176 and level 1 width 320. The loop stops at the first preview
            // size, so only sizes up to it are checked here. Both 176 and 320 sort before any
            // width of 640, so they are always seen.
            if (videoSize == null) {
                if (AuthBuilder.videoLevel == 0 && size.width == 176) {
                    videoSize = size;
                } else if (AuthBuilder.videoLevel == 1 && size.width == 320) {
                    videoSize = size;
                }
            }
            // For example, with 320x240, 640x640 and 640x480, the first is too narrow, the second
            // square, and 640x480 becomes the preview.
            if (size.width == size.height || size.width < 640) {
                continue;
            }
            this.previewSize = size;

            break;
        }
        // Used when no size qualifies, such as when every supported width is under 640.
        if (previewSize == null) {
            previewSize = parameters.getPreviewSize();
        }
        // No size of the level's width: the smallest one.
        if (videoSize == null) {
            videoSize = previews.get(0);
        }

        // Only the preview size is set on the camera; the video size goes to the recorder profile
        // instead.
        cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        // The preview is landscape but shown in portrait, so the ratio is inverted: a 640x480
        // preview in a 1080-wide view gives a height of 1440.
        layoutParams.height = (int) (videoView.getWidth() * (previewSize.width / (previewSize.height * 1.0)));
        videoView.setLayoutParams(layoutParams);
        surfaceHolder.setFixedSize(videoView.getWidth(), layoutParams.height);
        // Parameters are applied and the display attached before startPreview; a failed attach is
        // only logged and the preview still starts.
        camera.setParameters(cameraParameters);
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();

    }


    private Camera openCamera(int cameraId) {
        // When requestPermission returns true, no camera is opened here; onPermissionSucceed opens
        // it once the permissions are granted.
        if (PermissionTool.requestPermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE))
            return null;
        Camera camera = null;
        try {

            // Camera.open throws when the camera is busy or access is refused; the catch shows an
            // exit-only dialog and null is returned.
            camera = Camera.open(cameraId);

            camera.setErrorCallback(new Camera.ErrorCallback() {
                public void onError(int error, Camera camera) {
                    // The camera is released and opened again on the current surface.
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                        releaseCamera();
                        startCamera(videoView.getHolder());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(getString(R.string.super_camera_permission_grant_denied), false);
        }
        return camera;
    }

    private void releaseCamera() {
        // The field is cleared only after release succeeds, so an exception in stopPreview or
        // release leaves camera set.
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void startVideoRecord() {
        hideAgreeLayout();
        // Taken before prepare, so the 2 s minimum counts from the tap.
        startRecordTime = System.currentTimeMillis();
        start.setVisibility(View.GONE);
        avatar.setVisibility(View.GONE);
        record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_red));
        // When preparation fails, the state flags are left as they were, so the click handler
        // still sees the ready state; the UI changes above stay.
        if (prepareVideoRecorder()) {
            try {
                record.setText("");
                progressView.setScaleX(1);
                progressView.setVisibility(View.VISIBLE);
                // These flags enter the recording state; with isRecordFinish false, only the click
                // handler's stop branch can fire.
                isDetectFace = false;
                isRecordFinish = false;
                isAuthPass = false;
                isRecording = true;
                // The progress animator starts before the recorder; it also ends the recording
                // when it reaches 100.
                onVideoRecording();
                mediaRecorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                // Recorder first: releaseMediaRecorder locks the camera.
                releaseMediaRecorder();
                releaseCamera();
            }
        } else {
            releaseMediaRecorder();
        }
    }

    private void onVideoRecording() {
        // Animates 0 to 100 over videoTimeLimit milliseconds; at the 2000 ms default each step is
        // about 20 ms.
        valueAnimator = ValueAnimator.ofInt(0, 100);
        valueAnimator.setDuration(videoTimeLimit);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                int value = (int) animation.getAnimatedValue();
                                                // The bar shrinks from full width to zero over
                                                // videoTimeLimit.
                                                progressView.setScaleX((100 - value) / 100.0f);
                                                // The isRecording check keeps a late update from
                                                // finishing a recording that has already stopped.
                                                if (value == 100 && isRecording) {
                                                    onVideoRecordFinish();
                                                }
                                            }
                                        }

        );
        valueAnimator.start();
    }


    private void onVideoRecordFinish() {
        // Stop requests in the first 2 s are ignored, both from the button and from the animator,
        // which keeps recordings at least as long as releaseMediaRecorder expects before it calls
        // stop().
        if (System.currentTimeMillis() - startRecordTime < 2000) {
            return;
        }
        // stopRecord runs first so the recorder has stopped and written its file before playVideo
        // and the frame reader open it.
        stopRecord();
        detectFace();
    }


    private void detectFace() {
        // getResources and getString need an attached fragment, so the UI changes are skipped when
        // detached; the flag and playback below still run.
        if (isAdded()) {
            textForVideoProof.setVisibility(View.INVISIBLE);
            record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_yellow));
            record.setText(getString(R.string.super_scanning));
        }
        // Set before playVideo, so a surface recreated during detection replays the clip instead
        // of reopening the camera.
        isDetectFace = true;
        //录制结束，播放视频
        playVideo();
        new AsyncTask<Void, Void, Boolean>() {
            // Written on the background thread and read in onPostExecute, which runs after
            // doInBackground returns.
            public Bitmap detectedBitmap;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected Boolean doInBackground(Void... voids) {

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(videoPath);
                //获取视频时间
                long duration = (stopRecordTime - startRecordTime) * 1000;
                //获取视频截图
                boolean detectSuccess = false;
                int passCount = 0, notPassCount = 0;
                // Frames are sampled every 0.5 s (500,000 µs), starting half a second in, so a 2 s
                // clip is probed at most four times.
                long current = 500000L;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while (current <= duration) {
                    bos.reset();
                    // Without an option flag, getFrameAtTime returns the sync frame closest to the
                    // time, not necessarily the exact frame.
                    Bitmap bitmap = retriever.getFrameAtTime(current);

                    // Unreadable positions count as neither pass nor fail.
                    if (bitmap == null) {
                        current += 500000L;
                        continue;
                    }
                    bos.reset();
                    //获取视频截图的人像检测结果
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] byteArray = bos.toByteArray();
                    Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    boolean hasFace = FaceUtil.findFaceInBitmap(image) != null;
                    if (hasFace) {
                        passCount++;
                    } else {
                        notPassCount++;
                    }
                    if (hasFace && !detectSuccess) {
                        detectSuccess = true;
                        detectedBitmap = bitmap;
                        // The loop stops at the first frame with a face, so passCount is at most 1
                        // and the ratio below counts only frames up to that one.
                        break;
                    }

                    current += 500000L;
                }
                bos.reset();
                // The last frame is kept to show over the video after upload; the detected face
                // frame is used when it cannot be read.
                maskBitmap = retriever.getFrameAtTime(duration);
                if (maskBitmap == null) {
                    maskBitmap = detectedBitmap;
                }
                try {
                    // release() is declared to throw IOException on recent Android versions, hence
                    // the catch.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If no frame could be read, this is 0.0 / 0.0, which is NaN; NaN never compares
                // less than the threshold, so onPostExecute then falls through to the detection
                // result.
                detectPassPercent = (passCount * 1.0) / ((notPassCount + passCount) * 1.0);
                return detectSuccess;

            }

            @Override
            protected void onPostExecute(Boolean hasFace) {
                super.onPostExecute(hasFace);
                // Order matters: the pass ratio is checked before the face result.
                if (detectPassPercent < VIDEO_PASS_PERCENT) {
                    progressBar.setVisibility(View.GONE);
                    showMessage(getString(R.string.super_video_pass_percent_low));
                    record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
                } else if (hasFace) {
                    // Only a face leads on to the photo upload; the other branches offer re-record
                    // or exit through showMessage.
                    uploadUserPhoto(detectedBitmap);
                } else {
                    progressBar.setVisibility(View.GONE);
                    showMessage(getString(R.string.super_can_not_detect_face));
                    record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
                }
            }
        }.execute();
    }


    /**
     * Builds a dialog that can't be dismissed by back or outside taps. Exit always finishes the
     * host, and with isRecord a second button restarts recording. Nothing is shown when detached,
     * since the builder needs the activity.
     */
    private void showMessage(String message, final boolean isRecord) {
        if (!isAdded()) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setNegativeButton(getString(R.string.super_exit), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mHost.finish();
            }
        });
        if (isRecord) {
            alert.setPositiveButton(getString(R.string.super_record_again), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    restartVideoRecord();
                }
            });
        }
        alert.create().show();
    }

    private void showMessage(String message) {
        showMessage(message, true);
    }

    private void restartVideoRecord() {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // Puts the flags back into the ready-to-record state the click handler checks for.
        isDetectFace = false;
        isRecording = false;
        isRecordFinish = true;
        textForVideoProof.setVisibility(View.VISIBLE);
        startCamera(videoView.getHolder());
    }

    private void playVideo() {
        // The camera preview and the playback share the same surface, so the camera is released
        // first.
        releaseCamera();
        ViewGroup.LayoutParams layoutParams = videoView.getLayoutParams();
        // The height follows the recorded frame's ratio, inverted as for the preview: a 320x240
        // video in a 1080-wide view gives 1440.
        layoutParams.height = (int) (videoView.getWidth() * (videoSize.width / (videoSize.height * 1.0)));
        videoView.setLayoutParams(layoutParams);
        videoView.setVideoURI(Uri.parse("file://" + videoPath));
        // Restarting on completion loops the recording until playback is stopped.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });
        videoView.requestFocus();
        videoView.start();
    }


    /**
     * Compresses on the calling thread and sends the bytes from a background task, with the host's
     * device header as a parameter.
     */
    private void uploadUserPhoto(final Bitmap detectedBitmap) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        detectedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<>();
                params.put("header", DeviceUtil.INSTANCE.putParams(mHost).toString());
                byte[] bytes = bos.toByteArray();
                return HttpRequester.INSTANCE.uploadImage(bytes,params);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                if (response.isSuccess()) {
                    // The response is re-read as SendFileResponse through its JSON to get the
                    // uploaded file name.
                    SendFileResponse result = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                    uploadUserPhotoBack(result);
                } else {
                    progressBar.setVisibility(View.GONE);
                    // Offers re-record or exit; isAuthPass stays false, so the upload tap does
                    // nothing.
                    showMessage(getString(R.string.super_video_record_later));
                }
            }
        }.execute();
    }

    private void uploadUserPhotoBack(SendFileResponse result) {
        userPhotoName = result.filename;
        // Enables the upload tap in the click handler.
        isAuthPass = true;

        idsafeOrderid = null;
        record.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The button now shows the upload action taken by the click handler's second branch.
        record.setText(getString(R.string.super_upload));
    }

    private void uploadUserVideo() {
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                VideoUploadBean param = new VideoUploadBean();
                // Links the video to the face frame by its server file name; this path is reached
                // only after isAuthPass was set with that name.
                param.body.living_photo = userPhotoName;
                param.body.video_text = mVedioComponent.getVideoText();
                byte[] videoBytes;
                try {
                    File file = new File(videoPath);
                    // The whole file is read into memory and Base64-encoded into the JSON body.
                    videoBytes = new byte[(int) file.length()];
                    try (FileInputStream fis = new FileInputStream(file)) {
                        fis.read(videoBytes);
                    }
                    param.body.video = Base64.encodeToString(videoBytes, Base64.DEFAULT);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a read failure an empty video is still sent.
                    videoBytes = new byte[0];
                    param.body.video = Base64.encodeToString(videoBytes, Base64.DEFAULT);
                }
                // Sent as Gson JSON through videoAuth together with the host activity.
                return HttpRequester.INSTANCE.videoAuth(mHost, new Gson().toJson(param));
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                // The mask frame covers the finished video before the result is handed back.
                setMask();
                progressBar.setVisibility(View.GONE);
                // The response goes back to the host whether or not the upload succeeded.
                mHost.optionBack(AuthBuilder.OPTION_VIDEO, response.toJson());
            }
        }.execute();
    }



    private void stopRecord() {

        // Cancelling stops the updates that would call onVideoRecordFinish again.
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
        // Taken before the recorder stops, so the sampled duration ends at the stop request, not
        // at file close.
        stopRecordTime = System.currentTimeMillis();
        // Releases the recorder and relocks the camera; the camera stays open until playVideo or
        // surface loss releases it.
        releaseMediaRecorder();
        isRecording = false;
        // With isDetectFace still false, as after onPause, this puts the click handler back in the
        // ready state until detectFace sets it.
        isRecordFinish = true;
        progressView.setVisibility(View.INVISIBLE);
        record.setBackgroundDrawable(getResources().getDrawable(R.drawable.super_oval_light));
    }


    private boolean prepareVideoRecorder() {
        if (camera == null) {
            return false;
        }
        // A new recorder per recording; releaseMediaRecorder releases and clears it and locks back
        // the camera unlocked next.
        mediaRecorder = new MediaRecorder();
        // Step 1: Unlock and set camera to MediaRecorder
        camera.unlock();
        mediaRecorder.setCamera(camera);
        // Step 2: Set sources
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        // Step 3: Set a CamcorderProfile
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        // 384 kbps, with the frame size taken from videoSize chosen in startCamera.
        profile.videoBitRate = 384 * 1000;

        // The frame size is overridden with videoSize; the low-quality profile supplies the
        // remaining settings, such as frame rate and audio.
        profile.videoFrameWidth = videoSize.width;
        profile.videoFrameHeight = videoSize.height;

        profile.videoCodec = MediaRecorder.VideoEncoder.H264;//视频编码为h.264
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        // Sources must be set before setProfile, and the output file and preview after it, with
        // prepare() last; MediaRecorder rejects other orders.
        mediaRecorder.setProfile(profile);


        // Step 4: Set output file
        File videoFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        if (videoFile == null) {
            // No folder for the video: the recorder can't start, as when prepare fails.
            releaseMediaRecorder();
            releaseCamera();
            return false;
        }
        videoPath = videoFile.toString();
        mediaRecorder.setOutputFile(videoPath);

        // The recorder previews onto the same VideoView surface the camera was previewing to.
        mediaRecorder.setPreviewDisplay(videoView.getHolder().getSurface());
        // Worked example: 3 * orientation % 360 groups as (3 * orientation) % 360, so orientation
        // 270 gives 810 % 360 = 90 and a hint of 270; orientation 90 gives 270 and a hint of 90.
        mediaRecorder.setOrientationHint(360 - 3 * cameraInfo.orientation % 360);
        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            DebugLog.d("IllegalStateException preparing MediaRecorder: " + e.getMessage());
            // The recorder is released before the camera because releaseMediaRecorder calls
            // camera.lock(), which needs the camera still open.
            releaseMediaRecorder();
            releaseCamera();
            return false;
        }
        return true;
    }

    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            // stop() is only called once more than 2 s have passed since recording began; shorter
            // sessions are reset and released without it.
            if (System.currentTimeMillis() - startRecordTime > 2000) {
                // stop() throws when no valid data has been recorded, which is why short sessions
                // skip it.
                mediaRecorder.stop();
            }
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // Locking hands the camera back to this app's Camera object after the recorder used
            // it.
            camera.lock();
        }
    }

    /**
     * Writes under the public Pictures folder, which needs the storage permission requested in
     * openCamera; returns null when the folder can't be made or the type is unknown.
     */
    private static File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "MyCameraApp");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                DebugLog.d("MyCameraApp failed to create directory");
                return null;
            }
        }
        File videoImgFile;
        if (type == MEDIA_TYPE_IMAGE) {
            // File names are fixed, so each recording replaces the previous one on disk.
            videoImgFile = new File(mediaStorageDir.getPath() + File.separator + "IMAGE.jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            videoImgFile = new File(mediaStorageDir.getPath() + File.separator + "VIDEO.mp4");
        } else {
            return null;
        }
        // An old file with the same name is deleted so the recorder starts fresh; a failed delete
        // is ignored.
        if (videoImgFile.exists()) {
            videoImgFile.delete();
        }
        return videoImgFile;
    }

    private void calculateVideoTimeByTextLength() {
        int videoTimeByTextLength = 0;
        if (!TextUtils.isEmpty(AuthBuilder.textForVideoProof)) {
            // 视频时间=让用户读的数字个数*(1s/(3个数字))
            videoTimeByTextLength = AuthBuilder.textForVideoProof.length() / TEXT_PER_SECOND * 1000;
        }
        // Integer division truncates: 10 characters give 10 / 3 = 3, so 3000 ms; 5 characters give
        // 1000 ms, and the 2000 ms default stays.
        videoTimeLimit = videoTimeByTextLength > videoTimeLimit ? videoTimeByTextLength : videoTimeLimit;
    }

    private void checkParameter() {
        VideoParameter videoParameter = VideoParameter.getInstance();
        // With no instance, neither the order id nor a customer photo is used.
        if (videoParameter != null) {
            // A link order id takes precedence; the customer photo is uploaded only when none is
            // given.
            if (videoParameter.getLinkOrderid() != null) {
                linkOrderid = videoParameter.getLinkOrderid();
            } else if (videoParameter.getCustomerBitmap() != null) {
                uploadCustomerPhoto(videoParameter.getCustomerBitmap());
            }
        }
    }

    private void uploadCustomerPhoto(final Bitmap bitmap) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }

            @Override
            protected BaseResponse doInBackground(Void... voids) {
                Map<String, String> params = new HashMap<>();
                params.put("header", DeviceUtil.INSTANCE.putParams(mHost).toString());

                //for customer photo
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first decode reads only the dimensions, without allocating pixels.
                options.inJustDecodeBounds = true;
                byte[] bytes = Utils.bitmap2Bytes(bitmap);
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Shrink factor so the longer side lands near 500 px, but never less than 4: a
                // 2000x1500 photo gives 4, a 1000x800 photo gives 2 and is still sampled at 4.
                int max = Math.max(1, Math.max(options.outHeight / 500, options.outWidth / 500));
                options.inJustDecodeBounds = false;
                options.outHeight = options.outHeight / max;
                options.outWidth = options.outWidth / max;
                options.inSampleSize = Math.max(4, max);

                Bitmap customerBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                byte[] customerByte = Utils.bitmap2Bytes(customerBitmap);
                return HttpRequester.INSTANCE.uploadImage(customerByte,params);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                // On success only the file name is kept; on failure the error response goes
                // straight to the host as the video result.
                if (response.isSuccess()) {
                    SendFileResponse result = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                    customerPhotoPath = result.filename;
                } else {
                    mHost.optionBack(AuthBuilder.OPTION_VIDEO, response.toJson());
                }
            }
        }.execute();
    }

    @Override
    public void agreeChange(boolean isAgree) {
        super.agreeChange(isAgree);
        if (isAgree) {
            start.setText(R.string.super_video_read_tip);
            // Recording is possible only after agreement; the mask covers the preview until then.
            record.setEnabled(true);
            videoMask.setVisibility(View.GONE);
        } else {
            start.setText(R.string.super_no_agree);
            record.setEnabled(false);
            videoMask.setVisibility(View.VISIBLE);
        }
    }

    private void setMask() {
        // Does nothing when no frame was captured, leaving the mask as it was.
        if (maskBitmap != null) {
            videoMask.setImageBitmap(maskBitmap);
            videoMask.setVisibility(View.VISIBLE);
        }
    }

}
