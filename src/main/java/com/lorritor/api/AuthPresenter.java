/*
 * Runs single verification requests off the main thread and reports the results back on it. Each
 * public method shows progress through IView and then, on a new Thread, serialises a request bean
 * with Gson and calls HttpRequester synchronously. It then posts hideProgress and optionBack, with
 * an AuthBuilder option code and the response JSON, to a main-looper Handler. As a result, IView
 * progress-end and result callbacks always arrive on the main thread. picCompare and
 * picCompareTwice both report OPTION_COMPARE, so a receiver cannot tell them apart by code.
 */
package com.lorritor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorritor.R;
import com.lorritor.request.HttpRequester;
import com.lorritor.component.CompareComponent;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.CompareBean;
import com.lorritor.module.CompareTwiceBean;
import com.lorritor.module.IDVerifyBean;
import com.google.gson.Gson;

public class AuthPresenter {
    private IView mView;
    private Context mContext;
    /**
     * Bound to the main looper, so posted results run on the UI thread whatever thread built the
     * presenter.
     */
    private Handler mHandler;

    public interface IView {
        void optionBack(final int code, final String jsStr);

        void setProgress(final String str);

        void hideProgress();
    }

    public AuthPresenter(IView mView, Context mContext) {
        this.mView = mView;
        this.mContext = mContext;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void idcardVerify(final String idName, final String id_number, final String verify_type) {
        // Progress is shown only when a view is attached.
        if (mView != null) {
            mView.setProgress(mContext.getString(R.string.super_loading_verify));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IDVerifyBean requestBean = new IDVerifyBean();
                // verify_type arrives as "1" or "0" from AuthBuilder.idcardVerify.
                requestBean.body.verify_type = verify_type;
                requestBean.body.id_name = idName;
                requestBean.body.id_number = id_number;
                String requestBody = new Gson().toJson(requestBean);
                // Blocking network call on the worker thread. The result must be final because the
                // posted runnable reads it.
                final BaseResponse response = HttpRequester.INSTANCE.verifyIdCard(mContext, requestBody);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mView.hideProgress();
                        mView.optionBack(AuthBuilder.OPTION_VERIFY, response.toJson());
                    }
                });
            }
        }).start();
    }

    public void picCompare(final CompareComponent compareComponent) {
        mView.setProgress(mContext.getString(R.string.super_loading_compare));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BaseResponse response;
                CompareBean requestBean = new CompareBean();
                // Item A's photo goes out as photo1 and item B's as photo2.
                requestBean.body.photo1 = compareComponent.getCompareItemA().getComparePhoto();
                requestBean.body.photo2 = compareComponent.getCompareItemB().getComparePhoto();
                String requestBody = new Gson().toJson(requestBean);
                response = HttpRequester.INSTANCE.compareFace(mContext, requestBody);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mView.hideProgress();
                        mView.optionBack(AuthBuilder.OPTION_COMPARE, response.toJson());
                    }
                });
            }
        }).start();
    }

    /**
     * Sends only the session id, with no photos, and lets the server compare against what that
     * session already holds.
     */
    public void picCompareTwice(final String sessionId) {
        mView.setProgress("对比中...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                CompareTwiceBean requestBean = new CompareTwiceBean();
                requestBean.body.session_id = sessionId;
                String requestBody = new Gson().toJson(requestBean);
                final BaseResponse response = HttpRequester.INSTANCE.compareFaceTwice(mContext, requestBody);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mView.hideProgress();
                        // Reported under the same code as a single comparison.
                        mView.optionBack(AuthBuilder.OPTION_COMPARE, response.toJson());
                    }
                });
            }
        }).start();
    }
}
