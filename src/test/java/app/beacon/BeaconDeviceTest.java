/*
 * Drives BeaconDevice against Robolectric's shadow GATT. The test builds the beacon's services
 * from readable, writable characteristics and keeps them in beaconSide, so it can read back
 * whatever the device wrote. Every callback is appended to events in order. The first test
 * connects and checks the attributes read on connection, the unlock answer, each setter's written
 * bytes, and the privacy and secure-configuration toggles. The second test fails the connection
 * repeatedly and checks that the adapter is switched off and back on, and that the device gives up
 * after five retries.
 */
package app.beacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BeaconDeviceTest {

    static final String UUID_CH = "ABCBE138-A00C-6B8E-7D44-4B63A80170C3";
    static final String MAJOR = "26B8A2DC-544D-008E-C343-5D8FAC910C6E";
    static final String MINOR = "0ACEA172-2A76-69A7-4E49-302ED371F6A8";
    static final String POWER = "E205929F-E016-ECBC-024B-62F0658FDACD";
    static final String ADV = "EB1A067C-1F2C-4F9A-99E2-17D003C07E34";
    static final String MGMT = "3806A4B1-9BB0-4137-8F2B-31AC46744967";
    static final String PRIVACY = "3756D74E-0FAE-4AE0-9531-41281A653DBD";
    static final String LOCK_STATE = "DC126B47-5F7B-4233-86B0-790316BD54D9";
    static final String KEY = "85BA2217-52C5-4EDA-9C3F-05EA5EAC5BED";
    static final String NONCE = "F94E54B3-E2EF-49F0-9EAB-31C478AECA04";
    static final String LOCK_CODE = "31AFF97A-EA93-4FF7-AEE2-9808F695EB09";
    static final String CLEAR = "957B3A81-7B13-4063-9C7A-962B19B950A9";

    /**
     * Keyed by the characteristic uuid string, exactly as passed to service(), so value() must use
     * the same spelling.
     */
    private final Map<String, BluetoothGattCharacteristic> beaconSide = new HashMap<>();
    /**
     * Assertions compare whole lists, so both the order and the count of callbacks matter.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Takes alternating uuid strings and initial values; an odd count runs past the end of the
     * array at the value read.
     */
    private BluetoothGattService service(String uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString((String) characteristics[i]),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
            c.setValue((byte[]) characteristics[i + 1]);
            service.addCharacteristic(c);
            beaconSide.put((String) characteristics[i], c);
        }
        return service;
    }

    /**
     * Counts up from first, wrapping in the byte cast, so bytes(0xE0, 16) gives E0 through EF.
     */
    private static byte[] bytes(int first, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    private byte[] value(String uuid) {
        return beaconSide.get(uuid).getValue();
    }

    private final BeaconCallback callback = new BeaconCallback() {
        @Override
        public void onConnectionSuccess() {
            events.add("connected");
        }

        @Override
        public void onConnectionFailure() {
            events.add("failed");
        }

        @Override
        public void onGetManagedAttributes(HashMap<BeaconDevice.BeaconAttribute, String> result) {
            // Joins the attributes in a fixed order so a single string comparison covers all
            // eight.
            events.add("attributes " + result.get(BeaconDevice.BeaconAttribute.BEACON_UUID) + " "
                    + result.get(BeaconDevice.BeaconAttribute.BEACON_MAJOR) + " " + result.get(BeaconDevice.BeaconAttribute.BEACON_MINOR) + " "
                    + result.get(BeaconDevice.BeaconAttribute.BEACON_MEASURED_POWER) + " " + result.get(BeaconDevice.BeaconAttribute.BEACON_ADV_INTERVAL) + " "
                    + result.get(BeaconDevice.BeaconAttribute.BEACON_MGMT_ADV_INTERVAL) + " " + result.get(BeaconDevice.BeaconAttribute.BEACON_PRIVACY_CONTROL) + " "
                    + result.get(BeaconDevice.BeaconAttribute.BEACON_LOCK_STATE));
        }

        @Override
        public void onSetManagedAttribute() {
            events.add("set");
        }
    };

    private final BeaconDevice.SecureConfigListener secureListener = new BeaconDevice.SecureConfigListener() {
        public void onDisableSecureConfiguration() {
            events.add("secure off");
        }

        public void onUnLockBeacon() {
            events.add("unlocked");
        }

        public void onEnableSecureConfiguration() {
            events.add("secure on");
        }
    };

    private final BeaconDevice.PrivacyControlListener privacyListener = new BeaconDevice.PrivacyControlListener() {
        public void onDisablePrivacyControl() {
            events.add("privacy off");
        }

        public void onEnablePrivacyControl() {
            events.add("privacy on");
        }
    };

    @Test
    public void connectReadsUnlocksAndConfigures() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:05");
        BeaconDevice beacon = new BeaconDevice(device, 0, 0);
        beacon.connect(RuntimeEnvironment.getApplication(), callback);
        // connect() has opened one GATT client on the device, and the services are attached to it
        // before the connection is simulated so discovery can find them.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service("955A1523-0FE2-F5AA-A094-84B8D4F3E8AD",
                UUID_CH, bytes(0xE0, 16), MAJOR, new byte[]{0x39, 0x30}, MINOR, new byte[]{2, 0},
                POWER, new byte[]{-59}, ADV, new byte[]{10}, MGMT, new byte[]{3}, LOCK_STATE, new byte[]{0, 1},
                KEY, bytes(0x20, 16), NONCE, bytes(0x40, 16), LOCK_CODE, new byte[16], CLEAR, new byte[16]));
        shadowOf(gatt).addDiscoverableService(service("6F05B178-9AE2-48CA-95B5-34C5FAF531B3", PRIVACY, new byte[]{1}));

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Expected values traced from the bytes: E0..EF give the uuid text; major {0x39,0x30} read
        // low byte first is 0x3039 = 12345; minor {2,0} is 2; lock state {0,1} is 0x0100 = 256.
        assertEquals(List.of("connected", "attributes e0e1e2e3-e4e5-e6e7-e8e9-eaebecedeeef 12345 2 -59 10 5 1 256"), events);

        // the unlock answers the device's nonce with digest(nonce^key, nonce^lockCode, lockCode)
        byte[] nonce = bytes(0x40, 16);
        byte[] key = bytes(0x20, 16);
        byte[] lockCode = new byte[16];
        byte[] nonceKey = new byte[16];
        for (int i = 0; i < 16; i++) {
            nonceKey[i] = (byte) (nonce[i] ^ key[i]);
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(nonceKey);
        md5.update(nonce);
        // The device writes its answer over the nonce characteristic, so the value read back there
        // is compared with the digest.
        assertArrayEquals(md5.digest(lockCode), value(NONCE));

        // Cleared so the next assertion sees only the six setter callbacks.
        events.clear();
        beacon.setMajor(0x0102);
        beacon.setMinor(0x0304);
        beacon.setMeasuredPower(-40);
        beacon.setAdvInterval(20);
        beacon.setMgmtAdvInterval(30);
        beacon.setUUID(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"));
        assertEquals(List.of("set", "set", "set", "set", "set", "set"), events);
        // Setters write low byte first: 0x0102 becomes {2,1} and 0x0304 becomes {4,3}.
        assertArrayEquals(new byte[]{2, 1}, value(MAJOR));
        assertArrayEquals(new byte[]{4, 3}, value(MINOR));
        assertArrayEquals(new byte[]{-40}, value(POWER));
        assertArrayEquals(new byte[]{20}, value(ADV));
        assertArrayEquals(new byte[]{30}, value(MGMT));
        byte[] uuid = new byte[16];
        for (int i = 0; i < 16; i++) {
            uuid[i] = (byte) (i * 0x11);
        }
        // The uuid is written in its textual byte order, 00, 11, … FF, that is i*0x11 for byte i.
        assertArrayEquals(uuid, value(UUID_CH));

        events.clear();
        beacon.enablePrivacy(privacyListener);
        assertArrayEquals(new byte[]{1}, value(PRIVACY));
        beacon.disablePrivacy(privacyListener);
        assertArrayEquals(new byte[]{0}, value(PRIVACY));
        beacon.enableSecureConfig(secureListener);
        assertArrayEquals(new byte[]{1, 0}, value(LOCK_STATE));
        beacon.disableSecureConfig(secureListener);
        assertArrayEquals(new byte[]{0, 0}, value(LOCK_STATE));
        // The privacy toggles report only through the privacy listener, and one plain set callback
        // falls between them and the secure-configuration events. Enabling secure configuration
        // writes {1,0} to lock state; disabling writes {0,0}.
        assertEquals(List.of("privacy on", "privacy off", "set", "secure on", "secure off"), events);
        assertArrayEquals(new byte[16], value(LOCK_CODE));
        assertArrayEquals(new byte[16], value(CLEAR));

        // with a secure-configuration listener, the unlock on the next connection is reported
        events.clear();
        // Now that a secure-configuration listener has been passed in, a second connection ends
        // with the unlock being reported to it.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals("unlocked", events.get(events.size() - 1));

        // a failed clearing of the lock code is logged
        ((BeaconGattCallback) beacon.gattCallback).onCharacteristicWrite(gatt, beaconSide.get(CLEAR), BluetoothGatt.GATT_FAILURE);
        assertTrue(ShadowLog.getLogsForTag("LincBeaconDevice").stream().anyMatch(l -> l.msg.equals("finalizing configuration is fail")));
    }

    @Test
    public void failedConnectionRestartsAdapterAndGivesUpAfterFiveRetries() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts enabled so that each failure's restart shows up as isEnabled()
        // turning false.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:00:00:00:00:06");
        BeaconDevice beacon = new BeaconDevice(device, 0, 0);
        beacon.connect(RuntimeEnvironment.getApplication(), callback);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);

        // Each of the first five failures leaves the adapter off and reports nothing; the sixth
        // reports failed once.
        for (int i = 0; i < 5; i++) {
            beacon.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
            assertFalse(adapter.isEnabled());
        }
        assertTrue(events.isEmpty());
        beacon.gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("failed"), events);

        // the adapter restarted by the first failure comes back on, and the device is connected again
        for (int i = 0; i < 400 && shadowOf(device).getBluetoothGatts().size() < 2; i++) {
            Thread.sleep(20);
        }
        assertTrue(adapter.isEnabled());
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
    }
}
