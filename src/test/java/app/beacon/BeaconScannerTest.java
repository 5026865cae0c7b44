/*
 * Tests that BeaconScanner turns L.INC manufacturer records into BeaconDevice objects. linc()
 * builds a record whose frame starts at offset 25, and the test feeds records through the one
 * registered scan callback. The records are a full record, a battery record then a major-minor
 * record, an AES-encrypted frame then a battery record, repeated full records lacking battery, and
 * foreign records. A beacon reaches onDiscoveryBeacon only once its parts are complete, and
 * scanner.devices holds the incomplete ones until then. The test ends by stopping the scan and
 * round-tripping a found beacon through a Parcel.
 */
package app.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconScannerTest {

    /** An L.INC advertisement whose manufacturer data (company 0x5471) carries the given frame. */
    public static byte[] linc(int adLength, int... frame) {
        byte[] record = new byte[62];
        byte[] head = {2, 1, 5, 0x11, 0x07};
        System.arraycopy(head, 0, record, 0, head.length);
        // Written as given, not derived from frame.length; offsets 22 to 24 hold the
        // manufacturer-data type and the company id low byte first.
        record[21] = (byte) adLength;
        record[22] = (byte) 0xFF;
        record[23] = 0x71;
        record[24] = 0x54;
        for (int i = 0; i < frame.length; i++) {
            record[25 + i] = (byte) frame[i];
        }
        return record;
    }

    @Test
    public void lincRecordsBuildDiscoveredBeacons() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final List<BeaconDevice> found = new ArrayList<>();
        BeaconScanner scanner = new BeaconScanner(adapter);
        scanner.startScanLinBeacon(RuntimeEnvironment.getApplication(), new BeaconCallback() {
            @Override
            public void onDiscoveryBeacon(BeaconDevice beacon) {
                found.add(beacon);
            }
        });
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();

        // the full 0x90 record: battery, major, minor and uuid at once
        int[] full = {0x90, 0x00, 77, 0x01, 0x02, 0x00, 0x03,
                0xAB, 0xCB, 0xE1, 0x38, 0xA0, 0x0C, 0x6B, 0x8E, 0x7D, 0x44, 0x4B, 0x63, 0xA8, 0x01, 0x70, 0xC3};
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:01"), -60, linc(28, full));
        assertEquals(1, found.size());
        assertEquals(258, found.get(0).getMajor());
        assertEquals(3, found.get(0).getMinor());
        assertEquals(77, found.get(0).getBatteryLevel());
        assertEquals("ABCBE138-A00C-6B8E-7D44-4B63A80170C3", found.get(0).getUuid());

        // battery in a short 0x90 record, then major and minor (low byte first) in 0x90 0x01
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:02"), -60, linc(10, 0x90, 0x00, 55));
        // Same device address as the battery record, so the two merge. Here the bytes at 8 and 9
        // are read low byte first: 0x10 0x00 gives major 16 and 0x20 0x00 gives minor 32.
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:02"), -60, linc(15, 0x90, 0x01, 0, 0, 0, 0, 0, 0, 0x10, 0x00, 0x20, 0x00));
        assertEquals(2, found.size());
        assertEquals(16, found.get(1).getMajor());
        assertEquals(32, found.get(1).getMinor());
        assertEquals(55, found.get(1).getBatteryLevel());
        assertEquals("00:00:00:00:00:02", found.get(1).getAddress());

        // an AES frame keyed by the folded digest of its first 8 bytes, then battery in 0x80
        byte[] head = {1, 2, 3, 4, 5, 6, 7, 8};
        byte[] key = MessageDigest.getInstance("MD5").digest(head);
        for (int i = 0; i < key.length / 2; i++) {
            key[i * 2] ^= key[i * 2 + 1];
        }
        // The first six plain bytes become the address in reverse order, 11:22:33:44:55:66,
        // followed by major 05 00 and minor 06 00, both low byte first.
        byte[] plain = {0x66, 0x55, 0x44, 0x33, 0x22, 0x11, 0x05, 0x00, 0x06, 0x00, 0, 0, 0, 0, 0, 0};
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] encrypted = aes.doFinal(plain);
        int[] frame = new int[26];
        frame[0] = 0x90;
        frame[1] = 0x81;
        for (int i = 0; i < 8; i++) {
            frame[2 + i] = head[i];
        }
        for (int i = 0; i < 16; i++) {
            frame[10 + i] = encrypted[i];
        }
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:03"), -60, linc(29, frame));
        // The decrypted frame alone reports nothing. The 0x80 battery record from the same radio
        // address completes the beacon, which is reported under the decrypted address.
        assertEquals(2, found.size());
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:03"), -60, linc(6, 0x90, 0x80, 99));
        assertEquals(3, found.size());
        assertEquals("11:22:33:44:55:66", found.get(2).getAddress());
        assertEquals(5, found.get(2).getMajor());
        assertEquals(6, found.get(2).getMinor());
        assertEquals(99, found.get(2).getBatteryLevel());

        // repeated full records of a beacon still missing its battery keep one entry, which the short record completes
        full[2] = 0;
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:05"), -60, linc(28, full));
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:05"), -60, linc(28, full));
        assertEquals(1, scanner.devices.size());
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:05"), -60, linc(10, 0x90, 0x00, 44));
        assertEquals(4, found.size());
        assertEquals(44, found.get(3).getBatteryLevel());
        assertTrue(scanner.devices.isEmpty());

        // records that are not L.INC's are ignored
        byte[] other = linc(28, full);
        // Changing one byte of the company id, or sending a plain iBeacon header, leaves the found
        // list unchanged.
        other[23] = 0x4C;
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:04"), -60, other);
        callback.onLeScan(adapter.getRemoteDevice("00:00:00:00:00:04"), -60, new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        assertEquals(4, found.size());

        scanner.stopScanLinBeacon();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // a discovered beacon survives a Parcel
        Parcel parcel = Parcel.obtain();
        found.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BeaconDevice copy = BeaconDevice.CREATOR.createFromParcel(parcel);
        assertEquals("00:00:00:00:00:01", copy.getAddress());
        assertEquals("ABCBE138-A00C-6B8E-7D44-4B63A80170C3", copy.getUuid());
        assertEquals(258, copy.getMajor());
        assertEquals(3, copy.getMinor());
        assertEquals(77, copy.getBatteryLevel());
    }
}
