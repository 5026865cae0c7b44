// Plays the hosts of this app, and no more: Android (Robolectric) starts the beacon service, the
// beacon-content server stand-in answers it, Firebase delivers a push message and the DCloud 5+
// runtime calls the page plug-in. Run it with: mvn -B -ntp -Pexample test
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import beaconserver.BeaconContentServer;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jallenia.util.MyFirebaseMessagingService;

import io.dcloud.PandoraEntry;
import io.dcloud.common.DHInterface.IWebview;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import tw.org.taltalix.beaconcontentsdk.BeaconContent;
import tw.org.taltalix.beaconcontentsdk.BeaconContentService;
import tw.org.taltalix.beaconcontentsdk.json.push_message.Push_message;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Every later step reads the address back from server.address() rather than assuming a
        // fixed port.
        BeaconContentServer server = BeaconContentServer.start(0);
        System.out.println("beacon-content server stand-in on " + server.address());

        // Android, with Bluetooth on, starts the scanning service as the app asks it to
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        AtomicInteger lastCode = new AtomicInteger();
        // With a null Handler, onReceiveResult runs on the thread that calls send, so the code
        // goes through an AtomicInteger that waitFor polls.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                StringBuilder line = new StringBuilder("service -> " + resultCode);
                for (String key : resultData.keySet()) {
                    line.append(' ').append(key).append('=').append(resultData.get(key));
                }
                System.out.println(line);
                lastCode.set(resultCode);
            }
        };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeaconContentService.class)
                .putExtra("receiver", receiver).putExtra("server_ip", server.address())
                .putExtra("app_key", "demo-app-key").putExtra("scan_interval", 5000).putExtra("detect_timer", 1000);
        ServiceController<BeaconContentService> service = Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
        // Continues once the service reports 301. Nothing below checks that it did.
        waitFor(() -> lastCode.get() == 301);

        // the Bluetooth adapter hands a listed beacon's advertisement to the service's scan
        BluetoothDevice beacon = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(beacon).setName("+Beacon");
        // Same layout as BeaconDecryptorTest.iBeacon: a flags structure, then manufacturer data
        // for company 0x4C 0x00 of type 2, length 0x15. The uuid bytes 9 to 24 stay zero.
        byte[] record = new byte[62];
        byte[] head = {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // Major 789 is big-endian: 789 >> 8 = 3 goes in byte 25 and (byte) 789 = 0x15 in byte 26.
        // Minor 7 goes in byte 28, with byte 27 left 0.
        record[25] = 789 >> 8;
        record[26] = (byte) 789;
        record[28] = 7;
        record[29] = -59;
        record[32] = 87;
        // Every registered LE scan callback gets the record, at RSSI -65.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(beacon, -65, record);
        }
        // Battery levels are keyed "major-minor", so 789 and 7 give "789-7".
        waitFor(() -> server.batteryLevels.containsKey("789-7") && !server.detectLogs.isEmpty());
        System.out.println("server kept battery levels " + server.batteryLevels + " and detections " + server.detectLogs);
        service.destroy();

        // the app asks for a beacon's content
        BeaconContent content = new BeaconContent(server.address());
        content.setUserAccount("reader01");
        Push_message message = content.beaconContent("X-7", "demo-app-key");
        System.out.println("beacon 7 content: result=" + message.result + " method=" + message.method
                + " resource=" + message.getResource() + " coupon=" + message.result_content.coupons.get(0).couponBriefDescription);
        System.out.println("beacon 8 content: resource=" + content.beaconContentByBeaconID("8", "demo-app-key").getResource());

        // Firebase delivers a push message to the service that MESSAGING_EVENT resolves to
        Context app = RuntimeEnvironment.getApplication();
        // The push service is found through the manifest's MESSAGING_EVENT filter, so this follows
        // whatever class is registered there. With none registered, resolveService gives null and
        // this line throws.
        String pushService = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo.name;
        FirebaseMessagingService push = Robolectric.buildService(
                Class.forName(pushService).asSubclass(FirebaseMessagingService.class)).create().get();
        Bundle data = new Bundle();
        data.putString("message", "您預約的書已到館");
        push.onMessageReceived(new RemoteMessage(data));
        Notification notification = shadowOf((NotificationManager) push.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", haveMessage=" + MyFirebaseMessagingService.checkMessage(push));

        // the 5+ runtime calls the page's plug-in
        PandoraEntry host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        IWebview page = new IWebview() {
            public Activity getActivity() {
                return host;
            }

            public void evalJS(String js) {
                System.out.println("page <- " + js);
            }
        };
        // The second argument is a JSON array held in a string, so it is escaped twice.
        System.out.println("page <- " + host.exec(page, "PGPluginPwd", "PluginPwdFuncArrayArgu", new JSONArray("[\"x\",\"[\\\"secret\\\"]\"]")));
        shadowOf(host.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        host.exec(page, "PGPluginPwd", "getPermisionCamera", new JSONArray("[\"cb1\"]"));
        System.out.println("page <- " + host.exec(page, "PGPluginPwd", "checkIsForeverSayNO", new JSONArray()));
        System.out.println("page <- " + host.exec(page, "PGPluginPwd", "goTOsettings", new JSONArray()));
        // Stopped only after the last call that uses its address.
        server.stop();
    }

    /**
     * Up to 1500 rounds of 20 ms, about 30 s. Each round idles the paused main looper so posted
     * work runs. On timeout it returns without failing.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
