/*
 * Uploads ID card photos and runs server-side OCR, reporting through UploadCallback on the main
 * thread. uploadIdCard uploads two bitmaps as JPEG, then requests front recognition with both
 * returned file names. On success it stores the IDResponse and spreads its session id to
 * AuthBuilder, the activity and this object. uploadBackImage uploads one more image and merges
 * issuing authority and validity fields into that stored response, so it relies on an earlier
 * successful front. returnResult hands the merged response to the activity as OPTION_OCR. A
 * millisecond stamp in requestId lets a newer request, or invalidateRequest, make older workers
 * drop their results.
 */
package com.lorritor.upload;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lorritor.request.HttpRequester;
import com.lorritor.api.AuthBuilder;
import com.lorritor.component.OCRComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.module.OcrBackBean;
import com.lorritor.module.OcrFrontBean;
import com.lorritor.module.QueryConfigBean;
import com.lorritor.module.SendFileResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.DeviceUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IdCardUploader {

    /**
     * Main-looper handler; every UploadCallback call except getExpendTime is posted through it.
     */
    private Handler handler;
    private UploadCallback callback;
    private SuperActivity activity;
    OCRComponent ocrComponent;
    /**
     * Created by a successful front request, updated in place by a successful back request, and
     * serialised by returnResult.
     */
    private IDResponse idResponse;

    private String sessionId;
    /**
     * Counts front failures whose ret_msg is not "700002". For example, three failures with one
     * "700002" add 2. The count is sent as sdk_fail_times in the back request.
     */
    private int frontFailTimes = 0;
    private int backFailTimes = 0;
    /**
     * Volatile so worker threads see stamps written from the calling thread. Each worker compares
     * it with its captured rid before reporting.
     */
    volatile long requestId;
    /**
     * Only uploadIdCard's worker is tracked here, so cancelUpload cannot stop a worker started by
     * uploadBackImage.
     */
    Thread uploadThread;

    public IdCardUploader(UploadCallback callback, SuperActivity activity, OCRComponent ocrComponent) {
        this.callback = callback;
        this.activity = activity;
        this.ocrComponent = ocrComponent;
        handler = new Handler(Looper.getMainLooper());
    }

    public void uploadIdCard(final Bitmap frontBitmap, final Bitmap backBitmap) {
        // Called synchronously on the caller's thread. The matching onWaiting(false) is posted on
        // each path that reports, while a superseded worker returns silently and leaves that to
        // the newer request.
        callback.onWaiting(true);
        try {
            // Stops the previous worker before stamping a new id, so its results are dropped
            // either way.
            cancelUpload();
            final long rid = System.currentTimeMillis();
            requestId = rid;
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final BaseResponse response = uploadImage(frontBitmap);
                    if (!response.isSuccess()) {
                        // Staleness is checked here only on failure; a stale worker still goes on
                        // to the next upload until the check after recognition.
                        if (rid != requestId) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onWaiting(false);
                                callback.onUploadFailed(response);
                            }
                        });
                        return;
                    }
                    // Re-parses the generic response's JSON as SendFileResponse to read the
                    // server-side file name.
                    SendFileResponse frontResponse = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                    final String frontFileName = frontResponse.filename;

                    final BaseResponse backResponse = uploadImage(backBitmap);
                    if (!backResponse.isSuccess()) {
                        if (rid != requestId) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onWaiting(false);
                                callback.onUploadFailed(backResponse);
                            }
                        });
                        return;
                    }
                    SendFileResponse backFileResponse = new Gson().fromJson(backResponse.toJson(), SendFileResponse.class);
                    String backFileName = backFileResponse.filename;

                    OcrFrontBean requestBean = new OcrFrontBean();
                    // The front request always reports zero failures, unlike the back request,
                    // which sends frontFailTimes.
                    requestBean.body.sdk_fail_times = 0;
                    requestBean.body.idcard_front_photo = frontFileName;
                    // The second bitmap's file name is sent as the portrait photo.
                    requestBean.body.idcard_portrait_photo = backFileName;
                    requestBean.body.hide_sensitive = ocrComponent.getHideSensitive();
                    requestBean.body.extension_info = ocrComponent.getExtensionInfo();
                    // getExpendTime runs on this worker thread, not the main thread.
                    requestBean.body.sdk_expend_time = callback.getExpendTime() + "";
                    String strRequest = new Gson().toJson(requestBean);
                    Log.d("IDCardPresenter", "strRequest:::" + strRequest);
                    final BaseResponse bizResponse = HttpRequester.INSTANCE.recognizeIdCardFront(activity, strRequest, "1021");

                    // 请求已被新的请求取代或作废时丢弃结果
                    if (rid != requestId) {
                        return;
                    }
                    if (bizResponse.isSuccess()) {
                        idResponse = new Gson().fromJson(bizResponse.toJson(), IDResponse.class);
                        // Later uploads read AuthBuilder.PACKAGE_SESSION_ID into their header, so
                        // back images are sent under this session.
                        AuthBuilder.PACKAGE_SESSION_ID = idResponse.session_id;
                        activity.package_session_id = idResponse.session_id;
                        sessionId = idResponse.session_id;
                    } else {
                        if (!"700002".equals(bizResponse.getRet_msg())) {
                            frontFailTimes++;
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onWaiting(false);
                            callback.onFrontSend(bizResponse);
                        }
                    });
                }
            });
            uploadThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Interrupts and stops the worker and ignores any exception from doing so. The field is
     * cleared in finally, so a later call starts from no thread.
     */
    public void cancelUpload() {
        try {
            if (uploadThread != null) {
                uploadThread.interrupt();
                uploadThread.stop();
            }
        } catch (Exception e) {
        } finally {
            uploadThread = null;
        }
    }

    /**
     * Lets the caller restamp the current request, which makes any worker holding an older stamp
     * discard its result.
     */
    public void setRequestId(long id) {
        this.requestId = id;
    }

    public void uploadBackImage(final Bitmap backBitmap) {
        callback.onWaiting(true);
        final long rid = System.currentTimeMillis();
        requestId = rid;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BaseResponse response = uploadImage(backBitmap);
                if (!response.isSuccess()) {
                    if (rid != requestId) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onWaiting(false);
                            callback.onUploadFailed(response);
                        }
                    });
                    return;
                }
                SendFileResponse backFileResponse = new Gson().fromJson(response.toJson(), SendFileResponse.class);
                final String fileName = backFileResponse.filename;

                OcrBackBean requestBean = new OcrBackBean();
                // Reports the failures counted during front recognition.
                requestBean.body.sdk_fail_times = frontFailTimes;
                requestBean.body.idcard_back_photo = fileName;
                requestBean.body.extension_info = ocrComponent.getExtensionInfo();
                requestBean.body.sdk_expend_time = callback.getExpendTime() + "";
                String strRequest = new Gson().toJson(requestBean);
                final BaseResponse result = HttpRequester.INSTANCE.recognizeIdCardBack(activity, strRequest, "1021");

                // Checked before idResponse is touched, so a stale back result never alters the
                // stored data.
                if (rid != requestId) {
                    return;
                }
                if (result.isSuccess()) {
                    IDResponse backResponse = new Gson().fromJson(result.toJson(), IDResponse.class);
                    // Only these four fields are copied onto the front response; everything else
                    // keeps its front values.
                    idResponse.issuing_authority = backResponse.issuing_authority;
                    idResponse.validity_period = backResponse.validity_period;
                    idResponse.idcard_back_photo = backResponse.idcard_back_photo;
                    idResponse.validity_period_expired = backResponse.validity_period_expired;
                } else {
                    if (!"700002".equals(result.getRet_msg())) {
                        backFailTimes++;
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onWaiting(false);
                        callback.onBackSend(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Looks up configuration keyed by the device model. Exceptions are swallowed, the result is
     * posted with no requestId check, and onWaiting is not touched.
     */
    public void queryConfig() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    QueryConfigBean requestBean = new QueryConfigBean();
                    requestBean.body.config_key = Build.MODEL;
                    String strRequest = new Gson().toJson(requestBean);
                    final BaseResponse result = HttpRequester.INSTANCE.queryConfig(activity, strRequest);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            callback.onConfigBack(result);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Compresses to JPEG at quality 80 in memory and sends it with a "header" JSON of signing and
     * order fields plus device info under "fp_info". org.json's put drops a key whose value is
     * null, so a missing session id or notify url is simply omitted.
     */
    private BaseResponse uploadImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        Map<String, String> params = new HashMap<String, String>();
        JSONObject header = new JSONObject();
        try {
            header.put("sign_time", AuthBuilder.SIGN_TIME);
            header.put("sign", AuthBuilder.SIGN);
            header.put("partner_order_id", AuthBuilder.PARTNER_ORDER_NUMBER);
            header.put("session_id", AuthBuilder.PACKAGE_SESSION_ID);
            header.put("notify_url", AuthBuilder.URL_NOTIFY);
            params.put("fp_info", DeviceUtil.INSTANCE.putParams(activity).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("header", header.toString());
        return HttpRequester.INSTANCE.uploadImage(baos.toByteArray(), params);
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getBackFailTimes() {
        return backFailTimes;
    }

    public void returnResult() {
        // HTML escaping is off, so characters such as '<' or '=' appear literally in the result
        // JSON.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        activity.optionBack(AuthBuilder.OPTION_OCR, gson.toJson(idResponse));
    }

    /**
     * -1 never equals a millisecond stamp, so every in-flight worker drops its result.
     */
    public void invalidateRequest() {
        requestId = -1;
    }

    /**
     * All methods except getExpendTime are called on the main thread; getExpendTime is called on
     * the upload worker thread.
     */
    public interface UploadCallback {
        void onWaiting(boolean isWaiting);

        void onUploadFailed(BaseResponse response);

        void onFrontSend(BaseResponse response);

        void onBackSend(BaseResponse response);

        long getExpendTime();

        void onConfigBack(BaseResponse response);
    }
}
