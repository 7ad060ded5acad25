/*
 * Base fragment that binds each fragment to its SuperActivity host and supplies shared permission,
 * agreement-text and camera helpers. The host is captured in onAttach and used later by the denial
 * dialog and the agreement layout. onRequestPermissionsResult sends a result either to the
 * overridable onPermissionSucceed hook or to a dialog whose dismissal reports an authority error
 * to the host and finishes it. Every task in the TaskManager singleton is cancelled when any such
 * fragment is destroyed. The agreement helpers look views up through getView(), so they need the
 * fragment's view to exist.
 */
package com.lorritor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lorritor.R;
import com.lorritor.api.AuthBuilder;
import com.lorritor.request.TaskManager;
import com.lorritor.module.BaseResponse;
import com.lorritor.util.PermissionTool;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment {
    static final int ORIENTATION_PORTRAIT = 1;
    protected static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Static, so the preview size is shared by every fragment instance rather than held per
     * fragment.
     */
    static int mPreviewWidth = 0;
    static int mPreviewHeight = 0;
    protected SuperActivity mHost;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws if the hosting activity is not a SuperActivity, so every host must be
        // one.
        mHost = (SuperActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This cancels all tasks held by the shared manager, not only those started by this
        // fragment.
        TaskManager.getInstance().cancelAll();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Results for any other request code are ignored here.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A non-null return is the name of a permission the user refused; null means all were
            // granted.
            String denyPermission = PermissionTool.hasDeniedPermission(permissions, grantResults);
            if (denyPermission != null) {
                showPermissionDeniedDialog(denyPermission);
            } else {
                onPermissionSucceed();
            }
        }
    }

    /**
     * 当请求的所有权限被用户都授权后调用此方法，在此方法中进行操作
     */
    public void onPermissionSucceed() {

    }


    /**
     * 对于用户拒绝授权的权限弹出一个对话框，关闭时以授权失败结束页面。
     *
     * @param deniedPermission 用户拒绝的权限
     */
    public void showPermissionDeniedDialog(String deniedPermission) {
        PermissionTool.showPermissionDeniedDialog(getActivity(), deniedPermission, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.e("faceAuthSimple", "cloase @ showPermissionDeniedDialog");

                // The error is reported to the host before it finishes, so the caller receives the
                // authority-failure JSON.
                BaseResponse response = new BaseResponse(BaseResponse.ResponseError.AUTHORITY_FAILD);
                mHost.optionBack(AuthBuilder.OPTION_ERROR, response.toJson());
                mHost.finish();
            }
        });
    }

    public void agreeChange(boolean isAgree) {
        setAgreeText(isAgree);
    }


    public void hideAgreeLayout() {
        // Relies on getView(), so this is only valid between view creation and view destruction.
        getView().findViewById(R.id.agree_layout).setVisibility(View.GONE);
    }

    public void showAgree(View rootView) {
        // The host flag is cleared after the first display, so the agreement row is revealed at
        // most once per host until the flag is set again.
        if (mHost.isShowAgree()) {
            rootView.findViewById(R.id.agree_layout).setVisibility(View.VISIBLE);
            TextView tvAgree = rootView.findViewById(R.id.tv_agree);
            tvAgree.setText(Html.fromHtml("<font color='gray' size='20'>我已阅读并同意</font><font color='#12addd' size='15'>《用户协议》</font>"));
            mHost.setShowAgree(false);
        }
    }

    public void setAgreeText(boolean isSelected) {
        TextView tvAgree = getView().findViewById(R.id.tv_agree);

        Spanned str;
        // Selected and unselected differ only in the colour of the leading text (gray versus
        // white); the agreement link keeps the same colour.
        if (isSelected) {
            str = Html.fromHtml("<font color='gray' size='20'>我已阅读并同意</font><font color='#12addd' size='15'>《用户协议》</font>");

        } else {
            str = Html.fromHtml("<font color='#ffffff' size='20'>我已阅读并同意</font><font color='#12addd' size='15'>《用户协议》</font>");
        }
        tvAgree.setText(str);
    }

    public boolean isHasPermission(Camera mCamera) {
        try {
            // Reads the Camera object's private mHasPermission field by reflection; any failure,
            // such as the field not existing on this platform, is treated as having permission.
            Field field = mCamera.getClass().getDeclaredField("mHasPermission");
            field.setAccessible(true);
            return (boolean) field.get(mCamera);
        } catch (Exception e) {
            return true;
        }
    }

    public String getStringSafely(int resId) {
        // Falls back to an empty string when the lookup throws, for example when the fragment is
        // not attached.
        String value = "";
        try {
            value = getString(resId);
        } catch (Exception e) {
        }
        return value;
    }
}
