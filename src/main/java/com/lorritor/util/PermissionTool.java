/*
 * Runtime permission helpers for the flow's fragments. requestPermission asks only for permissions
 * not yet granted. hasDeniedPermission reads the arrays passed to onRequestPermissionsResult, and
 * showPermissionDeniedDialog names the refused one. A caller that gets true must wait for that
 * callback before using the permissions.
 */
package com.lorritor.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorritor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限
 */
public class PermissionTool {

    /**
     * Asks for the permissions not yet granted. Returns true when it had to ask: the answer then
     * arrives in the fragment's onRequestPermissionsResult. Returns false when all are granted.
     */
    public static boolean requestPermission(Fragment fragment, String[] permissions, int requestCode) {
        // Before Android 6 permissions are granted at install, so there is nothing to ask and the
        // caller proceeds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // The fragment must be attached here, since its activity is read for every permission.
            if (fragment.getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        // Only the missing ones are asked for: with CAMERA granted and RECORD_AUDIO not, the
        // request lists just RECORD_AUDIO.
        fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
        return true;
    }

    /**
     * 返回第一个被拒绝的权限，全部授权时返回 null
     */
    public static String hasDeniedPermission(String[] permissions, int[] grantResults) {
        // Walks both arrays up to the shorter one; an empty grantResults yields null, the same
        // answer as all granted.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                return permissions[i];
            }
        }
        return null;
    }

    public static void showPermissionDeniedDialog(Activity activity, String deniedPermission,
                                                  DialogInterface.OnClickListener onClose) {
        // Not cancelable, so the user can leave only through OK, which runs onClose; the message
        // is the raw permission string.
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.super_camera_permission_grant_denied)
                .setMessage(deniedPermission)
                .setPositiveButton(R.string.super_ok, onClose)
                .show();
    }
}
