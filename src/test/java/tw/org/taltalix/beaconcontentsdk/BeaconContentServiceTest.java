/*
 * Runs BeaconContentService against a local BeaconContentServer on a free port. It feeds the
 * service Bluetooth LE advertisements by calling each registered LeScanCallback and collects the
 * result codes and bundles sent to a ResultReceiver. The service's scan cycle runs on handlers of
 * the main looper, so next() and await() pump that looper while they wait. The server records
 * battery levels, detect logs and queries for the assertions. Each test starts the service through
 * start(), which keeps the controller so tearDown can destroy it before stopping the server.
 */
package tw.org.taltalix.beaconcontentsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.beacon.BeaconDecryptorTest.iBeacon;
import static app.beacon.BeaconDecryptorTest.rotatingFrames;
import static app.beacon.BeaconDecryptorTest.rotatingUuid;
import static app.beacon.BeaconScannerTest.linc;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;

import beaconserver.BeaconContentServer;

import com.google.gson.JsonObject;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BeaconContentServiceTest {

    private BeaconContentServer server;
    private ServiceController<BeaconContentService> controller;
    /**
     * The receiver fills this queue and next() drains it in arrival order; a blocking queue
     * accepts results sent from any thread.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * With a null Handler, ResultReceiver.send calls onReceiveResult directly on the sending
     * thread instead of posting it.
     */
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            results.add(new Object[]{resultCode, resultData});
        }
    };
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port, and server.address() gives the address the
        // service is pointed at.
        server = BeaconContentServer.start(0);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // startFailures turns the adapter off and gets 202 instead of a scan.
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private BeaconContentService start(Intent intent) {
        // create followed by startCommand with flags 0 and start id 1 delivers the intent through
        // onStartCommand as a real start would; the controller is kept for restarts and for
        // tearDown.
        controller = Robolectric.buildService(BeaconContentService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * scan_interval 5000 and detect_timer 1000 are the values every test starts from; tests add or
     * override extras on the returned intent.
     */
    private Intent intent(String serverIp, String appKey) {
        return new Intent(RuntimeEnvironment.getApplication(), BeaconContentService.class)
                .putExtra("receiver", receiver).putExtra("server_ip", serverIp).putExtra("app_key", appKey)
                .putExtra("scan_interval", 5000).putExtra("detect_timer", 1000);
    }

    /** Waits for the next result, running the main looper that the service's handlers are on. */
    private Object[] next() throws InterruptedException {
        // Up to 1500 rounds of 20 ms, about 30 seconds, before failing, and each round first runs
        // the main-looper tasks that are due so the service can send.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] result = results.poll(20, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no result from the service");
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Same bound as next(): the condition is polled for about 30 seconds, with the main looper
        // run and a sleep between checks, and it is asserted once more at the end.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        // The shadow name is what the service sees as the device name, and a null name leaves the
        // device unnamed.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void advertise(BluetoothDevice device, byte[] record) {
        // Each advertisement goes to every registered callback with RSSI -65, so advertising has
        // an effect only while a scan is running.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -65, record);
        }
    }

    @Test
    public void scanCycleReportsListedBeaconsAndTheirBatteries() throws Exception {
        start(intent(server.address(), "demo-app-key").putExtra("device_account", "reader01"));

        // 301 arrives first, with exactly one scan callback registered.
        assertEquals(301, next()[0]);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        advertise(device(adapter, "00:11:22:33:44:55", "+Beacon"), iBeacon(new byte[16], 789, 7, 87));
        Object[] found = next();
        assertEquals(300, found[0]);
        Bundle bundle = (Bundle) found[1];
        // The reported id joins major and minor as 789-7, and beaconID equals the minor. The
        // distance is 10 to the power (tx_power - rssi)/20: (-59 - -65)/20 = 0.3, about 1.995.
        assertEquals("{\"uuid\":\"789-7\",\"major\":789,\"minor\":7,\"beaconID\":\"7\"}", bundle.getString("beaconJson"));
        assertEquals(-65, bundle.getInt("rssi"));
        assertEquals(-59, bundle.getInt("tx_power"));
        assertEquals(Math.pow(10d, 6 / 20.0), bundle.getDouble("distance"), 1e-9);
        // The battery value 87 from the advertisement reaches the server as 87.0.
        await(() -> "87.0".equals(server.batteryLevels.get("789-7")));

        // a listed beacon behind the decrypting uuid is reported, then waits for an L.INC battery
        advertise(device(adapter, "00:11:22:33:44:66", null), iBeacon(rotatingUuid(), 790, 8, 0));
        assertEquals(300, next()[0]);

        // Both beacons are logged, and each log carries the app key and the device_account extra.
        await(() -> server.detectLogs.size() >= 2);
        JsonObject log = server.detectLogs.stream().filter(l -> l.get("beacon_uuid").getAsString().equals("789-7")).findFirst().get();
        assertEquals("demo-app-key", log.get("appkey").getAsString());
        assertEquals("reader01", log.get("device_account").getAsString());

        // 302 comes with every scan callback removed, and the cycle then runs again with 301 and
        // 302.
        assertEquals(302, next()[0]);
        assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals(301, next()[0]);
        assertEquals(302, next()[0]);

        // the cycle now scans for L.INC beacons and posts the battery of the one it finds
        await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        // 790 is split into its high and low bytes, 790 >> 8 = 3 and 790 & 0xFF = 22, so the
        // posted level is filed under 790-8, the beacon reported earlier.
        advertise(device(adapter, "00:11:22:33:44:77", null), linc(28, 0x90, 0x00, 64, 790 >> 8, 790 & 0xFF, 0, 8));
        await(() -> "64".equals(server.batteryLevels.get("790-8")));
    }

    @Test
    public void batteriesGoToTheBeaconTheyWereReadFrom() throws Exception {
        start(intent(server.address(), "demo-app-key"));
        assertEquals(301, next()[0]);

        // an OnyxBeacon's battery is read over one GATT connection, however often it advertises
        BluetoothDevice onyx = device(adapter, "00:11:22:33:44:99", "OnyxBeacon");
        // The same device advertises twice, yet only one GATT connection is opened for it.
        advertise(onyx, iBeacon(new byte[16], 790, 8, 0));
        advertise(onyx, iBeacon(new byte[16], 790, 8, 0));
        assertEquals(1, shadowOf(onyx).getBluetoothGatts().size());

        // meanwhile another listed beacon reports a battery byte of 0x80 or more
        byte[] record = iBeacon(new byte[16], 789, 7, 0x71);
        record[33] = 0x54;
        // (byte) 200 is stored as -56, so the expected 200.0 shows that the battery byte is read
        // unsigned.
        record[35] = (byte) 200;
        advertise(device(adapter, "00:11:22:33:44:AA", null), record);
        await(() -> "200.0".equals(server.batteryLevels.get("789-7")));

        BluetoothGatt gatt = shadowOf(onyx).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(BeaconContentService.BATTERY_CHARACTERISTIC, 0, 0);
        battery.setValue(new byte[]{0x55, 0x01});
        // The read is answered by hand with the battery characteristic. Its bytes 0x55, 0x01 must
        // give 50.0 for 790-8, the beacon this connection was opened for, while 789-7 keeps 200.0,
        // and the connection is closed after the read.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, battery, BluetoothGatt.GATT_SUCCESS);
        await(() -> "50.0".equals(server.batteryLevels.get("790-8")));
        assertEquals("200.0", server.batteryLevels.get("789-7"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void restartReplacesTheDetectLogTimer() throws Exception {
        start(intent(server.address(), "demo-app-key"));
        assertEquals(301, next()[0]);
        // A second start with id 2 on the same controller sets detect_timer to 600000 ms,
        // replacing the 1000 ms timer of the first start.
        controller.withIntent(intent(server.address(), "demo-app-key").putExtra("detect_timer", 600000)).startCommand(0, 2);
        assertEquals(301, next()[0]);

        advertise(device(adapter, "00:11:22:33:44:55", "+Beacon"), iBeacon(new byte[16], 789, 7, 87));
        assertEquals(300, next()[0]);
        // 125 rounds of 20 ms, about 2.5 seconds, outlast the first start's 1000 ms timer, so an
        // empty detect log shows that timer is gone.
        for (int i = 0; i < 125; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(server.detectLogs.isEmpty());
    }

    @Test
    public void withoutIntervalScansAndReportsDecryptedBeacons() throws Exception {
        start(intent(server.address(), "demo-app-key").putExtra("use_interval", false));
        // With use_interval false, 303 comes first and a scan is already registered.
        assertEquals(303, next()[0]);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // Both frames come from the same device, and after them the report carries the id 791-9.
        byte[][] frames = rotatingFrames(791, 9);
        BluetoothDevice beacon = device(adapter, "00:11:22:33:44:88", null);
        advertise(beacon, frames[0]);
        advertise(beacon, frames[1]);
        Object[] found = next();
        assertEquals(300, found[0]);
        assertEquals("{\"uuid\":\"791-9\",\"major\":791,\"minor\":9,\"beaconID\":\"9\"}", ((Bundle) found[1]).getString("beaconJson"));
    }

    @Test
    public void startFailures() throws Exception {
        shadowOf(adapter).setEnabled(false);
        start(intent(server.address(), "demo-app-key"));
        // With the adapter off, the start reports 202.
        assertEquals(202, next()[0]);
        controller.destroy();

        shadowOf(adapter).setEnabled(true);
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), BeaconContentService.class).putExtra("receiver", receiver);
        // An intent with only the receiver, or one with an empty app key, makes the service stop
        // itself. Each controller is destroyed by hand because tearDown destroys only the last
        // one.
        assertTrue(shadowOf(start(missing)).isStoppedBySelf());
        controller.destroy();
        assertTrue(shadowOf(start(intent(server.address(), ""))).isStoppedBySelf());
        controller.destroy();

        int closedPort;
        // Opening and closing a socket on port 0 yields a port that nothing in the test listens
        // on, so the connection fails and the service reports 203.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        start(intent("127.0.0.1:" + closedPort, "demo-app-key"));
        assertEquals(203, next()[0]);
    }
}
