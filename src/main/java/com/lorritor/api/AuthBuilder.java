/*
 * Holds the configuration and per-flow state of the real-name verification flow in static fields,
 * so every component and screen in the process reads the same values. The constructor stores the
 * partner order number, public key, signature, signing time and result listener. It also clears
 * any earlier component chain and session id, builds a LOG_ID and resets per-flow data. Callers
 * then chain components with addFollow, may set a session id or notify url, and call start, which
 * resets identity data again and launches SuperActivity in identify mode. idcardVerify and
 * picCompare bypass the activity and run one request through an AuthPresenter. Because nothing is
 * per-instance, constructing a second builder overwrites the first one's configuration.
 */
package com.lorritor.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lorritor.component.AuthComponent;
import com.lorritor.component.CompareComponent;
import com.lorritor.component.ConfirmComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.Constants;
import com.lorritor.util.FVSdk;
import com.lorritor.util.Md5;

/**
 * 实名认证API入口
 */
public class AuthBuilder {
    /**
     * Set once per builder as the first five characters of Md5.encrypt(pubKey +
     * partnerOrderNumber), then "_", then the current time in milliseconds.
     */
    public static String LOG_ID;
    //用户信息
    public static volatile String ID_NO;
    /**
     * Cleared together with ID_NO and OID_AUTHORDER by cleanCache, both when the builder is
     * constructed and when start is called.
     */
    public static String ID_NAME;
    /**
     * 合作商订单编号
     */
    public static String PARTNER_ORDER_NUMBER;//订单号

    /**
     * 公钥
     */
    public static String PUB_KEY;

    /**
     * 签名
     */
    public static String SIGN;

    /**
     * 签名时间
     */
    public static String SIGN_TIME;
    /**
     * Cleared by the constructor and set either by setSessionId or by a successful front OCR in
     * IdCardUploader. IdCardUploader sends it as the session_id header on every image upload.
     */
    public static String PACKAGE_SESSION_ID;  //整个流程所需的session_id
    public static FVSdk.FVSafeMode FV_SAFE_MODE = FVSdk.FVSafeMode.FVSafeHighMode; //识别模式
    public static boolean isVoiceEnable;    //语音提示
    public static Boolean LIVING_SINGLE = false;   //是否单活体

    public static String linkName;    // 面审联系人

    public static int videoLevel = 1;   // 面审类型

    public static String photo;         //上送图片

    public static String textForVideoProof;
    public static OnResultListener mResultListener;//接口回调
    public static String INFO_ORDER;
    public static String OID_AUTHORDER;
    public static String URL_NOTIFY = null; //回调地址
    /**
     * Restored to 20 by cleanCache, so a limit changed during one flow does not carry into the
     * next start.
     */
    public static volatile int MAX_FAIL_TIMES = 20;  //单次流程最大失败次数
    public static final String MODE_IDENTIFY = "mode_identify";
    /**
     * Head of a singly linked list of components. addFollow appends at the tail, and
     * getmAuthComponent exposes the head to the rest of the flow.
     */
    public static AuthComponent mAuthComponent;
    public static boolean ISMANUALOCR = true;
    private static boolean isTwiceCompare = false;

    /** 功能选项 - 开始 **/
    public static final int OPTION_START = -99;

    /** 功能选项 - 错误 **/
    public static final int OPTION_ERROR = -1;

    /** 功能选项 - OCR **/
    public static final int OPTION_OCR = 0;

    /** 功能选项 - 身份验证 **/
    public static final int OPTION_VERIFY = 1;

    /** 功能选项 - 活体检测 **/
    public static final int OPTION_LIVENESS = 2;

    /** 功能选项 - 图片对比 **/
    public static final int OPTION_COMPARE = 3;

    /**  功能选项 - 信息确认 **/
    public static final int OPTION_CONFIRM = 4;

    /** 功能选项 - 建立流程 **/
    public static final int OPTION_VERIFY_SESSION_ID = 5;

    /** 功能选项 - 视频面审 **/
    public static final int OPTION_VIDEO = 6;

    /** 功能选项 - 单活体检测 **/
    public static final int OPTION_LIVENESS_SINGLE = 7;

    public AuthBuilder(String partnerOrderNumber, String pubKey, String signTime, String sign, OnResultListener resultListener) {
        AuthBuilder.mResultListener = resultListener;
        AuthBuilder.PUB_KEY = pubKey;
        AuthBuilder.PARTNER_ORDER_NUMBER = partnerOrderNumber;
        AuthBuilder.SIGN_TIME = signTime;
        AuthBuilder.SIGN = sign;
        // Dropping the head discards any components chained under an earlier builder, so addFollow
        // always starts a fresh chain.
        mAuthComponent = null;
        AuthBuilder.PACKAGE_SESSION_ID = null;
        // Including the time keeps LOG_ID distinct across builders created for the same key and
        // order number.
        AuthBuilder.LOG_ID = Md5.encrypt(pubKey + partnerOrderNumber).substring(0, 5) + "_" + System.currentTimeMillis();
        AuthBuilder.URL_NOTIFY = null;
        cleanCache();
    }

