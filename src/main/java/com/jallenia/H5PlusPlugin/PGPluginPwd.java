/*
 * Exposes camera-permission and encoding calls to a web view: one method encodes a value taken
 * from the arguments and returns it directly, and the others request camera access with an
 * asynchronous callback, open the system permission settings, or report whether camera access was
 * permanently denied.
 */
package com.jallenia.H5PlusPlugin;

import android.util.Log;

import com.jallenia.permissions.OnPermission;
import com.jallenia.permissions.PermissionUtils;
import com.jallenia.permissions.XXPermissions;
import com.jallenia.util.PasswordDigest;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PGPluginPwd extends StandardFeature {

    public String PluginPwdFuncArrayArgu(IWebview pWebview, JSONArray array) {
        String  inValue1 = array.optString(0);
        String outValue  = null;
        try {
             // The value to encode is the first element of the JSON array text at index 1; if that
             // text does not parse, outValue stays null and a wrapped null is returned.
             inValue1 = new JSONArray(array.optString(1)).getString(0);
             outValue    = PasswordDigest.BASE64Encode(inValue1);
            Log.d("35inValue1", "加密");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return JSUtil.wrapJsVar(outValue, true);
    }



//Android端权限申请步骤：1、权限申请。2、条件判断：申请的权限已经已授权？——》直接运行 / 未授权——》弹出申请弹出框
    public void getPermisionCamera(final IWebview pWebview, JSONArray array){//弹出对应的授权申请 回调在CallBackID中
        // Argument 0 is the JavaScript callback ID, and results reach the page through it as
        // string codes.
        final String CallBackID= array.optString(0);
        //获取权限
        XXPermissions.with(pWebview.getActivity()).permission("android.permission.CAMERA").request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean all) {
                // Sends "1" only when every requested permission was granted; a partial grant
                // sends no callback.
                if (all) {
                    JSUtil.execCallback(pWebview, CallBackID, "1", JSUtil.OK, false);
                }
            }
            @Override
            public void noPermission(List<String> denied, boolean quick) {
                // A true flag, which OnPermission describes as permanent denial, sends "0"; any
                // other denial sends "-1".
                if (quick) {
                    JSUtil.execCallback(pWebview, CallBackID, "0", JSUtil.OK, false);
                } else {
                    JSUtil.execCallback(pWebview, CallBackID, "-1", JSUtil.OK, false);
                }

            }
        });
    }


    public String goTOsettings(IWebview pWebview, JSONArray array) {
        XXPermissions.gotoPermissionSettings(pWebview.getActivity());
        Log.d("dd","132");
        // Returns "1" unconditionally, whatever the settings screen does.
        return JSUtil.wrapJsVar("1", true);
    }

    public String checkIsForeverSayNO(IWebview pWebview, JSONArray array) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(android.Manifest.permission.CAMERA);
        boolean permanentlyDenied =   PermissionUtils.checkMorePermissionPermanentDenied(pWebview.getActivity(),arrayList);

        // Concatenation turns the boolean into the text "true" or "false".
        return JSUtil.wrapJsVar("" + permanentlyDenied, true);
    }

}
