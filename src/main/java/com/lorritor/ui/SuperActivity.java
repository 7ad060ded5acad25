/*
 * Runs a step-by-step identity authentication flow in one activity by walking a chain of
 * AuthComponent steps. OCR, liveness, confirmation and video steps are shown as fragments in the
 * host container, while verify and compare steps are handed to AuthPresenter. Results come back
 * through optionBack, which advances the chain, caches each step's JSON by op code, forwards it to
 * AuthBuilder.mResultListener and starts the next step. Shared state lives in static AuthBuilder
 * fields such as the ID name and number, notify URL and package session id, which onFinish partly
 * clears.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelix.collect.FingerprintCollector;
import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.AuthPresenter;
import com.lorritor.api.VideoParameter;
import com.lorritor.component.AuthComponent;
import com.lorritor.component.CompareComponent;
import com.lorritor.component.CompareItem;
import com.lorritor.component.ConfirmComponent;
import com.lorritor.component.LivingComponent;
import com.lorritor.component.OCRComponent;
import com.lorritor.component.VedioComponent;
import com.lorritor.component.VerifyComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.Constants;
import com.lorritor.util.DebugLog;
import com.lorritor.util.IDCard;
import com.google.gson.Gson;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SuperActivity extends Activity implements AuthPresenter.IView {

    private View vLoading;
    private TextView tvProgress;
    private TextView tvTitle;
    private TextView tvRight;

    public String token;
    public Bitmap bmAvatar;
    public String CURRENT_MODE;
    public String package_session_id;
    // 判断是否显示同意协议的view
    private boolean showAgree = true;

    /**
     * 记录用户是否点击了返回键 在onBackPressed设置true，onDestroy做相应的处理
     */
    private boolean isBackPressed = false;
    /**
     * Created in onCreate after the public key check, with this activity as its view; it runs the
     * verify and compare requests.
     */
    private AuthPresenter mPresenter;
    /**
     * Raw JSON result of each completed step keyed by op code; a repeated op overwrites its
     * earlier entry.
     */
    private Map<Integer, String> dataCache = new HashMap<>();
    /**
     * Current step, starting at the builder's first component; optionBack moves it with next(),
     * and null means the chain is done.
     */
    AuthComponent mAuthComponent = AuthBuilder.getmAuthComponent();
    /**
     * The notify URL the caller set on the builder; a step without its own URL uses it.
     */
    private final String builderNotifyUrl = AuthBuilder.URL_NOTIFY;

    public static Intent getIntent(Context context, String mode) {
        Intent intent = new Intent(context, SuperActivity.class);
        intent.putExtra("mode", mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_activity_super);
        DebugLog.e("SuperActivity onCreate");
        // 检查信息是否完整
        if (TextUtils.isEmpty(AuthBuilder.PUB_KEY)) {
            // Without a public key the activity closes before the presenter and layout exist, so
            // no step runs.
            finish();
            return;
        }
        mPresenter = new AuthPresenter(this, this);
        initLayout(savedInstanceState);

        HashMap<String, String> dfpParams = new HashMap<String, String>();
        dfpParams.put("urlprefix", Constants.DFP_URL);
        dfpParams.put("appkey", Constants.DFP_APP_KEY);
        FingerprintCollector.init(getApplicationContext(), dfpParams);
        Log.d("SuperActivity", "LogTest");
    }

    private void initLayout(Bundle savedInstanceState) {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvRight = findViewById(R.id.tv_right);
        tvTitle = findViewById(R.id.tv_title);
        tvProgress = findViewById(R.id.tv_progress);
        vLoading = findViewById(R.id.v_loading);
        // An empty listener makes the loading overlay clickable, so while shown it takes taps
        // instead of the views beneath it.
        vLoading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // On recreation the fragment manager restores the hosted fragment itself, so the first
        // step is not shown again.
        if (null != savedInstanceState) {
            return;
        }
        modeSwitch();
    }

    private void modeSwitch() {
        // OPTION_START tells optionBack to show the current component without advancing, caching or
        // reporting anything.
        optionBack(AuthBuilder.OPTION_START, null);
    }

    /**
     * 校验身份证姓名
     */
    public boolean checkID() {
        // The ID number is checked before the name; the first failing field shows a long toast and
        // returns false.
        if (!IDCard.isValidate(AuthBuilder.ID_NO)) {
            Toast.makeText(this, R.string.super_invalid_id_no_params, Toast.LENGTH_LONG).show();
            return false;
        }
        if (!IDCard.isChinaName(AuthBuilder.ID_NAME)) {
            Toast.makeText(this, R.string.super_invalid_id_name_params, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;

    }

    public void showUpload(String uploadUrl) {
        cancelRightButton();
    }

    /**
     * 展示ocr拍照
     */
    public void showUpload(OCRComponent ocrComponent) {
        cancelRightButton();
        tvTitle.setText(R.string.super_step_1);
        OcrFragment mOcrFragment = OcrFragment.newInstance(ocrComponent);
        showFragment(mOcrFragment, false);
    }

    public void showCardManual(String str) {
        cancelRightButton();
        tvTitle.setText(R.string.super_step_1);
    }

    public void showLive(LivingComponent livingComponent) {
        cancelRightButton();
        tvTitle.setText(R.string.super_step_3);
        LivenessFragment mLivenessFragment = LivenessFragment.newInstance(livingComponent);
        showFragment(mLivenessFragment, false);
    }

    public void showLiveIdentify(String str) {
        cancelRightButton();
        tvTitle.setText(R.string.super_step_3);
    }

    /**
     * 展示身份信息确认页
     */
    public void showConfirm(IDResponse idResponse, Boolean isShowIdNumber) {
        cancelRightButton();
        tvTitle.setText(R.string.super_step_2);
        ConfirmFragment fragment = ConfirmFragment.newInstance(idResponse, isShowIdNumber);
        showFragment(fragment, false);
    }

    /**
     * 展示视频认证
     */
    public void showVideoAuth(VedioComponent vedioComponent) {
        tvTitle.setText(R.string.super_video_proof);
        cancelRightButton();
        ProofVideoFragment mVideoFragment = ProofVideoFragment.newInstance(vedioComponent);
        showFragment(mVideoFragment, false);
    }

    /**
     * Replaces whatever fragment is in the host container; every call here passes false, so no
     * step is put on the back stack.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.host, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Allows committing after the activity state has been saved, where commit() would throw,
        // at the cost that the change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    public void toggleLoading(boolean show) {
        vLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgress(String message) {
        tvProgress.setText(message);
        tvProgress.setVisibility(View.VISIBLE);
        vLoading.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        tvProgress.setVisibility(View.GONE);
        vLoading.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed(), which finishes the activity because no step is on the
        // back stack; onDestroy then reads it.
        isBackPressed = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.e("SuperActivity onDestroy");
        // Only a back press is reported as a user cancel; clearing the listener afterwards keeps
        // it from being sent twice.
        if (isBackPressed) {
            if (null != AuthBuilder.mResultListener) {
                AuthBuilder.mResultListener.onResult(AuthBuilder.OPTION_ERROR,
                        new BaseResponse(BaseResponse.ResponseError.USER_CANCEL).toJson());
                AuthBuilder.mResultListener = null;
            }
        }
    }

    /**
     * Adds id_name to the cached OCR result, stores it back and sends it under the OCR op; a JSON
     * error is only printed and nothing is sent.
     */
    public void postOcrData(String id_name) {
        try {
            JSONObject json = new JSONObject(dataCache.get(AuthBuilder.OPTION_OCR));
            json.put("id_name", id_name);
            dataCache.put(AuthBuilder.OPTION_OCR, json.toString());
            sendResult(AuthBuilder.OPTION_OCR, json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears text and icon too, so a later setRightButton call starts without leftovers.
     */
    public void cancelRightButton() {
        tvRight.setText("");
        tvRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        tvRight.setVisibility(View.GONE);
    }

    /***
     * string不为空显示字(option)，为空只显示图标
     */
    public void setRightButton(String str, int id, OnRightClickListener listener) {
        if (!TextUtils.isEmpty(str)) {
            tvRight.setText(str);
        } else {
            tvRight.setText("");
        }
        tvRight.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
        // Each call replaces the earlier click listener; with a null listener the button shows but
        // does nothing when tapped.
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.click();
                }
            }
        });
        tvRight.setVisibility(View.VISIBLE);
    }

    interface OnRightClickListener {
        void click();
    }

    /**
     * Changes only text and icon; click listener and visibility stay as they were.
     */
    public void setRightButton(String str, int id) {
        if (!TextUtils.isEmpty(str)) {
            tvRight.setText(str);
        } else {
            tvRight.setText("");
        }
        tvRight.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
    }

    public void setUserAgreement(View view) {
        // The current time in milliseconds is appended as a query parameter, so each opening
        // requests a different URL.
        String url = "https://static.agreement.example/id/idsafeUserAgreement.html" + "?data=" + new Date().getTime();
        startActivity(WebActivity.getIntent(SuperActivity.this, url, "用户协议"));
        final Handler handler = new Handler();
        // One second later the hosted fragment's agreement check box, if its view has one, is
        // ticked and agreeChange(true) is called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseFragment baseFragment = getBaseFragment();
                CheckBox agreeBox = baseFragment.getView().findViewById(R.id.check_box_agree);
                if (null != agreeBox) {
                    agreeBox.setChecked(true);
                    baseFragment.agreeChange(true);
                }
            }
        }, 1000);
    }

    public void userAgreementChenge(View view) {
        // The view must be a CheckBox; its checked state goes to the hosted fragment as is.
        boolean checked = ((CheckBox) view).isChecked();
        BaseFragment base = getBaseFragment();
        base.agreeChange(checked);
    }

    /**
     * The hosted fragment must be a BaseFragment, or the cast throws ClassCastException.
     */
    private BaseFragment getBaseFragment() {
        return (BaseFragment) getFragmentManager().findFragmentById(R.id.host);
    }

    public void setRightButton(int id, OnRightClickListener listener) {
        setRightButton(null, id, listener);
    }

    /**
     * OPTION_ERROR forwards the result and ends the flow; OPTION_START shows the current step
     * without caching or reporting; any other op advances to the next component first, so the
     * checks below see the next step while caching under the finished step's op.
     */
    @Override
    public void optionBack(int op, String result) {
        if (op == AuthBuilder.OPTION_ERROR) {
            sendResult(op, result);
            onFinish();
            return;
        }
        if (op != AuthBuilder.OPTION_START) {
            mAuthComponent = mAuthComponent.next();
            // The result is withheld from the listener when the next step is a confirmation;
            // postOcrData can later send the cached OCR result with the confirmed name.
            if (!(mAuthComponent instanceof ConfirmComponent)) {
                sendResult(op, result);
            }
            dataCache.put(op, result);
            try {
                JSONObject json = new JSONObject(result);
                // A top-level session_id is read after the one inside data, so it wins when both
                // exist; either replaces the package session id used by compare.
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("session_id")) {
                        AuthBuilder.PACKAGE_SESSION_ID = data.getString("session_id");
                    }
                }
                if (json.has("session_id")) {
                    AuthBuilder.PACKAGE_SESSION_ID = json.getString("session_id");
                }
                // A missing "success" key throws and also ends the flow in the catch block; an
                // ended flow shows no next step.
                if (!(json.getString("success").equals("true"))) {
                    onFinish();
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onFinish();
                return;
            }
        }
        // builderNotifyUrl was captured when the activity was constructed, before any step
        // overwrote URL_NOTIFY, so a step without its own URL falls back to the caller's value,
        // not the previous step's.
        if (null != mAuthComponent) {
            // A step's own notify URL replaces the builder's for that step.
            AuthBuilder.URL_NOTIFY = TextUtils.isEmpty(mAuthComponent.getNotifyUrl())
                    ? builderNotifyUrl : mAuthComponent.getNotifyUrl();
            // Each op casts the component to its own subclass, so a component whose op does not
            // match its class throws ClassCastException.
            switch (mAuthComponent.getAuthOp()) {
                case AuthBuilder.OPTION_OCR:
                    showUpload((OCRComponent) mAuthComponent);
                    break;
                case AuthBuilder.OPTION_VERIFY:
                    VerifyComponent vc = (VerifyComponent) mAuthComponent;
                    // An unusable verify component ends the flow with a NAME_ILLEGAL error
                    // reported under the verify op.
                    if (vc.useable()) {
                        mPresenter.idcardVerify(vc.getIdName(), vc.getIdNumber(), vc.getVerifyType());
                    } else {
                        sendResult(AuthBuilder.OPTION_VERIFY,
                                new BaseResponse(BaseResponse.ResponseError.NAME_ILLEGAL).toJson());
                        onFinish();
                    }
                    break;
                case AuthBuilder.OPTION_COMPARE:
                    // Compare-twice mode needs only the package session id and just finishes
                    // without one; otherwise empty image sources are filled in first.
                    if (AuthBuilder.isCompareTwice()) {
                        if (TextUtils.isEmpty(AuthBuilder.PACKAGE_SESSION_ID)) {
                            finish();
                        } else {
                            mPresenter.picCompareTwice(AuthBuilder.PACKAGE_SESSION_ID);
                        }
                    } else {
                        CompareComponent compareComponent = (CompareComponent) mAuthComponent;
                        if (completionCompare(compareComponent)) {
                            mPresenter.picCompare(compareComponent);
                        } else {
                            finish();
                        }
                    }
                    break;
                case AuthBuilder.OPTION_LIVENESS:
                    showLive((LivingComponent) mAuthComponent);
                    break;
                case AuthBuilder.OPTION_CONFIRM:
                    ConfirmComponent confirmComponent = (ConfirmComponent) mAuthComponent;
                    // The finished step's raw JSON result is parsed into the IDResponse that the
                    // confirmation page shows.
                    showConfirm(new Gson().fromJson(result, IDResponse.class),
                            confirmComponent.isShowIdNumber());
                    break;
                case AuthBuilder.OPTION_VIDEO:
                    hideProgress();
                    showVideoAuth((VedioComponent) mAuthComponent);
                    break;
            }
        } else {
            onFinish();
        }

    }

    /**
     * 补全对比数据
     */
    private boolean completionCompare(CompareComponent compareComponent) {

        // An empty source is filled with the session id of the step the item's image type points
        // to, or the package session id when that lookup fails; for example item A with type "1"
        // gets the cached liveness result's session_id. Returns false as soon as one source stays
        // empty, so B is untouched if A fails.
        CompareItem compareItemA = compareComponent.getCompareItemA();
        if (TextUtils.isEmpty(compareItemA.getSource())) {
            String sessionId = getSessionIdByItem(compareItemA);
            if (TextUtils.isEmpty(sessionId)) {
                return false;
            } else {
                compareItemA.setSource(sessionId);
            }
        }
        compareComponent.setCompareItemA(compareItemA);
        CompareItem compareItemB = compareComponent.getCompareItemB();
        if (TextUtils.isEmpty(compareItemB.getSource())) {
            String sessionId = getSessionIdByItem(compareItemB);
            if (TextUtils.isEmpty(sessionId)) {
                return false;
            } else {
                compareItemB.setSource(sessionId);
            }
        }
        compareComponent.setCompareItemB(compareItemB);
        return true;

    }

    /**
     * 从缓存的步骤结果中取session_id，失败时返回包的session_id
     */
    private String getSessionIdByItem(CompareItem compareItem) {
        try {
            JSONObject json;
            // Image type "0" reads the OCR result, "1" liveness, "2" video, and any other value
            // the verify result.
            switch (compareItem.getImgType()) {
                case "0":
                    json = new JSONObject(dataCache.get(AuthBuilder.OPTION_OCR));
                    break;
                case "1":
                    json = new JSONObject(dataCache.get(AuthBuilder.OPTION_LIVENESS));
                    break;
                case "2":
                    json = new JSONObject(dataCache.get(AuthBuilder.OPTION_VIDEO));
                    break;
                default:
                    json = new JSONObject(dataCache.get(AuthBuilder.OPTION_VERIFY));
                    break;
            }
            return json.getString("session_id");
        } catch (Exception e) {
            e.printStackTrace();
            return AuthBuilder.PACKAGE_SESSION_ID;
        }
    }

    /**
     * Nothing is sent without a listener, and the confirmation op is never forwarded.
     */
    private void sendResult(int op, String result) {
        if (null != AuthBuilder.mResultListener) {
            if (op != AuthBuilder.OPTION_CONFIRM) {
                AuthBuilder.mResultListener.onResult(op, result);
            }
        }
    }

    /**
     * Closes the activity, clears the builder's ID name, ID number and component chain, releases
     * the liveness SDK and video parameters, then logs the result.
     */
    public void onFinish() {
        finish();
        AuthBuilder.ID_NAME = null;
        AuthBuilder.mAuthComponent = null;
        AuthBuilder.ID_NO = null;
        LivenessFragment.releaseSdk();
        VideoParameter.recyle();
        // Logging failures are swallowed; the cleanup above has already run.
        try {
            LogEngine.addOnResultLog(LogBeanFactory.getBodyBean(
                    "onResult",
                    LogEnum.LogLevel.I,
                    "msg",
                    "onResult"
            ));
        } catch (Exception e) {
        }
    }

    public boolean isShowAgree() {
        return showAgree;
    }

    public void setShowAgree(boolean showAgree) {
        this.showAgree = showAgree;
    }

}
