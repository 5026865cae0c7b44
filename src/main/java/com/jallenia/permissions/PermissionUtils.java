/*
 * Helpers that XXPermissions uses to check a list of permission names against the manifest and
 * against the current grant state. checkPermissionsInManifest throws ManifestRegisterException
 * naming the first undeclared permission, or carrying null when the package's declared list cannot
 * be read or is empty. getDeniedPermissions keeps the names not yet granted, in input order.
 * checkMorePermissionPermanentDenied filters through getDeniedPermissions and then asks the
 * activity whether it would still show a rationale for each one.
 */
package com.jallenia.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PermissionUtils {

    /** 检查权限是否都已在清单文件中注册，未注册时抛出 ManifestRegisterException */
    static void checkPermissionsInManifest(Context context, List<String> permissions) {
        String[] registered = null;
        try {
            // If the package lookup throws, registered stays null and the check below turns that
            // into the exception with a null name.
            registered = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (registered == null || registered.length == 0) {
            throw new ManifestRegisterException(null);
        }
        List<String> registeredList = Arrays.asList(registered);
        for (String permission : permissions) {
            if (!registeredList.contains(permission)) {
                throw new ManifestRegisterException(permission);
            }
        }
    }

    /** 返回尚未授权的权限 */
    static List<String> getDeniedPermissions(Context context, List<String> permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /** 是否有权限未授权且系统不会再显示申请说明（被永久拒绝） */
    public static boolean checkMorePermissionPermanentDenied(Activity activity, List<String> permissions) {
        for (String permission : getDeniedPermissions(activity, permissions)) {
            // One denied permission with no rationale to show is enough to return true, and
            // granted permissions are never examined here.
            if (!activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
