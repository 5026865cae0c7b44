/*
 * Drives the PGPluginPwd plugin through the host activity's exec entry point under Robolectric,
 * with a fake webview that records every evalJS script in page, so callback scripts sent to the
 * page can be compared as text. Actions are named by string and take a JSON array of string
 * arguments; for getPermisionCamera the first argument is the callback id that callback() expects.
 * Camera outcomes are set up through shadow permission state, and when the plugin starts a system
 * request, answerCameraRequest answers it; checkIsForeverSayNO then reports whether the refusal
 * counted as permanent.
 */
package com.jallenia.H5PlusPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.jallenia.permissions.OnPermission;
import com.jallenia.permissions.XXPermissions;

import io.dcloud.PandoraEntry;
import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PGPluginPwdTest {

    private PandoraEntry host;
    private final List<String> page = new ArrayList<>();
    /**
     * Scripts are appended to page in the order the plugin sends them, so tests clear page before
     * each step whose callbacks they compare.
     */
    private final IWebview webview = new IWebview() {
        @Override
        public Activity getActivity() {
            return host;
        }

        @Override
        public void evalJS(String js) {
            page.add(js);
        }
    };

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
    }

    /**
     * Each vararg becomes one string element of a JSONArray, the argument shape the plugin reads;
     * the return value is the plugin's synchronous result text, such as a JSON-quoted string.
     */
    private String exec(String action, String... args) throws Exception {
        return host.exec(webview, "PGPluginPwd", action, new JSONArray(args));
    }

    private static String callback(String message) {
        // Builds the exact script expected for callback id cb1 with status 1; only the message
        // varies, so callback("0") gives message "0".
        return "plus.bridge.callbackFromNative(\"cb1\",{status:1,message:\"" + message + "\",keepCallback:false});";
    }

    /** Answers the pending permission request as the system would, and returns what the page got. */
    private List<String> answerCameraRequest(int result) {
        // Idling the main looper first lets the plugin's request reach startActivityForResult, so
        // getNextStartedActivityForResult finds it. The answer carries the names and results
        // extras in the form the system permission screen returns. Because page is the shared
        // list, the returned list already holds any callback that the result produced.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, answer);
        return page;
    }

    @Test
    public void encodesTheArraysFirstElement() throws Exception {
        // The expected text is what PasswordDigest.BASE64Encode gives for the same word,
        // JSON-quoted with its trailing newline escaped; text that is not a JSON array yields
        // null.
        assertEquals("\"dmVhcmV0\\n\"", exec("PluginPwdFuncArrayArgu", "x", "[\"secret\"]"));
        assertEquals("null", exec("PluginPwdFuncArrayArgu", "x", "not an array"));
    }

    @Test
    public void cameraPermissionCallbacks() throws Exception {
        // With the permission already granted, no request is started, and the callback with
        // message 1 is in page as soon as exec returns.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        exec("getPermisionCamera", "cb1");
        assertEquals(List.of(callback("1")), page);
        assertEquals("\"false\"", exec("checkIsForeverSayNO"));

        shadowOf(host.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // A refusal while the rationale would still be shown gives -1 and is not reported as
        // permanent.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        page.clear();
        exec("getPermisionCamera", "cb1");
        assertEquals(List.of(callback("-1")), answerCameraRequest(PackageManager.PERMISSION_DENIED));
        assertEquals("\"false\"", exec("checkIsForeverSayNO"));

        // Once the rationale is no longer shown, the same refusal gives 0 and checkIsForeverSayNO
        // turns true.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        page.clear();
        exec("getPermisionCamera", "cb1");
        assertEquals(List.of(callback("0")), answerCameraRequest(PackageManager.PERMISSION_DENIED));
        assertEquals("\"true\"", exec("checkIsForeverSayNO"));

        page.clear();
        exec("getPermisionCamera", "cb1");
        // The permission is granted in the app before the answer arrives, so the system state and
        // the answer both say granted.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(List.of(callback("1")), answerCameraRequest(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void unregisteredPermissionIsRefused() {
        // A permission not declared in the manifest makes request itself throw a RuntimeException
        // naming that permission; the listeners are left empty because only the thrown message is
        // checked.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> XXPermissions.with(host)
                .permission(Manifest.permission.READ_CONTACTS).request(new OnPermission() {
                    public void hasPermission(List<String> granted, boolean all) {
                    }

                    public void noPermission(List<String> denied, boolean never) {
                    }
                }));
        assertEquals("android.permission.READ_CONTACTS: Permissions are not registered in the manifest file", refused.getMessage());
    }

    @Test
    public void settingsOpenThisAppsDetails() throws Exception {
        // goTOsettings answers 1 and starts the app-details settings screen for this package,
        // addressed by a package: URI.
        assertEquals("\"1\"", exec("goTOsettings"));
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals(Uri.fromParts("package", host.getPackageName(), null), opened.getData());
    }
}
