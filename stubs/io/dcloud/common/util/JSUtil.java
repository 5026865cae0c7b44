// Stand-in for the DCloud 5+ runtime's JavaScript helpers (the host program; no registry serves it):
// only the members that the plug-in calls.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {

    public static final int OK = 1;

    /** The value as a JavaScript literal: quoted and escaped when it is a string. */
    public static String wrapJsVar(String value, boolean isString) {
        if (value == null) {
            return "null";
        }
        return isString ? JSONObject.quote(value) : value;
    }

    /** Hands the page the call of the callback registered under callbackId. */
    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.evalJS("plus.bridge.callbackFromNative(" + wrapJsVar(callbackId, true) + ",{status:" + status
                + ",message:" + wrapJsVar(message, true) + ",keepCallback:" + keepCallback + "});");
    }
}
