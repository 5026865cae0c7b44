/*
 * Builds and runs a runtime permission request for one Activity. with() wraps the activity,
 * permission() collects names, and request() checks the manifest first. When nothing is denied,
 * request() answers the callback at once. Otherwise it adds a headless PermissionFragment, which
 * asks the system and splits the result into granted and denied names. The fragment removes itself
 * and then reports to the same callback. gotoPermissionSettings opens this app's system details
 * screen so grants can be changed by hand.
 */
package com.jallenia.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class XXPermissions {

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... permissions) {
        // Appends rather than replaces, so repeated calls accumulate names, duplicates included,
        // on the same builder.
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /** 申请权限：已全部授权直接回调，否则向系统申请，结果由无界面的 Fragment 接收 */
    public void request(OnPermission callback) {
        // Runs before any grant check, so an undeclared name throws before the callback is called
        // or a fragment is added.
        PermissionUtils.checkPermissionsInManifest(activity, permissions);
        if (PermissionUtils.getDeniedPermissions(activity, permissions).isEmpty()) {
            // The all-granted path passes the builder's own list with the all flag true.
            callback.hasPermission(permissions, true);
            return;
        }
        PermissionFragment fragment = new PermissionFragment();
        // The fields are set before the add transaction because onCreate reads permissions as soon
        // as the fragment is created.
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, PermissionFragment.TAG).commitAllowingStateLoss();
    }

    /** 跳转到本应用的权限设置页面 */
    public static void gotoPermissionSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets this start from a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static final class PermissionFragment extends Fragment {
        static final String TAG = "PermissionFragment";
        /**
         * Results carrying any other request code are ignored in onRequestPermissionsResult.
         */
        private static final int REQUEST_CODE = 0x3F;

        List<String> permissions;
        OnPermission callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || callback == null) {
                return;
            }
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            // Pairs each name with the result at the same index. If the arrays are empty, both
            // lists stay empty, so the code below reports hasPermission with an empty list and
            // true.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                }
            }
            // The activity is taken before the removal is queued and is then used for the
            // permanent-denial check.
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (denied.isEmpty()) {
                callback.hasPermission(granted, true);
                return;
            }
            // Denials are reported first, then a partial grant with the all flag false. For
            // example, with one grant and one denial, noPermission gets the denied name, then
            // hasPermission gets the granted name.
            callback.noPermission(denied, PermissionUtils.checkMorePermissionPermanentDenied(activity, denied));
            if (!granted.isEmpty()) {
                callback.hasPermission(granted, false);
            }
        }
    }
}
