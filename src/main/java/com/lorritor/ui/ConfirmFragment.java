/*
 * Shows the ID details read by OCR so the user can confirm or correct the name, then reports the
 * outcome to the host. newInstance packs the IDResponse and a display flag into arguments,
 * onAttach unpacks them, and initLayout fills the views before confirm can run. confirm checks the
 * name and the ID number. An unchanged name is committed at once, while an edited name goes
 * through updateOcrInfo, whose background request decides whether AuthBuilder.ID_NAME,
 * AuthBuilder.ID_NO and idResponse change. initLayout also reads AuthBuilder.ID_NAME back to
 * prefill the name.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorritor.R;
import com.lorritor.request.TaskManager;
import com.lorritor.request.HttpRequester;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.ConfirmBean;
import com.lorritor.module.IDResponse;
import com.lorritor.ulog.LogBeanFactory;
import com.lorritor.ulog.LogEngine;
import com.lorritor.ulog.LogEnum;
import com.lorritor.util.ErrorCode;
import com.lorritor.util.IDCard;
import com.lorritor.util.Utils;
import com.google.gson.Gson;

/**
 * 用户确认页面
 */
public class ConfirmFragment extends BaseFragment {

    private EditText etName;

    /**
     * When true, the ID number is shown as received; when false, it is passed through
     * IDCard.formatIDCardNumber first.
     */
    private boolean showIdNumber;

    /**
     * Its id_name is overwritten only after the server accepts an edited name.
     */
    private IDResponse idResponse;

    /**
     * Fragments must be created here, because onAttach reads both values back from this Bundle
     * under the same keys.
     */
    public static ConfirmFragment newInstance(IDResponse result, boolean showIdNumber) {
        ConfirmFragment confirmFragment = new ConfirmFragment();

        Bundle args = new Bundle();
        args.putSerializable("result", result);
        args.putBoolean("showIdNumber", showIdNumber);
        confirmFragment.setArguments(args);

        return confirmFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        idResponse = (IDResponse) getArguments().getSerializable("result");
        showIdNumber = getArguments().getBoolean("showIdNumber");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.super_fragment_confirm, container, false);
        initLayout(view);
        return view;
    }

    private void initLayout(View view) {
        etName = view.findViewById(R.id.et_name);
        // A non-empty name already in AuthBuilder wins over the OCR name; an empty or null static
        // value falls back to idResponse.id_name.
        if (TextUtils.isEmpty(AuthBuilder.ID_NAME)) {
            etName.setText(idResponse.id_name);
        } else {
            etName.setText(AuthBuilder.ID_NAME);
        }

        TextView tvValid = view.findViewById(R.id.tv_valid);
        TextView tvId = view.findViewById(R.id.tv_id);

        tvId.setText(showIdNumber ? idResponse.id_number : IDCard.formatIDCardNumber(idResponse.id_number));
        tvValid.setText(idResponse.validity_period);

        view.findViewById(R.id.tv_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });

        LogEngine.addConfirmLog(LogBeanFactory
                .getBodyBean("init", LogEnum.LogLevel.I, "msg", "into"), false);
    }

    /**
     * 数据提交
     */
    private void confirm() {
        // Trimmed so that leading or trailing spaces neither fail isChinaName nor count as an edit
        // in the equals check below.
        String name = etName.getText().toString().trim();

        if (!IDCard.isChinaName(name)) {
            Toast.makeText(getActivity(), R.string.super_invalid_id_name_input, Toast.LENGTH_LONG).show();
            return;
        }

        // A number containing "**" is accepted without calling IDCard.isValidate; any other number
        // has to pass validation.
        if (idResponse.id_number.contains("**") || IDCard.isValidate(idResponse.id_number)) {
            Utils.hideInput(mHost, etName.getApplicationWindowToken());

            // An unchanged name needs no server round trip, and success is reported locally with
            // code 000000. An edited name reaches the globals only once the server took it.
            if (name.equals(idResponse.id_name)) {
                AuthBuilder.ID_NAME = name;
                AuthBuilder.ID_NO = idResponse.id_number;
                mHost.postOcrData(name);

                mHost.optionBack(AuthBuilder.OPTION_CONFIRM,
                        new BaseResponse(ErrorCode.SUCCESS_CODE, "交易成功", ErrorCode.SUCCESS).toJson());

            } else {
                updateOcrInfo(name);
            }
            // This runs after both branches, so the pop is requested without waiting for
            // updateOcrInfo, whose callbacks use mHost and the captured name rather than this
            // fragment's views. An exception from logging or popping is printed and swallowed.
            try {
                LogEngine.addConfirmLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "name_ocr", idResponse.id_name + "",
                                "name_edit", name, "type", "confrim"),
                        true);
                mHost.getFragmentManager().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(getActivity(), R.string.super_invalid_id_no_scan, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 更新OCR结果
     */
    public void updateOcrInfo(final String id_name) {
        // The progress dialog stays up until onPostExecute hides it, on success and on failure
        // alike.
        mHost.setProgress("处理中...");
        new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                TaskManager.getInstance().addTask(this);
            }


            @Override
            protected BaseResponse doInBackground(Void... params) {

                // The body holds only the edited name, serialized with Gson; onPostExecute treats
                // a null result as a failure.
                ConfirmBean bean = new ConfirmBean();
                bean.body.id_name = id_name;

                return HttpRequester.INSTANCE.updateOcrInfo(mHost, new Gson().toJson(bean));
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                mHost.hideProgress();
                // No answer or ret_code 900002 keeps the user here with a retry toast. Any other
                // code commits the edited name to AuthBuilder and idResponse and reports back
                // through optionBack(4, ...).
                if (response != null && (TextUtils.isEmpty(response.getRet_code()) || !response.getRet_code().equals(ErrorCode.ERROR_CONNECT_TIMEOUT))) {
                    // An empty ret_code counts as accepted, because isEmpty short-circuits before
                    // equals. The server's own response JSON, not a local success body, is what
                    // goes to optionBack.
                    AuthBuilder.ID_NAME = id_name;
                    AuthBuilder.ID_NO = idResponse.id_number;
                    idResponse.id_name = id_name;
                    mHost.postOcrData(id_name);
                    mHost.optionBack(AuthBuilder.OPTION_CONFIRM, response.toJson());
                } else {
                    // Nothing is stored on failure, so AuthBuilder.ID_NAME and idResponse keep
                    // their previous values.
                    Toast.makeText(mHost, "网络异常,请重试", Toast.LENGTH_SHORT).show();
                }

            }
        }.execute();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // After a committed edit, both logged names hold the edited value, because both are
        // written together in onPostExecute.
        LogEngine.addConfirmLog(LogBeanFactory.getBodyBean("finish", LogEnum.LogLevel.I, "name_ocr", idResponse.id_name,
                        "name_edit", AuthBuilder.ID_NAME, "type", "close"),
                true);
    }


}