    /**
     * Clears only per-flow identity data and the fail limit. Keys, signature, order number,
     * PACKAGE_SESSION_ID and URL_NOTIFY are kept, so a session id or notify url set before start()
     * survives it.
     */
    private void cleanCache() {
        // isTwiceCompare is reset here as well, so isCompareTwice reads false at the start of each
        // flow.
        isTwiceCompare = false;
        AuthBuilder.ID_NAME = null;
        AuthBuilder.ID_NO = null;
        AuthBuilder.OID_AUTHORDER = null;
        AuthBuilder.MAX_FAIL_TIMES = 20;
    }

    /**
     * 获取认证接口url
     *
     * @return 返回请求地址
     */
    public static String getAuthUrl() {
        return Constants.getRequestUrl("api/authkey");
    }

    /**
     * 运行时判断是否为测试环境
     *
     * @return true为测试环境 false为正式环境
     */
    public static boolean isDebug() {
        return false;
    }

    /**
     * 参数校验
     *
     * @param context 上下文
     * @return true 非法 false 合法
     */
    private boolean isInvalid(Context context) {
        // Checks run in order and the first failure logs and returns true, so a null context is
        // reported before a missing key or order number.
        if (context == null) {
            Log.e("AuthBuilder", "Context is null!!!");
            return true;
        }
        if (TextUtils.isEmpty(PUB_KEY)) {
            Log.e("AuthBuilder", "AuthBuilder not init!!!");
            return true;
        }
        if (TextUtils.isEmpty(PARTNER_ORDER_NUMBER)) {
            Log.e("AuthBuilder", "partnerOrderNumber not init!!!");
            return true;
        }
        return false;
    }

    /**
     * 设置面审交互时展示的文本内容.
     *
     * @param textForVideoProof 要展示的内容
     */
    public void setTextForVideoProof(String textForVideoProof) {
        AuthBuilder.textForVideoProof = textForVideoProof;
    }

    public void setSessionId(String session_id) {
        PACKAGE_SESSION_ID = session_id;
    }

    /**
     * 设置订单回调地址
     *
     * @param notify_url 回调地址
     */
    public void setUrlNotify(String notify_url) {
        URL_NOTIFY = notify_url;
    }

    /**
     * Appends to the end of the chain and returns this so calls can be chained. If an OCR
     * component wants a confirm step and allows one, a ConfirmComponent is appended directly after
     * it. For example, addFollow(ocr).addFollow(x) yields ocr -> confirm -> x.
     */
    public AuthBuilder addFollow(AuthComponent component) {
        if (mAuthComponent == null) {
            mAuthComponent = component;
        } else {
            setNext(mAuthComponent, component);
        }
        if (component instanceof OCRComponent) {
            OCRComponent componentOCR = (OCRComponent) component;
            if (componentOCR.isShowConfirm() && componentOCR.confirmAble()) {
                ConfirmComponent componentNew = new ConfirmComponent();
                componentNew.showIdNumber(componentOCR.isShowConfirmIdNumber());
                setNext(mAuthComponent, componentNew);
            }
        }
        return this;
    }

    /**
     * Recursively walks next() to the last node and links there, so recursion depth equals the
     * current chain length.
     */
    private void setNext(AuthComponent c, AuthComponent next) {
        AuthComponent next2 = c.next();
        if (next2 != null) {
            setNext(next2, next);
        } else {
            c.setNext(next);
        }
    }

    /**
     * 启动实名认证 SDK
     *
     * @param context 应用上下文
     */
    public void start(Context context) {
        // Runs before launching so identity data from an earlier run does not reach the new flow.
        // Keys, session id and notify url survive.
        cleanCache();
        context.startActivity(SuperActivity.getIntent(context, MODE_IDENTIFY));
    }

    /**
     * needResult is sent to the server as verify_type "1" when true and "0" when false.
     */
    public void idcardVerify(AuthPresenter.IView view, Context cxt, String idName, String id_number, boolean needResult) {
        AuthPresenter authPresenter = new AuthPresenter(view, cxt);
        authPresenter.idcardVerify(idName, id_number, needResult ? "1" : "0");
    }

    public void picCompare(AuthPresenter.IView view, Context cxt, CompareComponent compareComponent) {
        AuthPresenter authPresenter = new AuthPresenter(view, cxt);
        authPresenter.picCompare(compareComponent);
    }

    public static boolean isCompareTwice() {
        return isTwiceCompare;
    }

    public static AuthComponent getmAuthComponent() {
        return mAuthComponent;
    }

    public void isManualOCR(boolean isManualOCR) {
        ISMANUALOCR = isManualOCR;
    }
}
